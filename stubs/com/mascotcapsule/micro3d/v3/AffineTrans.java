/*
 * Stand-in for the Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no registry serves: a 3x4
 * affine matrix in fixed point, where 4096 is 1.0 in the rotation part and angles run 4096 to a
 * turn. The translation column (m03, m13, m23) is in plain units.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {

    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public AffineTrans(AffineTrans a) {
        set(a);
    }

    public final void setIdentity() {
        set(new int[] {4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0});
    }

    /** Copies the twelve elements row by row: m00, m01, m02, m03, m10 ... m23. */
    public final void get(int[] a) {
        a[0] = m00; a[1] = m01; a[2] = m02; a[3] = m03;
        a[4] = m10; a[5] = m11; a[6] = m12; a[7] = m13;
        a[8] = m20; a[9] = m21; a[10] = m22; a[11] = m23;
    }

    public final void set(int[] a) {
        m00 = a[0]; m01 = a[1]; m02 = a[2]; m03 = a[3];
        m10 = a[4]; m11 = a[5]; m12 = a[6]; m13 = a[7];
        m20 = a[8]; m21 = a[9]; m22 = a[10]; m23 = a[11];
    }

    public final void set(AffineTrans a) {
        int[] e = new int[12];
        a.get(e);
        set(e);
    }

    static int cos(int angle) {
        return (int) Math.round(Math.cos(angle * Math.PI / 2048) * 4096);
    }

    static int sin(int angle) {
        return (int) Math.round(Math.sin(angle * Math.PI / 2048) * 4096);
    }

    private void setRotation(int r00, int r01, int r02, int r10, int r11, int r12, int r20, int r21,
            int r22) {
        m00 = r00; m01 = r01; m02 = r02;
        m10 = r10; m11 = r11; m12 = r12;
        m20 = r20; m21 = r21; m22 = r22;
    }

    /** Sets the rotation part to a turn about X; the translation stays. */
    public final void rotationX(int angle) {
        int c = cos(angle), s = sin(angle);
        setRotation(4096, 0, 0, 0, c, -s, 0, s, c);
    }

    /** Sets the rotation part to a turn about Y; the translation stays. */
    public final void rotationY(int angle) {
        int c = cos(angle), s = sin(angle);
        setRotation(c, 0, s, 0, 4096, 0, -s, 0, c);
    }

    /** Sets the rotation part to a turn about Z; the translation stays. */
    public final void rotationZ(int angle) {
        int c = cos(angle), s = sin(angle);
        setRotation(c, -s, 0, s, c, 0, 0, 0, 4096);
    }

    /** Makes the whole matrix a turn about Y, with no translation. */
    public final void setRotationY(int angle) {
        setIdentity();
        rotationY(angle);
    }

    /** this = this * a. */
    public final void mul(AffineTrans a) {
        mul(this, a);
    }

    /** this = a * b: b is applied first. */
    public final void mul(AffineTrans a, AffineTrans b) {
        int[] p = new int[12];
        int[] q = new int[12];
        int[] r = new int[12];
        a.get(p);
        b.get(q);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                long sum = 0;
                for (int k = 0; k < 3; k++) {
                    sum += (long) p[row * 4 + k] * q[k * 4 + col];
                }
                sum >>= 12;
                if (col == 3) {
                    sum += p[row * 4 + 3];
                }
                r[row * 4 + col] = (int) sum;
            }
        }
        set(r);
    }

    /** Turns a direction: the rotation part alone, without the translation. */
    public final Vector3D transform(Vector3D v) {
        return new Vector3D((int) (((long) m00 * v.x + (long) m01 * v.y + (long) m02 * v.z) >> 12),
                (int) (((long) m10 * v.x + (long) m11 * v.y + (long) m12 * v.z) >> 12),
                (int) (((long) m20 * v.x + (long) m21 * v.y + (long) m22 * v.z) >> 12));
    }

    /** Moves a point: the rotation part, then the translation. */
    public final Vector3D transPoint(Vector3D v) {
        Vector3D r = transform(v);
        r.set(r.x + m03, r.y + m13, r.z + m23);
        return r;
    }

    /**
     * Makes a view matrix for an eye at position looking along the direction look: the eye looks
     * down its -Z axis with up along +Y, and the translation brings position to the origin.
     */
    public final void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        Vector3D zAxis = new Vector3D(-look.x, -look.y, -look.z);
        zAxis.unit();
        Vector3D xAxis = cross(up, zAxis);
        xAxis.unit();
        Vector3D yAxis = cross(zAxis, xAxis);
        yAxis.unit();
        setRotation(xAxis.x, xAxis.y, xAxis.z, yAxis.x, yAxis.y, yAxis.z, zAxis.x, zAxis.y, zAxis.z);
        m03 = m13 = m23 = 0;
        Vector3D t = transform(position);
        m03 = -t.x;
        m13 = -t.y;
        m23 = -t.z;
    }

    private static Vector3D cross(Vector3D a, Vector3D b) {
        long x = (long) a.y * b.z - (long) a.z * b.y;
        long y = (long) a.z * b.x - (long) a.x * b.z;
        long z = (long) a.x * b.y - (long) a.y * b.x;
        // Scaled down to keep the vector within int before unit() is applied.
        while (Math.abs(x) > 0x3fffffffL || Math.abs(y) > 0x3fffffffL || Math.abs(z) > 0x3fffffffL) {
            x >>= 4;
            y >>= 4;
            z >>= 4;
        }
        return new Vector3D((int) x, (int) y, (int) z);
    }
}
