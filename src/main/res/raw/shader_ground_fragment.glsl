precision mediump float;

uniform sampler2D Texture;
uniform sampler2D Texture1;
uniform sampler2D Texture2;

varying vec2 TexCoordOut;
varying float Flatness;

void main()
{
	// Steep slopes show Texture, gentle ones Texture1, flat ground Texture2.
	vec4 steep = texture2D(Texture, TexCoordOut);
	vec4 gentle = texture2D(Texture1, TexCoordOut);
	vec4 level = texture2D(Texture2, TexCoordOut);
	vec4 ground = mix(gentle, level, smoothstep(0.8, 0.95, Flatness));
	gl_FragColor = mix(steep, ground, smoothstep(0.5, 0.75, Flatness));
}
