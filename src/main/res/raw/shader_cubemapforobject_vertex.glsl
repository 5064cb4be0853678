attribute vec4 Position;
attribute vec3 Normal;

uniform mat4 ModelViewProjection;
uniform mat4 ModelMatrix;

varying vec3 Direction;

void main()
{
	Direction = (ModelMatrix * vec4(Normal, 0.0)).xyz;
	gl_Position = ModelViewProjection * Position;
}
