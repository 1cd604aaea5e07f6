/*
 * Stand-in for the Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no registry serves: a
 * directional and ambient light, which the stand-in's plain drawing does not use.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {

    public Light(Vector3D direction, int directional, int ambient) {
    }
}
