/*
 * Edits a fixed-length word one character slot at a time, for example a name. Each slot holds a
 * code from 0 to 36 rather than a char. Direction keys change the code under the cursor and move
 * the cursor, and both wrap around. render draws the slots with the cursor boxed and marked, and
 * getText turns the codes back into a trimmed string.
 */
package unnamed;

public final class TextEntryItem extends Element {

    private int[] charCodes;

    private int length;

    private int cursorIndex;

    private int lineHeight;

    private int letterWidth;

    private int verticalPadding;

    public TextEntryItem(String initialText, int maxLength, boolean centered) {
        this.length = maxLength;
        lineHeight = Graphics.fontHeight(0);
        verticalPadding = 5;
        cursorIndex = 0;
        letterWidth = Graphics.stringWidth(0, "W");
        charCodes = new int[maxLength];
        for (int i = 0; i < initialText.length(); i++) {
            charCodes[i] = charToCode(initialText.charAt(i));
        }
        preferredHeight = lineHeight + verticalPadding * 2;
        // The width leaves one spare letter so that render can centre the slots with half a letter
        // on each side.
        this.width = letterWidth * (maxLength + 1);
    }

    public final void render(Graphics g, int x, int y) {
        Util.resetClip(g);
        int textY = y + verticalPadding;
        int cursorX = 0;
        Util.resetClip(g);
        g.setFont(0);

        for (int pass = 0; pass < 2; pass++) {
            // With letterWidth 8 and length 5, width is 48, so startX is x+4 and the first slot
            // centre is x+8. This holds only until a panel's layout overwrites width.
            int startX = x + (width - length * letterWidth) / 2;
            int charX = startX + letterWidth / 2;
            // The box behind the cursor is drawn in pass 0 and every character in pass 1, so the
            // cursor character lands on top of its box. cursorX is kept for the marker images
            // drawn after the loop.
            for (int i = 0; i < charCodes.length; i++) {
                if (i == cursorIndex) {
                    cursorX = charX;
                    if (pass == 0) {
                        Util.drawFramedBox(g, charX - letterWidth / 2 - 3, y - 5, letterWidth + 6, visibleHeight + 10, 1);
                    }
                }
                if (pass == 1) {
                    g.textColor = i == cursorIndex ? 0 : 1;
                    String ch = codeToChar(charCodes[i], i);
                    g.drawString(ch, charX, textY, 17);
                }
                charX += letterWidth;
            }
        }
        int arrowY = y + preferredHeight / 2;
        Util.resetClip(g);

        g.drawImage(369, x, arrowY, 6);

        g.drawImage(370, x + width - 2, arrowY, 10);

        g.drawImage(367, cursorX, y + 4, 33);

        g.drawImage(368, cursorX, y + visibleHeight - 4, 17);
    }

    // Codes: 0 is a space, 1-26 letters, 27-36 digits.
    private static int charToCode(char ch) {
        if (ch >= 'A' && ch <= 'Z') return ch - 'A' + 1;

        if (ch >= 'a' && ch <= 'z') return ch - 'a' + 1;

        if (ch >= '0' && ch <= '9') return ch - '0' + 1 + 26;

        return 0;
    }

    private static String codeToChar(int code, int index) {
        if (code == 0) return " ";

        // Only the first slot is capitalised, so codes 1,2,3 read "Abc". Code 27 maps to '0'.
        if (code <= 26) return "" + (char) ((index == 0 ? 65 : 97) + (code - 1));

        return "" + (char) (48 + (code - 26 - 1));
    }

    public final String getText() {
        String result = "";
        int index = 0;
        while (index < length) {
            result += codeToChar(charCodes[index], index);
            index++;
        }
        // Trimming drops blank slots at either end, so a word shorter than length gives no padding
        // spaces.
        return result.trim();
    }

    public final boolean handleKey() {
        if (!Util.readDirectionInput()) return false;

        // Adding 37 before the modulo keeps the result in 0 to 36 when dirY is negative. Code 0
        // with dirY -1 becomes 36 ('9'), and code 36 with dirY +1 wraps to 0 (space). The cursor
        // wraps the same way: index 0 with dirX -1 and length 5 goes to 4.
        charCodes[cursorIndex] = (charCodes[cursorIndex] + 37 + Util.dirY) % 37;
        cursorIndex = (cursorIndex + length + Util.dirX) % length;
        return true;
    }

    public final void onShow() {
        // Repeats the last direction while GameCanvas reports a repeat is due, so holding a key
        // keeps scrolling.
        if (GameCanvas.repeatDue) handleKey();

    }

}
