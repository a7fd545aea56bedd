/*
 * Start-up splash, painted by MainCanvas while gameState is 0 on a screen already cleared to
 * black. The game loop repaints about every 100 ms; each paint counts one frame, and after
 * SHOW_FRAMES frames the splash ends state 0 by switching the game to state 2. Nothing else leaves
 * state 0.
 */
import javax.microedition.lcdui.Graphics;

public class SplashScreen {
    /** Frames the splash stays up, about three seconds at the loop's 100 ms frame period. */
    static final int SHOW_FRAMES = 30;
    int frame;

    public SplashScreen() {
        this.frame = 0;
    }

    public void paint(Graphics g) {
        // A framed panel with a bar that fills while the splash is up.
        g.setColor(0xfff08c);
        g.drawRect(40, 110, 159, 99);
        g.drawRect(42, 112, 155, 95);
        g.drawRect(60, 180, 119, 9);
        g.fillRect(62, 182, 116 * this.frame / SHOW_FRAMES, 6);
        this.frame++;
        if (this.frame > SHOW_FRAMES) {
            MainCanvas.setGameState((byte) 2);
        }
    }
}
