/*
 * The MIDlet: startApp builds the one MainCanvas, which starts its own GameLoop thread, and makes
 * it current. Leaving the game goes through quit, exit and destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WDHMIDlet extends MIDlet {
    MainCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /** Tells the phone that the MIDlet has ended. */
    public void quit() {
        notifyDestroyed();
    }

    /** The main menu's 退出. */
    public void exit() {
        destroyApp(true);
        quit();
    }
}
