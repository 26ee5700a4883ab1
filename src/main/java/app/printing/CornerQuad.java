/*
 * Holds four corner points plus a rotation and a color for a crop region, and passes them between
 * components as a Parcelable. rotate and scale never change this quad; they build a new one. At
 * angle 0 or scale 1, however, the new quad shares this quad's PointF objects. The setPointX
 * methods change the existing PointF in place, while setPoints and replacePointX swap in the
 * caller's objects, so a shared point can be changed through either quad.
 */
package app.printing;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class CornerQuad implements Parcelable {
    private PointF pointA, pointB, pointC, pointD;
    private int rotation, color;

    /**
     * Each point gets its own PointF at (0,0), which is exactly the state isEmpty reports as
     * empty.
     */
    public CornerQuad() {
        pointA = new PointF();
        pointB = new PointF();
        pointC = new PointF();
        pointD = new PointF();
        pointA.set(0,0);
        pointB.set(0,0);
        pointC.set(0,0);
        pointD.set(0,0);
    }

    /**
     * Keeps the given references rather than copying them.
     */
    public void setPoints(PointF pA, PointF pB, PointF pC, PointF pD) {
        pointA = pA;
        pointB = pB;
        pointC = pC;
        pointD = pD;
    }

    /**
     * width and height are the size of the area before turning, and the result's coordinates are
     * in the turned area. The angle is first wrapped into 0 to 359, so -90 becomes 270 and 450
     * becomes 90. Any angle that is not a multiple of 90 gives null. Rotation and color are not
     * carried over to the result.
     */
    public CornerQuad rotate(int angle, int width, int height) {
        CornerQuad quad = new CornerQuad();
        while (angle >= 360) {angle = angle - 360;}
        while (angle < 0) {angle = angle + 360;}
        switch (angle) {
            //No rotation so just return exactly the same corners
            case 0:
                quad.setPoints(this.getPointA(), this.getPointB(), this.getPointC(), this.getPointD());
                break;
            // Maps each point (x, y) to (height - y, x) and relabels the corners. With height 50,
            // old C at (10, 20) becomes new A at (30, 10).
            case 90:
                quad.setPointA(height - getPointCY(), getPointCX());
                quad.setPointB(height - getPointAY(), getPointAX());
                quad.setPointC(height - getPointDY(), getPointDX());
                quad.setPointD(height - getPointBY(), getPointBX());
                break;
            // Mirrors both axes and swaps A with D and B with C.
            case 180:
                quad.setPointA(width - getPointDX(), height - getPointDY());
                quad.setPointB(width - getPointCX(), height - getPointCY());
                quad.setPointC(width - getPointBX(), height - getPointBY());
                quad.setPointD(width - getPointAX(), height - getPointAY());
                break;
            // Maps (x, y) to (y, width - x). With width 100, old B at (10, 20) becomes new A at
            // (20, 90).
            case 270:
                quad.setPointA(getPointBY(), width - getPointBX());
                quad.setPointB(getPointDY(), width - getPointDX());
                quad.setPointC(getPointAY(), width - getPointAX());
                quad.setPointD(getPointCY(), width - getPointCX());
                break;
            //Unsupported angle
            default:
                quad = null;
                break;
        }
        return quad;
    }

    /**
     * Multiplies each x by scaleX and each y by scaleY, so (10, 20) scaled by 2 and 0.5 gives (20,
     * 10). Rotation and color are not copied.
     */
    public CornerQuad scale (float scaleX, float scaleY) {
        CornerQuad quad = new CornerQuad();
        if (scaleX != 1 || scaleY != 1) {
            quad.setPointA((getPointAX() * scaleX), (getPointAY() * scaleY));
            quad.setPointB((getPointBX() * scaleX), (getPointBY() * scaleY));
            quad.setPointC((getPointCX() * scaleX), (getPointCY() * scaleY));
            quad.setPointD((scaleX * getPointDX()), (scaleY * getPointDY()));
        } else {
            // With both factors exactly 1, the result shares this quad's point objects.
            quad.setPoints(this.getPointA(), this.getPointB(), this.getPointC(), this.getPointD());
        }
        return quad;
    }

    /**
     * Reads in the same order writeToParcel writes: the four points, then color, then rotation.
     * Changing one order without the other mixes up the fields.
     */
    protected CornerQuad(Parcel in) {
        pointA = in.readParcelable(PointF.class.getClassLoader());
        pointB = in.readParcelable(PointF.class.getClassLoader());
        pointC = in.readParcelable(PointF.class.getClassLoader());
        pointD = in.readParcelable(PointF.class.getClassLoader());
        color = in.readInt();
        rotation = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(pointA, flags);
        dest.writeParcelable(pointB, flags);
        dest.writeParcelable(pointC, flags);
        dest.writeParcelable(pointD, flags);
        dest.writeInt(color);
        dest.writeInt(rotation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by the Parcelable contract so the framework can rebuild single quads and arrays of
     * them.
     */
    public static final Creator<CornerQuad> CREATOR = new Creator<CornerQuad>() {
        @Override
        public CornerQuad createFromParcel(Parcel in) {
            return new CornerQuad(in);
        }

        @Override
        public CornerQuad[] newArray(int size) {
            return new CornerQuad[size];
        }
    };

    public void setRotation(int r) {
        rotation = r;
    }
    /**
     * Changes the PointF already held, so any other quad sharing that object sees the new value.
     */
    public void setPointA(float x, float y) {
        pointA.set(x, y);
    }
    /**
     * Replaces the reference instead, leaving any previously shared PointF untouched.
     */
    public void replacePointA(PointF a) {
        pointA = a;
    }
    public void setPointB(float x, float y) {
        pointB.set(x, y);
    }
    public void replacePointB(PointF b) {
        pointB = b;
    }
    public void setPointC(float x, float y) {
        pointC.set(x, y);
    }
    public void replacePointC(PointF c) {
        pointC = c;
    }
    public void setPointD(float x, float y) {
        pointD.set(x, y);
    }
    public void replacePointD(PointF d) {
        pointD = d;
    }
    public void setColor(int c) {
        color = c;
    }
    public int getRotation() {
        return rotation;
    }
    public PointF getPointA() {
        return pointA;
    }
    public float getPointAX() {
        return pointA.x;
    }
    public float getPointAY() {
        return pointA.y;
    }
    public PointF getPointB() {
        return pointB;
    }
    public float getPointBX() {
        return pointB.x;
    }
    public float getPointBY() {
        return pointB.y;
    }
    public PointF getPointC() {
        return pointC;
    }
    public float getPointCX() {
        return pointC.x;
    }
    public float getPointCY() {
        return pointC.y;
    }
    public PointF getPointD() {
        return pointD;
    }
    public float getPointDX() {
        return pointD.x;
    }
    public float getPointDY() {
        return pointD.y;
    }
    public int getColor() {
        return color;
    }

    /**
     * Uses exact float comparison, so a point at (0.0001, 0) counts as set.
     */
    public boolean isEmpty() {
        return ((pointA.x == 0 && pointA.y == 0) &&
                (pointB.x == 0 && pointB.y == 0) &&
                (pointC.x == 0 && pointC.y == 0) &&
                (pointD.x == 0 && pointD.y == 0));
    }
}
