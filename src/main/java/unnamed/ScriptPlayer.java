/*
 * Runs small scripted scenes stored as short arrays of opcodes and operands, and fills layers with
 * nodes read from binary records. start picks a program and rewinds pc. Each later advance call
 * runs instructions until one has to wait on a busy node, a blocking node, on-screen text or
 * GameWorld.anyActive, then returns so a later call resumes at the same pc. Script position lives
 * in shared static fields, of which save and load persist scriptId, pc and pendingTextId.
 * loadLayer first removes or counts existing nodes by key, then creates new ones from a layer
 * stream according to mode bits.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ScriptPlayer {

	/**
	 * -1 means no script is running; otherwise an index into programs.
	 */
	public static int scriptId = -1;

	/**
	 * Index of the next opcode or operand within programs[scriptId].
	 */
	public static int pc;

	/**
	 * Text id whose wrapped lines are being shown, 0 for none; it is saved so the lines can be
	 * rebuilt after load.
	 */
	public static int pendingTextId;

	/**
	 * Wrapped lines of pendingTextId; rebuilt lazily whenever this is null while pendingTextId is
	 * positive.
	 */
	private static String[] pendingStrings;

	/**
	 * Index of the line last shown; each waiting pass pre-increments it before showing the next
	 * line.
	 */
	private static int stringIndex;

	/**
	 * Node whose mode and lines advance waits on before running further instructions.
	 */
	public static Node target;

	/**
	 * 0 runs normally and yields while anything is busy; 1 forces pending work through and then
	 * shows the next text line; other nonzero values drop pending text instead.
	 */
	public static int skipMode;

	/**
	 * Each program is a flat list of an opcode followed by its operands, with the operand count
	 * fixed per opcode in advance; for example program 52 reads as opcode 1 with operands 41 and
	 * 401, then opcode 0 with operand 30.
	 */
	public static final short[][] programs = new short[][]{
		null, // 0
		null, // 1
		null, // 2
		null, // 3
		null, // 4
		null, // 5
		null, // 6
		null, // 7
		null, // 8
		null, // 9
		null, // 10
		null, // 11
		null, // 12
		null, // 13
		null, // 14
		null, // 15
		null, // 16
		null, // 17
		null, // 18
		null, // 19
		{ (short) 7, (short) 0, (short) 143, (short) 13, (short) 31, (short) 17, (short) 32 }, // 20
		null, // 21
		null, // 22
		null, // 23
		null, // 24
		null, // 25
		null, // 26
		null, // 27
		null, // 28
		null, // 29
		null, // 30
		null, // 31
		null, // 32
		null, // 33
		null, // 34
		null, // 35
		null, // 36
		null, // 37
		null, // 38
		null, // 39
		null, // 40
		null, // 41
		null, // 42
		null, // 43
		null, // 44
		null, // 45
		null, // 46
		null, // 47
		null, // 48
		{ (short) 3, (short) 30, (short) 520, (short) 0, (short) 43, (short) 3, (short) 43, (short) 284, (short) 3, (short) 44, (short) 284, (short) 3, (short) 43, (short) 285, (short) 3, (short) 44, (short) 285, (short) 1, (short) 43, (short) 387, (short) 1, (short) 44, (short) 388, (short) 1, (short) 43, (short) 389, (short) 1, (short) 44, (short) 390, (short) 1, (short) 43, (short) 391, (short) 0, (short) 30 }, // 49
		{ (short) 1, (short) 43, (short) 392, (short) 1, (short) 44, (short) 393, (short) 0, (short) 30 }, // 50
		{ (short) 1, (short) 43, (short) 394, (short) 1, (short) 44, (short) 395, (short) 1, (short) 43, (short) 396, (short) 1, (short) 44, (short) 397, (short) 1, (short) 43, (short) 398, (short) 0, (short) 30, (short) 14, (short) 7 }, // 51
		{ (short) 1, (short) 41, (short) 401, (short) 0, (short) 30 }, // 52
		{ (short) 1, (short) 41, (short) 402, (short) 0, (short) 30 }, // 53
		{ (short) 1, (short) 41, (short) 403, (short) 0, (short) 30, (short) 10, (short) 10 }, // 54
		{ (short) 1, (short) 41, (short) 404, (short) 0, (short) 30 }, // 55
		{ (short) 1, (short) 41, (short) 405, (short) 0, (short) 30 }, // 56
		{ (short) 1, (short) 41, (short) 406, (short) 0, (short) 30, (short) 10, (short) 10 }, // 57
		{ (short) 1, (short) 41, (short) 407, (short) 0, (short) 30 }, // 58
		{ (short) 1, (short) 41, (short) 408, (short) 0, (short) 30 }, // 59
		{ (short) 1, (short) 41, (short) 409, (short) 0, (short) 30, (short) 10, (short) 10 }, // 60
		{ (short) 1, (short) 41, (short) 410, (short) 0, (short) 30 }, // 61
		{ (short) 1, (short) 41, (short) 411, (short) 0, (short) 30 }, // 62
		{ (short) 1, (short) 41, (short) 412, (short) 0, (short) 30, (short) 10, (short) 10 } // 63
	};

	/**
	 * Out-of-range ids are ignored; otherwise pc and target are reset and input and world node
	 * state cleared, but no instruction runs until advance is called.
	 */
	public static void start(int id) {
		if ((id < 0) || (id >= programs.length)) {
			return;
		}
		target = null;
		scriptId = id;
		pc = 0;
		GameCanvas.clearInput();
		GameWorld.resetNodes();
	}

	/**
	 * Runs the current program from pc until it must pause, showing at most one new text line per
	 * call; skip sets the mode for this call only.
	 */
	public static void advance(int skip) {
		if (scriptId == -1) {
			return;
		}
		if (skipMode != 0) {
			return;
		}
		// skipMode is reset to 0 on every exit, so a nonzero skip mode only lasts for the
		// current call.
		skipMode = skip;
		short[] code = programs[scriptId];

		while (true) {
			// Running past the end finishes the script and clears its text state, so isRunning
			// turns false.
			if (pc >= code.length) {
				scriptId = -1;
				pendingTextId = 0;
				pendingStrings = null;
				target = null;
				break;
			}
			if (skipMode == 0) {
				// Here && binds before ||, so the target counts as idle when it is null, or has
				// mode 0 or 8 and no lines; any busy condition breaks out and the next call
				// retries at the same pc.
				if (((target == null) || (target.mode == 0 || target.mode == 8) && (target.lines == null)) && (Node.blockingTarget == null) && (GameWorld.textLines == null) && !GameWorld.anyActive) {
					// Rebuilds the lines after load or after opcode 0 dropped them, keeping
					// stringIndex.
					if ((pendingTextId > 0) && (pendingStrings == null)) {
						pendingStrings = splitStrings(pendingTextId);
					}
					if (pendingStrings == null || ++stringIndex >= pendingStrings.length) {
					} else {
						target = GameWorld.selectedNode;
						target.setText(pendingStrings[stringIndex]);
						break;
					}
				} else {
					break;
				}
			} else {
				// Any nonzero skipMode drives world updates synchronously until the target
				// settles, instead of yielding to the caller.
				while (((target != null) && (target.mode != 0) && (target.mode != 8)) || (Node.blockingTarget != null)) {
					GameWorld.instance.update();
				}

				if (skipMode == 1) {
					if (pendingTextId > 0 && pendingStrings == null) {
						pendingStrings = splitStrings(pendingTextId);
					}
					if (pendingStrings == null || ++stringIndex >= pendingStrings.length) {
					} else {
						target = GameWorld.selectedNode;
						target.setText(pendingStrings[stringIndex]);
						break;
					}
				} else {
					// Other nonzero modes drop the remaining lines instead of showing them.
					if (target != null) {
						target.setText(null);
					}
					pendingStrings = null;
					pendingTextId = 0;
				}
				// Once the text is done, skipMode 1 drops back to 0, so later opcodes in this call
				// wait again instead of being forced through.
				GameWorld.resetNodes();
				if (skipMode == 1) {
					skipMode = 0;
				}
			}
			// Unknown opcodes consume no operands, so the next short is read as an opcode.
			switch (code[pc++]) {
				default : {
					break;
				}
				case 6 :
				case 11 : {
					// Both forms step over two operands and use the second as the node key;
					// blockingTarget then holds later passes until it is cleared, and pending text
					// is dropped.
					Node selected = GameWorld.getIndexNode();
					if (selected != null) {
						Node spawned;
						if (code[pc - 1] == 6) {
							spawned = GameWorld.getNode(code[pc + 1]);
							selected.mode = 3;
							selected.frame = 0;
						} else {
							spawned = Node.createCharacter(code[pc + 1], selected.posX, selected.posY, 264);
							selected.mode = 4;
							selected.frame = 17;
						}
						Node.blockingTarget = spawned;
						pendingTextId = 0;
						pendingStrings = null;
					}
					pc += 2;
					break;
				}
				case 7 :
					Dialog.show(code[pc] != 0 ? StringTable.get(code[pc]) : null, StringTable.get(code[pc + 1]));
					// Setting skipMode to 0 makes later instructions pause until the dialog
					// closes.
					skipMode = 0;
					pc += 2;
					break;
				case 12 :
					// Walks the circular node list from its sentinel back to itself, applying
					// defaults to keys 30 to 38 and then to the player.
					for (Node n = (Node) GameWorld.nodeRing.next; n != GameWorld.nodeRing; n = (Node) n.next) {
						if ((n.key >= 30) && (n.key <= 38)) {
							applyDefaults(n);
						}
					}
					applyDefaults(GameWorld.playerNode);
					skipMode = 0;
					break;
				case 17 : {
					// A node is created only when none exists for the key, so the dialog and pause
					// happen only on creation.
					short nodeKey = code[pc++];
					if (GameWorld.getNode(nodeKey) == null) {
						Node node = Node.createEmpty(nodeKey);
						GameWorld.friendRing.append(node);
						Dialog.show(StringTable.get(96), node);
						skipMode = 0;
					}
					break;
				}
				case 13 : {
					Node node = GameWorld.getNode(code[pc++]);
					if (node != null) {
						Dialog.show(StringTable.get(97), node);
						skipMode = 0;
					}
					break;
				}
				case 14 : {
					// The dialog text is formatted from Node.coinBuffer and Node.gemCount, not
					// from the value just stored.
					GameWorld.coins = code[pc];
					Dialog.show(StringTable.get(399), StringTable.format(400, new String[]{Integer.toString(Node.coinBuffer), Integer.toString(Node.gemCount)}), 4096, 1, null);
					pc++;
					break;
				}
				case 15 : {
					GameWorld.shields = code[pc++];
					break;
				}
				case 16 : {
					GameWorld.keys = code[pc++];
					break;
				}
				case 8 : {
					GameWorld.setFlag(code[pc]);
					pc++;
					break;
				}
				case 1 : {
					// The text is only shown on the normal path; under a nonzero skipMode the
					// operands are skipped.
					if (skipMode == 0) {
						// If node is null the lines are still kept, and later passes show them on
						// GameWorld.selectedNode.
						Node node = GameWorld.selectNode(code[pc]);
						pendingTextId = code[pc + 1];
						pendingStrings = splitStrings(pendingTextId);
						if ((node != null) && (pendingStrings.length > 0)) {
							node.setAction(8);
							node.setText(pendingStrings[0]);
							target = node;
						}
						stringIndex = 0;
						if (GameWorld.playerNode != null) {
							GameWorld.playerNode.queueWait();
						}
					}
					pc += 2;
					break;
				}
				case 2 : {
					if (GameCanvas.messagesOn && (skipMode == 0)) {
						GameWorld.setText(StringTable.get(code[pc]), false);
					}
					pc++;
					break;
				}
				case 0 : {
					// Node 30 is selected even when running under a nonzero skipMode.
					if (skipMode == 0 || code[pc] == 30) {
						GameWorld.selectNode(code[pc]);
					}
					// pendingTextId is left as it is, so the next waiting pass rebuilds the same
					// lines and continues after stringIndex.
					pendingStrings = null;
					pc++;
					break;
				}
				case 3 : {
					Node node = GameWorld.getNode(code[pc]);
					if (node != null) {
						node.setAction(code[pc + 1]);
						target = node;
						pendingTextId = 0;
						pendingStrings = null;
					}
					pc += 2;
					break;
				}
				case 4 : {
					Node node = GameWorld.getNode(code[pc]);
					if (node != null) {
						node.placeAt(code[pc + 1], code[pc + 2], 0);
					}
					pc += 3;
					break;
				}
				case 18 : {
					// Java evaluates arguments left to right, so the three operands are read in
					// order and pc ends just past them.
					target = Node.createCharacter(code[pc++], code[pc++], code[pc++], 517);
					break;
				}
				case 9 : {
					Node node = GameWorld.getNode(code[pc]);
					if (node != null) {
						node.remove();
					}
					pc++;
					break;
				}
				case 10 : {
					// Always acts on node 41; the single operand is passed to spawnGems.
					Node node = GameWorld.getNode(41);
					if (node != null) {
						node.spawnGems(code[pc]);
					}
					pc++;
					break;
				}
				// Consumes one operand and does nothing else.
				case 5 :
					pc++;
					break;
				case 19 : {
					GameWorld.finishSession(true);
					skipMode = 0;
					break;
				}
			}
		}
		skipMode = 0;
	}

	private static String[] splitStrings(int textId) {
		String text;
		// -1 and -2 stand for one-character texts, and text 350 has the player name filled in; the
		// result is split into lines by Util.wrapText.
		if (textId == -1) {
			text = "!";
		} else if (textId == -2) {
			text = "_";
		} else if (textId == 350) {
			text = StringTable.format(textId, new String[]{Node.playerName});
		} else {
			text = StringTable.get(textId);
		}
		return Util.wrapText(text);
	}

	public static void save(DataOutputStream stream) throws Exception {
		// Only these three values are stored, and load must read them in the same order and
		// widths; as a signed byte, scriptId round-trips -1 and ids up to 127.
		stream.writeByte(scriptId);
		stream.writeShort(pc);
		stream.writeShort(pendingTextId);
	}

	public static void load(DataInputStream stream) throws Exception {
		scriptId = stream.readByte();
		pc = stream.readShort();
		pendingTextId = stream.readShort();
		// stringIndex is set so the first increment shows line 0, and pendingStrings is rebuilt
		// from pendingTextId on the next advance.
		stringIndex = -1;
		pendingStrings = null;
	}

	private static void applyDefaults(Node node) {
		// Returns on null so that GameWorld.playerNode can be passed when absent.
		if (node == null) {
			return;
		}
		node.queueAction(2319);
		node.queueAction(2319);
		node.queueAction(2319);
		node.queueAction(2312);
	}

	public static boolean isRunning() {
		// True from start until advance runs past the last instruction, or after load restores a
		// non-negative scriptId.
		if (scriptId >= 0) {
			return true;
		}
		return false;
	}

	public static void loadLayer(int layerIndex, int mode) {
		// Marks layers 2 to 36 as visited, one bit each in a long mask.
		if ((layerIndex >= 2) && (layerIndex < 37)) {
			GameWorld.visitedLevels |= 1L << layerIndex;
		}
		// Mode bit 1 selects the respawn group and removes the listed keys, bit 2 selects the
		// fresh-spawn group and bit 8 the bonus group.
		boolean respawn = (mode & 1) != 0;
		boolean spawnFresh = (mode & 2) != 0;
		boolean bonusPending = (mode & 8) != 0;
		// Bit 8 of the mode only counts when this layer is already in GameWorld.bonusLevels; for
		// layerIndex 0, it tests bit 0.
		bonusPending = bonusPending && ((GameWorld.bonusLevels & (1L << layerIndex)) != 0L);
		int fragmentsLeft = 0;
		for (Node n = (Node) GameWorld.nodeRing.next; n != GameWorld.nodeRing; n = (Node) n.next) {
			switch (n.key) {
				default : {
					break;
				}
				case 7 :
				case 19 :
				case 23 :
				case 24 :
				case 52 :
				case 53 :
				case 54 :
				case 55 :
				case 56 :
				case 57 :
				case 58 :
					if (respawn) {
						n.remove();
					}
					break;
				case 8 : {
					if (bonusPending) {
						fragmentsLeft++;
					}
					break;
				}
			}
		}
		// Key-8 nodes are counted only when the bonus is pending; for example two such nodes leave
		// fragmentCount at 3, and with no pending bonus it stays 5.
		Node.fragmentCount = 5 - fragmentsLeft;
		// A negative index only does the cleanup and count above; no stream is read.
		if (layerIndex < 0) {
			return;
		}
		int groupBit = -1;
		Node created = null;
		// Any failure while reading, including running out of data before tag 18, ends loading
		// silently, and nodes already created stay in place.
		try {
			// Layer streams are numbered 38 plus the layer index; each record is a tag byte
			// followed by a fixed number of shorts that are always read, even when the record is
			// not applied, so the stream stays aligned.
			DataInputStream in = Util.openReader(38 + layerIndex);
			boolean end = false;
			// records 0-2 start a group, 18 ends the stream, the rest create nodes of the current group
			while (!end) {
				// The flag is computed from the group that was current before this record is read,
				// so a group header (0-2) takes effect from the next record on; records before any
				// header are skipped because groupBit is still -1.
				boolean allowed = ((groupBit == 2) && spawnFresh) || ((groupBit == 1) && respawn) || ((groupBit == 8) && bonusPending);
				switch (in.readByte()) {
					case 0 :
						groupBit = 2;
						created = null;
						continue;
					case 1 :
						groupBit = 1;
						created = null;
						continue;
					case 2 :
						groupBit = 8;
						created = null;
						continue;
					case 3 : {
						short p0 = in.readShort();
						short p1 = in.readShort();
						short p2 = in.readShort();
						short p3 = in.readShort();
						if (allowed) {
							created = Node.createCharacter(p0, p1, p2, p3);
						}
						continue;
					}
					case 4 : {
						in.readShort();
						in.readShort();
						in.readShort();
						in.readShort();
						in.readShort();
						if (allowed) {
							created = Node.emptyObject();
						}
						continue;
					}
					case 5 : {
						short p0 = in.readShort();
						short p1 = in.readShort();
						short p2 = in.readShort();
						if (allowed) {
							created = Node.createRandomized(p0, p1, p2);
						}
						continue;
					}
					case 6 : {
						short p0 = in.readShort();
						short p1 = in.readShort();
						short p2 = in.readShort();
						if (allowed) {
							created = Node.createTagged(p0, p1, p2);
						}
						continue;
					}
					case 7 : {
						short p0 = in.readShort();
						short p1 = in.readShort();
						short p2 = in.readShort();
						short p3 = in.readShort();
						if (allowed) {
							created = Node.createObject(p0, p1, p2, p3);
						}
						continue;
					}
					case 8 : {
						short p0 = in.readShort();
						short p1 = in.readShort();
						if (allowed) {
							created = Node.createPathFollower(p0, p1);
						}
						continue;
					}
					case 9 : {
						short p0 = in.readShort();
						short p1 = in.readShort();
						short p2 = in.readShort();
						if (allowed) {
							created = Node.createPathFollowers(p0, p1, p2);
						}
						continue;
					}
					case 10 : {
						short p0 = in.readShort();
						short p1 = in.readShort();
						short p2 = in.readShort();
						short p3 = in.readShort();
						short p4 = in.readShort();
						short p5 = in.readShort();
						if (allowed) {
							created = Node.createItem(p0, p1, p2, p3, p4, p5);
						}
						continue;
					}
					case 11 : {
						short p0 = in.readShort();
						short p1 = in.readShort();
						short p2 = in.readShort();
						short p3 = in.readShort();
						if (allowed) {
							created = Node.createTypedItem(p0, p1, p2, p3);
						}
						continue;
					}
					case 12 : {
						int frame = frameForType(in.readShort());
						short p0 = in.readShort();
						short p1 = in.readShort();
						short p2 = in.readShort();
						short p3 = in.readShort();
						if (allowed) {
							created = Node.createStack(frame, p0, p1, p2, p3);
						}
						continue;
					}
					case 13 : {
						int frame = frameForType(in.readShort());
						short p0 = in.readShort();
						short p1 = in.readShort();
						short p2 = in.readShort();
						if (allowed) {
							created = Node.createWithOffset(frame, p0, p1, p2);
						}
						continue;
					}
					case 14 : {
						short p0 = in.readShort();
						short p1 = in.readShort();
						short p2 = in.readShort();
						short p3 = in.readShort();
						if (allowed) {
							created = Node.createSolidBox(p0, p1, p2, p3);
						}
						continue;
					}
					case 15 : {
						in.readShort();
						in.readShort();
						in.readShort();
						in.readShort();
						if (allowed) {
							created = Node.blankEntity();
						}
						continue;
					}
					case 16 :
						// Hides the last node created in the current group; created is reset at
						// every group header, so this never reaches a node from an earlier group.
						if (allowed && (created != null)) {
							created.hide();
						}
						continue;
					case 17 : {
						in.readShort();
						in.readShort();
						in.readShort();
						in.readShort();
						if (allowed) {
							created = Node.nullEntity();
						}
						continue;
					}
					case 18 :
						end = true;
						continue;
					default :
						continue;
				}
			}
			Util.closeReader();
		} catch (Throwable t) {
		}
	}

	/**
	 * Maps a record type to a start frame: 6 gives 362 and every other value gives 0.
	 */
	private static int frameForType(int type) {
		switch (type) {
			default :
				return 0;
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
				return 0;
			case 6 :
				return 362;
		}
	}
}
