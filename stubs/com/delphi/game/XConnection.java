/*
 * Stand-in for the maker's library class com.delphi.game.XConnection, which cannot be had.
 * It holds only what the game calls: built by the MIDlet, exit() ends the program.
 */
package com.delphi.game;

import javax.microedition.midlet.MIDlet;

public class XConnection {
    private final MIDlet midlet;

    public XConnection(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Ends the MIDlet, as the host's own exit would. */
    public void exit() {
        try {
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }
}
