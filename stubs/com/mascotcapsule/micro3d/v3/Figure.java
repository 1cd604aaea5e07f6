/*
 * Stand-in for the Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no registry serves: a
 * figure that reads nothing from its file and keeps only a colour, taken from the file name, for
 * the mark that Graphics3D draws.
 */
package com.mascotcapsule.micro3d.v3;

public class Figure {

    int color;

    public Figure(String name) {
        color = (name.hashCode() & 0x7f7f7f) | 0x404040;
    }

    public final void setTexture(Texture texture) {
    }

    public final void setTexture(Texture[] textures) {
    }

    public final void setPosture(ActionTable actions, int action, int frame) {
    }

    public final void dispose() {
    }
}
