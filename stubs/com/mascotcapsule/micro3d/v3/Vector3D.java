/*
 * Stand-in for the Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no registry serves: a
 * vector of three ints, with unit lengths of 4096 (fixed point, 12 fraction bits).
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {

    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public Vector3D(Vector3D v) {
        set(v);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector3D v) {
        set(v.x, v.y, v.z);
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getZ() {
        return z;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final void setZ(int z) {
        this.z = z;
    }

    /** Scales the vector to length 4096; a zero vector stays as it is. */
    public final void unit() {
        long lengthSq = (long) x * x + (long) y * y + (long) z * z;
        if (lengthSq == 0) {
            return;
        }
        int length = Util3D.sqrt(lengthSq);
        x = (int) (x * 4096L / length);
        y = (int) (y * 4096L / length);
        z = (int) (z * 4096L / length);
    }
}
