/*
 * Stand-in for the Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no registry serves: an
 * animation that reads nothing from its file. Every action has FRAMES frames, enough for the
 * callers' steps of a fifth down to a thirty-second of an action to advance and reach the end.
 */
package com.mascotcapsule.micro3d.v3;

public class ActionTable {

    static final int FRAMES = 64;

    public ActionTable(String name) {
    }

    public final int getNumFrames(int action) {
        return FRAMES;
    }

    public final void dispose() {
    }
}
