/**
 * An enemy tied to the row of GameView.blocks that runs a four-phase cycle. First it launches
 * walkers from its position and marks blocks with hit; then it rises, travels to the far block's Z
 * and lowers. update drives the phases each frame. updateLifeTimer rearranges block Z positions
 * and drains the walkers while the carousel stays alive. respawn restores every block to the
 * positions recorded at construction. The walker and block timers are static, so every instance
 * shares them.
 */
public final class Carousel extends Prop {

    Prop[] walkers;
    private int phase;
    private static long nextMoveTime;
    private static long nextPathTime;
    private int walkerIndex;
    private int activeCount;
    private static int[] startPositions;
    private static int moveInterval = 3000;

    public Carousel(EnemyController enemyController, Prop[] enemies) {
        super(null, 4, 2);
        this.walkers = enemies;
        // Each block contributes an x, y, z triple, so block n's coordinates sit at 3n to 3n+2;
        // respawn reads them back.
        startPositions = new int[3 * GameView.blocks.length];
        int i = 0;
        while (i < startPositions.length) {
            startPositions[i + 0] = GameView.blocks[i / 3].getX();
            startPositions[i + 1] = GameView.blocks[i / 3].getY();
            startPositions[i + 2] = GameView.blocks[i / 3].getZ();
            i += 3;
        }
        respawn();
    }

    public final void updateLifeTimer() {
        int startZ;
        int j;
        // When the base step leaves the carousel alive, the last block and block 0 trade Z
        // positions, and blocks 1 and 2 move to the old last Z. This needs at least three blocks.
        // Phase 1 then starts the rise.
        super.updateLifeTimer();
        if (this.alive) {
            this.phase = 1;
            startZ = GameView.blocks[GameView.blocks.length - 1].getZ();
            GameView.blocks[GameView.blocks.length - 1].reset();
            GameView.blocks[GameView.blocks.length - 1].moveTo(GameView.blocks[GameView.blocks.length - 1].getX(), GameView.blocks[GameView.blocks.length - 1].getY(), GameView.blocks[0].getZ());
            GameView.blocks[0].reset();
            GameView.blocks[0].moveTo(GameView.blocks[0].getX(), GameView.blocks[0].getY(), startZ);
            GameView.blocks[1].moveTo(GameView.blocks[1].getX(), GameView.blocks[1].getY(), startZ);
            GameView.blocks[2].moveTo(GameView.blocks[2].getX(), GameView.blocks[2].getY(), startZ);
            j = 0;
            // Each walker's own timer is stepped until it reports not alive, so a walker that
            // never clears alive would keep this loop running.
            while (j < this.walkers.length) {
                while (this.walkers[j].alive) {
                    this.walkers[j].updateLifeTimer();
                }
                ++j;
            }
            // activeCount is recounted from the hit flags so that it matches whichever blocks
            // remain marked.
            this.activeCount = 0;
            j = 0;
            while (j < GameView.blocks.length) {
                if (GameView.blocks[j].hit) {
                    ++this.activeCount;
                }
                ++j;
            }
        }
    }

    public final void tickTimer() {
        // Steps only the inherited timer, without the block rearrangement that updateLifeTimer
        // adds.
        super.updateLifeTimer();
    }

    public final void update() {
        super.update();
        int j;
        if (!this.alive) {
            j = 0;
            while (j < this.walkers.length) {
                while (this.walkers[j].alive) {
                    this.walkers[j].updateLifeTimer();
                }
                ++j;
            }
            j = 0;
            // While dead, hit is cleared on every block that is not mid-shake, so a sinking block
            // keeps its mark until it finishes.
            while (j < GameView.blocks.length) {
                if (!GameView.blocks[j].shaking) {
                    GameView.blocks[j].hit = false;
                }
                ++j;
            }
        } else {
            for (int i = 0; i < this.walkers.length; i++) {
                // Walkers that have crossed block 0's Z are drained, but only while heading is
                // exactly 2048 or 0. In-between values during travel match neither test.
                if ((this.heading == 2048 && this.walkers[i].posZ <= GameView.blocks[0].getZ()) || (this.heading == 0 && this.walkers[i].posZ >= GameView.blocks[0].getZ())) {
                    while (this.walkers[i].alive) {
                        this.walkers[i].updateLifeTimer();
                    }
                }
            }
            // phase 0: spawn walkers and shake blocks; 1: rise; 2: travel to the other end; 3: lower
            switch (this.phase) {
                case 0:
                    if (System.currentTimeMillis() > nextMoveTime + moveInterval) {
                        int slot;
                        // slot ends as -1 or 1, placing the new walker 68 units to either side in
                        // X and 68 in Y. These offsets are added to wherever the walker's respawn
                        // left it.
                        int i2 = GameView.rng.nextInt();
                        if (i2 < 0) {
                            i2 = -i2;
                        }
                        if ((slot = i2 % 2) == 0) {
                            slot--;
                        }
                        this.walkers[this.walkerIndex].respawn();
                        this.walkers[this.walkerIndex++].translate(this.posX + (slot * 68), 68, this.posZ);
                        this.walkerIndex %= this.walkers.length;
                        // Java's remainder keeps the sign of the random value, so the interval
                        // lies between 2251 and 3749 ms.
                        moveInterval = 3000 + GameView.rng.nextInt() % 750;
                        nextMoveTime = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() > nextPathTime + 5000L) {
                        // The last block is never chosen. The first shakeable block found while
                        // fewer than two are active is marked, and the method returns.
                        for (int j2 = 0; j2 < GameView.blocks.length - 1; j2++) {
                            if (GameView.blocks[j2].hasShake && this.activeCount < 2) {
                                this.activeCount++;
                                GameView.blocks[j2].hit = true;
                                nextPathTime = System.currentTimeMillis();
                                return;
                            } else if (this.activeCount == 2) {
                                // With two blocks active, one of the first three is picked: for j2
                                // = 0 it is block 1 or 2, and for j2 = 1 it is block 2 or 0. The
                                // picked block is reset to its start height. If the player
                                // overlaps it, it leaves the active count; otherwise it drops to
                                // -2000, where render skips it.
                                int k2 = GameView.rng.nextInt();
                                if (k2 < 0) {
                                    k2 = -k2;
                                }
                                int k4 = ((j2 + 1) + (k2 % 2)) % 3;
                                GameView.blocks[k4].reset();
                                if (HitBox.overlap(GameView.player.hitBox, GameView.blocks[k4].hitBox) == 0) {
                                    this.activeCount--;
                                    nextPathTime = System.currentTimeMillis();
                                    GameView.blocks[k4].hit = false;
                                } else {
                                    GameView.blocks[k4].moveTo(GameView.blocks[k4].getX(), -2000, GameView.blocks[k4].getZ());
                                }
                            }
                        }
                        return;
                    }
                    return;
                case 1:
                    // Y falls by 15 per update from 0, so on the tenth update it reaches -150 and
                    // is clamped to -136.
                    setPosition(this.posX, this.posY - 15, this.posZ);
                    if (this.posY <= -136) {
                        setPosition(this.posX, -136, this.posZ);
                        this.phase = 2;
                        return;
                    }
                    return;
                case 2:
                    int span = 0;
                    if (this.heading >= 2048) {
                        setPosition(this.posX, this.posY, this.posZ - 15);
                        // span must be nonzero, so block 0 and the last block need different Z
                        // values. heading sweeps half a turn, from 2048 at block 0 to 2048 + 2048
                        // = 4096 at the last block, and is set to 0 on arrival.
                        span = GameView.blocks[0].getZ() - GameView.blocks[GameView.blocks.length - 1].getZ();
                        this.heading = 2048 + ((2048 * (GameView.blocks[0].getZ() - this.posZ)) / span);
                        if (this.posZ <= GameView.blocks[GameView.blocks.length - 1].getZ()) {
                            this.phase = 3;
                            setPosition(this.posX, this.posY, GameView.blocks[GameView.blocks.length - 1].getZ());
                            this.heading = 0;
                            return;
                        }
                        return;
                    }
                    // A heading below 2048 means Z increases. heading sweeps the other half turn,
                    // from 0 at block 0 to 2048 at the last block, where it is set to 2048.
                    setPosition(this.posX, this.posY, this.posZ + 15);
                    span = GameView.blocks[GameView.blocks.length - 1].getZ() - GameView.blocks[0].getZ();
                    this.heading = (2048 * (this.posZ - GameView.blocks[0].getZ())) / span;
                    if (this.posZ >= GameView.blocks[GameView.blocks.length - 1].getZ()) {
                        this.phase = 3;
                        setPosition(this.posX, this.posY, GameView.blocks[GameView.blocks.length - 1].getZ());
                        this.heading = 2048;
                        return;
                    }
                    return;
                case 3:
                    // Lowering mirrors the rise at 15 per update until Y reaches 0, and then the
                    // cycle returns to phase 0.
                    setPosition(this.posX, this.posY + 15, this.posZ);
                    if (this.posY >= 0) {
                        setPosition(this.posX, 0, this.posZ);
                        this.phase = 0;
                        // swap each walker's first and second waypoint
                        for (int m2 = 0; m2 < this.walkers.length; m2++) {
                            // Waypoints are three-int triples, so swapping indices 0 to 2 with 3
                            // to 5 exchanges whole points.
                            int k = this.walkers[m2].waypoints[0];
                            Prop enemy = this.walkers[m2];
                            enemy.waypoints[0] = this.walkers[m2].waypoints[3];
                            enemy.waypoints[3] = k;
                            int k5 = this.walkers[m2].waypoints[1];
                            Prop enemy2 = this.walkers[m2];
                            enemy2.waypoints[1] = this.walkers[m2].waypoints[4];
                            enemy2.waypoints[4] = k5;
                            int k6 = this.walkers[m2].waypoints[2];
                            Prop enemy3 = this.walkers[m2];
                            enemy3.waypoints[2] = this.walkers[m2].waypoints[5];
                            enemy3.waypoints[5] = k6;
                        }
                        // Walkers resume 3000 ms plus moveInterval from now. Block marking first
                        // fires 10000 ms from now: nextPathTime lies 5000 ms ahead, plus the 5000
                        // ms wait.
                        nextMoveTime = System.currentTimeMillis() + 3000L;
                        nextPathTime = nextMoveTime + 2000L;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    protected final void respawn() {
        super.respawn();
        if (this.walkers != null) {
            for (int i = 0; i < this.walkers.length; i++) {
                // Walkers are parked by a 10000 offset on each axis rather than removed.
                this.walkers[i].translate(10000, 10000, 10000);
            }
        }
        for (int i2 = 0; i2 < startPositions.length; i2 += 3) {
            GameView.blocks[i2 / 3].moveTo(startPositions[i2 + 0], startPositions[i2 + 1], startPositions[i2 + 2]);
        }
        // The carousel starts on the last block with heading 2048, so phase 2 first travels toward
        // decreasing Z.
        setPosition(GameView.blocks[GameView.blocks.length - 1].getX(), GameView.blocks[GameView.blocks.length - 1].getY(), GameView.blocks[GameView.blocks.length - 1].getZ());
        this.heading = 2048;
        this.walkerIndex = 0;
        nextMoveTime = System.currentTimeMillis() + 3000L;
        nextPathTime = nextMoveTime + 2000L;
        this.activeCount = 0;
        for (int i3 = 0; i3 < GameView.blocks.length; i3++) {
            GameView.blocks[i3].hit = false;
        }
        this.lifeTimer = 10;
        this.phase = 0;
    }
}
