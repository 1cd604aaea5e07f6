/*
 * Stand-in for the Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no registry serves: the
 * integer square root.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {

    /** The integer part of the square root of a non-negative value; 0 for negative values. */
    public static final int sqrt(int value) {
        return sqrt((long) value);
    }

    static int sqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long root = (long) Math.sqrt((double) value);
        while (root * root > value) {
            root--;
        }
        while ((root + 1) * (root + 1) <= value) {
            root++;
        }
        return (int) root;
    }
}
