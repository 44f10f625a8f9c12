/*
 * Holds a three-coordinate float point whose components are written and read separately from
 * different threads; volatile makes each new value visible at once, but the three coordinates are
 * not updated together as one unit.
 */
package ru.cymebex.PrintServer3D.Common;

/**
 * Vector3 whose coordinates may be read and set from different threads
 */
public class AtomicVector3 implements Vector3 {

    private volatile float x;
    private volatile float y;
    private volatile float z;

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public float getZ() {
        return z;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setZ(float z) {
        this.z = z;
    }
}
