/*
 * A block that, once hasShake is set, jitters in place for two seconds and then sinks until it
 * rests at Y -2000, moving the player down with it. shake is meant to be called every frame. Its
 * first call with hasShake set records the start time and base position, and later calls advance
 * the jitter or the sink and rebuild the transform. render picks a figure from flagged,
 * finishIndex and GameView state. reset and resetAll restore the starting height and clear the
 * shake state.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class Block extends Sprite3D {

    public boolean hasShake = false;
    public int priority;
    public int finishIndex;
    private int shakeStart;
    public boolean shaking;
    private long shakeTime;
    public int state2 = 0;
    public boolean hit;
    public boolean flagged = false;
    private int baseX;
    public int startX;
    private int baseY;
    private int shakeSpeed;

    /**
     * The y argument is also kept in startX, which reset later uses as the height to return to. A
     * finishIndex of -1 means the block is not marked finished.
     */
    public Block(int x, int y, int z, int radius, int width, int priority, boolean flagged) {
        super(x, y, z, radius, width, priority, 0, 0, 0, 2048, 2048, 2048);
        this.hit = false;
        this.shaking = false;
        this.shakeStart = 0;
        this.shakeTime = 0L;
        this.shakeSpeed = 0;
        this.flagged = flagged;
        this.startX = y;
        this.finishIndex = -1;
    }

    /**
     * True only when finishIndex has been set and is at or above GameView.difficulty: with
     * difficulty 2, index 1 gives false and index 3 gives true.
     */
    public final boolean isFinished() {
        if (finishIndex != -1 && finishIndex >= GameView.difficulty) {
            return true;
        }
        return false;
    }

    public final void shake() {
        int tempX;
        // This setup runs once per shake, because shaking stays true until the sink ends. baseY
        // stores the Z coordinate, the axis jittered alongside X.
        if (hasShake & !shaking) {
            shaking = true;
            shakeStart = 0;
            shakeTime = System.currentTimeMillis();
            baseX = posX;
            baseY = posZ;
        }
        if (shaking) {
            if (shakeStart < 2) {
                // jitter around the base position for two seconds
                int startTime = (int)(System.currentTimeMillis() - shakeTime);
                posX = GameView.rng.nextInt();
                if (posX < 0) {
                    posX = -posX;
                }
                // The absolute random value modulo 10, minus 5, gives an offset from -5 to 4
                // around the base.
                posX %= 10;
                posX = (posX -= 5) + baseX;
                posZ = GameView.rng.nextInt();
                if (posZ < 0) {
                    posZ = -posZ;
                }
                posZ %= 10;
                posZ = (posZ -= 5) + baseY;
                // After 2000 ms the block snaps back to its base, so the sink starts from the
                // unjittered position.
                if (startTime >= 2000) {
                    posX = baseX;
                    posZ = baseY;
                    shakeStart = 2;
                }
            } else {
                // then sink, carrying the player along if standing on it
                tempX = EnemyController.posY - posY;
                // Speed changes by Motion.floorOffset each frame only while it is above -8, so the
                // adjustment stops once it passes that bound.
                if (shakeSpeed > -8) {
                    shakeSpeed += Motion.floorOffset;
                }
                posY += shakeSpeed;
                if (hasShake) {
                    GameView.player.setPosition(EnemyController.posX, posY + tempX, EnemyController.posZ);
                }
                // Clamping at -2000 ends the shake, and render skips any block at or below this
                // height.
                if (posY < -2000) {
                    posY = -2000;
                    shaking = false;
                }
            }
            updateTransform();
        }
    }

    public final void render(Graphics3D graphics3d) {
        if (posY <= -2000) {
            return;
        }
        super.render(graphics3d);
        // Outside keepRunning the figure shows state: flagged takes precedence over finished, and
        // any other block uses the plain figure.
        if (!GameView.keepRunning) {
            if (flagged) {
                graphics3d.renderFigure(GameAssets.figures[15], 0, 0, layout, GameView.effect);
                return;
            }
            if (isFinished()) {
                graphics3d.renderFigure(GameAssets.figures[21], 0, 0, layout, GameView.effect);
                return;
            }
            graphics3d.renderFigure(GameAssets.figures[2], 0, 0, layout, GameView.effect);
        } else if (hasShake | GameView.keepRunning) {
            GatesSprite.render(graphics3d, layout);
        }
    }

    public final void reset() {
        this.shaking = false;
        this.shakeStart = 0;
        // Y returns to startX while X and Z stay where they are.
        this.state2 = -1;
        this.shakeSpeed = 0;
        moveTo(posX, startX, posZ);
    }

    public static void resetAll() {
        int i = 0;
        while (i < GameView.blocks.length) {
            GameView.blocks[i].reset();
            ++i;
        }
    }
}
