/*
 * Stand-in for the Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no registry serves. It is
 * no renderer: bound to an lcdui Graphics, it marks where a figure's origin lands on screen with a
 * small square and draws primitives as outlines.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    private Graphics target;

    public final void bind(Graphics g) {
        target = g;
    }

    public final void release(Graphics g) {
        target = null;
    }

    public final void flush() {
    }

    public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
        int[] p = layout.project(0, 0, 0);
        if (target == null || figure == null || p == null) {
            return;
        }
        target.setColor(figure.color);
        target.fillRect(p[0] + x - 2, p[1] + y - 2, 5, 5);
    }

    /**
     * The top byte of command is the kind of primitive: 2 lines (two vertices each), 4 quads (four
     * vertices each). Each vertex is three ints of vertexCoords; the other arrays are not read.
     */
    public final void renderPrimitives(Texture texture, int x, int y, FigureLayout layout,
            Effect3D effect, int command, int numPrimitives, int[] vertexCoords, int[] normals,
            int[] textureCoords, int[] colors) {
        int kind = (command >> 24) & 7;
        int corners = kind == 4 ? 4 : 2;
        if (target == null) {
            return;
        }
        target.setColor(0x808080);
        for (int i = 0; i < numPrimitives; i++) {
            for (int c = 0; c < corners; c++) {
                int a = (i * corners + c) * 3;
                int b = (i * corners + (c + 1) % corners) * 3;
                int[] p = layout.project(vertexCoords[a], vertexCoords[a + 1], vertexCoords[a + 2]);
                int[] q = layout.project(vertexCoords[b], vertexCoords[b + 1], vertexCoords[b + 2]);
                if (p != null && q != null) {
                    target.drawLine(p[0] + x, p[1] + y, q[0] + x, q[1] + y);
                }
            }
        }
    }
}
