/*
 * Runs the game's main loop on a 130-pixel square screen: it throttles ticks, drains queued
 * resource work, turns key presses into input state and cheat-code matches, updates and draws the
 * element tree rooted at screen, and saves or loads the music and message options. Key presses and
 * releases from the platform callbacks go into a 100-entry ring buffer, and queryDelay drains it
 * on its next tick, so input is handled on the tick path rather than inside the callbacks. The
 * first tick that gets past the throttle also builds the world, the splash screen, the soft-key
 * bar and the first dialog.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameCanvas extends RepeatingKey {
   // Recent keypad input packed four bits per key, matched against cheat codes
   private static int cheatBuffer;
   public static long keyPressTime;
   public static long nextRepeatTime;
   public static boolean repeatDue;
   public static long timerStart;
   public static int elapsed;
   public static int lastKey;
   public static int lastCode;
   /**
    * Direction and fire bits of the most recent key press, from keyToMask; held keys are or-ed
    * into keysHeld.
    */
   public static int keyMask;
   public static int keysHeld;
   public static int panelTop;
   public static int panelHeight;
   public static int frameCount;
   public static int tickRandom;
   public static Actor screen;
   public static ScrollingText softKeyBar;
   public static int textHeight;
   public static int smallTextHeight;
   public static boolean cheatsEnabled = false;
   /**
    * Resource work pushed by pushEvent and consumed last-in first-out by queryDelay; positive
    * codes are preloaded and the others are written as records.
    */
   public static int[] eventQueue = new int[50];
   public static int queueSize;
   public static boolean showingWait = false;
   public static boolean waitShown = false;
   public static boolean showingMessage = false;
   public static boolean musicOn;
   public static boolean messagesOn = true;
   public static boolean initialized;
   private long lastTickTime;
   public static long sinceKeyPress;
   private static int[] eventBuffer;
   private static int eventWrite;
   private static int eventRead;
   public static long noticeExpiry;
   /**
    * Text drawn in a framed box over the frame until noticeExpiry passes; null means no notice.
    */
   public static String notice;
   /** Input state; in state 2 a key advances a running script by one line. Nothing sets it here. */
   public static int mode;

   public final void onStart() {
      screen = new Actor();
      initialized = false;
      GameWorld.instance = null;
      textHeight = Graphics.fontHeight(0);
      smallTextHeight = Graphics.fontHeight(1);
      musicOn = false;
      // The saved options are loaded before applyOptions so the stored music setting takes effect
      // at start.
      loadState();
      applyOptions();
      Node.initConstants();
      eventsPerQuery = Integer.MAX_VALUE;
   }

   public final void onStop() {
      // Saving happens only once a player node exists, so stopping before play starts writes
      // nothing.
      if (GameWorld.playerNode != null) {
         GameWorld.saveGame();
         GameWorld.saveProgress();
      }

   }

   public static void pushEvent(int code) {
      // When the queue already holds 50 codes the new one is dropped without notice.
      if (queueSize >= 50) {
         return;
      }

      eventQueue[queueSize++] = code;
   }

   public final int queryDelay(int time) {
      // Pending resource work takes the whole tick: codes are popped from the end, a -9999 entry
      // ends the pass after being consumed, and no update or drawing happens until the queue is
      // empty.
      if (queueSize != 0) {
         int event;
         while(queueSize > 0 && (event = eventQueue[--queueSize]) != -9999) {
            if (event > 0) {
               Graphics.preload(event);
            } else {
               ResourceLoader.writeRecord(Math.abs(event), null);
            }
         }

         return 0;
      } else if (time - this.lastTickTime < 66L) {
         return 0;
      } else {
         this.lastTickTime = time;
         long now;
         sinceKeyPress = (now = System.currentTimeMillis()) - keyPressTime;
         // repeatDue turns true once nextRepeatTime passes, then the next deadline is 200 ms later.
         if (repeatDue = now >= nextRepeatTime) {
            nextRepeatTime += 200L;
         }

         panelTop = 6;
         // The play panel spans from y = 6 down to the soft-key label at the bottom of the
         // 130-pixel screen.
         panelHeight = 130 - panelTop - ScrollingText.labelHeight();

         try {
            tickRandom = Math.abs(RandomUtil.nextRandom());
            // Queued key events are applied before updateAll so elements see this tick's input.
            dispatchEvents();
            screen.updateAll();
            refreshSoftKeys();
            ++frameCount;
         } catch (Throwable ignored) {
         }

         // Initialisation runs after the first update, so the world and screens exist from the
         // second passed tick on.
         if (!initialized) {
            new GameWorld();
            new SplashScreen();
            softKeyBar = new ScrollingText();
            GameScreen gameScreen;
            (gameScreen = new GameScreen(120)).deactivate(false);
            Dialog.show(StringTable.get(31), StringTable.get(86), 1024);
            initialized = true;
         }

         return 0;
      }
   }

   public final void onPressed(int key) {
      queueEvent(0, key);
   }

   public final void onReleased(int key) {
      queueEvent(1, key);
   }

   public final void drawFrame(Graphics graphics) {
      try {
         // While a wait is shown the whole view is blacked out and only the wait box is drawn;
         // waitShown records that it has reached the screen.
         if (showingWait) {
            graphics.color = 0;
            graphics.fillMode = 1;
            graphics.fillRect(0, 0, RepeatingKey.getViewWidth(), RepeatingKey.getViewHeight());
            drawWaitMessage(graphics);
            waitShown = true;
            softKeyBar.markDirty();
            return;
         }

         // Returning from inside the try skips drawNotice, so notices stay hidden in wait and
         // message modes.
         if (showingMessage) {
            graphics.layer = 0;
            graphics.clearRect(0, 0, 130, 130);
            String label = StringTable.get(385);
            int pad = Util.getSwatchSize(0);
            int textW = Graphics.stringWidth(0, label) + pad * 2;
            int textH = textHeight + pad * 2;
            int bx = (130 - textW) / 2;
            int by = (130 - textH) / 2;
            Util.drawFramedBox(graphics, bx, by, textW, textH, 0);
            graphics.setFont(0);
            graphics.textColor = 1;
            graphics.drawString(label, bx + pad, by + pad, 20);
            return;
         }

         // elapsed is milliseconds since the last restartTimer, refreshed before every normal
         // draw.
         elapsed = (int)(System.currentTimeMillis() - timerStart);
         screen.drawAll(graphics);
      } catch (Exception ignored) {
      }

      drawNotice(graphics);
   }

   public final void copyResource(byte[] bytes, int start, int length, int resourceId, int variant) {
      int[] from = null;
      int[] to = null;
      int toOffset = 0;
      if (resourceId == 409) {
         if (variant == 1) {
            from = LevelData.fromColors;
            to = LevelData.toColors;
         }
      } else if (resourceId == 411 && variant == 2) {
         // Variant 2 of resource 411 maps white to black; from and to share the array, offset by
         // one, so the last toOffset entries of from have no replacement and are not matched.
         from = to = new int[]{16777215, 0};
         toOffset = 1;
      }

      if (from == null) {
         return;
      }

      // Replace matching RGB triplets in place
      for(int end = length + start; start < end; start += 3) {
         int rgb = ((255 & bytes[start]) << 16) | ((255 & bytes[start + 1]) << 8) | (255 & bytes[start + 2]);

         for(int k = 0; k < from.length - toOffset; ++k) {
            if (rgb == from[k]) {
               int repl = to[toOffset + k];
               bytes[start] = (byte)(repl >> 16);
               bytes[start + 1] = (byte)(repl >> 8);
               bytes[start + 2] = (byte)repl;
            }
         }
      }

   }

   private static void drawWaitMessage(Graphics graphics) {
      if (graphics != null) {
         String label = StringTable.get(385);
         int pad = Util.getSwatchSize(0);
         int textW = Graphics.stringWidth(0, label) + pad * 2;
         int textH = textHeight + pad * 2;
         int bx = (130 - textW) / 2;
         // The box is centred: for a 60-pixel-wide label with pad 4 it is 68 wide, so bx = (130 -
         // 68) / 2 = 31.
         int by = (130 - textH) / 2;
         Util.drawFramedBox(graphics, bx, by, textW, textH, 0);
         graphics.setFont(0);
         graphics.textColor = 1;
         graphics.drawString(label, bx + pad, by + pad, 20);
      }
   }

   /**
    * Paints a full-screen colour with centred text string 140 and always returns true, whether or
    * not graphics is null.
    */
   public final boolean isBlocked(Graphics graphics) {
      if (graphics != null) {
         graphics.color = 8388704;
         graphics.fillMode = 1;
         graphics.fillRect(0, 0, 130, 130);
         graphics.setFont(0);
         Util.drawText(graphics, StringTable.get(140), 65, 65, 0, 120, 3);
      }

      return true;
   }

   public final void onResume() {
      try {
         // Sound 0 plays on resume only when nothing with key 5 is on screen and no player is
         // loaded; held keys are cleared in every case so no press carries over the pause.
         if (screen.findByKey(5) == null && GameWorld.playerNode == null) {
            playSound(0);
         }

         clearInput();
      } catch (Throwable ignored) {
      }

   }

   /**
    * Maps the characters '4', '6', '2', '8' and '5' and their matching negative codes to the bits
    * 1, 2, 4, 8 and 16; every other key gives 0.
    */
   private static int keyToMask(int key) {
      switch(key) {
         case -62:
         case 54:
            return 2;
         case -61:
         case 52:
            return 1;
         case -60:
         case 56:
            return 8;
         case -59:
         case 50:
            return 4;
         case -26:
         case 53:
            return 16;
         default:
            return 0;
      }
   }

   private static boolean matchShortCode(int key) {
      if ((cheatBuffer & 4095) == key) {
         // Setting the buffer to -1 fills every nibble with 15, a value no key shifts in, so the
         // same code cannot match again until all its keys are typed afresh.
         cheatBuffer = -1;
         return true;
      } else {
         return false;
      }
   }

   public static boolean matchLongCode(int key) {
      if ((cheatBuffer & 268435455) == key) {
         cheatBuffer = -1;
         return true;
      } else {
         return false;
      }
   }

   private static void handleKey(int key) {
      // Each key press restarts the key-repeat clock, making the first repeatDue fire 500 ms later.
      keyPressTime = System.currentTimeMillis();
      nextRepeatTime = keyPressTime + 500L;
      // Digits become nibbles 0 to 9, other codes from 42 up become 10 and codes 35 to 41 become
      // 11; lower and negative codes leave the buffer unchanged.
      if (key >= 48 && key <= 57) {
         cheatBuffer = cheatBuffer << 4 | key - 48;
      } else if (key >= 42) {
         cheatBuffer = cheatBuffer << 4 | 10;
      } else if (key >= 35) {
         cheatBuffer = cheatBuffer << 4 | 11;
      }

      lastKey = key;
      lastCode = key;
      keyMask = keyToMask(key);
      keysHeld |= keyMask;
      // Cheats are tested before the screen sees the key, so the key that completes a code is
      // still delivered to the screen.
      checkCheats();
      screen.dispatchKey();
   }

   public static String onOffText(boolean result) {
      return StringTable.get(result ? 44 : 45);
   }

   private static void checkCheats() {
      // Cheat codes are ignored while a script is running and unless cheatsEnabled is set.
      if (ScriptPlayer.isRunning()) {
         return;
      }

      if (cheatsEnabled) {
         if (matchShortCode(2705)) {
            GameWorld.invincible = !GameWorld.invincible;
            showNotice("immortality is " + onOffText(GameWorld.invincible));
            return;
         }

         if (matchShortCode(2708)) {
            // The power time scales with maximum health, for example 500 * 64 / 64 = 500 when
            // maxHealth is 64.
            Node.powerTimer = 500 * GameWorld.maxHealth / 64;
            showNotice("hamster has FIRE!!!");
            return;
         }

         // The code is matched and cleared before levelType is tested, so typing it on a level
         // with levelType 0 uses it up without any effect.
         if (matchShortCode(2713) && GameWorld.levelType > 0) {
            GameWorld.coins = Math.max(GameWorld.coins, GameWorld.levelType);
            return;
         }
      }

   }

   private static void handleKeyUp(int key) {
      keyMask = 0;
      lastKey = 0;
      // A release with key 0 drops every held bit; otherwise only that key's bit is removed.
      if (key == 0) {
         keysHeld = 0;
      } else {
         keysHeld &= ~keyToMask(key);
      }

      // Pushes the repeat deadline 100 seconds away so a released key stops repeating; the next
      // press sets a fresh deadline.
      nextRepeatTime += 100000L;
   }

   public static boolean pick(int index) {
      // A negative index means nothing was chosen and leaves the input state as it is.
      if (index < 0) {
         return false;
      }

      screen.dispatchCommand(index);
      clearInput();
      return true;
   }

   public static void refreshSoftKeys() {
      screen.refreshSoftKeys();
   }

   public static void clearInput() {
      lastKey = -1;
      lastCode = -1;
      keyMask = 0;
      keysHeld = 0;
      clearEvents();
   }

   public static void restartTimer() {
      timerStart = System.currentTimeMillis();
      elapsed = 0;
   }

   private static void dispatchEvents() {
      // Drains the ring buffer until the read index meets the write index; both wrap at 100.
      while(eventBuffer != null && eventWrite != eventRead) {
         int event = eventBuffer[eventRead++];
         if (eventRead >= 100) {
            eventRead = 0;
         }

         // The arithmetic shift keeps negative key codes: key -61 queued as type 0 is stored as
         // -15616, so arg is -61 and the low byte is 0.
         int arg = event >> 8;
         switch(event & 255) {
            case 0:
               handleKey(arg);
               break;
            case 1:
               handleKeyUp(arg);
         }
      }

   }

   private static void clearEvents() {
      // Resetting both indices empties the ring buffer without clearing the array.
      if (eventBuffer != null) {
         eventRead = 0;
         eventWrite = 0;
      }

   }

   // Ring buffer entry: low byte is the event type, the rest is the key code
   private static void queueEvent(int type, int arg) {
      if (eventBuffer == null) {
         eventBuffer = new int[100];
         eventRead = 0;
         eventWrite = 0;
      }

      // Any pending entries are overwritten only when the writer wraps onto them; the reader
      // treats equal indices as empty.
      eventBuffer[eventWrite++] = type + (arg << 8);
      if (eventWrite >= 100) {
         eventWrite = 0;
      }

   }

   public static void saveState() {
      try {
         DataOutputStream stream;
         (stream = Util.openWriter()).writeByte(0);
         stream.writeBoolean(musicOn);
         stream.writeBoolean(messagesOn);
      } catch (Throwable ignored) {
      }

      // The slot is written even if writing the stream failed.
      Util.saveToSlot(109);
   }

   /**
    * Reads back the options saveState wrote, when a record exists.
    */
   private static void loadState() {
      try {
         DataInputStream stream;
         // A missing record or another leading byte keeps the current defaults; the reader is
         // closed in every case.
         if ((stream = Util.openReader(109)) != null && stream.readByte() == 0) {
            musicOn = stream.readBoolean();
            messagesOn = stream.readBoolean();
         }
      } catch (Throwable ignored) {
      }

      Util.closeReader();
   }

   private static void drawNotice(Graphics graphics) {
      if (notice == null) {
         return;
      }

      // A notice lasts one second from showNotice and is cleared on the first draw after that.
      if (noticeExpiry < System.currentTimeMillis()) {
         notice = null;
         return;
      }

      int pad = Util.getSwatchSize(3);
      int textW = Graphics.stringWidth(1, notice) + pad * 2;
      int textH = Graphics.fontHeight(1) + pad * 2;
      int bx = (130 - textW) / 2;
      int by = (130 - textH) / 2;
      Util.drawFramedBox(graphics, bx, by, textW, textH, 3);
      graphics.layer = 0;
      graphics.setFont(1);
      graphics.textColor = 2;
      int textY = by + Graphics.fontOffset(1);
      graphics.drawString(notice, bx + textW / 2, textY + pad, 17);
   }

   public static void showNotice(String text) {
      notice = text;
      noticeExpiry = System.currentTimeMillis() + 1000L;
   }

   public static void playSound(int sound) {
      // Only sound 0 passes true to the throttled player.
      SoundPlayer.playThrottled(sound, sound == 0);
   }

   public static void applyOptions() {
      // Turning music off both mutes and suspends the sound player.
      SoundPlayer.setMuted(!musicOn);
      SoundPlayer.setSuspended(!musicOn);
   }
}
