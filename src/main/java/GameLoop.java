/*
 * Runs the game's fixed-rate loop on its own thread. It first repaints until the canvas has a
 * Graphics, then each pass updates the menu or the current scene according to MainCanvas.gameState
 * and currentScene, and paints synchronously. It then sleeps to fill out the frame period.
 */
class GameLoop extends Thread {
   private final MainCanvas canvas;

   GameLoop(MainCanvas canvas) {
      this.canvas = canvas;
   }

   public void run() {
      // Busy-waits on repaint until a paint has published MainCanvas.graphics, which the menu and
      // effects draw with.
      while (MainCanvas.graphics == null) {
         this.canvas.repaint();
      }

      do {
         this.canvas.frameStart = System.currentTimeMillis();
         if (!this.canvas.hidden) {
            // State 1 only animates the menu background; state 0 updates nothing but still
            // repaints.
            if (MainCanvas.gameState == 1) {
               MainCanvas.menuPanel.tick();
            } else if (MainCanvas.gameState != 0) {
               this.canvas.handleKeys();
               switch (MainCanvas.currentScene) {
                  // Code -2 ticks the menu twice, so its background scrolls at double speed, and
                  // holds looping effects still (the effect manager exists only while a fight is loaded).
                  case -2:
                     MainCanvas.menuPanel.tick();
                     MainCanvas.menuPanel.tick();
                     if (this.canvas.effectManager != null) {
                        this.canvas.effectManager.pauseLong();
                     }
                     break;
                  case -1:
                  default:
                     break;
                  case 0:
                  case 2:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                     MainCanvas.menuPanel.tick();
                     this.canvas.menu.update();
                     if (this.canvas.effectManager != null) {
                        this.canvas.effectManager.pauseLong();
                     }
                     break;
                  // Only scene code 1 runs the fight update; code 3 and the unlisted codes update
                  // nothing.
                  case 1:
                     this.canvas.updateFrame();
                     break;
                  case 3:
               }
            }

            this.canvas.repaint();
            this.canvas.serviceRepaints();
         }

         // keep a frame period of about 100 ms
         this.canvas.frameEnd = System.currentTimeMillis();
         this.canvas.frameDuration = this.canvas.frameEnd - this.canvas.frameStart;
         if (this.canvas.frameDuration < 100L) {
            try {
               this.canvas.extraDelay = 0;
               if (this.canvas.slowFrame) {
                  this.canvas.extraDelay = 200;
               }

               // For example, a 30 ms frame sleeps 70 ms, or 270 ms when slowFrame is set; a frame
               // of 100 ms or more gets no sleep and no extra delay.
               Thread.sleep(100L - this.canvas.frameDuration + this.canvas.extraDelay);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      } while (true);
   }
}
