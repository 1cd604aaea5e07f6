/*
 * Stand-in for the Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no registry serves: the
 * shading settings, which the stand-in's plain drawing does not use.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {

    public final void setShadingType(int type) {
    }

    public final void setTransparency(boolean on) {
    }

    public final void setLight(Light light) {
    }
}
