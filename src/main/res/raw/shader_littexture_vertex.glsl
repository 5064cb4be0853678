attribute vec4 Position;
attribute vec2 TexCoordIn;
attribute vec3 Normal;

uniform mat4 ModelViewProjection;
uniform mat4 ModelMatrix;

varying vec2 TexCoordOut;
varying float Light;

void main()
{
	vec3 worldNormal = (ModelMatrix * vec4(Normal, 0.0)).xyz;
	Light = 0.4 + 0.6 * clamp(dot(worldNormal, vec3(0.36, 0.8, 0.48)), 0.0, 1.0);
	TexCoordOut = TexCoordIn;
	gl_Position = ModelViewProjection * Position;
}
