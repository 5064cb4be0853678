attribute vec4 Position;
attribute vec4 SourceColor;

uniform mat4 ModelViewProjection;

varying vec4 DestinationColor;

void main()
{
	DestinationColor = SourceColor;
	gl_Position = ModelViewProjection * Position;
	gl_PointSize = 4.0;
}
