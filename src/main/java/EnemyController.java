/*
 * Drives one keyboard-controlled character each frame. update() either plays the scripted arrival
 * sequence (while stage is 0) or calls updateTargets(), which tests the hit box against props,
 * blocks, scene actors and pickups and sets the contact flags. It then turns key input into pushes
 * on the Motion object, steps it, and copies the result back into posX/posY/posZ and the hit box.
 * render(), renderEffects() and drawHud() read that state to draw the model, its shadow quads and
 * the HUD. Positions, sizeLevel, layout and the transforms are static, so each new instance
 * reinitialises them for every instance.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

/**
 * Personnage pilote par les touches : collisions avec le decor, deplacements,
 * sequence d'arrivee en fin de niveau et rendu du modele, de ses ombres et du
 * HUD.
 */
public final class EnemyController {

    /**
     * Indexed by sizeLevel; render() lowers the model by this amount unless GameView.keepRunning
     * is set.
     */
    public static final int[] heightOffsets = new int[] { 15, 24 };

    // Taille de l'ombre et recul des sommets vers la camera, par niveau de
    // taille.
    public static final int[] shadowSizes = new int[] { 26, 38 };
    /**
     * In renderShadowQuad each vertex is pulled about this many world units toward the camera,
     * because the 4096-length unit vector is multiplied by this value and then divided by 4096.
     */
    public static final int[] pullScales = new int[] { 23, 25 };

    public static Vector3D upVector = new Vector3D(0, 4096, 0);
    public static Vector3D baseOffset = new Vector3D(0, 0, -4096);
    /**
     * 0 or 1, set by setSizeLevel; it selects the hit-box size in the constructor, the figure and
     * action tables in render(), and the shadow and pull sizes.
     */
    public static int sizeLevel = 0;
    /**
     * Read only in the constructor, where it becomes the third setPerspective argument, so a later
     * change takes effect at the next construction.
     */
    public static int perspectiveDepth = 512;
    /**
     * Advanced only by the arrival sequence in update(), toward 1024 and then 2048, and reset to 0
     * at its last step.
     */
    public static int phaseProgress = 0;
    /**
     * Current step, 0 to 7, of the arrival sequence run while stage is 0; step 7 sets it back to
     * 0.
     */
    public static int sequenceStep = 0;
    /**
     * Posture frame of figure 11 during arrival step 5; reset() and step 7 set it back to 0.
     */
    public static int animFrame = 0;
    /**
     * Single frame counter shared by every animation branch in render(); each branch wraps it to 0
     * once it passes the table's frame count.
     */
    private static int poseFrame = 0;
    /**
     * Pitch fed to pitchTrans in render(). It rests at -1024, a quarter turn on the library's
     * 4096-per-turn scale, and drops by 0x20 per frame during phase 1 until it reaches -2048.
     */
    private static int tiltAngle = -1024;

    /**
     * Shared scratch transforms, reallocated by each constructor and rebuilt on every render()
     * call.
     */
    private static FigureLayout layout;
    private static AffineTrans combinedTrans, positionTrans, pitchTrans;
    private static AffineTrans yawTrans, rollTrans, baseScaleTrans;

    /**
     * Size 22x22x60 at sizeLevel 0 and 30x30x76 at sizeLevel 1, fixed when the instance is built.
     */
    public HitBox hitBox;
    public Motion motion;
    /**
     * Built in update() when an approach starts. facingTrans looks toward the props,
     * reverseFacingTrans is the alternate target used when facingSide is 2, and turnTrans holds
     * the camera yaw at that moment as the start of the blend in render().
     */
    public AffineTrans facingTrans;
    public AffineTrans reverseFacingTrans;
    public AffineTrans turnTrans;

    /**
     * Static, so every instance shares one position; the constructor, setPosition, update and the
     * fall handling all write it.
     */
    public static int posX = 0, posY = 0, posZ = 0;
    /**
     * Height gained during the arrival sequence: 10 per frame until it reaches 250.
     */
    public int lift;
    /**
     * -1 in normal play. updateTargets raises it while the character stands on the last block in
     * the listed game states. update() runs the arrival sequence only while it equals 0, and skips
     * updateTargets during that time, so it stays at 0 until step 7 sets it back to -1.
     */
    public int stage;
    public int targetSlot;             // props (GameView.props[]) vers lequel on se dirige

    public int primaryIndex;           // bloc actuellement occupe
    /**
     * True when this frame's contact is a block or actor overlap whose stored state is 1 or 3. It
     * blocks all movement keys and makes update() set the actor drift, or a zero drift on a block.
     */
    public boolean engaged;
    /**
     * -1 outside an approach. updateTargets sets it to 0 on touching a props, and update() moves
     * it to 1 after building the facing transforms, so that setup runs once per approach.
     */
    public int phase;                  // >= 0 : approche d'un props
    private boolean nearTarget;        // sur un bloc rebondissant, assez pres de son centre
    public boolean idleMode = true;    // pose sur un bloc ou un acteur

    public static int lastHitIndex;    // dernier bloc touche
    /**
     * Counts collected pickups whose variant is not 1; cleared when pendingCount reaches zero
     * after a fall.
     */
    public static int otherKills;
    public static int targetIndex;     // dernier bloc de reprise touche

    private int secondaryIndex;        // acteur sur lequel on se trouve
    public boolean armed;              // entraine par un acteur

    public int facingSide;             // 1 = orientation directe, 2 = orientation intermediaire
    /**
     * Raised by variant-1 pickups and lowered on each fall below the level. Reaching zero ends the
     * game in update(), and drawHud shows it.
     */
    public static int pendingCount;

    // Etat d'animation, remis a zero par clearFlags().
    private boolean waiting;
    /**
     * Set by startMotion through startIdleState or startBusyState. render() then plays the air
     * animation, and getActionPending exposes it.
     */
    private boolean actionPending;
    private boolean standing;
    private boolean completed;
    private boolean turning;
    public boolean stepping;

    /**
     * Stores the start coordinates in the shared static position. It picks the hit-box size from
     * the current sizeLevel, so setSizeLevel has to run first. It also rebuilds the static
     * transforms and layout used by every instance.
     */
    public EnemyController(int petitX, int grandY, int ptImg) {
        engaged = true;
        armed = true;
        // -1 in these fields means no approach, no arrival sequence, no target props and no block
        // or actor under the character.
        phase = -1;
        stage = -1;
        targetSlot = -1;
        primaryIndex = -1;
        secondaryIndex = -1;
        lift = 0;
        posX = petitX;
        posY = grandY;
        posZ = ptImg;
        switch (sizeLevel) {
        case 0:
            hitBox = new HitBox(posX, posY, posZ, 22, 22, 60);
            break;
        case 1:
            hitBox = new HitBox(posX, posY, posZ, 30, 30, 76);
            break;
        }
        motion = new Motion(posX, posY, posZ);
        standing = true;
        completed = false;
        actionPending = false;
        turning = false;
        // Overrides the field initializer, so a new character starts unsupported until
        // updateTargets finds a block or actor under it.
        idleMode = false;

        pitchTrans = new AffineTrans();
        yawTrans = new AffineTrans();
        rollTrans = new AffineTrans();
        combinedTrans = new AffineTrans();
        positionTrans = new AffineTrans();
        baseScaleTrans = new AffineTrans();

        facingTrans = new AffineTrans();
        reverseFacingTrans = new AffineTrans();
        turnTrans = new AffineTrans();

        baseScaleTrans.setIdentity();
        // 3072 out of the 4096 fixed-point unit scales the model uniformly to three quarters on
        // each axis.
        baseScaleTrans.m11 = baseScaleTrans.m22 = baseScaleTrans.m00 = 3072;

        layout = new FigureLayout();
        // Projection centred on the middle of the screen, using perspectiveDepth as the third
        // perspective parameter.
        layout.setPerspective(1, 4096, perspectiveDepth);
        layout.setCenter(GameView.screenWidth / 2, GameView.screenHeight / 2);
    }

    /**
     * Teste la hit-box contre les props, les blocs, les acteurs et les
     * objets a ramasser, et met a jour l'etat de contact.
     */
    public final void updateTargets() {
        // These contact flags are rebuilt from scratch on each call. primaryIndex and
        // secondaryIndex keep their last values.
        nearTarget = false;
        lastHitIndex = -1;
        armed = false;
        idleMode = false;
        engaged = false;

        // 1) props - seulement hors approche.
        if (phase == -1) {
            for (int i = 0; i < GameView.props.length; i++) {
                if (GameView.props[i].alive) {
                    // An overlap result of 0 means the boxes touch. Any other result is stored on
                    // the object, so on the next contact its stored value tells how the contact
                    // began.
                    int state = HitBox.overlap(hitBox,
                            GameView.props[i].model);
                    if (state == 0) {
                        // Any stored state other than 2 starts an approach. The early return skips
                        // the block, actor and pickup tests, so the cleared flags stay false for
                        // this frame.
                        if (GameView.props[i].spawnIndex != 2) {
                            phase = 0;
                            turning = true;
                            targetSlot = i;
                            return; // on se dirige vers ce props, rien d'autre ne compte
                        }
                        // The kill is counted in bonusCounts at the props kind, as the loader
                        // counts them.
                        GameView.bonusCounts[GameView.props[i].kind]++;
                        GameView.props[i].updateLifeTimer();
                        motion.stop();
                        startMotion(2);
                    } else {
                        GameView.props[i].spawnIndex = state;
                    }
                }
            }
        }

        // 2) blocs.
        for (int i = 0; i < GameView.blocks.length; i++) {
            // Blocks use the same scheme: state2 keeps the last non-zero overlap result, and that
            // value picks the case below.
            int state = HitBox.overlap(hitBox, GameView.blocks[i].hitBox);
            if (state == 0) {
                switch (GameView.blocks[i].state2) {
                case 1:
                case 3:
                    engaged = true;
                    // A side contact normally just sets engaged. If the block currently stood on
                    // is at the same Y and still shaking, the character is moving across to a
                    // neighbouring block instead: it becomes idle on block i, which takes over the
                    // shake flag.
                    if (primaryIndex >= 0
                            && GameView.blocks[primaryIndex].getY() == GameView.blocks[i]
                                    .getY()
                            && GameView.blocks[primaryIndex].hasShake) {
                        engaged = false;
                        idleMode = true;
                        GameView.blocks[primaryIndex].hasShake = false;
                        primaryIndex = i;
                        GameView.blocks[i].hasShake = true;
                        if (GameView.blocks[i].isFinished()) {
                            // A finished block becomes the respawn point used after a fall.
                            targetIndex = i;
                        }
                        lastHitIndex = i;
                        if (GameView.blocks[i].flagged
                                && hitBox.depthOf(GameView.blocks[i].hitBox) <= 0x908) {
                            nearTarget = true;
                        }
                        // dernier bloc : on fait monter le compteur de stage.
                        if (i == GameView.blocks.length - 1
                                && (GameView.gameState == 2 || GameView.gameState == 16 || (GameView.gameState == 4 && GameView.phase == 6))) {
                            stage++;
                        }
                    }
                    break;
                // State 2 means standing on top: this block becomes primaryIndex and the character
                // is idle there.
                case 2:
                    primaryIndex = i;
                    idleMode = true;
                    GameView.blocks[i].hasShake = true;
                    if (GameView.blocks[i].isFinished()) {
                        targetIndex = i;
                    }
                    lastHitIndex = i;
                    if (GameView.blocks[i].flagged
                            && hitBox.depthOf(GameView.blocks[i].hitBox) <= 0x908) {
                        nearTarget = true;
                    }
                    if (i == GameView.blocks.length - 1
                            && (GameView.gameState == 2 || GameView.gameState == 16 || (GameView.gameState == 4 && GameView.phase == 6))) {
                        stage++;
                    }
                    break;
                }
            } else {
                // Without overlap the result is saved for the next contact and the shake flag is
                // cleared.
                GameView.blocks[i].state2 = state;
                GameView.blocks[i].hasShake = false;
            }
        }

        // 3) acteurs.
        for (int i = 0; i < GameView.sceneActors.length; i++) {
            int state = HitBox.overlap(hitBox, GameView.sceneActors[i].hitBox);
            if (state == 0) {
                switch (GameView.sceneActors[i].state2) {
                case 1:
                case 3:
                    // A side contact with an actor makes the character be carried by it. update()
                    // turns the actor's direction times speed into the motion drift.
                    armed = true;
                    engaged = true;
                    secondaryIndex = i;
                    break;
                case 2:
                    secondaryIndex = i;
                    idleMode = true;
                    // Standing on an actor makes it idle support and marks the actor with logging.
                    GameView.sceneActors[i].logging = true;
                    break;
                }
            } else {
                GameView.sceneActors[i].state2 = state;
                GameView.sceneActors[i].logging = false;
            }
        }

        // 4) objets a ramasser - seulement hors approche.
        if (phase == -1) {
            // Each uncollected pickup is taken once. Its variant indexes both enemyCounts and
            // Pickup.points, so the score grows by that variant's points.
            for (int i = 0; i < GameView.pickups.length; i++) {
                if (!GameView.pickups[i].isCollected()
                        && HitBox.overlap(hitBox, GameView.pickups[i].hitBox) == 0) {
                    GameView.pickups[i].collect();
                    if (GameView.pickups[i].variant == 1) {
                        // Only type 1 pickups raise pendingCount. Every pickup type indexes
                        // enemyCounts and Pickup.points.
                        pendingCount++;
                    } else {
                        otherKills++;
                    }
                    GameView.enemyCounts[GameView.pickups[i].variant]++;
                    GameView.score += Pickup.points[GameView.pickups[i].variant];
                }
            }
        }
    }

    /**
     * Dessine l'ombre du personnage sur la face d'une hit-box, les sommets
     * etant tires vers la camera.
     */
    private void renderShadowQuad(HitBox box, Graphics3D g, int[] ptImg,
            int[] screenBounds) {
        // Four texture coordinate pairs, one per quad vertex, shared as the three texture arrays
        // passed to renderPrimitives.
        int[] texTable = new int[8];
        int absDiffX = shadowSizes[sizeLevel] / 2;
        int absDiffY = shadowSizes[sizeLevel] / 2;
        Effect3D ef3 = new Effect3D();
        ef3.setShadingType(0);
        ef3.setTransparency(true);
        int command = 67121200;

        // ptImg holds four x,y,z vertices (12 ints), read only after box.intersects succeeds for
        // this box.
        if (box.intersects(screenBounds, ptImg)) {
            // Each vertex offset inside the shadow square, which is 2*half wide, is mapped onto
            // 0..64 texels. With sizeLevel 0, half is 13, so a vertex 13 units past bounds[0]
            // gives 13*64/13/2 = 32, the texture middle.
            texTable[0] = texTable[6] = (ptImg[0] - screenBounds[0]) * 64
                    / absDiffX / 2;
            texTable[1] = texTable[3] = (ptImg[2] - screenBounds[1]) * 64
                    / absDiffY / 2;
            texTable[2] = texTable[4] = (ptImg[6] - screenBounds[0]) * 64
                    / absDiffX / 2;
            texTable[5] = texTable[7] = (ptImg[8] - screenBounds[1]) * 64
                    / absDiffY / 2;

            Vector3D shadowVec = new Vector3D();
            // Each vertex is moved along its unit direction to the camera so the quad is drawn
            // just in front of the surface below. With pullScales 23, the 4096-length unit vector
            // times 23 divided by 4096 gives about 23 units.
            for (int i = 0; i < ptImg.length; i += 3) {
                shadowVec.x = GameView.cameraPos.x - ptImg[i];
                shadowVec.y = GameView.cameraPos.y - ptImg[i + 1];
                shadowVec.z = GameView.cameraPos.z - ptImg[i + 2];
                shadowVec.unit();
                shadowVec.x *= pullScales[sizeLevel];
                shadowVec.y *= pullScales[sizeLevel];
                shadowVec.z *= pullScales[sizeLevel];
                ptImg[i] += shadowVec.x / 4096;
                ptImg[i + 1] += shadowVec.y / 4096;
                ptImg[i + 2] += shadowVec.z / 4096;
            }
            g.renderPrimitives(GameAssets.textures[11], 0, 0, layout, ef3,
                    command, 1, ptImg, texTable, texTable, texTable);
        }
    }

    /**
     * True only between startBusyState (a mid-air jump) and the next clearFlags.
     */
    public final boolean isWaiting() {
        return waiting;
    }

    public final boolean getActionPending() {
        return actionPending;
    }

    public final boolean isStanding() {
        return standing;
    }

    public final boolean isCompleted() {
        return completed;
    }

    // 0 : saut depuis le sol, 1 : saut en l'air, 2 : saut apres un props.
    private void startMotion(int kind) {
        if (sizeLevel == 0 && kind == 1) {
            return;
        }

        if (kind == 2) {
            motion.push(0, Motion.ATTACK_POSE, 0);
            startIdleState();
            return;
        }

        motion.push(0, Motion.WALK_POSE, 0);

        if (kind == 0) {
            startIdleState();
            return;
        }
        startBusyState();
    }

    // Deplacement vers l'avant selon l'angle de la camera (en degres).
    private void moveForwardByAngle(int targetYaw) {
        // The angle in degrees (0 to 360) is folded into 0..90 for the tables and the signs are
        // restored, so a and b become cos and sin of the full angle. For 120, a = -cos 60 and b =
        // sin 60. The push is (b, 0, a) times the speed, with runSpeed near a bouncing block's
        // centre.
        float a;
        float b;
        if (targetYaw <= 90) {
            a = (float) TrigTable.cosTable[targetYaw];
            b = (float) TrigTable.sinTable[targetYaw];
        } else if (90 < targetYaw && targetYaw <= 180) {
            a = -(float) TrigTable.cosTable[180 - targetYaw];
            b = (float) TrigTable.sinTable[180 - targetYaw];
        } else if (180 < targetYaw && targetYaw <= 270) {
            a = -(float) TrigTable.cosTable[targetYaw - 180];
            b = -(float) TrigTable.sinTable[targetYaw - 180];
        } else {
            a = (float) TrigTable.cosTable[360 - targetYaw];
            b = -(float) TrigTable.sinTable[360 - targetYaw];
        }
        if (nearTarget) {
            motion.push((int) (b * Motion.runSpeed), 0, (int) (a * Motion.runSpeed));
            return;
        }
        motion.push((int) (b * Motion.walkSpeed), 0, (int) (a * Motion.walkSpeed));
    }

    // Meme calcul, dans l'autre sens.
    private void moveBackwardByAngle(int targetYaw) {
        // Same folding as moveForwardByAngle, but the push is negated to (-b, 0, -a).
        float a;
        float b;
        if (targetYaw <= 90) {
            a = (float) TrigTable.cosTable[targetYaw];
            b = (float) TrigTable.sinTable[targetYaw];
        } else if (90 < targetYaw && targetYaw <= 180) {
            a = -(float) TrigTable.cosTable[180 - targetYaw];
            b = (float) TrigTable.sinTable[180 - targetYaw];
        } else if (180 < targetYaw && targetYaw <= 270) {
            a = -(float) TrigTable.cosTable[targetYaw - 180];
            b = -(float) TrigTable.sinTable[targetYaw - 180];
        } else {
            a = (float) TrigTable.cosTable[360 - targetYaw];
            b = -(float) TrigTable.sinTable[360 - targetYaw];
        }
        if (nearTarget) {
            motion.push((int) (-b * Motion.runSpeed), 0, (int) (-a * Motion.runSpeed));
            return;
        }
        motion.push((int) (-b * Motion.walkSpeed), 0, (int) (-a * Motion.walkSpeed));
    }

    /** Place le personnage, son mouvement et sa hit-box. */
    public final void setPosition(int newX, int newY, int newZ) {
        // Keeps the static position, the motion and the hit box in step. Writing only one of them
        // lets the next update() overwrite the others.
        posX = newX;
        posY = newY;
        posZ = newZ;
        motion.setPosition(newX, newY, newZ);
        hitBox.setPosition(newX, newY, newZ);
    }

    /**
     * Runs one frame. Only the arrival sequence runs while stage is 0; otherwise contacts, the
     * approach, drift, input, motion and the fall check run in that order. moveInput gates all key
     * handling.
     */
    public final void update(boolean moveInput) {
        // Sequence d'arrivee sur le dernier bloc.
        if (stage == 0) {
            // The flags are cleared and stepping is set each frame, so render() plays only the
            // step animation during the sequence.
            clearFlags();
            stepping = true;
            switch (sequenceStep) {
            case 0: // centre sur le but et ramene la camera vers 2048
                // X moves 2 units per frame toward the goal in steps 0 to 2.
                if (posX < GameView.goal.getX()) {
                    posX += 2;
                } else if (posX > GameView.goal.getX()) {
                    posX -= 2;
                }
                // The camera turns toward 2048 in shrinking steps: 0x40 outside ±0x40, then 0x20,
                // 0x10 and 8, and the step advances once it is within ±8. From 1900, +64 gives
                // 1964, +64 gives 2028, +16 gives 2044, which is inside 0x7F8..0x808, so the step
                // ends.
                if (GameView.cameraRotation >= 0x7C0
                        && GameView.cameraRotation <= 0x840) {
                    if (GameView.cameraRotation >= 0x7E0
                            && GameView.cameraRotation <= 0x820) {
                        if (GameView.cameraRotation >= 0x7F0
                                && GameView.cameraRotation <= 0x810) {
                            if (GameView.cameraRotation >= 0x7F8
                                    && GameView.cameraRotation <= 0x808) {
                                sequenceStep++;
                            } else {
                                GameView.cameraRotation += (GameView.cameraRotation < 2048 ? 0x8
                                        : -0x8);
                            }
                        } else {
                            GameView.cameraRotation += (GameView.cameraRotation < 2048 ? 0x10
                                    : -0x10);
                        }
                    } else {
                        GameView.cameraRotation += (GameView.cameraRotation < 2048 ? 0x20
                                : -0x20);
                    }
                } else {
                    GameView.cameraRotation += (GameView.cameraRotation < 2048 ? 0x40
                            : -0x40);
                }
                // The character rises 10 per frame, and the goal rises 13 per frame with it, for
                // 25 frames until lift is 250.
                if (lift < 250) {
                    lift += 10;
                    posY += 10;
                    motion.setPosition(posX, posY, posZ);
                    GameView.goal.translate(0, 13, 0);
                }
                break;
            case 1: // fin de la montee
                if (posX < GameView.goal.getX()) {
                    posX += 2;
                } else if (posX > GameView.goal.getX()) {
                    posX -= 2;
                }
                if (lift < 250) {
                    lift += 10;
                    posY += 10;
                    motion.setPosition(posX, posY, posZ);
                    GameView.goal.translate(0, 13, 0);
                } else {
                    sequenceStep++;
                }
                // Raised in steps of 48 and checked before adding, so it can end slightly above
                // 1024 (22 steps give 1056).
                if (phaseProgress < 1024) {
                    phaseProgress += 48;
                }
                break;
            case 2:
                if (posX < GameView.goal.getX()) {
                    posX += 2;
                } else if (posX > GameView.goal.getX()) {
                    posX -= 2;
                }
                if (phaseProgress < 1024) {
                    phaseProgress += 48;
                } else {
                    sequenceStep++;
                }
                // The camera moves one unit closer per frame, down to 20.
                if (GameView.cameraDistance > 20) {
                    GameView.cameraDistance--;
                }
                break;
            case 3: // rapproche la camera
                if (GameView.cameraDistance > 20) {
                    GameView.cameraDistance--;
                } else {
                    sequenceStep++;
                }
                // cameraRange grows by 10 per frame until it is no longer below 512; step 4 waits
                // for that before moving on.
                if (GameView.cameraRange < 512) {
                    GameView.cameraRange += 10;
                }
                break;
            case 4:
                if (phaseProgress < 2048) {
                    phaseProgress += 32;
                }
                if (GameView.cameraRange < 512) {
                    GameView.cameraRange += 10;
                } else {
                    sequenceStep++;
                }
                break;
            case 5: // joue l'animation de la figure 11
                if (phaseProgress < 2048) {
                    phaseProgress += 16;
                }
                // Each frame adds 1/32 of the table length, so figure 11 plays for about 32 frames
                // before the step ends.
                animFrame += GameAssets.actionTables[3].getNumFrames(0) / 32;
                if (animFrame > GameAssets.actionTables[3].getNumFrames(0)) {
                    sequenceStep++;
                }
                GameAssets.figures[11].setPosture(GameAssets.actionTables[3], 0,
                        animFrame);
                break;
            case 6:
                if (phaseProgress < 2048) {
                    phaseProgress += 8;
                }
                if (GameView.cameraRange > 320) {
                    GameView.cameraRange -= 4;
                }
                // The character walks forward 8 per frame until it is 100 beyond the goal's Z, and
                // the step ends once phaseProgress has also reached 2048.
                if (posZ < GameView.goal.getZ() + 100) {
                    posZ += 8;
                }
                if (phaseProgress >= 2048
                        && posZ >= GameView.goal.getZ() + 100) {
                    sequenceStep++;
                }
                break;
            case 7: // fin de la sequence : etat suivant selon le mode de jeu
                // The sequence state is reset before the next game state is chosen: 2 or 16 stop
                // the sound and move to state 5 with fresh timestamps, state 4 returns to 1, and
                // any other state is left unchanged.
                sequenceStep = 0;
                stage = -1;
                phaseProgress = 0;
                animFrame = 0;
                clearFlags();
                switch (GameView.gameState) {
                case 2:
                case 16:
                    DanD.stopSound();
                    GameView.gameState = 5;
                    GameView.lastPlaceTime = System.currentTimeMillis();
                    GameView.lastCameraTime = GameView.lastPlaceTime + 100L;
                    GameView.placementDone = false;
                    hitBox.setPosition(posX, posY, posZ);
                    return;
                case 4:
                    GameView.gameState = 1;
                    hitBox.setPosition(posX, posY, posZ);
                    return;
                default:
                    hitBox.setPosition(posX, posY, posZ);
                    return;
                }
            }
            // Steps that do not finish still sync the hit box to the position changed this frame.
            hitBox.setPosition(posX, posY, posZ);
            return;
        }

        // Must run before the movement code below, which reads the contact flags it rebuilds.
        updateTargets();

        if (phase == 0) {
            // Oriente le personnage vers le props touche.
            Vector3D propsVec = new Vector3D(posX - GameView.props[targetSlot].posX, 0,
                    posZ - GameView.props[targetSlot].posZ);
            Vector3D forwardRef = new Vector3D(0, 0, 4096);
            Vector3D fwVec;
            AffineTrans fwTrans = new AffineTrans();
            fwTrans.rotationY(GameView.cameraRotation + 2048);
            fwVec = fwTrans.transPoint(forwardRef);
            int dot = -fwVec.x * propsVec.x - fwVec.y * propsVec.y - fwVec.z
                    * propsVec.z;
            // The sign of the dot product chooses the target. For one sign the model looks
            // straight at the props (facingSide 1). For the other it uses the sum of the unit
            // backward vector and the forward vector, a direction between them (facingSide 2).
            if (dot < 0) {
                facingTrans.setIdentity();
                facingTrans.lookAt(new Vector3D(0, 0, 0), new Vector3D(
                        propsVec.getX(), 0, -propsVec.getZ()), new Vector3D(0,
                        -1, 0));

                Vector3D backwardVec;
                backwardVec = new Vector3D(-propsVec.x, 0, -propsVec.z);
                backwardVec.unit();
                fwVec.unit();
                backwardVec.x += fwVec.x;
                backwardVec.z += fwVec.z;

                reverseFacingTrans.setIdentity();
                reverseFacingTrans.lookAt(new Vector3D(0, 0, 0), new Vector3D(
                        -backwardVec.x, 0, backwardVec.z), new Vector3D(0, -1,
                        0));

                facingSide = 2;
            } else {
                facingTrans.setIdentity();
                facingTrans.lookAt(new Vector3D(0, 0, 0), new Vector3D(
                        propsVec.getX(), 0, -propsVec.getZ()), new Vector3D(0,
                        -1, 0));
                facingSide = 1;
            }

            turnTrans.setIdentity();
            turnTrans.rotationY(GameView.cameraRotation);
            // Restarts the four-frame facing blend in render().
            GameView.frameCounter = 0;

            // Pushes the character away from the props by 20 horizontally and 20 up. A props
            // straight along -X gives propsVec (4096,0,0) after unit(), so the push is (20, 20,
            // 0).
            propsVec.unit();
            propsVec.x = propsVec.x * 20 / 4096;
            propsVec.z = propsVec.z * 20 / 4096;
            propsVec.y = 20;
            motion.push(propsVec.x, propsVec.y, propsVec.z);

            phase++;
            turning = true;
        }

        if (phase == 1 && tiltAngle > -2048) {
            tiltAngle -= 0x20;
        }

        // Carried by an actor, the motion drifts with the actor's direction times its speed.
        // Against a block the drift is cleared.
        if (engaged) {
            if (armed) {
                motion.setDrift(
                        GameView.sceneActors[secondaryIndex].dirX
                                * GameView.sceneActors[secondaryIndex].speed,
                        GameView.sceneActors[secondaryIndex].dirY
                                * GameView.sceneActors[secondaryIndex].speed,
                        GameView.sceneActors[secondaryIndex].dirZ
                                * GameView.sceneActors[secondaryIndex].speed);
            } else {
                motion.setDrift(0, 0, 0);
            }
        }
        // Support stops the motion and shows the standing pose.
        if (idleMode) {
            motion.stop();
            setStanding();
        }

        // angle de la camera en degres
        int speedDiv = (int) (GameView.cameraRotation / 11.37);
        if (moveInput) {
            // The movement keys have no effect while engaged, and strafing is also disabled during
            // an approach. Each move calls finishAction, which sets the completed flag used for
            // the walk animation.
            if (SoftKeys.down && !engaged) {
                moveBackwardByAngle(speedDiv);
                finishAction();
            }
            if (SoftKeys.up && !engaged) {
                moveForwardByAngle(speedDiv);
                finishAction();
            }
            if (phase == -1) {
                if (SoftKeys.left && !engaged) {
                    strafeLeftByAngle(speedDiv);
                    finishAction();
                }
                if (SoftKeys.right && !engaged) {
                    strafeRightByAngle(speedDiv);
                    finishAction();
                }
            }
            // A jump is allowed only when idle on a block or actor, or when motion.velY is ±1.
            if (SoftKeys.fire && (idleMode || Math.abs(motion.velY) == 1)) {
                startMotion(idleMode ? 0 : 1);
            }
            // Particles are launched only on GameView.stage 14, with the current angle in degrees,
            // and only when none are active.
            if (SoftKeys.rotate && GameView.stage == 14
                    && GameView.particles.isInactive()) {
                GameView.particles.launch(speedDiv);
            }
        }

        // Without support, Motion.floorOffset is pushed on the y axis each frame.
        if (!idleMode) {
            motion.push(0, Motion.floorOffset, 0);
        }

        motion.step();

        // Outside an approach, horizontal velocity is zeroed after each step so it does not carry
        // into the next frame; near a bouncing block's centre motion.bounce(41) runs instead.
        if (phase == -1) {
            if (nearTarget) {
                motion.bounce(41);
            } else {
                motion.velX = 0;
                motion.velZ = 0;
            }
        }

        posX = motion.getX();
        posY = motion.getY();
        posZ = motion.getZ();

        hitBox.setPosition(posX, posY, posZ);

        // Chute hors du niveau : retour au dernier point de reprise.
        if (posY < -256) {
            phase = -1;
            tiltAngle = -1024;
            if (targetIndex == -1) {
                setPosition(GameView.blocks[0].getX(),
                        GameView.blocks[0].getY() + 100,
                        GameView.blocks[0].getZ());
                GameView.setCameraAngle(2048);
            } else {
                setPosition(GameView.blocks[targetIndex].getX(),
                        GameView.blocks[targetIndex].getY() + 100,
                        GameView.blocks[targetIndex].getZ());
                GameView.setCameraAngle(GameView.blocks[targetIndex].priority);
            }
            Pickup.resetAll();
            Block.resetAll();
            Prop.resetAll();
            SceneActor.resetAll();
            if (--pendingCount == 0) {
                otherKills = 0;
                posX = 0;
                posY = 0;
                posZ = 0;
                GameView.cameraDistance = 40;
                GameView.cameraRange = 220;

                GameView.totalScore += GameView.score;

                // insertion dans la table des meilleurs scores
                for (int i = 0; i < GameView.highScores.length; i++) {
                    if (GameView.totalScore >= GameView.highScores[i]) {
                        for (int j = GameView.highScores.length - 1; j > i; j--) {
                            GameView.highScores[j] = GameView.highScores[j - 1];
                            GameView.records[j] = GameView.records[j - 1];
                        }
                        GameView.highScores[i] = GameView.totalScore;
                        GameView.selectedSlot = i;
                        DanD.canvas.showMessageEntry();
                        GameAssets.unloadFinalFigure();
                        GameView.gameState = 8;
                        return;
                    }
                }
                // A total below every entry goes straight to state 1.
                GameAssets.unloadFinalFigure();
                GameView.gameState = 1;
                return;
            }
        }
    }

    /** Dessine le modele du personnage puis sa hit-box. */
    public final void render(Graphics3D g, boolean mask) {
        // The model transform is built as world * translate * yaw * pitch * scale. rollTrans's
        // rotation is overwritten by the product and only serves as storage.
        pitchTrans.setIdentity();
        yawTrans.setIdentity();
        rollTrans.setIdentity();
        combinedTrans.setIdentity();
        positionTrans.setIdentity();
        positionTrans.m03 = posX;
        // When keepRunning is set the model is not drawn and is not lowered by the size offset.
        positionTrans.m13 = posY
                - (GameView.keepRunning ? 0 : heightOffsets[sizeLevel]);
        positionTrans.m23 = posZ;

        pitchTrans.rotationX(tiltAngle);
        yawTrans.rotationY(GameView.cameraRotation + 2048);
        rollTrans.rotationZ(0);

        // During an approach the camera yaw is replaced. For the first four frames each matrix
        // element is blended linearly from turnTrans plus a half turn toward the facing target; at
        // frameCounter 1 that is 3/4 start plus 1/4 target. After that the target is used
        // directly.
        if (phase != -1) {
            if (GameView.frameCounter < 4) {
                AffineTrans blendTrans = new AffineTrans();
                int[] blended = new int[12];
                int[] target = new int[12];

                blendTrans.setRotationY(2048);
                blendTrans.mul(turnTrans, blendTrans);
                blendTrans.get(blended);

                if (facingSide > 1) {
                    reverseFacingTrans.get(target);
                } else {
                    facingTrans.get(target);
                }
                // interpolation sur 4 images vers l'orientation finale
                for (int i = 0; i < 12; i++) {
                    blended[i] *= 4 - GameView.frameCounter;
                    blended[i] += target[i] * GameView.frameCounter;
                    blended[i] /= 4;
                }

                yawTrans.set(blended);
            } else {
                yawTrans.set(facingTrans);
            }
        }

        yawTrans.mul(pitchTrans);
        rollTrans.mul(positionTrans, yawTrans);
        combinedTrans.mul(GameView.worldTrans, rollTrans);
        combinedTrans.mul(baseScaleTrans);
        layout.setAffineTrans(combinedTrans);

        int obj = 0;
        int motIndex = 0;
        int airIndex = 0;
        int stepIndex = 0;

        // Figure and action-table indices for each size: obj is the figure, motIndex the walk and
        // turn table, airIndex the air table, stepIndex the arrival step table.
        if (sizeLevel == 0) {
            obj = 7;
            motIndex = 8;
            airIndex = 9;
            stepIndex = 9;
        } else if (sizeLevel == 1) {
            obj = 6;
            motIndex = 4;
            airIndex = 5;
            stepIndex = 7;
        }

        // These branches run in sequence, so a later match overrides the posture of an earlier one
        // in the same frame. All of them advance the shared poseFrame.
        if (standing) {
            if (sizeLevel == 0) {
                GameAssets.figures[obj].setPosture(
                        GameAssets.actionTables[motIndex], 0, 0);
            } else {
                GameAssets.figures[obj].setPosture(
                        GameAssets.actionTables[motIndex], 0,
                        GameAssets.actionTables[motIndex].getNumFrames(0) / 4);
            }
        }
        if (completed && idleMode) {
            // Walking on support advances 1/5 of the table per frame; in the air, 1/15 of the air
            // table.
            poseFrame += GameAssets.actionTables[motIndex].getNumFrames(0) / 5;
            if (poseFrame > GameAssets.actionTables[motIndex].getNumFrames(0)) {
                poseFrame = 0;
            }
            GameAssets.figures[obj].setPosture(
                    GameAssets.actionTables[motIndex], 0, poseFrame);
        } else if (completed && !idleMode) {
            poseFrame += GameAssets.actionTables[airIndex].getNumFrames(0) / 15;
            if (poseFrame > GameAssets.actionTables[airIndex].getNumFrames(0)) {
                poseFrame = 0;
            }
            GameAssets.figures[obj].setPosture(
                    GameAssets.actionTables[airIndex], 0, poseFrame);
        }
        // A jump or the arrival sequence plays the air table at 1/15 per frame.
        if (actionPending || stage != -1) {
            poseFrame += GameAssets.actionTables[airIndex].getNumFrames(0) / 15;
            if (poseFrame > GameAssets.actionTables[airIndex].getNumFrames(0)) {
                poseFrame = 0;
            }
            GameAssets.figures[obj].setPosture(
                    GameAssets.actionTables[airIndex], 0, poseFrame);
        }
        if (turning) {
            poseFrame += GameAssets.actionTables[motIndex].getNumFrames(0) / 32;
            if (poseFrame > GameAssets.actionTables[motIndex].getNumFrames(0)) {
                poseFrame = 0;
            }
            GameAssets.figures[obj].setPosture(
                    GameAssets.actionTables[motIndex], 0, poseFrame);
        }
        if (stepping) {
            poseFrame += GameAssets.actionTables[stepIndex].getNumFrames(0)
                    / 15;
            if (poseFrame > GameAssets.actionTables[stepIndex].getNumFrames(0)) {
                poseFrame = 0;
            }
            GameAssets.figures[obj].setPosture(
                    GameAssets.actionTables[stepIndex], 0, poseFrame);
        }

        // The hit box is always drawn, using only world and translation, so it has no rotation or
        // scale.
        if (!GameView.keepRunning) {
            g.renderFigure(GameAssets.figures[obj], 0, 0, layout,
                    GameView.effect);
        }

        combinedTrans.mul(GameView.worldTrans, positionTrans);
        layout.setAffineTrans(combinedTrans);
        hitBox.render(g, layout);
    }

    /** Dessine le HUD : score et compteur. */
    public final void drawHud(Graphics3D g, Graphics screen) {
        // Anchor 0 places the image by its top-left corner; y is set so its bottom edge meets the
        // screen bottom.
        screen.drawImage(GameAssets.images[17], 0, GameView.screenHeight
                - GameAssets.images[17].getHeight(), 0);

        // The score is right-aligned 7 pixels from the right edge. Image 1 and pendingCount follow
        // at the bottom left.
        Utils.drawText(screen, GameView.score + "", GameView.screenWidth - 7,
                GameView.screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);

        screen.drawImage(GameAssets.images[1], 5, GameView.screenHeight - 2,
                Graphics.LEFT | Graphics.BOTTOM);
        Utils.drawText(screen, pendingCount + "", 7 + GameAssets.images[1].getWidth(),
                GameView.screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Dessine l'ombre du personnage sur les blocs et les acteurs situes
     * en dessous de lui.
     */
    public final void renderEffects(Graphics3D g) {
        // bounds is a square of side shadowSizes around the hit-box centre, used by
        // renderShadowQuad to compute texture coordinates. pos is reused for every box.
        int[] pos = new int[12];
        int[] bounds = new int[4];
        int halfWidth = shadowSizes[sizeLevel] / 2;
        int halfDepth = shadowSizes[sizeLevel] / 2;
        bounds[0] = hitBox.centerX() - halfWidth;
        bounds[1] = hitBox.centerY() - halfDepth;
        bounds[2] = hitBox.centerX() + halfWidth;
        bounds[3] = hitBox.centerY() + halfDepth;

        // World transform only, so the shadow vertices are given in world coordinates.
        layout.setAffineTrans(GameView.worldTrans);

        for (int i = 0; i < GameView.blocks.length; i++) {
            // A shadow is drawn on each block or actor for which the character's hitBox.depth() is
            // greater.
            if (hitBox.depth() > GameView.blocks[i].hitBox.depth()) {
                renderShadowQuad(GameView.blocks[i].hitBox, g, pos, bounds);
            }
        }

        for (int i = 0; i < GameView.sceneActors.length; i++) {
            if (hitBox.depth() > GameView.sceneActors[i].hitBox.depth()) {
                renderShadowQuad(GameView.sceneActors[i].hitBox, g, pos, bounds);
            }
        }
    }

    /** Remet le personnage sur le premier bloc. */
    public final void reset() {
        // Clears the approach, tilt and arrival stage, then places the character 100 above block
        // 0, or at (0,100,0) when no blocks are loaded.
        tiltAngle = -1024;
        phase = -1;
        stage = -1;
        if (GameView.blocks != null) {
            setPosition(GameView.blocks[0].getX(),
                    GameView.blocks[0].getY() + 100,
                    GameView.blocks[0].getZ());
        } else {
            setPosition(0, 100, 0);
        }
        animFrame = 0;
        GameAssets.figures[11].setPosture(GameAssets.actionTables[3], 0,
                animFrame);
    }

    // Remet a zero tous les drapeaux d'animation.
    public final void clearFlags() {
        // Each animation state is set only through this method followed by one flag, so render()
        // sees at most one of them from these setters.
        stepping = false;
        turning = false;
        standing = false;
        waiting = false;
        actionPending = false;
        completed = false;
    }

    /**
     * Mid-air jump: plays sound 1 and sets both actionPending and waiting.
     */
    private void startBusyState() {
        DanD.playSound(1, 1);
        clearFlags();
        actionPending = true;
        waiting = true;
    }

    /**
     * Ground or props jump: plays sound 1 and sets only actionPending.
     */
    private void startIdleState() {
        DanD.playSound(1, 1);
        clearFlags();
        actionPending = true;
    }

    /**
     * Thresholds the value: below 7 gives 0 and 7 or more gives 1, so 6 gives 0 and 7 gives 1. The
     * hit-box size follows only at the next construction.
     */
    public static final void setSizeLevel(int by) {
        if (by < 7) {
            sizeLevel = 0;
            return;
        }
        sizeLevel = 1;
    }

    private void setStanding() {
        clearFlags();
        standing = true;
    }

    /**
     * Called after each movement key. The step sound plays only when on support, and the completed
     * flag selects the walk or air animation in render().
     */
    public final void finishAction() {
        if (idleMode) {
            DanD.playSound(2, 1);
        }
        clearFlags();
        completed = true;
    }

    // Pas de cote vers la gauche selon l'angle de la camera.
    private void strafeLeftByAngle(int targetYaw) {
        // Same angle folding as moveForwardByAngle. (-a, 0, b) is perpendicular to the forward
        // push (b, 0, a), since -a*b + b*a = 0.
        float a;
        float b;
        if (targetYaw <= 90) {
            a = (float) TrigTable.cosTable[targetYaw];
            b = (float) TrigTable.sinTable[targetYaw];
        } else if (90 < targetYaw && targetYaw <= 180) {
            a = -(float) TrigTable.cosTable[180 - targetYaw];
            b = (float) TrigTable.sinTable[180 - targetYaw];
        } else if (180 < targetYaw && targetYaw <= 270) {
            a = -(float) TrigTable.cosTable[targetYaw - 180];
            b = -(float) TrigTable.sinTable[targetYaw - 180];
        } else {
            a = (float) TrigTable.cosTable[360 - targetYaw];
            b = -(float) TrigTable.sinTable[360 - targetYaw];
        }
        if (nearTarget) {
            motion.push((int) (-a * Motion.runSpeed), 0,
                    (int) (b * Motion.runSpeed));
            return;
        }
        motion.push((int) (-a * Motion.walkSpeed), 0,
                (int) (b * Motion.walkSpeed));
    }

    // Pas de cote vers la droite selon l'angle de la camera.
    private void strafeRightByAngle(int targetYaw) {
        // The opposite perpendicular (a, 0, -b), with runSpeed near a bouncing block's centre and
        // walkSpeed otherwise.
        float a;
        float b;
        if (targetYaw <= 90) {
            a = (float) TrigTable.cosTable[targetYaw];
            b = (float) TrigTable.sinTable[targetYaw];
        } else if (90 < targetYaw && targetYaw <= 180) {
            a = -(float) TrigTable.cosTable[180 - targetYaw];
            b = (float) TrigTable.sinTable[180 - targetYaw];
        } else if (180 < targetYaw && targetYaw <= 270) {
            a = -(float) TrigTable.cosTable[targetYaw - 180];
            b = -(float) TrigTable.sinTable[targetYaw - 180];
        } else {
            a = (float) TrigTable.cosTable[360 - targetYaw];
            b = -(float) TrigTable.sinTable[360 - targetYaw];
        }
        if (nearTarget) {
            motion.push((int) (a * Motion.runSpeed), 0,
                    (int) (-b * Motion.runSpeed));
            return;
        }
        motion.push((int) (a * Motion.walkSpeed), 0,
                (int) (-b * Motion.walkSpeed));
    }

}
