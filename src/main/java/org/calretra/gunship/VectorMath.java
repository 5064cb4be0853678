/*
 * Static helpers for 2D and 3D vector math on float arrays, where slots 0, 1 and 2 hold x, y and
 * z, and on Vector2 objects, plus random values drawn from one shared Random seeded from the
 * clock. Most methods write into an array the caller passes in. randomPointInPolygon and
 * boundsOfPoints return new arrays instead. Angles are in radians, centred on the range from -π to
 * π. Argument order differs between methods: subtract3(a, b) yields b - a, while distance2D takes
 * the destination first. The only shared state is random and the scratch array tempVector. init,
 * reset, prepare and checkpoint have empty bodies.
 */
package org.calretra.gunship;

import android.util.FloatMath;

import java.util.Random;

public final class VectorMath
{
    /**
     * Moves angle a towards angle b by the fraction p along the shorter way round.
     */
    static final float lerpAngle(final float a, final float b, final float p)
    {
        // wrapAngle(b - a) picks the shorter signed gap, so a=3.0, b=-3.0, p=0.25 gives a gap of
        // -6.0+2π≈0.2832 and a result of ≈3.0708, moving up past π rather than down through zero.
        return wrapAngle((wrapAngle(b - a) * p) + a);
    }

    public final static float clamp(final float f, final float min, final float max)
    {
        // If min is greater than max, the later Math.min makes max win.
        float temp = Math.max(f, min);
        return Math.min(temp, max);
    }

    public final static float cross2D(final float v1x, final float v1y, final float v2x, final float v2y)
    {
        // This is the z of the 3D cross product: (1,0) and (0,1) give 1, and the sign flips when
        // the order of the vectors is reversed.
        return (v1x * v2y) - (v1y * v2x);
    }

    final static float distance2D(final float destinationX, final float destinationY, final float sourceX, final float sourceY)
    {
        // The deltas are squared, so swapping source and destination gives the same result.
        final float deltaX = sourceX - destinationX;
        final float deltaY = sourceY - destinationY;
        return FloatMath.sqrt(deltaX*deltaX + deltaY*deltaY);
    }

    public final static void perpendicular2D(final float[] v, final float[] returnVector)
    {
        // Rotates (x, y) a quarter turn, so (1,0) becomes (0,-1), and clears z, so returnVector
        // needs three slots.
        returnVector[0] = v[1];
        returnVector[1] = -v[0];
        returnVector[2] = 0;
    }

    public final static void lerpInto(final float[] p1, final float[] p2, final float t, final float[] buffer)
    {
        // t=0 yields p1 and t=1 yields p2, while t outside 0..1 extrapolates. Each slot reads only
        // its own index before writing, so buffer may be p1 or p2.
        buffer[0] = (p2[0] * t) + (p1[0] * (1f - t));
        buffer[1] = (p2[1] * t) + (p1[1] * (1f - t));
        buffer[2] = (p2[2] * t) + (p1[2] * (1f - t));
    }

    final static float squaredDistance2(final float[] p1, final float[] p2)
    {
        // Only x and y are used. Leaving out the root keeps comparisons of distances cheap.
        final float deltaX = p2[0] - p1[0];
        final float deltaY = p2[1] - p1[1];
        return (deltaX*deltaX) + (deltaY*deltaY);
    }

    public final static void addDifference3(final float[] p1, final float[] p2, final float[] p3)
    {
        // Accumulates into p3 rather than overwriting it.
        p3[0] += p2[0] - p1[0];
        p3[1] += p2[1] - p1[1];
        p3[2] += p2[2] - p1[2];
    }

    public final static float randomFloatInRange(final float min, final float max)
    {
        // nextFloat lies in [0,1), so the result lies in [min,max): min=-1, max=1 and a draw of
        // 0.75 give 0.5.
        return (random.nextFloat() * (max - min)) + min;
    }

    public final static float randomFloat()
    {
        return random.nextFloat();
    }

    private static float wrapAngle(float angle)
    {
        // Only one full turn is added or removed: 4.0 becomes ≈-2.2832, but 10.0 becomes ≈3.7168,
        // still above π. Inputs must therefore lie within one turn of the range.
        if(angle < -3.1415927f)
        {
            angle += 6.2831855f;
        }
        else if(angle > 3.1415927f)
        {
            angle -= 6.2831855f;
        }

        return angle;
    }

    public final static int randomInt(int max)
    {
        // Result lies in [0, max). Random.nextInt throws IllegalArgumentException unless max is
        // positive.
        return random.nextInt(max);
    }

    public final static int randomIntInRange(final int min, final int max)
    {
        // Both ends are inclusive: min=2, max=5 calls nextInt(4), which gives 0..3, then adds 2 to
        // give 2..5.
        return random.nextInt(1 + (max - min)) + min;
    }

    public final static float minComponent(final float[] v)
    {
        final int count = v.length;
        // An empty array returns positive infinity.
        float min = Float.POSITIVE_INFINITY;
        for(int i=0;i<count;i++)
        {
            if(v[i] < min)
            {
                min = v[i];
            }
        }
        return min;
    }

    final static void zero3(float[] v)
    {
        v[0] = 0;
        v[1] = 0;
        v[2] = 0;
    }

    final static void copy3(float[] source, float[] destination)
    {
        // Copies exactly three slots, so both arrays need at least three.
        System.arraycopy(source, 0, destination, 0, 3);
    }

    public final static float maxComponent(final float[] v)
    {
        final int count = v.length;
        // An empty array returns negative infinity.
        float max = Float.NEGATIVE_INFINITY;
        for(int i=0;i<count;i++)
        {
            if(v[i] > max)
            {
                max = v[i];
            }
        }
        return max;
    }

    public final static void subtract3(final float[] a, final float[] b, final float[] returnVector)
    {
        // The result is b - a, the vector pointing from a to b.
        returnVector[0] = b[0] - a[0];
        returnVector[1] = b[1] - a[1];
        returnVector[2] = b[2] - a[2];
    }

    public final static void add3(final float[] a, final float[] b, final float[] returnVector)
    {
        returnVector[0] = a[0] + b[0];
        returnVector[1] = a[1] + b[1];
        returnVector[2] = a[2] + b[2];
    }

    public final static void average3(final float[] a, final float[] b, final float[] returnVector)
    {
        returnVector[0] = (a[0] + b[0]) * 0.5f;
        returnVector[1] = (a[1] + b[1]) * 0.5f;
        returnVector[2] = (a[2] + b[2]) * 0.5f;
    }

    public final static float lerp(final float p1, final float p2, final float t)
    {
        // Gives the same value as interpolate, which takes its arguments as (a, t, b).
        return ((1f-t) * p1) + (t * p2);
    }

    final static float interpolate(final float a, final float t, final float b)
    {
        return (t * (b - a)) + a;
    }

    public final static float length2D(final float v1x, final float v1y)
    {
        return FloatMath.sqrt(v1x * v1x + v1y * v1y);
    }

    public final static float length3D(final float v1x, final float v1y, final float v1z)
    {
        return FloatMath.sqrt((v1x * v1x) + (v1y * v1y) + (v1z * v1z));
    }

    public final static float length3(final float[] v)
    {
        return FloatMath.sqrt((v[0] * v[0]) + (v[1] * v[1]) + (v[2] * v[2]));
    }

    /**
     * Scales v to unit length, unless its length is zero.
     */
    public final static void normalize2(final Vector2 v)
    {
        if(length2(v) != 0)
        {
            // Multiplying by the reciprocal divides both parts by the length. A zero vector is
            // skipped above, which avoids division by zero.
            scale2(v, 1.0f / length2(v));
        }
    }

    public final static void scale2(final Vector2 v, final float scalar)
    {
        v.x *= scalar;
        v.y *= scalar;
    }

    private static float length2(final Vector2 v)
    {
        return FloatMath.sqrt(v.x * v.x + v.y * v.y);
    }

    public final static float angleBetween2D(final float[] a, final float[] b)
    {
        // The angle of the vector from b to a, with y passed first to atan2: a=(0,1) and b=(0,0)
        // give π/2. The result lies in [-π, π].
        return (float)Math.atan2(a[1] - b[1], a[0] - b[0]);
    }

    public final static float dot2D(final float v1x, final float v1y, final float v2x, final float v2y)
    {
        return (v1x * v2x) + (v1y * v2y);
    }

    final static float squaredDistance3D(final float[] destinationVector,
                                                 final float sourceX,
                                                 final float sourceY,
                                                 final float sourceZ)
    {
        final float deltaX = sourceX - destinationVector[0];
        final float deltaY = sourceY - destinationVector[1];
        final float deltaZ = sourceZ - destinationVector[2];
        return (deltaX*deltaX) + (deltaY*deltaY) + (deltaZ*deltaZ);
    }

    final static float squaredDistance2D(final float sourceX,
                                                 final float sourceY,
                                                 final float destinationX,
                                                 final float destinationY)
    {
        final float deltaX = sourceX - destinationX;
        final float deltaY = sourceY - destinationY;
        return (deltaX*deltaX) + (deltaY*deltaY);
    }

    final static float squaredDistance3(final float[] a, final float[] b)
    {
        final float deltaX = b[0] - a[0];
        final float deltaY = b[1] - a[1];
        final float deltaZ = b[2] - a[2];
        return (deltaX*deltaX) + (deltaY*deltaY) + (deltaZ*deltaZ);
    }

    final static float distance3D(final float[] v, final float x, final float y, final float z)
    {
        final float deltaX = x - v[0];
        final float deltaY = y - v[1];
        final float deltaZ = z - v[2];
        return FloatMath.sqrt((deltaX*deltaX) + (deltaY*deltaY) + (deltaZ*deltaZ));
    }

    final static float distance3(final float[] a, final float[] b)
    {
        final float deltaX = b[0] - a[0];
        final float deltaY = b[1] - a[1];
        final float deltaZ = b[2] - a[2];
        return FloatMath.sqrt((deltaX*deltaX) + (deltaY*deltaY) + (deltaZ*deltaZ));
    }

    final static float distance2(final float[] a, final float[] b)
    {
        final float deltaX = b[0] - a[0];
        final float deltaY = b[1] - a[1];
        return FloatMath.sqrt((deltaX*deltaX) + (deltaY*deltaY));
    }

    public final static float dot3(final float[] v1, final float[] v2)
    {
        return (v1[0]*v2[0]) + (v1[1]*v2[1]) + (v1[2]*v2[2]);
    }

    /**
     * Puts the cross product of m[4..6] and m[8..10] into m[0..2].
     */
    public final static void computeCofactors(float[] m)
    {
        // Only slots 4 to 10 are read, so writing slots 0 to 2 cannot disturb the inputs. With
        // m[4..6]=(1,0,0) and m[8..10]=(0,1,0), m[0..2] becomes (0,0,1).
        m[0] = (m[5] * m[10]) - (m[6] * m[9]);
        m[1] = (m[6] * m[8]) - (m[4] * m[10]);
        m[2] = (m[4] * m[9]) - (m[5] * m[8]);
    }

    public final static float dotWithComponents(final float[] vector1, int offset, final float x, final float y, final float z)
    {
        // The offset reads a vector packed in a larger array: offset 4 uses slots 4, 5 and 6.
        return (vector1[offset + 0] * x) + (vector1[offset + 1] * y) + (vector1[offset + 2] * z);
    }

    public final static float dotProductAt(final float[] vector1, int offset, final float[] vector2, int offset2)
    {
        return (vector1[offset + 0] * vector2[offset2 + 0])
                + (vector1[offset + 1] * vector2[offset2 + 1])
                + (vector1[offset + 2] * vector2[offset2 + 2]);
    }

    public final static void scale3D(final float[] v, float scalar)
    {
        v[0] *= scalar;
        v[1] *= scalar;
        v[2] *= scalar;
    }

    public final static void scale3DInto(final float[] vIn, float scalar, final float[] vOut)
    {
        vOut[0] = vIn[0] * scalar;
        vOut[1] = vIn[1] * scalar;
        vOut[2] = vIn[2] * scalar;
    }

    public final static void normalizeAtOffset(final float[] v, int offset, float scalar)
    {
        float length = (v[offset + 0] * v[offset + 0])
                + (v[offset + 1] * v[offset + 1])
                + (v[offset + 2] * v[offset + 2]);

        // The vector is rescaled to length scalar, so (3,0,4) with scalar 2 becomes (1.2,0,1.6). A
        // zero vector is left unchanged.
        length = FloatMath.sqrt(length);
        if(length != 0)
        {
            v[offset + 0] = scalar * (v[offset + 0] / length);
            v[offset + 1] = scalar * (v[offset + 1] / length);
            v[offset + 2] = scalar * (v[offset + 2] / length);
        }
    }

    public final static void crossAtOffset(final float[] v1, final float[] v2, float[] returnVector)
    {
        // Crosses the first three slots of v1 with slots 3 to 5 of v2.
        returnVector[0] = ((v1[1] * v2[5]) - (v1[2] * v2[4]));
        returnVector[1] = ((v1[2] * v2[3]) - (v1[0] * v2[5]));
        returnVector[2] = ((v1[0] * v2[4]) - (v1[1] * v2[3]));
    }

    public final static void cross3(final float[] v1, final float[] v2, float[] returnVector)
    {
        // Right-handed: (1,0,0) crossed with (0,1,0) gives (0,0,1).
        returnVector[0] = ((v1[1] * v2[2]) - (v1[2] * v2[1]));
        returnVector[1] = ((v1[2] * v2[0]) - (v1[0] * v2[2]));
        returnVector[2] = ((v1[0] * v2[1]) - (v1[1] * v2[0]));
    }

    public final static void normalize3(final float[] v)
    {
        final float length = length3(v);
        // A zero vector is left as it is rather than becoming NaN.
        if(length != 0)
        {
            v[0] = v[0] / length;
            v[1] = v[1] / length;
            v[2] = v[2] / length;
        }
    }

    /**
     * a is normalized, b loses its part along a and is normalized, and c becomes a x b, so the
     * three form a right-handed frame whatever c held.
     */
    public final static void orthonormalize3(final float[] a, final float[] b, final float[] c)
    {
        normalize3(a);
        // Because a is already unit length, dot(b, a) is b's length along a, so this subtracts
        // exactly that part. This is why a must be normalized first.
        addScaled3D(b, a, -dot3(b, a));
        normalize3(b);
        // c is only written, so its old contents never matter.
        cross3(a, b, c);
    }

    public final static void addScaled3D(final float[] v, final float[] vectorToAdd, float scalar)
    {
        v[0] += (vectorToAdd[0] * scalar);
        v[1] += (vectorToAdd[1] * scalar);
        v[2] += (vectorToAdd[2] * scalar);
    }

    public final static void addScaledFrom(final float[] vector1, final float[] vector2, float scalar, float[] returnVector)
    {
        returnVector[0] = vector1[0] + (vector2[0] * scalar);
        returnVector[1] = vector1[1] + (vector2[1] * scalar);
        returnVector[2] = vector1[2] + (vector2[2] * scalar);
    }

    public final static void addOffset3D(final float[] vector1, final float[] returnVector, final float dx, final float dy, final float dz)
    {
        returnVector[0] = vector1[0] + dx;
        returnVector[1] = vector1[1] + dy;
        returnVector[2] = vector1[2] + dz;
    }

    public final static void copyAt(final float[] v, float[] buffer, int offset)
    {
        // Writes three slots starting at offset, so buffer needs offset + 3 slots.
        buffer[offset + 0] = v[0];
        buffer[offset + 1] = v[1];
        buffer[offset + 2] = v[2];
    }

    public final static void set3(final float[] v, float x, float y, float z)
    {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    public final static float squaredLength3(final float[] v)
    {
        return (v[0] * v[0]) + (v[1] * v[1]) + (v[2] * v[2]);
    }

    /**
     * Scales vector by factor, and puts result in out
     */
    final static void scaledCopy3(final float[] in, final float[] out, final float scale)
    {
        out[0] = in[0] * scale;
        out[1] = in[1] * scale;
        out[2] = in[2] * scale;
    }

    /**
     * Puts the vector from point p to the closest point on the segment from a to b
     * into the first two slots of returnVector.
     * Returns true if that closest point is one of the segment's end points.
     */
    public final static boolean closestPointOnSegment(final float px, final float py,
                                               final float ax, final float ay,
                                               final float bx, final float by,
                                               final float[] returnVector)
    {
        boolean atEndPoint = false;

        final float AB_LENGTH = distance2D(ax, ay, bx, by);

        // A segment whose ends coincide has no direction. This branch returns the vector to b,
        // marks it as an end point and avoids dividing by zero below.
        if(AB_LENGTH == 0)
        {
            returnVector[0] = bx - px;
            returnVector[1] = by - py;
            return true;
        }

        // Unit direction from a to b.
        final float normalX = (bx - ax) / AB_LENGTH;
        final float normalY = (by - ay) / AB_LENGTH;

        final float pax = px - ax;
        final float pay = py - ay;

        // How far along the segment, measured from a, the point p projects. For a=(0,0), b=(4,0),
        // p=(1,3), the distance is 1.
        final float distance = pax * normalX + pay * normalY;

        // Projection beyond b: b is the closest point.
        if(distance > AB_LENGTH)
        {
            returnVector[0] = bx - px;
            returnVector[1] = by - py;
            atEndPoint = true;
        }
        else if(distance < 0)
        {
            // Projection before a: a is the closest point.
            returnVector[0] = ax - px;
            returnVector[1] = ay - py;
            atEndPoint = true;
        }
        else
        {
            // Subtracts the part of p - a along the segment and negates the rest, giving the
            // perpendicular from p to the segment. In the example above this is (0,-3). Slot 2 is
            // never written.
            returnVector[0] = -(pax - (normalX * distance));
            returnVector[1] = -(pay - (normalY * distance));
            atEndPoint = false;
        }

        return atEndPoint;
    }

    /**
     * Returns true if the point given by (testX, testY) is inside the polygon
     * having n sides, and with points (polyX[i], polyY[i])
     */
    static final boolean isPointInPolygon(final float[] polyX, final float[] polyY, final float testX, final float testY)
    {
        // j starts at the last vertex, so the first edge joins the last vertex back to the first.
        // The polygon closes itself and no vertex is repeated.
        final int sides = polyX.length - 1;
        boolean result = false;
        // Even-odd ray casting: each edge crossed by a ray running from the test point towards +x
        // flips the result.
        for (int i = 0, j = sides; i < polyX.length; j = i++)
        {
            // The first test keeps only edges whose ends lie on opposite sides of testY. Because
            // && short-circuits, the division runs only when the two y values differ. The second
            // test asks whether the edge's x at testY lies to the right of testX.
            if ((polyY[i]>testY) != (polyY[j]>testY) &&
                    (testX < (polyX[j]-polyX[i]) * (testY-polyY[i]) / (polyY[j]-polyY[i]) + polyX[i]))
                result = !result;
        }
        return result;
    }

    /**
     * Returns a random point {x, y, 0} inside the polygon with the vertices
     * (polyX[i], polyY[i]), or null if none was found in 100 attempts.
     */
    final static float[] randomPointInPolygon(final float[] polyX, final float[] polyY)
    {
        // The bounding box of the vertices, from which candidates are drawn.
        float minX = minComponent(polyX);
        float maxX = maxComponent(polyX);
        float minY = minComponent(polyY);
        float maxY = maxComponent(polyY);

        // Rejection sampling: the smaller the polygon's share of its bounding box, the more likely
        // all 100 draws miss and null is returned.
        int attempts = 100;
        while(attempts>0)
        {
            attempts--;
            float testX = randomFloatInRange(minX, maxX);
            float testY = randomFloatInRange(minY, maxY);
            if(isPointInPolygon(polyX, polyY, testX, testY))
            {
                // A new array each time, with z fixed at 0.
                return new float[] {testX, testY, 0};
            }
        }

        return null;
    }

    public final static void setLength3(final float[] v, final float desiredLength)
    {
        final float currentLength = length3(v);
        if(currentLength != 0)
        {
            v[0] = v[0] / currentLength * desiredLength;
            v[1] = v[1] / currentLength * desiredLength;
            v[2] = v[2] / currentLength * desiredLength;
        }
    }

    /**
     * Returns an array {min, max} with the smallest and the largest component
     * over all the points.
     */
    public final static float[] boundsOfPoints(final float[][] points)
    {
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;

        final int count = points.length;
        // The row length comes from the first row, so every row must be at least that long. An
        // empty outer array throws ArrayIndexOutOfBoundsException here.
        final int count2 = points[0].length;

        for(int i=0;i<count;i++)
        {
            // All components are pooled, so min and max span x, y and z together rather than each
            // axis separately.
            for(int j=0;j<count2;j++)
            {
                if(points[i][j] < min)
                {
                    min = points[i][j];
                }

                if(points[i][j] > max)
                {
                    max = points[i][j];
                }
            }
        }

        return new float[] {min, max};
    }

    /**
     * Puts a pseudo-random unit direction vector into returnVector.
     */
    public final static void randomDirection(final float[] returnVector)
    {
        final float angleZ = VectorMath.randomAngle();
        // Drawing z evenly in [-1,1) and the angle round z evenly spreads the directions evenly
        // over the unit sphere.
        returnVector[2] = randomFloatInRange(-1.0f, 1.0f);
        // Radius in the xy plane that keeps the length at 1: z=0.6 gives 0.8.
        final float distance = FloatMath.sqrt(1.0f - (returnVector[2] * returnVector[2]));
        returnVector[0] = FloatMath.cos(angleZ) * distance;
        returnVector[1] = FloatMath.sin(angleZ) * distance;
    }

    public final static float randomAngle()
    {
        // Scales a draw in [0,1) to a full turn, giving [-π, π).
        return (random.nextFloat() * 6.2831855f) - 3.1415927f;
    }

    public final static void jitter3(final float[] v)
    {
        // Moves each component independently by less than 0.3 either way.
        v[0] += randomFloatInRange(-0.3f, 0.3f);
        v[1] += randomFloatInRange(-0.3f, 0.3f);
        v[2] += randomFloatInRange(-0.3f, 0.3f);
    }

    final static void copyArray(final float[] source, final float[] destination)
    {
        // destination must hold at least source.length slots.
        System.arraycopy(source, 0, destination, 0, source.length);
    }

    final static float[] directionBetween(float[] v1, float[] v2, float[] buffer)
    {
        // subtract3 yields v2 - v1, so buffer holds the unit direction from v1 to v2. Equal points
        // leave it at zero. The buffer is returned so the call can be nested.
        subtract3(v1, v2, buffer);
        normalize3(buffer);
        return buffer;
    }

    /**
     * Returns true if the vector from v2 to v1 points the same way as v3,
     * that is their dot product is positive.
     */
    final static boolean isDirectionSameSide(float[] v1, float[] v2, float[] v3)
    {
        // subtract3(v2, v1, ...) stores v1 - v2, the vector from v2 to v1.
        subtract3(v2, v1, tempVector);

        final float dot1 = dot3(tempVector, v3);
        return dot1 > 0;
    }

    /**
     * Scratch vector for isDirectionSameSide, overwritten on every call.
     */
    private final static float[] tempVector = new float[3];

    /**
     * Puts v1 + v2 * scalar into v3
     */
    public final static void addScaled3DInto(final float[] v1, final float[] v2, float scalar, float[] v3)
    {
        v3[0] = v1[0] + (v2[0] * scalar);
        v3[1] = v1[1] + (v2[1] * scalar);
        v3[2] = v1[2] + (v2[2] * scalar);
    }

    /**
     * Empty body: calling it has no effect.
     */
    public final static void init()
    {

    }

    /**
     * Seeded from the clock, so each run draws a different sequence. The field is public and not
     * final, so assigning a Random with a fixed seed makes every random helper here repeat.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Empty body, as are prepare and checkpoint below.
     */
    public static void reset()
    {

    }

    public static void prepare()
    {

    }

    public static void checkpoint()
    {

    }
}
