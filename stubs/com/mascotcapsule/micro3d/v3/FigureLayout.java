/*
 * Stand-in for the Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no registry serves: where
 * a figure is drawn, as a model-to-eye matrix, a perspective and the screen centre.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {

    AffineTrans trans = new AffineTrans();
    int near = 1, far = 4096, angle = 512;
    int centerX, centerY;

    public FigureLayout() {
        trans.setIdentity();
    }

    public final void setAffineTrans(AffineTrans a) {
        trans.set(a);
    }

    /** angle is the field of view, 4096 to a turn. */
    public final void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }

    public final void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    /**
     * Projects a model point to the screen: {x, y}, or null when it lies outside the near and far
     * planes. The eye looks down -Z, as AffineTrans.lookAt sets it.
     */
    int[] project(int x, int y, int z) {
        Vector3D p = trans.transPoint(new Vector3D(x, y, z));
        int depth = -p.z;
        if (depth < near || depth > far) {
            return null;
        }
        double focal = centerX / Math.tan(angle * Math.PI / 4096);
        return new int[] {centerX + (int) (p.x * focal / depth), centerY - (int) (p.y * focal / depth)};
    }
}
