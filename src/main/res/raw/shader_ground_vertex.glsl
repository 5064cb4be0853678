attribute vec4 Position;
attribute vec2 TexCoordIn;
attribute vec3 Normal;

uniform mat4 ModelViewProjection;

varying vec2 TexCoordOut;
varying float Flatness;

void main()
{
	TexCoordOut = TexCoordIn;
	Flatness = clamp(Normal.y, 0.0, 1.0);
	gl_Position = ModelViewProjection * Position;
}
