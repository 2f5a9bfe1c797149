/*
 * Ties the game to the MIDlet lifecycle: the first startApp builds, shows and starts the game,
 * later calls only show it again, and pause and destroy are passed on to it.
 */
package unnamed;

import com.delphi.game.XConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the canvas, shows it and runs its loop once.
 */
public final class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        // startApp runs again on resume, so this check keeps a second game from being built and
        // started.
        if (game == null) {
            game = new Game(new XConnection(this), Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(game);
            game.startLoop();
        } else {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    protected void pauseApp() {
        if (game != null) {
            game.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }
}
