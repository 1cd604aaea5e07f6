/*
 * Runs a MIDP game canvas that loads level files, advances play and the tutorial tick by tick, and
 * draws every screen with the micro3d renderer. Nearly all state is static and shared: gameState
 * selects the screen, the update methods read SoftKeys flags and change gameState, and the render
 * methods draw from the same fields. A stage begins in beginStage, which calls nextWave to load
 * the next level through loadLevel and, when the level has path data, to start a camera
 * fly-through with startPath. During play, render and updateGame use updateCamera or updatePath to
 * place the camera. startGame must run before any 3D screen because it creates cameraTrans, the
 * light and the effect, and scores and options persist through one RecordStore record that
 * saveRecords writes and loadRecords reads in the same field order.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas {

    /**
     * Camera pitch in degrees. updateCamera and startPath turn it into the 4096-per-turn angle
     * unit as 4096 * cameraDistance / 360, so the value 40 gives a tilt of 455 units.
     */
    public static int cameraDistance;
    /**
     * Distance the camera stands behind its look point, along the unit view vector scaled down by
     * 4096. setCameraAngle sets it to 320, and every menu scene calls that first. The update
     * methods move it between 220 and 320.
     */
    public static int cameraRange;
    public static int hudBottom;
    public static int hudTop;
    public static int wrapWidth;
    public static boolean keepRunning;
    /**
     * Number of entries of lines that wrapText filled, blank rows included; drawTextList reads no
     * further than this.
     */
    public static int lineCount;
    /**
     * Rows built by wrapText. A null entry stands for an empty line and still takes a row of
     * lineHeight when drawn.
     */
    public static String[] lines;
    public static int screenHeight;
    public static int screenWidth;
    public static int lineHeight;
    public static int listBottom;
    public static int listTop;
    /**
     * Vertical offset of the credits text inside its clipped window; renderHud lowers it step by
     * step and wraps it back to the bottom.
     */
    public static int scrollOffset;
    /**
     * Per pickup kind, how many pickups loadLevel placed in the current level. The skip key in
     * keyPressed copies it into enemyCounts for the results tally.
     */
    public static int[] levelCounts;
    /**
     * Per prop kind, how many props loadLevel created, indexed by the file's type plus one; the
     * skip key copies it into bonusCounts.
     */
    public static int[] objectCounts;
    /**
     * Set by the menu's exit item and by the left soft key on the menu, each time after
     * saveRecords.
     */
    public static boolean exitRequested;
    /**
     * Shared timer for the credits scroll steps in renderHud and the three second timeout in
     * renderTitle. updateSelection stamps it.
     */
    private long lastScrollTime;
    private static Light light;
    /**
     * Screen offsets for the results screen. renderFinal overwrites some or all of them by screen
     * height band; on screens taller than 320 the constructor values are used unchanged.
     */
    int labelX;
    int labelY;
    int labelOffsetX;
    public static Pickup[] pickups;
    public static int[] enemyIndices;
    private Graphics3D renderer;
    public static AffineTrans cameraTrans;
    public static Vector3D cameraPos;
    public static int cameraHeading;
    public static AffineTrans worldTrans;
    public static int[] keyCombo;
    public static SceneActor[] sceneActors;
    /**
     * Per pickup kind, the count still to be added on the results screen. renderFinal counts each
     * listed kind down, adding Pickup.points for that kind to totalScore each time, and nextWave
     * clears it.
     */
    public static int[] enemyCounts;
    /**
     * Per prop kind, the counterpart of enemyCounts, counted down against Prop.points.
     */
    public static int[] bonusCounts;
    public static int score;
    /**
     * Four scratch control values that interpolatePoint refills for x, y and z in turn before each
     * bezier call.
     */
    private static int[] coordBuffer;
    /**
     * Ticks counted while player.phase is not -1; updateCamera blends the view over the first ten
     * of them.
     */
    public static int frameCounter;
    private static Vector3D pathPoint;
    /**
     * Position reached in keyCombo by updateSelection; a key that does not match sets it back to
     * 0.
     */
    public static int keyComboIndex;
    /**
     * Which of four figures help page 5 shows. renderCameraView moves it on every five seconds,
     * wrapping from 3 to 0.
     */
    static int frameIndex;
    /**
     * High score row that nextWave inserted the last score at; updateNameEntry stores the typed
     * name in that row.
     */
    public static int selectedSlot;
    public static int difficulty;
    public static Effect3D effect;
    public static Prop[] props;
    int textX;
    int textY;
    int labelOffsetY;
    int labelStep;
    int labelOffsetZ;
    public static Missile particles;
    long lastHitTime;
    /**
     * Screen and mode selector that the update and render methods switch on. Among the values set
     * in this class, 2 is the state that hideNotify pauses from and that the options screen
     * resumes to for stages below 14. 14 is the stage splash that keyPressed leaves on fire, 15 is
     * the in-game options screen, and 8 is name entry.
     */
    public static int gameState;
    public static GatesSprite goal;
    public static EnemyController player;
    /**
     * Yaw offset for the spinning menu figures. It rises by 32 per drawn frame and wraps to 0 at
     * 4096, one full turn every 128 frames.
     */
    private static int spin;
    private static int animFrame;
    /**
     * Current help page, 0 to 7. Page 7 shows the wrapped text list, and the others show a 3D
     * figure.
     */
    private static int viewMode;
    private static int selectedIntroOption;
    public static int stage;
    public static int backdropIndex;
    private static int selectedInfoOption;
    /**
     * Eight best scores, kept highest first by the insertion in nextWave and paired by index with
     * records.
     */
    public static int[] highScores;
    /**
     * Counts 333 ms blink steps on the stage splash. Its parity switches the blinking images, and
     * its value mod 3 picks a frame of a three-frame strip.
     */
    public static int blinkCounter;
    /**
     * True once the results tally has nothing left to count, either after the timed countdown or
     * after the player skips it.
     */
    public static boolean placementDone;
    public static int pageSize;
    static long lastSpinTime;
    private int lightLevel;
    private int lightAmbient;
    private Vector3D lightDirection = new Vector3D(-146, 293, 439);
    /**
     * Look targets of the fly-through, three ints per path point, read from the level file.
     * updateGame moves pathPoint linearly between consecutive entries.
     */
    public static int[] pathCoords;
    public static long lastBlinkTime;
    public static long lastPlaceTime;
    public static long lastCameraTime;
    /**
     * Thread that redraws the stage splash for as long as it is the value of this field; clearing
     * the field ends its loop.
     */
    Thread ticker;
    /**
     * Number of entries of enemyIndices that renderFinal has filled, which is also the number of
     * pickup rows drawn.
     */
    public static int placedEnemies;
    private static Vector3D pathTarget;
    public TextInput textInput;
    public static Block[] blocks;
    /**
     * Segment of the fly-through being played, counted in path points.
     */
    static int pathIndex;
    public static Random rng = new Random(System.currentTimeMillis());
    private static Vector3D pathStart;
    /**
     * Yaw requested with the left and right keys, in 4096 units per turn and kept in 0..4095;
     * cameraHeading follows it.
     */
    public static int cameraRotation;
    /**
     * Current turn step. It returns to the base speed whenever neither turn key is held and grows
     * each held tick up to 128.
     */
    private static int turnSpeed;
    /**
     * Stage stored by the save choice on the results screen and written to the record store. The
     * value -1 means no save, and because nextWave adds one, continuing from -1 starts at the
     * first level.
     */
    private static int savedStage;
    private static int savedHealth;
    private static int savedScore;
    public static int totalScore;
    int enemyLabelX;
    int enemyLabelY;
    /**
     * How many rows of bonusCounts the results screen has uncovered; renderFinal moves it past
     * kinds that are worth no points.
     */
    public static int enemyRevealed;
    long lastMoveTime;
    public static int wolfFrame;
    public static int bearFrame;
    /**
     * Next pickup kind index for the results list to consider; kinds worth no points are passed
     * over.
     */
    public static int enemyPlaced;
    public static int rabbitFrame;
    public static String[] records;
    /**
     * Fixed point, 100 units above the origin, that the menu scenes place the camera relative to.
     */
    private static final int[] cameraOffset;
    /**
     * Position along the current fly-through segment, 0 to 124 in steps of 4, read as a fraction
     * of 128.
     */
    static int pathProgress;
    public static int listScroll;
    public static EnvFigure[] enemies;
    public static Vector3D cameraTarget;
    /**
     * Progress of the current tutorial phase. It is a bitmask of pressed directions in phase 0, a
     * step counter in phase 1 and a done flag of 1 in the later phases.
     */
    int stepCount;
    /**
     * Tutorial phase. setupLevel builds the layout numbered by its current value and then
     * increments it.
     */
    public static int phase;
    int tickCounter;
    /**
     * Camera curve data, six ints per path point as two x, y, z triples, which updatePath turns
     * into control points.
     */
    public static int[] pathData;
    /**
     * True while the level's fly-through plays. It switches render to path culling, and the end of
     * the path, the left soft key or nextWave clears it.
     */
    private static boolean pathActive;

    static {
        stage = 0;
        savedStage = -1;
        savedScore = 0;
        savedHealth = 5;
        keepRunning = false;
        gameState = 11;
        backdropIndex = 4;
        difficulty = 1;
        viewMode = 0;
        spin = 0;
        animFrame = 0;
        selectedInfoOption = 0;
        selectedIntroOption = 0;
        exitRequested = false;
        cameraOffset = new int[]{0, 100, 0};
        highScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        cameraDistance = 40;
        cameraRange = 4096;
        // TrigTable is constructed once when the class loads; the instance is not kept.
        new TrigTable();
        turnSpeed = 64;
        cameraRotation = 2048;
        cameraHeading = 2048;
        coordBuffer = new int[4];
        // key codes of the cheat sequence 7, 3, 3, 1, 0, 1
        keyCombo = new int[]{55, 51, 51, 49, 48, 49};
        keyComboIndex = 0;
        lastBlinkTime = 0L;
        blinkCounter = 0;
        frameIndex = 0;
        lastSpinTime = 0L;
        // These arrays take their sizes from Pickup.points and Prop.points, so those tables fix
        // how many pickup and prop kinds exist; loadLevel indexes them with kinds read from the
        // file.
        enemyCounts = new int[Pickup.points.length];
        bonusCounts = new int[Prop.points.length];
        enemyRevealed = 0;
        enemyIndices = new int[Pickup.points.length];
        levelCounts = new int[Pickup.points.length];
        objectCounts = new int[Prop.points.length];
        placedEnemies = 0;
        placementDone = false;
        lastPlaceTime = 0L;
        lastCameraTime = 0L;
        totalScore = 0;
        enemyPlaced = 0;
        rabbitFrame = 0;
        wolfFrame = 0;
        bearFrame = 0;
        selectedSlot = -1;
        pathData = new int[0];
        pathCoords = new int[0];
        pathProgress = 0;
        pathIndex = 0;
        pathPoint = new Vector3D();
        pathTarget = new Vector3D();
        pathStart = new Vector3D();
    }

    /**
     * Switches to full screen mode and caches the resulting size in the static screen fields,
     * which every layout calculation reads. The label fields get defaults that renderFinal adjusts
     * by screen size.
     */
    GameView() {
        super(false);
        lightAmbient = 4096;
        lightLevel = 2048;
        labelY = 23;
        labelX = 25;
        labelOffsetX = -145;
        enemyLabelX = 135;
        enemyLabelY = 63;
        labelOffsetY = -45;
        labelOffsetZ = -170;
        labelStep = 30;
        textX = 65;
        textY = 33;
        ticker = null;
        // Full screen mode is set before the size is read, so the cached width and height are the
        // full-screen ones.
        setFullScreenMode(true);
        screenHeight = getHeight();
        screenWidth = getWidth();
        savedStage = -1;
    }

    /**
     * Drops every per-level collection and requests garbage collection, so the old level's objects
     * can be reclaimed before loadLevel allocates the next set. Until new arrays are assigned,
     * these fields are null for the render and update methods.
     */
    public final void releaseAssets() {
        blocks = null;
        props = null;
        pickups = null;
        sceneActors = null;
        enemies = null;
        goal = null;
        System.gc();
    }

    /**
     * Draws the credit lines centred, one every font height plus three pixels, from y down.
     * renderHud passes a y that moves upward over time, with a clip that hides lines outside the
     * window.
     */
    private void drawCredits(Graphics g, int y) {
        for (int i = 0; i < DanD.creditLines.length; i++) {
            Utils.drawText(g, DanD.creditLines[i], screenWidth >> 1, y + i
                    * (Utils.fontHeight() + 3), 17);
        }
    }

    public final void logPair(String title, String text) {
        String[] pair = new String[]{title, text};
    }

    /**
     * Creates the single Graphics3D on first use and returns the same one afterwards, so every
     * render method binds and releases one shared renderer.
     */
    private Graphics3D getRenderer() {
        if (renderer == null) {
            renderer = new Graphics3D();
        }
        return renderer;
    }

    /**
     * Evaluates the cubic curve of the first four points of vec at parameter t from 0 to 128, one
     * axis at a time through bezier and the shared coordBuffer. At t 0 the result is vec[0], and
     * at t 128 it is vec[3].
     */
    private static Vector3D interpolatePoint(Vector3D vec[], int t) {
        Vector3D result = new Vector3D();
        for (int i = 0; i < coordBuffer.length; i++) {
            coordBuffer[i] = vec[i].getX();
        }

        result.setX(bezier(coordBuffer, t));
        for (int i = 0; i < coordBuffer.length; i++) {
            coordBuffer[i] = vec[i].getY();
        }

        result.setY(bezier(coordBuffer, t));
        for (int i = 0; i < coordBuffer.length; i++) {
            coordBuffer[i] = vec[i].getZ();
        }

        result.setZ(bezier(coordBuffer, t));

        return result;
    }

    /**
     * Reads one field of a level file: the bytes up to the next ';', with line feeds and carriage
     * returns dropped, so a file may break lines between fields. For the bytes carriage return,
     * line feed, '1', '2', ';' it returns "12". Each byte is widened to a char on its own, so only
     * ASCII text comes through unchanged. The end of the stream raises the stream's exception to
     * the caller.
     */
    public final String readToken(DataInputStream r)
            throws
                Exception {
        String s = "";
        char c;
        do {
            if ((c = (char) r.readByte()) != ';' && c != '\n' && c != '\r')
                s = s + c;
        } while (c != ';');
        return s;
    }

    /**
     * MIDP calls this when the canvas leaves the display. In state 2 it switches to the in-game
     * options, state 15, with the cursor on the first entry, and stops the sound; showNotify
     * restarts the sound when the canvas returns in state 15.
     */
    public final void hideNotify() {
        if (gameState == 2) {
            selectedInfoOption = 0;
            gameState = 15;
            DanD.stopSound();
        }
    }

    /**
     * Prepares the shared rendering state and enters state 1. It creates a default player at (0,
     * 100, 0), the particle system, the light, an effect with shading type 0 and the camera
     * transform. It must run before any 3D screen is drawn, since updateCamera and the menu scenes
     * write into cameraTrans and render with effect. It then loads the saved records and starts
     * sound 0.
     */
    public final void startGame() {
        gameState = 1;
        score = 0;
        totalScore = 0;
        player = new EnemyController(0, 100, 0);
        particles = new Missile();
        light = new Light(lightDirection, lightAmbient, lightLevel);
        effect = new Effect3D();
        effect.setShadingType(0);
        effect.setLight(light);
        cameraTrans = new AffineTrans();
        loadRecords();
        DanD.playSound(0, -1);
    }

    /**
     * Culling test for the fly-through. A point passes only while pathActive, when it lies within
     * 680 units of the camera position pathStart in the x-z plane (462400 is 680 squared, ten
     * 68-unit tiles) and on the side the camera faces, meaning the dot product of
     * pathStart→pathPoint and pathStart→point is not negative. The y argument is ignored. Without
     * a fly-through it returns false, so render then relies on isNear.
     */
    static final boolean isVisible(int x, int y, int z) {
        if (!pathActive) {
            return false;
        }
        int dist;
        int dx;
        int dz;
        Vector3D v;
        dist = (x - pathStart.x) * (x - pathStart.x) + (z - pathStart.z)
                * (z - pathStart.z);
        dx = x - pathStart.x;
        dz = z - pathStart.z;
        v = new Vector3D(pathPoint.x - pathStart.x, pathPoint.y - pathStart.y,
                         pathPoint.z - pathStart.z);
        if (v.x * dx + v.z * dz >= 0) {
            return dist <= 462400;
        } else {
            return false;
        }
    }

    /**
     * Culling test around the player at (px, pz), ignoring heights. The vector from the object to
     * the player is projected on cameraTarget. A non-negative value means the object is behind the
     * player, and it is kept only within 204 units (41616 is 204 squared). Otherwise it is ahead
     * and is kept within 544 units (295936). With cameraTarget (0, 0, 4096) and the player at z 0,
     * an object at z 300 is kept and one at z -300 is not. Callers update cameraTarget first.
     */
    static final boolean isNear(int x, int y, int z,
                             int px, int py, int pz) {
        int dx = x - px, dz = z - pz;
        int dist = (dx * dx + dz * dz);
        int frontDot = cameraTarget.x * (px - x) + cameraTarget.z * (pz - z);
        if (frontDot >= 0)
            return dist <= 41616;
        else
            return dist <= 295936;
    }

    /**
     * Passes the key to SoftKeys first, so the flags tested here and in the update methods already
     * include it. On the stage splash, state 14, fire or the right soft key clears ticker, which
     * ends the splash thread. It then moves to state 2 for stages below 14, or stops the sound and
     * moves to state 16.
     */
    protected final void keyPressed(int keyCode) {
        SoftKeys.onKeyPressed(keyCode, this);
        if (gameState == 14 && (SoftKeys.fire || SoftKeys.softRight)) {
            SoftKeys.softRight = false;
            SoftKeys.fire = false;
            ticker = null;
            if (stage < 14) {
                gameState = 2;
            } else {
                DanD.stopSound();
                gameState = 16;
            }
            blinkCounter = 0;
        }
        // While SoftKeys reports blocked, only the splash handling above applies.
        if (SoftKeys.blocked) {
            return;
        }
        // When DanD.ready, the flag flipped by the key sequence, is on during state 2, the skip
        // key ends the stage at once. The player's sequence and animation state is cleared, and
        // the results screen, state 5, starts with every pickup and prop of the level counted as
        // collected.
        if (SoftKeys.skipKey && DanD.ready && gameState == 2) {
            SoftKeys.skipKey = false;
            DanD.stopSound();
            EnemyController.sequenceStep = 0;
            player.stage = -1;
            EnemyController.phaseProgress = 0;
            EnemyController.animFrame = 0;
            player.clearFlags();
            // The level totals become the tally counts, so the results screen credits the whole
            // level.
            System.arraycopy(levelCounts, 0, enemyCounts, 0, levelCounts.length);
            System.arraycopy(objectCounts, 0, bonusCounts, 0, objectCounts.length);
            lastCameraTime = System.currentTimeMillis();
            gameState = 5;
            // The tally is marked finished up front and reopened only when some kind worth
            // positive points has a count, so a level without scoring objects goes straight to
            // finished results.
            placementDone = true;
            for (int i = 0; i < enemyCounts.length; i++) {
                if (enemyCounts[i] > 0 && Pickup.points[i] > 0) {
                    placementDone = false;
                    break;
                }
            }

            for (int i = 0; i < bonusCounts.length; i++) {
                if (bonusCounts[i] > 0 && Prop.points[i] > 0) {
                    placementDone = false;
                    break;
                }
            }

            return;
        }
    }

    protected final void keyReleased(int keyCode) {
        SoftKeys.onKeyReleased(keyCode, this);
    }

    /**
     * Replaces the current level with /levels/<level>.map. The file is a run of ';'-terminated
     * decimal fields, read by readToken in a fixed order and followed by binary path data. Every
     * grid coordinate except the player's start is multiplied by the tile size 68, and the
     * per-kind totals objectCounts and levelCounts are rebuilt. An exception stops the load, is
     * passed to logPair and printed, and leaves the fields assigned before it in place, while
     * fields not yet reached stay null from releaseAssets.
     */
    public final void loadLevel(String level) {
        releaseAssets();
        EnemyController.targetIndex = -1;
        try {
            String geom = "/levels/" + level + ".map";
            DataInputStream inputStream = new DataInputStream(getClass().
                    getResourceAsStream(geom));
            // First field: an image index, offset by 4 when loaded. The figure set is chosen from
            // backdropIndex instead; with the initial backdropIndex of 4 that is set 0.
            int spriteIndex = Integer.valueOf(readToken(inputStream)).intValue();
            GameAssets.loadImage(spriteIndex + 4);
            GameAssets.loadFigureSet(backdropIndex - 4);

            String data = "";
            // Front blocks: a count, then one grid x, y, z triple per block.
            int frontCount = Integer.valueOf(data = readToken(inputStream)).intValue();
            Block frontBlocks[] = new Block[frontCount];

            int frontCoords[][] = new int[frontCount][3];
            for (int i = 0; i < frontCount; i++) {
                for (int j = 0; j < 3; j++) {
                    data = readToken(inputStream);
                    frontCoords[i][j] = Integer.valueOf(data).intValue();
                }

                frontBlocks[i] = new Block(frontCoords[i][0] * 68,
                                           frontCoords[i][1] * 68,
                                           frontCoords[i][2] * 68, 68, 68, 10,
                                           false);
            }

            // Falling blocks use the same layout and differ from the front blocks only in the true
            // last constructor argument.
            int fallingCount = Integer.valueOf(data = readToken(inputStream)).intValue();
            Block fallingBlocks[] = new Block[fallingCount];
            int fallingCoords[][] = new int[fallingCount][3];
            for (int i = 0; i < fallingCount; i++) {
                for (int j = 0; j < 3; j++) {
                    data = readToken(inputStream);
                    fallingCoords[i][j] = Integer.valueOf(data).intValue();
                }

                fallingBlocks[i] = new Block(fallingCoords[i][0] * 68,
                                             fallingCoords[i][1] * 68,
                                             fallingCoords[i][2] * 68, 68, 68,
                                             10, true);
            }
            int stickyCount = Integer.valueOf(data = readToken(inputStream)).intValue();
            Block stickyBlocks[] = new Block[stickyCount];
            int stickyCoords[][] = new int[stickyCount][3];
            for (int i = 0; i < stickyCount; i++) {
                for (int j = 0; j < 3; j++) {
                    data = readToken(inputStream);
                    stickyCoords[i][j] = Integer.valueOf(data).intValue();
                }

                stickyBlocks[i] = new Block(stickyCoords[i][0] * 68,
                                            stickyCoords[i][1] * 68,
                                            stickyCoords[i][2] * 68, 68, 68,
                                            10, false);
                // These blocks start with hit set, and updateGame calls shake on every hit block
                // each tick.
                stickyBlocks[i].hit = true;
            }

            int rotatedCount = Integer.valueOf(data = readToken(inputStream)).intValue();
            Block rotatedBlocks[] = new Block[rotatedCount];
            int rotatedCoords[][] = new int[rotatedCount][5];
            for (int i = 0; i < rotatedCount; i++) {
                for (int j = 0; j < 5; j++) {
                    data = readToken(inputStream);
                    rotatedCoords[i][j] = Integer.valueOf(data).intValue();
                }

                rotatedBlocks[i] = new Block(rotatedCoords[i][0] * 68,
                                             rotatedCoords[i][1] * 68,
                                             rotatedCoords[i][2] * 68, 68, 68,
                                             10, false);
                // The fourth field becomes finishIndex.
                rotatedBlocks[i].finishIndex = rotatedCoords[i][3];
                // orientation is the 5th component in the coords
                if (rotatedCoords[i][4] == 1) {
                    // Orientations 1 and 3 are exchanged before use; 0 and 2 pass through
                    // unchanged.
                    rotatedCoords[i][4] = 3;
                } else if (rotatedCoords[i][4] == 3) {
                    rotatedCoords[i][4] = 1;
                }
                // The value is 2048 plus a quarter turn of 1024 per orientation step. File
                // orientation 0 gives 2048, 1 gives 5120, 2 gives 4096 and 3 gives 3072.
                rotatedBlocks[i].priority = rotatedCoords[i][4] * 1024 + 2048;
            }

            // The combined order is the first front block, then the falling, sticky and rotated
            // blocks, then the remaining front blocks. The first front block has to stay at index
            // 0 because resetScene spawns the player above blocks[0].
            blocks = new Block[frontBlocks.length + fallingBlocks.length
                              + stickyBlocks.length + rotatedBlocks.length];
            int blockStart = 0;
            if (frontBlocks.length > 0) {
                blockStart = 1;
                blocks[0] = frontBlocks[0];
            }
            for (int i = 0; i < fallingBlocks.length; i++) {
                blocks[blockStart + i] = fallingBlocks[i];
            }

            for (int i = 0; i < stickyBlocks.length; i++) {
                blocks[blockStart + fallingBlocks.length + i] = stickyBlocks[i];
            }

            for (int i = 0; i < rotatedBlocks.length; i++) {
                blocks[blockStart + fallingBlocks.length + stickyBlocks.length
                                   + i] = rotatedBlocks[i];
            }

            // Front block i, counting from 1, lands at index falling + sticky + rotated + i,
            // directly after the rotated blocks. With no front blocks, blockStart stays 0 and this
            // loop does nothing.
            for (int i = 1; i < frontBlocks.length; i++) {
                blocks[fallingBlocks.length + stickyBlocks.length
                                     + rotatedBlocks.length + i] = frontBlocks[i];
            }

            int spriteCount = 0;
            int totalCount = 0;
            // Scene actors come in two groups read one after the other, each as its speeds, then
            // its point counts, then its x, y, z path triples. Actors of the first group start
            // moving, and actors of the second start waiting.
            spriteCount = Integer.valueOf(data = readToken(inputStream)).intValue();
            totalCount = Integer.valueOf(readToken(inputStream)).intValue();
            sceneActors = new SceneActor[spriteCount + totalCount];
            int actorSpeeds[] = new int[spriteCount + totalCount];

            for (int i = 0; i < spriteCount; i++) {
                actorSpeeds[i] = Integer.valueOf(readToken(inputStream)).intValue();
            }
            int actorPointCounts[] = new int[spriteCount + totalCount];
            for (int i = 0; i < spriteCount; i++) {
                actorPointCounts[i] = Integer.valueOf(readToken(inputStream)).intValue();
            }

            int actorPaths[][] = new int[spriteCount + totalCount][];

            for (int i = 0; i < spriteCount; i++) {
                // Each actor path holds three ints per point, scaled to world units.
                actorPaths[i] = new int[3 * actorPointCounts[i]];
                for (int j = 0; j < actorPointCounts[i] * 3; j++) {
                    data = readToken(inputStream);
                    actorPaths[i][j] = Integer.valueOf(data).intValue() * 68;
                }

            }

            for (int i = 0; i < totalCount; i++) {
                actorSpeeds[i + spriteCount] = Integer.valueOf(readToken(inputStream)).intValue();
            }

            for (int i = 0; i < totalCount; i++) {
                actorPointCounts[i + spriteCount] = Integer.valueOf(readToken(inputStream)).intValue();
            }

            for (int i = spriteCount; i < spriteCount + totalCount; i++) {
                actorPaths[i] = new int[3 * actorPointCounts[i]];
                for (int j = 0; j < actorPointCounts[i] * 3; j++) {
                    data = readToken(inputStream);
                    actorPaths[i][j] = Integer.valueOf(data).intValue() * 68;
                }

            }

            for (int i = 0; i < spriteCount + totalCount; i++) {
                sceneActors[i] = new SceneActor(actorPaths[i], 55, 55, 10);
                sceneActors[i].speed = actorSpeeds[i];
                if (i < spriteCount) {
                    sceneActors[i].moving = true;
                }
                if (i >= spriteCount) {
                    sceneActors[i].waiting = true;
                }
            }

            int propCount = 0;
            // Props: a count, one parameter per prop, the point counts, the paths, and last the
            // type of each prop.
            propCount = Integer.valueOf(data = readToken(inputStream)).intValue();
            props = new Prop[propCount];
            int propParams[] = new int[propCount];
            for (int i = 0; i < propCount; i++) {
                propParams[i] = Integer.valueOf(readToken(inputStream)).intValue();
            }

            int propPointCounts[] = new int[propCount];
            for (int i = 0; i < propCount; i++) {
                propPointCounts[i] = Integer.valueOf(readToken(inputStream)).intValue();
            }

            int propPaths[][] = new int[propCount][];
            for (int i = 0; i < propCount; i++) {
                propPaths[i] = new int[3 * propPointCounts[i]];
                for (int j = 0; j < propPointCounts[i] * 3; j++) {
                    data = readToken(inputStream);
                    propPaths[i][j] = Integer.valueOf(data).intValue() * 68;
                }

            }

            // objectCounts is cleared here so that only this level's props are counted.
            for (int i = 0; i < objectCounts.length; i++) {
                objectCounts[i] = 0;
            }

            int propTypes[] = new int[propCount];
            for (int i = 0; i < propCount; i++) {
                propTypes[i] = Integer.valueOf(readToken(inputStream)).intValue();
            }

            for (int i = 0; i < propCount; i++) {
                props[i] = new Prop(propPaths[i], propTypes[i] + 1, propParams[i]);
                // Types are stored one higher than in the file. File type t builds a Prop of kind
                // t + 1 and counts in objectCounts[t + 1], so t + 1 must stay below
                // Prop.points.length.
                objectCounts[propTypes[i] + 1]++;
            }

            // The player's start is passed as read, without the 68 scaling used for the other
            // positions.
            int playerPos[] = new int[3];
            for (int i = 0; i < 3; i++) {
                playerPos[i] = Integer.valueOf(readToken(inputStream)).intValue();
            }

            player = new EnemyController(playerPos[0], playerPos[1], playerPos[2]);
            int goalPos[] = new int[3];
            for (int i = 0; i < 3; i++) {
                goalPos[i] = Integer.valueOf(readToken(inputStream)).intValue();
            }

            // The goal's grid position is scaled like the blocks.
            goal = new GatesSprite(goalPos[0] * 68, goalPos[1] * 68, goalPos[2] * 68);

            int enemyCount = 0;
            enemyCount = Integer.valueOf(data = readToken(inputStream)).intValue();
            enemies = new EnvFigure[enemyCount];
            Random random = new Random(System.currentTimeMillis());
            int enemyData[][] = new int[enemyCount][4];

            for (int i = 0; i < enemyCount; i++) {
                for (int j = 0; j < 4; j++) {
                    data = readToken(inputStream);
                    enemyData[i][j] = Integer.valueOf(data).intValue();
                }

                // Enemies take four fields: grid x, y, z and a kind that is passed one lower. The
                // heading is random in 0..4095, from a generator seeded with the current time.
                enemies[i] = new EnvFigure(enemyData[i][0] * 68,
                                       enemyData[i][1] * 68,
                                       enemyData[i][2] * 68, enemyData[i][3] - 1,
                                       Math.abs(random.nextInt() % 4096));
            }

            int doorCount = 0;
            // Door entries are read field by field so that the fields after them line up; this
            // method makes no further use of the positions.
            doorCount = Integer.valueOf(data = readToken(inputStream)).intValue();
            int doorPos[][] = new int[doorCount][3];

            for (int i = 0; i < doorCount; i++) {
                for (int j = 0; j < 3; j++) {
                    data = readToken(inputStream);
                    doorPos[i][j] = Integer.valueOf(data).intValue();
                }

            }

            int pickupCount = 0;
            pickupCount = Integer.valueOf(data = readToken(inputStream)).intValue();
            pickups = new Pickup[pickupCount];

            // levelCounts is cleared before counting, and each pickup's fourth field, its kind,
            // must be a valid index into it.
            for (int i = 0; i < levelCounts.length; i++) {
                levelCounts[i] = 0;
            }

            int pos[][] = new int[pickupCount][4];
            for (int i = 0; i < pickupCount; i++) {
                for (int j = 0; j < 4; j++) {
                    data = readToken(inputStream);
                    pos[i][j] = Integer.valueOf(data).intValue();
                }

                pickups[i] = new Pickup(pos[i][0] * 68,
                                        pos[i][1] * 68,
                                        pos[i][2] * 68, pos[i][3]);
                levelCounts[pos[i][3]]++;
            }

            int pathPoints = 0;
            pathPoints = Integer.valueOf(data = readToken(inputStream)).intValue();
            // The two bytes after the path count's ';' are skipped, and the path data after them
            // is binary: DataInputStream.readInt reads each value as four big-endian bytes.
            inputStream.readByte();
            inputStream.readByte();
            // Each path point supplies six ints to pathData, two triples for updatePath's curve,
            // and three to pathCoords, the look target. Neither is scaled.
            pathData = new int[pathPoints * 6];
            pathCoords = new int[pathPoints * 3];

            for (int i = 0; i < pathPoints; i++) {
                pathData[i * 6 + 0] = inputStream.readInt();
                pathData[i * 6 + 1] = inputStream.readInt();
                pathData[i * 6 + 2] = inputStream.readInt();
                pathData[i * 6 + 3] = inputStream.readInt();
                pathData[i * 6 + 4] = inputStream.readInt();
                pathData[i * 6 + 5] = inputStream.readInt();
                pathCoords[i * 3 + 0] = inputStream.readInt();
                pathCoords[i * 3 + 1] = inputStream.readInt();
                pathCoords[i * 3 + 2] = inputStream.readInt();
            }

            inputStream.close();
            return;
        } catch (Exception e) {
            DanD.canvas.logPair("ERROR loadingLevel()", e + "");
            e.printStackTrace();
        }

    }

    /**
     * Reads the single record of the "save" store in the order saveRecords writes it: eight score
     * and name pairs, the sound and vibration flags, the difficulty, then the saved stage, score
     * and health. An empty store is not read but closed and filled with the current values by
     * saveRecords. An exception prints a message and keeps the values read up to that point.
     */
    public final void loadRecords() {
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("save", true))
                    .getNumRecords() == 0) {
                rs.closeRecordStore();
                saveRecords();
                return;
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(rs
                    .enumerateRecords(null, null, false).nextRecord());
            DataInputStream is = new DataInputStream(bis);
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = is.readInt();
                records[i] = is.readUTF();
            }

            SoundManager.soundOn = is.readBoolean();
            SoundManager.vibraOn = is.readBoolean();
            difficulty = is.readInt();
            savedStage = is.readInt();
            savedScore = is.readInt();
            savedHealth = is.readInt();
            is.close();
            bis.close();
            rs.closeRecordStore();
            return;
        } catch (Exception e) {
            System.out.println("Error: loading hiscores...");
            e.printStackTrace();
        }
    }

    // cubic Bezier over four control values, t runs from 0 to 128
    private static int bezier(int[] arr, int t) {
        // Each factor is followed by a division by 128, so intermediates stay within a few hundred
        // times the arr values, and every division truncates. At t 64 the weights are 1/8, 3/8,
        // 3/8 and 1/8, so the values 0, 0, 128, 128 give 48 + 16 = 64.
        int s = 128 - t;
        int result = arr[0] * s / 128 * s / 128 * s / 128
                + 3 * arr[1] * t / 128 * s / 128 * s / 128
                + 3 * arr[2] * t / 128 * t / 128 * s / 128
                + arr[3] * t / 128 * t / 128 * t / 128;
        return result;
    }

    /**
     * Returns the player to the level start, 100 units above blocks[0], resets every pickup and
     * resets the camera to angle 2048 through setCameraAngle. blocks and pickups must already hold
     * the new level.
     */
    public static final void resetScene() {
        player.reset();
        for (int i = 0; i < pickups.length; i++) {
            pickups[i].reset();
        }

        System.currentTimeMillis();
        player.setPosition(blocks[0].getX(), blocks[0].getY() + 100,
                           blocks[0].getZ());
        setCameraAngle(2048);
    }

    /**
     * Moves to the next stage. It stops the fly-through, clears enemyCounts and raises stage, and
     * stage 15 means the last level is done, so the game ends with a high score check. Otherwise
     * it loads the level file for the new stage, starts the fly-through when the level has path
     * data, and places the player at the start. When stage is -1 on entry, the new-game value,
     * sound 0 is not restarted.
     */
    public final void nextWave() {
        if (stage != -1) {
            DanD.playSound(0, -1);
        }
        pathActive = false;
        for (int i = 0; i < enemyCounts.length; i++) {
            enemyCounts[i] = 0;
        }
        // After stage 14, the position, the camera and the stage are reset before the score is
        // ranked.
        if (++stage == 15) {
            EnemyController.posX = 0;
            EnemyController.posY = 0;
            EnemyController.posZ = 0;
            cameraDistance = 40;
            cameraRange = 220;
            stage = 0;
            // The score takes the first row that it equals or beats; lower rows shift down one
            // place and the last one drops off. With scores 500, 300 and 100 and a score of 300,
            // it goes into row 1 and the old 300 moves to row 2. Name entry then starts for that
            // row. If no row qualifies, the figure that setupBossLevel loaded is unloaded and
            // state 1 follows.
            for (int j = 0; j < highScores.length; j++) {
                if (score < highScores[j]) {
                    continue;
                }
                for (int k = highScores.length - 1; k > j; k--) {
                    highScores[k] = highScores[k - 1];
                    records[k] = records[k - 1];
                }

                highScores[j] = score;
                selectedSlot = j;
                showMessageEntry();
                return;
            }

            GameAssets.unloadFinalFigure();
            gameState = 1;
            return;
        }
        EnemyController.setSizeLevel(stage);
        // Stage 14 loads the level named dracula and adds the boss props. Its path data is then
        // emptied so that no fly-through starts.
        if (stage == 14) {
            loadLevel("dracula");
            setupBossLevel();
            pathData = new int[0];
        } else {
            // Other stages load a two-digit file name from stage + 1: stage 0 reads 01, stage 8
            // reads 09 and stage 9 reads 10.
            loadLevel(stage < 9 ? "0" + (stage + 1) : "" + (stage + 1));
        }
        if (pathData.length > 0) {
            startPath();
        }
        resetScene();
        EnemyController.otherKills = 0;
    }

    /**
     * Builds the next tutorial layout, chosen by the current phase, and then moves phase on by
     * one. The last nine blocks of the previous layout are carried over as the first nine of the
     * new one, and fillBlocks adds fresh blocks for the rest, which each case moves into place.
     * Layouts 3 to 5 also replace pickups, props or the goal and reset otherKills. At the end
     * every scene actor is set moving, and the phase's step count and hint timer restart.
     */
    public final void setupLevel() {
        tickCounter = 0;
        Block oldData[] = null;
        if (blocks != null && blocks.length >= 9) {
            oldData = new Block[9];
            for (int i = 0; i < oldData.length; i++) {
                oldData[i] = blocks[(blocks.length - 9) + i];
                // primaryIndex is remapped with the carried blocks: in an old layout of 28 blocks,
                // index 25 becomes 25 - 19 = 6.
                if (player.primaryIndex == (blocks.length - 9) + i) {
                    player.primaryIndex = i;
                }
            }

        }
        // An index of 9 or more cannot point at a carried block, so it is set to -1.
        if (player.primaryIndex >= 9) {
            player.primaryIndex = -1;
        }
        // The case is the phase before the increment at the end, so layout p is what the player
        // uses during phase p + 1. For example, layout 1 puts its last nine blocks at z 1224 to
        // 1360, which are indices 19 to 27, the range phase 2 checks.
        switch (phase) {
        case 1:
            blocks = new Block[28];
            fillBlocks(blocks, oldData);
            blocks[1].moveTo(-68, 0, 0);
            blocks[2].moveTo(68, 0, 0);
            blocks[3].moveTo(0, 0, 68);
            blocks[4].moveTo(-68, 0, 68);
            blocks[5].moveTo(68, 0, 68);
            blocks[6].moveTo(0, 0, 136);
            blocks[7].moveTo(-68, 0, 136);
            blocks[8].moveTo(68, 0, 136);
            blocks[9].moveTo(0, 0, 204);
            blocks[10].moveTo(0, 0, 272);
            blocks[11].moveTo(68, 0, 408);
            blocks[12].moveTo(68, 0, 476);
            blocks[13].moveTo(0, 0, 612);
            blocks[14].moveTo(0, 0, 680);
            blocks[15].moveTo(-68, 0, 816);
            blocks[16].moveTo(-68, 0, 884);
            blocks[17].moveTo(0, 0, 1020);
            blocks[18].moveTo(0, 0, 1088);
            blocks[19].moveTo(0, 0, 1224);
            blocks[20].moveTo(-68, 0, 1224);
            blocks[21].moveTo(68, 0, 1224);
            blocks[22].moveTo(0, 0, 1292);
            blocks[23].moveTo(-68, 0, 1292);
            blocks[24].moveTo(68, 0, 1292);
            blocks[25].moveTo(0, 0, 1360);
            blocks[26].moveTo(-68, 0, 1360);
            blocks[27].moveTo(68, 0, 1360);
            break;

        case 2:
            // Layout 2 moves the carried blocks to z 1224 to 1360 and adds a second group of nine
            // at z 2448 to 2584, indices 9 to 17, which phase 3 checks. Four actors are placed
            // between the two groups.
            blocks = new Block[18];
            fillBlocks(blocks, oldData);
            blocks[0].moveTo(0, 0, 1224);
            blocks[1].moveTo(-68, 0, 1224);
            blocks[2].moveTo(68, 0, 1224);
            blocks[3].moveTo(0, 0, 1292);
            blocks[4].moveTo(-68, 0, 1292);
            blocks[5].moveTo(68, 0, 1292);
            blocks[6].moveTo(0, 0, 1360);
            blocks[7].moveTo(-68, 0, 1360);
            blocks[8].moveTo(68, 0, 1360);
            blocks[9].moveTo(612, 0, 2448);
            blocks[10].moveTo(680, 0, 2448);
            blocks[11].moveTo(748, 0, 2448);
            blocks[12].moveTo(612, 0, 2516);
            blocks[13].moveTo(680, 0, 2516);
            blocks[14].moveTo(748, 0, 2516);
            blocks[15].moveTo(612, 0, 2584);
            blocks[16].moveTo(680, 0, 2584);
            blocks[17].moveTo(748, 0, 2584);
            sceneActors = new SceneActor[4];
            sceneActors[0] = new SceneActor(new int[] {
                0, 0, 1496, 0, 0, 1768
            }, 55, 55, 10);
            sceneActors[1] = new SceneActor(new int[] {
                408, 0, 1768, 136, 0, 1768
            }, 55, 55, 10);
            sceneActors[2] = new SceneActor(new int[] {
                544, 0, 1768, 544, 0, 2040
            }, 55, 55, 10);
            sceneActors[3] = new SceneActor(new int[] {
                680, 0, 2312, 680, 0, 2040
            }, 55, 55, 10);
            break;

        case 3:
            blocks = new Block[9];
            sceneActors = new SceneActor[0];
            fillBlocks(blocks, oldData);
            blocks[0].moveTo(680, 0, 2448);
            blocks[1].moveTo(612, 0, 2448);
            blocks[2].moveTo(748, 0, 2448);
            blocks[3].moveTo(612, 0, 2516);
            blocks[4].moveTo(680, 0, 2516);
            blocks[5].moveTo(748, 0, 2516);
            blocks[6].moveTo(612, 0, 2584);
            blocks[7].moveTo(680, 0, 2584);
            blocks[8].moveTo(748, 0, 2584);
            EnemyController.otherKills = 0;
            // Five pickups here, and phase 4 waits for otherKills to reach 5.
            pickups = new Pickup[5];
            pickups[0] = new Pickup(612, 136, 2448, 2);
            pickups[1] = new Pickup(748, 136, 2448, 2);
            pickups[2] = new Pickup(680, 136, 2516, 2);
            pickups[3] = new Pickup(612, 136, 2584, 2);
            pickups[4] = new Pickup(748, 136, 2584, 2);
            break;

        case 4:
            // Layout 4 adds ten pickups, and phase 5 waits for otherKills to reach 10. It also
            // adds a final group at indices 12 to 20 around z 4556, which phase 5 checks.
            blocks = new Block[21];
            fillBlocks(blocks, oldData);
            blocks[12].moveTo(-68, 0, 4488);
            blocks[13].moveTo(0, 0, 4488);
            blocks[14].moveTo(68, 0, 4488);
            blocks[15].moveTo(-68, 0, 4556);
            blocks[16].moveTo(0, 0, 4556);
            blocks[17].moveTo(68, 0, 4556);
            blocks[18].moveTo(-68, 0, 4624);
            blocks[19].moveTo(0, 0, 4624);
            blocks[20].moveTo(68, 0, 4624);
            blocks[9].moveTo(680, 0, 3128);
            blocks[10].moveTo(544, 0, 3264);
            blocks[11].moveTo(408, 0, 3400);
            blocks[0].moveTo(680, 0, 2448);
            blocks[1].moveTo(612, 0, 2448);
            blocks[2].moveTo(748, 0, 2448);
            blocks[3].moveTo(612, 0, 2516);
            blocks[4].moveTo(680, 0, 2516);
            blocks[5].moveTo(748, 0, 2516);
            blocks[6].moveTo(612, 0, 2584);
            blocks[7].moveTo(680, 0, 2584);
            blocks[8].moveTo(748, 0, 2584);
            EnemyController.otherKills = 0;
            pickups = new Pickup[10];
            pickups[0] = new Pickup(680, 68, 2720, 2);
            pickups[1] = new Pickup(680, 136, 2992, 2);
            pickups[2] = new Pickup(544, 68, 3264, 2);
            pickups[3] = new Pickup(408, 68, 3536, 2);
            pickups[4] = new Pickup(408, 136, 3808, 2);
            pickups[5] = new Pickup(408, 68, 4080, 2);
            pickups[6] = new Pickup(0, 68, 4080, 2);
            pickups[7] = new Pickup(0, 136, 4352, 2);
            pickups[8] = new Pickup(272, 136, 4080, 2);
            pickups[9] = new Pickup(0, 68, 4556, 2);
            sceneActors = new SceneActor[3];
            sceneActors[0] = new SceneActor(new int[] {
                680, 0, 2720, 680, 0, 2992
            }, 55, 55, 10);
            sceneActors[1] = new SceneActor(new int[] {
                408, 0, 3536, 408, 0, 4080
            }, 55, 55, 10);
            sceneActors[2] = new SceneActor(new int[] {
                0, 0, 4352, 0, 0, 4080, 272, 0, 4080
            }, 55, 55, 10);
            break;

        case 5:
            blocks = new Block[33];
            fillBlocks(blocks, oldData);
            blocks[0].moveTo(0, 0, 4488);
            blocks[1].moveTo(-68, 0, 4488);
            blocks[2].moveTo(68, 0, 4488);
            blocks[3].moveTo(-68, 0, 4556);
            blocks[4].moveTo(0, 0, 4556);
            blocks[5].moveTo(68, 0, 4556);
            blocks[6].moveTo(-68, 0, 4624);
            blocks[7].moveTo(0, 0, 4624);
            blocks[8].moveTo(68, 0, 4624);
            // Ten blocks in a line along z, from 4692 to 5304, 68 apart.
            for (int i = 0; i < 10; i++) {
                blocks[i + 9].moveTo(0, 0, (69 + i) * 68);
            }

            blocks[19].moveTo(136, 0, 5100);
            blocks[20].moveTo(68, 0, 5100);
            blocks[21].moveTo(-68, 0, 5100);
            blocks[22].moveTo(-136, 0, 5100);
            blocks[23].moveTo(68, 0, 4828);
            blocks[24].moveTo(-68, 0, 4828);
            blocks[25].moveTo(-68, 0, 5372);
            blocks[26].moveTo(0, 0, 5372);
            blocks[27].moveTo(68, 0, 5372);
            blocks[28].moveTo(-68, 0, 5440);
            blocks[29].moveTo(68, 0, 5440);
            blocks[30].moveTo(-136, 0, 5576);
            blocks[31].moveTo(136, 0, 5576);
            blocks[32].moveTo(0, 0, 5712);
            EnemyController.otherKills = 0;
            pickups = new Pickup[0];
            sceneActors = new SceneActor[0];
            props = new Prop[3];
            props[0] = new Prop(new int[] {
                68, 0, 4828, -68, 0, 4828
            }, 1, 3);
            props[1] = new Prop(new int[] {
                136, 0, 5100, -136, 0, 5100
            }, 2, 4);
            props[2] = new Prop(new int[] {
                -68, 0, 5440, -68, 0, 5372, 68, 0, 5372, 68, 0, 5440
            }, 3, 9);
            // Only layout 5 sets a goal, at z 5916. startNewGame leaves goal null, and
            // renderTransition allows for that.
            goal = new GatesSprite(0, -68, 5916);
            break;

        default:
            break;
        }
        // Actors left from loadLevel or from earlier layouts may still be in the array, and every
        // non-null one is set moving.
        if (sceneActors != null) {
            for (int i = 0; i < sceneActors.length; i++) {
                if (sceneActors[i] != null) {
                    sceneActors[i].moving = true;
                }
            }

        }
        // Resetting stepCount and lastMoveTime starts the next phase's check and its scrolling
        // hint from scratch.
        phase++;
        stepCount = 0;
        lastMoveTime = System.currentTimeMillis();
    }

    /**
     * Draws one frame of play: the scrolling backdrop, every scene object that passes culling, the
     * player and the particles, then the skip overlay during the fly-through or the HUD otherwise.
     * During the fly-through updatePath places the camera and isVisible culls, and the rest of the
     * time updateCamera follows the player and isNear culls. The renderer stays bound for the
     * whole 3D part and is released in finally, so an exception while drawing still unbinds it.
     */
    final synchronized void render() {
        Graphics g = getGraphics();
        Graphics3D v = getRenderer();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        int l = 0;
        // updatePath must run before the culling below, because isVisible measures from the
        // pathStart it computes.
        if (pathActive) {
            updatePath();
            Vector3D dir = cameraTrans.transform(EnemyController.baseOffset);
            dir.y = 0;
            dir.unit();
            // d is the flattened forward vector's dot product with baseOffset, scaled down by
            // 4096. The square root turns it into an angle within a half turn: d 4096 gives 0, d 0
            // gives sqrt(0x100000) = 1024 and d -4096 gives 2048.
            int dot = (dir.x * EnemyController.baseOffset.x) / 4096
                    + (dir.y * EnemyController.baseOffset.y) / 4096
                    + (dir.z * EnemyController.baseOffset.z) / 4096;
            int angle;
            if (dot >= 0) {
                angle = Util3D.sqrt(0x100000 - dot * 256);
            } else {
                angle = 2048 - Util3D.sqrt(0x100000 + dot * 256);
            }
            // The sign of x selects the other half of the circle, and the shift by 2048 keeps the
            // result in 0..4095.
            if (dir.x < 0) {
                angle = 4096 - angle;
            }
            if ((angle += 2048) >= 4096) {
                angle -= 4096;
            }
            // l is the backdrop scroll as a share of the image width; for an image 400 wide and an
            // angle of 1024, l is 100.
            l = GameAssets.images[backdropIndex].getWidth() * angle / 4096;
        } else {
            // Outside the fly-through the scroll follows cameraHeading plus the player's
            // phaseProgress. If that sum exceeds 4096, l becomes negative.
            updateCamera();
            l = GameAssets.images[backdropIndex].getWidth()
                    * (4096 - (cameraHeading + EnemyController.phaseProgress))
                    / 4096;
        }
        // Two copies side by side cover the screen for any l from 0 to the image width; for a
        // 400-wide image and l 100 they start at -100 and 300. A negative l needs the third copy
        // on the left.
        g.drawImage(GameAssets.images[backdropIndex], -l, 0, 0);
        g.drawImage(GameAssets.images[backdropIndex],
                       GameAssets.images[backdropIndex].getWidth() - l, 0, 0);
        if (l < 0) {
            g.drawImage(GameAssets.images[backdropIndex],
                           -GameAssets.images[backdropIndex].getWidth() - l, 0,
                           0);
        }
        try {
            v.bind(g);
            // Every collection below follows the same rule. Outside the fly-through an object is
            // drawn when isNear accepts it, and during the fly-through when isVisible does, since
            // isVisible returns false whenever pathActive is off.
            if (props.length != 0) {
                for (int i = 0; i < props.length; i++) {
                    if (!pathActive
                            && isNear(props[i].posX, props[i].posY, props[i].posZ,
                                         EnemyController.posX,
                                         EnemyController.posY,
                                         EnemyController.posZ)) {
                        props[i].render(v);
                        continue;
                    }
                    if (isVisible(props[i].posX, props[i].posY,
                                                     props[i].posZ)) {
                        props[i].render(v);
                    }
                }

            }
            if (sceneActors.length != 0) {
                for (int i = 0; i < sceneActors.length; i++) {
                    if (!pathActive
                            && isNear(sceneActors[i].getX(),
                                         sceneActors[i].getY(),
                                         sceneActors[i].getZ(),
                                         EnemyController.posX,
                                         EnemyController.posY,
                                         EnemyController.posZ)) {
                        sceneActors[i].render(v);
                        continue;
                    }
                    if (isVisible(sceneActors[i].getX(),
                                                     sceneActors[i].getY(),
                                                     sceneActors[i].getZ())) {
                        sceneActors[i].render(v);
                    }
                }

            }
            for (int i = 0; i < blocks.length; i++) {
                if (!pathActive
                        && isNear(blocks[i].getX(), blocks[i].getY(),
                                     blocks[i].getZ(),
                                     EnemyController.posX,
                                     EnemyController.posY,
                                     EnemyController.posZ)) {
                    blocks[i].render(v);
                    continue;
                }
                if (isVisible(blocks[i].getX(),
                                                 blocks[i].getY(),
                                                 blocks[i].getZ())) {
                    blocks[i].render(v);
                }
            }

            for (int i = 0; i < pickups.length; i++) {
                if (!pathActive
                        && isNear(pickups[i].getX(), pickups[i].getY(),
                                     pickups[i].getZ(),
                                     EnemyController.posX,
                                     EnemyController.posY,
                                     EnemyController.posZ)) {
                    pickups[i].render(v);
                    continue;
                }
                if (isVisible(pickups[i].getX(),
                                                 pickups[i].getY(),
                                                 pickups[i].getZ())) {
                    pickups[i].render(v);
                }
            }

            for (int i = 0; i < enemies.length; i++) {
                if (!pathActive
                        && isNear(enemies[i].getX(), enemies[i].getY(),
                                     enemies[i].getZ(),
                                     EnemyController.posX,
                                     EnemyController.posY,
                                     EnemyController.posZ)) {
                    enemies[i].render(v);
                    continue;
                }
                if (isVisible(enemies[i].getX(),
                                                 enemies[i].getY(),
                                                 enemies[i].getZ())) {
                    enemies[i].render(v);
                }
            }

            // While player.stage is 0, lastHitTime restarts every 500 ms, and the well-done text
            // shows only after the first 250 ms of each cycle, which makes it blink.
            if (player.stage == 0) {
                if (System.currentTimeMillis() - lastHitTime > 500L) {
                    lastHitTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - lastHitTime > 250L) {
                    Utils.drawText(g, DanD.wellDoneText,
                                screenWidth >> 1,
                                15, 17);
                }
            }
            if (!pathActive
                    && isNear(goal.getX(), goal.getY(), goal.getZ(),
                                 EnemyController.posX,
                                 EnemyController.posY,
                                 EnemyController.posZ)) {
                goal.render(v);
            } else if (isVisible(goal.getX(), goal.getY(),
                                                 goal.getZ())) {
                goal.render(v);
            }
            // The player is always drawn outside the fly-through, and during it only when
            // isVisible accepts its position.
            if (!pathActive
                    || isVisible(EnemyController.posX,
                                                 EnemyController.posY,
                                                 EnemyController.posZ)) {
                player.renderEffects(v);
                player.render(v, true);
            }
            particles.render(v);
            v.flush();
            if (pathActive) {
                g.drawImage(GameAssets.images[17], 0, screenHeight
                        - GameAssets.images[17].getHeight(), 0);
                drawLabels(g, DanD.skipText, null);
            } else {
                player.drawHud(v, g);
            }
            v.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            v.release(g);
        }
        flushGraphics();
    }

    /**
     * Draws the credits screen: a title, and the credit lines scrolling upward inside a window
     * between hudTop and hudBottom. Every 300 ms the text moves up by half a font height, and once
     * all of it has passed the top it restarts from the window's bottom edge.
     */
    final synchronized void renderHud() {
        Graphics graphics;
        int creditsHeight = DanD.creditLines.length * (Utils.fontHeight() + 3);
        hudTop = 20 + Utils.fontHeight() + 3;
        hudBottom = screenHeight - 30;
        // The menu's credits item sets lastScrollTime two seconds ahead, so this difference stays
        // below 300 for about 2.3 seconds before the first step.
        if (System.currentTimeMillis() - lastScrollTime > 300L) {
            scrollOffset -= Utils.fontHeight() >> 1;
            lastScrollTime = System.currentTimeMillis();
        }
        // With 10 lines at a font height of 12, creditsHeight is 150, and once scrollOffset falls
        // below -150 it is set to the window height.
        if (scrollOffset < -creditsHeight) {
            scrollOffset = hudBottom - hudTop;
        }
        graphics = getGraphics();
        drawBackground(graphics);
        graphics.setColor(200, 0, 0);
        Utils.drawText(graphics, DanD.menuItems[6],
                       screenWidth >> 1, 20, 17);
        // The clip keeps lines outside the window from drawing over the title and the soft-key
        // labels, and it is reset to the full screen right after.
        graphics.setClip(0, hudTop, screenWidth, hudBottom - hudTop);

        drawCredits(graphics, hudTop + scrollOffset + (Utils.fontHeight() >> 1));
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawLabels(graphics, null, DanD.okText);
        flushGraphics();
    }

    /**
     * Clears to black and draws image 7 at the top-left corner; every menu screen starts with it.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.drawImage(GameAssets.images[7], 0, 0, 0);
    }

    /**
     * Draws the two title images above a line saying whether DanD.ready, the flag the key sequence
     * flips, is on or off. Three seconds after lastScrollTime, which updateSelection stamps when
     * the sequence completes, it sets state 1.
     */
    final void renderTitle() {
        Graphics g = getGraphics();
        drawBackground(g);
        int offsetY = 20;
        int titleOffset = 40;
        // Screens 128 pixels high or less move both images up.
        if (screenHeight <= 128) {
            offsetY = 5;
            titleOffset = 20;
        }
        g.drawImage(GameAssets.images[0],
                       (screenWidth - GameAssets.images[0].getWidth()) / 2,
                       offsetY, 0);
        g.drawImage(GameAssets.images[18],
                       (screenWidth - GameAssets.images[18].getWidth()) / 2,
                       titleOffset, 0);
        Utils.drawText(g, DanD.ready ? DanD.cheatOnText
                                     : DanD.cheatOffText,
                    screenWidth >> 1,
                    screenHeight - 27, 33);
        flushGraphics();
        if (System.currentTimeMillis() - lastScrollTime > 3000L) {
            gameState = 1;
        }
    }

    /**
     * Draws the rows of lines from listScroll down. It stops after pageSize rows, after lineCount
     * or at listBottom, whichever comes first. A scrollbar is drawn only when there are more lines
     * than fit on one page.
     */
    public static final void drawTextList(Graphics g) {
        int i = 0;
        int y = listTop;
        for (i = listScroll; i - listScroll < pageSize && i < lineCount
                && y < listBottom; i++) {
            if (lines[i] != null) {
                Utils.drawText(g, lines[i], 15, y, 20);
                y += lineHeight;
                continue;
            }
            y += lineHeight;
        }

        if (lineCount - pageSize > 0) {
            int barHeight = listBottom - listTop;
            int thumbHeight = barHeight * pageSize / lineCount;
            g.setColor(16710038);
            g.fillRect(screenWidth - 10, listTop, 5, barHeight);
            // The thumb's height is the page's share of all lines, and its top moves with
            // listScroll over the free part of the track. With a 100-pixel track, pageSize 5 and
            // 20 lines, the thumb is 25 high, and listScroll 15, the last page, puts its top at
            // 75.
            int thumbY = (barHeight - thumbHeight) * listScroll / (lineCount - pageSize);
            g.setColor(0x333333);
            g.fillRect(screenWidth - 9, thumbY + listTop, 3, thumbHeight);
            g.setColor(0);
            g.drawRect(screenWidth - 10, thumbY + listTop, 4, thumbHeight - 1);
        }
    }

    /**
     * Draws a help page: a slowly spinning 3D figure, or for page 7 the wrapped text list,
     * together with a page number, a title and a scrolling hint line. The camera stands
     * cameraRange behind the fixed point cameraOffset, using setCameraAngle's defaults. Each page
     * picks its figure, vertical offset and perspective width by screen height band, and above 320
     * pixels the defaults of offset 0 and width 512 stay.
     */
    final synchronized void renderCameraView() {
        if (System.currentTimeMillis() - lastSpinTime > 5000L) {
            frameIndex++;
            frameIndex %= 4;
            lastSpinTime = System.currentTimeMillis();
        }
        setCameraAngle(2048);
        cameraRotation = 2048;
        Graphics g = getGraphics();
        Graphics3D v = getRenderer();
        drawBackground(g);
        worldTrans = new AffineTrans();
        worldTrans.setIdentity();
        cameraTrans.setIdentity();
        // The view vector is baseOffset made unit length, and the camera stands cameraRange along
        // its reverse from cameraOffset.
        cameraTarget = new Vector3D(EnemyController.baseOffset);
        AffineTrans rotationMatrix = new AffineTrans();
        rotationMatrix.setIdentity();
        cameraTarget = rotationMatrix.transform(cameraTarget);
        rotationMatrix.setIdentity();
        rotationMatrix.rotationY(0);
        cameraTarget = rotationMatrix.transform(cameraTarget);
        cameraTarget.unit();
        cameraPos = new Vector3D(
                cameraOffset[0] - cameraTarget.getX() * cameraRange / 4096,
                cameraOffset[1] - cameraTarget.getY() * cameraRange / 4096,
                cameraOffset[2] - cameraTarget.getZ() * cameraRange / 4096);
        cameraTrans.lookAt(cameraPos, cameraTarget,
                            EnemyController.upVector);
        AffineTrans pitchMatrix = new AffineTrans();
        AffineTrans yawMatrix = new AffineTrans();
        AffineTrans rollMatrix = new AffineTrans();
        AffineTrans mvMatrix = new AffineTrans();
        pitchMatrix.setIdentity();
        yawMatrix.setIdentity();
        rollMatrix.setIdentity();
        mvMatrix.setIdentity();
        // The figure turns 32 units per frame about y on top of a half turn, after a quarter turn
        // about x and a half turn about z. The products compose as roll × (yaw × pitch), with the
        // camera transform applied last.
        spin += 32;
        spin = spin >= 4096 ? 0 : spin;
        pitchMatrix.rotationX(1024);
        yawMatrix.rotationY(2048 + spin);
        rollMatrix.rotationZ(2048);
        yawMatrix.mul(pitchMatrix);
        rollMatrix.mul(yawMatrix);
        mvMatrix.mul(cameraTrans, rollMatrix);
        FigureLayout layout = new FigureLayout();
        layout.setPerspective(1, 4096, 512);
        layout.setCenter(screenWidth / 2, screenHeight / 2);
        layout.setAffineTrans(mvMatrix);
        try {
            v.bind(g);
            switch (viewMode) {
            case 0: {
                int offset = 0;
                int renderSize = 512;
                if (screenHeight <= 128) {
                    offset = -45;
                    renderSize = 640;
                } else if (screenHeight <= 160) {
                    offset = -45;
                    renderSize = 640;
                } else if (screenHeight <= 220) {
                    offset = -85;
                    renderSize = 352;
                } else if (screenHeight <= 320) {
                    offset = -130;
                    renderSize = 352;
                }
                layout.setPerspective(1, 4096, renderSize);
                // The animation frame grows by an eighth of the action's frame count and restarts
                // at 0 once it passes the count; pages 2 and 3 grow by a sixteenth.
                animFrame += GameAssets.actionTables[7].getNumFrames(0) / 8;
                if (animFrame > GameAssets.actionTables[7].getNumFrames(0)) {
                    animFrame = 0;
                }
                GameAssets.figures[6].setPosture(
                            GameAssets.actionTables[7], 0, animFrame);
                v.renderFigure(GameAssets.figures[6], 0,
                                        offset, layout, effect);
                break;
            }

            case 1: {
                int offset = 0;
                int renderSize = 512;
                if (screenHeight <= 128) {
                    offset = -40;
                    renderSize = 1024;
                } else if (screenHeight <= 160) {
                    offset = -45;
                    renderSize = 768;
                } else if (screenHeight <= 220) {
                    offset = -70;
                    renderSize = 576;
                } else if (screenHeight <= 320) {
                    offset = -120;
                    renderSize = 512;
                }
                layout.setPerspective(1, 4096, renderSize);
                animFrame += GameAssets.actionTables[1].getNumFrames(0) / 8;
                if (animFrame > GameAssets.actionTables[1].getNumFrames(0)) {
                    animFrame = 0;
                }
                GameAssets.figures[3].setPosture(
                            GameAssets.actionTables[1], 0, animFrame);
                v.renderFigure(GameAssets.figures[3], 0,
                                        offset, layout, effect);
                break;
            }

            case 2: {
                int offset = 0;
                int renderSize = 512;
                if (screenHeight <= 128) {
                    offset = -55;
                    renderSize = 640;
                } else if (screenHeight <= 160) {
                    offset = -65;
                    renderSize = 448;
                } else if (screenHeight <= 220) {
                    offset = -95;
                    renderSize = 384;
                } else if (screenHeight <= 320) {
                    offset = -130;
                    renderSize = 384;
                }
                layout.setPerspective(1, 4096, renderSize);
                animFrame += GameAssets.actionTables[2].getNumFrames(0) / 16;
                if (animFrame > GameAssets.actionTables[2].getNumFrames(0)) {
                    animFrame = 0;
                }
                GameAssets.figures[4].setPosture(
                            GameAssets.actionTables[2], 0, animFrame);
                v.renderFigure(GameAssets.figures[4], 0,
                                        offset, layout, effect);
                break;
            }

            case 3: {
                int offset = 0;
                int renderSize = 512;
                if (screenHeight <= 128) {
                    offset = -90;
                    renderSize = 384;
                } else if (screenHeight <= 160) {
                    offset = -120;
                    renderSize = 256;
                } else if (screenHeight <= 220) {
                    offset = -215;
                    renderSize = 192;
                } else if (screenHeight <= 320) {
                    offset = -300;
                    renderSize = 192;
                }
                layout.setPerspective(1, 4096, renderSize);
                animFrame += GameAssets.actionTables[0].getNumFrames(0) / 16;
                if (animFrame > GameAssets.actionTables[0].getNumFrames(0)) {
                    animFrame = 0;
                }
                GameAssets.figures[5].setPosture(
                            GameAssets.actionTables[0], 0, animFrame);
                v.renderFigure(GameAssets.figures[5], 0,
                                        offset, layout, effect);
                break;
            }

            case 4: {
                int offset = 0;
                int scale = 512;
                if (screenHeight <= 128) {
                    offset = -35;
                    scale = 768;
                } else if (screenHeight <= 160) {
                    offset = -40;
                    scale = 512;
                } else if (screenHeight <= 220) {
                    offset = -60;
                    scale = 384;
                } else if (screenHeight <= 320) {
                    offset = -110;
                    scale = 320;
                }
                layout.setPerspective(1, 4096, scale);
                // Figure 19 is loaded the first time page 4 shows, and updateMenu unloads it when
                // the help screen closes.
                if (GameAssets.figures[19] == null) {
                    GameAssets.loadFigure2(19, 14);
                }
                v.renderFigure(GameAssets.figures[19], 0,
                                        offset, layout, effect);
                break;
            }

            case 5: {
                int offset = 0;
                if (screenHeight <= 128) {
                    offset = -70;
                } else if (screenHeight <= 160) {
                    offset = -70;
                } else if (screenHeight <= 220) {
                    offset = -100;
                } else if (screenHeight <= 320) {
                    offset = -140;
                }
                // Page 5 cycles through four figures by frameIndex, which changes every five
                // seconds.
                switch (frameIndex) {
                case 0:
                    v.renderFigure(GameAssets.figures[0],
                                            0, offset, layout, effect);
                    break;

                case 1:
                    v.renderFigure(GameAssets.figures[13],
                                            0, offset, layout, effect);
                    break;

                case 2:
                    v.renderFigure(GameAssets.figures[12],
                                            0, offset, layout, effect);
                    break;

                case 3:
                    v.renderFigure(GameAssets.figures[14],
                                            0, offset, layout, effect);
                    break;

                default:
                    break;
                }
                break;
            }

            case 6: {
                int offset = 0;
                if (screenHeight <= 128) {
                    offset = -70;
                } else if (screenHeight <= 160) {
                    offset = -70;
                } else if (screenHeight <= 220) {
                    offset = -105;
                } else if (screenHeight <= 320) {
                    offset = -150;
                }
                v.renderFigure(GameAssets.figures[1], 0,
                                        offset, layout, effect);
                break;
            }

            default:
                break;
            }
            v.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            v.release(g);
        }
        // Page counter such as "3 of 8", built from viewMode + 1.
        Utils.drawText(g, (viewMode + 1) + " " + DanD.ofText + " " + 8, screenWidth >> 1,
                       screenHeight - 20, 33);
        int titleY = 20;
        if (screenHeight <= 128) {
            titleY = 10;
        }
        Utils.drawText(g, DanD.hintTexts[viewMode], screenWidth >> 1, titleY, 17);
        // Page 7 shows the text that wrapText prepared when help opened. The other pages show the
        // hint scrolling through a white band with black edges.
        if (viewMode == 7) {
            drawTextList(g);
        } else {
            int fontHeight = Utils.fontHeight();
            int upperY = screenHeight - 20 - (fontHeight << 1);
            g.setColor(0);
            g.fillRect(0, upperY - 6 - fontHeight / 2, screenWidth, fontHeight
                    + 12);
            g.setColor(0xffffff);
            g.fillRect(0, upperY - 2 - fontHeight / 2, screenWidth, fontHeight
                    + 4);
            // The hint scrolls from right to left at 28 pixels per second. When it has fully left
            // the screen, drawScrollingText reports it, and the timer is reset to start it again
            // from the right edge.
            if (drawScrollingText(g,
                                            DanD.helpTexts[viewMode],
                                            28, upperY,
                                            System.currentTimeMillis()
                                                    - lastMoveTime)) {
                lastMoveTime = System.currentTimeMillis();
            }
        }
        drawLabels(g, null, DanD.okText);
        flushGraphics();
    }

    /**
     * Draws the high score table: names left-aligned at x 14 and scores right-aligned 14 pixels
     * from the right edge, with row i at (i + 3) fourteenths of the screen height. On a 208-pixel
     * screen, the rows run from y 44 to y 148.
     */
    final synchronized void renderScores() {
        cameraRotation = 2048;
        Graphics g = getGraphics();
        drawBackground(g);
        int textY = 20;
        if (screenHeight <= 128) {
            textY = 10;
        }
        Utils.drawText(g, DanD.menuItems[3],
                       screenWidth >> 1, textY, 17);
        drawLabels(g, null, DanD.okText);
        for (int i = 0; i < records.length; i++) {
            Utils.drawText(g, records[i], 14,
                           (i + 3) * screenHeight / 14, 20);
        }

        for (int i = 0; i < highScores.length; i++) {
            Utils.drawText(g, highScores[i] + "", screenWidth - 14,
                                   (i + 3) * screenHeight / 14, 24);
        }

        flushGraphics();
    }

    /**
     * Draws the name entry screen: the prompt, the clear and OK labels, and the TextInput made by
     * showMessageEntry, which must already exist.
     */
    final synchronized void renderPause() {
        Graphics g = getGraphics();
        drawBackground(g);
        Utils.drawText(g, DanD.nameText, screenWidth >> 1,
                       20, 17);
        drawLabels(g, DanD.clearText, DanD.okText);
        textInput.draw(g);
        flushGraphics();
    }

    /**
     * Draws the main menu: the two title images, a spinning figure 8 built like the help pages,
     * and the text of the selected menu item, with exit and OK labels. It resets the camera angle
     * and the player on every frame, and sizes and positions follow the same screen height bands
     * as the other screens.
     */
    final synchronized void renderStageIntro() {
        setCameraAngle(2048);
        player.reset();
        cameraRotation = 2048;
        Graphics g = getGraphics();
        Graphics3D v = getRenderer();
        int figureOffset = 0;
        int renderScale = 512;
        int logoOffsetY = 20;
        int titleOffsetY = 40;
        int textY = screenHeight - 27;
        if (screenHeight <= 128) {
            logoOffsetY = 5;
            titleOffsetY = 20;
            figureOffset = -10;
            renderScale = 1024;
            textY = screenHeight - 15;
        } else if (screenHeight <= 160) {
            figureOffset = -10;
            renderScale = 768;
        } else if (screenHeight <= 220) {
            figureOffset = -20;
            renderScale = 672;
        } else if (screenHeight <= 320) {
            figureOffset = -20;
            renderScale = 672;
            textY = screenHeight - 45;
        }
        drawBackground(g);
        g.drawImage(GameAssets.images[0],
                       (screenWidth - GameAssets.images[0].getWidth()) / 2,
                       logoOffsetY, 0);
        g.drawImage(GameAssets.images[18],
                       (screenWidth - GameAssets.images[18].getWidth()) / 2,
                       titleOffsetY, 0);
        worldTrans = new AffineTrans();
        worldTrans.setIdentity();
        cameraTrans.setIdentity();
        cameraTarget = new Vector3D(EnemyController.baseOffset);
        AffineTrans rotationMatrix = new AffineTrans();
        rotationMatrix.setIdentity();
        cameraTarget = rotationMatrix.transform(cameraTarget);
        rotationMatrix.setIdentity();
        rotationMatrix.rotationY(0);
        cameraTarget = rotationMatrix.transform(cameraTarget);
        cameraTarget.unit();
        cameraPos = new Vector3D(
                cameraOffset[0] - cameraTarget.getX() * cameraRange / 4096,
                cameraOffset[1] - cameraTarget.getY() * cameraRange / 4096,
                cameraOffset[2] - cameraTarget.getZ() * cameraRange / 4096);
        cameraTrans.lookAt(cameraPos, cameraTarget,
                            EnemyController.upVector);
        AffineTrans pitchMatrix = new AffineTrans();
        AffineTrans yawMatrix = new AffineTrans();
        AffineTrans rollMatrix = new AffineTrans();
        AffineTrans mvMatrix = new AffineTrans();
        pitchMatrix.setIdentity();
        yawMatrix.setIdentity();
        rollMatrix.setIdentity();
        mvMatrix.setIdentity();
        spin += 32;
        spin = spin >= 4096 ? 0 : spin;
        pitchMatrix.rotationX(1024);
        yawMatrix.rotationY(2048 + spin);
        rollMatrix.rotationZ(2048);
        yawMatrix.mul(pitchMatrix);
        rollMatrix.mul(yawMatrix);
        mvMatrix.mul(cameraTrans, rollMatrix);
        FigureLayout layout = new FigureLayout();
        layout.setPerspective(1, 4096, renderScale);
        layout.setCenter(screenWidth / 2, screenHeight / 2);
        layout.setAffineTrans(mvMatrix);
        try {
            v.bind(g);
            v.renderFigure(GameAssets.figures[8], 0,
                                    figureOffset, layout, effect);
            v.flush();
            v.release(g);
            Utils.drawText(g, DanD.menuItems[selectedIntroOption],
                           screenWidth >> 1, textY, 33);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        drawLabels(g, DanD.exitText, DanD.okText);
        flushGraphics();
    }

    /**
     * Draws a static loading screen: the loading text over a 140 by 16 bar with a darker 134 by 12
     * fill, leaving 3-pixel borders at the sides and 2-pixel borders at top and bottom. The camera
     * is set up and the renderer is bound and released, but no figure is drawn.
     */
    final synchronized void renderLoading() {
        setCameraAngle(2048);
        player.reset();
        cameraRotation = 2048;
        Graphics g = getGraphics();
        Graphics3D v = getRenderer();
        drawBackground(g);
        worldTrans = new AffineTrans();
        worldTrans.setIdentity();
        cameraTrans.setIdentity();
        cameraTarget = new Vector3D(EnemyController.baseOffset);
        AffineTrans rotationMatrix = new AffineTrans();
        rotationMatrix.setIdentity();
        cameraTarget = rotationMatrix.transform(cameraTarget);
        rotationMatrix.setIdentity();
        rotationMatrix.rotationY(0);
        cameraTarget = rotationMatrix.transform(cameraTarget);
        cameraTarget.unit();
        cameraPos = new Vector3D(
                cameraOffset[0] - cameraTarget.getX() * cameraRange / 4096,
                cameraOffset[1] - cameraTarget.getY() * cameraRange / 4096,
                cameraOffset[2] - cameraTarget.getZ() * cameraRange / 4096);
        cameraTrans.lookAt(cameraPos, cameraTarget,
                            EnemyController.upVector);
        try {
            v.bind(g);
            v.flush();
            v.release(g);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Utils.drawText(g, DanD.loadingText,
                       screenWidth >> 1, screenHeight >> 1, 65);
        int barWidth = 140;
        int barHeight = 16;
        g.setColor(160, 0, 160);
        g.fillRect((screenWidth - barWidth) / 2,
                      (screenHeight - barHeight) / 2, barWidth, barHeight);
        barWidth = 134;
        barHeight = 12;
        g.setColor(100, 0, 100);
        g.fillRect((screenWidth - barWidth) / 2,
                      (screenHeight - barHeight) / 2, barWidth, barHeight);
        flushGraphics();
    }

    /**
     * Draws the stage splash: a map of images whose parts depend on backdropIndex and stage, some
     * of them blinking, an animated three-frame icon, the zone number and, in state 14, an OK
     * label. The splash thread started in beginStage calls it about once a second while the level
     * loads.
     */
    final synchronized void renderGame() {
        Graphics g = getGraphics();
        drawBackground(g);
        // blinkCounter moves on every 333 ms except in state 14, where the blinking parts are
        // drawn steadily instead. The check for a negative value sets it back to 0 after an int
        // overflow.
        if (gameState != 14 && System.currentTimeMillis() - lastBlinkTime > 333L
                ) {
            lastBlinkTime = System.currentTimeMillis();
            blinkCounter++;
            if (blinkCounter < 0) {
                blinkCounter = 0;
            }
        }
        String oText = null;
        if (gameState == 14) {
            oText = DanD.okText;
        }
        g.drawImage(GameAssets.images[9], screenWidth >> 1, screenHeight - 5, 33);
        g.drawImage(GameAssets.images[11], 7, screenHeight >> 1, 6);
        g.drawImage(GameAssets.images[13], screenWidth - 5, screenHeight >> 1, 10);
        if (backdropIndex == 4 && (blinkCounter % 2 == 0 || gameState == 14)) {
            g.drawImage(GameAssets.images[8], screenWidth >> 1,
                           screenHeight - 5, 33);
        }
        if (backdropIndex == 5) {
            if (blinkCounter % 2 == 0 || gameState == 14) {
                g
                        .drawImage(GameAssets.images[10], 7, screenHeight >> 1,
                                       6);
            }
            g.drawImage(GameAssets.images[8], screenWidth >> 1, screenHeight - 5, 33
                           );
        }
        g.drawImage(GameAssets.images[15], (screenWidth >> 1) - 5, 5, 17);
        if (backdropIndex == 6) {
            if (stage == 14) {
                if (blinkCounter % 2 == 0 || gameState == 14) {
                    g.drawImage(GameAssets.images[14],
                                   (screenWidth >> 1) - 5, 5, 17);
                }
                g.drawImage(GameAssets.images[12], screenWidth - 5,
                               screenHeight >> 1, 10);
            } else if (blinkCounter % 2 == 0 || gameState == 14) {
                g.drawImage(GameAssets.images[12], screenWidth - 5,
                               screenHeight >> 1, 10);
            }
            g.drawImage(GameAssets.images[8], screenWidth >> 1,
                           screenHeight - 5, 33);
            g.drawImage(GameAssets.images[10], 7, screenHeight >> 1, 6);
        }
        // enemyX is the centre of a column one third as wide as image 21, a strip of three frames,
        // placed 10 pixels from the right edge.
        int enemyX = screenWidth - (GameAssets.images[21].getWidth() / 3 >> 1) - 10;
        g.drawImage(GameAssets.images[16], enemyX -
                (GameAssets.images[16].getWidth() >> 1), 15, 20);
        int clipX = enemyX - (GameAssets.images[21].getWidth() / 3 >> 1);
        g.setClip(clipX, 15 + GameAssets.images[16].getHeight() + 3,
                     GameAssets.images[21].getWidth() / 3, GameAssets.images[21]
                .getHeight());
        // The clip shows one frame. The strip moves left by one frame width for each step of
        // blinkCounter mod 3, so with 30-pixel frames, frame 2 starts 60 pixels left of clipX.
        g.drawImage(GameAssets.images[21], clipX -
                (GameAssets.images[21].getWidth() / 3) * (blinkCounter % 3),
                15 +
                GameAssets.images[16].getHeight() + 3, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawLabels(g,
                      DanD.zoneText + " " + (stage + 1), oText);
        // unlocked counts extra overlays from backdropIndex 4 upward, with one more on stage 14.
        if (backdropIndex >= 0) {
            int unlocked = backdropIndex - 4;
            if (stage == 14) {
                unlocked++;
            }
            if (unlocked >= 1) {
                // The shift binds more loosely than the subtraction, so x is (screenWidth - width
                // of image 8) / 2.
                g.drawImage(GameAssets.images[22],
                               screenWidth - GameAssets.images[8].getWidth() >> 1,
                               screenHeight - GameAssets.images[8].getHeight(),
                               24);
            }
            if (unlocked >= 2) {
                g.drawImage(GameAssets.images[23], screenWidth >> 1,
                               (screenHeight >> 1) + 10, 17);
            }
            if (unlocked >= 3) {
                g.drawImage(GameAssets.images[24], screenWidth >> 1,
                               GameAssets.images[14].getHeight() + 10, 17);
            }
        }
        flushGraphics();
    }

    /**
     * Fills the screen with col and centres img on it, in one flushed frame.
     */
    final synchronized void drawFade(Image img, int col) {
        Graphics g;
        (g = getGraphics()).setClip(0, 0, screenWidth,
                      screenHeight);
        g.setColor(col);
        g.fillRect(0, 0, screenWidth,
                     screenHeight);
        g.drawImage(img, (screenWidth -
                img.getWidth()) / 2, (screenHeight -
                img.getHeight()) /
                        2, 0);
        flushGraphics();
    }

    /**
     * Draws the options list of sound, vibration and difficulty, with marker images on both sides
     * of the selected entry. When inGame is true, the title becomes the pause text and the labels
     * become exit and back. The difficulty line is drawn in both modes, but updateOptions keeps
     * the cursor off it in state 15.
     */
    final synchronized void renderOptions(boolean inGame) {
        Graphics g = getGraphics();
        drawBackground(g);
        if (inGame) {
            Utils.drawText(g, DanD.pauseText, screenWidth >> 1,
                           20, 17);
            drawLabels(g, DanD.exitText, DanD.backText);
        } else {
            Utils.drawText(g, DanD.menuItems[4],
                           screenWidth >> 1, 20, 17);
            drawLabels(g, null, DanD.okText);
        }
        int listSpacing = Utils.fontHeight() + 6;
        int listY = screenHeight * 3 / 8;
        int yPos = listY + selectedInfoOption * listSpacing;
        String labels[] = {
            SoundManager.soundOn ? DanD.soundOnText
                                 : DanD.soundOffText,
            SoundManager.vibraOn ? DanD.vibraOnText
                                 : DanD.vibraOffText,
            DanD.difficultyNames[difficulty]
        };
        for (int l = 0; l < labels.length; l++) {
            Utils.drawText(g, labels[l],
                           screenWidth / 2, listY + listSpacing * l, 65);
        }

        // The markers sit symmetrically, 20 pixels beyond each end of the label. On a 176-pixel
        // screen with a 60-pixel label, markerX is 38, and the right marker ends 38 pixels from
        // the right edge.
        int markerX = (screenWidth - Utils.textWidth(labels[selectedInfoOption]) - 40) / 2;
        g.drawImage(GameAssets.images[20], markerX,
                        yPos, 6);
        g.drawImage(GameAssets.images[19], screenWidth -
                markerX -
                GameAssets.images[19].getWidth(), yPos, 6);
        flushGraphics();
    }

    /**
     * Draws the left soft-key label at the bottom left and the right one at the bottom right, each
     * 7 pixels in. A null label is skipped.
     */
    public static final void drawLabels(Graphics g, String label,
                                        String optional) {
        if (label != null) {
            Utils.drawText(g, label, 7,
                           screenHeight - 3, 36);
        }
        if (optional != null) {
            Utils.drawText(g, optional,
                           screenWidth - 7, screenHeight - 3, 40);
        }
    }

    /**
     * Draws the asset loading bar. The outer box is the loading text width plus 6, and the fill
     * grows with GameAssets.loadedCount out of totalCount across the inner width minus 4. With a
     * 60-pixel text, the fill reaches 56 pixels when loading completes.
     */
    final synchronized void renderProgress() {
        Graphics g = getGraphics();
        drawBackground(g);
        int rectWidth = Utils.textWidth(DanD.loadingText) + 6;
        int rectHeight = 10;
        g.setColor(160, 0, 160);
        g.fillRect((screenWidth - rectWidth) / 2,
                      (screenHeight - rectHeight) / 2, rectWidth, rectHeight);
        rectWidth -= 6;
        rectHeight = 6;
        int progress = GameAssets.loadedCount * (rectWidth - 4) / GameAssets.totalCount;
        Utils.drawText(g, DanD.loadingText,
                       screenWidth >> 1, (screenHeight >> 1) - 6, 33);
        g.setColor(100, 0, 100);
        g.fillRect((screenWidth - rectWidth) / 2,
                      (screenHeight - rectHeight) / 2, progress, rectHeight);
        flushGraphics();
    }

    /**
     * Draws the results screen and runs its tally in timed steps. First one bonus kind is
     * uncovered every 500 ms, then one pickup kind is listed every 500 ms. After that, every 50 ms
     * each listed count and each bonus count with items left drops by one while its points are
     * added to totalScore. Once placementDone is set, by the end of that countdown or by the skip
     * in updateEnd, everything left is added at once. Each row shows its figure and its remaining
     * count.
     */
    final synchronized void renderFinal() {
        // Layout values by screen height band; each band sets only some of the fields.
        if (screenHeight <= 128) {
            labelOffsetY = -35;
            labelOffsetZ = -115;
            labelStep = 20;
            textX = 44;
            textY = 8;
            labelX = 20;
            labelOffsetX = -98;
            labelY = 15;
            enemyLabelX = 103;
            enemyLabelY = 25;
        } else if (screenHeight <= 160) {
            labelX = 20;
            labelOffsetX = -102;
            labelOffsetY = -35;
            labelOffsetZ = -130;
            enemyLabelX = 103;
            enemyLabelY = 35;
            textX = 44;
            textY = 10;
        } else if (screenHeight <= 220) {
            labelX = 25;
            labelOffsetX = -145;
            labelOffsetZ = -170;
            enemyLabelX = 135;
            enemyLabelY = 50;
            textX = 65;
            textY = 23;
        } else if (screenHeight <= 320) {
            labelOffsetY = -65;
            labelOffsetZ = -230;
            labelStep = 50;
            textX = 85;
            textY = 40;
            labelX = 35;
            labelOffsetX = -195;
            labelY = 43;
            enemyLabelX = 190;
            enemyLabelY = 70;
        }
        setCameraAngle(2048);
        player.reset();
        cameraRotation = 2048;
        Graphics g = getGraphics();
        Graphics3D v = getRenderer();
        drawBackground(g);
        worldTrans = new AffineTrans();
        worldTrans.setIdentity();
        cameraTrans.setIdentity();
        cameraTarget = new Vector3D(EnemyController.baseOffset);
        AffineTrans rotationMatrix = new AffineTrans();
        rotationMatrix.setIdentity();
        cameraTarget = rotationMatrix.transform(cameraTarget);
        rotationMatrix.setIdentity();
        rotationMatrix.rotationY(0);
        cameraTarget = rotationMatrix.transform(cameraTarget);
        cameraTarget.unit();
        cameraPos = new Vector3D(
                cameraOffset[0] - cameraTarget.getX() * cameraRange / 4096,
                cameraOffset[1] - cameraTarget.getY() * cameraRange / 4096,
                cameraOffset[2] - cameraTarget.getZ() * cameraRange / 4096);
        cameraTrans.lookAt(cameraPos, cameraTarget,
                            EnemyController.upVector);
        AffineTrans pitchMatrix = new AffineTrans();
        AffineTrans yawMatrix = new AffineTrans();
        AffineTrans rollMatrix = new AffineTrans();
        AffineTrans ty = new AffineTrans();
        AffineTrans scaleMat = new AffineTrans();
        pitchMatrix.setIdentity();
        yawMatrix.setIdentity();
        rollMatrix.setIdentity();
        ty.setIdentity();
        spin += 32;
        if (spin >= 4096) {
            spin = 0;
        }
        pitchMatrix.rotationX(1024);
        yawMatrix.rotationY(2048);
        rollMatrix.rotationZ(2048);
        yawMatrix.mul(pitchMatrix);
        rollMatrix.mul(yawMatrix);
        ty.mul(cameraTrans, rollMatrix);
        FigureLayout layout = new FigureLayout();
        layout.setPerspective(1, 4096, 384);
        layout.setCenter(screenWidth / 2, screenHeight / 2);
        layout.setAffineTrans(ty);
        // The uncover and listing steps stamp lastCameraTime, but the countdown stamps only
        // lastPlaceTime. After the last listing, the countdown therefore waits 500 ms once and
        // then ticks every 50 ms.
        if (!placementDone && System.currentTimeMillis() - lastCameraTime > 500L
                && System.currentTimeMillis() - lastPlaceTime > 50L) {
            // The uncover step passes over kinds worth no points and then goes one beyond the kind
            // it finds. If Prop.points[0] is 0 and Prop.points[1] is positive, enemyRevealed jumps
            // from 0 to 2; row 0 is still not drawn, because no figure belongs to it.
            if (enemyRevealed < bonusCounts.length) {
                lastCameraTime = System.currentTimeMillis();
                while (enemyRevealed < bonusCounts.length
                        && Prop.points[enemyRevealed] <= 0) {
                    enemyRevealed++;
                }
                if (enemyRevealed < bonusCounts.length) {
                    enemyRevealed++;
                }
            } else if (enemyPlaced >= enemyCounts.length) {
                lastPlaceTime = System.currentTimeMillis();
                boolean completed = true;
                for (int i = 0; i < enemyIndices.length; i++) {
                    if (enemyCounts[enemyIndices[i]] > 0) {
                        completed = false;
                        totalScore += Pickup.points[enemyIndices[i]];
                        enemyCounts[enemyIndices[i]]--;
                    }
                }

                for (int i = 0; i < bonusCounts.length; i++) {
                    if (bonusCounts[i] > 0) {
                        completed = false;
                        totalScore += Prop.points[i];
                        bonusCounts[i]--;
                    }
                }

                placementDone = completed;
            } else {
                lastCameraTime = System.currentTimeMillis();
                while (enemyPlaced < enemyCounts.length
                        && Pickup.points[enemyPlaced] <= 0) {
                    enemyPlaced++;
                }
                if (enemyPlaced < enemyCounts.length) {
                    enemyIndices[placedEnemies] = enemyPlaced;
                    placedEnemies++;
                    enemyPlaced++;
                }
            }
        }
        // Finishing at once: the remaining kinds are listed, every remaining count times its
        // points is added, and all bonus rows are uncovered. After the first pass every count is
        // zero, so later frames add nothing.
        if (placementDone) {
            while (enemyPlaced < enemyCounts.length) {
                lastCameraTime = System.currentTimeMillis();
                while (enemyPlaced < enemyCounts.length
                        && Pickup.points[enemyPlaced] <= 0) {
                    enemyPlaced++;
                }
                if (enemyPlaced < enemyCounts.length) {
                    enemyIndices[placedEnemies] = enemyPlaced;
                    placedEnemies++;
                    enemyPlaced++;
                }
            }

            for (int i = 0; i < enemyIndices.length; i++) {
                if (enemyCounts[enemyIndices[i]] > 0) {
                    totalScore += enemyCounts[enemyIndices[i]]
                            * Pickup.points[enemyIndices[i]];
                    enemyCounts[enemyIndices[i]] = 0;
                }
            }

            for (int i = 0; i < Prop.points.length; i++) {
                if (bonusCounts[i] > 0) {
                    totalScore += bonusCounts[i] * Prop.points[i];
                    bonusCounts[i] = 0;
                }
            }

            enemyRevealed = Prop.points.length;
        }
        try {
            v.bind(g);
            pitchMatrix.rotationX(1024);
            yawMatrix.rotationY(2048 + spin);
            rollMatrix.rotationZ(2048);
            yawMatrix.mul(pitchMatrix);
            rollMatrix.mul(yawMatrix);
            ty.mul(cameraTrans, rollMatrix);
            // AffineTrans entries use 4096 as 1.0, so 1600 scales the pickup figures to about
            // 0.39.
            scaleMat.setIdentity();
            scaleMat.m22 = 1600;
            scaleMat.m11 = 1600;
            scaleMat.m00 = 1600;
            // bt keeps the unscaled transform, so each bonus row applies its own scale to it
            // without compounding: 800 for row 1, and 1600 for rows 2 and 3.
            AffineTrans bt = new AffineTrans(ty);
            ty.mul(scaleMat);
            FigureLayout layout2 = new FigureLayout();
            layout2.setPerspective(1, 4096, 384);
            layout2.setCenter(screenWidth / 2, screenHeight / 2);
            layout2.setAffineTrans(ty);
            // Pickup rows: enemyIndices[i] picks the figure by kind, and each row moves down by
            // labelY; kinds other than 1 to 5 leave figure null.
            for (int i = 0; i < placedEnemies; i++) {
                Figure figure = null;
                switch (enemyIndices[i]) {
                case 1:
                    figure = GameAssets.figures[1];
                    break;

                case 2:
                    figure = GameAssets.figures[0];
                    break;

                case 3:
                    figure = GameAssets.figures[13];
                    break;

                case 4:
                    figure = GameAssets.figures[12];
                    break;

                case 5:
                    figure = GameAssets.figures[14];
                    break;

                default:
                    break;
                }
                v.renderFigure(figure, labelX,
                                        labelOffsetX + i * labelY, layout2,
                                        effect);
                Utils.drawText(g, enemyCounts[enemyIndices[i]]
                        + "", enemyLabelX,
                               enemyLabelY + i * labelY, 20);
            }

            for (int i = 0; i < enemyRevealed; i++) {
                Figure f2 = null;
                scaleMat.setIdentity();
                switch (i) {
                case 1:
                    scaleMat.m22 = 800;
                    scaleMat.m11 = 800;
                    scaleMat.m00 = 800;
                    f2 = GameAssets.figures[3];
                    rabbitFrame += GameAssets.actionTables[1].getNumFrames(0) / 8;
                    if (rabbitFrame > GameAssets.actionTables[1]
                            .getNumFrames(0)) {
                        rabbitFrame = 0;
                    }
                    f2.setPosture(GameAssets.actionTables[1],
                                                 0, rabbitFrame);
                    break;

                case 2:
                    scaleMat.m22 = 1600;
                    scaleMat.m11 = 1600;
                    scaleMat.m00 = 1600;
                    f2 = GameAssets.figures[5];
                    wolfFrame += GameAssets.actionTables[0].getNumFrames(0) / 16;
                    if (wolfFrame > GameAssets.actionTables[0].getNumFrames(0)) {
                        wolfFrame = 0;
                    }
                    f2.setPosture(GameAssets.actionTables[0],
                                                 0, wolfFrame);
                    break;

                case 3:
                    scaleMat.m22 = 1600;
                    scaleMat.m11 = 1600;
                    scaleMat.m00 = 1600;
                    f2 = GameAssets.figures[4];
                    bearFrame += GameAssets.actionTables[2].getNumFrames(0) / 16;
                    if (bearFrame > GameAssets.actionTables[2].getNumFrames(0)) {
                        bearFrame = 0;
                    }
                    f2.setPosture(GameAssets.actionTables[2],
                                                 0, bearFrame);
                    break;

                default:
                    break;
                }
                if (f2 != null) {
                    ty.set(bt);
                    ty.mul(scaleMat);
                    layout2.setAffineTrans(ty);
                    v.renderFigure(f2, labelOffsetY,
                                            labelOffsetZ + i * labelStep,
                                            layout2, effect);
                    Utils.drawText(g, bonusCounts[i]
                            + "", textX,
                                   textY + i * labelStep, 20);
                }
            }

            v.flush();
            v.release(g);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        int scoreY = screenHeight - 25;
        if (screenHeight >= 320) {
            scoreY = screenHeight - 40;
        }
        Utils.drawText(g, DanD.scoresText
                + " " + totalScore, screenWidth >> 1,
                       scoreY, 33);
        Utils.drawText(g, DanD.levelText + " "
                + (stage + 1), screenWidth >> 1, 10, 17);
        if (placementDone) {
            drawLabels(g, DanD.saveText, DanD.nextText);
        } else {
            drawLabels(g, null, DanD.skipText);
        }
        flushGraphics();
    }

    /**
     * Draws one tutorial frame: the backdrop scrolled by cameraRotation, every object that isNear
     * accepts around the player, the player, the goal when there is one, and a band with the
     * current phase's hint scrolling through it. It calls updateCamera itself, after the backdrop
     * and before the culling that reads cameraTarget.
     */
    final synchronized void renderTransition() {
        Graphics g = null;
        Graphics3D v = null;
        try {
            g = getGraphics();
            v = getRenderer();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            int segmentWidth = GameAssets.images[backdropIndex].getWidth()
                    * (4096 - cameraRotation) / 4096;
            g.drawImage(GameAssets.images[backdropIndex], -segmentWidth,
                           0, 0);
            g.drawImage(GameAssets.images[backdropIndex],
                           GameAssets.images[backdropIndex].getWidth() - segmentWidth, 0, 0);
            updateCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            v.bind(g);
            for (int i = 0; i < props.length; i++) {
                if (isNear(props[i].posX, props[i].posY,
                                                 props[i].posZ,
                                                 EnemyController.posX,
                                                 EnemyController.posY,
                                                 EnemyController.posZ)) {
                    props[i].render(v);
                }
            }

            for (int i = 0; i < sceneActors.length; i++) {
                if (isNear(sceneActors[i].getX(),
                                                 sceneActors[i].getY(),
                                                 sceneActors[i].getZ(),
                                                 EnemyController.posX,
                                                 EnemyController.posY,
                                                 EnemyController.posZ)) {
                    sceneActors[i].render(v);
                }
            }

            for (int i = 0; i < blocks.length; i++) {
                if (isNear(blocks[i].getX(),
                                                 blocks[i].getY(),
                                                 blocks[i].getZ(),
                                                 EnemyController.posX,
                                                 EnemyController.posY,
                                                 EnemyController.posZ)) {
                    blocks[i].render(v);
                }
            }

            for (int i = 0; i < pickups.length; i++) {
                if (isNear(pickups[i].getX(),
                                                 pickups[i].getY(),
                                                 pickups[i].getZ(),
                                                 EnemyController.posX,
                                                 EnemyController.posY,
                                                 EnemyController.posZ)) {
                    pickups[i].render(v);
                }
            }

            for (int i = 0; i < enemies.length; i++) {
                if (isNear(enemies[i].getX(),
                                                 enemies[i].getY(),
                                                 enemies[i].getZ(),
                                                 EnemyController.posX,
                                                 EnemyController.posY,
                                                 EnemyController.posZ)) {
                    enemies[i].render(v);
                }
            }

            player.renderEffects(v);
            player.render(v, true);
            if (goal != null) {
                goal.render(v);
            }
            v.flush();
            v.release(g);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        int fontHeight = Utils.fontHeight();
        int textY = screenHeight - 3 * fontHeight / 2;
        g.setColor(91, 87, 166);
        g.fillRect(0, textY - 6 - fontHeight / 2, screenWidth, fontHeight + 12);
        g.setColor(0xffffff);
        g.fillRect(0, textY - 2 - fontHeight / 2, screenWidth, fontHeight + 4);
        if (drawScrollingText(g,
                                        DanD.trailTexts[phase],
                                        28, textY,
                                        System.currentTimeMillis() -
                                                lastMoveTime)) {
            lastMoveTime = System.currentTimeMillis();
        }
        flushGraphics();
    }

    /**
     * Starts the level's fly-through at its first segment. pathPoint and pathTarget take the first
     * look target from pathCoords, and pathProgress restarts at 0. From then on updateGame
     * advances along the path and render draws through updatePath. It also tilts cameraTarget from
     * baseOffset by the cameraDistance pitch.
     */
    private static void startPath() {
        cameraTarget = new Vector3D(EnemyController.baseOffset);
        AffineTrans rotationMatrix = new AffineTrans();
        rotationMatrix.setIdentity();
        rotationMatrix.rotationX(-(4096 * cameraDistance / 360));
        cameraTarget = rotationMatrix.transform(cameraTarget);
        rotationMatrix.setIdentity();
        Vector3D targetVec = new Vector3D(EnemyController.baseOffset);
        rotationMatrix.setIdentity();
        rotationMatrix.rotationX(-(4096 * cameraDistance / 360));
        targetVec = rotationMatrix.transPoint(targetVec);
        rotationMatrix.rotationY(cameraRotation);
        Vector3D direction = rotationMatrix.transform(targetVec);
        direction.unit();
        pathIndex = 0;
        pathPoint.set(pathCoords[pathIndex * 3], pathCoords[pathIndex * 3 + 1],
                      pathCoords[pathIndex * 3 + 2]);
        pathTarget.set(pathPoint);
        pathActive = true;
        pathProgress = 0;
    }

    /**
     * Splits s into rows for drawTextList and sets the list geometry from the screen and font
     * sizes. A row breaks at a space once it is longer than wrapWidth characters and wider than
     * the screen minus 30 pixels. It breaks at the last earlier space when there is one, and
     * otherwise after exactly wrapWidth characters. Each newline ends a row, an empty row between
     * two newlines is left null, and the array holds 100 rows.
     */
    final void wrapText(String s) {
        int i = 0;
        int lineStart = 0;
        int lastSpace = 0;
        int count = 0;
        int textWidth = 0;
        // The added newline makes the last row end the same way as the others.
        String string = s + "\n";
        listBottom = screenHeight - 20 - Utils.fontHeight();
        // wrapWidth estimates how many characters fit, taking W as the widest letter; a 176-pixel
        // screen and a 10-pixel W give 13.
        wrapWidth = (screenWidth - 45) / Utils.textWidth("W");
        listTop = 20 + Utils.fontHeight();
        lineHeight = Utils.fontHeight() + 3;
        pageSize = (listBottom - listTop) / lineHeight;

        listScroll = 0;
        lines = new String[100];
        int from = 0;
        int to = 0;
        int maxWidth = screenWidth - 30;
        for (i = 0; i < string.length(); i++) {
            textWidth = Utils.textWidth(string.substring(lineStart, i));
            if (string.charAt(i) == ' ' && i - lineStart > wrapWidth
                    && textWidth > maxWidth) {
                // Breaking at the earlier space: the row ends just before that space, and the next
                // row starts just after it.
                if (lineStart < lastSpace - 1) {
                    to = lastSpace - 1;
                    from = lineStart;
                    lineStart = lastSpace + 1;
                } else {
                    to = lineStart + wrapWidth - 1;
                    from = lineStart;
                    lineStart += wrapWidth;
                }
                i = lineStart;
            } else if (string.charAt(i) == '\n') {
                if (lineStart != i) {
                    to = i - 1;
                    from = lineStart;
                } else {
                    count++;
                }
                lineStart = i + 1;
            }
            if (string.charAt(i) == ' ') {
                lastSpace = i;
            }
            // to is 0 while no row is pending. A finished row is copied out and the row count
            // moves on.
            if (to != 0) {
                lines[count] = string.substring(from, to + 1);
                count++;
                to = 0;
            }
        }
        lineCount = count;
    }

    /**
     * Adds the boss setup to the stage loaded from dracula: a Carousel holding the player and four
     * minion props, each with a path along x 0 from the last block's z to the first block's z. The
     * carousel goes to the last block, the goal and the minions are moved far out of the scene,
     * and the state becomes 16.
     */
    private void setupBossLevel() {
        GameAssets.loadFinalFigure();
        Prop minions[] = new Prop[4];
        for (int i = 0; i < minions.length; i++) {
            minions[i] =
                    new Prop(new int[] {
                        0, 0,
                        blocks[blocks.length - 1].getZ(), 0, 0,
                        blocks[0].getZ()
                    }, 2, 4);
        }

        Carousel guard = new Carousel(player, minions);
        props = new Prop[1 + minions.length];
        props[0] = guard;
        for (int i = 1; i < props.length; i++) {
            props[i] = minions[i - 1];
        }

        goal.moveTo(-1000, -1000, -1000);
        for (int i = 0; i < minions.length; i++) {
            minions[i].translate(10000, 10000, 10000);
        }

        props[0].setPosition(
                blocks[blocks.length - 1].getX(),
                blocks[blocks.length - 1].getY(),
                blocks[blocks.length - 1].getZ());
        gameState = 16;
    }

    /**
     * Enters name entry, state 8, with a TextInput over the given character set. The input sits 25
     * pixels above the bottom, or 50 pixels on screens 320 or more high.
     */
    final void showMessageEntry() {
        gameState = 8;
        int inputY = screenHeight - 25;
        if (screenHeight >= 320) {
            inputY = screenHeight - 50;
        }
        textInput =
                new TextInput(
                        "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.:-!?", Utils.textWidth("W"),
                               8, 20, Utils.fontHeight() * 3,
                               screenWidth - 40, inputY);
    }

    /**
     * Places the play camera behind the player. The view vector is baseOffset pitched by
     * cameraDistance, then turned about y by one of three rules, and the camera stands cameraRange
     * back along it from the player's position. While player.phase is -1, the yaw follows
     * cameraRotation: directly when player.stage is 0, otherwise through cameraHeading easing.
     * During a player move, the matrix is blended over ten frames and then held.
     */
    private void updateCamera() {
        worldTrans = new AffineTrans();
        worldTrans.setIdentity();
        cameraTrans.setIdentity();
        cameraTarget = new Vector3D(EnemyController.baseOffset);

        AffineTrans rotationMatrix = new AffineTrans();
        rotationMatrix.setIdentity();
        rotationMatrix
                .rotationX(-(4096 * cameraDistance / 360));
        cameraTarget = rotationMatrix.transform(cameraTarget);

        rotationMatrix.setIdentity();
        if (player.phase == -1) {
            if (player.stage == 0) {
                rotationMatrix
                        .rotationY(cameraRotation + EnemyController.phaseProgress);
            } else {
                // turn the heading towards the rotation over the shorter way
                if (Math.abs(cameraRotation - cameraHeading) > 2048) {
                    // Example: heading 4000 and rotation 100 differ by more than half a turn, so
                    // the step is (100 - 4000 + 4096) / 6 = 32, the heading becomes 4032, and
                    // later steps wrap past 4096 toward 100.
                    if (cameraRotation > cameraHeading) {
                        cameraHeading =
                                cameraHeading
                                        + ((cameraRotation - cameraHeading - 4096) / 6);
                    } else {
                        cameraHeading =
                                cameraHeading
                                        + ((cameraRotation - cameraHeading + 4096) / 6);
                    }
                } else {
                    // Each tick closes a sixth of the gap, truncated toward zero, so the heading
                    // stops moving once the gap is under 6 units.
                    cameraHeading =
                            cameraHeading
                                    + ((cameraRotation - cameraHeading) / 6);
                }
                if (cameraHeading < 0) {
                    cameraHeading += 4096;
                }
                if (cameraHeading >= 4096) {
                    cameraHeading -= 4096;
                }
                rotationMatrix.rotationY(cameraHeading);
            }
        } else if (frameCounter < 10) {
            AffineTrans blend = new AffineTrans();
            int from[] = new int[12];
            int to[] = new int[12];
            blend.setRotationY(2048);
            // With facingSide above 1 the move turns twice. Frames 0..4 blend toward facingTrans,
            // and frames 5..9 blend from facingTrans toward facingTrans. Both halves run at double
            // rate, with steps 0, 2, 4, 6, 8.
            if (player.facingSide > 1) {
                if (frameCounter >= 5) {
                    blend.mul(player.facingTrans, blend);
                    blend.get(from);
                    blend.setRotationY(2048);
                    blend.mul(player.facingTrans, blend);
                    blend.get(to);
                } else {
                    player.turnTrans.get(from);
                    blend.mul(player.facingTrans, blend);
                    blend.get(to);
                }
            } else {
                player.turnTrans.get(from);
                blend.mul(player.facingTrans, blend);
                blend.get(to);
            }
            // The blend weight step runs from 0 to 9. With facingSide above 1, frameCounter 7
            // becomes step 4, which gives 6/10 of from and 4/10 of to.
            int step = frameCounter;
            if (player.facingSide > 1) {
                if (step >= 5) {
                    step -= 5;
                }
                step *= 2;
            }
            // Each of the 12 matrix entries is mixed on its own; an entry going from 4096 to 0 is
            // 2457 at step 4.
            for (int i = 0; i < 12; i++) {
                from[i] *= 10 - step;
                from[i] += to[i] * step;
                from[i] /= 10;
            }

            rotationMatrix
                    .set(from);
        } else {
            // Once the blend frames are over, the view stays locked to facingTrans turned half a
            // revolution.
            rotationMatrix.setRotationY(2048);
            rotationMatrix.mul(player.facingTrans,
                    rotationMatrix);
        }
        cameraTarget = rotationMatrix.transform(cameraTarget);
        cameraTarget.unit();
        // The camera stands cameraRange behind the player's position along the unit view vector.
        // With range 320 and a view of (0, 0, 4096), it sits 320 units behind the player on z.
        cameraPos =
                new Vector3D(EnemyController.posX
                        - cameraTarget.getX() * cameraRange / 4096,
                        EnemyController.posY
                                - cameraTarget.getY() * cameraRange / 4096,
                        EnemyController.posZ
                                - cameraTarget.getZ() * cameraRange / 4096);
        cameraTrans.lookAt(cameraPos, cameraTarget,
                            EnemyController.upVector);
    }

    /**
     * Copies previous into the front of elements and fills the rest with new blocks at the origin.
     * previous may be null, and elements must be at least as long as previous.
     */
    private void fillBlocks(Block elements[], Block previous[]) {
        int count = previous == null ? 0 : previous.length;
        for (int i = 0; i < count; i++) {
            elements[i] = previous[i];
        }

        for (int i = count; i < elements.length; i++) {
            elements[i] = new Block(0, 0, 0, 68, 68, 10, false);
        }

    }

    /**
     * Sets up the tutorial: a 3 by 3 platform of blocks at z 0 to 136, the player above blocks[0],
     * empty pickups, props, actors and enemies, and no goal. phase starts at -1, so the setupLevel
     * call at the end falls through its switch and leaves phase at 0, the first tutorial check.
     */
    private void startNewGame() {
        GameAssets.loadImage(4);
        SoftKeys.reset();
        phase = -1;
        stepCount = 0;
        tickCounter = 0;

        if (player == null) {
            player = new EnemyController(0, 0, 0);
        }
        player.reset();
        EnemyController.setSizeLevel(15);

        System.currentTimeMillis();
        blocks = new Block[9];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new Block(0, 0, 0, 68, 68, 10, false);
        }

        blocks[0].moveTo(0, 0, 0);
        blocks[1].moveTo(-68, 0, 0);
        blocks[2].moveTo(68, 0, 0);
        blocks[3].moveTo(0, 0, 68);
        blocks[4].moveTo(-68, 0, 68);
        blocks[5].moveTo(68, 0, 68);
        blocks[6].moveTo(0, 0, 136);
        blocks[7].moveTo(-68, 0, 136);
        blocks[8].moveTo(68, 0, 136);
        player.setPosition(blocks[0].getX(), blocks[0].getY() +
                100, blocks[0].getZ());
        setCameraAngle(2048);
        pickups = new Pickup[0];
        props = new Prop[0];
        sceneActors = new SceneActor[0];
        enemies = new EnvFigure[0];
        goal = null;
        setupLevel();
    }

    /**
     * Builds the four control points of the current fly-through segment from pathData, evaluates
     * the curve at pathProgress as the camera position pathStart, and aims cameraTrans from there
     * at pathPoint. Point k owns triples 2k and 2k + 1 of pathData, and a segment uses its own
     * point's two triples and the next point's two.
     */
    private void updatePath() {
        try {
            Vector3D pathBlend[] = new Vector3D[4];
            if (pathIndex < pathData.length / 6 - 1) {
                for (int i = 0; i < pathBlend.length; i++) {
                    pathBlend[i] = new Vector3D();
                    pathBlend[i].setX(pathData[(i + pathIndex * 2) * 3]);
                    pathBlend[i].setY(pathData[(i + pathIndex * 2) * 3 + 1]);
                    pathBlend[i].setZ(pathData[(i + pathIndex * 2) * 3 + 2]);
                }

            } else {
                // the last segment wraps back to the first control points
                for (int i = 0; i < 2; i++) {
                    pathBlend[i] = new Vector3D();
                    pathBlend[i].setX(pathData[(i + pathIndex * 2) * 3]);
                    pathBlend[i].setY(pathData[(i + pathIndex * 2) * 3 + 1]);
                    pathBlend[i].setZ(pathData[(i + pathIndex * 2) * 3 + 2]);
                }

                for (int i = 0; i < 2; i++) {
                    pathBlend[i + 2] = new Vector3D();
                    pathBlend[i + 2].setX(pathData[i * 3]);
                    pathBlend[i + 2].setY(pathData[i * 3 + 1]);
                    pathBlend[i + 2].setZ(pathData[i * 3 + 2]);
                }

            }
            // The next point's two triples are swapped, and its second triple is mirrored about
            // its first. The curve therefore ends at the first triple, and the third control point
            // is the mirror image: a first triple of (100, 0, 0) and a second of (120, 0, 0) give
            // the control point (80, 0, 0).
            Vector3D temp = new Vector3D(pathBlend[2]);
            pathBlend[2].set(pathBlend[3]);
            pathBlend[3].set(temp);
            pathBlend[2].setX(pathBlend[3].getX() * 2 - pathBlend[2].getX());
            pathBlend[2].setY(pathBlend[3].getY() * 2 - pathBlend[2].getY());
            pathBlend[2].setZ(pathBlend[3].getZ() * 2 - pathBlend[2].getZ());
            pathStart = interpolatePoint(pathBlend, pathProgress);
            pathTarget.set(pathPoint);
            cameraTrans.lookAt(
                    pathStart,
                    new Vector3D(pathPoint.x - pathStart.x, pathPoint.y
                            - pathStart.y, pathPoint.z - pathStart.z),
                    EnemyController.upVector);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances one tick of play: the fly-through, the props, actors, hit blocks, pickups,
     * particles and player, then the turn keys, the camera distance and the soft keys. The left
     * soft key ends a running fly-through and returns at once. The right soft key opens the
     * in-game options, state 15, and starts sound 0.
     */
    public final synchronized void updateGame() {
        if (player.phase != -1) {
            SoftKeys.reset();
            frameCounter++;
        }
        if (pathActive) {
            // A segment takes 32 ticks. On rollover the next segment begins, and reaching the last
            // point ends the fly-through and stops its sound.
            pathProgress += 4;
            if (pathProgress >= 128) {
                pathProgress = 0;
                pathIndex++;
                pathPoint.set(pathCoords[pathIndex * 3],
                              pathCoords[pathIndex * 3 + 1],
                              pathCoords[pathIndex * 3 + 2]);
                if (pathIndex >= pathData.length / 6 - 1) {
                    pathIndex = 0;
                    pathActive = false;
                    DanD.stopSound();
                }
            }
            // The look target moves linearly from this point's pathCoords entry to the next one's;
            // at pathProgress 32 it is three quarters of the current entry plus one quarter of the
            // next.
            pathPoint
                    .set(
                            (pathCoords[(pathIndex + 1) * 3 + 0] * pathProgress +
                            pathCoords[(pathIndex + 0) * 3 + 0]
                                    * (128 - pathProgress)) / 128,
                            (pathCoords[(pathIndex + 1) * 3 + 1] * pathProgress +
                            pathCoords[(pathIndex + 0) * 3 + 1]
                                    * (128 - pathProgress)) / 128,
                            (pathCoords[(pathIndex + 1) * 3 + 2] * pathProgress +
                            pathCoords[(pathIndex + 0) * 3 + 2]
                                    * (128 - pathProgress)) / 128);
        }
        // Input is also cleared while player.stage is not -1, so the turn keys below see nothing
        // in that state.
        if (player.stage != -1) {
            SoftKeys.reset();
        }
        for (int i = 0; i < props.length; i++) {
            props[i].update();
        }

        for (int i = 0; i < sceneActors.length; i++) {
            sceneActors[i].updatePath();
        }

        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i].hit) {
                blocks[i].shake();
            }
        }

        for (int i = 0; i < pickups.length; i++) {
            pickups[i].rotate(0, 64, 0);
        }

        particles.update();
        player.update(!pathActive);
        // Turning speeds up while a key is held: 64 units on the first tick, then 8 more on each
        // tick up to 128. Right lowers the angle and left raises it.
        if (SoftKeys.right) {
            cameraRotation -= turnSpeed;
            if (turnSpeed < 128) {
                turnSpeed += 8;
            }
        }
        if (SoftKeys.left) {
            cameraRotation += turnSpeed;
            if (turnSpeed < 128) {
                turnSpeed += 8;
            }
        }
        if (!SoftKeys.left && !SoftKeys.right) {
            turnSpeed = 64;
        }
        // Wraps into 0..4095, so -64 becomes 4032 and 4100 becomes 4.
        while (cameraRotation < 0) {
            cameraRotation += 4096;
        }
        cameraRotation %= 4096;
        // The camera closes in by 4 per tick, down to 220, while the player stands, and backs off
        // by 4 per tick, up to 320, while the player is completed or waiting.
        if (player.isStanding() && cameraRange > 220) {
            cameraRange -= 4;
        }
        if ((player.isCompleted() || player.isWaiting())
                && cameraRange < 320) {
            cameraRange += 4;
        }
        if (SoftKeys.softLeft) {
            if (pathActive) {
                SoftKeys.softLeft = false;
                pathActive = false;
                DanD.stopSound();
            }
            return;
        }
        if (SoftKeys.softRight) {
            SoftKeys.softRight = false;
            DanD.playSound(0, -1);
            selectedInfoOption = 0;
            gameState = 15;
        }
    }

    /**
     * On fire or the right soft key, it sets stage to 0, brings the camera in to 220, puts the
     * shared player position at the origin and switches to state 1.
     */
    final void updateStageIntro() {
        if (SoftKeys.fire || SoftKeys.softRight) {
            SoftKeys.softRight = false;
            SoftKeys.fire = false;
            stage = 0;
            cameraRange = 220;
            EnemyController.posZ = 0;
            EnemyController.posY = 0;
            EnemyController.posX = 0;
            gameState = 1;
        }
    }

    /**
     * Handles the help screen. Left and right change the page, clamped to 0..7, and restart the
     * list scroll and the hint timer. Down and up scroll the text list one row within its bounds.
     * Fire or the right soft key leaves to state 1 and unloads figure 19, which page 4 loaded.
     */
    final void updateMenu() {
        if (SoftKeys.left) {
            SoftKeys.left = false;
            viewMode--;
            if (viewMode < 0) {
                viewMode = 0;
            }
            listScroll = 0;
            lastMoveTime = 0L;
            return;
        }
        if (SoftKeys.right) {
            SoftKeys.right = false;
            viewMode++;
            if (viewMode > 7) {
                viewMode = 7;
            }
            listScroll = 0;
            lastMoveTime = 0L;
            return;
        }
        if (SoftKeys.down) {
            SoftKeys.down = false;
            if (listScroll + pageSize < lineCount) {
                listScroll++;
                return;
            }
        } else if (SoftKeys.up) {
            SoftKeys.up = false;
            if (listScroll > 0) {
                listScroll--;
                return;
            }
        } else if (SoftKeys.fire || SoftKeys.softRight) {
            SoftKeys.softRight = false;
            SoftKeys.fire = false;
            listScroll = 0;
            lastMoveTime = 0L;
            gameState = 1;
            GameAssets.unloadFigure(19, 14);
        }
    }

    final void updateResults() {
        if (SoftKeys.fire || SoftKeys.softRight) {
            SoftKeys.softRight = false;
            SoftKeys.fire = false;
            gameState = 1;
        }
    }

    /**
     * Passes keys to the name entry on each tick. The right soft key stores the typed text as the
     * name in row selectedSlot and returns to state 1 with sound 0. The left soft key clears the
     * text. The table reaches storage only when saveRecords runs.
     */
    final void updateNameEntry() {
        textInput.update();
        if (SoftKeys.softRight) {
            SoftKeys.softRight = false;
            records[selectedSlot] = textInput.getText();
            gameState = 1;
            textInput = null;
            System.gc();
            DanD.playSound(0, -1);
            return;
        }
        if (SoftKeys.softLeft) {
            SoftKeys.softLeft = false;
            textInput.clear();
        }
    }

    /**
     * Handles the main menu. Each pressed key is checked against keyCombo, and completing the
     * sequence flips DanD.ready and enters state 17 with lastScrollTime stamped, the timer
     * renderTitle uses to return to state 1. Otherwise, up or left and down or right move through
     * the menu items with wrap-around, and fire or the right soft key starts the chosen item. The
     * left soft key saves and requests exit.
     */
    final void updateSelection() {
        if (SoftKeys.lastKeyCode != 0) {
            // A matching key is consumed by clearing lastKeyCode; any other key sets the position
            // back to 0.
            if (keyCombo[keyComboIndex] == SoftKeys.lastKeyCode) {
                SoftKeys.lastKeyCode = 0;
                keyComboIndex++;
                if (keyComboIndex == keyCombo.length) {
                    keyComboIndex = 0;
                    DanD.ready = !DanD.ready;
                    lastScrollTime = System.currentTimeMillis();
                    gameState = 17;
                    return;
                }
            } else {
                keyComboIndex = 0;
            }
        }
        if (SoftKeys.left || SoftKeys.up) {
            SoftKeys.up = false;
            SoftKeys.left = false;
            selectedIntroOption--;
            if (selectedIntroOption < 0) {
                selectedIntroOption = DanD.menuItems.length - 1;
                return;
            }
            return;
        } else if (SoftKeys.right || SoftKeys.down) {
            SoftKeys.down = false;
            SoftKeys.right = false;
            selectedIntroOption++;
            if (selectedIntroOption > DanD.menuItems.length - 1) {
                selectedIntroOption = 0;
                return;
            }
            return;
        } else if (SoftKeys.fire || SoftKeys.softRight) {
            SoftKeys.softRight = false;
            SoftKeys.fire = false;
            switch (selectedIntroOption) {
            // New game: stage -1, so that nextWave's increment starts at level 01, with
            // pendingCount 5 and both scores at zero.
            case 0:
                stage = -1;
                EnemyController.otherKills = 0;
                EnemyController.pendingCount = 5;
                score = 0;
                totalScore = 0;
                gameState = 12;
                break;

            // Continue: stage takes the saved value, so nextWave moves to the level after the
            // saved one. With the default of -1 it starts at level 01, using the saved score and
            // health.
            case 1:
                stage = savedStage;
                totalScore = savedScore;
                EnemyController.pendingCount = savedHealth;
                EnemyController.otherKills = 0;
                score = 0;
                gameState = 12;
                break;

            case 2:
                startNewGame();
                score = 0;
                totalScore = 0;
                gameState = 4;
                break;

            case 3:
                gameState = 6;
                break;

            case 4:
                gameState = 7;
                break;

            case 5:
                gameState = 9;
                frameIndex = 0;
                viewMode = 0;
                lastSpinTime = System.currentTimeMillis();
                wrapText(DanD.helpTexts[7]);
                listScroll = 0;
                lastMoveTime = 0L;
                break;

            // Credits: the scroll starts at 0, and its timer is set two seconds ahead so the text
            // pauses before it moves.
            case 6:
                lastScrollTime = System.currentTimeMillis() + 2000L;
                scrollOffset = 0;
                gameState = 3;
                break;

            case 7:
                saveRecords();
                exitRequested = true;
                break;

            default:
                break;
            }
            return;
        } else if (SoftKeys.softLeft) {
            SoftKeys.softLeft = false;
            saveRecords();
            exitRequested = true;
        }
    }

    /**
     * Shows the stage splash while the next level loads. A thread redraws renderGame about once a
     * second, nextWave loads the level on the calling thread, and the splash stays up for at least
     * three seconds in total before state 14 lets the player continue. When stage is already 14,
     * nextWave runs directly and ends the game without a splash.
     */
    public final void beginStage() {
        if (stage + 1 >= 15) {
            nextWave();
            return;
        }
        ticker = new Thread(new Runnable() {

            public final void run() {
                // The thread runs while it is the value of ticker, and keyPressed clears ticker
                // when the splash is left, ending the loop after the current wait. The wait is on
                // the Runnable itself and nothing here notifies it, so it acts as a one-second
                // pause.
                while (ticker == Thread.currentThread()) {
                    renderGame();
                    synchronized (this) {
                        try {
                            wait(1000L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        ticker.start();
        long start = System.currentTimeMillis();
        nextWave();
        long elapsed;
        // The wait releases the canvas monitor, so the splash thread's synchronized renderGame can
        // still run. A load that takes 1200 ms leads to a wait of 1800 ms.
        if ((elapsed = System.currentTimeMillis() - start) <= 3000L) {
            synchronized (this) {
                try {
                    wait(3000L - elapsed);
                } catch (Exception e) {
                }
            }
        }
        gameState = 14;
        repaint();
    }

    /**
     * Handles the options list, in state 7 from the menu and in state 15 during play. Left or
     * right changes the selected entry: sound on or off, which starts or stops sound 0; vibration
     * on or off, with a test vibration; or the difficulty, cycling 0, 1, 2. Up and down move the
     * cursor with wrap-around, skipping difficulty in state 15. In state 15 the left soft key
     * quits to state 1, and fire or the right soft key leaves state 7 for state 1 and otherwise
     * resumes play.
     */
    final void updateOptions() {
        if (SoftKeys.left || SoftKeys.right) {
            SoftKeys.right = false;
            SoftKeys.left = false;
            if (selectedInfoOption == 0) {
                SoundManager.soundOn = !SoundManager.soundOn;
                if (!SoundManager.soundOn) {
                    DanD.stopSound();
                } else {
                    DanD.playSound(0, -1);
                }
                return;
            }
            if (selectedInfoOption == 1) {
                SoundManager.vibraOn = !SoundManager.vibraOn;
                SoundManager.vibrate(1000);
            } else {
                difficulty++;
                difficulty = difficulty <= 2 ? difficulty : 0;
            }
            return;
        } else if (SoftKeys.up) {
            SoftKeys.up = false;
            selectedInfoOption--;
            // Up from entry 0 wraps to 2, which state 15 turns into 1; down from entry 1 reaches
            // 2, which state 15 turns into 0.
            selectedInfoOption = selectedInfoOption >= 0 ? selectedInfoOption : 2;
            if (gameState == 15 && selectedInfoOption == 2) {
                selectedInfoOption = 1;
                return;
            }
            return;
        } else if (SoftKeys.down) {
            SoftKeys.down = false;
            selectedInfoOption++;
            selectedInfoOption = selectedInfoOption <= 2 ? selectedInfoOption : 0;
            if (gameState == 15 && selectedInfoOption == 2) {
                selectedInfoOption = 0;
                return;
            }
            return;
        } else if (SoftKeys.softLeft) {
            SoftKeys.softLeft = false;
            if (gameState == 15) {
                stage = 0;
                cameraRange = 220;
                EnemyController.posZ = 0;
                EnemyController.posX = 0;
                EnemyController.posY = 100;
                gameState = 1;
                return;
            }
        } else {
            if (SoftKeys.softRight || SoftKeys.fire) {
                SoftKeys.fire = false;
                SoftKeys.softRight = false;
                if (gameState == 7) {
                    gameState = 1;
                    return;
                }
                // Resuming goes to state 2 for ordinary stages and to state 16 on stage 14, with
                // the sound stopped.
                if (stage < 14) {
                    gameState = 2;
                } else {
                    gameState = 16;
                }
                DanD.stopSound();
                return;
            }
            return;
        }
    }

    /**
     * Handles keys on the results screen. While the tally is still running, the right soft key
     * finishes it at once. Once it is done, the left soft key saves the finished stage, totalScore
     * and pendingCount as the continue point and then acts like fire. Fire or the right soft key
     * goes to state 12 and clears the tally counters for the next results screen.
     */
    final void updateEnd() {
        if (placementDone) {
            if (SoftKeys.softLeft) {
                SoftKeys.softLeft = false;
                savedStage = stage;
                savedScore = totalScore;
                savedHealth = EnemyController.pendingCount;
                saveRecords();
                SoftKeys.fire = true;
            }
            if (SoftKeys.softRight || SoftKeys.fire) {
                SoftKeys.fire = false;
                SoftKeys.softRight = false;
                gameState = 12;
                enemyPlaced = 0;
                placedEnemies = 0;
                enemyRevealed = 0;
                return;
            }
        } else if (SoftKeys.softRight) {
            SoftKeys.softRight = false;
            placementDone = true;
        }
    }

    /**
     * Advances one tutorial tick. It checks the current phase's goal, updates the props, actors
     * and player, turns the camera with gentler acceleration than updateGame, and calls setupLevel
     * once the goal is met. pendingCount is held at 5 or more throughout, and the right soft key
     * leaves the tutorial to state 1.
     */
    public final synchronized void updateGameplay() {
        if (EnemyController.pendingCount < 5) {
            EnemyController.pendingCount = 5;
        }
        tickCounter++;
        if (player.phase != -1) {
            SoftKeys.reset();
            frameCounter++;
        }
        switch (phase) {
        // Phase 0 sets one bit for each direction ever pressed: right 1, left 2, up 4 and down 8.
        // All four, in any order and over any number of ticks, give 15, the value the second
        // switch waits for.
        case 0:
            if (SoftKeys.right) {
                stepCount |= 1;
            }
            if (SoftKeys.left) {
                stepCount |= 2;
            }
            if (SoftKeys.up) {
                stepCount |= 4;
            }
            if (SoftKeys.down) {
                stepCount |= 8;
            }
            break;

        case 1:
            // Phase 1 must see, in this order: isWaiting, then standing or completed, then
            // isWaiting, then standing or completed again. That sequence brings stepCount to 4.
            if (player.isWaiting() && stepCount == 0) {
                stepCount = 1;
            }
            if ((player.isStanding() || player.isCompleted()) && stepCount == 1) {
                stepCount = 2;
            }
            if (player.isWaiting() && stepCount == 2) {
                stepCount = 3;
            }
            if ((player.isStanding() || player.isCompleted()) && stepCount == 3) {
                stepCount = 4;
            }
            break;

        // Phases 2, 3 and 5 wait for the player to stand or complete on a block of the current
        // layout's target group, tested through lastHitIndex; in phase 2 that is 19 to 27.
        case 2:
            if ((player.isStanding() || player.isCompleted())
                    && EnemyController.lastHitIndex > 18
                    && EnemyController.lastHitIndex < 28) {
                stepCount = 1;
            }
            break;

        case 3:
            if ((player.isStanding() || player.isCompleted())
                    && EnemyController.lastHitIndex < 18
                    && EnemyController.lastHitIndex > 8) {
                stepCount = 1;
            }
            break;

        case 4:
            if (EnemyController.otherKills >= 5
                    && (player.isStanding() || player.isCompleted())) {
                stepCount = 1;
            }
            break;

        case 5:
            if (EnemyController.otherKills >= 10
                    && (player.isStanding() || player.isCompleted())
                    && EnemyController.lastHitIndex < 21 &&
                            EnemyController.lastHitIndex > 11) {
                stepCount = 1;
            }
            break;

        default:
            break;
        }
        for (int i = 0; i < props.length; i++) {
            props[i].update();
        }

        for (int i = 0; i < sceneActors.length; i++) {
            sceneActors[i].updatePath();
        }

        try {
            player.update(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (player.stage != -1) {
            SoftKeys.reset();
        }
        // Tutorial turning starts at 32 and adds 4 per held tick up to 128, and the camera
        // distance changes by 2 per tick, half the rates used in updateGame.
        if (SoftKeys.right) {
            cameraRotation -= turnSpeed;
            if (turnSpeed < 128) {
                turnSpeed += 4;
            }
        }
        if (SoftKeys.left) {
            cameraRotation += turnSpeed;
            if (turnSpeed < 128) {
                turnSpeed += 4;
            }
        }
        if (!SoftKeys.left && !SoftKeys.right) {
            turnSpeed = 32;
        }
        while (cameraRotation < 0) {
            cameraRotation += 4096;
        }
        cameraRotation %= 4096;
        if (player.isStanding() && cameraRange > 220) {
            cameraRange -= 2;
        }
        if ((player.isCompleted() || player.isWaiting())
                && cameraRange < 320) {
            cameraRange += 2;
        }
        switch (phase) {
        case 0:
            if (stepCount == 15) {
                setupLevel();
            }
            break;

        case 1:
            if (stepCount == 4) {
                setupLevel();
            }
            break;

        // Phase 6 ends as soon as player.stage leaves -1, and play moves to phase 7, for which the
        // first switch never sets stepCount.
        case 6:
            if (player.stage != -1) {
                phase++;
                stepCount = 0;
                lastMoveTime = System.currentTimeMillis();
            }
            break;

        default:
            if (stepCount == 1) {
                setupLevel();
            }
            break;
        }
        if (SoftKeys.softRight) {
            SoftKeys.softRight = false;
            gameState = 1;
        }
    }

    /**
     * Resets the camera to the default pitch of 40 degrees and distance 320, and sets
     * cameraRotation to angle. The heading starts a quarter turn ahead, and updateCamera eases it
     * toward angle: with angle 2048, the heading starts at 3072 and moves to 2902 on the first
     * easing tick.
     */
    public static final void setCameraAngle(int angle) {
        cameraDistance = 40;
        cameraRange = 320;
        cameraRotation = angle;
        cameraHeading = cameraRotation + 1024;
    }

    /**
     * Draws text sliding left from the right edge at speed pixels per second over the elapsed
     * time. It returns true once the text has fully left the screen, and the caller then resets
     * the timer. With a 176-pixel screen, a 300-pixel text and speed 28, that happens after 17
     * seconds.
     */
    private boolean drawScrollingText(Graphics g, String text, int speed,
                                      int textY, long time) {
        int textWidth = Utils.textWidth(text);
        boolean shouldReset = false;
        int scrollX;
        if ((scrollX = (int) (screenWidth - speed * time / 1000L)) <= -textWidth) {
            shouldReset = true;
            scrollX = -textWidth;
        }
        Utils.drawText(g, text, scrollX, textY, 68);
        return shouldReset;
    }

    /**
     * Writes everything as one record of the "save" store, in the order loadRecords reads it:
     * eight score and name pairs, the sound and vibration flags, the difficulty, then the saved
     * stage, score and health. The store is deleted first so that it holds only this record, and
     * the delete's exception is ignored when the store does not exist yet. Other failures print a
     * message.
     */
    public final void saveRecords() {
        RecordStore rs;
        try {
            try {
                RecordStore.deleteRecordStore("save");
            } catch (Exception e) {
            }
            rs = RecordStore.openRecordStore("save", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bos);
            for (int i = 0; i < highScores.length; i++) {
                os.writeInt(highScores[i]);
                os.writeUTF(records[i]);
            }

            os.writeBoolean(SoundManager.soundOn);
            os.writeBoolean(SoundManager.vibraOn);
            os.writeInt(difficulty);
            os.writeInt(savedStage);
            os.writeInt(savedScore);
            os.writeInt(savedHealth);
            os.flush();
            os.close();
            bos.flush();
            bos.close();
            byte buffer[] = bos.toByteArray();
            rs.addRecord(buffer, 0, buffer.length);
            rs.closeRecordStore();
            return;
        } catch (Exception e) {
            System.out.println("Error: saving hiscores...");
        }
    }

    /**
     * MIDP calls this when the canvas is shown again. In state 15, the state hideNotify pauses
     * into, it restarts sound 0.
     */
    protected final void showNotify() {
        if (gameState == 15) {
            DanD.playSound(0, -1);
        }
    }

}
