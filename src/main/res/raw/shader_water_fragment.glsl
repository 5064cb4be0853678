precision mediump float;

uniform samplerCube Cubemap;

varying vec3 Reflection;

void main()
{
	vec4 sky = textureCube(Cubemap, Reflection);
	gl_FragColor = vec4(mix(sky.rgb, vec3(0.1, 0.25, 0.35), 0.5), 0.85);
}
