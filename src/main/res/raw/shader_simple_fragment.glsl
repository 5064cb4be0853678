precision mediump float;

uniform vec4 specialUniform;

varying vec4 DestinationColor;

void main()
{
	gl_FragColor = DestinationColor * specialUniform;
}
