attribute vec4 Position;
attribute vec2 TexCoordIn;

uniform mat4 ModelViewProjection;

varying vec2 TexCoordOut;
varying float FogAmount;

void main()
{
	TexCoordOut = TexCoordIn;
	gl_Position = ModelViewProjection * Position;
	// Distance fog from the clip-space depth; no fog uniform exists.
	FogAmount = clamp(1.0 - exp(-0.002 * gl_Position.w), 0.0, 0.6);
}
