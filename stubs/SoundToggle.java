/*
 * STAND-IN, not the game's code: the shop's premium-SMS billing. On the phone this sends the
 * purchase message through the operator's billing service, which cannot be had here. toggle()
 * starts the "send" on its own thread, as a real send would run, and reports the answer to the
 * shop's ItemData.handleResult. It always answers unpaid; only a test sets paid.
 */
class SoundToggle implements Runnable {
    static boolean paid;
    private final MainCanvas canvas;

    SoundToggle(MainCanvas canvas) {
        this.canvas = canvas;
    }

    void toggle() {
        new Thread(this).start();
    }

    public void run() {
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
        }
        this.canvas.menu.effects.handleResult(paid);
    }
}
