precision mediump float;

uniform sampler2D Texture;

varying vec2 TexCoordOut;
varying float FogAmount;

void main()
{
	vec4 color = texture2D(Texture, TexCoordOut);
	gl_FragColor = vec4(mix(color.rgb, vec3(0.7, 0.75, 0.8), FogAmount), color.a);
}
