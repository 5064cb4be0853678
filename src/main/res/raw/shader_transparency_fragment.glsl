precision mediump float;

uniform sampler2D Texture;

varying vec2 TexCoordOut;

void main()
{
	vec4 color = texture2D(Texture, TexCoordOut);
	if (color.a < 0.02)
		discard;
	gl_FragColor = color;
}
