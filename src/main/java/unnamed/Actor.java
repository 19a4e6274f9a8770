package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A placed game object.  Each Actor owns a position, heading, animation,
 * health and a bitmask of behaviours that select which update and draw
 * routines run for it every frame.
 */
public final class Actor {

    // ---- identity ---------------------------------------------
    /** Type definition this actor was created from. */
    public ObjectDef   type;
    /** Identifier of this actor. */
    public int           id = -1;
    /** Current hit points.  0 = dead. */
    public short         hp;
    /** Maximum hit points. */
    public short         maxHp;
    /** Status bitmask. */
    public int           flags;
    /** Phase value set by the pair-motion event handler. */
    public byte          phase;
    /** Registered slot index, or -1 if none. */
    public byte          slot = -1;
    /** Base animation action. */
    private int          action          = 1;
    /** Action of the previous frame — used to detect action changes and reload frames. */
    private int          lastAction      = 0;
    /** Temporary override action. 0 = no override. */
    private int          overrideAction  = 0;
    /** Time in ms before the override action is released. */
    private int          cooldown        = 0;
    /** Blink toggle period in ms (0 = no blink). */
    public int           blinkPeriod     = 0;
    /** Running blink timer in ms. */
    public int           blinkTimer      = 0;
    /** Behaviour bitmask (seeded from the type definition, changed at runtime). */
    public int           behaviors;
    /** Scratch vectors shared by all actors to avoid per-call allocations. */
    public static int[] tmpVecA = new int[3];
    /**
     * Many methods, including ones that call each other, overwrite these buffers; read a result
     * before the next call that may use the same buffer.
     */
    public static int[] tmpVecB = new int[3];
    public static int[] pointBuf = new int[3];
    public static int[] vecBuf = new int[3];
    public static int[] screenPos = new int[3];
    public static int[] screenTarget = new int[3];
    public static int[] boundsBuf = new int[5];
    // ---- transform --------------------------------------------
    /** Facing angle. */
    public int         heading;
    /** {@link #heading} value from the previous frame (for change detection). */
    public int         lastHeading = Integer.MIN_VALUE;
    /** World-space position — index [0]=x, [1]=y, [2]=z. */
    public int[]        pos    = new int[3];
    /** Position at the start of the current frame. */
    public int[]        lastPos = new int[3];
    // ---- animation --------------------------------------------
    /** Sprite frames for every direction of the current animation. */
    public short[][]     frames;
    /** Currently active direction frame index. */
    public byte           frameIndex;
    /** Elapsed animation time within {@link #frameLength}. */
    public int         frameTime;
    /** Total animation duration. */
    public int         frameLength;
    // ---- interaction ------------------------------------------
    /** Interaction progress, 0..1000 scale. */
    public int         progress;
    /** Previous frame's progress. */
    public int         prevProgress;
    /** Secondary progress used by several interactions. */
    public int         subProgress;
    /** Signed rate used by pair-motion and the speed accumulator. */
    public int         velocity;
    /** Cached direction / offset vector. */
    public int[]        vector = new int[5];
    // ---- combat -----------------------------------------------
    /** Shared cooldown (ms) before the next interaction with categories 3..6. */
    public static int globalCooldown = 0;
    /** Shared throttle counter for {@link #walk}. */
    public static int throttle = 2;
    /** Current interaction partner, or null. */
    public Actor         partner;
    /** When true, input events do not start a movement. */
    public boolean       inputLocked = false;
    // ---- path movement ----------------------------------------
    /** Waypoint list.  {@code [i][0..4]} = x, y, z, flags, cumulative length. */
    public int[][]     path;
    /** Travelled distance along the path. */
    public int         pathDistance;
    /** Total path length. */
    public int         pathLength;
    /** Signed movement rate: positive = forward, negative = backward. */
    public int         moveSpeed;
    /** Current mode (0 = none, 1 = sway, 2 = path). */
    public int         mode             = 0;
    /** Current sway offset from {@link #swayBase}. */
    public int         swayOffset       = 0;
    /** Heading captured when swaying starts. */
    public int         swayBase         = 0;
    /** Sway direction flag (true = decreasing). */
    public boolean       swayReverse      = false;

    // ============================================================
    //  Transform
    // ------------------------------------------------------------

    /**
     * Set this actor's position and copy it into {@link #lastPos}.
     * @param p position to set.
     */
    public final void setPosition(int[] p) {
        applyPosition(p);
        GameCanvas.copyVec(lastPos, pos);
    }

    /**
     * Write this actor's world position (mode 0) or screen position
     * (modes 1 and 2) into {@code dst}.
     * @param dst Output vector.
     * @param z   Mode selector.
     */
    public final void fillPosition(int[] dst, int z) {
        switch (z) {
            case 0:
                dst[0] = pos[0];
                dst[1] = pos[1];
                dst[2] = pos[2];
                break;
            case 1:
            case 2:
                // Modes 1 and 2 write only x and y; dst[2] and other modes leave dst untouched.
                dst[0] = StargateGame.pixelX(pos);
                dst[1] = StargateGame.pixelY(pos);
                break;
        }
    }

    /**
     * Set the world position directly.
     * @param p position.
     */
    private void applyPosition(int[] p) {
        setCoords(p[0], p[1], p[2]);
    }

    /**
     * Low-level: copy raw component values into {@link #pos}.
     * @param x x.
     * @param y y.
     * @param z z.
     */
    private void setCoords(int x, int y, int z) {
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
    }

    /**
     * Turn the actor to face the given point.
     * @param d point to face.
     */
    private void facePoint(int[] d) {
        faceTowards(d[0], d[1]);
    }

    /**
     * Turn the actor to face the world point (dx, dy).
     * @param dx x of the point.
     * @param dy y of the point.
     */
    private void faceTowards(int dx, int dy) {
        GameCanvas.toPolar(dx - pos[0], dy - pos[1]);
        setHeading(GameCanvas.lastAngle);
    }

    /**
     * Set the actor's heading, wrapped via {@link GameCanvas#wrapAngle}.
     * @param r angle (any magnitude).
     */
    public final void setHeading(int r) {
        heading = GameCanvas.wrapAngle(r);
    }

    /**
     * Chebyshev distance to another actor (max of |dx|, |dy|).
     * @param other Target actor.
     * @return Distance.
     */
    private int distanceTo(Actor other) {
        return Math.max(
            Math.abs(other.pos[0] - pos[0]),
            Math.abs(other.pos[1] - pos[1]));
    }

    // ============================================================
    //  Animation
    // ------------------------------------------------------------

    /** Select the animation for the current action without advancing time. */
    private void resetAnimation() {
        advanceAnimation(0);
    }

    /**
     * Advance the animation timer by {@code deltaMs} and select the sprite
     * frame matching the current action and heading.
     *
     * <p>When the action changed since the last frame, the frame strip of
     * the new action is loaded and the timer restarts.  Otherwise time
     * advances according to {@link ObjectDef#actionModes} for the action:
     * 0 advances and loops, 1 only wraps, 2 advances and stops at the end.
     * @param deltaMs Frame time delta in ms.
     */
    private void advanceAnimation(int deltaMs) {
        if (getAction() != lastAction) {
            for (int i = 0; i < type.animations.length; i++) {
                int[] entry = type.animations[i];
                if (entry[0] == getAction()) {
                    frames = StargateGame.instance.loadFrames(entry[1]);
                    // If no triple matches the new action, frames, frameTime and frameLength keep
                    // their old values.
                    frameTime = 0;
                    frameLength = entry[2];
                    break;
                }
            }
        } else {
            switch (ObjectDef.actionModes[getAction()]) {
                case 0:
                    frameTime += deltaMs;
                // No break: mode 0 adds the delta and then shares mode 1's wrap into
                // 0..frameLength-1; the wrap and the sprite index both need frameLength above 0.
                case 1:
                    frameTime %= frameLength;
                    break;
                case 2:
                    frameTime = Math.min(frameTime + deltaMs, frameLength - 1);
                    break;
            }
        }

        if (null == frames) {
            return;
        }

        // Relies on lastHeading and lastAction latched at the end of update(); lastHeading
        // starting at Integer.MIN_VALUE forces the first selection.
        if (heading != lastHeading || getAction() != lastAction) {
            // An empty frames array leaves frameIndex unchanged.
            if (frames.length != 0) {
                frameIndex = (byte) GameCanvas.frameFor(heading, frames.length, (0 != (type.frameFlags & 0x8)));
            }
        }
    }

    /**
     * Draw the current sprite frame at the actor's screen position, with
     * an extra tile beneath it for some categories.
     * @param g    Graphics to draw into.
     * @param pass Draw pass; only the type's own pass draws.
     */
    private void drawFrame(Graphics g, byte pass) {
        if (pass != type.drawPass) {
            return;
        }
        if (null == frames) {
            return;
        }
        short[] strip = frames[frameIndex];
        fillPosition(pointBuf, 1);

        switch (type.category) {
            case 0:
            case 25:
                // Tests the base action, not getAction(), so an override does not suppress the
                // tile; otherwise categories 0 and 25 fall through to the tile drawn for 13 and
                // 31.
                if (4 == action) {
                    break;
                }
            case 13:
            case 31:
                StargateGame.instance.drawTile(g, 2344, pointBuf[0],
                        pointBuf[1], pointBuf[1]);
                break;
        }

        // The index frameTime * length / frameLength stays below length while frameTime <
        // frameLength; 150 ms into a 400 ms, 4-frame strip gives index 1.
        StargateGame.instance.drawTile(g, strip[frameTime * strip.length / frameLength],
                pointBuf[0], pointBuf[1], pointBuf[1]);
    }

    /**
     * Return the duration configured for {@code action}, or 0 if the
     * action has no animation.
     * @param action action to look up.
     * @return Duration of the matching animation, or 0.
     */
    public final int lookupValue(int action) {
        for (int i = 0; i < type.animations.length; i++) {
            if (action == type.animations[i][0]) {
                return type.animations[i][2];
            }
        }
        return 0;
    }

    /**
     * Check the move from {@link #lastPos} to {@code pos} for collisions,
     * one step per cell.  On a collision the actor is put back at the last
     * free point.
     * @return true if the move is free, false if it was blocked.
     */
    private boolean tryAdvance() {
        // No move since the frame started, nothing to check.
        if (pos[0] == lastPos[0] && pos[1] == lastPos[1]) {
            return true;
        }
        int pixelDistance = GameCanvas.distance(lastPos[0] - pos[0], lastPos[1] - pos[1]);
        int tilePixels = Math.min(StargateGame.instance.cellWidth, StargateGame.instance.cellHeight);
        // Ceiling division: 100 units with 40-unit cells gives 3 steps, so no cell is skipped.
        int tileSteps = (pixelDistance + tilePixels - 1) / tilePixels;
        // The fallback starts at the frame-start position, so a block on the first step puts the
        // actor back there.
        GameCanvas.copyVec(vecBuf, lastPos);
        for (int stepIndex = 1; stepIndex <= tileSteps; stepIndex++) {
            GameCanvas.lerpVec(pointBuf, lastPos, pos, 0, tileSteps, stepIndex);
            if (null != StargateGame.instance.queryCollision(pointBuf[0], pointBuf[1], type.radius, true, true, this, -1, 2)) {
                applyPosition(vecBuf);
                setAction(1);
                return false;
            }
            GameCanvas.copyVec(vecBuf, pointBuf);
        }
        return true;
    }

    /** Reset the shared strike throttle. */
    public static void resetThrottle() {
        throttle = 0;
    }

    // ============================================================
    //  AI / interaction
    // ------------------------------------------------------------

    /**
     * Per-frame AI tick: pick an interaction partner among nearby actors,
     * try to strike, and run the current interaction.
     * @param deltaMs Frame time delta in ms.
     */
    private void updateAi(int deltaMs) {
        if (isBlocked(4)) {
            return;
        }
        // A partner is picked only while no interaction runs; the first targetable actor in list
        // order wins, and once progress is above 0 that partner is kept.
        if (0 == progress) {
            partner = null;
            Vector candidates = StargateGame.instance.actors;
            for (int i = 0; i < candidates.size(); i++) {
                Actor other = (Actor) candidates.elementAt(i);
                if (isTargetable(other)) {
                    partner = other;
                    break;
                }
            }
            walk(deltaMs);
        }
        if (null != partner) {
            updateInteraction(deltaMs);
        }
        // globalCooldown is static and every actor running updateAi lowers it, so it drains once
        // per such actor per frame.
        globalCooldown = Math.max(0, globalCooldown - deltaMs);
    }

    /**
     * Move towards the current aim direction; while throttled, only count
     * the throttle up.
     * @param deltaMs Frame time delta in ms.
     */
    private void walk(int deltaMs) {
        if (0 == type.speed) {
            return;
        }
        if (StargateGame.instance.isOverlayVisible()) {
            return;
        }
        // After resetThrottle the first two calls only count up and moving resumes on the third;
        // the counter is shared by all actors.
        if (throttle < 2 && !StargateGame.instance.isOverlayVisible()) {
            throttle++;
            return;
        }
        int targetHeading = StargateGame.instance.aimAngle();
        if (Integer.MIN_VALUE == targetHeading || 12 == getAction()) {
            setAction(1);
            return;
        }

        setHeading(targetHeading);
        // speed is a rate per second: speed 200 over a 50 ms frame gives 10; products below 1000
        // truncate to 0.
        int turnProgress = type.speed * deltaMs / 1000;
        if (type.isPlayerCategory() && StargateGame.instance.hasBonusTime()) {
            turnProgress += GameCanvas.toInt(turnProgress * 19660);
        }
        GameCanvas.fromPolar(targetHeading, turnProgress);
        // Applies GameCanvas.offsetX and offsetY straight after fromPolar; no collision check
        // happens here, only later in tryAdvance.
        setCoords(pos[0] + GameCanvas.offsetX, pos[1] + GameCanvas.offsetY, pos[2]);
        setAction(2);
    }

    /**
     * Decide whether {@code other} can be engaged this frame: its category
     * must allow interaction (categories 3..6 only while the shared cooldown
     * is 0) and it must be within {@code 2*myRadius + theirRadius}.
     * @param other Candidate actor.
     * @return true if {@code other} can be engaged.
     */
    private boolean isTargetable(Actor other) {
        if (other.isBlocked(4)) {
            return false;
        }
        switch (other.type.category) {
            case 1:
            case 12:
            case 24:
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                if (0 != globalCooldown) {
                    return false;
                }
                break;
            default:
                return false;
        }
        // Strict test on the Chebyshev distance: radii 10 and 6 engage below 26, not at 26.
        if (distanceTo(other) < 2 * type.radius + other.type.radius) {
            return true;
        }
        return false;
    }

    /** One-shot setup when an interaction begins. */
    private void beginInteraction() {
        switch (partner.type.category) {
            case 1:
                if (2 == getAction()) {
                    setAction(1);
                    return;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                // With behaviour 1 off tryAdvance is not run, so the path moves of the interaction
                // are not collision-checked; endInteraction turns it back on, which also resets
                // lastPos.
                setBehavior(1, false);
                return;
            case 24:
                setAction(11);
                setHeading(partner.pathDirection(0));
                // Flag 1 makes changeHealth ignore damage until endInteraction clears it.
                flags |= 1;
                break;
        }
    }

    /** Finish the current interaction and clear its state. */
    private void endInteraction() {
        switch (partner.type.category) {
            case 6:
                // Counted only when the interaction ends at 0; no break, so category 6 also gets
                // the shared cooldown and behaviour 1 back.
                if (0 == progress) {
                    StargateGame.instance.specialKills++;
                }
            case 3:
            case 4:
            case 5:
                // A completed interaction blocks categories 3..6 for every actor for 2000 ms; one
                // that fell back to 0 does not.
                globalCooldown = (0 == progress) ? 0 : 2000;
                setBehavior(1, true);
                break;
            case 24:
                setAction(1);
                flags &= ~1;
                break;
        }
        progress = 0;
        subProgress = 0;
        partner = null;
    }

    /**
     * Per-frame interaction: advance progress, apply its effect on this
     * actor and the partner, and end the interaction when it completes or
     * drops back to 0.
     * @param deltaMs Frame time delta in ms.
     */
    private void updateInteraction(int deltaMs) {
        // Latched before advancing: the 0 to positive change starts the interaction, and
        // categories 1 and 3 finish one frame after progress reaches 1000.
        prevProgress = progress;
        // Once progress is 1000 it is frozen; no further advance runs.
        if (1000 != progress) {
            advanceInteraction(deltaMs);
            // Clamped so the begin and end tests only see values in 0..1000.
            progress = Math.max(0, Math.min(1000, progress));
            if (progress > 0 && prevProgress == 0) {
                beginInteraction();
            }
        }
        switch (partner.type.category) {
            case 1:
                if (1000 == prevProgress) {
                    int[] startPos = partner.pos;
                    if (0 == subProgress) {
                        GameCanvas.subVec(vector, startPos, pos);
                        // Snaps the push to the dominant axis; ties go to y.
                        if (Math.abs(vector[0]) > Math.abs(vector[1])) {
                            vector[0] = GameCanvas.sideOf(vector[0]);
                            vector[1] = 0;
                        } else {
                            vector[0] = 0;
                            vector[1] = GameCanvas.sideOf(vector[1]);
                        }
                        setHeading(GameCanvas.vecAngle(vector));
                        // Push the other way when the partner's next cell is blocked.
                        if (null != StargateGame.instance.queryCollision(startPos[0] + vector[0] * 65536, startPos[1] + vector[1] * 65536, partner.type.radius, true, true, partner, -1, 2)) {
                            vector[0] = -vector[0];
                            vector[1] = -vector[1];
                            velocity = -1;
                        } else {
                            velocity = 1;
                        }
                        // pushActor moves by vector * deltaMs, so a component of 1 becomes 131 per
                        // ms, 5240 over a 40 ms frame.
                        vector[0] *= 131;
                        vector[1] *= 131;
                        setAction(6);
                    }
                    if (subProgress < 500) {
                        subProgress += deltaMs;
                        // The actor leading the push moves first; the trailing one moves only if
                        // the leader's step was free.
                        Actor first = (velocity > 0) ? partner : this;
                        Actor second = (velocity > 0) ? this : partner;
                        pushActor(first, 1, deltaMs);
                        boolean push1Succeeded = false;
                        if (first.tryAdvance()) {
                            push1Succeeded = true;
                            pushActor(second, 1, deltaMs);
                        }
                        // If either actor is blocked, the push ends (subProgress 500) and this
                        // frame's pushes are reversed; || skips this actor's check once the
                        // partner is blocked.
                        if (!partner.tryAdvance() || !tryAdvance()) {
                            subProgress = 500;
                            pushActor(first, -1, deltaMs);
                            if (push1Succeeded) {
                                pushActor(second, -1, deltaMs);
                            }
                        }
                        // Returning here skips the end test below, so a category-1 interaction
                        // stays alive through the whole push until subProgress reaches 500,
                        // although prevProgress is already 1000.
                        return;
                    } else {
                        setAction(1);
                        break;
                    }
                } else {
                    subProgress = 0;
                    break;
                }
            case 3:
                if (progress > 0) {
                    setAction(5);
                    // Passing 600 completes at once; drawInteraction shows progress * 1000 / 600,
                    // so 600 already fills the bar.
                    if (prevProgress > 600) {
                        progress = 1000;
                        setOverrideAction(13);
                    }
                    // Moves this actor, not the partner, onto the partner's path: progress 0..1000
                    // maps to distance 0..pathLength, e.g. progress 250 on a 4000-long path gives
                    // 1000.
                    partner.interpolatePath(progress * partner.pathLength / 1000, pos);
                }
                break;
            case 4:
                if (progress > 0) {
                    setAction(5);
                    if (progress < 400) {
                        setOverrideAction(13);
                    }
                    int shownProgress = progress;
                    // While override 13 plays, progress is pinned at 400 and shown as 0, so this
                    // actor stays at the path start until the override's cooldown runs out; then
                    // progress climbs from 400 to 1000.
                    if (overrideAction == 13) {
                        progress = 400;
                        shownProgress = 0;
                    }
                    partner.interpolatePath(shownProgress * partner.pathLength / 1000, pos);
                }
                break;
            case 5:
                if (progress == 1000) {
                    partner.interpolatePath(partner.pathLength, pos);
                    // Drops the partner's link to this actor; the interaction ends on this same
                    // frame.
                    partner.partner = null;
                    setAction(1);
                }
                break;
            case 6:
                if (progress > 0) {
                    int rotationSpeed = StargateGame.waveScripts[0][StargateGame.instance.currentDifficulty()][StargateGame.instance.waveIndex];
                    if (subProgress >= 500) {
                        rotationSpeed = -rotationSpeed;
                    }
                    int direction = (velocity > 0) ? 1 : -1;
                    // Drift of 600 / rotationSpeed per frame, reversed past 500; rotationSpeed
                    // must not be 0.
                    velocity -= 600 / rotationSpeed;
                    // The clamp keeps the sign velocity had before this frame's drift and limits
                    // it to 600 either way.
                    if (Math.abs(velocity) > 600) {
                        velocity = direction * 600;
                    }
                    // velocity is per second: 600 over 50 ms moves subProgress by 30.
                    subProgress += deltaMs * velocity / 1000;
                    if (subProgress < 0 || subProgress > 1000) {
                        StargateGame.instance.showMessage(StargateGame.instance.getString(113), 6);
                        // Leaving 0..1000 fails: damage is 10 plus 5 per difficulty step (20 at
                        // difficulty 2), and progress 0 ends the interaction below.
                        changeHealth(-10 - StargateGame.instance.currentDifficulty() * 5, false);
                        progress = 0;
                    }
                    partner.interpolatePath(progress * partner.pathLength / 1000, pos);
                }
                break;
            case 12:
                if (1000 == progress) {
                    setOverrideAction(12);
                    partner.die(2000);
                }
                break;
            case 24:
                if (progress > 0) {
                    partner.interpolatePath(progress * partner.pathLength / 1000, pos);
                }
                break;
        }
        boolean done;
        // Categories 1 and 3 finish the frame after progress hits 1000, so their completion step
        // (the push, override 13) runs first; the others finish on the same frame.
        switch (partner.type.category) {
            case 1:
            case 3:
                done = (prevProgress == 1000);
                break;
            default:
                done = (progress == 1000);
                break;
        }
        // && binds tighter than ||: end on completion, or when progress fell back to 0 after being
        // positive.
        if (done || progress == 0 && prevProgress > 0) {
            endInteraction();
        }
    }

    /**
     * Per-frame progress change of the current interaction, depending on
     * the partner's category and the player's input.
     * @param deltaMs Frame time delta in ms.
     */
    private void advanceInteraction(int deltaMs) {
        switch (partner.type.category) {
            case 1:
                // Decays by 200 per second; each frame with a FIRE press adds currentWeapon() * 300.
                progress -= deltaMs * 200 / 1000;
                if (wasPressed(GameCanvas.FIRE)) {
                    progress += StargateGame.instance.currentWeapon() * 300;
                } else {
                    if (StargateGame.instance.isDirectionHeld()) {
                        progress = 0;
                    }
                }
                // The interaction collapses when the partner loses behaviour 1.
                if (!partner.hasBehavior(1)) {
                    progress = 0;
                }
                break;
            case 3:
                progress -= deltaMs * 200 / 1000;
                if (wasPressed(GameCanvas.UP)) {
                    progress += StargateGame.instance.currentWeapon() * 100;
                    // Steps one sprite frame per touch; the overshoot is wrapped by
                    // advanceAnimation, which runs later in the same update().
                    frameTime += frameLength / frames[frameIndex].length;
                }
                break;
            case 4:
                // Starting needs a DOWN press; without it progress at or below 0 stays put.
                if (progress <= 0 && !wasPressed(GameCanvas.DOWN)) {
                    return;
                }
                // Once started, progress rises by deltaMs whether or not input is held, reaching
                // 1000 after 1000 ms.
                progress += deltaMs * 1000 / 1000;
                break;
            case 5:
                if (progress == 0 && wasPressed(GameCanvas.FIRE)) {
                    progress = 1;
                    partner.partner = this;
                    setAction(4);
                    setHeading(partner.pathDirection(0));
                    // Runs the partner's tick with zero elapsed time right after the link is set.
                    partner.update(0);
                }
                if (progress > 0) {
                    // Sets the partner's swing target, read by its updateSpeed: 0x10000 every
                    // frame, the full path length while the facing input is held, half the current
                    // amplitude while the opposite one is.
                    partner.progress = 0x10000;
                    if (partner.isAtEnd()) {
                        progress = 1000;
                        return;
                    }
                    if (isHeld(StargateGame.iconActions[partner.getFacing()]) || wasPressed(StargateGame.iconActions[partner.getFacing()])) {
                        partner.progress = partner.pathLength;
                    }
                    if (isHeld(StargateGame.iconActions[partner.getOppositeFacing()]) || wasPressed(StargateGame.iconActions[partner.getOppositeFacing()])) {
                        partner.progress = partner.subProgress / 2;
                    }
                    int aimHeading = StargateGame.instance.aimAngle();
                    if (Integer.MIN_VALUE != aimHeading) {
                        // Shows the last frame while the aim is within the angle limit of the
                        // heading, otherwise the first.
                        frameTime = (Math.abs(GameCanvas.angleDelta(aimHeading, heading)) < GameCanvas.HALF_PI) ? frameLength - 1 : 0;
                    }
                    return;
                }
                return;
            case 6:
                if (progress == 0 && wasPressed(GameCanvas.FIRE)) {
                    setAction(7);
                    setHeading(partner.pathDirection(0));
                    progress = 1;
                    // A random start drift of 18 either way puts subProgress at 482 or 518.
                    velocity = (GameCanvas.randomInt(100) > 49) ? 18 : -18;
                    subProgress = 500 + velocity;
                }
                if (progress > 0) {
                    int phaseDuration = deltaMs * (GameCanvas.ratio(131072000, partner.pathLength) / 1000);
                    if (type.isPlayerCategory() && StargateGame.instance.hasBonusTime()) {
                        phaseDuration += GameCanvas.mulFixed(phaseDuration, 19660);
                    }
                    progress += GameCanvas.toInt(phaseDuration);
                    if (wasPressed(GameCanvas.LEFT)) {
                        velocity -= 600;
                    }
                    if (wasPressed(GameCanvas.RIGHT)) {
                        velocity += 600;
                        return;
                    }
                    return;
                }
                return;
            case 12:
                if (wasPressed(GameCanvas.FIRE)) {
                    progress = 1000;
                    return;
                }
                progress = 0;
                return;
            case 24:
                if (0 == progress && wasPressed(GameCanvas.FIRE)) {
                    progress = 1;
                }
                if (progress > 0) {
                    int phaseDuration = deltaMs * 1000 * 6 / GameCanvas.toInt(partner.pathLength) / 1000;
                    if (type.isPlayerCategory() && StargateGame.instance.hasBonusTime()) {
                        phaseDuration += GameCanvas.toInt(phaseDuration * 19660);
                    }
                    progress += phaseDuration;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /** Draw the prompt / progress overlay of the current interaction. */
    private void drawInteraction(Graphics g, byte pass) {
        if (pass != 4) {
            return;
        }
        if (null == partner) {
            return;
        }
        switch (partner.type.category) {
            case 1:
            case 3:
                // Categories 1 and 3 still draw on the frame progress first reaches 1000 and hide
                // once prevProgress is 1000 too; the others hide as soon as progress is 1000.
                if (1000 != prevProgress) {
                    break;
                }
            default:
                if (1000 == progress) {
                    return;
                }
                break;
        }
        switch (partner.type.category) {
            case 1:
                drawBar(g, 4, progress, true);
                return;
            case 3:
                drawBar(g, 0, progress * 1000 / 600, true);
                return;
            case 4:
                if (0 == progress) {
                    drawBar(g, 1, 0, true);
                    return;
                }
                break;
            case 5:
                if (progress > 0) {
                    drawBar(g, partner.getFacing(), 0, (!isHeld(StargateGame.iconActions[partner.getFacing()])));
                } else {
                    drawBar(g, 4, 0, true);
                    return;
                }
                return;
            case 6:
                if (0 == progress) {
                    drawBar(g, 4, 0, true);
                    return;
                } else {
                    fillPosition(screenPos, 1);
                    int barX = screenPos[0];
                    int barY = screenPos[1] - 50;
                    boolean blink = StargateGame.instance.blinkOn();
                    // Icon 2 blinks while subProgress is above 500, icon 3 while below.
                    StargateGame.instance.drawIcon(g, barX - 33, barY, 2, blink && subProgress > 500 ? 1 : 0);
                    StargateGame.instance.drawIcon(g, barX + 32, barY, 3, blink && subProgress < 500 ? 1 : 0);
                    barX -= 19;
                    StargateGame.instance.drawSprite(g, 1283, barX, barY);
                    // The marker spans 38 px from the bar's left end: subProgress 500 puts it 19
                    // px right, back at the actor's screen x.
                    int markerX = barX + 38 * subProgress / 1000;
                    StargateGame.instance.drawSprite(g, 1284, markerX, barY);
                    break;
                }
            case 12:
                drawBar(g, 4, 0, true);
                return;
            case 24:
                drawBar(g, 4, 0, true);
                return;
        }
    }

    /**
     * Draw an icon beside the actor and, when {@code amount} is non-zero,
     * a progress bar above it.
     * @param g      Target graphics.
     * @param icon   Icon index.
     * @param amount Progress (0..1000); 0 draws the icon only.
     * @param onLeft When false the icon is drawn in its disabled state.
     */
    private void drawBar(Graphics g, int icon, int amount, boolean onLeft) {
        fillPosition(screenPos, 1);
        int iconX = screenPos[0] + 20;
        int iconY = screenPos[1];
        boolean blinkOn = onLeft ? StargateGame.instance.blinkOn() : false;
        // State 1 blinks, 0 is normal, 2 disabled; only an enabled icon blinks.
        StargateGame.instance.drawIcon(g, iconX, iconY, icon, blinkOn ? 1 : (onLeft ? 0 : 2));
        if (0 == amount) {
            return;
        }
        iconY -= 15;
        StargateGame.instance.drawSprite(g, 1291, iconX - 6, iconY);
        g.setColor(0);
        // Covers the empty part from the bar top: height 40 - 40 * amount / 1000, so 250 leaves 30
        // px covered and 1000 none.
        g.fillRect(iconX - 4, iconY - 40 - 1, 8, 40 - 40 * amount / 1000);
    }

    /**
     * Move an actor by ±{@link #vector} scaled by the frame time.
     * @param a       Actor to push.
     * @param sign    +1 / -1 direction along {@link #vector}.
     * @param deltaMs Frame time delta in ms.
     */
    private void pushActor(Actor a, int sign, int deltaMs) {
        a.pos[0] += sign * vector[0] * deltaMs;
        a.pos[1] += sign * vector[1] * deltaMs;
    }

    // ============================================================
    //  Movement
    // ------------------------------------------------------------

    /** Register this actor as a listener of the map. */
    private void register() {
        StargateGame.instance.map.addListener(this);
    }

    /**
     * Per-frame movement update.  While moving, advance along the path and
     * carry the partner along.  Otherwise look for exactly one actor standing
     * on this actor's footprint and take it as partner.
     * @param deltaMs Frame time delta in ms.
     */
    private void updateMovement(int deltaMs) {
        if (0 != moveSpeed) {
            boolean done = advancePath(deltaMs);
            if (null != partner) {
                // Carries the partner by this frame's displacement, pos minus the frame-start
                // lastPos.
                GameCanvas.subVec(screenPos, pos, lastPos);
                GameCanvas.addVec(screenPos, screenPos, partner.pos);
                partner.applyPosition(screenPos);
            }
            if (done) {
                stopMove();
            }
        } else {
            // Footprint from pos to pos plus footprint cells, top edge raised by 6553.
            boundsBuf[0] = boundsBuf[2] = pos[0];
            boundsBuf[1] = boundsBuf[3] = pos[1];
            boundsBuf[2] += StargateGame.instance.cellWidth * type.footprint[0];
            boundsBuf[3] += StargateGame.instance.cellHeight * type.footprint[1];
            boundsBuf[1] -= 6553;
            Vector movers = StargateGame.instance.collectActors(boundsBuf, id, 1);
            // A partner is taken only when both queries find exactly one actor and that actor is
            // in action 1; otherwise it is dropped.
            if (1 == movers.size() && 1 == StargateGame.instance.collectActors(boundsBuf, id, -1).size()) {
                Actor mover = (Actor) movers.elementAt(0);
                if (1 == mover.getAction()) {
                    if (null == partner) {
                        // The effect fires only when the partner is first attached.
                        StargateGame.instance.queueCommand(200, id, 1, 1, 0);
                    }
                    partner = mover;
                }
            } else {
                partner = null;
            }
        }
        // With frameLength one above pathLength, pathDistance 0..pathLength always maps to a valid
        // sprite: pathLength 999, distance 500 and 4 frames give index 2. This runs after
        // advanceAnimation and overrides its timing.
        frameLength = pathLength + 1;
        frameTime = pathDistance;
    }

    /**
     * Start moving along the path from whichever end the actor stands at,
     * and disable behaviours 1 and 2 of the partner while moving.
     */
    private void startMove() {
        if (0 != moveSpeed) {
            return;
        }
        // A partner not in action 1 is dropped and the move does not start.
        if (null != partner && 1 != partner.getAction()) {
            partner = null;
            return;
        }

        // Moves only from an end, away from it; a position in between is ignored.
        if (pathDistance == 0) {
            moveSpeed = type.speed;
        } else if (pathDistance == pathLength) {
            moveSpeed = -type.speed;
        } else {
            return;
        }

        if (null != partner) {
            // The carried partner's behaviours 1 and 2 stay off for the whole move; stopMove turns
            // them back on.
            partner.setBehavior(1, false);
            partner.setBehavior(2, false);
        }
        StargateGame.instance.map.invalidateCache();
    }

    /** Stop the current move and re-enable the partner's behaviours. */
    private void stopMove() {
        moveSpeed = 0;
        if (null != partner) {
            partner.setBehavior(1, true);
            partner.setBehavior(2, true);
        }
        StargateGame.instance.map.invalidateCache();
    }

    /**
     * Handle a command for a movable actor: 1 starts a move, 10 and 11
     * unlock and lock input.
     * @param code  Command code.
     * @param value Command value.
     * @return true if the command was consumed.
     */
    private boolean handleInput(int code, int value) {
        switch (code) {
            case 1:
                if (inputLocked) {
                    return true;
                }
                // Value 1 only starts a move with a partner that has no partner of its own; code 1
                // is consumed even when no move starts.
                if (1 == value && (null == partner || null != partner.partner)) {
                    return true;
                }
                startMove();
                return true;
            case 10:
                inputLocked = false;
                return true;
            case 11:
                inputLocked = true;
                return true;
        }
        return false;
    }

    /**
     * Stamp this actor's footprint onto the tile map.
     * @param map Tile map to update.
     */
    public final void occupyCells(TileMap map) {
        if (0 != moveSpeed) {
            return;
        }
        // Rounds to the nearest cell: cellWidth 16 and x 23 give column (23 + 8) / 16 = 1.
        int startCol = (pos[0] + map.cellWidth / 2) / map.cellWidth;
        int startRow = (pos[1] + map.cellHeight / 2) / map.cellHeight;
        map.setCells(startCol, startRow, startCol + type.footprint[0], startRow + type.footprint[1], (byte) 0x0);
    }

    /**
     * Per-frame swing update: move {@link #subProgress} towards
     * {@link #progress}, advance the swing phase, compute the swing point
     * via {@link #computeSides} and move the partner there.
     * @param deltaMs Frame time delta in ms.
     */
    private void updateSpeed(int deltaMs) {
        // 0 means no target yet; the default amplitude target is 0x10000.
        if (0 == progress) {
            progress = 0x10000;
        }
        int behavior = 0x18000;
        if (subProgress < progress) {
            // subProgress moves towards progress by currentWeapon() * 52428 per second; the phase
            // rate below is 0x18000 while it rises, 0x10000 otherwise.
            subProgress = Math.min(progress, subProgress + StargateGame.instance.currentWeapon() * 52428 * deltaMs / 1000);
        } else {
            if (subProgress > progress) {
                subProgress = Math.max(progress, subProgress - StargateGame.instance.currentWeapon() * 52428 * deltaMs / 1000);
            }
            behavior = 0x10000;
        }
        // Guards the modulo below; velocity stays within 2 * subProgress either way.
        if (0 != subProgress) {
            velocity += GameCanvas.mulFixed(subProgress, behavior) * deltaMs / 1000;
            velocity %= subProgress * 2;
            // pathDistance becomes the swing offset from the path midpoint, scaled by subProgress
            // / 2.
            pathDistance = GameCanvas.mulFixed(GameCanvas.cosOf(GameCanvas.mulFixed(GameCanvas.PI, GameCanvas.ratio(velocity, subProgress))), subProgress / 2);
        }
        computeSides(vector);
        if (null != partner) {
            // The carried partner hangs at the swing point.
            partner.applyPosition(vector);
        }
    }

    /** Draw a line from the path midpoint to the swing point.  No-op when the vector is zero. */
    private void drawAim(Graphics g, byte pass) {
        if (pass != 1) {
            return;
        }
        if (0 == vector[0] && 0 == vector[1]) {
            return;
        }
        computeMid(pointBuf);
        screenPos[0] = StargateGame.pixelX(pointBuf);
        screenPos[1] = StargateGame.pixelY(pointBuf);
        screenTarget[0] = StargateGame.pixelX(vector);
        screenTarget[1] = StargateGame.pixelY(vector);
        StargateGame.instance.drawSprite(g, 2325, screenPos[0], screenPos[1]);
        g.setColor(type.ropeInfo[1]);
        g.drawLine(screenPos[0], screenPos[1], screenTarget[0], screenTarget[1]);
        StargateGame.instance.drawTile(g, type.ropeInfo[2], screenTarget[0], screenTarget[1], screenTarget[1]);
    }

    /** Compute the path midpoint, raised by the type's height offset. */
    private void computeMid(int[] pos) {
        interpolatePath(pathLength / 2, pos);
        pos[2] += type.ropeInfo[0];
    }

    /**
     * Compute the swing point: from the raised midpoint towards the path
     * point at the current swing offset, at a fixed distance.
     * @param dst Output point.
     */
    private void computeSides(int[] dst) {
        computeMid(tmpVecA);
        interpolatePath(pathLength / 2 + pathDistance, tmpVecB);
        GameCanvas.subVec(dst, tmpVecB, tmpVecA);
        // Places dst at distance ropeInfo[0] * 2 / 3 from the raised midpoint towards the path
        // point; ropeInfo[0] 300 gives 200.
        GameCanvas.lerpVec(dst, tmpVecA, tmpVecB, 0, GameCanvas.vecMagnitude(dst), type.ropeInfo[0] * 2 / 3);
    }

    /** Return 2 or 3 depending on swing direction and path orientation. */
    private int getFacing() {
        // Flips with the swing half (velocity past subProgress) and with path orientation; needs
        // at least two waypoints.
        if ((velocity > subProgress) ^ (path[0][0] < path[1][0])) {
            return 2;
        }
        return 3;
    }

    /** The other of the two values returned by {@link #getFacing}. */
    private int getOppositeFacing() {
        if (3 == getFacing()) {
            return 2;
        }
        return 3;
    }

    /** True when the swing is at full amplitude and past a third of the path. */
    private boolean isAtEnd() {
        if (subProgress == pathLength && pathDistance > pathLength / 3 && velocity > subProgress) {
            return true;
        }
        return false;
    }

    // ============================================================
    //  Shots and commands
    // ------------------------------------------------------------

    /**
     * Face {@code spawnPos}, turn by {@code offset}, play action 8 and spawn
     * a shot as described by {@link ObjectDef#shotInfo}.
     * @param spawnPos point to face.
     * @param offset   heading delta added after facing the point.
     * @return true if a shot was spawned.
     */
    private boolean trySpawn(int[] spawnPos, int offset) {
        // Flag 8 blocks further shots; it is set below when shotInfo[5] is positive.
        if (0 != (flags & 8)) {
            return false;
        }
        facePoint(spawnPos);
        setHeading(GameCanvas.wrapAngle(heading + offset));
        setOverrideAction(8);
        int launchRight = 0;
        int launchUp = 0;
        int ang = Math.abs(GameCanvas.angleOffset(heading));
        // A launch offset applies only to categories 0 and 13 within the angle limit, and for 13
        // it is zero.
        if (0 == type.category || 13 == type.category) {
            if (ang < GameCanvas.HALF_PI) {
                switch (type.category) {
                    case 0:
                        launchRight = -32768;
                        launchUp = -13107;
                        break;
                    case 13:
                        launchRight = 0;
                        launchUp = 0;
                        break;
                }
            }
        }
        int[] p = type.shotInfo;
        GameCanvas.copyVec(screenPos, pos);
        screenPos[0] += launchRight;
        screenPos[2] += launchUp;
        screenPos[2] += p[3];
        StargateGame.instance.spawnShot(p[0], screenPos, heading, id, p[2], p[1]);
        if (p[5] > 0) {
            flags |= 8;
            StargateGame.instance.queueCommand(p[5], id, 6, 8, 0);
        }
        return true;
    }

    /**
     * Command 3: shoot at the actor with the given id.
     * @param turretKindMask Command code; only 3 is handled.
     * @param boardAction    Id of the actor to shoot at.
     * @param port           1 makes the target play action 9.
     * @return true if the target was found.
     */
    private boolean tryInteract(int turretKindMask, int boardAction, int port) {
        if (3 == turretKindMask) {
            Actor turret = StargateGame.instance.findActor(boardAction);
            if (null != turret) {
                if (1 == port) {
                    turret.setOverrideAction(9);
                }
                // The result of trySpawn is ignored; a found target reports true.
                trySpawn(turret.pos, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Apply a command to this actor.  Codes without a case of their own are
     * passed to the behaviour-specific handlers.
     *
     * @param verb  command code.
     * @param A     first operand.
     * @param B     second operand.
     * @return      always true.
     */
    public final boolean dispatchCommand(int verb, int A, int B) {
        switch (verb) {
            case 2:
                blinkPeriod = A;
                blinkTimer = 0;
                return true;
            case 4:
                // A is a percentage of maxHp: 25 with maxHp 80 gives 20; negative A damages,
                // non-zero B plays the hit action.
                changeHealth(A * maxHp / 100, 0 != B);
                return true;
            case 5:
                flags |= A;
                return true;
            case 6:
                flags &= ~A;
                return true;
            case 7:
                // Ignored once flag 4 is set, which die() does.
                if (0 == (flags & 4)) {
                    if (0 == B) {
                        setAction(A);
                    } else {
                        setOverrideAction(A);
                    }
                }
                return true;
            case 8:
                enterMode(2, A, B);
                return true;
            case 9:
                setHeading(A);
                return true;
            case 12:
                ObjectDef library = StargateGame.instance.getUnitType(A);
                if (null != library) {
                    type = library;
                    // Clearing lastAction makes advanceAnimation load the new type's frames; hp
                    // and behaviours keep their values.
                    lastAction = 0;
                }
                return true;
            default:
                // Handlers are tried in order 3, 5, 8; handleInput consumes codes 1, 10 and 11, so
                // with behaviour 3 set, code 1 never reaches handleEvent.
                if (hasBehavior(3) && handleInput(verb, A)) {
                    return true;
                }
                if (hasBehavior(5) && tryInteract(verb, A, B)) {
                    return true;
                }
                if (hasBehavior(8) && handleEvent(verb, A, B)) {
                    return true;
                }
                // Unhandled codes still report true.
                return true;
        }
    }

    // ============================================================
    //  Paths and modes
    // ------------------------------------------------------------

    /**
     * Load a path starting at the current position followed by the
     * waypoints read from the stream.
     * @param in Stream containing the waypoint list.
     * @throws java.io.IOException on read errors.
     */
    public final void load(DataInputStream in) throws IOException {
        // The count is a signed byte, plus one for the start point at the current position;
        // path[0][4] stays 0.
        path = new int[in.readByte() + 1][5];
        int[] p = path[0];
        p[3] = 1;
        p[0] = pos[0];
        p[1] = pos[1];
        p[2] = pos[2];
        for (int i = 1; i < path.length; i++) {
            p = path[i];
            p[3] = in.readByte();
            short x = in.readShort();
            short y = in.readShort();
            p[0] = StargateGame.toFixed(x);
            p[1] = StargateGame.toFixedY(y);
        }
        computePathLengths();
    }

    /** Compute the total path length and the cumulative length at each waypoint. */
    private void computePathLengths() {
        // Also rewinds pathDistance to the start.
        pathLength = 0;
        pathDistance = 0;
        for (int i = 1; i < path.length; i++) {
            GameCanvas.subPoints(screenTarget, path[i], path[i - 1]);
            int segLen = GameCanvas.vecLength(screenTarget);
            pathLength += segLen;
            path[i][4] = pathLength;
        }
    }

    /** True when the path has reached its end (forward) or start (backward). */
    private boolean isPathFinished() {
        if ((moveSpeed < 0 && pathDistance == 0) || (moveSpeed > 0 && pathDistance == pathLength)) {
            return true;
        }
        return false;
    }

    /** Linear-interpolate a position on the path by travelled distance. */
    private void interpolatePath(int dist, int[] dst) {
        for (int i = 1; i < path.length; i++) {
            // A distance past the last cumulative length leaves dst unchanged; a path needs two
            // points for any write.
            if (dist <= path[i][4]) {
                GameCanvas.lerpVec(dst, path[i - 1], path[i], path[i - 1][4], path[i][4], dist);
                return;
            }
        }
    }

    /** Direction of the path segment at a given distance, or Integer.MIN_VALUE past the end. */
    private int pathDirection(int dist) {
        for (int i = 1; i < path.length; i++) {
            if (dist <= path[i][4]) {
                GameCanvas.subPoints(screenPos, path[i], path[i - 1]);
                return GameCanvas.vecAngle(screenPos);
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Advance one step along the path.
     * @param ms Frame time delta in ms.
     * @return true when the end of the path is reached.
     */
    private boolean advancePath(int ms) {
        if (0 == moveSpeed) {
            return false;
        }
        // moveSpeed is per second and the result is clamped to the path: 3000 over 40 ms advances
        // 120.
        pathDistance = Math.max(0, Math.min(pathLength, pathDistance + moveSpeed * ms / 1000));
        interpolatePath(pathDistance, pos);
        return isPathFinished();
    }

    /**
     * Enter a mode without parameters.
     * @param key mode id.
     */
    private void setMode(int key) {
        enterMode(key, 0, 0);
    }

    /**
     * Enter a mode and run its setup.
     * <ul>
     *   <li>mode 1: start swaying.</li>
     *   <li>mode 2: build a direct path to ({@code param1}, {@code param2}).</li>
     * </ul>
     * @param mode   mode id.
     * @param param1 Mode-specific param 1.
     * @param param2 Mode-specific param 2.
     */
    private void enterMode(int mode, int param1, int param2) {
        this.mode = mode;
        switch (this.mode) {
            case 1:
                resetSway();
                return;
            case 2:
                initPath(param1, param2);
                return;
        }
    }

    /**
     * Per-frame mode update: mode 2 follows {@link #path} and drops it at
     * the end, mode 1 sways.
     * @param ms Frame time delta in ms.
     */
    private void updateMode(int ms) {
        switch (mode) {
            case 2:
                if (null != path) {
                    // Set every frame while following, so another base action does not last.
                    setAction(2);
                    if (advancePath(ms)) {
                        setAction(1);
                        // Dropping the path stops further movement while mode stays 2.
                        path = null;
                        return;
                    }
                }
                break;
            case 1:
                updateSway(ms);
                break;
        }
    }

    /**
     * Mode draw hook; only mode 1 draws (its view cone).
     * @param g     Target graphics.
     * @param layer Draw pass.
     */
    private void drawMode(Graphics g, byte layer) {
        switch (mode) {
            case 1:
                drawCone(g, layer);
                break;
        }
    }

    /** Reset sway state. */
    private void resetSway() {
        swayOffset = 0;
        swayReverse = false;
        swayBase = Integer.MIN_VALUE;
    }

    /**
     * Per-frame sway update: swing the heading back and forth around the
     * heading captured at the start, then trigger key action 72 when the
     * player is very close, or within range and inside the view cone.
     * @param ms Frame time delta in ms.
     */
    private void updateSway(int ms) {
        // The Integer.MIN_VALUE sentinel from resetSway defers capturing the base heading to the
        // first update.
        if (Integer.MIN_VALUE == swayBase) {
            swayBase = heading;
        }
        // coneInfo[0] is a rate per ms; the offset bounces between plus and minus coneInfo[1].
        int step = type.coneInfo[0] * ms;
        if (swayReverse) {
            swayOffset -= step;
            if (swayOffset < -type.coneInfo[1]) {
                swayOffset = -type.coneInfo[1];
                swayReverse = false;
            }
        } else {
            swayOffset += step;
            if (swayOffset > type.coneInfo[1]) {
                swayOffset = type.coneInfo[1];
                swayReverse = true;
            }
        }
        setHeading(swayOffset + swayBase);
        Actor player = StargateGame.instance.playerActor;
        GameCanvas.toPolar(
            player.pos[0] - pos[0],
            player.pos[1] - pos[1]);
        // Inside mulFixed(0x28000, the player's radius) the key fires whatever the facing; further
        // out it needs range coneInfo[2] and an angle within coneInfo[3].
        if (GameCanvas.lastDist >= GameCanvas.mulFixed(0x28000, player.type.radius)) {
            if (GameCanvas.lastDist >= type.coneInfo[2]) {
                return;
            }
            if (Math.abs(GameCanvas.angleDelta(heading, GameCanvas.lastAngle)) > type.coneInfo[3]) {
                return;
            }
        }
        // Fires on every frame the condition holds.
        StargateGame.instance.handleKey(false, StargateGame.CAUGHT_KEY);
    }

    /**
     * Draw the view cone as a triangle from the actor to the two edge
     * points at the cone's range.
     * @param g     Target graphics.
     * @param layer Draw pass.
     */
    private void drawCone(Graphics g, byte layer) {
        if (1 != layer) {
            return;
        }

        int originX = StargateGame.pixelX(pos);
        int originY = StargateGame.pixelY(pos);

        tmpVecA[2] = 0;
        pointBuf[2] = 0;

        // Edges at heading plus and minus coneInfo[3] and range coneInfo[2], the same limits
        // updateSway tests.
        int leftAngle = GameCanvas.angleOffset(heading + type.coneInfo[3]);
        int rightAngle = GameCanvas.angleOffset(heading - type.coneInfo[3]);

        GameCanvas.rotateVec(tmpVecA, leftAngle, type.coneInfo[2]);
        GameCanvas.rotateVec(pointBuf, rightAngle, type.coneInfo[2]);

        GameCanvas.addPoints(tmpVecA, tmpVecA, pos);
        GameCanvas.addPoints(pointBuf, pointBuf, pos);

        int leftX = StargateGame.pixelX(tmpVecA);
        int leftY = StargateGame.pixelY(tmpVecA);

        int rightX = StargateGame.pixelX(pointBuf);
        int rightY = StargateGame.pixelY(pointBuf);

        g.setColor(0xFFFF);
        g.drawLine(originX, originY, leftX, leftY);
        g.drawLine(leftX, leftY, rightX, rightY);
        g.drawLine(rightX, rightY, originX, originY);
    }

    /**
     * Build a 2-point path from the current position to (param1, param2),
     * start moving and face the destination.
     * @param param1 destination x (unscaled).
     * @param param2 destination y (unscaled).
     */
    private void initPath(int param1, int param2) {
        int destX = StargateGame.toFixed(param1);
        int destY = StargateGame.toFixedY(param2);
        path = new int[2][5];
        path[0][0] = pos[0];
        path[0][1] = pos[1];
        path[0][2] = pos[2];
        path[0][3] = 1;
        path[1][0] = destX;
        path[1][1] = destY;
        // The destination keeps the current z.
        path[1][2] = pos[2];
        path[1][3] = 1;
        computePathLengths();
        moveSpeed = type.speed;
        setHeading(pathDirection(0));
    }

    // ============================================================
    //  Sliding pair
    // ------------------------------------------------------------

    /**
     * Per-frame slide update: move {@link #subProgress} by
     * {@link #velocity}; when it reaches 0 or 1000 stop, and re-enable
     * behaviour 2 of the player if this actor had disabled it.
     * @param deltaMs Frame time delta in ms.
     */
    private void updateSlide(int deltaMs) {
        if (0 == velocity) {
            return;
        }
        // velocity is 500 per second, so a full slide takes 2000 ms; 40 ms moves 20.
        subProgress += velocity * deltaMs / 1000;
        if (subProgress <= 0 || subProgress >= 1000) {
            subProgress = Math.min(1000, Math.max(0, subProgress));
            velocity = 0;
            phase = 0;

            // A player phase of 0 marks that handleEvent took behaviour 2; only then is it handed
            // back.
            if (0 == StargateGame.instance.playerActor.phase) {
                StargateGame.instance.playerActor.phase = 2;
                StargateGame.instance.playerActor.setBehavior(2, true);
            }
        }
    }

    /**
     * Draw the two halves of the pair, moved apart by the slide progress.
     * While sliding, drawing is clipped to the area computed from the two
     * halves.  Nothing is drawn once fully open.
     * @param g     Target graphics.
     * @param layer Draw pass.
     */
    private void drawPair(Graphics g, byte layer) {
        if (layer != 1) {
            return;
        }
        // Fully open draws nothing; fully closed (0) draws without clipping.
        if (1000 == subProgress) {
            return;
        }

        int[] values = type.slideInfo;
        GameCanvas c = StargateGame.instance;
        short[][] strip = c.loadFrames(values[2]);

        int offsetX = 0;
        int offsetY = 0;

        fillPosition(pointBuf, 1);

        if (0 != subProgress) {
            // The halves move apart by values * subProgress / 1000 each way: values[0] 2000 at 500
            // gives 1000.
            vecBuf[0] = values[0] * subProgress / 1000;
            vecBuf[1] = values[1] * subProgress / 1000;
            vecBuf[2] = 0;

            offsetX = StargateGame.pixelX(vecBuf);
            offsetY = StargateGame.pixelY(vecBuf);

            // The clip area is computed once, while vector[0] is still 0, and reused on later
            // frames.
            if (vector[0] == 0) {
                c.spriteRect(strip[0][0], pointBuf[0], pointBuf[1], vector);
                c.spriteRect(strip[0][1], pointBuf[0], pointBuf[1], boundsBuf);
                GameCanvas.unionRect(vector, boundsBuf);
            }

            GameCanvas.pushClip(g, boundsBuf);
            GameCanvas.narrowClip(g, vector);
        }

        c.drawSprite(g, strip[0][0], pointBuf[0] + offsetX, pointBuf[1] + offsetY);
        c.drawSprite(g, strip[0][1], pointBuf[0] - offsetX, pointBuf[1] - offsetY);

        if (0 != subProgress) {
            GameCanvas.popClip(g, boundsBuf);
        }
    }

    /**
     * Command 1 starts the slide (opening when {@code amount} is 0, closing
     * otherwise); a positive phase disables behaviour 2 of the player.
     * @param key        Command code.
     * @param amount     Slide direction selector.
     * @param phaseValue New phase value.
     * @return {@code true} if handled; {@code false} otherwise.
     */
    private boolean handleEvent(int key, int amount, int phaseValue) {
        switch (key) {
            case 1:
                // Amount 0 opens towards 1000, anything else closes towards 0.
                velocity = (0 == amount) ? 500 : -500;
                phase = (byte) phaseValue;
                if (phase > 0) {
                    StargateGame.instance.playerActor.phase = 0;
                    StargateGame.instance.playerActor.setBehavior(2, false);
                }
                return true;
        }
        return false;
    }

    // ============================================================
    //  Lifecycle
    // ------------------------------------------------------------

    /** Construct an empty Actor. */
    public Actor() {
    }

    /**
     * Construct and initialize in one step.
     * @param type   Type definition.
     * @param id      Actor id.
     */
    public Actor(ObjectDef type, int id) {
        initialize(type, id);
    }

    /**
     * Store the type definition, compute hit points (scaled for vehicle
     * categories), seed flags and behaviours, and run the setup of the
     * enabled behaviours.
     * @param type   Type definition.
     * @param id      Actor id.
     */
    private void initialize(ObjectDef type, int id) {
        this.type = type;
        this.id = id;
        // The cast to short keeps only the low 16 bits of the computed value.
        this.maxHp = (short) (this.type.isVehicleCategory() ? (GameCanvas.toInt(this.type.hitPoints * StargateGame.instance.statFor(0)) + StargateGame.waveScripts[2][StargateGame.instance.currentDifficulty()][StargateGame.instance.waveIndex]) : this.type.hitPoints);
        this.hp = this.maxHp;
        this.flags = this.type.flags;
        // Behaviours come from the type before any setup runs, so the checks below see them.
        this.behaviors = this.type.behaviors;
        if (hasBehavior(0)) {
            // lastAction is 0 and action 1 here, so this loads the first strip.
            resetAnimation();
        }
        if (hasBehavior(3)) {
            register();
        }
        if (hasBehavior(6)) {
            setMode(1);
        }
    }

    /** Forward to {@link GameCanvas#isHeld}. */
    private static boolean isHeld(int f) {
        return StargateGame.instance.isHeld(f);
    }

    /** Forward to {@link GameCanvas#wasPressed}. */
    private static boolean wasPressed(int f) {
        return StargateGame.instance.wasPressed(f);
    }

    // ============================================================
    //  Behaviours / flags / health
    // ------------------------------------------------------------

    /**
     * Query whether a given behaviour bit is set.
     * @param behavior bit index.
     * @return true if the bit is set.
     */
    public final boolean hasBehavior(int behavior) {
        if (0 != (behaviors & (1 << behavior))) {
            return true;
        }
        return false;
    }

    /**
     * Enable or disable a behaviour.  A behaviour can only be enabled if the
     * type definition allows it; enabling behaviour 1 also triggers marker 4
     * and resets {@link #lastPos}.
     * @param behavior bit index.
     * @param on       true to set, false to clear.
     */
    public final void setBehavior(int behavior, boolean on) {
        if (on) {
            // Only bits allowed by the type's behaviors can be set; clearing is unconditional.
            behaviors |= type.behaviors & (1 << behavior);
            if (behavior == 1) {
                StargateGame.instance.triggerMarker(4);
                // Resets the sweep start so tryAdvance does not check the distance moved while
                // behaviour 1 was off.
                GameCanvas.copyVec(lastPos, pos);
            }
        } else {
            behaviors &= ~(1 << behavior);
        }
    }

    /**
     * Test status flags.
     * @param mask Flag mask to test, or -1 to always report blocked.
     * @return true if any bit of the mask is set.
     */
    public final boolean isBlocked(int mask) {
        // -1 reports blocked whatever the flags.
        if (-1 == mask) {
            return true;
        }
        if (0 != (flags & mask)) {
            return true;
        }
        return false;
    }

    /**
     * Apply a signed delta to {@link #hp}.  Positive deltas heal up to
     * {@link #maxHp}.  Negative deltas damage unless flag 1 is set; a
     * lethal hit calls {@link #die} and updates the game's counters.
     * @param delta   health delta.
     * @param animate play the damage action.
     * @return true if {@link #hp} changed.
     */
    public final boolean changeHealth(int delta, boolean animate) {
        short before = hp;
        // Captured before setOverrideAction(10) so the bonus check sees the override that was
        // active before this hit.
        int activeAction = overrideAction;
        if (delta >= 0) {
            hp = (short) Math.min(hp + delta, maxHp);
        } else if (hp > 0 && !isBlocked(1)) {
            if (animate) {
                setOverrideAction(10);
            }
            int adjustedDelta = type.isPlayerCategory() ? GameCanvas.toInt(delta * StargateGame.instance.statFor(1)) : delta;
            if (type.isPlayerCategory() && adjustedDelta < 0) {
                // damageTaken grows by the size of the adjusted damage.
                StargateGame.instance.damageTaken -= adjustedDelta;
            }
            hp = (short) Math.max(0, hp + adjustedDelta);
            if (0 == hp) {
                if (type.isPlayerCategory() && 8 == activeAction && StargateGame.PHASE_PLAYING == StargateGame.nextPhase) {
                    StargateGame.instance.bonusHits++;
                }
                die(2000);
                if (type.isVehicleCategory()) {
                    StargateGame.instance.vehicleKills++;
                }
            }
        }
        if (before != hp) {
            return true;
        }
        return false;
    }

    /** Release this actor's slot.  No-op when {@code slot == -1}. */
    private void releaseSlot() {
        if (-1 != slot) {
            StargateGame.instance.notifyRelease(slot, false, 0, this);
            slot = -1;
        }
    }

    /**
     * Mark the actor dead: HP 0, flags 4 and 2 set, slot released,
     * action 3, two death map spawned, and the actor removed.
     * @param deathSeconds Effect duration in ms.
     */
    private void die(int deathSeconds) {
        hp = 0;
        // Flag 4 stops the AI tick and action commands; the slot is released before removal.
        flags |= 4;
        flags |= 2;
        releaseSlot();
        setAction(3);
        StargateGame.instance.queueCommand(deathSeconds / 2, id, 2, 100, 0);
        StargateGame.instance.queueCommand(deathSeconds, -1, 2, id, 0);
        StargateGame.instance.removeActor(this);
    }

    // ============================================================
    //  Per-frame tick — update + draw
    // ------------------------------------------------------------

    /**
     * Per-frame tick: remember the start position, count down the override
     * action, advance the blink timer, run the update of each enabled
     * behaviour, and latch action and heading for change detection.
     * @param deltaMs Frame time delta in ms.
     */
    public final void update(int deltaMs) {
        // Latching the start position first is what lets tryAdvance and updateMovement measure
        // this frame's displacement as pos minus lastPos.
        GameCanvas.copyVec(lastPos, pos);
        if (cooldown > 0) {
            cooldown = Math.max(0, cooldown - deltaMs);
            if (0 == cooldown) {
                setOverrideAction(0);
            }
        }
        if (0 != blinkPeriod) {
            blinkTimer += deltaMs;
        }
        if (hasBehavior(2)) {
            updateAi(deltaMs);
        }
        // Runs after updateAi, so a step taken by walk this frame is swept from the
        // frame-start position in lastPos and cut back to the last free point if it hits something.
        if (hasBehavior(1)) {
            tryAdvance();
        }
        if (hasBehavior(6) || hasBehavior(7)) {
            updateMode(deltaMs);
        }
        if (hasBehavior(0)) {
            advanceAnimation(deltaMs);
        }
        if (hasBehavior(3)) {
            updateMovement(deltaMs);
        }
        if (hasBehavior(4)) {
            updateSpeed(deltaMs);
        }
        if (hasBehavior(8)) {
            updateSlide(deltaMs);
        }
        // Latched after all updates so the next advanceAnimation compares against this frame's
        // final action and heading.
        lastAction = getAction();
        lastHeading = heading;
    }

    /**
     * Draw this actor for one draw pass.  While blinking, every other
     * period is skipped.
     * @param g      Target graphics.
     * @param target Draw pass.
     */
    public final void draw(Graphics g, byte target) {
        // Hidden during even periods: with period 200, timer 0..199 hides and 200..399 shows.
        if (0 != blinkPeriod && 0 == blinkTimer / blinkPeriod % 2) {
            return;
        }
        if (hasBehavior(0)) {
            drawFrame(g, target);
        }
        if (hasBehavior(2)) {
            drawInteraction(g, target);
        }
        if (hasBehavior(4)) {
            drawAim(g, target);
        }
        if (hasBehavior(8)) {
            drawPair(g, target);
        }
        if (hasBehavior(6) || hasBehavior(7)) {
            drawMode(g, target);
        }
    }

    // ============================================================
    //  Action accessors
    // ------------------------------------------------------------

    /** Return the override action when active, otherwise the base action. */
    public final int getAction() {
        if (0 != overrideAction) {
            return overrideAction;
        }
        return action;
    }

    /** Set the base action. */
    public final void setAction(int action) {
        if (action != this.action) {
            this.action = action;
        }
    }

    /**
     * Set or clear the override action.  A non-zero action starts the
     * cooldown from its animation duration.  The status bits of the old
     * override ({@link ObjectDef#actionFlags}) are cleared and those of the
     * new one set.
     * @param action Override action (0 clears the override).
     */
    private void setOverrideAction(int action) {
        if (action != 0) {
            // At least 1 ms, so an action without animation still overrides for one tick; setting
            // the same override again restarts the cooldown without touching flags.
            cooldown = Math.max(1, lookupValue(action));
        }
        if (action != overrideAction) {
            if (0 != overrideAction) {
                // Swapping overrides clears the old action's flag bits before setting the new
                // ones.
                flags &= ~ObjectDef.actionFlags[overrideAction];
            }
            this.overrideAction = action;
            if (0 != overrideAction) {
                flags |= ObjectDef.actionFlags[overrideAction];
            }
        }
    }

    // ============================================================
    //  Collision tests
    // ------------------------------------------------------------

    /**
     * Test whether this actor's shape overlaps a circle or square of
     * radius {@code otherRadius} at (x, y).  Shape 0 is a circle, shape 1 an
     * axis-aligned square.
     * @param x    Centre x.
     * @param y    Centre y.
     * @param otherRadius Radius of the other shape.
     * @return true on overlap.
     */
    public final boolean collidesWith(int x, int y, int otherRadius) {
        // A radius of 0 or less never collides.
        if (type.radius <= 0) {
            return false;
        }
        switch (type.shape) {
            case 0:
                // Strict: circles that only touch do not collide.
                if (GameCanvas.distance(x - pos[0], y - pos[1]) < type.radius + otherRadius) {
                    return true;
                }
                return false;
            case 1:
                int left = Math.max(pos[0] - type.radius, x - otherRadius);
                int right = Math.min(pos[0] + type.radius, x + otherRadius);
                int top = Math.max(pos[1] - type.radius, y - otherRadius);
                int bottom = Math.min(pos[1] + type.radius, y + otherRadius);
                // Rectangles sharing only an edge do not overlap.
                if (left >= right || top >= bottom) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Test whether this actor's position lies inside a rectangle shrunk by
     * {@code margin} radii on each side.
     * @param inner  Rectangle (left, top, right, bottom).
     * @param margin Inset in multiples of the actor's radius.
     * @return {@code true} if inside.
     */
    public final boolean isInside(int[] inner, int margin) {
        int inset = margin * type.radius;
        // Left and top edges are inclusive, right and bottom exclusive.
        if (pos[0] >= inner[0] + inset && pos[1] >= inner[1] + inset && pos[0] < inner[2] - inset && pos[1] < inner[3] - inset) {
            return true;
        }
        return false;
    }

    /**
     * Test the segment {@code from → to} against this actor's
     * circle, optionally writing the contact point and the contact
     * direction scaled to the radius.
     * @param from    segment start.
     * @param to      segment end.
     * @param contact receives the contact point (may be null if no segment contact is expected).
     * @param normal  receives the contact direction (may be null).
     * @return true on contact; false for a zero-length segment or no contact.
     */
    public final boolean sweepCollide(int[] from, int[] to, int[] contact, int[] normal) {
        if (0 == type.radius) {
            return false;
        }
        GameCanvas.subPoints(vecBuf, to, from);
        GameCanvas.subPoints(pointBuf, pos, from);
        int distSquared = GameCanvas.dotVec(pointBuf, pointBuf);
        int radiusSquared = GameCanvas.mulFixed(type.radius, type.radius);
        int segLength;
        if ((segLength = GameCanvas.dotVec(vecBuf, vecBuf)) == 0) {
            return false;
        }
        // A start inside the circle counts as contact at from; contact must not be null on
        // this path.
        if (distSquared < radiusSquared) {
            if (GameCanvas.distance(pointBuf[0], pointBuf[1]) > type.radius) {
                return false;
            }
            GameCanvas.copyVec(contact, from);
            return true;
        }
        int projection;
        // A segment heading away from the centre never touches.
        if ((projection = GameCanvas.dotVec(pointBuf, vecBuf)) < 0) {
            return false;
        }
        int root;
        int tContact;
        // Contact needs a positive discriminant and an entry point within 0..segLength; t runs
        // over the squared length, so the half chord sqrt(root) is scaled by the length.
        if ((root = radiusSquared - distSquared + GameCanvas.mulFixed(projection, GameCanvas.ratio(projection, segLength))) <= 0 || (tContact = projection - GameCanvas.mulFixed(GameCanvas.sqrt(root), GameCanvas.sqrt(segLength))) < 0 || tContact > segLength) {
            return false;
        }
        if (null != contact) {
            GameCanvas.lerpVec(contact, from, to, 0, segLength, tContact);
            if (null != normal) {
                GameCanvas.subPoints(normal, contact, pos);
                GameCanvas.scaleVec(normal, normal, type.radius);
            }
        }
        return true;
    }
}
