attribute vec4 Position;

uniform mat4 ModelViewProjection;

varying vec3 Direction;

void main()
{
	Direction = Position.xyz;
	gl_Position = ModelViewProjection * Position;
}
