/*
 * Queues the "continue" pulse that takes a loaded level past its loading screen. request queues
 * one for a loading scene, and tick says when it is due: while allowed, once the scene is LOADING
 * with LEVEL_READY. A pulse that does not take is sent again only after RETRY_MS. A scene that is
 * no longer loading, a focus loss or clear drops what is queued.
 */
package com.cyretia.hrrecomp;

final class LevelSkip {
    /**
     * Wait before a pulse is sent again while the scene still waits on its loading screen.
     */
    private static final long RETRY_MS = 1000;
    private boolean queued;
    /**
     * Uptime before which no pulse is due; 0 lets the first one go at once.
     */
    private long nextPulse;

    static boolean loading(int scene) {
        return scene >= 0 && (scene & MenuInput.LOADING) != 0;
    }

    void request(int scene) {
        if (loading(scene)) queued = true;
    }

    boolean pending() { return queued; }

    boolean tick(int scene, long now, boolean allowed) {
        if (!queued) return false;
        if (!loading(scene)) {
            clear();
            return false;
        }
        if (!allowed || (scene & MenuInput.LEVEL_READY) == 0 || now < nextPulse) return false;
        nextPulse = now + RETRY_MS;
        return true;
    }

    void lostFocus() { clear(); }

    void clear() {
        queued = false;
        nextPulse = 0;
    }
}
