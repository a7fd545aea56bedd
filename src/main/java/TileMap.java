/*
 * The fight arena and its camera. The screen's top-left corner sits at world (cameraX, scrollY);
 * MainCanvas translates by it before it draws the arena, the fighters and the effects, and the
 * fighters are kept inside the view: leftEdge is the view's left edge and getScrollRight() its
 * right edge. The camera follows the two fighters, so they can only walk apart as far as one
 * screen. LevelData.loadMap sets mapWidth and mapHeight for the stage and centres the camera.
 * The arena is drawn with plain Graphics primitives, with no images.
 */
import javax.microedition.lcdui.Graphics;

public class TileMap {
    /** World x of the screen's left edge. */
    public static int cameraX;
    /** World y of the screen's top edge; cameraY always holds the same value. */
    public static int scrollY;
    public static int cameraY;
    /** Arena width in pixels; the camera never shows past 0 or mapWidth. */
    public static int mapWidth = 480;
    /** Fighters stand at posY = mapHeight; the feet and shadow line is mapHeight + 34. */
    public static int mapHeight = 200;
    public static int viewWidth = MainCanvas.SCREEN_WIDTH;
    /** Left movement limit of the fighters, the view's left edge. A short, as posX is. */
    public static short leftEdge;
    /** Direction of the last camera move, -1 or 1; a fighter clears it when it stops moving. */
    public int scrollDir;
    MainCanvas canvas;

    // Sky bands from the top down, far hills, back wall, wall trim, floor and floor lines.
    private final int[] skyColors = {0x1c2448, 0x28345c, 0x384a74, 0x4c628a};
    private final int hillColor = 0x2e3c4e;
    private final int wallColor = 0x6a5440;
    private final int pillarColor = 0x86684c;
    private final int trimColor = 0x3a2c20;
    private final int floorColor = 0x8c7a5a;
    private final int floorLineColor = 0x6e5e44;

    public TileMap(MainCanvas canvas) {
        this.canvas = canvas;
        centerCamera();
    }

    /**
     * Right movement limit of the fighters: the view's right edge.
     */
    public int getScrollRight() {
        return cameraX + viewWidth;
    }

    /**
     * Right culling edge of the long effects: 30 pixels past the view's right edge, as their left
     * culling edge is 30 pixels past the arena's left end.
     */
    public int getCameraRight() {
        return cameraX + viewWidth + 30;
    }

    /**
     * Draws the arena for the current camera, in world coordinates: MainCanvas has already
     * translated by (-cameraX, -scrollY). The far hills move at half the camera's speed, the wall
     * pillars and floor seams with the world, so the scrolling shows.
     */
    public void initialize() {
        Graphics g = MainCanvas.graphics;
        int left = cameraX;
        int top = scrollY;
        int bottom = scrollY + MainCanvas.SCREEN_HEIGHT;
        int horizon = mapHeight + 10;
        int wallTop = mapHeight - 70;
        int hillBase = wallTop;

        // Sky in even bands from the top of the view down to the wall.
        int bandHeight = (wallTop - top) / this.skyColors.length + 1;
        for (int i = 0; i < this.skyColors.length; i++) {
            g.setColor(this.skyColors[i]);
            g.fillRect(left, top + i * bandHeight, viewWidth, bandHeight);
        }

        // Far hills, one every 60 pixels of the half-speed layer.
        int shift = cameraX / 2;
        g.setColor(this.hillColor);
        for (int k = shift / 60 - 1; k <= shift / 60 + viewWidth / 60 + 1; k++) {
            int x = left + k * 60 - shift;
            int peak = 24 + (k % 3 + 3) % 3 * 12;
            g.fillTriangle(x - 10, hillBase, x + 30, hillBase - peak, x + 70, hillBase);
        }

        // Back wall with a pillar every 80 pixels.
        g.setColor(this.wallColor);
        g.fillRect(left, wallTop, viewWidth, horizon - wallTop);
        for (int k = left / 80 - 1; k <= (left + viewWidth) / 80 + 1; k++) {
            int x = k * 80 + 32;
            g.setColor(this.pillarColor);
            g.fillRect(x, wallTop, 16, horizon - wallTop);
            g.setColor(this.trimColor);
            g.drawLine(x + 15, wallTop, x + 15, horizon - 1);
        }
        g.setColor(this.trimColor);
        g.fillRect(left, wallTop, viewWidth, 4);
        g.fillRect(left, horizon - 3, viewWidth, 3);

        // Floor, with lines closing up towards the wall and seams every 40 pixels that fan out
        // from the arena's middle.
        g.setColor(this.floorColor);
        g.fillRect(left, horizon, viewWidth, bottom - horizon);
        g.setColor(this.floorLineColor);
        int step = 6;
        for (int y = horizon + step; y < bottom; y += step) {
            g.drawLine(left, y, left + viewWidth, y);
            step += 4;
        }
        int middle = mapWidth / 2;
        for (int k = (left - viewWidth) / 40; k <= (left + 2 * viewWidth) / 40; k++) {
            int x = k * 40;
            g.drawLine(x, horizon, x + (x - middle) * (bottom - horizon) / 160, bottom);
        }

        // Dark posts mark both ends of the arena.
        g.setColor(this.trimColor);
        g.fillRect(-8, wallTop, 12, bottom - wallTop);
        g.fillRect(mapWidth - 4, wallTop, 12, bottom - wallTop);
    }

    /**
     * Runs once a frame after both fighters and the effects have moved. The view is centred on
     * the span from the left fighter's left edge to the right fighter's right edge, the same edges
     * the fighters are clamped with, and kept inside the arena. A camera that moves at once keeps
     * a fighter that stands still inside the view while the other one walks.
     */
    public void updateCamera() {
        PlayerFighter a = this.canvas.playerOne;
        PlayerFighter b = this.canvas.playerTwo;
        if (a == null || b == null) {
            return;
        }
        int left = Math.min(a.getX(), b.getX());
        int right = Math.max(a.getRight(), b.getRight());
        int x = (left + right - viewWidth) / 2;
        if (x > mapWidth - viewWidth) {
            x = mapWidth - viewWidth;
        }
        if (x < 0) {
            x = 0;
        }
        if (x > cameraX) {
            this.scrollDir = 1;
        } else if (x < cameraX) {
            this.scrollDir = -1;
        }
        cameraX = x;
        leftEdge = (short) cameraX;
    }

    /**
     * Puts the view in the middle of the arena, where PlayerFighter.reset places the fighters.
     */
    public void centerCamera() {
        cameraX = (mapWidth - viewWidth) / 2;
        scrollY = 0;
        cameraY = scrollY;
        leftEdge = (short) cameraX;
        this.scrollDir = 0;
    }
}
