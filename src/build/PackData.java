/*
 * Converts the text files in the data folder into the binary resources and images the game loads.
 * main sets the shared input and output folders, then runs the string, header, animation and image
 * steps, and finally one level step per file whose name starts with "level". Every binary resource
 * goes through write as res/<id>, so a later write of the same id replaces an earlier one. Header
 * rows for sound files also produce generated WAV tones.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step: turns the readable data in src/main/data into the byte formats the game reads,
 * written under the output folder as res/<id> and the launcher images.
 * Usage: java PackData.java <data folder> <output folder>
 */
public class PackData {
    /**
     * Set once by main before any step runs; every read and write resolves its path against these.
     */
    static File in;
    static File out;

    public static void main(String[] args) throws IOException {
        in = new File(args[0]);
        out = new File(args[1]);
        // Files.write does not create folders, so res must exist before the first step writes.
        new File(out, "res").mkdirs();
        strings();
        header();
        animation();
        images();
        for (File level : in.listFiles()) {
            if (level.getName().startsWith("level")) {
                level(level.getName());
            }
        }
    }

    static List<String[]> lines(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(in, name).toPath(), StandardCharsets.UTF_8)) {
            // Blank and '#' lines are skipped; the rest are trimmed and split on runs of
            // whitespace, so "  a   b" gives ["a", "b"].
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.trim().split("\\s+"));
            }
        }
        return rows;
    }

    static void write(int id, ByteArrayOutputStream bytes) throws IOException {
        Files.write(new File(out, "res/" + id).toPath(), bytes.toByteArray());
    }

    /** All texts joined in one UTF string, then one char per entry holding its length. */
    static void strings() throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String line : Files.readAllLines(new File(in, "strings.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                // The id is the text before the first space and the rest is the text, with a
                // literal backslash-n turned into a newline; a repeated id keeps the later line.
                int space = line.indexOf(' ');
                texts.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1).replace("\\n", "\n"));
            }
        }
        StringBuilder all = new StringBuilder();
        StringBuilder lengths = new StringBuilder();
        // Ids run from 0 to the larger of 435 and the highest id, with missing ids as empty text,
        // so with only id 3 given there are still 436 entries.
        for (int id = 0; id <= Math.max(435, texts.lastKey()); id++) {
            String text = texts.getOrDefault(id, "");
            all.append(text);
            // Since the texts are concatenated, entry n starts at the sum of the lengths before
            // it; writeUTF throws if either string encodes to more than 65535 bytes.
            lengths.append((char) text.length());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeUTF(all.toString());
        data.writeUTF(lengths.toString());
        write(0, bytes);
    }

    /** String table id, sound count, slots, times, then the sound files; the files are tones. */
    static void header() throws IOException {
        List<String[]> sounds = new ArrayList<>();
        List<String[]> files = new ArrayList<>();
        int strings = 0;
        // Sound rows use columns 2 and 3; other rows are sound files with id, a byte value, pitch
        // in Hz and length in ms in columns 1 to 4.
        for (String[] row : lines("header.txt")) {
            if (row[0].equals("strings")) {
                strings = Integer.parseInt(row[1]);
            } else if (row[0].equals("sound")) {
                sounds.add(row);
            } else {
                files.add(row);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(strings);
        data.writeShort(sounds.size());
        // All slots are written before all times, so the layout is column by column rather than
        // per sound.
        for (String[] sound : sounds) {
            data.writeShort(Integer.parseInt(sound[2]));
        }
        for (String[] sound : sounds) {
            data.writeLong(Long.parseLong(sound[3]));
        }
        data.writeShort(files.size());
        for (String[] file : files) {
            data.writeShort(Integer.parseInt(file[1]));
            data.writeByte(Integer.parseInt(file[2]));
            write(Integer.parseInt(file[1]), tone(Integer.parseInt(file[3]), Integer.parseInt(file[4])));
        }
        write(148, bytes);
    }

    /** A mono 8-bit 8 kHz PCM WAV file of a fading sine tone. */
    static ByteArrayOutputStream tone(int hz, int ms) throws IOException {
        // For example, 250 ms gives 2000 samples at 8000 per second.
        int samples = 8000 * ms / 1000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts the 36 header bytes that follow this field plus one byte per
        // sample.
        little(bytes, 36 + samples, 4);
        bytes.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // fmt chunk: size 16, PCM format 1, one channel, 8000 Hz, 8000 bytes per second, 1-byte
        // blocks, 8 bits per sample.
        little(bytes, 16, 4);
        little(bytes, 1, 2);
        little(bytes, 1, 2);
        little(bytes, 8000, 4);
        little(bytes, 8000, 4);
        little(bytes, 1, 2);
        little(bytes, 8, 2);
        bytes.write("data".getBytes(StandardCharsets.US_ASCII));
        little(bytes, samples, 4);
        for (int i = 0; i < samples; i++) {
            // The amplitude falls linearly from 60 towards 0; around the unsigned midpoint 128,
            // samples stay between 68 and 188.
            double fade = 1.0 - (double) i / samples;
            bytes.write(128 + (int) (60 * fade * Math.sin(2 * Math.PI * hz * i / 8000)));
        }
        return bytes;
    }

    static void little(ByteArrayOutputStream bytes, int value, int count) {
        for (int i = 0; i < count; i++) {
            // ByteArrayOutputStream.write keeps the low 8 bits, so this emits little-endian bytes;
            // 2036 gives F4 07 00 00.
            bytes.write(value >> (8 * i));
        }
    }

    /** Sequence count, then per sequence its frames (image offset, ms, dx, dy). */
    static void animation() throws IOException {
        List<List<String[]>> sequences = new ArrayList<>();
        for (String[] row : lines("anim.txt")) {
            // A "seq" row opens a sequence and each later row adds a frame to the newest one.
            if (row[0].equals("seq")) {
                sequences.add(new ArrayList<>());
            } else {
                sequences.get(sequences.size() - 1).add(row);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // writeByte keeps the low 8 bits, so counts above 255 wrap.
        data.writeByte(sequences.size());
        for (List<String[]> frames : sequences) {
            data.writeByte(frames.size());
            for (String[] frame : frames) {
                data.writeShort(Integer.parseInt(frame[0]));
                data.writeShort(Integer.parseInt(frame[1]));
                data.writeByte(Integer.parseInt(frame[2]));
                data.writeByte(Integer.parseInt(frame[3]));
            }
        }
        write(149, bytes);
    }

    /** Layer record codes by name, as ScriptPlayer.loadLayer reads them. */
    static final List<String> RECORDS = List.of("fresh", "revisit", "open", "actor", "empty", "randomized", "tagged",
            "object", "path", "pathgroup", "item", "door", "stack", "sprite", "bar", "gap", "hide", "stop", "end");

    /**
     * A level file: "map <resource>" with "tile <char> <gid>" lines and "row" lines (width, height,
     * then gid + 1 per cell, 0 empty), and "layer <resource>" with one record a line: its name,
     * then its numbers as shorts.
     */
    static void level(String name) throws IOException {
        ByteArrayOutputStream map = null;
        ByteArrayOutputStream layer = null;
        DataOutputStream data = null;
        // Both ids stay -1 unless the file has a map or layer line.
        int mapId = -1;
        int layerId = -1;
        java.util.Map<Character, Integer> tiles = new java.util.HashMap<>();
        List<String> rows = new ArrayList<>();
        for (String[] row : lines(name)) {
            if (row[0].equals("map")) {
                mapId = Integer.parseInt(row[1]);
            } else if (row[0].equals("tile")) {
                tiles.put(row[1].charAt(0), Integer.valueOf(row[2]));
            } else if (row[0].equals("row")) {
                rows.add(row[1]);
            } else if (row[0].equals("layer")) {
                // Each layer line starts a fresh buffer, so only the last layer of the file is
                // written.
                layerId = Integer.parseInt(row[1]);
                layer = new ByteArrayOutputStream();
                data = new DataOutputStream(layer);
            } else {
                // The record code is the name's index in RECORDS, so "item" becomes 10.
                int code = RECORDS.indexOf(row[0]);
                if (code < 0) {
                    throw new IOException(name + ": unknown record " + row[0]);
                }
                // Records need a layer line before them, because that is where data is created.
                data.writeByte(code);
                for (int i = 1; i < row.length; i++) {
                    data.writeShort(Integer.parseInt(row[i]));
                }
            }
        }
        map = new ByteArrayOutputStream();
        // Width comes from the first row and height from the row count, one byte each.
        map.write(rows.get(0).length());
        map.write(rows.size());
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                Integer gid = tiles.get(c);
                // Gid g is stored as g + 1 (gid 0 becomes 1), and a character with no tile line
                // becomes 0.
                map.write(gid == null ? 0 : gid + 1);
            }
        }
        write(mapId, map);
        write(layerId, layer);
    }

    /** Blank (transparent) PNG placeholders. */
    static void images() throws IOException {
        for (String[] row : lines("images.txt")) {
            // Each row gives a file name under the output folder, a width and a height; a new ARGB
            // image is all zero and so fully transparent.
            BufferedImage image = new BufferedImage(Integer.parseInt(row[1]), Integer.parseInt(row[2]), BufferedImage.TYPE_INT_ARGB);
            try (FileOutputStream file = new FileOutputStream(new File(out, row[0]))) {
                ImageIO.write(image, "png", file);
            }
        }
    }
}
