/*
 * Models every entity in the world as one mutable Node whose inherited integer key picks its
 * branch in each of the big switch statements: what it draws, how it ticks, how its bounding box
 * is derived and which fields it saves. The static factories build a node, usually add it to
 * GameWorld.nodeRing and compute its bounds. The game then calls tickAction and drawAt on each
 * node per frame. Nodes keyed 30..49 run an action queue that selects a PatternTable sequence, and
 * nextFrame turns each sequence step into a frame plus a step offset held in shared statics that
 * updateAi probes against collision before applying. Static fields hold state for the key-30 node
 * and cross-node links such as interactTarget, and read and write keep one byte layout so a saved
 * ring can be rebuilt.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The same fields mean different things per key, so arg, mode, counter, dx and dy must be read
 * through the case for that key. Several kinds also keep companions next to them in the ring:
 * chain links (key 4) sit just before their owner, and remove drops certain predecessors.
 */
public final class Node extends ListNode {
   /**
    * Graphics frame id used for drawing and, for actors, as the AnimationTable table-0 key that
    * gives the collision box relative to posX/posY.
    */
   public int frame;
   public int posX;
   public int posY;
   /**
    * For actors this is the action mode taken from the low byte of a queued command, and flags is
    * always set to 1 << mode alongside it. Other kinds use it as a small state machine (for
    * example 0..3 in tickStackMove).
    */
   public int mode;
   /**
    * Per-kind parameter: path index for path followers, lifetime for key 59, jump strength for key
    * 10, angle for key 57, packed type and param for key 50, and a hold countdown for wandering
    * actors.
    */
   public int arg;
   public boolean active;
   public boolean visible;
   /**
    * left/top/right/bottom are the world-space box written by updateBounds. Tile-based boxes are
    * inclusive (right = left + width - 1), while frame-based and createItem boxes end one past the
    * last pixel.
    */
   public int left;
   public int top;
   public int right;
   public int bottom;
   /**
    * Wrapped speech text set by setText; drawOverlay shows it and decayLabel clears it when
    * labelTicks runs out.
    */
   public String[] lines;
   /**
    * Always 1 << mode after advanceQueue or startAirborne, so a mask test such as flags & 0x1c2 asks
    * whether the current mode is in a fixed set of modes.
    */
   public int flags;
   /**
    * Actors use 0..7 (plus 8 in some queued commands). direction % 8 / 2 groups them in pairs, and
    * direction * 2 indexes directionDeltas.
    */
   public int direction;
   /**
    * Per-kind timer, or the read cursor into sequence for actors; nextFrame advances it by two per
    * step.
    */
   public int counter;
   /**
    * dx/dy hold a path target for path followers, jump velocity in mode 5, the orbit centre for
    * key 57, the move target for key 22, and frame width/height for chain links.
    */
   public int dx;
   public int dy;
   /**
    * Countdown reseeded to a byte in 10 plus Util.randomBelow(20) by updateAi; drawPlayerSprite adds an
    * overlay frame on the tick it reaches 0.
    */
   public static int blinkCountdown;
   /**
    * Written by isFacingBlocked with the tile sampled under the actor's box, or -1 when none;
    * faceAndPlace consumes it right after.
    */
   private static int facedTile;
   /**
    * Returned by getName for key 30 and saved with that node in write.
    */
   public static String playerName;
   public static int paletteA;
   public static int paletteB;
   public static int coinBuffer;
   public static int coinPickups;
   public static int gemCount;
   public static int fragmentCount;
   public static int health;
   public static int shownHealth;
   public static int hurtFlag;
   /**
    * Set to 20 by changeHealth on a negative change. While it is above 0, further damage is refused;
    * while at least 15 after decrementing, updateAi stops early and drawSprite shakes the sprite.
    */
   public static int hurtTimer;
   /**
    * Set to 12 when the key-30 node starts touching one of the interactive kinds; drawOverlay shows
    * a marker while it is positive.
    */
   public static int touchMarkerTicks;
   public static int lastTouchedKey;
   /**
    * Counts down each key-30 tick. checkCollisions sets it from maxHealth, tryStartAttack needs it
    * positive, and shownPower eases toward a 0..16 scale of it.
    */
   public static int powerTimer;
   public static int shownPower;
   /**
    * Set when the key-30 node enters mode 19 and cleared once a probed jump step collides; it also
    * suppresses key input in nextFrame.
    */
   public static boolean launching;
   /**
    * Cleared at the start of each checkCollisions and not otherwise assigned here.
    */
   public static Node pendingTarget;
   /**
    * The key-50 node most recently passed to GameWorld.handleEvent, so focus is only set once per
    * touch.
    */
   public static Node touchedSwitch;
   /**
    * Node currently holding an interaction; while set, the key-30 node is not drawn and its input
    * is mostly ignored.
    */
   public static Node interactTarget;
   public static Node blockingTarget;
   /**
    * Pairs of signed x/y steps, read as directionDeltas[direction * 2] and [direction * 2 + 1] by
    * drawAt, settleOnSurface and snapToWall.
    */
   public static final byte[] directionDeltas = new byte[]{0, 1, 0, 1, -1, 0, -1, 0, 1, 0, 1, 0, 0, -1, 0, -1, 0, 1, 0, 1};
   /**
    * Indexed as direction * 25 + mode to give a PatternTable.sequences index for actors keyed
    * 30..38; 0 means no sequence. drawSprite also reads column 21 of a tier row.
    */
   private static byte[] modeSequences = new byte[]{1, 2, 3, 4, 5, 6, 0, 0, 7, 8, 0, 0, 9, 43, 0, 0, 0, 0, 0, 0, 0, 51, 59, 0, 62, 10, 11, 12, 13, 14, 15, 0, 0, 16, 17, 0, 0, 18, 44, 0, 0, 0, 0, 0, 0, 0, 52, 59, 0, 62, 20, 0, 0, 0, 19, 0, 0, 0, 0, 21, 0, 0, 22, 45, 0, 0, 0, 0, 0, 0, 0, 53, 0, 0, 0, 24, 0, 0, 0, 23, 0, 0, 0, 0, 25, 0, 0, 26, 46, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 28, 0, 0, 0, 27, 0, 0, 0, 0, 29, 0, 0, 30, 47, 0, 0, 0, 0, 0, 0, 0, 55, 0, 0, 0, 32, 0, 0, 0, 31, 0, 0, 0, 0, 33, 0, 0, 34, 48, 0, 0, 0, 0, 0, 0, 0, 56, 0, 0, 0, 36, 0, 0, 0, 35, 0, 0, 0, 0, 37, 0, 0, 38, 49, 0, 0, 0, 0, 0, 0, 0, 57, 0, 0, 0, 40, 0, 0, 0, 39, 0, 0, 0, 0, 41, 0, 0, 42, 50, 0, 0, 0, 0, 0, 0, 0, 58, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 62, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 62};
   /**
    * offsetX/offsetY are shared by every node: nextFrame writes the step of the current frame and
    * the caller uses them immediately, so they are valid only within that one updateAi call.
    */
   private static int offsetX;
   private static int offsetY;
   /**
    * Up to five queued commands, each with the mode in the low byte and direction + 1 in the high
    * byte. Only createPlayerState, createCharacter and read for keys 30..49 allocate it, so only
    * those nodes may be given actions.
    */
   private short[] actionQueue;
   public byte actionCount;
   /**
    * PatternTable array of (frame, packed step) pairs walked by counter; rebuilt from sequenceId
    * on load because it is not saved.
    */
   private short[] sequence;
   /**
    * PatternTable index behind sequence: 0 means none chosen, and startAirborne sets it to -1 while
    * physics drives the frames.
    */
   public int sequenceId;
   private int labelWidth;
   private int labelHeight;
   /**
    * Ticks left before decayLabel clears lines; setText derives it from the text length.
    */
   private int labelTicks;
   /**
    * Byte countdown for tickIdle; kept as a byte so the reseeded value stays within byte range.
    */
   private byte idleTimer;

   /**
    * Key -1 node with no position and no bounds; it is not added to the ring.
    */
   public Node() {
      super(-1);
   }

   /**
    * Every factory goes through here. The node starts active and visible and gets bounds from its
    * initial key, but callers must add it to GameWorld.nodeRing themselves.
    */
   private Node(int key, int x, int y) {
      super(key);
      this.posX = x;
      this.posY = y;
      this.active = true;
      this.visible = true;
      this.updateBounds();
   }

   /**
    * Key-20 node whose counter starts at -2 so tickMarker waits three ticks before its first
    * action. It is not added to the ring; tickAction case 9 inserts it after the node it marks.
    */
   public static Node createMarker(int x, int y) {
      Node marker;
      (marker = new Node(20, x, y)).counter = -2;
      return marker;
   }

   /**
    * Creates a node of the given kind at the origin without adding it to the ring or running any
    * kind-specific setup.
    */
   public static Node createEmpty(int type) {
      return new Node(type, 0, 0);
   }

   /**
    * Only frame 362 gets a companion: a key-4 chain link from the surface found by scanUp down to
    * the owner's top. GameWorld.collisionIgnore is set to the owner before that scan runs.
    */
   private static void attachChainLink(Node n, int x) {
      if (n.frame == 362) {
         GameWorld.collisionIgnore = n;
         Node link;
         (link = new Node(4, x, GameWorld.scanUp(x, n.top))).frame = 363;
         link.dx = Graphics.imageWidth(link.frame);
         link.dy = Graphics.imageHeight(link.frame);
         // The link must sit directly before its owner, because updateBounds case 4 finds the
         // owner through next and updateChain walks back through prev while keys are 4.
         n.add(link);
      }
   }

   /**
    * Key-22 node whose dx/dy are the target tickStackMove moves it to in mode 2.
    */
   public static Node createStack(int frame, int x, int y, int dx, int dy) {
      Node stack;
      (stack = new Node(22, x, y)).frame = frame;
      stack.dx = dx;
      stack.dy = dy;
      stack.updateBounds();
      GameWorld.nodeRing.add(stack);
      attachChainLink(stack, stack.posX);
      // The link's constructor computed no box because it was not yet in a ring (its next was
      // itself), so the chain is refreshed once the link is in place.
      stack.updateChain();
      return stack;
   }

   public static Node emptyObject() {
      return null;
   }

   /**
    * Builds nodes on a MapOutlines path and advances each along it in 2-pixel steps. With count 3
    * it makes three nodes advanced 1, 11 and 21 steps and returns the last one; with count at
    * least 20 it makes one node advanced count / 2 + 1 steps. A count of 0 or less returns null.
    */
   public static Node createPathFollowers(int kind, int pathIndex, int count) {
      Node result = null;
      if (count >= 20) {
         result = createPathFollower(kind, pathIndex);
         // For count 20 this loop runs for 20, 18, ... 0, which is 11 steps.
         for (; count >= 0; count -= 2) {
            result.stepToward(2);
         }
      } else {
         for (int index = 0; index < count; ++index) {
            result = createPathFollower(kind, pathIndex);
            // each instance starts further along the path
            for (int steps = index * 20; steps >= 0; steps -= 2) {
               result.stepToward(2);
            }
         }
      }

      return result;
   }

   /**
    * arg becomes the path index into MapOutlines.outlines, and advancePath places the node before
    * bounds are computed and it joins the ring.
    */
   public static Node createPathFollower(int kind, int arg) {
      Node created;
      (created = new Node(kind, 0, 0)).arg = arg;
      created.advancePath();
      created.updateBounds();
      GameWorld.nodeRing.add(created);
      return created;
   }

   /**
    * Reads flat (x, y, direction) triples, using mode as the cursor, and wraps to 0 at the end.
    * Triples with direction -1 are passed over, and dx/dy become the next triple's point. With
    * path {10,20,0, 30,20,0} the first call puts the node at (10,20) aiming at (30,20); the next
    * puts it at (30,20), wraps mode to 0 and aims at (10,20). A path must hold at least one triple
    * whose direction is not -1, and its length must be a multiple of 3.
    */
   private void advancePath() {
      short[] path = MapOutlines.outlines[this.arg];

      do {
         this.posX = path[this.mode++];
         this.posY = path[this.mode++];
         this.direction = path[this.mode++];
         // Wrapping here, before dx/dy are read, keeps mode + 1 inside the array.
         if (this.mode >= path.length) {
            this.mode = 0;
         }
      } while (this.direction == -1);

      this.dx = path[this.mode];
      this.dy = path[this.mode + 1];
   }

   public static Node blankEntity() {
      return null;
   }

   /**
    * Only kind 0 gets a random non-negative arg; drawAt case 0 mixes it into the jitter seed so
    * neighbouring nodes flicker differently.
    */
   public static Node createRandomized(int kind, int x, int y) {
      if (kind == 0) {
         return createObject(kind, x, y, Math.abs(RandomUtil.nextRandom()));
      }
      return createObject(kind, x, y, 0);
   }

   /**
    * Creates, adds to the ring and then applies per-kind setup; several kinds are dropped onto the
    * surface below with GameWorld.scanDown.
    */
   public static Node createObject(int kind, int x, int y, int arg) {
      // Clearing bit 0 rounds x down to an even column, for example 37 to 36.
      int evenX = x & ~1;
      Node created = new Node(kind, evenX, y);
      GameWorld.nodeRing.add(created);
      created.arg = arg;
      // Kinds 70..99 are grounded before the first bounds pass; updateBounds also gives them their
      // frame from GameWorld.pickupId.
      if (kind >= 70 && kind <= 99) {
         created.posY = GameWorld.scanDown(evenX, y);
      }

      created.updateBounds();
      switch (kind) {
         // Turns arg into the first odd size whose running sum 3 + 5 + ... reaches arg. For arg 5
         // the loop goes to size 3 with 2 left, then size 5 with -3 left, so arg becomes 5; arg 0
         // gives 1. The case then falls into the grounding below, and interact later uses arg as
         // the launch speed.
         case 10: {
            int size = 1;
            for (int remaining = arg; remaining > 0; remaining -= size) {
               size += 2;
            }
            created.arg = size;
         }
         case 9:
         case 11:
         case 16:
            created.posY = GameWorld.scanDown(evenX, y);
            created.updateBounds();
            break;
         // The orbit centre is the creation point, and direction records which way the angle turns
         // in tickAction; arg stays as the starting angle in degrees.
         case 57:
            created.dx = evenX;
            created.dy = y;
            created.direction = arg;
            break;
         // frame takes the passed frame id and arg becomes a lifetime in ticks. counter starts at
         // -1 and tickAction removes the node once ++counter reaches arg. For frame 356 (arg 3),
         // the tick at creation gives counter 0, and frames 356, 357 and 358 show before removal
         // on the third game tick.
         case 59:
            created.frame = arg;
            if (created.frame == 356) {
               created.arg = 3;
            }

            if (created.frame == 0) {
               created.arg = 1;
            }

            if (created.frame == 0) {
               created.arg = 1;
               created.posY -= Graphics.imageHeight(created.frame) / 2;
            }

            created.counter = -1;
            created.updateBounds();
            break;
         default:
            break;
      }

      // One tick runs at creation, so each kind starts in the state it would reach after its first
      // update.
      created.tickAction();
      return created;
   }

   /**
    * Sets the key-30 name and palette to the defaults used before any saved values are read.
    */
   public static void initConstants() {
      playerName = StringTable.get(98);
      paletteB = 0;
      paletteA = 132;
   }

   /**
    * Builds the key-30 node with an action queue, without adding it to the ring, and zeroes the
    * statics that write saves with it; health starts at GameWorld.maxHealth.
    */
   public static Node createPlayerState() {
      Node player;
      (player = new Node(30, 0, 0)).actionQueue = new short[5];
      health = GameWorld.maxHealth;
      fragmentCount = 0;
      coinPickups = 0;
      coinBuffer = 0;
      gemCount = 0;
      shownPower = 0;
      powerTimer = 0;
      return player;
   }

   /**
    * setAction runs first so frame and direction exist before snapToWall looks up the box and
    * walks along directionDeltas.
    */
   public static Node createCharacter(int kind, int x, int y, int action) {
      Node created;
      (created = new Node(kind, x, y)).actionQueue = new short[5];
      created.setAction(action);
      created.posX = x;
      created.posY = y;
      // flags is 1 << mode, so this asks whether the chosen mode is in a fixed set; only those
      // modes are pressed against the surface in the current direction.
      if ((created.flags & 0x86d9df) != 0) {
         created.snapToWall(x, y);
      }

      created.updateBounds();
      GameWorld.nodeRing.add(created);
      return created;
   }

   /**
    * Anchor bits move the point relative to the frame size: bit 4 adds half the width, bit 8
    * subtracts it, bit 0x10 adds the full height and bit 2 adds half of it. For a 10x8 frame with
    * anchor 4|0x10, x grows by 5 and y by 8 before the key-120 node is built.
    */
   public static Node createWithOffset(int frame, int x, int y, int anchor) {
      int width = Graphics.imageWidth(frame);
      int height = Graphics.imageHeight(frame);
      if ((anchor & 4) != 0) {
         x += width / 2;
      }

      if ((anchor & 8) != 0) {
         x -= width / 2;
      }

      if ((anchor & 0x10) != 0) {
         y += height;
      }

      if ((anchor & 2) != 0) {
         y += height / 2;
      }

      Node created;
      (created = new Node(120, x, y)).frame = frame;
      created.updateBounds();
      created.visible = true;
      GameWorld.nodeRing.add(created);
      return created;
   }

   /**
    * Record layout: kind byte (-1 ends the list), x and y shorts, a link byte, then fields chosen
    * by kind. write produces the same order.
    */
   public static Node read(DataInputStream stream) throws Exception {
      byte kind;
      // A -1 kind byte ends the list and yields null.
      if ((kind = stream.readByte()) == -1) {
         return null;
      }
      short x = stream.readShort();
      short y = stream.readShort();
      Node n = new Node(kind, x, y);
      byte links;
      // Each link bit makes this node the target of one global reference: 1 interactTarget, 2
      // blockingTarget, 4 GameWorld.selectedNode, 8 ScriptPlayer.target.
      if (((links = stream.readByte()) & 1) != 0) {
         interactTarget = n;
      }

      if ((links & 2) != 0) {
         blockingTarget = n;
      }

      if ((links & 4) != 0) {
         GameWorld.selectedNode = n;
      }

      if ((links & 8) != 0) {
         ScriptPlayer.target = n;
      }

      switch (kind) {
         // Kind 0 reads its int arg and then falls into the shared frame/mode/counter layout of
         // kinds 1 and 3.
         case 0:
            n.arg = stream.readInt();
         case 1:
         case 3:
            n.frame = stream.readShort();
            n.mode = stream.readByte();
            n.counter = stream.readShort();
            break;
         case 4:
            n.frame = stream.readShort();
            n.dx = stream.readByte();
            n.dy = stream.readByte();
            n.bottom = stream.readShort();
            break;
         // Kind 59 reads its lifetime and then falls into the frame read; kind 9 below likewise
         // reads counter before arg.
         case 59:
            n.arg = stream.readShort();
         case 6:
         case 7:
         case 8:
            n.frame = stream.readShort();
            break;
         case 9:
            n.counter = stream.readShort();
         case 15:
         case 51:
            n.arg = stream.readShort();
            break;
         case 10:
         case 16:
            n.frame = stream.readShort();
            n.arg = stream.readShort();
            n.mode = stream.readShort();
            n.visible = stream.readBoolean();
            break;
         case 11:
            n.direction = stream.readShort();
            n.mode = stream.readByte();
            n.visible = stream.readBoolean();
            break;
         case 12:
         case 13:
         case 14:
         case 18:
         case 23:
         case 52:
         case 53:
            break;
         case 17:
         case 50:
            n.mode = stream.readShort();
            n.arg = stream.readShort();
            // Kinds 17 and 50 keep a box from the stream because updateBounds has no case that
            // rebuilds it.
            n.left = n.posX;
            n.top = n.posY;
            n.right = stream.readShort();
            n.bottom = stream.readShort();
            n.visible = stream.readBoolean();
            break;
         case 22:
         case 25:
            n.frame = stream.readShort();
            n.dx = stream.readShort();
            n.dy = stream.readShort();
            n.mode = stream.readByte();
            break;
         case 54:
         case 55:
         case 56:
         case 58:
            n.arg = stream.readShort();
            n.mode = stream.readByte();
            n.direction = stream.readByte();
            n.dx = stream.readShort();
            n.dy = stream.readShort();
            break;
         case 57:
            n.arg = stream.readShort();
            n.dx = stream.readShort();
            n.dy = stream.readShort();
            n.direction = stream.readByte();
            break;
         case 120:
            n.frame = stream.readShort();
            n.counter = stream.readShort();
            n.visible = stream.readBoolean();
            break;
         default:
            // Keys 30..49 get an action queue again, because the queue contents are not saved.
            if (kind >= 30 && kind <= 49) {
               n.actionQueue = new short[5];
               n.mode = stream.readByte();
               n.flags = stream.readShort();
               n.direction = stream.readByte();
               n.frame = stream.readShort();
               if (kind >= 30 || kind <= 38) {
                  n.dx = stream.readByte();
                  n.dy = stream.readByte();
                  n.counter = stream.readShort();
                  n.sequenceId = stream.readShort();
                  // The sequence is looked up again from the saved sequenceId, and counter resumes
                  // at the saved position within it.
                  n.sequence = n.sequenceId > 0 ? PatternTable.sequences[n.sequenceId] : null;
               }

               // The key-30 record carries the shared statics, so loading it restores them.
               if (kind == 30) {
                  paletteA = stream.readByte();
                  paletteB = stream.readByte();
                  playerName = stream.readUTF();
                  health = stream.readByte();
                  coinBuffer = stream.readShort();
                  coinPickups = stream.readShort();
                  gemCount = stream.readShort();
                  fragmentCount = stream.readShort();
                  powerTimer = stream.readShort();
               }
            }
            break;
      }

      // Recomputes the box from the restored fields for every kind whose box is derived rather
      // than stored.
      n.updateBounds();
      return n;
   }

   /**
    * Must stay in step with read field for field; a changed width or order in one breaks every
    * later record in the stream.
    */
   public final void write(DataOutputStream stream) throws Exception {
      stream.writeByte(this.key);
      stream.writeShort(this.posX);
      stream.writeShort(this.posY);
      // Packs the same four global references read decodes, one bit each.
      int links = (interactTarget == this ? 1 : 0) | (blockingTarget == this ? 2 : 0) | (GameWorld.selectedNode == this ? 4 : 0) | (ScriptPlayer.target == this ? 8 : 0);
      // Keys 70..92 never record links, so loading cannot restore those references onto them.
      if (this.key >= 70 && this.key <= 92) {
         links = 0;
      }
      stream.writeByte(links);
      switch (this.key) {
         case 0:
            stream.writeInt(this.arg);
            break;
         case 1:
         case 3:
            break;
         case 4:
            stream.writeShort(this.frame);
            stream.writeByte(this.dx);
            stream.writeByte(this.dy);
            stream.writeShort(this.bottom);
            return;
         case 59:
            stream.writeShort(this.arg);
         case 6:
         case 7:
         case 8:
            stream.writeShort(this.frame);
            return;
         case 9:
            stream.writeShort(this.counter);
         case 15:
         case 51:
            stream.writeShort(this.arg);
            return;
         case 10:
         case 16:
            stream.writeShort(this.frame);
            stream.writeShort(this.arg);
            stream.writeShort(this.mode);
            stream.writeBoolean(this.visible);
            return;
         case 11:
            stream.writeShort(this.direction);
            stream.writeByte(this.mode);
            stream.writeBoolean(this.visible);
            return;
         case 12:
            return;
         case 13:
            return;
         case 14:
            return;
         case 17:
         case 50:
            stream.writeShort(this.mode);
            stream.writeShort(this.arg);
            stream.writeShort(this.right);
            stream.writeShort(this.bottom);
            stream.writeBoolean(this.visible);
            return;
         case 18:
            return;
         case 22:
         case 25:
            stream.writeShort(this.frame);
            stream.writeShort(this.dx);
            stream.writeShort(this.dy);
            stream.writeByte(this.mode);
            return;
         case 23:
            return;
         case 52:
         case 53:
            return;
         case 54:
         case 55:
         case 56:
         case 58:
            stream.writeShort(this.arg);
            stream.writeByte(this.mode);
            stream.writeByte(this.direction);
            stream.writeShort(this.dx);
            stream.writeShort(this.dy);
            return;
         case 57:
            stream.writeShort(this.arg);
            stream.writeShort(this.dx);
            stream.writeShort(this.dy);
            stream.writeByte(this.direction);
            return;
         case 120:
            stream.writeShort(this.frame);
            stream.writeShort(this.counter);
            stream.writeBoolean(this.visible);
            return;
         default:
            if (this.key >= 30 && this.key <= 49) {
               stream.writeByte(this.mode);
               stream.writeShort(this.flags);
               stream.writeByte(this.direction);
               stream.writeShort(this.frame);
               if (this.key >= 30 || this.key <= 38) {
                  stream.writeByte(this.dx);
                  stream.writeByte(this.dy);
                  stream.writeShort(this.counter);
                  stream.writeShort(this.sequenceId);
               }

               if (this.key == 30) {
                  stream.writeByte(paletteA);
                  stream.writeByte(paletteB);
                  stream.writeUTF(playerName);
                  stream.writeByte(health);
                  stream.writeShort(coinBuffer);
                  stream.writeShort(coinPickups);
                  stream.writeShort(gemCount);
                  stream.writeShort(fragmentCount);
                  stream.writeShort(powerTimer);
               }
            }
            return;
      }

      // Only kinds 0, 1 and 3 leave the switch by break and reach this shared tail; kind 0 has
      // already written its int arg.
      stream.writeShort(this.frame);
      stream.writeByte(this.mode);
      stream.writeShort(this.counter);
   }

   /**
    * Applies an action and teleports. For key 30 the box is refreshed first so checkCollisions
    * tests the new spot.
    */
   public final void placeAt(int x, int y, int action) {
      this.setAction(action);
      this.posX = x;
      this.posY = y;
      if (this.key == 30) {
         this.updateBounds();
         this.checkCollisions();
      }

      // Same mode-set test as createCharacter, pressing the node onto the surface it faces.
      if ((this.flags & 0x86d9df) != 0) {
         this.snapToWall(x, y);
      }

      this.updateBounds();
   }

   public static Node nullEntity() {
      return null;
   }

   /**
    * Packs type into the high bits of arg: type 2, param 5 gives 2 * 256 + 5 = 517.
    */
   public static Node createTypedItem(int x, int y, int type, int param) {
      return createItem(0, x, y, 1, 1, (type << 8) + param);
   }

   public static Node createTagged(int x, int y, int tag) {
      return createItem(5, x, y, 1, 1, tag);
   }

   /**
    * Key-50 node with an explicit box, where right and bottom are one past the last pixel;
    * updateBounds leaves this box alone.
    */
   public static Node createItem(int mode, int x, int y, int width, int height, int arg) {
      Node item;
      (item = new Node(50, x, y)).mode = mode;
      item.arg = arg;
      item.left = x;
      item.top = y;
      item.right = x + width;
      item.bottom = y + height;
      GameWorld.nodeRing.add(item);
      return item;
   }

   /**
    * Built as a key-50 item and then rekeyed to 17, after it has been added to the ring.
    */
   public static Node createSolidBox(int x, int y, int width, int height) {
      Node n = createItem(0, x, y, width, height, 0);
      n.key = 17;
      return n;
   }

   /**
    * Converts world coordinates to screen coordinates using GameWorld.viewX/viewY.
    */
   public final void draw(Graphics g) {
      this.drawAt(g, this.posX - GameWorld.viewX, this.posY - GameWorld.viewY);
   }

   /**
    * Invisible nodes draw nothing; some kinds also skip drawing when GameWorld.isWalkable is true
    * at their position.
    */
   public final void drawAt(Graphics g, int x, int y) {
      if (!this.visible) {
         return;
      }
      switch (this.key) {
         case 0: {
            // While counter is 0 or below, a base frame is drawn with two flickering overlays;
            // otherwise a short three-frame sequence runs.
            if (this.counter <= 0) {
               g.drawImage(322, x, y, 3);
               for (int index = 0; index < 2; ++index) {
                  // Dividing by 7 keeps the same random jitter for 7 consecutive frame counts, and
                  // index * arg separates the two overlays.
                  int seed = this.posX + this.posY + GameCanvas.frameCount + index * this.arg;
                  Util.random.setSeed(seed / 7);
                  int value = Math.abs(Util.random.nextInt());
                  // value % 20 is 0..19, so jitterX ranges from -9 to 10; jitterY uses other
                  // digits of the same value.
                  int jitterX = 10 - value % 20;
                  int jitterY = 10 - value / 1111 % 20;
                  int wave;
                  if ((wave = Util.triangleWave(seed, 4)) > 0) {
                     g.drawImage(358 + wave, x + jitterX, y + jitterY, 3);
                  }
               }
               return;
            }
            int elapsed;
            // elapsed counts up as tickAction lowers counter, and only the first three values draw
            // a frame.
            if ((elapsed = this.arg - this.counter) < 3) {
               g.drawImage(323 + elapsed, x, y, 3);
            }
            return;
         }
         case 1:
            g.drawImage(this.frame, x, y, 3);
            return;
         case 3:
            return;
         // Tiles the frame upward inside a 130-pixel-wide clip. tiled is the height rounded up to
         // a multiple of dy: height 25 and dy 8 give 32, so drawing starts 7 pixels above y and
         // the last tile ends at the bottom.
         case 4: {
            int height = this.bottom - this.top;
            g.setClip(0, y, 130, height);
            // dy must be non-zero here; it comes from the frame height set in attachChainLink or
            // from the saved byte.
            int tiled = (height + this.dy - 1) / this.dy * this.dy;
            Util.drawSpriteRun(g, this.frame, x, y + height - tiled, tiled);
            return;
         }
         case 6:
            // Cycles four frames with a phase taken from position, so neighbouring nodes animate
            // out of step.
            this.frame = 332 + (GameCanvas.frameCount + this.posX / 7 + this.posY) % 4;
            g.drawImage(this.frame, x, y, 3);
            return;
         case 7:
            if (GameWorld.isWalkable(this.posX, this.posY)) {
               return;
            }
            this.frame = 336 + (GameCanvas.frameCount + this.posX / 7 + this.posY) % 8;
            g.drawImage(this.frame, x, y, 3);
            return;
         case 8: {
            if (GameWorld.isWalkable(this.posX, this.posY)) {
               return;
            }
            int frameCount = Math.max(-349, 1);
            this.frame = 350 + (GameCanvas.frameCount + this.posX / 7 + this.posY) % frameCount;
            g.drawImage(this.frame, x, y, 3);
            return;
         }
         case 9: {
            // Frame 344 is used until counter reaches 5. While counter is positive an icon for the
            // key-30 node's facing is drawn above it.
            int frameId = this.counter < 5 ? 344 : 345;
            g.drawImage(frameId, x, y, 33);
            if (this.counter > 0) {
               int height = Graphics.imageHeight(frameId);
               drawPlayerSprite(g, GameWorld.playerNode.direction == 0 ? 196 : 200, x, y - 17 - height);
            }

            if (interactTarget != this) {
               this.drawIndicator(g, x, y - 13, 3);
               return;
            }
            break;
         }
         case 10:
            // For counter 1..10 the frame alternates between 347 and 348; at 0 or after 10 it
            // rests on 346 with an indicator.
            this.frame = this.counter != 0 && this.counter <= 10 ? 347 + this.counter % 2 : 346;
            if (this.frame == 346) {
               this.drawIndicator(g, x, y - 13, 2);
            }

            g.drawImage(this.frame, x, y, 33);
            return;
         case 11:
            this.drawLift(g, x, y);
            return;
         case 12:
            return;
         case 13:
            return;
         case 14:
            return;
         case 15:
            return;
         case 16:
         case 70:
            return;
         case 18:
         case 51:
            this.drawCounterAt(g, x, y);
            return;
         case 19: {
            if (GameWorld.isWalkable(this.posX, this.posY)) {
               return;
            }
            int bobY = y + (Util.triangleWave(GameCanvas.frameCount / 2, 3) - 6);
            g.drawImage(268, x, bobY, 3);
            g.drawImage(269 + GameCanvas.frameCount % 3, x, bobY, 3);
            return;
         }
         case 20:
            if (this.counter >= 0 && this.counter < 1) {
               g.drawImage(0 + this.counter, x, y, 33);
               return;
            }
            break;
         case 21:
            if (this.counter >= 0 && this.counter < 4) {
               g.drawImage(272 + this.counter, x, y, 33);
               return;
            }
            break;
         case 22:
         case 25:
         case 120:
            g.drawImage(this.frame, x, y, 33);
            return;
         case 23:
            return;
         case 24:
            return;
         case 30:
            if (interactTarget != null) {
               return;
            }

            if (blockingTarget == this) {
               return;
            }

            if (GameWorld.currentLevel == -1 && GameWorld.spawnTimer != 0) {
               return;
            }

            // A label longer than one character switches floor-facing actors to an alternating
            // two-frame talking pose.
            if (this.lines != null && this.direction <= 1 && (this.lines.length > 1 || this.lines[0].length() > 1)) {
               this.frame = 197 + this.direction * 4;
               this.frame += GameCanvas.frameCount % 2;
            }

            drawPlayerSprite(g, this.frame, x, y);
            // Mode 21 draws the attack overlay on top of the body.
            if (this.mode == 21) {
               this.drawAttack(g, x, y);
               return;
            }
            break;
         case 50:
            // Key-50 items in mode 0 show an arrow pointing inward near the map's left or right
            // edge, and a bobbing marker elsewhere.
            if (this.mode == 0 && !GameWorld.isWalkable(this.posX, this.posY)) {
               if (this.posX < 5) {
                  this.drawIndicator(g, x + 6, y + 1, 0);
                  return;
               }

               if (this.posX > GameWorld.instance.areaWidth - 5) {
                  this.drawIndicator(g, x - 6, y + 1, 1);
                  return;
               }

               this.drawIndicator(g, x, y, 3);
               return;
            }
            break;
         case 52:
            return;
         case 53:
            return;
         case 54: {
            if (GameWorld.isWalkable(this.posX, this.posY)) {
               return;
            }
            // Each direction owns four frames from 236; transform comes from LevelData.transforms
            // for that direction.
            int base = this.direction * 4;
            int transform = LevelData.transforms[this.direction];
            int phase = GameCanvas.frameCount % 3;
            // Bits 8 and 0x20 of the transform nudge the drawing one pixel right or down.
            if ((transform & 8) != 0) {
               ++x;
            }

            if ((transform & 0x20) != 0) {
               ++y;
            }

            g.drawImage(237 + base + phase, x, y, transform);
            // On phases 0 and 1 the second frame is shifted one step along the direction's delta.
            if (phase <= 1) {
               int deltaIndex = this.direction * 2;
               x += directionDeltas[deltaIndex];
               y += directionDeltas[deltaIndex + 1];
            }

            g.drawImage(236 + base, x, y, transform);
            return;
         }
         case 55:
            return;
         case 56:
            // The second frame uses direction * 1, so direction d picks frame 231 + d.
            g.drawImage(233 + Util.triangleWave(GameCanvas.frameCount, 3), x, y, LevelData.transforms[this.direction]);
            g.drawImage(231 + this.direction * 1, x, y, LevelData.transforms[this.direction]);
            return;
         case 57:
            g.drawImage(233 + Util.triangleWave(GameCanvas.frameCount, 3), x, y, 3);
            g.drawImage(231, x, y, 3);
            return;
         case 58:
            return;
         case 59:
            if (this.counter >= 0) {
               g.drawImage(this.frame + this.counter, x, y, 3);
               return;
            }
            break;
         case 71:
            return;
         case 74:
            return;
         case 75:
            return;
         case 79:
            return;
         case 80:
            return;
         case 81:
            return;
         case 85:
            return;
         case 86:
            return;
         case 87:
            return;
         case 88:
            return;
         case 89:
            return;
         case 91:
            return;
         default:
            // Keys 31..38 draw through drawSprite with palette 10 + (key - 31), which selects
            // drawSprite's non-player branch. Key 30 never gets here because its own case handles
            // it.
            if (this.key >= 30 && this.key <= 38) {
               if (GameWorld.currentLevel == -1 && GameWorld.spawnTimer != 0 || blockingTarget == this) {
                  break;
               }
               // Key 31 gets index 0, which also selects LevelData.palettes[0].
               int index = this.key - 30 - 1;
               if (this.lines != null && this.direction <= 1 && this.key != 38 && (this.lines.length > 1 || this.lines[0].length() > 1)) {
                  this.frame = 197 + this.direction * 4;
                  this.frame += GameCanvas.frameCount % 2;
               }

               drawSprite(g, this.frame, x, y, 10 + index, LevelData.palettes[index], 0);
               return;
            }
            if (this.key >= 41 && this.key <= 42) {
               this.drawPet(g, x, y);
               return;
            }
            if (this.key >= 43 && this.key <= 47) {
               this.drawCritter(g, x, y);
            }
            break;
      }
   }

   /**
    * Draws the body, then a talking, blinking or resting overlay; each direction owns five frames
    * from 221.
    */
   private void drawPet(Graphics g, int x, int y) {
      if (blockingTarget == this) {
         return;
      }

      int frameId = 0;
      // When a sequence drives frame, direction is derived from it: frame 226 gives (226 - 221) /
      // 5 = 1.
      if (this.sequenceId > 0) {
         frameId = this.frame;
         this.direction = (frameId - 221) / 5;
      }

      int base = this.direction * 5;
      if (frameId == 0) {
         frameId = 221 + base;
      }

      g.drawImage(frameId, x, y, 3);
      if (this.lines != null) {
         g.drawImage(224 + GameCanvas.frameCount % 2 + base, x, y, 3);
         return;
      }
      if (this.frame == 0) {
         g.drawImage(0, x, y - GameCanvas.frameCount % 2, 3);
         return;
      }
      g.drawImage(223 + base, x, y, 3);
      // The extra frame shows only when GameCanvas.tickRandom + posX is a multiple of 25.
      if ((GameCanvas.tickRandom + this.posX) % 25 == 0) {
         g.drawImage(222 + base, x, y, 3);
      }
   }

   /**
    * Uses the talking frames while a label longer than one character is up; otherwise it draws its
    * frame and, in mode 8, sometimes the following frame.
    */
   private void drawCritter(Graphics g, int x, int y) {
      if (GameWorld.isWalkable(this.posX, this.posY)) {
         return;
      }

      // The same "more than one character" test as elsewhere, so a lone "!" or "_" does not start
      // a talking pose.
      if (this.lines != null && (this.lines.length > 1 || this.lines[0].length() > 1)) {
         int talkOffset = this.direction == 0 ? 0 : 8;
         g.drawImage(210 + GameCanvas.frameCount % 3 + talkOffset, x, y, 3);
         return;
      }
      g.drawImage(this.frame, x, y, 3);
      if (this.mode == 8 && (GameCanvas.tickRandom + this.posX) % 21 == 0) {
         g.drawImage(this.frame + 1, x, y, 3);
      }
   }

   /**
    * Per-tick update chosen by key; keys not listed fall to the default, which handles actors.
    */
   public final void tickAction() {
      switch (this.key) {
         case 0:
            // Kind 0 counts down to 0 and then does nothing until counter is set again.
            if (this.counter > 0) {
               --this.counter;
               return;
            }
            break;
         case 1:
            this.advanceTimer();
            return;
         case 3:
            return;
         case 9:
            if (this.counter > 0) {
               // At counter 5 the nodes after this one are walked. Key-50 nodes are enabled and
               // hidden key-10/11 nodes get a capture marker. Key-20 markers are stepped over. A
               // chain link ends the walk, putting its owner in mode 1 and selecting it, and any
               // other key also ends the walk.
               if (this.counter == 5) {
                  Node linked = (Node) this.next;
                  while (true) {
                     int linkedKey;
                     // The walk expects a non-matching node or a chain link before it could wrap
                     // around the ring.
                     if ((linkedKey = linked.key) == 50) {
                        linked.enable();
                     } else {
                        if (linkedKey == 4) {
                           Node owner;
                           (owner = skipChainLinks(linked.next)).mode = 1;
                           GameWorld.selectedNode = owner;
                           break;
                        }
                        if (linkedKey != 10 && linkedKey != 11) {
                           if (linkedKey != 20) {
                              break;
                           }
                        } else if (!linked.visible) {
                           linked.insertAfter(createMarker(linked.posX, linked.posY));
                        }
                     }
                     linked = (Node) linked.next;
                  }
               }

               // counter starts at 1 from interact, so the node lives until the tick that takes
               // counter from 10 to 11; it then clears interactTarget and removes itself along
               // with a preceding key-50 node.
               if (this.counter++ >= 10) {
                  this.counter = 0;
                  interactTarget = null;
                  this.remove();
                  return;
               }
            }
            break;
         case 10:
            if (this.counter > 0) {
               ++this.counter;
               return;
            }
            break;
         case 11:
            // After more than 10 ticks in mode 1 the node is released, and the key-30 node is
            // placed at its x and given action 22.
            if (this.mode == 1) {
               ++this.counter;
               if (this.counter > 10) {
                  this.mode = 0;
                  interactTarget = null;
                  GameWorld.playerNode.posX = this.posX;
                  GameWorld.playerNode.setAction(22);
                  GameCanvas.playSound(9);
                  return;
               }
            }
            break;
         case 12:
            return;
         case 13:
         case 18:
            return;
         case 14:
            return;
         case 16:
         case 70:
            return;
         case 20:
            this.tickMarker();
            return;
         case 21:
            if (++this.counter >= 4) {
               this.remove();
               return;
            }
            break;
         case 22:
            this.tickStackMove();
            return;
         case 23:
            return;
         case 24:
            return;
         case 25:
            return;
         case 51:
            // counter resets every 25 frame counts, phase-shifted by posX; drawCounterAt and
            // checkCollisions read the rising count.
            if ((GameCanvas.frameCount + this.posX) % 25 == 0) {
               this.counter = 0;
               return;
            }
            ++this.counter;
            return;
         case 53:
            return;
         case 54:
            this.stepToward(1);
            return;
         case 55:
            return;
         case 56:
            this.stepToward(3);
            return;
         case 57: {
            // direction 1 adds 350, which is -10 mod 360: angle 0 becomes 350 instead of 10.
            this.arg = (this.arg + (this.direction == 1 ? 350 : 10)) % 360;
            // sinDegrees/cosDegrees are scaled by 4096, so the node circles at radius 38 around
            // (dx, dy).
            this.posX = this.dx + Util.sinDegrees(this.arg) * 38 / 4096;
            this.posY = this.dy + Util.cosDegrees(this.arg) * 38 / 4096;
            this.updateBounds();
            return;
         }
         case 58:
            return;
         case 59:
            if (++this.counter >= this.arg) {
               this.remove();
               return;
            }
            break;
         case 71:
            return;
         case 85:
            return;
         case 87:
         case 89:
         case 91:
            return;
         case 120:
            // Only frame-0 key-120 nodes flicker: each time counter falls below 0, visibility
            // toggles and a new random delay is drawn, shorter when mode is non-zero.
            if (this.frame == 0 && --this.counter < 0) {
               this.visible = !this.visible;
               this.counter = Util.randomBelow(this.mode != 0 ? 10 : 20);
               return;
            }
            break;
         default:
            if (this.key >= 30 && this.key <= 38) {
               this.updateAi();
               return;
            }

            if (this.key >= 41 && this.key <= 47) {
               // In mode 25 the node climbs one pixel and moves 20 pixels per tick while within 15
               // pixels of the 130-wide view, then takes its next action.
               if (this.mode == 25) {
                  if (this.posX >= GameWorld.viewX - 15 && this.posX <= GameWorld.viewX + 130 + 15) {
                     --this.posY;
                     this.posX += this.direction == 0 ? -20 : 20;
                  } else {
                     this.advanceQueue();
                  }
               } else {
                  // An exhausted or missing sequence is replaced before reading, so counter
                  // indexes a fresh one.
                  if (this.sequence == null || this.counter >= this.sequence.length) {
                     this.advanceQueue();
                  }

                  // Each sequence step is a frame followed by a short whose high byte is a signed
                  // x step and low byte a signed y step: 0x01FE moves +1 x and -2 y.
                  this.frame = this.sequence[this.counter++];
                  short step = this.sequence[this.counter++];
                  this.posX += (byte) (step >> 8);
                  this.posY += (byte) step;
               }

               this.decayLabel();
               this.updateBounds();
            }
            break;
      }
   }

   /**
    * Actor update: it runs the key-30 bookkeeping or the AI input, refills the sequence, takes the
    * next frame and step, probes the step against collision, applies or stops, and then runs
    * ground and corner checks.
    */
   private void updateAi() {
      if (this.key == 30) {
         // Scales powerTimer to 0..16: 250 gives 250 * 16 / 500 = 8, and a negative timer
         // targets -1. shownPower and shownHealth then move one unit per tick.
         int target = powerTimer >= 0 ? powerTimer * 16 / 500 : -1;
         if (shownPower != target) {
            shownPower = Util.stepTowards(shownPower, target, 1);
         }

         if (shownHealth != health) {
            shownHealth = Util.stepTowards(shownHealth, health, 1);
         }

         if (touchMarkerTicks > 0) {
            --touchMarkerTicks;
         }

         // After damage sets hurtTimer to 20, the five ticks that leave it at 19..15 return
         // here and skip movement entirely.
         if (hurtTimer > 0) {
            --hurtTimer;
            if (hurtTimer >= 15) {
               return;
            }
         }

         --powerTimer;
         if (--blinkCountdown < 0) {
            blinkCountdown = (byte) (10 + Util.randomBelow(20));
         }

         this.checkCollisions();
         this.hitAttackTargets();
         // A touch that began an interaction freezes movement for this tick.
         if (interactTarget != null) {
            return;
         }
      } else if (GameWorld.currentLevel == -1 && GameWorld.spawnTimer == 0) {
         this.handleInput();
      }

      if (this.sequence == null || this.counter >= this.sequence.length) {
         this.advanceQueue();
      }

      // Also writes offsetX/offsetY, which the rest of this method consumes.
      int nextFrame = this.nextFrame();
      boolean blocked = false;
      // Mode 22 moves a fixed 15 pixels up per tick. When the box there collides, it snaps up to
      // the surface and takes action 24.
      if (this.mode == 22) {
         byte[] box = AnimationTable.getFrameData(0, nextFrame);
         GameWorld.setBounds(this.posX + offsetX + box[0], this.posY + offsetY + box[1], box[2], box[3]);
         GameWorld.setTimers(3);
         GameWorld.collisionMode = 2;
         boolean hit;
         if (hit = GameWorld.isAreaBlocked(this.posX + offsetX + box[0], this.posY + offsetY + box[1], box[2], box[3])) {
            if (offsetX == 0) {
               this.posY = GameWorld.scanUp(this.posX, this.posY);
               this.setAction(24);
            } else {
               this.setAction(0);
            }
         } else {
            this.posX += offsetX;
            this.posY += offsetY;
            this.frame = nextFrame;
         }
      } else if (!this.tryTurnInnerCorner()) {
         // The key-30 node leaves modes 3 and 4 as soon as no key is held and no script runs.
         if (this.key == 30 && (this.mode == 4 || this.mode == 3) && GameCanvas.keysHeld == 0 && !ScriptPlayer.isRunning()) {
            this.setAction(0);
            this.advanceQueue();
         }

         boolean hitWhileJumping = false;
         int startDirection = this.direction;
         byte[] box;
         // Frames without a table-0 box, and mode 19, move without any probe.
         if ((box = AnimationTable.getFrameData(0, nextFrame)).length > 0 && this.mode != 19) {
            boolean moveFlag = this.key == 30 && launching && GameWorld.isFlagSet(1);

            // shrink the step until the target area is clear
            while (offsetX != 0 || offsetY != 0) {
               int targetX = this.posX + offsetX;
               int targetY = this.posY + offsetY;
               GameWorld.collisionMode = 2;
               GameWorld.pushNodes = moveFlag;
               // blocked ends true only when every non-zero step collided, because a clear step
               // exits the loop with false.
               if (!(blocked = GameWorld.isAreaBlocked(targetX + box[0], targetY + box[1], box[2], box[3]))) {
                  break;
               }

               // Any collision during a jump kills horizontal speed and records it, so
               // tryPushSideways can be tried below.
               if (this.mode == 5) {
                  this.dx = 0;
                  hitWhileJumping = true;
               }

               if (this.key == 30) {
                  launching = false;
               }

               // X shrinks to zero before Y does: a step of (3,2) that keeps colliding tries
               // (2,2), (1,2), (0,2), (0,1) and ends at (0,0).
               if (offsetX > 0) {
                  --offsetX;
                  continue;
               }
               if (offsetX < 0) {
                  ++offsetX;
                  continue;
               }
               if (offsetY > 0) {
                  --offsetY;
                  continue;
               }
               if (offsetY < 0) {
                  ++offsetY;
               }
            }
         }

         // A blocked jump turns its vertical speed into a one-pixel fall.
         if (blocked && this.mode == 5) {
            this.dy = 1;
         }

         // A sideways push, when it succeeds, replaces the normal landing or move.
         if (!hitWhileJumping || !this.tryPushSideways(startDirection)) {
            // Outside a jump, or in a jump with a collision one pixel below, the node stops and
            // pushOutOfOverlap pushes it out of any overlap; otherwise the shortened step is applied.
            if (blocked && (this.mode != 5 || this.collidesAt(0, 1, 0))) {
               this.setAction(0);
               this.pushOutOfOverlap();
            } else {
               this.posX += offsetX;
               this.posY += offsetY;
               this.frame = nextFrame;
               // The second step of a mode-13 sequence pulls the node back against the surface
               // with settleOnSurface.
               if (this.mode == 13 && this.counter == 2) {
                  this.settleOnSurface();
               }
            }
         }

         // checkFooting returns true while something is underfoot on both sides; only then may
         // tryTurnOuterCorner start a corner turn, and only on level -1, off the floor directions, or while
         // facing a tile.
         if (!isFrozen()) {
            boolean onGround = this.checkFooting();
            this.pushOutOfOverlap();
            if (onGround && (GameWorld.currentLevel == -1 || this.direction != 0 && this.direction != 1 || this.isFacingBlocked())) {
               this.tryTurnOuterCorner();
            }
         }
      }

      this.decayLabel();
      this.updateBounds();
   }

   /**
    * Moves up to step pixels per axis toward (dx, dy). Arriving still counts as movement, so the
    * next waypoint loads on the following call, when nothing changes.
    */
   private void stepToward(int step) {
      int oldX = this.posX;
      int oldY = this.posY;
      this.posX = Util.stepTowards(this.posX, this.dx, step);
      this.posY = Util.stepTowards(this.posY, this.dy, step);
      if (this.posX == oldX && this.posY == oldY) {
         this.advancePath();
      }

      this.updateBounds();
   }

   /**
    * In mode 2 the node lives three ticks and its frame follows counter from 0.
    */
   private void advanceTimer() {
      if (this.mode == 2 && ++this.counter >= 3) {
         this.remove();
      }

      this.frame = 0 + this.counter;
   }

   /**
    * Tries to slide the node past a ledge after a jump hit. It probes a one-pixel row just outside
    * the box, 3 pixels above mid-height, and requires the current box lifted 3 pixels to be clear.
    * Direction 0 uses command 768, which advanceQueue reads as mode 0, direction 2.
    */
   private boolean tryPushSideways(int direction) {
      byte[] box = AnimationTable.getFrameData(0, this.frame);
      int boxX = this.posX + box[0];
      int boxY = this.posY + box[1] + box[3] / 2 - 3;
      byte width = box[2];
      GameWorld.collisionLayer = 1;
      if (direction == 0) {
         if (GameWorld.isAreaBlocked(boxX - 1, boxY, width, 1) && !GameWorld.isAreaBlocked(this.left, this.top - 3, this.right - this.left, this.bottom - this.top)) {
            this.placeAt(boxX, boxY, 768);
            return true;
         }
      } else if (GameWorld.isAreaBlocked(boxX + 1, boxY, width, 1) && !GameWorld.isAreaBlocked(this.left, this.top - 3, this.right - this.left, this.bottom - this.top)) {
         this.placeAt(boxX + width - 1, boxY, 1280);
         return true;
      }

      return false;
   }

   /**
    * Refreshes every chain link directly before this node, so a moving owner drags each link's
    * bottom edge along.
    */
   public final void updateChain() {
      for (ListNode link = this.prev; link.key == 4; link = link.prev) {
         ((Node) link).updateBounds();
      }
   }

   /**
    * Derives the box by key: a table-0 box gives inclusive edges, a frame gives a box anchored at
    * its bottom or centre, some kinds compute it directly, and kinds with none keep the old box.
    */
   private void updateBounds() {
      int frameId = 0;
      boolean centered = false;
      byte[] box = null;
      switch (this.key) {
         case 0:
         case 1:
         case 3:
            box = AnimationTable.getFrameData(0, 322);
            break;
         case 4: {
            // A link not yet in a ring (next is itself) keeps its box until updateChain runs.
            if (this.next == this) {
               break;
            }

            Node owner = skipChainLinks(this.next);
            // The link is dx wide, centred on posX, and runs from posY down to its owner's top.
            this.left = this.posX - this.dx / 2;
            this.top = this.posY;
            this.right = this.left + this.dx;
            this.bottom = owner.top;
            return;
         }
         case 6:
            frameId = 332;
            centered = true;
            break;
         case 7:
            frameId = 336;
            centered = true;
            break;
         case 8:
            frameId = 350;
            centered = true;
            break;
         case 9:
            frameId = 344;
            break;
         case 10:
            frameId = 346;
            break;
         case 11:
            frameId = 316;
            break;
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 18:
         case 23:
         case 24:
         case 25:
         case 52:
         case 53:
         case 55:
         case 58:
            break;
         case 19:
            frameId = 268;
            centered = true;
            break;
         case 20:
            frameId = 0;
            break;
         case 21:
            frameId = 272;
            break;
         case 22:
         case 120:
            frameId = this.frame;
            break;
         // Width comes from frame 331. The bottom is the surface found by scanDown from 5 pixels
         // below posY, plus one.
         case 51: {
            int width = Graphics.imageWidth(331);
            this.left = this.posX - width / 2;
            this.right = this.left + width;
            this.top = this.posY;
            this.bottom = GameWorld.scanDown(this.posX, this.posY + 5) + 1;
            return;
         }
         case 54:
            // Each direction owns four frames from 236, and setBoundsFromFrame anchors the box by
            // direction.
            this.setBoundsFromFrame(AnimationTable.getFrameData(0, 236 + this.direction * 4));
            return;
         case 56:
            this.setBoundsFromFrame(AnimationTable.getFrameData(0, 231 + this.direction * 1));
            return;
         case 57: {
            int width = Graphics.imageWidth(231);
            int height = Graphics.imageHeight(231);
            this.left = this.posX - width / 2;
            this.top = this.posY - height / 2;
            this.right = this.left + width;
            this.bottom = this.top + height;
            return;
         }
         case 59:
            frameId = this.frame;
            centered = true;
            break;
         default:
            if (this.key >= 30 && this.key <= 49) {
               box = AnimationTable.getFrameData(0, this.frame);
               break;
            }
            // Kinds 70..99 take their frame from GameWorld.pickupId on every bounds pass.
            if (this.key >= 70 && this.key <= 99) {
               frameId = this.frame = GameWorld.pickupId();
            }
            break;
      }

      // A tile shorter than four bytes collapses the box to zero at the origin, which no
      // positive-area box overlaps.
      if (box != null) {
         if (box.length < 4) {
            this.bottom = 0;
            this.right = 0;
            this.top = 0;
            this.left = 0;
            return;
         }
         // Inclusive edges: a tile (-4, -10, 8, 10) at (50, 100) gives left 46, top 90, right 53,
         // bottom 99.
         this.left = this.posX + box[0];
         this.top = this.posY + box[1];
         this.right = this.left + box[2] - 1;
         this.bottom = this.top + box[3] - 1;
         return;
      }

      // frameId 0 means no frame-based box, and the old bounds stay.
      if (frameId != 0) {
         int width = Graphics.imageWidth(frameId);
         int height = Graphics.imageHeight(frameId);
         // A 16x12 frame at (50, 100) gives left 42 and right 58 either way; top is 94 when
         // centred and 88 when bottom-anchored.
         if (centered) {
            this.top = this.posY - height / 2;
         } else {
            this.top = this.posY - height;
         }
         this.left = this.posX - width / 2;
         this.right = this.left + width;
         this.bottom = this.top + height;
      }
   }

   /**
    * Anchors the tile box on the side given by direction / 2: 0 centres it above the point, 1
    * centres it vertically to the right, 2 puts it to the left, 3 centres it below.
    */
   private void setBoundsFromFrame(byte[] tile) {
      this.left = this.posX;
      this.top = this.posY;
      switch (this.direction / 2) {
         case 0:
            this.left -= tile[2] / 2;
            this.top -= tile[3];
            break;
         case 1:
            this.top -= tile[3] / 2;
            break;
         case 2:
            this.left -= tile[2];
            this.top -= tile[3] / 2;
            break;
         case 3:
            this.left -= tile[2] / 2;
            break;
         default:
            break;
      }

      this.right = this.left + tile[2] - 1;
      this.bottom = this.top + tile[3] - 1;
   }

   /**
    * Turns held keys for key 30, or random choices for other actors, into actions based on which
    * surface pair the node is on.
    */
   public final void handleInput() {
      if (ScriptPlayer.isRunning()) {
         return;
      }
      if (blockingTarget != null) {
         return;
      }
      if (GameWorld.inputLock != 0) {
         return;
      }

      // Both flags are mode-set tests on 1 << mode; busy modes are left alone until their sequence
      // ends.
      boolean onLadder = (this.flags & 0x1c2) != 0;
      boolean busy = (this.flags & 0x9e3e3e) != 0;
      // A sequence counts as finished when counter sits exactly at its length.
      boolean finished = this.sequence != null && this.counter == this.sequence.length;
      boolean left;
      boolean right;
      boolean up;
      boolean down;
      boolean fire;
      if (this.key == 30) {
         left = (GameCanvas.keysHeld & 1) != 0;
         right = (GameCanvas.keysHeld & 2) != 0;
         up = (GameCanvas.keysHeld & 4) != 0;
         down = (GameCanvas.keysHeld & 8) != 0;
         fire = (GameCanvas.keysHeld & 0x10) != 0;
         // While an interaction is active only left, right or down act, and only to cancel an
         // interaction with a node keyed 70..92.
         if (interactTarget != null) {
            if (interactTarget.key != 16 && interactTarget.key != 70) {
               if ((left || right || down) && interactTarget.key >= 70 && interactTarget.key <= 92) {
                  interactTarget.mode = 0;
                  interactTarget = null;
               }
               return;
            }
            return;
         }
      } else {
         fire = false;
         right = false;
         left = false;
         down = false;
         up = false;
         // Wandering runs only in debug mode, when the arg hold countdown has run out. On a random
         // roll above 80 a floor actor stops and faces down for a longer hold if mode 3 is
         // blocked, may fire while idle in mode 8, or picks a new random direction.
         if (GameWorld.debugMode && this.arg <= 0) {
            int choice = this.currentDirIndex();
            // counter 0 or a finished sequence means the actor is at a step boundary, where
            // changing action is allowed.
            if ((this.counter == 0 || finished) && Util.randomBelow(100) > 80) {
               if (this.direction != 0 && this.direction != 1 || this.mode != 3 || this.isFacingBlocked()) {
                  if (this.direction != 0 && this.direction != 1 || this.mode != 8 || Util.randomBelow(100) <= 5) {
                     int previous = choice;
                     if ((choice = Util.randomBelow(4)) != previous) {
                        this.arg = 5 + Util.randomBelow(10);
                     }
                  } else {
                     choice = 4;
                  }
               } else {
                  choice = 3;
                  this.arg = 15 + Util.randomBelow(30);
               }
            }

            // The choice is used as a single simulated key for the shared handling below.
            left = choice == 0;
            right = choice == 1;
            up = choice == 2;
            down = choice == 3;
            fire = choice == 4;
         } else {
            // Outside debug mode the hold countdown keeps running but no input is produced.
            --this.arg;
         }
      }

      // Modes flagged as busy finish their sequence before new input is taken.
      if (busy && !finished) {
         return;
      }

      // the direction pairs map to floor, left wall, right wall and ceiling
      switch (this.direction % 8 / 2) {
         case 0:
            if (this.mode != 22) {
               if (this.mode == 19) {
                  return;
               }

               // Up on the floor faces a tile if one is there; otherwise it starts a jump with dx
               // 5 and dy -11 unless already in mode 5.
               if (up) {
                  if (this.isFacingBlocked()) {
                     this.faceAndPlace(facedTile);
                     return;
                  }

                  if (this.mode != 5) {
                     this.startAirborne(this.direction, 5, -11, -1);
                     if (this.key == 30) {
                        GameCanvas.playSound(14);
                        return;
                     }
                  }
                  break;
               }

               if (left) {
                  if (onLadder) {
                     this.setAction(258);
                     return;
                  }

                  GameWorld.collisionMode = 1;
                  if (this.collidesAt(-1, 0, 0)) {
                     // When the box one pixel left collides, the node moves to the centre of the
                     // previous 20-pixel column and rises 20 pixels: posX 47 becomes (2 - 1) * 20
                     // + 10 = 30.
                     this.posX = (this.posX / 20 - 1) * 20 + 10;
                     this.posY -= 20;
                     return;
                  }

                  // tryPushBlock uses the node blocking that side and consumes the key press when it
                  // reacts.
                  if (this.tryPushBlock(-1)) {
                     return;
                  }

                  if (this.isFacingBlocked()) {
                     this.setAction(260);
                     return;
                  }

                  this.setAction(259);
                  return;
               }

               if (right) {
                  if (onLadder) {
                     this.setAction(514);
                     return;
                  }

                  if (this.tryPushBlock(1)) {
                     return;
                  }

                  if (this.isFacingBlocked()) {
                     this.setAction(516);
                     return;
                  }

                  this.setAction(515);
                  return;
               }

               if (down) {
                  if (this.tryTurnOuterCorner()) {
                     return;
                  }

                  if (onLadder) {
                     this.setAction(2);
                     // setAction starts mode 2 at once, and the queued command takes over when
                     // that sequence ends.
                     this.queueAction(0);
                     if (this.key == 30) {
                        GameCanvas.clearInput();
                        return;
                     }
                     break;
                  }

                  if (!this.isFacingBlocked()) {
                     this.setAction(1);
                     this.queueAction(8);
                     if (this.key == 30) {
                        GameCanvas.clearInput();
                        return;
                     }
                  }
                  break;
               }

               if (fire) {
                  if (this.key == 30) {
                     // Key 30 first tries to interact with an overlapping node, and retreats only
                     // when nothing responded.
                     if (!this.tryInteract()) {
                        this.tryStartAttack();
                        return;
                     }
                     break;
                  }

                  this.setAction(7);
                  return;
               }
            }
            break;
         case 1:
            // On the pair of directions 2 and 3, right faces a tile when one is there and
            // otherwise drops off with startFall(1). Up and down start mode 4 in directions 2
            // and 3 (commands 772 and 1028).
            if (right) {
               if (this.direction == 2) {
                  if (this.isFacingBlocked()) {
                     this.faceAndPlace(facedTile);
                     return;
                  }

                  this.startFall(1);
                  return;
               }

               if (this.isFacingBlocked()) {
                  this.faceAndPlace(facedTile);
                  return;
               }

               this.startFall(1);
               return;
            }

            if (up) {
               this.setAction(772);
               return;
            }

            if (down) {
               this.setAction(1028);
               return;
            }

            if (left) {
               if (this.tryTurnOuterCorner()) {
                  return;
               }
               break;
            }

            if (fire) {
               this.tryStartAttack();
               return;
            }
            break;
         case 2:
            if (left) {
               if (this.direction == 4) {
                  if (this.isFacingBlocked()) {
                     this.faceAndPlace(facedTile);
                     return;
                  }

                  this.startFall(0);
                  return;
               }

               if (this.isFacingBlocked()) {
                  this.faceAndPlace(facedTile);
                  return;
               }

               this.startFall(0);
               return;
            }

            if (up) {
               this.setAction(1284);
               return;
            }

            if (down) {
               this.setAction(1540);
               return;
            }

            if (right) {
               if (this.tryTurnOuterCorner()) {
                  return;
               }
               break;
            }

            if (fire) {
               this.tryStartAttack();
            }
            break;
         case 3:
            if (left) {
               this.setAction(1796);
               return;
            }

            if (right) {
               this.setAction(2052);
               return;
            }

            if (up) {
               if (this.tryTurnOuterCorner()) {
                  return;
               }
               break;
            }

            if (down) {
               if (this.direction == 6) {
                  if (this.isFacingBlocked()) {
                     this.faceAndPlace(facedTile);
                     return;
                  }

                  byte[] box = AnimationTable.getFrameData(0, this.frame);
                  // posY + 2 * box[1] + box[3] - 1 reflects posY about the vertical centre of the
                  // box, turning the node over before it drops.
                  this.posY = this.posY + box[1] + box[1] + box[3] - 1;
                  this.startFall(0);
                  return;
               }

               if (this.isFacingBlocked()) {
                  this.faceAndPlace(facedTile);
                  return;
               }

               byte[] box = AnimationTable.getFrameData(0, this.frame);
               this.posY = this.posY + box[1] + box[1] + box[3] - 1;
               this.startFall(1);
               return;
            }

            if (fire) {
               this.tryStartAttack();
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Needs a positive powerTimer; it sets mode 21, whose attack box hitAttackTargets checks each
    * tick, and returns to mode 0 after it.
    */
   private void tryStartAttack() {
      if (powerTimer > 0) {
         this.setAction(21);
         this.queueAction(0);
         GameCanvas.clearInput();
      }
   }

   /**
    * Overlap with a 5-pixel inset on this node's side, so grazing contact does not count.
    */
   private boolean overlaps(Node other) {
      return this.overlapsInset(other.left, other.top, other.right, other.bottom);
   }

   /**
    * This box is shrunk by 5 on each side before the test: with left 0 and right 20, x2 must be at
    * least 5 and x1 at most 15.
    */
   private boolean overlapsInset(int x1, int y1, int x2, int y2) {
      if (this.left + 5 <= x2 && this.right - 5 >= x1 && this.top + 5 <= y2 && this.bottom - 5 >= y1) {
         return true;
      }
      return false;
   }

   /**
    * Strict inequalities, so boxes that only share an edge do not intersect.
    */
   private boolean intersects(int x1, int y1, int x2, int y2) {
      if (this.left < x2 && this.right > x1 && this.top < y2 && this.bottom > y1) {
         return true;
      }
      return false;
   }

   /**
    * Frame-0 key-22 nodes have no frame box, so fixed extents of 50 pixels each side and 16 above
    * are tested against the GameWorld bounds.
    */
   public final boolean intersectsBounds() {
      if (this.key == 22 && this.frame == 0) {
         if (this.posX - 50 <= GameWorld.boundsRight && this.posX + 50 >= GameWorld.boundsLeft && this.posY - 16 <= GameWorld.boundsBottom && this.posY >= GameWorld.boundsTop) {
            return true;
         }
         return false;
      }
      if (this.left <= GameWorld.boundsRight && this.right >= GameWorld.boundsLeft && this.top <= GameWorld.boundsBottom && this.bottom >= GameWorld.boundsTop) {
         return true;
      }
      return false;
   }

   /**
    * Clears the queue, queues the command and applies it at once. frame takes the sequence's first
    * entry except for modes 12 and 13, whose corner moves keep the current frame, and a sequence
    * must exist after advanceQueue.
    */
   public final void setAction(int command) {
      int actionId = command & 0xff;
      this.actionCount = 0;
      this.queueAction(command);
      this.advanceQueue();
      if (actionId != 13 && actionId != 12) {
         this.frame = this.sequence[0];
      }
   }

   /**
    * Commands beyond the fifth are dropped without notice.
    */
   public final void queueAction(int value) {
      if (this.actionCount >= 5) {
         return;
      }
      this.actionQueue[this.actionCount++] = (short) value;
   }

   /**
    * Pops the next command, or picks an idle mode when the queue is empty, then rebuilds flags,
    * sequence and counter for the new mode.
    */
   private void advanceQueue() {
      int newMode = this.mode;
      int newDirection = this.direction;
      if (this.actionCount <= 0) {
         // Keys 39..49 idle in mode 8.
         if (this.key > 38 && this.key <= 49) {
            newMode = 8;
         } else {
            // An empty queue in mode 19 launches a jump with dx 12 to the right or -12 to the
            // left, depending on facing.
            if (this.mode == 19) {
               this.startAirborne(-1, this.direction == 0 ? -12 : 12, -13, 0);
               GameCanvas.playSound(14);
               return;
            }
            if (this.mode != 9 && this.mode != 5) {
               if ((this.flags & 0x1c2) != 0) {
                  newMode = 8;
               } else {
                  newMode = 0;
               }
            }
         }
      } else {
         // low byte is the mode, high byte the direction plus one
         newMode = (byte) this.actionQueue[0];
         // Command 1549 is 6 * 256 + 13, giving mode 13 and direction 5; a high byte of 0 keeps
         // the current direction.
         newDirection = (byte) (this.actionQueue[0] >> 8);
         if (--newDirection < 0) {
            newDirection = this.direction;
         }

         // The remaining commands shift down one slot so the oldest stays at index 0.
         if (--this.actionCount > 0) {
            System.arraycopy(this.actionQueue, 1, this.actionQueue, 0, this.actionCount);
         }
      }

      this.mode = newMode;
      this.flags = 1 << this.mode;
      this.direction = newDirection;
      if (this.key == 30 && this.mode == 19) {
         launching = true;
      }

      if (this.key >= 30 && this.key <= 38) {
         // Each direction owns a 25-entry row, so modes must stay below 25 for this lookup.
         this.sequenceId = modeSequences[this.direction * 25 + this.mode];
      } else if (this.key >= 41 && this.key <= 42) {
         if (this.mode == 26) {
            this.sequenceId = 0;
         } else if (this.mode == 25) {
            this.sequenceId = 0;
         } else if (this.mode == 27) {
            this.sequenceId = 0;
         } else {
            this.sequenceId = this.direction == 0 ? 60 : 61;
         }
      } else if (this.key >= 43 && this.key <= 47) {
         if (this.mode == 28) {
            this.sequenceId = 63;
         } else if (this.mode == 29) {
            this.sequenceId = 64;
         } else if (this.mode == 25) {
            this.sequenceId = 0;
         } else if (this.mode == 15) {
            this.sequenceId = 0;
         } else if (this.mode == 30) {
            this.sequenceId = 0;
         } else if (this.mode == 31) {
            this.sequenceId = 0;
         } else {
            this.sequenceId = this.direction == 0 ? 65 : 66;
         }
      }

      // counter restarts the sequence. When no new animation is chosen the previous sequence array
      // stays in place.
      this.counter = 0;
      if (this.sequenceId > 0) {
         this.sequence = PatternTable.sequences[this.sequenceId];
      }
   }

   /**
    * Queues mode 1 followed by mode 8 unless the node is already in one of those modes.
    */
   public final void queueWait() {
      if (this.mode != 1 && this.mode != 8) {
         this.setAction(1);
         this.queueAction(8);
      }
   }

   /**
    * Pushes the box out of an overlap. It looks for a side whose one-pixel edge is clear and
    * searches up to 19 pixels that way for a clear spot, first horizontally then vertically. It
    * returns true when the box is clear or was moved, and false with the position unchanged when
    * no spot was found.
    */
   private boolean pushOutOfOverlap() {
      byte[] box;
      int boxX = (box = AnimationTable.getFrameData(0, this.frame))[0] + this.posX;
      int boxY = box[1] + this.posY;
      byte width = box[2];
      byte height = box[3];
      GameWorld.collisionMode = 0;
      // A clear box needs no push.
      if (!GameWorld.isAreaBlocked(boxX, boxY, width, height)) {
         return true;
      }

      int sideX = 0;
      // Left wins when both sides are clear; the search then runs only in that direction.
      if (!GameWorld.isAreaBlocked(boxX - 1, boxY, 1, height)) {
         sideX = -1;
      } else if (!GameWorld.isAreaBlocked(boxX + width, boxY, 1, height)) {
         sideX = 1;
      }

      int savedX = this.posX;
      if (sideX != 0) {
         for (int step = 1; step < 20; ++step) {
            if (!GameWorld.isAreaBlocked(boxX + step * sideX, boxY, width, height)) {
               this.posX += step * sideX;
               return true;
            }
         }
      }

      // The horizontal search never moves posX on failure, so this restore just keeps the vertical
      // pass starting from the original spot.
      this.posX = savedX;
      int sideY = 0;
      if (!GameWorld.isAreaBlocked(boxX, boxY - 1, width, 1)) {
         sideY = -1;
      } else if (!GameWorld.isAreaBlocked(boxX, boxY + height, width, 1)) {
         sideY = 1;
      }

      int savedY = this.posY;
      if (sideY != 0) {
         for (int step = 1; step < 20; ++step) {
            if (!GameWorld.isAreaBlocked(boxX, boxY + step * sideY, width, height)) {
               this.posY += step * sideY;
               return true;
            }
         }
      }

      this.posY = savedY;
      return false;
   }

   /**
    * Wraps text to the narrowest width from 89 down, in steps of GameCanvas.smallTextHeight, whose
    * bubble area is smallest, stopping once the height passes 65. It returns the display time in
    * ticks, and null clears the label.
    */
   public final int setText(String text) {
      if (text != null) {
         int textWidth = Graphics.stringWidth(1, text);
         // Util.textHeight and Util.wrapMaxWidth describe the text last wrapped by
         // Util.wrapTextToWidth and are read straight after each call.
         int bestArea = 9999999;
         int bestWidth = 89;

         // pick the wrap width that gives the smallest bubble
         for (int wrapWidth = 89; wrapWidth >= textWidth / 2; wrapWidth -= GameCanvas.smallTextHeight) {
            this.lines = Util.wrapTextToWidth(text, 1, wrapWidth);
            if (Util.textHeight > 65) {
               break;
            }

            int area;
            if ((area = Util.wrapMaxWidth * Util.textHeight) < bestArea) {
               bestArea = area;
               bestWidth = wrapWidth;
            }
         }

         // The final wrap at the chosen width must come last so lines, wrapMaxWidth and textHeight
         // match the bubble size computed next.
         this.lines = Util.wrapTextToWidth(text, 1, bestWidth);
         this.labelWidth = Math.max(Util.wrapMaxWidth, Graphics.imageWidth(364)) + 8;
         this.labelHeight = Util.textHeight + 8;
         // One thousand units per started 30 characters, divided by 66: 45 characters give 2 *
         // 1000 / 66 = 30 ticks.
         this.labelTicks = (text != null ? (text.length() / 30 + 1) * 1000 : 0) / 66;
         // A lone "!" or "_" gets a fixed 15 ticks and plays no sound; other text sets a sound
         // option by speaker kind, except on level 0.
         if (text.length() == 1 && (text.equals("!") || text.equals("_"))) {
            this.labelTicks = 15;
         } else if (GameWorld.currentLevel != 0) {
            if (this.key >= 30 && this.key <= 38) {
               GameCanvas.playSound(12);
            }

            if (this.key >= 41 && this.key <= 42) {
               GameCanvas.playSound(17);
            }

            if (this.key >= 43 && this.key <= 47) {
               GameCanvas.playSound(8);
            }
         }
      } else {
         this.lines = null;
         this.labelTicks = 0;
      }

      return this.labelTicks;
   }

   /**
    * Draws the speech bubble or the short marker above actors. The position comes from the table-1
    * anchor of the talking frame, or of the current frame, and bubbles whose tail would land
    * within 9 pixels of either screen edge are skipped.
    */
   public final void drawOverlay(Graphics g) {
      if (this.key >= 30 && this.key <= 49) {
         if (this.lines == null && (this.key != 30 || touchMarkerTicks == 0)) {
            return;
         }
         if (GameWorld.currentLevel == -1 && GameWorld.spawnTimer != 0) {
            return;
         }
         byte[] anchor;
         // Tile 1 holds anchor points, and an empty tile means this frame has no place for a
         // label.
         if ((anchor = AnimationTable.getFrameData(1, this.key <= 38 && this.lines != null ? (this.direction == 0 ? 197 : 201) : this.frame)).length == 0) {
            return;
         }
         int x;
         // Skips bubbles whose tail would fall outside 9..121 on screen.
         if ((x = this.posX + anchor[0] + 3 - GameWorld.viewX) < 9 || x > 121) {
            return;
         }
         int y = this.posY + anchor[1] - 8 - GameWorld.viewY;
         // touchMarkerTicks above 0 on key 30, or a blinking lone "!", draws frame 349 instead of a bubble;
         // key 30 with no lines only reaches here through touchMarkerTicks.
         if (this.key == 30 && touchMarkerTicks > 0 || this.lines[0].equals("!") && GameCanvas.frameCount / 3 % 2 != 0) {
            g.drawImage(349, x, y + 6, 33);
            return;
         }
         if (this.lines[0].length() > 1) {
            int padding = Util.getSwatchSize(2);
            int boxY = y - Graphics.imageHeight(364) + 1 - this.labelHeight;
            // The bubble extends left of the tail by labelWidth minus the padding and is held at
            // least one pixel from the left edge.
            int boxX = Math.max(1, x - (this.labelWidth - padding));
            Util.resetClip(g);
            Util.drawFramedBox(g, boxX, boxY, this.labelWidth, this.labelHeight, 2);
            Util.resetClip(g);
            g.drawImage(364, x, y, 40);
            int textX = boxX + padding;
            int textY = boxY + (padding + Graphics.fontOffset(1));
            g.setFont(1);
            g.textColor = 2;
            int line = 0;
            while (line < this.lines.length) {
               g.drawString(this.lines[line], textX, textY, 20);
               ++line;
               textY += Graphics.fontHeight(1);
            }
         }
      }
   }

   /**
    * Counts labelTicks down and drops the label when it goes below 0.
    */
   private void decayLabel() {
      if (this.lines == null) {
         return;
      }
      if (--this.labelTicks < 0) {
         this.lines = null;
      }
   }

   /**
    * counter 4..13 cycles three phases, two ticks each: counter 9 gives (9 - 4) / 2 % 3 = 2. Other
    * counts show phase 3.
    */
   private void drawAttack(Graphics g, int x, int y) {
      int phase = this.counter >= 4 && this.counter < 14 ? (this.counter - 4) / 2 % 3 : 3;
      g.drawImage(276 + this.direction * 4 + phase, x, y, 3);
   }

   /**
    * During mode 21, any active visible node keyed 53..58 that meets the attack box from frame 276
    * + direction * 4 is destroyed with destroy.
    */
   private void hitAttackTargets() {
      if (this.mode != 21) {
         return;
      }
      byte[] box;
      // x2 and y2 are one past the box, so the inclusive comparisons below allow one pixel of
      // extra reach.
      int x1 = (box = AnimationTable.getFrameData(0, 276 + this.direction * 4))[0] + this.posX;
      int y1 = box[1] + this.posY;
      int x2 = box[2] + x1;
      int y2 = box[3] + y1;

      for (Node node = (Node) GameWorld.nodeRing.next; node != GameWorld.nodeRing; node = (Node) node.next) {
         if (node.active && node.visible && x1 <= node.right && x2 >= node.left && y1 <= node.bottom && y2 >= node.top) {
            switch (node.key) {
               case 53:
               case 54:
               case 55:
               case 56:
               case 57:
               case 58:
                  node.destroy();
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * A positive powerTimer picks the special overlay (-1); otherwise frame + 8 is overlaid on
    * the tick blinkCountdown hits 0.
    */
   private static void drawPlayerSprite(Graphics g, int frame, int x, int y) {
      int overlay = powerTimer > 0 ? -1 : (blinkCountdown == 0 ? 8 : 0);
      drawSprite(g, frame, x, y, paletteB, 0xff & paletteA, overlay);
   }

   /**
    * Draws a body frame, then a head frame at the body's table-1 anchor. Palettes below 10 use the
    * key-30 head sets with shake, hurt pose and overlays; palettes 10 and up use the fixed NPC
    * head sets.
    */
   public static void drawSprite(Graphics g, int frame, int x, int y, int palette, int color, int overlay) {
      byte tier = tierOf(frame);
      if (palette < 10) {
         // While hurtTimer is above 15 the sprite shakes by Util.randomBelow(3) - 1 on each
         // axis, and in some modes the body is swapped for a hurt frame.
         if (hurtTimer > 15) {
            x += Util.randomBelow(3) - 1;
            y += Util.randomBelow(3) - 1;
            if ((GameWorld.playerNode.flags & 0x239) != 0) {
               if (hurtFlag == 1) {
                  byte hurtSequence;
                  if ((hurtSequence = modeSequences[tier * 25 + 21]) > 0) {
                     // Index 2 is the second frame of that sequence, since entries alternate frame
                     // and step.
                     frame = PatternTable.sequences[hurtSequence][2];
                  }
               } else {
                  frame = 0 + tier;
               }
            }
         } else if (frame == 204) {
            x -= Util.randomBelow(2);
            y -= Util.randomBelow(2);
         }
      }

      byte[] anchor = AnimationTable.getFrameData(1, frame);
      g.textColor = -1;
      g.drawImage(frame, x, y, 3);
      if (anchor.length == 0) {
         return;
      }
      // Head anchor from table 1; frame 0 bobs it one pixel on alternate frame counts.
      int headX = x + anchor[0];
      int headY = y + anchor[1];
      if (frame == 0) {
         headY += GameCanvas.frameCount % 2;
      }

      if (palette < 10) {
         // Tiers 8 and 9 use one head frame each, with no overlay.
         if (tier >= 8) {
            if (tier < 9) {
               g.drawImage(38 + palette * 26, headX, headY, 3);
               return;
            }
            g.drawImage(39 + palette * 26, headX, headY, 3);
            return;
         }
         // Each palette owns 26 head frames, with the first eight by tier: palette 1, tier 3 gives
         // 14 + 26 + 3 = 43.
         int headFrame = 14 + palette * 26 + tier;
         g.drawImage(headFrame, headX, headY, 3);
         if (overlay != 0) {
            g.drawImage(overlay == -1 ? 308 + tier : headFrame + overlay, headX, headY, 3);
            return;
         }
      } else {
         // NPC palettes 10 and up own 10 head frames each: palette 11, tier 2 gives 12.
         g.drawImage(0 + (palette - 10) * 10 + tier, headX, headY, 3);
      }
   }

   /**
    * Maps a body frame to a head tier by range: 120 falls below 131 and gives 3, while 200 falls
    * in 199..202 and gives 1.
    */
   private static byte tierOf(int frame) {
      if (frame < 70) {
         return 0;
      }
      if (frame < 99) {
         return 1;
      }
      if (frame < 115) {
         return 2;
      }
      if (frame < 131) {
         return 3;
      }
      if (frame < 147) {
         return 4;
      }
      if (frame < 163) {
         return 5;
      }
      if (frame < 179) {
         return 6;
      }
      if (frame < 195) {
         return 7;
      }
      if (frame < 199) {
         return 0;
      }
      if (frame < 203) {
         return 1;
      }
      if (frame <= 204) {
         return 8;
      }
      return 9;
   }

   /**
    * Returns true when the box shifted by the delta collides, and false when the frame has no box.
    */
   private boolean collidesAt(int deltaX, int deltaY, int searchFlags) {
      byte[] box;
      if ((box = AnimationTable.getFrameData(0, this.frame)).length <= 0) {
         return false;
      }
      GameWorld.collisionLayer = searchFlags;
      return GameWorld.isAreaBlocked(this.posX + deltaX + box[0], this.posY + deltaY + box[1], box[2], box[3]);
   }

   /**
    * Returns the node GameWorld.findNodeAt reports inside the shifted box, excluding this one, or
    * null when the frame has no box.
    */
   private Node findBlocker(int deltaX, int deltaY) {
      byte[] box;
      if ((box = AnimationTable.getFrameData(0, this.frame)).length <= 0) {
         return null;
      }
      GameWorld.collisionLayer = 0;
      return GameWorld.findNodeAt(this, this.posX + deltaX + box[0], this.posY + deltaY + box[1], box[2], box[3]);
   }

   public final String getName() {
      if (this.key == 30) {
         return playerName;
      }
      if (this.key >= 30 && this.key <= 38) {
         // Keys 31..38 read StringTable entries from 99 upward: key 32 reads 100.
         return StringTable.get(100 + (this.key - 32));
      }
      if (this.key >= 70 && this.key <= 99) {
         return StringTable.get(GameWorld.pickupId());
      }
      return "";
   }

   /**
    * Acts on the one tick when the countdown reaches 0. The next tick takes it below 0 and reseeds
    * it with 20 plus a random amount, so each kind's idle action recurs at random intervals.
    */
   public final void tickIdle() {
      --this.idleTimer;
      if (this.idleTimer < 0) {
         this.idleTimer = (byte) (20 + Util.randomBelow(40));
      }

      if (this.idleTimer > 0) {
         return;
      }

      if (this.key == 34) {
         this.setText(StringTable.get(367));
         this.queueAction(6);
      }

      if (this.key == 33) {
         this.queueAction(6);
      }

      if (this.key == 41) {
         this.setText(StringTable.get(366));
      }

      if (this.key >= 43 && this.key <= 47) {
         this.queueAction(7);
      }

      if (this.key == 31) {
         this.setText(StringTable.get(365));
      }

      if (this.key == 32) {
         this.queueAction(14);
         this.queueAction(8);
      }

      if (this.key == 35) {
         // 2319 is 9 * 256 + 15 (mode 15, direction 8) and 2312 is mode 8, direction 8. The queue
         // holds five, so these fit only if no more than two commands are already waiting.
         this.queueAction(2319);
         this.queueAction(2319);
         this.queueAction(2312);
      }
   }

   /**
    * Returns false and changes nothing when healing at 64 or when damage comes during
    * hurtTimer; otherwise it clamps health to 0..maxHealth.
    */
   private static boolean changeHealth(int delta) {
      // In god mode damage is applied as 0, yet it still starts the hurtTimer freeze below.
      int applied = GameWorld.invincible ? Math.max(delta, 0) : delta;
      if (delta < 0 && hurtTimer > 0) {
         return false;
      }
      if (delta > 0 && health >= 64) {
         return false;
      }
      // A heal of 3 with health 62 and maxHealth 64 gives clamp(0, 65, 64) = 64.
      health = Util.clamp(0, health + applied, GameWorld.maxHealth);
      if (delta < 0) {
         hurtTimer = 20;
         hurtFlag = 1;
         GameCanvas.playSound(11);
      }

      return true;
   }

   /**
    * Only modes 0, 3 and 4 (bits 0x19) may turn a corner. It probes an 8x8 cell just past the
    * box's leading corner for the current direction and, when that cell is clear, sets a mode-13
    * command with a new direction. It returns true only when that happened.
    */
   private boolean tryTurnOuterCorner() {
      if ((1 << this.mode & 0x19) == 0) {
         return false;
      }
      byte[] box;
      int boxX = (box = AnimationTable.getFrameData(0, this.frame))[0] + this.posX;
      int boxY = box[1] + this.posY;
      byte width = box[2];
      byte height = box[3];
      // Every command below has low byte 13, so mode becomes 13 exactly when one fires.
      switch (this.direction) {
         case 0:
            if (!GameWorld.isAreaBlocked(boxX, boxY + height, 8, 8)) {
               this.setAction(1549);
            }
            break;
         case 1:
            if (!GameWorld.isAreaBlocked(boxX + width - 8, boxY + height, 8, 8)) {
               this.setAction(1037);
            }
            break;
         case 2:
            if (!GameWorld.isAreaBlocked(boxX - 8, boxY, 8, 8)) {
               this.setAction(269);
            }
            break;
         case 3:
            if (!GameWorld.isAreaBlocked(boxX - 8, boxY + height - 8, 8, 8)) {
               this.setAction(1805);
            }
            break;
         case 4:
            if (!GameWorld.isAreaBlocked(boxX + width, boxY, 8, 8)) {
               this.setAction(525);
            }
            break;
         case 5:
            if (!GameWorld.isAreaBlocked(boxX + width, boxY + height - 8, 8, 8)) {
               this.setAction(2061);
            }
            break;
         case 6:
            if (!GameWorld.isAreaBlocked(boxX, boxY - 8, 8, 8)) {
               this.setAction(1293);
            }
            break;
         case 7:
            if (!GameWorld.isAreaBlocked(boxX + width - 8, boxY - 8, 8, 8)) {
               this.setAction(781);
            }
            break;
         default:
            break;
      }

      // setAction above already changed mode, which is how the result reports whether a turn
      // began.
      if (this.mode == 13) {
         return true;
      }
      return false;
   }

   /**
    * Shifts along the direction's delta to sit against the surface. If the box collides, it
    * advances while the next box also collides, ending one step before the first clear spot; if
    * the box is clear, it steps back against the delta at least once and keeps going while the box
    * collides.
    */
   private void settleOnSurface() {
      byte[] box;
      if ((box = AnimationTable.getFrameData(0, this.frame)).length == 0) {
         return;
      }
      int boxX = box[0] + this.posX;
      int boxY = box[1] + this.posY;
      byte width = box[2];
      byte height = box[3];
      int deltaIndex = this.direction * 2;
      byte stepX = directionDeltas[deltaIndex];
      byte stepY = directionDeltas[deltaIndex + 1];
      // settleOnSurface ends early when the frame has no box.
      if (!GameWorld.isAreaBlocked(boxX, boxY, width, height)) {
         while (true) {
            boxX += stepX;
            boxY += stepY;
            if (GameWorld.isAreaBlocked(boxX, boxY, width, height)) {
               return;
            }
            this.posX += stepX;
            this.posY += stepY;
         }
      }

      do {
         boxX -= stepX;
         boxY -= stepY;
         this.posX -= stepX;
         this.posY -= stepY;
      } while (GameWorld.isAreaBlocked(boxX, boxY, width, height));
   }

   /**
    * Starting from (x, y), steps along the direction's delta until a single pixel collides, backs
    * up one step, then offsets posX/posY by the frame's box. The result puts the edge of the box
    * given by direction / 2 % 4 against that pixel.
    */
   private void snapToWall(int x, int y) {
      int deltaIndex = this.direction * 2;
      byte stepX = directionDeltas[deltaIndex];
      byte stepY = directionDeltas[deltaIndex + 1];

      // At least one step is taken, and the walk runs until a solid pixel is found; a direction
      // with a zero delta would never end.
      do {
         x += stepX;
         y += stepY;
      } while (!GameWorld.isAreaBlocked(x, y, 1, 1));

      int snappedX = x - stepX;
      int snappedY = y - stepY;
      byte[] box = AnimationTable.getFrameData(0, this.frame);
      // Group 0 puts the box bottom on the point, 1 its left edge, 2 its right edge and 3 its top.
      switch (this.direction / 2 % 4) {
         case 0:
            snappedY -= box[1] + box[3] - 1;
            break;
         case 1:
            snappedX -= box[0];
            break;
         case 2:
            snappedX -= box[0] + box[2] - 1;
            break;
         case 3:
            snappedY -= box[1];
            break;
         default:
            break;
      }

      this.posX = snappedX;
      this.posY = snappedY;
   }

   /**
    * Samples two tiles 2 pixels diagonally either side of the box centre and stores one in
    * facedTile, preferring the non-solid one when they differ. It returns true when that tile is
    * not -1.
    */
   private boolean isFacingBlocked() {
      byte[] box = AnimationTable.getFrameData(0, this.frame);
      int centerX = this.posX + box[0] + box[2] / 2;
      int centerY = this.posY + box[1] + box[3] / 2;
      int firstTile = GameWorld.getTile(centerX - 2, centerY - 2);
      int secondTile = GameWorld.getTile(centerX + 2, centerY + 2);
      if (firstTile == secondTile) {
         facedTile = firstTile;
      } else {
         facedTile = !isSolidTile(firstTile) ? firstTile : secondTile;
      }

      // Any tile other than -1 counts, solid or not; faceAndPlace filters by solidity afterwards.
      if (facedTile != -1) {
         return true;
      }
      return false;
   }

   /**
    * On level -1 a fixed set of tile values is solid; on other levels only GameWorld.wallTileA and
    * wallTileB are.
    */
   private static boolean isSolidTile(int tile) {
      if (GameWorld.currentLevel == -1) {
         if (tile != 5 && tile != 10 && tile != 1 && tile != 2 && tile != 4 && tile != 8) {
            return false;
         }
      } else if (tile != GameWorld.wallTileA && tile != GameWorld.wallTileB) {
         return false;
      }

      return true;
   }

   /**
    * Turns the node onto the wall it faces. It reflects the position across the box on the axis
    * normal to its current surface, sets a mode-0 command for the new direction (1792 gives
    * direction 6), then presses it against the surface with settleOnSurface.
    */
   private void faceAndPlace(int tile) {
      if (!isSolidTile(tile)) {
         return;
      }
      byte[] box = AnimationTable.getFrameData(0, this.frame);
      // Floor and ceiling directions reflect posY, and the wall directions 2..5 reflect posX.
      switch (this.direction) {
         case 0:
         case 1:
         case 6:
         case 7:
            this.posY = this.posY + box[1] + box[1] + box[3] - 1;
            break;
         case 2:
         case 3:
         case 4:
         case 5:
            this.posX = this.posX + box[0] + box[0] + box[2] - 1;
            break;
         default:
            return;
      }

      switch (this.direction) {
         case 0:
            this.setAction(1792);
            break;
         case 1:
            this.setAction(2048);
            break;
         case 2:
            this.setAction(1280);
            break;
         case 3:
            this.setAction(1536);
            break;
         case 4:
            this.setAction(768);
            break;
         case 5:
            this.setAction(1024);
            break;
         case 6:
            this.setAction(256);
            break;
         case 7:
            this.setAction(512);
            break;
         default:
            break;
      }

      // settleOnSurface uses the new direction set above.
      this.settleOnSurface();
   }

   private static boolean isFrozen() {
      return false;
   }

   /**
    * Checks support under the leading half and then the trailing half. When either is missing, it
    * shifts the node 6 or 12 pixels and starts a fall with startFall, then returns false.
    * Modes outside the mask need no support and return true.
    */
   private boolean checkFooting() {
      if ((this.flags & 0x86d9df) == 0) {
         return true;
      }
      // hasSupport is true when its strip collides, meaning support is there.
      if (!this.hasSupport(this.frame, true)) {
         switch (this.direction) {
            case 0:
               this.posX -= 6;
               this.startFall(0);
               break;
            case 1:
               this.posX += 6;
               this.startFall(1);
               break;
            case 2:
               this.posY -= 6;
               this.startFall(1);
               break;
            case 3:
               this.posY -= 6;
               this.startFall(1);
               break;
            case 4:
               this.posY -= 6;
               this.startFall(0);
               break;
            case 5:
               this.posY -= 6;
               this.startFall(0);
               break;
            case 6:
               this.posY -= 12;
               this.startFall(0);
               break;
            case 7:
               this.posY -= 12;
               this.startFall(1);
               break;
            default:
               break;
         }

         // advanceQueue runs after startFall has set mode 5. With an empty queue, mode 5 is
         // kept while flags and direction are rebuilt.
         this.advanceQueue();
         return false;
      }
      if (!this.hasSupport(this.frame, false)) {
         switch (this.direction) {
            case 0:
               this.posX += 6;
               this.startFall(1);
               break;
            case 1:
               this.posX -= 6;
               this.startFall(1);
               break;
            case 2:
               this.posY -= 6;
               this.startFall(1);
               break;
            case 3:
               this.posY -= 6;
               this.startFall(1);
               break;
            case 4:
               this.posY -= 6;
               this.startFall(1);
               break;
            case 5:
               this.posY -= 6;
               this.startFall(1);
               break;
            case 6:
               this.posY -= 12;
               this.startFall(1);
               break;
            case 7:
               this.posY -= 12;
               this.startFall(1);
               break;
            default:
               break;
         }

         this.advanceQueue();
         return false;
      }
      return true;
   }

   /**
    * Builds a one-pixel strip against the surface the node stands on, covering the forward or
    * backward half. It returns true when the strip collides, and false when the frame has no box.
    */
   private boolean hasSupport(int frameId, boolean forward) {
      byte[] box;
      if ((box = AnimationTable.getFrameData(0, frameId)).length == 0) {
         return false;
      }
      int x = box[0] + this.posX;
      int y = box[1] + this.posY;
      int width = box[2];
      int height = box[3];
      switch (this.direction) {
         case 0:
         case 1:
            y += height + 1;
            height = 1;
            // The 26-pixel strip first ends at the box centre, covering the left half; adding 26
            // moves it to the right half.
            x -= 26 - width / 2;
            width = 26;
            // Direction 1's forward is to the right and direction 0's is to the left, matching
            // nextFrame, which sets direction 1 for a positive x step.
            if (this.direction == 0 && !forward || this.direction == 1 && forward) {
               x += 26;
            }
            break;
         case 2:
         case 3:
            --x;
            width = 1;
            height /= 2;
            if (this.direction == 2 && !forward || this.direction == 3 && forward) {
               y += height;
            }
            break;
         case 4:
         case 5:
            x += width + 1;
            width = 1;
            height /= 2;
            if (this.direction == 4 && !forward || this.direction == 5 && forward) {
               y += height;
            }
            break;
         case 6:
         case 7:
            --y;
            height = 1;
            width /= 2;
            if (this.direction == 6 && !forward || this.direction == 7 && forward) {
               x += width;
            }
            break;
         case 8:
            y += height + 1;
            height = 1;
            break;
         default:
            break;
      }

      // Off the floor directions, GameWorld.collisionLayer is set to 1 when no tile is faced.
      if (this.direction % 8 >= 2 && !this.isFacingBlocked()) {
         GameWorld.collisionLayer = 1;
      }

      return GameWorld.isAreaBlocked(x, y, width, height);
   }

   /**
    * Tests where a corner move's first step would land: the pattern's first frame box, shifted by
    * its first packed step. It returns true when that spot is clear or the frame has no box.
    */
   private boolean tryCheckPath(int index) {
      short[] pattern = PatternTable.sequences[index];
      byte[] box;
      if ((box = AnimationTable.getFrameData(0, pattern[0])).length == 0) {
         return true;
      }
      short offset = pattern[1];
      // The packed step is split as in tickAction: the high byte is a signed x offset and the low
      // byte a signed y offset.
      int x = this.posX + (byte) (offset >> 8);
      int y = this.posY + (byte) offset;
      GameWorld.collisionMode = 0;
      if (!GameWorld.isAreaBlocked(x + box[0], y + box[1], box[2], box[3])) {
         return true;
      }
      return false;
   }

   /**
    * In modes 0, 3 and 4, a node whose side one pixel over collides, while the corner pattern's
    * first position is clear, starts a mode-12 move (780 gives mode 12, direction 2) and returns
    * true.
    */
   private boolean tryTurnInnerCorner() {
      // searchFlags 1 is used only when no tile is faced, and directions 3 and 5 always probe with
      // 0.
      int searchFlags = this.isFacingBlocked() ? 0 : 1;
      if (this.mode == 0 || this.mode == 4 || this.mode == 3) {
         switch (this.direction) {
            case 0:
               if (this.collidesAt(-1, 0, searchFlags) && this.tryCheckPath(22)) {
                  this.setAction(780);
                  return true;
               }
               break;
            case 1:
               if (this.collidesAt(1, 0, searchFlags) && this.tryCheckPath(30)) {
                  this.setAction(1292);
                  return true;
               }
               break;
            case 2:
               if (this.collidesAt(0, -1, searchFlags) && this.tryCheckPath(42)) {
                  this.setAction(2060);
                  return true;
               }
               break;
            case 3:
               if (this.collidesAt(0, 1, 0) && this.tryCheckPath(18)) {
                  this.setAction(524);
                  return true;
               }
               break;
            case 4:
               if (this.collidesAt(0, -1, searchFlags) && this.tryCheckPath(38)) {
                  this.setAction(1804);
                  return true;
               }
               break;
            case 5:
               if (this.collidesAt(0, 1, 0) && this.tryCheckPath(9)) {
                  this.setAction(268);
                  return true;
               }
               break;
            case 6:
               if (this.collidesAt(-1, 0, searchFlags) && this.tryCheckPath(26)) {
                  this.setAction(1036);
                  return true;
               }
               break;
            case 7:
               if (this.collidesAt(1, 0, searchFlags) && this.tryCheckPath(34)) {
                  this.setAction(1548);
                  return true;
               }
               break;
            default:
               break;
         }
      }

      return false;
   }

   /**
    * Returns the next frame and stores its step in offsetX/offsetY. Mode 5 runs jump physics, mode
    * 22 a fixed climb, and every other mode reads the next (frame, step) pair of the sequence.
    */
   private int nextFrame() {
      int result;
      switch (this.mode) {
         case 5: {
            int pose;
            // counter -1 marks the first jump tick: no step, pose 0.
            if (this.counter == -1) {
               offsetY = 0;
               offsetX = 0;
               pose = 0;
            } else {
               int push = 0;
               int keys;
               // Keys drive the jump only for key 30 and only while launching is off. From
               // standstill a held key pushes 3 pixels; in motion it turns dx toward the key and
               // adds 1.
               if (((keys = !launching && this.key == 30 ? GameCanvas.keysHeld : 0) & 1) != 0) {
                  if (this.dx == 0) {
                     push = -3;
                  } else {
                     if (this.dx > 0) {
                        this.dx = -this.dx;
                     }

                     push = -1;
                  }
               }

               if ((keys & 2) != 0) {
                  if (this.dx == 0) {
                     push = 3;
                  } else {
                     if (this.dx < 0) {
                        this.dx = -this.dx;
                     }

                     push = 1;
                  }
               }

               // A positive step faces direction 1 and a negative one direction 0, while zero
               // keeps facing.
               offsetX = this.dx + push;
               if (offsetX > 0) {
                  this.direction = 1;
               } else if (offsetX < 0) {
                  this.direction = 0;
               }

               offsetY = this.dy;
               // Gravity adds 2 per tick up to 12. Starting at dy -11, the steps go -11, -9, -7
               // and so on.
               this.dy = Math.min(this.dy + 2, 12);
               // Pose follows dy after gravity: below -2 it alternates 1/2, below 0 is 3, below 2
               // is 4, otherwise it alternates 5/6.
               pose = this.dy < -2 ? (this.counter % 2 == 0 ? 1 : 2) : this.dy < 0 ? 3 : this.dy < 2 ? 4 : (this.counter % 2 == 0 ? 5 : 6);
            }

            // Facing left adds 60 to the pose and facing right 90.
            if (launching && GameWorld.isFlagSet(1)) {
               result = (this.direction == 0 ? 0 : 0) + this.counter % 4;
            } else {
               result = pose + (this.direction == 0 ? 60 : 90);
            }

            ++this.counter;
            break;
         }
         case 22:
            offsetX = 0;
            offsetY = -15;
            return 203;
         default: {
            // Clamping to length - 2 keeps the pair read inside the array; past the end the last
            // pair repeats. sequence must be non-null here.
            this.counter = Math.min(this.counter, this.sequence.length - 2);
            result = this.sequence[this.counter++];
            short step;
            // Bytes cast from the packed short give signed steps in -128..127.
            offsetX = (byte) ((step = this.sequence[this.counter++]) >> 8);
            offsetY = (byte) step;
            break;
         }
      }

      return result;
   }

   /**
    * A fall with no horizontal speed and downward speed 2.
    */
   private void startFall(int direction) {
      this.startAirborne(direction, 0, 2, 0);
   }

   /**
    * Enters mode 5 directly, bypassing the queue. A direction of -1 keeps the current facing and
    * takes dx = speed. The sequence is dropped so nextFrame's physics drives the frames.
    */
   private void startAirborne(int direction, int speed, int jumpSpeed, int startCounter) {
      if (direction >= 0) {
         this.direction = direction;
      }

      this.dx = direction == 0 ? -speed : speed;
      this.dy = jumpSpeed;
      this.counter = jumpSpeed < 0 ? -1 : 0;
      this.counter = startCounter;
      this.mode = 5;
      this.flags = 1 << this.mode;
      // nextFrame increments counter; the decrement afterwards lets the first game tick repeat
      // this start frame's counter.
      this.frame = this.nextFrame();
      --this.counter;
      this.sequenceId = -1;
      this.sequence = null;
   }

   /**
    * Runs when the key-30 node touches and activates this node. Key 9 selects itself, key 10
    * launches the other node upward at speed arg, and key 11 starts its 10-tick hold. Any
    * on-screen text and the touchMarkerTicks marker are cleared first.
    */
   private void interact(Node other) {
      if (!this.visible) {
         return;
      }
      GameWorld.setText(null, false);
      touchMarkerTicks = 0;
      switch (this.key) {
         case 9:
            if (this.counter != 0) {
               break;
            }

            this.becomeSelected();
            ++this.counter;
            break;
         case 10:
            this.counter = 1;
            // Jump speed -arg, so createObject's size rule sets how high the launch goes.
            other.startAirborne(-1, 0, -this.arg, -1);
            GameCanvas.playSound(7);
            break;
         case 11:
            if (this.mode != 0) {
               break;
            }

            // Key 11 accepts activation only from mode 0; tickAction returns it to 0 after more
            // than 10 ticks.
            this.mode = 1;
            this.counter = 0;
            interactTarget = this;
            break;
         default:
            break;
      }

      GameCanvas.clearInput();
   }

   /**
    * Locks the key-30 node onto this node's x in action 8 and holds the interaction until
    * tickAction releases it.
    */
   private void becomeSelected() {
      this.mode = 1;
      interactTarget = this;
      this.counter = 0;
      GameWorld.playerNode.setAction(8);
      GameWorld.playerNode.posX = this.posX;
   }

   /**
    * Draws the top frame, then steps down 7 pixels per count, then the final frames at the bottom.
    * For height 43, steps is (43 - 15) / 7 + 5 = 9: counts 2..5 draw the descending piece and 6..8
    * draw frames 329..331.
    */
   private void drawCounterAt(Graphics g, int x, int y) {
      int height;
      int steps = ((height = this.bottom - this.top) - 15) / 7 + 2 + 3;
      g.drawImage(this.counter == 1 ? 327 : 326, x, y, 17);
      if (this.counter < steps && this.counter >= 2) {
         if (this.counter < steps - 3) {
            g.drawImage(328, x, y + (this.counter - 2) * 7, 17);
            return;
         }
         g.drawImage(329 + (this.counter - (steps - 3)), x, y + height, 33);
      }
   }

   /**
    * Looks for a node one pixel to the given side. Keys 1 and 3 react and consume the input when
    * world flag 1 (for key 1) or 0 (for key 3) is set, and otherwise show text when
    * GameCanvas.messagesOn is set.
    */
   private boolean tryPushBlock(int side) {
      Node blocker;
      if ((blocker = this.findBlocker(side, 0)) == null) {
         return false;
      }
      switch (blocker.key) {
         case 1:
            // Key 1 in mode 2 is already finishing in advanceTimer, and still consumes the press.
            if (blocker.mode != 2) {
               if (GameWorld.isFlagSet(1)) {
                  blocker.destroy();
                  this.setAction(23);
               } else if (GameCanvas.messagesOn) {
                  GameWorld.setText(StringTable.get(131), false);
               }
            }
            return true;
         case 3:
            // Key 3 remembers the push side in its mode, 3 for left and 4 for right.
            if (blocker.mode == 0) {
               if (GameWorld.isFlagSet(0)) {
                  blocker.mode = side < 0 ? 3 : 4;
                  blocker.counter = 0;
                  this.setAction(18);
                  GameCanvas.playSound(5);
               } else if (GameCanvas.messagesOn) {
                  GameWorld.setText(StringTable.get(131), false);
               }
            }
            return true;
         default:
            return false;
      }
   }

   /**
    * Activates the first active interactive node whose box strictly intersects this one, unless an
    * interaction is already running or this node is the blocking target.
    */
   private boolean tryInteract() {
      if (interactTarget == null && blockingTarget != this) {
         for (Node node = (Node) GameWorld.nodeRing.next; node != GameWorld.nodeRing; node = (Node) node.next) {
            if (node.active) {
               switch (node.key) {
                  case 9:
                  case 10:
                  case 11:
                  case 12:
                  case 14:
                  case 16:
                     if (node.intersects(this.left, this.top, this.right, this.bottom)) {
                        node.interact(this);
                        return true;
                     }
                     break;
                  default:
                     break;
               }
            }
         }

         return false;
      }
      return false;
   }

   /**
    * Tests the key-30 box against every active, visible node. Pickups apply their effect and leave
    * a key-59 burst, hazards may call changeHealth(-2), and interactive and key-50 nodes are
    * recorded for the updates at the end.
    */
   private void checkCollisions() {
      int left = this.left;
      int top = this.top;
      int right = this.right;
      int bottom = this.bottom;
      boolean attacking = this.mode == 22;
      Node switchNode = null;
      int touchedKey = -1;
      pendingTarget = null;

      for (Node node = (Node) GameWorld.nodeRing.next; node != GameWorld.nodeRing; node = (Node) node.next) {
         // Inclusive overlap, so touching edges count.
         if (node.active && node.visible && left <= node.right && right >= node.left && top <= node.bottom && bottom >= node.top) {
            switch (node.key) {
               case 6:
                  // Raises the cap by 4, up to 64, and fills health to it.
                  GameWorld.maxHealth = Util.stepTowards(GameWorld.maxHealth, 64, 4);
                  health = GameWorld.maxHealth;
                  createObject(59, node.posX, node.posY, 356);
                  node.remove();
                  GameCanvas.playSound(3);
                  break;
               case 7:
                  ++coinBuffer;
                  // Every third pickup of this kind restores one point through changeHealth.
                  if (++coinPickups % 3 == 0) {
                     changeHealth(1);
                  }

                  createObject(59, node.posX, node.posY, 356);
                  node.remove();
                  break;
               case 8:
                  ++fragmentCount;
                  createObject(59, node.posX, node.posY, 356);
                  node.remove();
                  GameCanvas.playSound(15);
                  break;
               case 9:
               case 10:
               case 11:
               case 12:
               case 14:
               case 16:
                  touchedKey = node.key;
                  break;
               case 19:
                  // Scales the timer by the cap: maxHealth 64 gives 500 ticks and 32 gives 250.
                  powerTimer = 500 * GameWorld.maxHealth / 64;
                  createObject(59, node.posX, node.posY, 356);
                  node.remove();
                  GameCanvas.playSound(15);
                  break;
               case 50:
                  if (switchNode == null) {
                     switchNode = node;
                  }
                  break;
               case 51: {
                  int height;
                  int steps = ((height = node.bottom - node.top) - 15) / 7 + 2 + 3;
                  // Only the final three counts of the descending cycle hurt, and only when the
                  // inset box meets the bottom 7 pixels; steps follows the same formula as
                  // drawCounterAt.
                  if (node.counter >= steps - 3 && node.counter < steps && this.overlapsInset(node.left, node.top + height - 7, node.right, node.top + height - 1)) {
                     changeHealth(-2);
                  }
                  break;
               }
               case 54:
                  if (attacking) {
                     node.destroy();
                     break;
                  }

                  // Landing from above (dy positive in a jump) on a key-54 node with direction
                  // below 2 destroys it instead of taking damage.
                  if (this.mode == 5 && this.dy > 0 && node.direction < 2) {
                     node.destroy();
                     break;
                  }

                  if (this.overlaps(node)) {
                     changeHealth(-2);
                  }
                  break;
               case 56:
               case 57:
                  if (attacking) {
                     node.destroy();
                     break;
                  }

                  if (this.overlaps(node)) {
                     changeHealth(-2);
                  }
                  break;
               default:
                  break;
            }
         }
      }

      // touchMarkerTicks changes only when the touched interactive kind differs from last time, while on a
      // floor direction, in a mode of the mask and with no sparkle active.
      if (touchedKey != lastTouchedKey && (this.flags & 0x86d9df) != 0 && this.direction < 2 && powerTimer <= 0) {
         lastTouchedKey = touchedKey;
         if (touchedKey != -1) {
            touchMarkerTicks = 12;
         } else {
            touchMarkerTicks = 0;
         }
      }

      // The first key-50 node found takes focus once per contact; leaving all of them resets
      // touchedSwitch.
      if (switchNode != null) {
         if (touchedSwitch != switchNode && !ScriptPlayer.isRunning()) {
            GameWorld.handleEvent(switchNode);
            touchedSwitch = switchNode;
         }
      } else {
         touchedSwitch = null;
      }
   }

   // skips over chain links to the node they belong to
   private static Node skipChainLinks(ListNode start) {
      // If start is not a chain link it is returned as is.
      ListNode current = start;
      while (current.key == 4) {
         current = current.next;
      }

      return (Node) current;
   }

   /**
    * Capture marker sequence: take the selection when nobody else holds it, then count ticks while
    * no move is pending. Tick 1 sets a sound option, tick 2 shows the preceding node, and tick 8
    * passes the selection to the next marker or back to the player node and removes this one.
    */
   private void tickMarker() {
      // A selection held by the player node counts as free.
      if (GameWorld.selectedNode == null || GameWorld.selectedNode == GameWorld.playerNode) {
         GameWorld.selectedNode = this;
      }

      if (GameWorld.selectedNode == this && !GameWorld.hasPendingMove()) {
         ++this.counter;
         if (this.counter == 1) {
            GameCanvas.playSound(16);
         }

         if (this.counter == 2) {
            ((Node) this.prev).enable();
            // Key 14 skips count 3 by bumping counter one extra.
            if (((Node) this.prev).key == 14) {
               ++this.counter;
               return;
            }
         } else if (this.counter == 8) {
            Node nextMarker;
            if ((nextMarker = (Node) this.findByKey(20)) != null) {
               GameWorld.selectedNode = nextMarker;
            } else {
               GameWorld.selectedNode = GameWorld.playerNode;
            }

            this.remove();
         }
      }
   }

   /**
    * Mode 0 shows the idle frames and a rising indicator. In mode 1 the frame and icon follow
    * counter, bouncing two pixels on odd counts from 3 on.
    */
   private void drawLift(Graphics g, int x, int y) {
      if (this.mode == 0) {
         g.drawImage(316, x, y, 33);
         g.drawImage(319 + GameCanvas.frameCount % 3, x, y, 33);
         this.drawIndicator(g, x, y - 26, 2);
         return;
      }
      int frameId = this.counter == 0 ? 316 : (this.counter == 1 ? 317 : 318);
      int iconY = y - 31;
      if (this.counter >= 2 && (this.counter & 1) != 0) {
         y += 2;
         iconY += 2;
      }

      if (this.counter >= 0) {
         drawPlayerSprite(g, 69, x, iconY);
      }

      g.drawImage(frameId, x, y, 33);
   }

   /**
    * Starts the three-tick break of a key-1 block pushed by the jumping player; advanceTimer
    * then shows the break and removes the block.
    */
   public final void push() {
      this.mode = 2;
      this.counter = 0;
   }

   public final void hide() {
      this.visible = false;
   }

   /**
    * Shows the node; a key-14 node with arg 23 also starts script 24.
    */
   private void enable() {
      if (this.key == 14 && this.arg == 23) {
         ScriptPlayer.start(24);
      }

      this.visible = true;
   }

   /**
    * Midpoint of the current box, so it is only as fresh as the last updateBounds.
    */
   public final int centerX() {
      return (this.left + this.right) / 2;
   }

   public final int centerY() {
      return (this.top + this.bottom) / 2;
   }

   /**
    * Destroys the node with effects: it is removed, sparks are added at its centre, and a key-21
    * burst is created that removes itself after four ticks.
    */
   public final void destroy() {
      this.remove();
      this.spawnGems(1);
      // The burst is created below the box centre by half the width of frame 272.
      createRandomized(21, this.centerX(), this.centerY() + Graphics.imageWidth(272) / 2);
   }

   /**
    * Type 0 and 1 arrows sway right or left, type 2 draws rising bubbles, and type 3 bobs
    * vertically.
    */
   private void drawIndicator(Graphics g, int x, int y, int type) {
      switch (type) {
         case 0:
            g.drawImage(353, x + Util.triangleWave(GameCanvas.frameCount, 2), y, 3);
            return;
         case 1:
            g.drawImage(354, x - Util.triangleWave(GameCanvas.frameCount, 2), y, 3);
            return;
         case 2:
            // Two bubbles six counts apart in a 12-count cycle, each visible for counts 0..7 and
            // rising 2 pixels per count.
            for (int index = 0; index < 2; ++index) {
               int phase;
               if ((phase = (GameCanvas.frameCount + this.posX + index * 6) % 12) <= 7) {
                  g.drawImage(phase % 7 == 0 ? 351 : 352, x, y - phase * 2, 33);
               }
            }
            break;
         case 3:
            g.drawImage(355, x, y - Util.triangleWave(GameCanvas.frameCount, 2), 3);
            return;
         default:
            break;
      }
   }

   /**
    * Adds count trail entries at the box centre in screen coordinates, each with its own index,
    * and sets option 3.
    */
   public final void spawnGems(int count) {
      for (int index = 0; index < count; ++index) {
         GameWorld.addItem((this.left + this.right) / 2 - GameWorld.viewX, (this.bottom + this.top) / 2 - GameWorld.viewY, index);
      }

      GameCanvas.playSound(3);
   }

   /**
    * Stack movement selected by tickAction case 9, which sets mode 1. It waits 10 ticks, moves
    * toward (dx, dy) 5 pixels per axis with its chain following, then waits 10 more ticks and
    * hands the selection back to the player node.
    */
   private void tickStackMove() {
      switch (this.mode) {
         // counter++ >= 10 lets counts 0..10 pass, so mode 2 starts on the eleventh tick.
         case 1:
            if (this.counter++ >= 10) {
               this.mode = 2;
               GameCanvas.playSound(13);
               return;
            }
            break;
         // updateChain after each move keeps the chain links stretched to the new position.
         case 2:
            this.posX = Util.stepTowards(this.posX, this.dx, 5);
            this.posY = Util.stepTowards(this.posY, this.dy, 5);
            this.updateBounds();
            this.updateChain();
            if (this.posX == this.dx && this.posY == this.dy) {
               this.mode = 3;
               this.counter = 0;
            }
            break;
         case 3:
            if (this.counter++ >= 10) {
               this.mode = 0;
               GameWorld.selectedNode = GameWorld.playerNode;
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Unlinks the node, then also removes the node held in prev when it is a companion: a key-17
    * node before a key-50 one, or a key-50 node before a key-9 one.
    */
   public final void remove() {
      super.remove();
      if (this.key == 50 && this.prev.key == 17) {
         this.prev.remove();
         return;
      }
      if (this.key == 9 && this.prev.key == 50) {
         this.prev.remove();
      }
   }

   /**
    * Collapses the eight directions onto the four simulated inputs (0 left, 1 right, 2 up, 3
    * down), so handleInput can keep going the current way; other directions give -1.
    */
   private int currentDirIndex() {
      switch (this.direction) {
         case 0:
         case 6:
            return 0;
         case 1:
         case 7:
            return 1;
         case 2:
         case 4:
            return 2;
         case 3:
         case 5:
            return 3;
         default:
            return -1;
      }
   }
}
