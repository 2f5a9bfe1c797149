package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Constants shared by the game, its units and their scripts.
 */
public interface GameConstants {

    // Initial length of Game.models, the model list
    byte modelSlots = 40;

    // Font of all text drawn by the game
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
