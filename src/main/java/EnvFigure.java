/*
 * Static scenery model whose type selects both the figure drawn and a uniform scale from two
 * parallel tables, tilted by -1024 about X and turned by the given Y angle.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class EnvFigure extends Sprite3D {

    public static final int[] figureIds;
    public static final int[] scales;
    private int envType;

    public EnvFigure(int x, int y, int z, int type, int angleY) {
        super(x, y, z, 0, 0, 0, -1024, angleY, 0, scales[type], scales[type], scales[type]);
        this.envType = type;
    }

    public final void render(Graphics3D g3d) {
        super.render(g3d);
        try {
            // If drawing fails, the type and its figure index are printed instead of propagating
            // the exception.
            g3d.renderFigure(GameAssets.figures[figureIds[this.envType]], 0, 0, layout, GameView.effect);
        } catch (Exception e) {
            java.lang.System.out.println(new StringBuffer().append("ENV_FIGURES[").append(this.envType).append("] = ").append(figureIds[this.envType]).toString());
        }
    }

    static {
        figureIds = new int[]{9, 10, 17, 18, 18, 18, 16, 16};
        scales = new int[]{3072, 6144, 12288, 3072, 3072, 3072, 5120, 5120};
    }
}
