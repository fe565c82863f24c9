package app;

import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet that starts the game. GameCanvas reaches it through midlet, for the resource pack
 * and for notifyDestroyed; the canvas is created once, on the first startApp.
 */
public class MidletHolder extends MIDlet {

    public static MidletHolder midlet;

    protected void startApp() {
        if (midlet == null) {
            midlet = this;
            new GameCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
