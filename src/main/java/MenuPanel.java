/*
 * Draws the menu and loading screens: a left-scrolling tiled background, a small two-phase tree
 * sprite, world icons, command buttons and a loading indicator. The game loop calls tick to
 * advance the scroll and the phase clock, and the canvas calls render, drawLoading or showPaused
 * to paint. All drawing uses MainCanvas.graphics, fetched anew in render (and renderFrame) on each
 * paint, so render must have succeeded once before the other draw methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuPanel {
   /**
    * Screen positions of the first four world images; render draws exactly these four.
    */
   private final short[] slotX = new short[]{20, 70, 120, 170};
   private final short[] slotY = new short[]{17, 10, 10, 17};
   private Image[] commandImages;
   Image[] worldImages;
   Image background;
   int[][][] frames;
   private byte rows;
   private byte cols;
   private short scrollX;
   private short scrollY;
   int tickCount;
   Graphics graphics;
   MainCanvas game;
   int phase;
   int resetY;
   int posX;
   int posY;
   byte selected;
   /**
    * Each entry is {x, width} of one button region within the first loading image.
    */
   final int[][] buttonBounds = new int[][]{{0, 31}, {31, 31}, {62, 29}};
   Image[] loadImages;

   public MenuPanel(MainCanvas game) {
      this.game = game;
      this.loadAssets();
   }

   /**
    * Calls layout, which needs the background image to have loaded.
    */
   private void loadAssets() {
      BananaGame.loadTreeImage();
      this.worldImages = new Image[5];

      for (int i = 0; i < this.worldImages.length; i++) {
         this.worldImages[i] = this.game.loadImageOrNull("/UI/wor" + i + ".thumb");
      }

      this.background = this.game.loadImageOrNull("/UI/sback.thumb");
      if (this.loadImages == null) {
         this.loadImages = new Image[2];

         for (int i = 0; i < this.loadImages.length; i++) {
            this.loadImages[i] = this.game.loadImageOrNull("/UI/load" + i + ".thumb");
         }
      }

      this.commandImages = new Image[4];

      for (int i = 0; i < this.commandImages.length; i++) {
         this.commandImages[i] = this.game.loadImageOrNull("/UI/command" + i + ".thumb");
      }

      this.layout();
   }

   /**
    * Sizes the tile grid for a 240x320 screen. For example, a 64-wide tile gives 240 / 64 = 3,
    * plus one for the scroll shift, plus one for the 48 px remainder: 5 columns.
    */
   public void layout() {
      this.cols = (byte)(240 / this.background.getWidth());
      this.cols++;
      if (240 % this.background.getWidth() > 0) {
         this.cols++;
      }

      // There is no vertical scroll, so rows only round up.
      this.rows = (byte)(320 / this.background.getHeight());
      if (320 % this.background.getHeight() > 0) {
         this.rows++;
      }

      this.scrollX = 0;
      this.scrollY = 0;
      // Tree frames: per phase, entry 0 is the anchor and each later entry is {cell, transform, x,
      // y}; at least two phases are needed.
      this.frames = BananaGame.treeLayouts;
      this.posX = -40;
      this.resetY = -40;
      this.posY = 4;
   }

   public void tick() {
      // Clock running 0..100, used by drawSprite to time the phase flicker.
      if (this.tickCount++ > 99) {
         this.tickCount = 0;
      }

      if (this.background != null) {
         // Moves the background one pixel left per tick and wraps at one tile width, so the extra
         // column hides the seam.
         this.scrollX--;
         if (this.scrollX == -1 * this.background.getWidth()) {
            this.scrollX = 0;
         }
      }
   }

   /**
    * Takes the shared Graphics of the current paint and draws nothing until one exists.
    */
   public void render() {
      if (this.graphics != MainCanvas.graphics) {
         this.graphics = MainCanvas.graphics;
         if (this.graphics == null) {
            return;
         }
      }

      this.drawTiles();
      this.drawSprite(this.posX, this.posY);

      // Stops before the last world image, so only indices 0..3 match the four slots.
      for (int i = 0; i < this.worldImages.length - 1; i++) {
         this.graphics.drawImage(this.worldImages[i], this.slotX[i], this.slotY[i], 20);
         MainCanvas.drawImage(this.worldImages[i], this.slotX[i], this.slotY[i], 20, 0);
      }
   }

   void renderFrame() {
      this.graphics = MainCanvas.graphics;
      this.drawSprite(this.posX, this.posY);
   }

   private void drawSprite(int x, int y) {
      // Phase toggles on each draw while tickCount % 15 is 10..14, and is 0 otherwise, giving a
      // short flicker every 15 ticks.
      if (this.tickCount % 15 > 9) {
         this.phase ^= 1;
      } else {
         this.phase = 0;
      }

      for (int i = 1; i < this.frames[this.phase].length; i++) {
         int cell = this.frames[this.phase][i][0];
         int transform = this.frames[this.phase][i][1];
         // Phase 1 is also shifted by 3 px right and 4 px down.
         int drawX = this.frames[this.phase][i][2] - this.frames[this.phase][0][0] + x + this.phase * 3;
         int drawY = this.frames[this.phase][i][3] - this.frames[this.phase][0][1] + y + this.phase * 4;
         this.graphics
            .drawRegion(
               BananaGame.treeImage,
               BananaGame.treeRects[cell][0],
               BananaGame.treeRects[cell][1],
               BananaGame.treeRects[cell][2],
               BananaGame.treeRects[cell][3],
               transform,
               drawX,
               drawY,
               20
            );
      }
   }

   void drawTiles() {
      for (int row = 0; row < this.rows; row++) {
         for (int col = 0; col < this.cols; col++) {
            MainCanvas.drawImage(this.background, this.scrollX + col * this.background.getWidth(), this.scrollY + row * this.background.getHeight(), 20, 0);
         }
      }
   }

   /**
    * Each call redraws the menu, raises the button at selected % 3 by 10 px, and draws selected
    * dots. For example, selected 4 raises button 1, shows four dots and leaves selected at 5.
    */
   public void drawLoading() {
      MainCanvas.menuPanel.render();
      int offset = 0;

      for (int i = 0; i < 3; i++) {
         int lift = 0;
         if (i == this.selected % 3) {
            lift = 10;
         }

         this.graphics
            .drawRegion(this.loadImages[0], this.buttonBounds[i][0], 0, this.buttonBounds[i][1], this.loadImages[0].getHeight() - 1, 0, 50 + i * 31, 200 - lift, 20);
      }

      for (int i = 0; i < this.selected; i++) {
         MainCanvas.drawImage(this.loadImages[1], 50 + this.loadImages[0].getWidth() + 10 + i * 10, 205, 20, 0);
      }

      // selected cycles 0..5, one step per call.
      this.selected = ++this.selected > 5 ? (byte)0 : this.selected;
   }

   public void resetSelection() {
      this.selected = 0;
   }

   public void showPaused() {
      MainCanvas.menuPanel.render();
      this.game.drawText("\u6682  \u505c", 120, 160, 65, 0, 16773260, true);
      this.drawButtonThree();
   }

   public void drawLeftButton() {
      MainCanvas.drawImage(this.commandImages[0], 0, 320 - this.commandImages[0].getHeight(), 20, 0);
   }

   /**
    * Bottom-right placement uses the first command image's size for every index.
    */
   public void drawButton(int index) {
      MainCanvas.drawImage(this.commandImages[index], 240 - this.commandImages[0].getWidth(), 320 - this.commandImages[0].getHeight(), 20, 0);
   }

   public void drawButtonTwo() {
      this.drawButton(2);
   }

   public void drawButtonThree() {
      this.drawButton(3);
   }

   public void drawButtonOne() {
      this.drawButton(1);
   }

   public void handleKey(int keyCode) {
      switch (keyCode) {
         // Key -22 switches to state 2 and draws a loading frame at once.
         case -22:
            MainCanvas.setGameState((byte)2);
            MainCanvas.menuPanel.drawLoading();
         default:
      }
   }
}
