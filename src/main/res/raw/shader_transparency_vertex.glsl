attribute vec4 Position;
attribute vec2 TexCoordIn;

uniform mat4 ModelViewProjection;

varying vec2 TexCoordOut;

void main()
{
	TexCoordOut = TexCoordIn;
	gl_Position = ModelViewProjection * Position;
}
