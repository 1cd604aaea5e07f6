/*
 * An axis-aligned box centred on (x, y, z), w wide along X, d deep along Z and h high along Y.
 * overlap tells whether two boxes touch (0) or, when they are apart, along which axis they are
 * separated the most: 1 for X, 2 for Y when the first box is above the second, 3 for Z. A box
 * below another reports the wider of its X and Z gaps, so it is blocked from the side. intersects
 * clips a square on the XZ plane to the top face, where the player's shadow is drawn.
 */
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class HitBox {

    private int x, y, z;
    private int w, d, h;

    public HitBox(int x, int y, int z, int w, int d, int h) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        this.d = d;
        this.h = h;
    }

    public final void setPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static int overlap(HitBox a, HitBox b) {
        int gapX = Math.abs(a.x - b.x) - (a.w + b.w) / 2;
        int gapY = Math.abs(a.y - b.y) - (a.h + b.h) / 2;
        int gapZ = Math.abs(a.z - b.z) - (a.d + b.d) / 2;
        if (gapX <= 0 && gapY <= 0 && gapZ <= 0) {
            return 0;
        }
        if (a.y > b.y && gapY >= gapX && gapY >= gapZ) {
            return 2;
        }
        return gapX >= gapZ ? 1 : 3;
    }

    // squared distance between the two centres on the XZ plane
    public final int depthOf(HitBox b) {
        int dx = x - b.x;
        int dz = z - b.z;
        return dx * dx + dz * dz;
    }

    // height of the bottom face
    public final int depth() {
        return y - h / 2;
    }

    public final int centerX() {
        return x;
    }

    // the centre on the Z axis, the second axis of the ground plane
    public final int centerY() {
        return z;
    }

    /**
     * Clips bounds {minX, minZ, maxX, maxZ} to the top face and writes the four corners, x, y, z
     * each, into quad: (minX, minZ), (maxX, minZ), (maxX, maxZ), (minX, maxZ). False when the
     * square misses the face.
     */
    public final boolean intersects(int[] bounds, int[] quad) {
        int minX = Math.max(bounds[0], x - w / 2);
        int minZ = Math.max(bounds[1], z - d / 2);
        int maxX = Math.min(bounds[2], x + w / 2);
        int maxZ = Math.min(bounds[3], z + d / 2);
        if (minX >= maxX || minZ >= maxZ) {
            return false;
        }
        int top = y + h / 2;
        int[] corners = { minX, minZ, maxX, minZ, maxX, maxZ, minX, maxZ };
        for (int i = 0; i < 4; i++) {
            quad[i * 3] = corners[i * 2];
            quad[i * 3 + 1] = top;
            quad[i * 3 + 2] = corners[i * 2 + 1];
        }
        return true;
    }

    // draws the twelve edges around the origin of layout, which holds the box position
    public final void render(Graphics3D g, FigureLayout layout) {
        int[] c = new int[24];
        for (int i = 0; i < 8; i++) {
            c[i * 3] = (i & 1) == 0 ? -w / 2 : w / 2;
            c[i * 3 + 1] = (i & 2) == 0 ? -h / 2 : h / 2;
            c[i * 3 + 2] = (i & 4) == 0 ? -d / 2 : d / 2;
        }
        int[] edges = { 0, 1, 2, 3, 4, 5, 6, 7, 0, 2, 1, 3, 4, 6, 5, 7, 0, 4, 1, 5, 2, 6, 3, 7 };
        int[] lines = new int[edges.length * 3];
        for (int i = 0; i < edges.length; i++) {
            System.arraycopy(c, edges[i] * 3, lines, i * 3, 3);
        }
        g.renderPrimitives(null, 0, 0, layout, GameView.effect, 0x02000000, 12, lines, null,
                null, null);
    }
}
