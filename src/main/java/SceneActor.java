/**
 * A target that walks a list of waypoints stored as flat x, y, z triples, moving stepSize units
 * per updatePath call along one axis at a time. A path whose last point repeats the first loops
 * back to the start, and any other path reverses at each end. When logging is set, the block moves
 * on every call and the player's model is shifted by the same step. restart and resetAll put
 * actors back on their first waypoint, heading for the second.
 */
public final class SceneActor extends Block {

    public boolean logging = false;
    private int pathIndex;
    public int speed = 0;
    private boolean looping = false;
    public boolean moving = false;
    public boolean waiting = false;
    private int pathLength;
    public int stepSize;
    private int pathDir;
    private int[] path;
    public int dirX;
    public int dirY;
    public int dirZ;

    /**
     * The closing duplicate is dropped from a looping path, so six triples whose first and last
     * are equal become five points.
     */
    public SceneActor(int[] waypoints, int height, int width, int priority) {
        super(waypoints[0], waypoints[1], waypoints[2], height, width, priority, false);
        // a path whose last point equals its first is a closed loop
        if (waypoints[0] == waypoints[waypoints.length - 3]
                && waypoints[1] == waypoints[waypoints.length - 2]
                && waypoints[2] == waypoints[waypoints.length - 1]) {
            this.looping = true;
        }
        this.pathIndex = 1;
        this.pathDir = 1;
        this.stepSize = 4;
        if (!this.looping) {
            this.path = waypoints;
        } else {
            this.path = new int[waypoints.length - 3];
            System.arraycopy(waypoints, 0, this.path, 0, waypoints.length - 3);
        }
        this.pathLength = this.path.length / 3;
        if (this.pathLength > 1) {
            computeDirection();
        }
    }

    /**
     * Only the first axis that differs from the target gets a direction of -1 or 1, tested in the
     * order X, Y, Z. The other two stay 0.
     */
    private void computeDirection() {
        int d = this.pathIndex * 3;
        this.dirZ = 0;
        this.dirY = 0;
        this.dirX = 0;
        if (this.posX != this.path[d]) {
            this.dirX = this.posX > this.path[d] ? -1 : 1;
        } else if (this.posY != this.path[d + 1]) {
            this.dirY = this.posY > this.path[d + 1] ? -1 : 1;
        } else if (this.posZ != this.path[d + 2]) {
            this.dirZ = this.posZ > this.path[d + 2] ? -1 : 1;
        }
    }

    /**
     * Adds delta but clamps at the target when the step would pass it: 10 moving toward 12 by 4
     * gives 12, not 14.
     */
    private int stepToward(int current, int target, int delta) {
        int result = current + delta;
        if (current < target && result > target) {
            result = target;
        }
        if (current > target && result < target) {
            result = target;
        }
        return result;
    }

    public final void updatePath() {
        if (this.logging) {
            this.moving = true;
        }
        if (!this.moving) {
            return;
        }
        // A path of fewer than two points has no target to move toward.
        if (this.pathLength < 2) {
            return;
        }
        int d = this.pathIndex * 3;
        if (this.posX == this.path[d] && this.posY == this.path[d + 1] && this.posZ == this.path[d + 2]) {
            // A non-looping path bounces: with three points the index runs 1, 2, 1, 0, 1. A
            // looping path keeps pathDir at 1 and wraps, running 1, 2, 0, 1.
            if (!this.looping && (this.pathIndex == 0 && this.pathDir < 0 || this.pathIndex == this.pathLength - 1 && this.pathDir > 0)) {
                this.pathDir = -this.pathDir;
            }
            this.pathIndex += this.pathDir;
            if (this.looping && this.pathIndex >= this.pathLength) {
                this.pathIndex = 0;
            }
        }
        // Recomputed on every call, so a leg that differs on more than one axis turns to the
        // next axis once the first one reaches the target.
        computeDirection();
        applyStep();
    }

    private void applyStep() {
        int d = this.pathIndex * 3;
        int oldX = this.posX, oldY = this.posY, oldZ = this.posZ;
        if (this.dirX != 0) {
            this.posX = stepToward(this.posX, this.path[d], this.stepSize * this.dirX);
        }
        if (this.dirY != 0) {
            this.posY = stepToward(this.posY, this.path[d + 1], this.stepSize * this.dirY);
        }
        if (this.dirZ != 0) {
            this.posZ = stepToward(this.posZ, this.path[d + 2], this.stepSize * this.dirZ);
        }
        updateTransform();
        if (this.logging) {
            // The player's model moves by the same distance as the block, clamped step included.
            GameView.player.motion.translate(this.posX - oldX, this.posY - oldY, this.posZ - oldZ);
        }
    }

    public static final void resetAll() {
        int i = 0;
        while (i < GameView.sceneActors.length) {
            GameView.sceneActors[i].restart();
            // Actors flagged waiting start stopped, and all others start moving at once.
            GameView.sceneActors[i].moving = !GameView.sceneActors[i].waiting;
            ++i;
        }
    }

    public final void restart() {
        // Index 1 with direction 1 points the actor from its first waypoint toward its second.
        this.pathIndex = 1;
        this.pathDir = 1;
        if (this.pathLength > 0) {
            moveTo(this.path[0], this.path[1], this.path[2]);
            if (this.pathLength > 1) {
                computeDirection();
            }
        }
    }
}
