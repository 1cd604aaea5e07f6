/*
 * Stand-in for the Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no registry serves: a
 * texture that keeps nothing of its bitmap, since the stand-in draws no textures.
 */
package com.mascotcapsule.micro3d.v3;

public class Texture {

    public Texture(byte[] bitmap, boolean forModel) {
    }

    public final void dispose() {
    }
}
