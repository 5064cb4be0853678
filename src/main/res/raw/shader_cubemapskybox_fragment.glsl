precision mediump float;

uniform samplerCube Cubemap;

varying vec3 Direction;

void main()
{
	gl_FragColor = textureCube(Cubemap, Direction);
}
