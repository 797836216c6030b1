/*
 * Builds and draws the rows shown inside a titled panel, with kind choosing the content: a hero
 * title card (2), a five-line statistics list (6), a player portrait with name (7) or a coin tally
 * (8). A constructor fixes width and preferredHeight for its kind, and render draws within that
 * space. For kind 8, onShow converts buffered coins and gems into stock a little every second
 * tick, and cashOut finishes the conversion at once.
 */
package unnamed;

public final class StatusRow extends Element {
   private byte kind;
   private Node player;
   private int tick;
   private int earned;
   private int lineHeight;
   private int labelWidth;
   private int titleHeight;

   public static void open(byte kind) {
      // An open panel of the same kind is reused by setting its state to 1 instead of building a
      // second one.
      TitledPanel existing = (TitledPanel) GameCanvas.screen.findByKey(kind);
      int y = GameCanvas.panelTop + ScrollingText.labelHeight();
      if (existing != null) {
         existing.state = 1;
      } else {
         String text = null;
         // Only kind 2 gets a title, and kind 6 opens 16 pixels lower than the others.
         switch (kind) {
            case 2:
               text = StringTable.get(368);
               break;
            case 6:
               y += 16;
         }

         TitledPanel panel;
         (panel = new TitledPanel(kind, text)).addItem(new StatusRow(kind));
         panel.layoutItems(GameCanvas.panelHeight);
         // The panel spans the full 130-pixel width, with the height that layoutItems produced for
         // the available panel space.
         panel.setBounds(0, y, 130, panel.targetValue);
         panel.activate();
      }
   }

   public StatusRow(Node player) {
      this.player = player;
      this.kind = 7;
      int baseline;
      // Players with key 70 or more are sized from the current step image and their name; the
      // others get a 31-pixel square for their sprite.
      if (player.key >= 70) {
         int step = GameWorld.getStep();
         this.width = Math.max(Graphics.imageWidth(step), Graphics.stringWidth(0, player.getName()));
         baseline = Graphics.imageHeight(step);
      } else {
         baseline = 31;
         this.width = 31;
      }

      // The 12 extra pixels leave a gap between the picture and the name line drawn under it.
      this.preferredHeight = baseline + GameCanvas.textHeight + 12;
   }

   public StatusRow(byte kind) {
      this.kind = kind;
      switch (kind) {
         case 2:
            int wide = Graphics.stringWidth(0, "W") * 8;
            this.labelWidth = Graphics.imageWidth(0);
            this.titleHeight = Math.max(Graphics.imageHeight(0), 31);
            // Kind 2 is at least eight 'W' widths wide and 20 pixels wider than image 0.
            this.width = Math.max(this.labelWidth + 20, wide);
            this.preferredHeight = this.titleHeight + Graphics.fontHeight(0);
            break;
         case 3:
         case 4:
         case 5:
         case 7:
         default:
            // The remaining kinds set no size here, so width and preferredHeight keep their
            // defaults.
            return;
         case 6:
            this.width = 86;
            this.lineHeight = GameCanvas.smallTextHeight;
            this.preferredHeight = this.lineHeight * 5;
            break;
         case 8:
            // The width covers the widest of string 120 and strings 114 to 118, the headers render
            // shows for coins 2 to 5.
            this.width = Graphics.stringWidth(0, StringTable.get(120));

            for(int index = 0; index < 5; ++index) {
               this.width = Math.max(this.width, Graphics.stringWidth(0, StringTable.get(114 + index)));
            }

            this.preferredHeight += GameCanvas.textHeight * 5 + 6;
            // This extra line matches the two-line header that render draws under the same
            // condition.
            if (GameWorld.coins > GameWorld.keys && GameWorld.coins >= 2) {
               this.preferredHeight += GameCanvas.textHeight;
            }

            this.tick = 0;
            this.earned = 0;
      }

   }

   public final void onShow() {
      if (this.kind == 8) {
         ++this.tick;
         // Every second tick converts ten buffered coins or one stocked coin
         if (this.tick % 2 == 0) {
            // Buffered coins are used before gems: with coinBuffer 25 and gemCount 1, ticks 2, 4
            // and 6 add one each, leaving coinBuffer 5 and gemCount 0, and later ticks add
            // nothing.
            if (Node.coinBuffer >= 10) {
               Node.coinBuffer -= 10;
               ++this.earned;
               GameWorld.stock++;
            } else if (Node.gemCount > 0) {
               --Node.gemCount;
               ++this.earned;
               GameWorld.stock++;
            }

         }
      }
   }

   public final boolean cashOut() {
      // Returns false when the row is not kind 8 or there is nothing left to convert.
      if (this.kind == 8 && (Node.gemCount > 0 || Node.coinBuffer >= 10)) {
         // With gemCount 3 and coinBuffer 27, amount is 3 + 2 = 5 and coinBuffer keeps the
         // remaining 7.
         int amount = Node.gemCount + Node.coinBuffer / 10;
         this.earned += amount;
         GameWorld.stock += amount;
         Node.gemCount = 0;
         Node.coinBuffer %= 10;
         return true;
      } else {
         return false;
      }
   }

   public final void render(Graphics graphics, int x, int y) {
      int centerX = x + this.width / 2;
      switch (this.kind) {
         case 2: {
            int cx = x + this.width / 2;
            int iconY = y + this.titleHeight - 15;
            if (this.labelWidth > 5) {
               graphics.drawImage(0, cx, y, 17);
            }

            // The hero sprite sits 24 pixels above the text line, and the blink value 8 is passed
            // on one frame in every 30.
            iconY -= 9;
            int blink = GameCanvas.frameCount % 30 == 0 ? 8 : 0;
            Node.drawSprite(graphics, 200, cx, iconY, SettingsMenu.heroLook, 255 & SettingsMenu.packedSchemes, blink);
            int textY = y + this.titleHeight;
            graphics.setFont(0);
            graphics.textColor = 0;
            graphics.drawString(SettingsMenu.lastText, cx, textY, 17);
            break;
         }
         case 3:
         case 4:
         case 5:
         default:
            break;
         case 6:
            graphics.textColor = 3;
            graphics.setFont(1);
            // The second row counts the set bits among the low 23 bits of points.
            int bits = Util.countBits(GameWorld.points & 8388607);
            this.drawRow(graphics, x, y, 369, "" + GameWorld.pathNodes.size());
            this.drawRow(graphics, x, y += this.lineHeight, 370, "" + bits);
            this.drawRow(graphics, x, y += this.lineHeight, 371, "" + Math.min(GameWorld.coins, 5));
            this.drawRow(graphics, x, y += this.lineHeight, 372, "" + GameWorld.stock);
            // The last row adds lineHeight without updating y, since no row follows it.
            this.drawRow(graphics, x, y + this.lineHeight, 373, "" + Node.coinBuffer);
            break;
         case 7: {
            int cx = x + this.width / 2;
            // Pictures are anchored just above the name line, which sits at the bottom of the
            // visible height.
            int baseY = y + this.visibleHeight - GameCanvas.textHeight - 6;
            if (this.player.key >= 70) {
               this.player.drawAt(graphics, cx, baseY);
            } else {
               // Low-key players are drawn as sprite frame 10 + key - 31, raised 21 pixels.
               Node.drawSprite(graphics, 200, cx, baseY - 21, 10 + this.player.key - 31, 0, 0);
            }

            graphics.setFont(0);
            graphics.textColor = 0;
            graphics.drawString(this.player.getName(), cx, baseY, 17);
            break;
         }
         case 8:
            graphics.setFont(0);
            graphics.textColor = 0;
            if (GameWorld.coins > GameWorld.keys && GameWorld.coins >= 2) {
               graphics.drawString(StringTable.get(113 + GameWorld.coins), centerX, y, 17);
               y += GameCanvas.textHeight;
               graphics.drawString(StringTable.get(120), centerX, y, 17);
            } else {
               graphics.drawString(StringTable.get(121), centerX, y, 17);
            }

            int rowY = y + GameCanvas.textHeight * 2;
            // The column width assumes a three-digit count after the image, so the rows stay
            // centred under centerX.
            int totalWidth = Graphics.imageWidth(374) + Graphics.stringWidth(0, " - 000");
            int left = centerX - totalWidth / 2;
            drawCount(graphics, left, rowY, 373, Node.coinBuffer);
            int nextY = rowY + GameCanvas.textHeight;
            drawCount(graphics, left, nextY, 374, Node.gemCount);
            int lastY = nextY + (GameCanvas.textHeight + 3);
            // The bar is 10 pixels wider than the column on each side, and the earned total is
            // drawn 3 pixels below it.
            GameWorld.paintBar(graphics, left - 10, lastY, totalWidth + 20);
            lastY += 3;
            drawCount(graphics, left, lastY, 374, this.earned);
      }

   }

   private void drawRow(Graphics graphics, int x, int y, int labelId, String text) {
      // Text is centred vertically in the line; the label sits at the left edge and the value is
      // aligned to x + width.
      int textY = y + this.lineHeight / 2 + Graphics.fontOffset(1);
      graphics.drawString(StringTable.get(labelId), x, textY, 6);
      graphics.drawString(text, x + this.width, textY, 10);
   }

   private static void drawCount(Graphics graphics, int x, int y, int labelId, int count) {
      // The image and its " - count" text share the row's vertical middle, with the text placed
      // just right of the image.
      int textY = y + GameCanvas.textHeight / 2;
      int labelW = Graphics.imageWidth(labelId);
      String text = " - " + count;
      graphics.setFont(0);
      graphics.textColor = 3;
      graphics.drawImage(labelId, x, textY, 6);
      graphics.drawString(text, x + labelW, textY, 6);
   }
}
