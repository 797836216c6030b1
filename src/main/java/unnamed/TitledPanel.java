/*
 * Lays out a vertical stack of Elements, kept as a singly linked list from firstItem, under an
 * optional title inside a framed box. layoutItems must run before setBounds, which centres the
 * panel using the areaWidth and targetValue that layout computes. draw grows the box from its
 * centre as currentValue approaches targetValue and renders items only near full size. While the
 * shared blinkEnabled flag is set, every panel draws a blinking pair of strings instead of its
 * contents.
 */
package unnamed;

public class TitledPanel extends Actor {

    private int padding;

    private String title;

    private int titleHeight;

    public boolean showArrows;

    public boolean hidden;

    public Element firstItem;

    public static boolean blinkEnabled = false;

    public int blinkCounter;

    public boolean blinkOn = false;

    public TitledPanel(byte type, String title) {
        super(type);
        setTitle(title);
        // Padding is one pixel more than swatch size 0. draw recomputes it before drawing the
        // items.
        padding = Util.getSwatchSize(0) + 1;
    }

    public final void setTitle(String title) {
        this.title = title;
        // The title adds only a quarter of a font height, so a font height of 16 reserves 4 pixels
        // above the items.
        titleHeight = title != null ? Graphics.fontHeight(0) / 4 : 0;
    }

    /**
     * Appends at the tail by walking the whole list. An element must not be added twice, because
     * its next link would then point back into the list.
     */
    public final void addItem(Element parent) {
        if (firstItem == null) {
            firstItem = parent;

        } else {
            Element e = firstItem;
            while (true) {
                if (e.next == null) {
                    e.next = parent;
                    break;
                }
                e = e.next;
            }
        }
    }

    /**
     * At most one element is flagged flexible. It gets the height left after the
     * fixed elements; if several are flagged, the last one wins.
     */
    public final void layoutItems(int availHeight) {
        // With availHeight 100, titleHeight 4 and padding 3, remaining starts at 90. Fixed items
        // of 20 and 30 leave 40 for fitHeight.
        int remaining = availHeight - (titleHeight + padding * 2);
        Element flexElement = null;

        // The panel width: the widest of the title and the elements, with padding
        // added at the end.
        areaWidth = (title != null ? Graphics.stringWidth(0, title) : 0) + padding * 2;

        for (Element e = firstItem; e != null; e = e.next) {
            if (e.flexible) {
                flexElement = e;
            } else {

                e.visibleHeight = e.preferredHeight;
                remaining -= e.visibleHeight;
            }
            areaWidth = Math.max(areaWidth, e.width);
        }
        if (flexElement != null) flexElement.fitHeight(remaining);

        // targetValue is recomputed like the width, so a second layout gives the same height.
        targetValue = titleHeight + padding * 2;
        for (Element e = firstItem; e != null; e = e.next) {
            targetValue += e.visibleHeight;
            // Every element is stretched to the widest width found, so all rows line up.
            e.width = areaWidth;
        }
        if (flexElement != null) flexElement.onHide();

        // The final box width adds padding on both sides of the content width.
        areaWidth += padding * 2;
    }

    public void draw(Graphics g) {
        // Offsetting by half the missing height keeps the box centred vertically while
        // currentValue grows toward targetValue.
        int y = areaY + (targetValue - currentValue) / 2;
        Util.resetClip(g);

        int elemX = areaX + padding;
        int elemY = areaY + padding + titleHeight;
        if (blinkEnabled) {

            g.drawString(StringTable.get(430), 65, elemY, 3);
            // The counter resets only after passing blinkPeriod, so with a period of 10 the second
            // string toggles every 11 draws.
            if (++blinkCounter > SettingsMenu.blinkPeriod) {
                blinkCounter = 0;
                blinkOn = !blinkOn;
            }
            if (blinkOn) g.drawString(StringTable.get(432), 65, elemY + Graphics.fontHeight(0), 3);

            return;
        }

        if (!hidden) {

            Util.drawFramedBox(g, areaX, y, areaWidth, currentValue, 0);
        }

        // Items and title wait until the box is within 3 pixels of full height, so nothing spills
        // outside a box that is still opening.
        if (targetValue - currentValue > 3) return;

        padding = Util.getSwatchSize(0) + 1;
        for (Element e = firstItem; e != null; e = e.next) {
            e.render(g, elemX, elemY);
            elemY += e.visibleHeight;
        }
        if (title != null) {
            int titleX = areaX + areaWidth / 2;
            Util.resetClip(g);
            g.setFont(0);
            g.textColor = 0;
            g.drawString(title, titleX, areaY, 3);

            if (showArrows) {
                // frameCount % 3 nudges both arrows outward by 0 to 2 pixels. For a title 40 wide,
                // d cycles through 23, 24 and 25.
                int d = Graphics.stringWidth(0, title) / 2 + 3 + GameCanvas.frameCount % 3;
                g.drawImage(365, titleX - d, areaY + 1, 10);
                g.drawImage(366, titleX + d, areaY + 1, 6);
            }
        }
    }

    public final boolean handleKey() {
        if (showArrows) {
            int dir = -1;
            // Only exact masks 1 and 2 are treated as page keys. Those keys are consumed, and any
            // other key goes to the elements in list order until one returns true.
            if (GameCanvas.keyMask == 1) dir = 111;

            if (GameCanvas.keyMask == 2) dir = 110;

            if (dir >= 0) {
                GameCanvas.pick(dir);
                return true;
            }
        }

        Element e = firstItem;
        while (e != null) {
            if (e.handleKey()) return true;

            e = e.next;
        }

        return false;
    }

    public final void setBounds(int x, int y, int width, int height) {
        // The width and height arguments only centre the panel and are not stored. A width of 130
        // with areaWidth 100 gives areaX = x + 15.
        areaX = x + (width - areaWidth) / 2;
        areaY = y + (height - targetValue) / 2;
    }

}
