/*
 * Shows a one-shot intro animation centred on a cleared 130-pixel square, then hands control to
 * the game. Nothing plays until start runs: before that, update does nothing and draw only fills
 * the background. Once the animation and a short hold have passed, finish removes the splash,
 * loads level 0 and activates the game screen.
 */
package unnamed;

public final class SplashScreen extends Actor {

    public Animation animation;

    private int animationEnd = -1;

    private int position = 0;

    private boolean started;

    public SplashScreen() {
        super((byte) 5);
        opaque = true;
        state = 1;
    }

    public final void start() {
        Graphics.preload(403);
        animation = new Animation(149, 403);
        animationEnd = animation.getDuration(0) - 1;
        GameCanvas.playSound(18);
        started = true;
        claimSoftKeys();
    }

    private void finish() {
        if (started) {
            remove();
            GameWorld.loadLevel(0, true);
            if (Capabilities.supported) TitledPanel.blinkEnabled = true;

            ((GameScreen) GameCanvas.screen.findByKey(1)).activate();
            GameCanvas.playSound(0);
        }
    }

    public final void draw(Graphics g) {
        Util.resetClip(g);
        g.color = 0;
        g.fillRect(0, 0, 130, 130);
        if (started && animation != null) {
            if (position < animationEnd) animation.draw(g, 0, position, 65, 65, 0);

        }
    }

    public final void update() {
        if (started) {
            // Drawing stops once position reaches animationEnd, so the extra 100 leaves a blank
            // hold. With animationEnd 999, drawing stops at 1056, and finish runs on the update
            // that sees 1122.
            if (position > animationEnd + 100) finish();

            position += 66;
        }
    }

    public final boolean claimSoftKeys() {
        if (started) {
            setSoftKeys(0);
            return true;
        }
        return false;
    }

    public final boolean handleKey() {
        return false;
    }

}
