package unnamed;

/**
 * Message box (key 3): a title, a text and/or a character row, and soft keys given as a mask of
 * command codes. A key in the mask closes it and, when the dialog has a code, passes on the code
 * ORed with the key's code: Yes 3 and No 4 answer 1024 with 1027 and 1028.
 */
public final class Dialog extends TitledPanel {
    public int code;

    public int keys;

    private Dialog(String title) {
        super((byte) 3, title);
    }

    public static Dialog show(String title, String text, int code, int keys, Node node) {
        Dialog dialog = new Dialog(title);
        dialog.code = code;
        dialog.keys = keys;
        if (text != null) {
            dialog.addItem(new TextBlock(text));
        }
        if (node != null) {
            dialog.addItem(new StatusRow(node));
        }
        dialog.layoutItems(GameCanvas.panelHeight);
        dialog.setBounds(0, GameCanvas.panelTop, 130, GameCanvas.panelHeight);
        dialog.activate();
        // The world and a running script pause at once, not only from the next tick.
        anyActive = true;
        return dialog;
    }

    /** A question answered with Yes or No. */
    public static Dialog show(String title, String text, int code) {
        return show(title, text, code, 1 << 3 | 1 << 4, null);
    }

    /** A message closed with OK. */
    public static Dialog show(String title, String text) {
        return show(title, text, 0, 1, null);
    }

    /** A character with its name, closed with OK. */
    public static Dialog show(String title, Node node) {
        return show(title, null, 0, 1, node);
    }

    /** The score-submit prompt of the extras; with them off there is nothing to submit. */
    public static void showPrompt() {
    }

    public boolean claimSoftKeys() {
        if (!isActive()) {
            return false;
        }
        setSoftKeys(keys);
        return true;
    }

    public boolean handleCommand(int key) {
        if (!isActive() || key < 0 || key > 31 || (keys & 1 << key) == 0) {
            return false;
        }
        deactivate(true);
        if (code != 0) {
            GameCanvas.pick(code | key);
        }
        return true;
    }

    /**
     * Lines of font-1 text centred in the dialog; it takes the height left by the other items and
     * swallows direction keys so the menu below does not move.
     */
    static final class TextBlock extends Element {
        private final String[] lines;

        TextBlock(String text) {
            lines = Util.wrapTextToWidth(text, 1, 110);
            width = Util.wrapMaxWidth;
            preferredHeight = Util.textHeight;
            flexible = true;
        }

        public void fitHeight(int available) {
            visibleHeight = Math.min(preferredHeight, available);
        }

        public void render(Graphics g, int x, int y) {
            g.clipRect(x, y, width, visibleHeight);
            g.setFont(1);
            g.textColor = 1;
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], x + width / 2, y + i * Graphics.fontHeight(1), 17);
            }
            Util.resetClip(g);
        }

        public boolean handleKey() {
            return Util.readDirectionInput();
        }
    }
}
