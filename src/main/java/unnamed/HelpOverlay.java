package unnamed;

import javax.microedition.lcdui.Graphics;

import portinglib.Framework;

/**
 * Shows the game's 130x130 picture centred in the launcher's 176x208 back buffer.
 */
public final class HelpOverlay {

    public void draw(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (Framework.display != null) {
            g.drawImage(Framework.display.image, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
