/*
 * The game's jobs, played in MicroEmulator run headless in this JVM: keys go in through
 * GameView.keyPressed and keyReleased as the device delivers them, and the game thread of DanD
 * does the rest. The exit job ends that thread, so the rule tests, named after it, run on the
 * classes alone.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import com.mascotcapsule.micro3d.v3.Vector3D;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run sorted by name, so every check test comes before every job test and each group goes by
 * its two-digit number. They share one running game and its static state, so each job starts from
 * what the previous test left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Key codes that press sends for the left and right soft keys; job01 checks that SoftKeys
     * holds -6 and -7.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Starts the MIDlet DanD inside this JVM. The tests then read and write GameView, DanD and
        // EnemyController statics directly, so they rely on the game's classes being the same ones
        // this test class sees.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DanD"});
        // State 1 is the main menu, the state each job returns to through menu().
        waitFor("main menu", () -> GameView.gameState == 1, 30000);
    }

    /**
     * One full key stroke. The 40 ms after the press and after the release give the game thread
     * time to act on each event before the next one arrives.
     */
    static void press(int key) throws Exception {
        DanD.canvas.keyPressed(key);
        Thread.sleep(40);
        DanD.canvas.keyReleased(key);
        Thread.sleep(40);
    }

    /**
     * Polls every 2 ms and fails the test with "waited for ..." once the deadline passes. A
     * condition that is already true returns at once, even when ms is 0.
     */
    static void waitFor(String what, BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    /**
     * Reads a private field of the running GameView by reflection. Ints come back boxed, so
     * assertEquals(3, get(...)) compares two Integer objects by value.
     */
    static Object get(String name) throws Exception {
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(DanD.canvas);
    }

    /**
     * Writes a private field of the running GameView. A boxed value such as the Integer in
     * set("savedStage", 2) is unboxed into the int field by Field.set.
     */
    static void set(String name, Object value) throws Exception {
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(DanD.canvas, value);
    }

    // back to the main menu between jobs, with the given entry selected
    static void menu(int option) throws Exception {
        // SoftKeys is reset so that a key left over from the previous job does not act in the
        // menu. The state is then forced to the menu, and the 50 ms sleep lets the game thread run
        // in it. Entries used here: 0 play, 1 continue, 2 training, 3 hiscores, 4 options, 5 help,
        // 6 credits, 7 exit.
        SoftKeys.reset();
        GameView.gameState = 1;
        set("selectedIntroOption", option);
        Thread.sleep(50);
    }

    // from the intermission into play, with the fly-through skipped
    static void play(int state) throws Exception {
        // '5' leaves the intermission (state 14) for play in the given state: 2 for a normal
        // stage, 16 for the boss stage. The left soft key then ends the opening fly-through.
        waitFor("intermission", () -> GameView.gameState == 14, 10000);
        press('5');
        waitFor("play", () -> GameView.gameState == state, 2000);
        press(LEFT_SOFT);
        waitFor("fly-through skipped", () -> !getBool("pathActive"), 2000);
    }

    /**
     * Turns the checked reflection exceptions into unchecked ones, so it can be called inside the
     * BooleanSupplier lambdas given to waitFor.
     */
    static boolean getBool(String name) {
        try {
            return (Boolean) get(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // holds a direction key for about one block's length
    static void step(int key, int dz) throws Exception {
        // Holds the key until the player has moved |dz| along Z or 500 ms have passed, whichever
        // comes first. The key sets the direction; only the size of dz is used. The 150 ms after
        // the release come before the next step.
        int z = EnemyController.posZ;
        DanD.canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 500;
        while (Math.abs(EnemyController.posZ - z) < Math.abs(dz) && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        DanD.canvas.keyReleased(key);
        Thread.sleep(150);
    }

    static void walkToResults(int dz) throws Exception {
        // Takes at most 30 steps. A step is taken only while player.stage is -1; otherwise the
        // loop waits 100 ms. It stops early once the results screen, state 5, is up.
        for (int i = 0; i < 30 && GameView.gameState != 5; i++) {
            if (GameView.player.stage == -1) {
                step('2', dz);
            } else {
                Thread.sleep(100);
            }
        }
        waitFor("results", () -> GameView.gameState == 5, 10000);
    }

    @Test
    public void job01_startShowsTheMainMenuWithTheTexts() {
        assertEquals(1, GameView.gameState);
        assertEquals("PLAY", DanD.menuItems[0]);
        assertEquals(-6, SoftKeys.keyLeftCode);
        assertEquals(-7, SoftKeys.keyUpCode);
    }

    @Test
    public void job02_menuNavigationWrapsAndOpensTheHiscores() throws Exception {
        // From entry 0, '2' wraps round to the last entry. Four '8' presses then go last, 0, 1, 2,
        // 3.
        menu(0);
        press('2');
        assertEquals(DanD.menuItems.length - 1, get("selectedIntroOption"));
        press('8');
        press('8');
        press('8');
        press('8');
        assertEquals(3, get("selectedIntroOption"));
        press('5');
        waitFor("hiscores", () -> GameView.gameState == 6, 1000);
        press(RIGHT_SOFT);
        waitFor("menu", () -> GameView.gameState == 1, 1000);
    }

    @Test
    public void job03_aLevelIsWalkedToTheGoalTalliedSavedAndTheNextOneLoads() throws Exception {
        menu(0);
        press('5');
        waitFor("intermission", () -> GameView.gameState == 14, 10000);
        // Play starts at stage 0, whose level has 8 blocks.
        assertEquals(0, GameView.stage);
        assertEquals(8, GameView.blocks.length);
        press('5');
        waitFor("play", () -> GameView.gameState == 2, 2000);
        assertTrue("the level opens with its fly-through", getBool("pathActive"));
        // Waiting for pathIndex 1 shows that the fly-through moves along its points before it is
        // skipped.
        waitFor("the fly-through's second point", () -> GameView.pathIndex == 1, 5000);
        press(LEFT_SOFT);
        waitFor("fly-through skipped", () -> !getBool("pathActive"), 2000);
        // The lives count must be the same after the walk, so the goal is reached without a fall.
        int lives = EnemyController.pendingCount;
        walkToResults(-60);
        assertEquals(lives, EnemyController.pendingCount);
        assertEquals(25, GameView.score);
        // The right soft key finishes the tally and the left one goes on. The next intermission is
        // for stage 1, and its fly-through point is back at the first of pathCoords.
        press(RIGHT_SOFT);
        waitFor("tally done", () -> GameView.placementDone, 1000);
        press(LEFT_SOFT);
        waitFor("next intermission", () -> GameView.gameState == 14, 10000);
        assertEquals(1, GameView.stage);
        Vector3D point = (Vector3D) get("pathPoint");
        assertArrayEquals("the next fly-through starts at its first point",
                new int[] {GameView.pathCoords[0], GameView.pathCoords[1], GameView.pathCoords[2]},
                new int[] {point.x, point.y, point.z});
        set("savedStage", -1);
        // savedStage is cleared in memory and then read back from the record store, so the assert
        // passes only if the results screen saved stage 0.
        DanD.canvas.loadRecords();
        assertEquals("the results saved the stage", 0, get("savedStage"));
    }

    @Test
    public void job04_theBossStageEndsInTheResultsAndTheNameEntry() throws Exception {
        set("savedStage", 13);
        // With a saved stage of 13, continue (entry 1) loads stage 14, which is played in state
        // 16. The same saved-plus-one rule is checked in job06.
        menu(1);
        press('5');
        play(16);
        assertEquals(14, GameView.stage);
        GameView.cameraRotation = 0;
        walkToResults(60);
        // Two right soft presses get through the results. After this stage the game goes to name
        // entry, state 8, rather than to an intermission.
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor("name entry after the last stage", () -> GameView.gameState == 8, 10000);
    }

    @Test
    public void job05_aFallCostsALifeAndTheLastOneEndsInTheHiscores() throws Exception {
        menu(0);
        press('5');
        play(2);
        int lives = EnemyController.pendingCount;
        DanD.canvas.keyPressed('8');
        // The key is held until one life is gone, then released.
        waitFor("a fall", () -> EnemyController.pendingCount == lives - 1, 5000);
        DanD.canvas.keyReleased('8');
        // With one life left and a total of 1000000, the next fall ends the game with a score that
        // takes a hiscore slot, so name entry follows.
        EnemyController.pendingCount = 1;
        GameView.totalScore = 1000000;
        DanD.canvas.keyPressed('8');
        waitFor("name entry", () -> GameView.gameState == 8, 5000);
        DanD.canvas.keyReleased('8');
        int slot = GameView.selectedSlot;
        // Fire adds the character under the cursor, so the name is one character long. The right
        // soft key stores it in the slot the score took and returns to the menu.
        press('5');
        String name = DanD.canvas.textInput.getText();
        assertEquals(1, name.length());
        press(RIGHT_SOFT);
        waitFor("menu", () -> GameView.gameState == 1, 1000);
        assertEquals(name, GameView.records[slot]);
        assertEquals(1000000, GameView.highScores[slot]);
    }

    @Test
    public void job06_aSavedGameLoadsTheStageAfterTheSavedOne() throws Exception {
        set("savedStage", 2);
        // Saved stage 2 continues at stage 3, whose level has 10 blocks.
        menu(1);
        press('5');
        waitFor("intermission", () -> GameView.gameState == 14, 10000);
        assertEquals(3, GameView.stage);
        assertEquals(10, GameView.blocks.length);
    }

    @Test
    public void job07_trainingLaysOutItsCourse() throws Exception {
        menu(2);
        press('5');
        waitFor("training", () -> GameView.gameState == 4, 1000);
        // Once the player stands idle with a phase of 0 or more, its Z must equal the first
        // block's.
        waitFor("player standing", () -> GameView.player.idleMode && GameView.phase >= 0, 5000);
        assertEquals(EnemyController.posZ, GameView.blocks[0].getZ());
    }

    @Test
    public void job08_optionsAreKeptInTheRecordStore() throws Exception {
        menu(4);
        press('5');
        waitFor("options", () -> GameView.gameState == 7, 1000);
        boolean sound = SoundManager.soundOn;
        int difficulty = GameView.difficulty;
        // This sequence toggles sound and raises the difficulty by one, which wraps mod 3, so 2
        // becomes 0. Fire returns to the menu.
        press('6');
        press('8');
        press('8');
        press('6');
        press('5');
        waitFor("menu", () -> GameView.gameState == 1, 1000);
        assertEquals(!sound, SoundManager.soundOn);
        assertEquals((difficulty + 1) % 3, GameView.difficulty);
        // After saving, the old values are put back in memory and then reloaded, so the asserts
        // can pass only if the record store holds the new options.
        DanD.canvas.saveRecords();
        SoundManager.soundOn = sound;
        GameView.difficulty = difficulty;
        DanD.canvas.loadRecords();
        assertEquals(!sound, SoundManager.soundOn);
        assertEquals((difficulty + 1) % 3, GameView.difficulty);
    }

    @Test
    public void job09_pauseResumesAndAbandons() throws Exception {
        menu(0);
        press('5');
        play(2);
        // The right soft key toggles between play (2) and pause (15); the left soft key in pause
        // abandons the game to the menu.
        press(RIGHT_SOFT);
        waitFor("pause", () -> GameView.gameState == 15, 1000);
        press(RIGHT_SOFT);
        waitFor("resume", () -> GameView.gameState == 2, 1000);
        press(RIGHT_SOFT);
        waitFor("pause", () -> GameView.gameState == 15, 1000);
        press(LEFT_SOFT);
        waitFor("abandoned to the menu", () -> GameView.gameState == 1, 1000);
    }

    @Test
    public void job10_helpPagesTurnWithinTheirRange() throws Exception {
        menu(5);
        press('5');
        waitFor("help", () -> GameView.gameState == 9, 1000);
        // Right turns to help page 1. Two lefts stop at page 0 and do not go below it.
        press('6');
        assertEquals(1, get("viewMode"));
        press('4');
        press('4');
        assertEquals(0, get("viewMode"));
        press('5');
        waitFor("menu", () -> GameView.gameState == 1, 1000);
    }

    @Test
    public void job11_creditsShowAndLeave() throws Exception {
        menu(6);
        press('5');
        waitFor("credits", () -> GameView.gameState == 3, 1000);
        assertEquals("A GAME BY", DanD.creditLines[0]);
        press('5');
        waitFor("menu", () -> GameView.gameState == 1, 1000);
    }

    @Test
    public void job12_theCheatCodeEnablesTheSkipKey() throws Exception {
        menu(0);
        boolean ready = DanD.ready;
        // Typed at the menu, this code flips DanD.ready and shows state 17.
        for (char c : "733101".toCharArray()) {
            press(c);
        }
        waitFor("title", () -> GameView.gameState == 17, 1000);
        assertEquals(!ready, DanD.ready);
        DanD.ready = true;
        menu(0);
        press('5');
        play(2);
        // With ready set, '#' ends the stage straight into the results, crediting every object of
        // the first prop's kind, which must be at least one.
        press('#');
        waitFor("results", () -> GameView.gameState == 5, 1000);
        int kind = GameView.props[0].kind;
        assertEquals(GameView.objectCounts[kind], GameView.bonusCounts[kind]);
        assertTrue(GameView.bonusCounts[kind] > 0);
        // ready is cleared so that its effect does not carry into later tests.
        DanD.ready = false;
    }

    @Test
    public void job13_exitSavesTheRecords() throws Exception {
        menu(7);
        // A marker score in the last hiscore slot is cleared in memory after exit and read back
        // from the record store, which shows that exit saved it.
        GameView.highScores[7] = 4321;
        press('5');
        waitFor("game thread ends", () -> GameView.exitRequested, 1000);
        GameView.highScores[7] = 0;
        DanD.canvas.loadRecords();
        assertEquals(4321, GameView.highScores[7]);
    }

    @Test
    public void check01_hitBoxOverlapNamesTheWidestGap() {
        // Against this 68 x 68 x 10 box the half sums are (22 + 68) / 2 = 45 on X and Z and (60 +
        // 10) / 2 = 35 on Y. At (40, 20, 0) the gaps are -5, -15 and -45, all at most 0, so 0. At
        // X 100 gapX is 55, so 1. At Z -100 gapZ is 55, so 3.
        HitBox b = new HitBox(0, 0, 0, 68, 68, 10);
        assertEquals(0, HitBox.overlap(new HitBox(40, 20, 0, 22, 22, 60), b));
        assertEquals(1, HitBox.overlap(new HitBox(100, 20, 0, 22, 22, 60), b));
        assertEquals(3, HitBox.overlap(new HitBox(0, 20, -100, 22, 22, 60), b));
        // Here gapY is 100 - 35 = 65, the largest gap, and a is higher, so 2. In the next case
        // gapY is 165, but a is below, so X's gap of 50 - 45 = 5 against Z's -45 gives 1.
        assertEquals(2, HitBox.overlap(new HitBox(0, 100, 0, 22, 22, 60), b));
        // from below the box is reached from a side, never from above
        assertEquals(1, HitBox.overlap(new HitBox(50, -200, 0, 22, 22, 60), b));
    }

    @Test
    public void check02_resourceBundleFallsBackToTheKeyAndTheDefault() {
        // The file is read from the root of the classpath.
        ResourceBundle rb = new ResourceBundle("/res.dat");
        assertEquals("NO_SUCH_KEY", rb.getString("NO_SUCH_KEY"));
        assertEquals("x", rb.getString("NO_SUCH_KEY", "x"));
        assertEquals(7, rb.getInt("NO_SUCH_KEY", 7));
        // PLAY's value does not parse as an int, so the default comes back; ProvColor's value is
        // the decimal text 16777215.
        assertEquals(7, rb.getInt("PLAY", 7));
        assertEquals(16777215, rb.getInt("ProvColor", 0));
    }

    @Test
    public void check03_loadLevelOrdersTheBlocksAndCountsTheProps() {
        DanD.canvas.loadLevel("03");
        // front block 0, then the ice, sticky and checkpoint blocks, then the other front blocks
        assertEquals(9, GameView.blocks.length);
        assertTrue(GameView.blocks[1].flagged);
        assertTrue(GameView.blocks[2].hit);
        assertEquals(0, GameView.blocks[3].finishIndex);
        // a stored quarter of 3 turns the other way: 1 * 1024 + 2048
        assertEquals(3072, GameView.blocks[3].priority);
        assertEquals(-68, GameView.blocks[4].getZ());
        assertEquals(1, GameView.props.length);
        assertEquals(3, GameView.props[0].kind);
        assertEquals(1, GameView.objectCounts[3]);
        // pathCoords holds x, y, z for each point, so its length divided by 3 is the number of
        // points.
        assertEquals(3, GameView.pathCoords.length / 3);
        assertEquals(-8 * 68, GameView.goal.getZ());
    }

    /**
     * Advances the player by the given number of updates, with true, on the test thread; the
     * contact checks below call update(false) once per probe.
     */
    static void settle(int frames) {
        for (int i = 0; i < frames; i++) {
            GameView.player.update(true);
        }
    }

    @Test
    public void check04_thePlayerLandsOnABlockAndAFallCostsALife() {
        DanD.canvas.loadLevel("01");
        GameView.resetScene();
        settle(40);
        assertTrue(GameView.player.idleMode);
        assertEquals(0, GameView.player.primaryIndex);
        int lives = EnemyController.pendingCount = 3;
        // Placed 2000 along Z, the player falls. Within 60 updates the fall costs a life and puts
        // the player back at Z 0.
        GameView.player.setPosition(0, 100, 2000);
        settle(60);
        assertEquals(lives - 1, EnemyController.pendingCount);
        assertEquals("back on the start block", 0, EnemyController.posZ);
    }

    @Test
    public void check05_aStompKillsAndCountsUnderTheKindASideHitKnocksBack() {
        DanD.canvas.loadLevel("01");
        GameView.resetScene();
        settle(40);
        Prop prop = new Prop(new int[] {0, 0, 0, 0, 0, 0}, 2, 1);
        GameView.props = new Prop[] {prop};
        GameView.bonusCounts[2] = 0;
        int hits = 0;
        // Each round puts the kind-2 prop back at the player's height and restores spawnIndex 2,
        // so each update can register a stomp. Each stomp adds one to bonusCounts[2]. The cap of 5
        // ends the loop if the prop never dies.
        while (prop.alive && hits < 5) {
            prop.spawnIndex = 2;
            prop.model.setPosition(0, EnemyController.posY, 0);
            GameView.player.update(false);
            hits++;
        }
        assertFalse(prop.alive);
        assertEquals(hits, GameView.bonusCounts[2]);
        // A kind-1 walker at the same spot with spawnIndex 3 is met from the side instead: it
        // survives and the player's phase becomes 1.
        Prop walker = new Prop(new int[] {0, 0, 0, 0, 0, 0}, 1, 1);
        GameView.props = new Prop[] {walker};
        walker.spawnIndex = 3;
        walker.model.setPosition(0, EnemyController.posY, 0);
        GameView.player.update(false);
        // the player turns to the props and is knocked back
        assertEquals(1, GameView.player.phase);
        assertTrue(walker.alive);
    }

    @Test
    public void check06_aMissileHitCountsUnderThePropsKind() {
        Prop prop = new Prop(new int[] {0, 0, 0, 0, 0, 0}, 3, 1);
        GameView.props = new Prop[] {prop};
        java.util.Arrays.fill(GameView.bonusCounts, 0);
        Missile missile = new Missile();
        // The missile and the prop share one point at the prop's own height, so checkHits finds
        // the hit.
        missile.moveTo(0, prop.posY, 0);
        prop.model.setPosition(0, prop.posY, 0);
        missile.checkHits();
        assertEquals(1, GameView.bonusCounts[3]);
        assertEquals(0, GameView.bonusCounts[2]);
    }

    @Test
    public void check07_aPickupScoresOnceUnderItsType() {
        DanD.canvas.loadLevel("04");
        GameView.resetScene();
        settle(40);
        Pickup pickup = new Pickup(EnemyController.posX, EnemyController.posY, EnemyController.posZ, 5);
        GameView.pickups = new Pickup[] {pickup};
        GameView.score = 0;
        GameView.enemyCounts[5] = 0;
        // Two updates on the same pickup still give one pickup's points and a count of 1, so it is
        // scored only once.
        GameView.player.update(false);
        GameView.player.update(false);
        assertEquals(Pickup.points[5], GameView.score);
        assertEquals(1, GameView.enemyCounts[5]);
        assertTrue(pickup.isCollected());
    }

    @Test
    public void check08_aCollapsingBlockShakesThenSinks() throws Exception {
        Block block = new Block(0, 0, 0, 68, 68, 10, false);
        block.hasShake = true;
        // The first shake starts the shaking but leaves the block at height 0.
        block.shake();
        assertTrue(block.shaking);
        assertEquals(0, block.getY());
        // After the 2050 ms sleep, repeated shake calls sink the block to -2000 and end the
        // shaking; the 400 calls cap the loop.
        Thread.sleep(2050);
        block.shake();
        for (int i = 0; i < 400 && block.shaking; i++) {
            block.shake();
        }
        assertEquals(-2000, block.getY());
        assertFalse(block.shaking);
    }

    @Test
    public void check09_walkersKeepToTheirLegsAndStopOnTheWaypoints() {
        // a leg straight on is walked on without a turn
        Prop walker = new Prop(new int[] {0, 0, 0, 0, 0, 100, 0, 0, 200}, 1, 4);
        // Waypoints are x, y, z triples: (0,0,0), (0,0,100) and (0,0,200) all lie along Z, so the
        // walker reaches 150 with its heading still 0.
        for (int i = 0; i < 100 && walker.posZ < 150; i++) {
            walker.update();
        }
        assertTrue(walker.posZ >= 150);
        assertEquals(0, walker.heading);
        // a dead walker sinks and stops on its waypoint's axis
        Prop dead = new Prop(new int[] {0, 0, 0, 0, 0, 100}, 1, 4);
        dead.alive = false;
        for (int i = 0; i < 100; i++) {
            dead.update();
        }
        // Although it is dead from the start, the walker ends on Z 100, its next waypoint.
        assertEquals(100, dead.posZ);
        // a lift whose leg differs on two axes walks one, then the other
        SceneActor lift = new SceneActor(new int[] {0, 0, 0, 100, 0, 100}, 68, 68, 10);
        lift.moving = true;
        for (int i = 0; i < 50; i++) {
            // Within 50 updates the lift covers both 100-unit moves, one axis after the other.
            lift.updatePath();
        }
        assertEquals(100, lift.getX());
        assertEquals(100, lift.getZ());
    }

    @Test
    public void check10_theBossSweepsToTheFarBlockBothWays() throws Exception {
        DanD.canvas.loadLevel("dracula");
        // setupBossLevel is private, so it is called by reflection on the running GameView.
        Method setup = GameView.class.getDeclaredMethod("setupBossLevel");
        setup.setAccessible(true);
        setup.invoke(DanD.canvas);
        // back to the menu, so the game thread leaves the boss to this test
        GameView.gameState = 1;
        Thread.sleep(50);
        Carousel guard = (Carousel) GameView.props[0];
        Field phase = Carousel.class.getDeclaredField("phase");
        phase.setAccessible(true);
        // On each trip, the updates spent in phase 2 before phase 3 are counted. The count must be
        // the distance to the last block divided by 15 and rounded up, e.g. 100 gives (100 + 14) /
        // 15 = 7. The heading is 0 on the first trip and 2048, half of a 4096 turn, on the second.
        // The guard then runs on to phase 0 before the next trip.
        for (int trip = 0; trip < 2; trip++) {
            guard.updateLifeTimer();
            int distance = Math.abs(GameView.blocks[GameView.blocks.length - 1].getZ() - guard.posZ);
            int travel = 0;
            while (phase.getInt(guard) != 3 && travel < 1000) {
                if (phase.getInt(guard) == 2) {
                    travel++;
                }
                guard.update();
            }
            assertEquals((distance + 14) / 15, travel);
            assertEquals(trip == 0 ? 0 : 2048, guard.heading);
            while (phase.getInt(guard) != 0) {
                guard.update();
            }
        }
    }
}
