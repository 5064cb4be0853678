attribute vec4 Position;

uniform mat4 ModelViewProjection;
uniform vec3 CameraPosition;

varying vec3 Reflection;

void main()
{
	vec3 view = Position.xyz - CameraPosition;
	// Mirror the view ray in the horizontal water plane.
	Reflection = vec3(view.x, -view.y, view.z);
	gl_Position = ModelViewProjection * Position;
}
