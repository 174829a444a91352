/*
 * Turns Android gamepad buttons and axes into calls on a Sink, according to the current mode.
 * Button events set bits in keys and motion sets bits in axes; every change goes to apply with the
 * previous combined mask. In MENU and GAME apply first offers the state to Sink.report, and if
 * that accepts it, the pad counts as native and no other input is produced. Otherwise VIDEO skips
 * on a press, MENU sends navigation with key repeat, and GAME sends fallback key holds, W/A/S/D
 * from the left stick and a velocity from the right stick. The caller drives tick while ticking()
 * is true, and mode() resets all held state when the mode changes.
 */
package com.cyretia.hrrecomp;

import java.util.Locale;

final class Gamepad {
    static final int OFF = 0, VIDEO = 1, MENU = 2, GAME = 3;

    interface Sink {
        void input(int kind, int a, int b);
        void navigate(int vk);
        void skip();
        void pause();
        // Returns true when the pad state is taken as a native pad.
        default boolean report(int buttons, float lx, float ly, float rx, float ry,
                               float nativeLeft, float nativeRight) { return false; }
    }

    private static final Button[] BUTTONS = Button.values();

    /**
     * Each button's bit in keys or axes is 1 shifted by its ordinal, so reordering constants
     * changes the masks. nativeBit is what report receives, and a non-zero fallback is the input
     * kind held through Sink.input when the pad is not native.
     */
    enum Button {
        A(0x1000, 32), B(0x2000, 17), X(0x4000, 69), Y(0x8000, 81),
        LB(0x100, 0), RB(0x200, 0), LT(0, 258), RT(0, 257), L3(0x40, 16), R3(0x80, 86),
        UP(0x0001, 0), DOWN(0x0002, 82), LEFT(0x0004, 71), RIGHT(0x0008, 9),
        START(0x0010, 0), SELECT(0x0020, 9);

        private final int fallback, nativeBit;

        Button(int nativeBit, int fallback) { this.fallback = fallback; this.nativeBit = nativeBit; }
    }

    private final Sink sink;
    /**
     * Multiplied by the right stick deflection in apply, giving the per-millisecond motion that
     * tick accumulates.
     */
    private final float speed;
    // Whether Up is sent as its own input instead of falling back to key 70.
    private final boolean directLamp;
    /**
     * direction is the menu key being repeated, 0 when none. keys and axes are held-button masks
     * from button events and from motion.
     */
    private int direction, mode, axes, keys;
    private long nextRepeat;
    /**
     * carry keeps the fractional motion left after tick sends whole units; vx and vy are the
     * current velocity.
     */
    private float carryX, carryY, vx, vy;
    private long last;
    private boolean nativePad;
    /**
     * Stick values after their deadzones, and trigger values, last seen in GAME mode.
     */
    private float padX, padY, padRX, padRY, rt, lt;
    private float lx, ly, rx, ry;
    /**
     * Current W/A/S/D hold states, so each key is sent only when it changes.
     */
    private boolean leftHeld, rightHeld, upHeld, downHeld;

    /**
     * Returns 2 or 1. The platform string decides first, then the vendor id (0x054c gives 2,
     * 0x045e gives 1), then name keywords; anything unmatched gives 1. name must be non-null when
     * the platform does not match.
     */
    static int family(String platform, int vendor, String name) {
        if ("ps4".equals(platform)) return 2;
        if ("xbox".equals(platform)) return 1;
        String n = name.toLowerCase(Locale.ROOT);
        if (vendor == 0x054c) return 2;
        if (vendor == 0x045e || n.contains("xbox")) return 1;
        return n.contains("dualshock") || n.contains("dualsense") || n.contains("ps4") || n.contains("playstation")
                || n.equals("wireless controller") ? 2 : 1;
    }

    /**
     * Clamps to [-1, 1] and scales to a signed 16-bit range, e.g. 0.5 gives round(16383.5) = 16384
     * and -2 gives -32767.
     */
    static int axis(float value) { return Math.round(Math.max(-1f, Math.min(1f, value)) * 32767f); }

    private static int bit(Button button) { return 1 << button.ordinal(); }

    Gamepad(Sink sink, float sensitivity, boolean directControl) {
        this.sink = sink;
        speed = sensitivity * 1.15f;
        directLamp = directControl;
    }

    void mode(int next) {
        if (mode == next) return;
        // Runs under the old mode, so GAME releases its keys before the new mode applies; setting
        // the same mode is ignored.
        reset();
        mode = next;
    }

    void reset() {
        // Captured before clearing so the held fallback keys can be released below.
        int held = keys | axes;
        axes = direction = keys = 0;
        lx = ly = rx = ry = padX = padY = padRX = padRY = lt = rt = 0f;
        if (nativePad) {
            sink.report(0, 0, 0, 0, 0, 0, 0);
            nativePad = false;
        } else if (mode == GAME) {
            // Only GAME sends held keys, so only GAME needs them released.
            changes(held, 0);
            move(0, 0);
        }
        carryX = carryY = vx = vy = 0f;
        last = nextRepeat = 0;
    }

    boolean key(Button button, boolean down, long now) {
        if (mode == OFF) return false;
        int before = keys | axes;
        // key returns down, so a press reports true and a release reports false, except in OFF
        // where nothing is recorded.
        keys = down ? keys | bit(button) : keys & ~bit(button);
        apply(before, now);
        return down;
    }

    private static float scale(float x, float y, float deadzone) {
        float m = (float) Math.hypot(x, y);
        // The negated test also returns 0 when the magnitude is NaN.
        if (!(m > deadzone)) return 0f;
        // The factor remaps the magnitude from deadzone..1 to 0..1 along the same direction: m =
        // 0.6 with deadzone 0.2 gives 0.4 / (0.8 * 0.6) ≈ 0.833, and 0.6 * 0.833 = 0.5.
        return (Math.min(1f, m) - deadzone) / ((1f - deadzone) * m);
    }

    boolean axes(float lsx, float lsy, float rsx, float rsy, float hx, float hy,
                 float lti, float rti, long now) {
        // OFF and VIDEO ignore motion, and axes keeps its previous bits.
        if (mode != GAME && mode != MENU) return false;
        int before = keys | axes;
        axes = 0;
        if (mode == MENU) {
            // In MENU a stick pushed past 0.55 keeps only its larger axis and takes the other from
            // the hat, so lsx 0.8, lsy 0.3 becomes RIGHT plus whatever hy gives.
            if (Math.max(Math.abs(lsx), Math.abs(lsy)) > 0.55f) {
                if (Math.abs(lsx) > Math.abs(lsy)) lsy = hy; else lsx = hx;
            } else { lsx = hx; lsy = hy; }
        } else {
            float lm = scale(lsx, lsy, 0.2f), rm = scale(rsx, rsy, 0.18f);
            // The native report gets the raw stick values once outside the deadzone, while lx..ry
            // below get the rescaled ones.
            padX = lm > 0 ? lsx : 0f;
            padY = lm > 0 ? lsy : 0f;
            padRX = rm > 0 ? rsx : 0f;
            padRY = rm > 0 ? rsy : 0f;
            lx = lsx * lm; ly = lsy * lm; rx = rsx * rm; ry = rsy * rm;
            lt = lti; rt = rti;
            // A trigger past 0.4 also holds LT or RT, so the fallback kinds 258 and 257 follow the
            // trigger.
            if (lti > 0.4f) axes |= bit(Button.LT);
            if (rti > 0.4f) axes |= bit(Button.RT);
            // In GAME the direction bits come from the hat only.
            lsx = hx; lsy = hy;
        }
        if (lsx < -0.5f) axes |= bit(Button.LEFT);
        if (lsx > 0.5f) axes |= bit(Button.RIGHT);
        if (lsy < -0.5f) axes |= bit(Button.UP);
        if (lsy > 0.5f) axes |= bit(Button.DOWN);
        apply(before, now);
        // Triggers count as active above 0.2, below the 0.4 used for their button bits.
        return axes != 0 || lx != 0 || ly != 0 || rx != 0 || ry != 0 || lt > 0.2f || rt > 0.2f;
    }

    private boolean hold(int vk, boolean before, boolean after) {
        // Sends 1 on press and 0 on release only when the state changes; the caller stores the
        // returned state.
        if (before != after) sink.input(vk, after ? 1 : 0, 0);
        return after;
    }

    // The left stick holds W/A/S/D past a 0.22 threshold.
    private void move(float right, float fwd) {
        upHeld = hold('W', upHeld, fwd < -0.22f);
        leftHeld = hold('A', leftHeld, right < -0.22f);
        downHeld = hold('S', downHeld, fwd > 0.22f);
        rightHeld = hold('D', rightHeld, right > 0.22f);
    }

    private void apply(int old, long now) {
        int held = keys | axes;
        if (mode == GAME || mode == MENU) {
            int buttons = 0;
            // LT and RT have nativeBit 0, so they reach report only as the trigger floats, forced
            // to 1 when held as buttons.
            for (Button b : BUTTONS) if ((bit(b) & held) != 0) buttons |= b.nativeBit;
            if (sink.report(buttons, padX, padY, padRX, padRY,
                    (keys & bit(Button.LT)) != 0 ? 1 : lt, (keys & bit(Button.RT)) != 0 ? 1 : rt)) {
                // On the switch to native, every fallback key and W/A/S/D still held is released
                // and mouse motion stops, so nothing stays stuck.
                if (!nativePad) {
                    changes(old, 0);
                    move(0, 0);
                    carryX = carryY = vx = vy = 0f;
                }
                nativePad = true;
                return;
            } else if (nativePad) {
                // Treating everything as newly pressed re-sends the holds that were released when
                // the pad went native.
                old = 0;
                nativePad = false;
            }
        }
        if (mode == GAME) {
            move(lx, ly);
            // Dropping the remainder when the stick centers keeps a leftover fraction from moving
            // later.
            if (rx == 0 && ry == 0) carryX = carryY = 0f;
            // When motion starts from rest, last moves to now so the first tick does not count
            // idle time.
            if (vx == 0 && vy == 0) last = now;
            vx = rx * speed;
            vy = ry * speed;
        }
        // Analog updates above run on every call; the rest reacts only to button changes.
        if (old == held) return;
        // ~old & held keeps only buttons newly pressed in this call.
        boolean fresh = (bit(Button.A) & ~old & held) != 0;
        boolean back = ((bit(Button.B) | bit(Button.START)) & ~old & held) != 0;
        if (mode == VIDEO) {
            if (fresh || back) sink.skip();
        } else if (mode == MENU) {
            // Windows virtual-key codes: arrows, Enter and Escape.
            int vk = 0;
            if ((bit(Button.UP) & held) != 0) vk = 38;
            else if ((bit(Button.DOWN) & held) != 0) vk = 40;
            else if ((bit(Button.LEFT) & held) != 0) vk = 37;
            else if ((bit(Button.RIGHT) & held) != 0) vk = 39;
            if (fresh || back) {
                sink.navigate(fresh ? MenuInput.ENTER : MenuInput.ESCAPE);
                // A held direction repeats from tick, first after 400 ms and then every 180 ms.
                nextRepeat = now + 400;
            } else if (vk != 0 && vk != direction) {
                sink.navigate(vk);
                nextRepeat = now + 400;
            }
            // Stored even when 0, which stops the repeat in tick.
            direction = vk;
        } else if (mode == GAME) {
            changes(old, held);
            if ((bit(Button.START) & ~old & held) != 0) sink.pause();
            // LB and RB send kind 259 with +120 or -120 once per press, not while held.
            if ((bit(Button.LB) & ~old & held) != 0) sink.input(259, 120, 0);
            if ((bit(Button.RB) & ~old & held) != 0) sink.input(259, -120, 0);
            if (directLamp && (bit(Button.UP) & ~old & held) != 0) sink.input(265, 1, 0);
        }
    }

    private void changes(int old, int held) {
        // SELECT shares fallback 9 with RIGHT, so the two are merged into one mask: pressing
        // SELECT while RIGHT is held sends nothing, and the key is released only when both are up.
        int rightOrSelect = bit(Button.RIGHT) | bit(Button.SELECT);
        for (Button b : BUTTONS) {
            if (b == Button.SELECT) continue;
            int mask = b == Button.RIGHT ? rightOrSelect : bit(b);
            // Buttons whose resulting kind is 0 (LB, RB, START, and UP when directLamp is set)
            // produce no hold here.
            int vk = b == Button.UP && !directLamp ? 70 : b.fallback;
            if (vk != 0) hold(vk, (old & mask) != 0, (held & mask) != 0);
        }
    }

    /**
     * True while a menu direction is held or the right stick gives a velocity, which is when tick
     * has work to do.
     */
    boolean ticking() { return direction != 0 || vx != 0 || vy != 0; }

    void tick(long now) {
        if (mode == MENU && direction != 0 && now >= nextRepeat) {
            sink.navigate(direction);
            nextRepeat = now + 180;
        }
        if (mode != GAME || !ticking()) return;
        // Elapsed time is clamped to 0..50 ms, so a late tick or a clock going back cannot make a
        // large jump.
        long elapsed = Math.min(50, Math.max(0, now - last));
        last = now;
        carryX += vx * elapsed;
        carryY += vy * elapsed;
        // The cast truncates toward zero, so with vx 0.3 and 16 ms the carry 4.8 sends 4 and keeps
        // 0.8, and negative carries keep their fraction the same way.
        int x = (int) carryX, y = (int) carryY;
        if (x != 0 || y != 0) sink.input(256, x, y);
        carryX -= x;
        carryY -= y;
    }
}
