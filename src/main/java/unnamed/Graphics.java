package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Drawing surface of the game: an off-screen MIDP image with the game's own colour fields, two
 * fonts and images addressed by id. Images come from /img/<id>.png; an id without art is a blank
 * placeholder that draws nothing but keeps the size the layout code expects.
 */
public final class Graphics {
    /** RGB used by the rectangle and line primitives. */
    public int color;

    /** Text colour index: 0 white, 1 pink, 2 black, 3 light blue; anything else white. */
    public int textColor;

    public int fillMode;

    public int layer;

    public final int width;

    public final int height;

    public final Image image;

    private final javax.microedition.lcdui.Graphics g;

    private Font font;

    private static final int[] TEXT_COLORS = { 0xFFFFFF, 0xFFB0F0, 0x000000, 0xB0F9FF };

    private static Font[] fonts;

    /** Loaded images by id; a missing image is cached as the id itself so it is looked up once. */
    private static Hashtable images = new Hashtable();

    /** Packed pair of colour scheme indices chosen in the menus. */
    public static int colorScheme;

    public Graphics(int w, int h) {
        width = w;
        height = h;
        image = Image.createImage(w, h);
        g = image.getGraphics();
        font = font(0);
    }

    private static Font font(int id) {
        if (fonts == null) {
            fonts = new Font[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
        }
        return fonts[id == 1 ? 1 : 0];
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void clipRect(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
    }

    /** Outlines exactly w by h pixels. */
    public void drawRect(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            g.setColor(color);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    public void clearRect(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            g.setColor(0);
            g.fillRect(x, y, w, h);
        }
    }

    public void setFont(int id) {
        font = font(id);
    }

    public void drawString(String s, int x, int y, int anchor) {
        if (s == null || s.length() == 0) {
            return;
        }
        g.setFont(font);
        g.setColor(textColor >= 0 && textColor < 4 ? TEXT_COLORS[textColor] : 0xFFFFFF);
        g.drawString(s, alignX(x, font.stringWidth(s), anchor), alignY(y, font.getHeight(), anchor),
                javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    public void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
        if (s != null) {
            drawString(s.substring(offset, offset + length), x, y, anchor);
        }
    }

    /**
     * The low six bits are the anchor; bits 8..10 an optional Sprite transform.
     */
    public void drawImage(int id, int x, int y, int flags) {
        Image img = load(id);
        if (img == null) {
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int transform = (flags >> 8) & 7;
        if (transform >= 4) {
            w = h;
            h = img.getWidth();
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, alignX(x, w, flags), alignY(y, h, flags),
                javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    public void drawImage(Graphics src, int x, int y, int anchor) {
        if (src != null) {
            g.drawImage(src.image, x, y, anchor);
        }
    }

    private static int alignX(int x, int w, int anchor) {
        return (anchor & 1) != 0 ? x - w / 2 : (anchor & 8) != 0 ? x - w : x;
    }

    private static int alignY(int y, int h, int anchor) {
        return (anchor & 2) != 0 ? y - h / 2 : (anchor & (32 | 64)) != 0 ? y - h : y;
    }

    public static int fontHeight(int id) {
        return font(id).getHeight();
    }

    public static int fontOffset(int id) {
        return 0;
    }

    public static int stringWidth(int id, String s) {
        return s == null ? 0 : font(id).stringWidth(s);
    }

    /**
     * End (exclusive) of the line that starts at offset: at a line break, before the last space
     * that still fits maxWidth, or inside a word too long for the line, but always past a
     * printable first character.
     */
    public static int findLineBreak(String s, int offset, int id, int maxWidth) {
        Font f = font(id);
        int width = 0;
        int lastSpace = -1;
        for (int i = offset; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r') {
                return i;
            }
            width += f.charWidth(c);
            if (width > maxWidth) {
                if (lastSpace > offset) {
                    return lastSpace;
                }
                return Math.max(i, c > ' ' ? offset + 1 : offset);
            }
            if (c == ' ') {
                lastSpace = i;
            }
        }
        return s.length();
    }

    public static int imageWidth(int id) {
        Image img = load(id);
        return img != null ? img.getWidth() : placeholderSize(id, true);
    }

    public static int imageHeight(int id) {
        Image img = load(id);
        return img != null ? img.getHeight() : placeholderSize(id, false);
    }

    /**
     * Sizes of the images that have no art, chosen so the layout and the loops that step by an
     * image size stay sound.
     */
    private static int placeholderSize(int id, boolean wide) {
        if (id < 0) {
            return 0;
        }
        if (id == 0) {
            return 3;
        }
        if (id >= 365 && id <= 372) {
            return 5;
        }
        if (id >= 373 && id <= 375 || id >= 379 && id <= 385) {
            return 9;
        }
        if (id == 349 || id == 364) {
            return 8;
        }
        if (id == 412) {
            return wide ? 100 : 12;
        }
        if (id == 403) {
            return 64;
        }
        // tiles
        if (id >= 413) {
            return 20;
        }
        return 16;
    }

    public static void preload(int id) {
        load(id);
    }

    private static Image load(int id) {
        if (id < 0) {
            return null;
        }
        Integer key = new Integer(id);
        Object cached = images.get(key);
        if (cached == null) {
            cached = key;
            try {
                cached = Image.createImage("/img/" + id + ".png");
            } catch (Exception missing) {
            }
            images.put(key, cached);
        }
        return cached instanceof Image ? (Image) cached : null;
    }

    public static void reset() {
        images.clear();
    }

    public static void applyColorScheme(int packed) {
        colorScheme = packed;
    }
}
