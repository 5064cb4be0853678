precision mediump float;

uniform sampler2D Texture;

varying vec2 TexCoordOut;
varying float Light;

void main()
{
	vec4 color = texture2D(Texture, TexCoordOut);
	gl_FragColor = vec4(color.rgb * Light, color.a);
}
