// Stand-in for android.util.FloatMath, which SDK 35 no longer holds: float forms of the
// java.lang.Math functions that the code calls.
package android.util;

public final class FloatMath {
	private FloatMath() {
	}

	public static float ceil(float value) {
		return (float) Math.ceil(value);
	}

	public static float floor(float value) {
		return (float) Math.floor(value);
	}

	public static float cos(float angle) {
		return (float) Math.cos(angle);
	}

	public static float sin(float angle) {
		return (float) Math.sin(angle);
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}
}
