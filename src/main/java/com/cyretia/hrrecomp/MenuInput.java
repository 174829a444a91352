/*
 * Turns touches into menu cursor actions and classifies game state bit masks. The static helpers
 * decide from state bits whether a menu is showing. begin starts tracking one pointer, and update
 * follows only that pointer until it is released or cancelled. In direct mode the cursor jumps to
 * the touch point; in trackpad mode it moves by finger deltas, and a touch that never leaves the
 * slop radius becomes a click. The cursor is stored as fractions of the touch area and exposed as
 * 0..9999.
 */
package com.cyretia.hrrecomp;

final class MenuInput {
    static final int ENTER = 13;
    static final int ESCAPE = 27;
    static final int HOLD_MS = 120;
    static final int HOVER_MS = 120;
    static final int LEFT = 264;
    static final int LEVEL_READY = 32;
    static final int LOADER_FINISHED = 64;
    static final int LOADING = 16;
    static final int MAIN_MENU = 8;
    static final int PAUSED = 4;
    static final int PLAYING = 1;
    static final int WAITING_FOR_KEY = 2;
    static final int WARP = 263;
    /**
     * The last point gives trackpad deltas, and the start point is used for the slop test.
     */
    private float lastX;
    private float lastY;
    private boolean moved;
    private float startX;
    private float startY;
    /**
     * Id of the tracked pointer, or -1 while no touch is followed.
     */
    private int id = -1;
    private float cursorX = 0.5F;
    private float cursorY = 0.5F;
    private final boolean trackpad;
    /**
     * Distance, in touch coordinates, that a trackpad touch may drift and still count as a tap.
     */
    private final float slop;

    static int viewportWidth(int width, int height, boolean stretch) {
        // Example: 2400x1080 without stretch gives min(2400, 1920) = 1920 wide and 1920 * 9 / 16 =
        // 1080 high.
        return stretch ? width : Math.min(width, height * 16 / 9);
    }

    static int viewportHeight(int width, int height, boolean stretch) {
        return stretch ? height : viewportWidth(width, height, false) * 9 / 16;
    }

    static boolean playing(int state) {
        // Negative states never count as playing, and therefore never as a menu either.
        return state >= 0 && (state & PLAYING) != 0;
    }

    static boolean menu(int state) {
        if (state < 0 || playing(state))
            return false;
        if ((state & MAIN_MENU) != 0)
            return true;
        // Without MAIN_MENU, LOADING must be clear and one of LEVEL_READY, PAUSED or
        // WAITING_FOR_KEY set; 32 is a menu, 48 is not.
        return (state & LOADING) == 0
                && (state & (LEVEL_READY | PAUSED | WAITING_FOR_KEY)) != 0;
    }

    static boolean sameMenu(int first, int second) {
        // States match if equal, or if the first has MAIN_MENU and they differ only in PAUSED; for
        // example, 8 and 12 give 8 ^ 12 = 4.
        return menu(first) && menu(second)
                && (first == second || (first & MAIN_MENU) != 0 && (first ^ second) == PAUSED);
    }

    MenuInput(boolean trackpad, float slop) {
        this.trackpad = trackpad;
        this.slop = slop;
    }

    boolean expectsKey(int state) {
        return state >= 0 && (state & WAITING_FOR_KEY) != 0;
    }

    boolean relative() {
        return trackpad;
    }

    int finger() {
        return id;
    }

    void cancel() {
        id = -1;
    }

    // Maps a 0..1 coordinate to 0..9999.
    private static int normalized(float value) {
        // The clamp keeps 1.0 at 9999 rather than 10000.
        return Math.min(9999, Math.round(value * 10000.0F));
    }

    int x() {
        return normalized(cursorX);
    }

    int y() {
        return normalized(cursorY);
    }

    private static boolean inside(float x, float y, int width, int height) {
        // Right and bottom edges are exclusive, so x / width stays below 1.
        return x >= 0.0F && y >= 0.0F && x < width && y < height;
    }

    Action begin(int state, int pointer, float x, float y, int width, int height) {
        // Any earlier pointer is dropped, so only the newest touch is followed.
        cancel();
        if (!menu(state) || !inside(x, y, width, height))
            return Action.NONE;
        id = pointer;
        lastX = x;
        startX = x;
        lastY = y;
        startY = y;
        moved = false;
        // Direct mode moves the cursor on touch-down; trackpad mode and key prompts wait for
        // movement or release.
        if (!trackpad && !expectsKey(state)) {
            cursorX = x / width;
            cursorY = y / height;
            return Action.MOVE;
        }
        return Action.NONE;
    }

    Action update(int state, int pointer, float x, float y, int width, int height,
                  boolean released) {
        if (id < 0 || pointer != id)
            return Action.NONE;
        // Tracking ends on release, but the final position is still processed so it can yield
        // CLICK or CONTINUE.
        if (released)
            cancel();
        if (!menu(state) || !inside(x, y, width, height)) {
            cancel();
            return Action.NONE;
        }
        if (expectsKey(state))
            return released ? Action.CONTINUE : Action.NONE;
        if (trackpad) {
            // A touch that stays within the slop counts as a tap.
            moved |= Math.hypot(x - startX, y - startY) > slop;
            // Once moved is set it stays set for the touch, so drifting back inside the slop does
            // not make a tap.
            if (!moved)
                return released ? Action.CLICK : Action.NONE;
            // Example: a 108 px drag on a 1080 px wide area moves the cursor by 0.1, clamped to
            // 0..1.
            cursorX = Math.max(0.0F, Math.min(1.0F, cursorX + (x - lastX) / width));
            cursorY = Math.max(0.0F, Math.min(1.0F, cursorY + (y - lastY) / height));
            lastX = x;
            lastY = y;
            return Action.MOVE;
        }
        cursorX = x / width;
        cursorY = y / height;
        return released ? Action.CLICK : Action.MOVE;
    }

    enum Action {
        NONE,
        MOVE,
        CLICK,
        CONTINUE
    }
}
