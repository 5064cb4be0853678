precision mediump float;

uniform sampler2D Texture;

varying vec2 TexCoordOut;

void main()
{
	gl_FragColor = texture2D(Texture, TexCoordOut);
}
