/**
 * Moves and animates one short-lived sprite effect. The constructor picks size, frame offsets,
 * timer and starting velocity from a type code. Each advance call counts the timer down, steps
 * frameX when the timer expires, adjusts velocity for the rising and electric modes, then adds
 * velocity to the position. Types 2, 3, 5 and 6 are stored as mode 1, so they share its motion and
 * its end rule. Callers read done and the public fields after each advance.
 */
public final class SpriteMotion {

    /**
     * Number of calls between frame steps, and the only value timerPeriod is ever given, since no
     * constructor branch sets another.
     */
    static final byte ANIM_PERIOD = 3;
    
    static final int  W_32 = 32;
    static final int  H_16 = 16;

    public static final byte MOTION_TYPE_INERTION_NORMAL_SLOW = 0;
    public static final byte MOTION_TYPE_INERTION_MOVEUP = 1;
    public static final byte MOTION_TYPE_INERTION_MOVEUP_SHORTHERIGHT = 2;
    public static final byte MOTION_TYPE_INERTION_MOVEUP_SHORTHERLEFT = 3;
    public static final byte MOTION_TYPE_INERTION_NORMAL_FAST = 4;
    public static final byte MOTION_TYPE_PROJLANCE = 5;
    public static final byte MOTION_TYPE_ROCK = 6;
    public static final byte MOTION_TYPE_ELECTRIC = 7;
    public static final byte MOTION_TYPE_DAMAGE_MOVEUP = 8;
    public static final byte MOTION_TYPE_NORMAL_FAST = 9;

    public int x;

    public int y;

    public int velocityX;

    public int velocityY;

    public int extentX;

    public int extentY;

    /**
     * Counts down once per advance and reloads from timerPeriod on reaching zero. A starting value
     * of 10 delays the first step to the tenth call, while later steps come every three calls.
     */
    public byte timer;

    public byte timerPeriod;

    /**
     * Horizontal frame offset, raised by frameStep on each timer expiry; the end checks in advance
     * compare it against a per-mode limit.
     */
    public byte frameX;

    public byte frameStep;

    public int frameY;

    public boolean done;

    /**
     * Can differ from the constructor's type, because several types are folded into
     * MOTION_TYPE_INERTION_MOVEUP.
     */
    public int mode;

    public SpriteMotion(int x, int y, byte type) {
        this.x = x;
        this.y = y;
        extentX = 16;
        extentY = 16;
        mode = type;
        velocityY = 0;
        velocityX = 0;
        timerPeriod = ANIM_PERIOD;
        timer = ANIM_PERIOD;
        frameStep = 16;

        // Each branch overrides the defaults above. A type code with no case here keeps the
        // defaults and, having no case in advance either, never sets done and always returns true.
        switch (mode) {
        case MOTION_TYPE_INERTION_NORMAL_SLOW:
            extentX = 16;
            extentY = 16;
            timerPeriod = ANIM_PERIOD;
            frameX = 0;
            frameStep = 16;
            frameY = 0;
            break;
        case MOTION_TYPE_INERTION_MOVEUP:
            extentX = 16;
            extentY = 10;
            timer = 10;
            frameX = 0;
            frameStep = 0;
            frameY = 16;
            velocityY = 2;
            velocityX = 0;
            break;
        case MOTION_TYPE_INERTION_MOVEUP_SHORTHERIGHT:
            extentX = W_32;
            extentY = H_16;
            timer = 10;
            frameX = 64;
            frameStep = 0;
            frameY = 0;
            velocityY = 2;
            // Folding into MOVEUP makes advance apply the rising velocity curve and the
            // single-expiry done rule to this type.
            mode = MOTION_TYPE_INERTION_MOVEUP;
            break;
            
        case MOTION_TYPE_INERTION_MOVEUP_SHORTHERLEFT:
            extentX = W_32;
            extentY = H_16;
            timer = 10;
            frameX = 64;
            frameStep = 0;
            frameY = 16;
            velocityY = 2;
            mode = MOTION_TYPE_INERTION_MOVEUP;
            break;
            
        case MOTION_TYPE_INERTION_NORMAL_FAST:
            extentX = 16;
            extentY = 16;
            timerPeriod = ANIM_PERIOD;
            frameX = 32;
            frameStep = 16;
            frameY = 16;
            // Mode 4 has no velocity rule in advance, so y grows by a steady 2 on each call.
            velocityY = 2;
            break;
            
        case MOTION_TYPE_PROJLANCE:
            extentX = 12;
            extentY = 10;
            timer = 10;
            frameX = 0;
            frameStep = 0;
            frameY = 26;
            velocityY = 3;
            mode = MOTION_TYPE_INERTION_MOVEUP;
            break;
            
        case MOTION_TYPE_ROCK:
            extentX = 16;
            extentY = 8;
            timer = 10;
            frameX = 0;
            frameStep = 0;
            frameY = 32;
            velocityY = 4;
            mode = MOTION_TYPE_INERTION_MOVEUP;
            break;
            
        case MOTION_TYPE_ELECTRIC:
            extentX = 8;
            extentY = 8;
            timer = 10;
            frameX = 16;
            frameStep = 0;
            frameY = 32;
            velocityY = -8;
            // The parity of the starting y picks the horizontal direction: y 10 gives velocityX 6,
            // while y 11 or -11 gives -6.
            if (this.y % 2 == 0) {
                velocityX = 6;
            } else {
                velocityX = -6;
            }
            break;
            
        case MOTION_TYPE_DAMAGE_MOVEUP:

            extentX = 16;
            extentY = 8;
            timer = ANIM_PERIOD;
            frameX = 48;
            frameStep = 16;
            frameY = 40;
            // Mode 8 has no velocity rule in advance, so y shrinks by 4 on every call until the
            // animation ends.
            velocityY = -4;
            break;

        case MOTION_TYPE_NORMAL_FAST:
            extentX = 16;
            extentY = 16;
            timer = ANIM_PERIOD;
            frameX = 0;
            frameStep = 16;
            frameY = 48;
            velocityY = -2;
            break;

        }
        done = false;
    }

    /**
     * Steps the motion by one frame; returns false once the animation has run past its last frame.
     */
    public final boolean advance() {
        // Because of the pre-decrement, a timer of 3 steps the frame on the third call.
        if (--timer == 0) {
            timer = timerPeriod;
            frameX += frameStep;
            switch (mode) {
            case MOTION_TYPE_INERTION_NORMAL_SLOW:
                // frameX runs 0, 16, 32, 48; the step to 64 ends it, so false comes on the
                // twelfth call.
                if (frameX > 48) {
                    done = true;
                    return false;
                }
                break;

            // With frameStep 0 this only raises done after the first timer expires and still
            // returns true, so callers of these modes must watch done rather than the return
            // value.
            case MOTION_TYPE_INERTION_MOVEUP:
                done = true;
                break;

            case MOTION_TYPE_INERTION_NORMAL_FAST:

                // frameX starts at 32, so 48 and 64 are shown and the step to 80 ends it on the
                // ninth call.
                if (frameX > 64) {
                    done = true;
                    return false;
                }
                break;
                
            case MOTION_TYPE_ELECTRIC:
                done = true;
                break;
                
            case MOTION_TYPE_DAMAGE_MOVEUP:
                // frameX goes 48, 64, 80, then 96 ends it on the ninth call; 96 still fits in the
                // byte.
                if (frameX > 80) {
                    done = true;
                    return false;
                }
                break;

            case MOTION_TYPE_NORMAL_FAST:
                if (frameX > 48) {
                    done = true;
                    return false;
                }
                break;
            }
        }

        // Velocity changes before the position update, so the first move already uses the reduced
        // value. Type 1, starting at 2, moves y by 1, 0, -1, -2, -3, then -4 from the sixth call
        // on.
        if (mode == MOTION_TYPE_INERTION_MOVEUP && velocityY > -4) {
            --velocityY;
        }

        if (mode == MOTION_TYPE_ELECTRIC) {
            if (velocityY < 8) {
                velocityY++;
            }
            // Java's remainder keeps the sign, so odd negative values give -1 and only even
            // velocityY values pull velocityX one step toward zero. Over the ten calls before
            // done, velocityY climbs from -7 to 2 and velocityX shrinks from 6 to 1.
            if (velocityY % 2 == 0) {
                if (velocityX > 0) {
                    velocityX--;
                } else if (velocityX < 0) {
                    velocityX++;
                }
            }
        }

        // Position moves only after the done checks, so a call that returns false leaves x and y
        // unchanged.
        x += velocityX;
        y += velocityY;
        return true;
    }

}
