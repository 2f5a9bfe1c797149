package unnamed;

/**
 * Runs the MIDlet once in MicroEmulator's headless device (320x240 landscape) and drives it with key presses,
 * as a player would. Shared by the job tests; the game loop runs in its own thread, so every step waits for it.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    /** Starts the emulator and the MIDlet once, and returns when the sound question (state 22) is up. */
    static synchronized Game start() {
        if (!started) {
            started = true;
            Thread t = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--resizableDevice", "320", "240",
                            "--appclassloader", "system", "unnamed.GameMIDlet"});
                }
            };
            t.setDaemon(true);
            t.start();
            waitFor(new Check() { public boolean ok() { return Game.instance != null; } }, 20000);
        }
        return Game.instance;
    }

    /** From start-up to the main menu (state 26): sound on at the question, then the cut scene skipped. */
    static Game toMainMenu() {
        Game g = start();
        if (top() != 26) {
            waitTop(22, 20000);
            key(SOFT_LEFT);
            waitTop(25, 10000);
            key(SOFT_RIGHT);
            waitTop(26, 10000);
        }
        return g;
    }

    /** Starts a new game from the main menu and returns when the map is in play (state 3 on top). */
    static Game newGame() {
        Game g = toMainMenu();
        key(FIRE);
        // the opening talk comes up over the map once it has slid in: page through it
        waitTop(34, 30000);
        waitFor(new Check() { public boolean ok() { return top() != 34; } }, 5000);
        for (int i = 0; i < 10 && top() == 4; i++) {
            key(FIRE);
        }
        waitTop(3, 5000);
        return g;
    }

    interface Check {
        boolean ok();
    }

    /** Waits until the check holds; false after the time runs out. */
    static boolean waitFor(Check c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.ok()) {
                    return true;
                }
                Thread.sleep(20);
            } catch (RuntimeException e) {
                // the loop thread may be changing what the check reads
            } catch (InterruptedException e) {
                return false;
            }
        }
        return c.ok();
    }

    /** The state on top of the screen stack. */
    static int top() {
        return Game.stateDepth > 0 ? Game.stateStack[Game.stateDepth - 1] : -1;
    }

    /** Waits until the given state is on top. */
    static boolean waitTop(final int state, long millis) {
        return waitFor(new Check() { public boolean ok() { return top() == state; } }, millis);
    }

    /** Presses and releases a key, holding it for the given time. */
    static void key(int code, long holdMillis) {
        Game g = Game.instance;
        g.keyPressed(code);
        sleep(holdMillis);
        g.keyReleased(code);
        sleep(150);
    }

    static void key(int code) {
        key(code, 120);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
