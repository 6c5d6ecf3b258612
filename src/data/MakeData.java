import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

// Writes every data file the game reads (see FORMATS.md) into the folder given as the argument.
// The build runs it: java src/data/MakeData.java target/data
public class MakeData {

    static File folder;

    public static void main(String[] args) throws IOException {
        folder = new File(args[0]);
        folder.mkdirs();
        writeTexts();
        writeTables();
        writeSprites();
        writePalettes();
        writeImages();
    }

    // ---- /20: texts ----

    static final String[] TEXTS = new String[68];

    static {
        String[][] texts = {
            { "0", "Play" }, { "1", "Options" }, { "2", "Help" }, { "3", "About" }, { "4", "Resume" },
            { "5", "Quit" }, { "6", "Loading" }, { "7", "Locked" }, { "8", "Practice" }, { "9", "New record!" },
            { "10", "Race" }, { "11", "finished" }, { "12", "Select track" }, { "13", "New track" },
            { "14", "unlocked!" }, { "15", "Bonus track" }, { "16", "unlocked!" }, { "17", "Best time" },
            { "18", "Qualifying" }, { "19", "Result" }, { "20", "Standings" }, { "21", "pts" },
            { "22", "Qualifying over" }, { "23", "Championship" }, { "24", "Well done!" },
            { "25", "Final position" }, { "26", "The season" }, { "27", "is over." }, { "28", "Try again!" },
            { "29", "You are the champion!" }, { "30", "Best lap" }, { "31", "Practice" },
            { "32", "Single race" }, { "33", "Championship" }, { "34", "Continue championship" },
            { "35", "Sound" }, { "36", "Vibration" }, { "37", "Laps" }, { "38", "Exit the game?" },
            { "39", "Yes" }, { "40", "No" }, { "43", "off" }, { "44", "on" },
            { "45", "Up: accelerate" }, { "46", "Down: brake" }, { "47", "Left, right: steer" },
            { "48", "Left soft key: pause" },
            { "49", "%s\nVersion %s\n%s%S\nSupport: %" },
            { "50", "Stay on the road: grass slows you down and a barrier makes you fall." },
            { "51", "Beat the best time of a track over three laps to unlock the next one." },
            { "55", "Pedrosa" }, { "56", "Alvarez" }, { "57", "Bianchi" }, { "58", "Costa" }, { "59", "Dubois" },
            { "60", "Evans" }, { "61", "Valley Ring" }, { "62", "Coast Loop" }, { "63", "Desert Oval" },
            { "64", "Lake Circuit" }, { "65", "Forest Park" }, { "66", "City Ring" }, { "67", "Bonus Track" } };
        for (int i = 0; i < TEXTS.length; i++)
            TEXTS[i] = "";
        for (String[] text : texts)
            TEXTS[Integer.parseInt(text[0])] = text[1];
    }

    static void writeTexts() throws IOException {
        Out out = new Out();
        out.writeShort(TEXTS.length);
        for (String text : TEXTS) {
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            out.writeShort(bytes.length + 1);
            out.write(bytes);
            out.writeByte(0);
        }
        out.save("20");
    }

    // ---- /19: tables ----

    // Menu header: flags, first selection (or page count), settings index (or page mode).
    static int header(int flags, int first, int index) {
        return flags | first << 16 | index << 20;
    }

    // Menu item: action, text, settings index, kind (0 plain, 1 conditional, 2 off/on, 3 number).
    static int item(int action, int text, int setting, int kind) {
        return action | text << 10 | setting << 19 | kind << 26;
    }

    static final int LIST = 0x1, TEXT = 0x2, PAGES = 0x4, QUESTION = 0x8, CENTRED = 0x10, LEFT = 0x20, RACE = 0x100,
            SELECT = 0x4000, BACK = 0x8000;

    static final int[][] MENUS = {
        { 0, header(LIST | CENTRED | SELECT | BACK, 15, 0), item(1, 0, 0, 0), item(2, 1, 0, 0), item(3, 2, 0, 0),
                item(4, 3, 0, 0) },
        { 1, header(LIST | CENTRED | SELECT | BACK, 0, 0), item(10, 8, 0, 0), item(11, 32, 0, 0),
                item(12, 33, 0, 0), item(13, 34, 3, 1) },
        { 2, header(PAGES | CENTRED | SELECT | BACK, 7, 1) },
        { 3, header(RACE, 0, 0) },
        { 4, header(LIST | CENTRED | SELECT | BACK, 0, 0), item(20, 35, 4, 2), item(21, 36, 5, 2),
                item(22, 37, 8, 3) },
        { 5, header(TEXT | LEFT | BACK, 0, 0), item(0, 45, 0, 0), item(0, 46, 0, 0), item(0, 47, 0, 0),
                item(0, 48, 0, 0), item(0, 50, 0, 0), item(0, 51, 0, 0) },
        { 6, header(TEXT | CENTRED | BACK, 0, 0), item(0, 49, 0, 0) },
        { 11, header(QUESTION | CENTRED | SELECT | BACK, 0, 0), item(0, 38, 0, 0), item(30, 39, 0, 0),
                item(31, 40, 0, 0) } };

    // Script ops: the opcode in the top 4 bits, settings index in bits 8..15, value in bits 0..7.
    static int op(int code, int index, int value) {
        return code << 28 | index << 8 | value;
    }

    static int ifEquals(int index, int value) {
        return op(1, index, value);
    }

    static final int ELSE = op(2, 0, 0), END_IF = op(3, 0, 0), BACK_OP = op(8, 0, 0), MENU_TUNE = op(0xB, 0, 0),
            STOP_SOUNDS = op(0xC, 0, 0), VIBRATE = op(0xD, 0, 0);

    static int set(int index, int value) {
        return op(5, index, value);
    }

    static int open(int menu) {
        return op(7, menu, 0);
    }

    static int redraw(int text, int setting, int kind) {
        return 0xA << 28 | item(0, text, setting, kind) >> 10;
    }

    static final int[][] ACTIONS = {
        { 1, op(6, 116, 9), open(1) }, { 2, open(4) }, { 3, open(5) }, { 4, open(6) },
        { 10, set(113, 0), set(114, 0), set(115, 0), open(2) },
        { 11, set(113, 1), set(114, 0), set(115, 0), open(2) },
        { 12, set(113, 2), set(114, 1), set(115, 0), set(9, 0), open(3) },
        { 13, set(113, 2), set(114, 1), set(115, 0), open(3) },
        { 24, open(3) },
        { 20, ifEquals(4, 1), set(4, 0), STOP_SOUNDS, ELSE, set(4, 1), MENU_TUNE, END_IF, redraw(35, 4, 2) },
        { 21, ifEquals(5, 1), set(5, 0), ELSE, set(5, 1), VIBRATE, END_IF, redraw(36, 5, 2) },
        { 22, ifEquals(8, 3), set(8, 5), ELSE, ifEquals(8, 5), set(8, 7), ELSE, set(8, 3), END_IF, END_IF,
                redraw(37, 8, 3) },
        { 30, set(118, 6) }, { 31, BACK_OP } };

    static void writeTables() throws IOException {
        byte[][] entries = new byte[22][];
        for (int i = 0; i < entries.length; i++)
            entries[i] = bytes(new byte[0]);
        for (int i = 0; i < 8; i++)
            entries[i] = bytes(TUNES[i].encode());
        Out menus = new Out();
        for (int[] menu : MENUS) {
            menus.writeInt(0x80000000 | menu[0]);
            for (int i = 1; i < menu.length; i++)
                menus.writeInt(menu[i]);
            menus.writeInt(-1);
        }
        entries[8] = count(menus, 4);
        Out actions = new Out();
        for (int[] action : ACTIONS) {
            for (int word : action)
                actions.writeInt(word);
            actions.writeInt(-1);
        }
        entries[9] = count(actions, 4);
        entries[10] = ints(LAP_TIMES);
        entries[12] = bytes(new byte[] { 10, 6, 4, 3, 2, 1 });
        Out out = new Out();
        int offset = entries.length * 2;
        for (int i = 0; i < entries.length; i++) {
            out.writeShort(offset - 2 * i);
            offset += entries[i].length;
        }
        for (byte[] entry : entries)
            out.write(entry);
        out.save("19");
    }

    static final int[] LAP_TIMES = { 20000, 20000, 20000, 20000, 20000, 20000, 20000 };

    static byte[] bytes(byte[] values) throws IOException {
        Out out = new Out();
        out.write(values);
        return count(out, 1);
    }

    static byte[] ints(int[] values) throws IOException {
        Out out = new Out();
        for (int value : values)
            out.writeInt(value);
        return count(out, 4);
    }

    static byte[] shorts(int[] values) throws IOException {
        Out out = new Out();
        for (int value : values)
            out.writeShort(value);
        return count(out, 2);
    }

    // An entry: a short count of values, then the values.
    static byte[] count(Out values, int size) throws IOException {
        Out out = new Out();
        out.writeShort(values.size() / size);
        out.write(values.toByteArray());
        return out.toByteArray();
    }

    // ---- tunes: Nokia Smart Messaging ringing tones (Sound type 1) ----

    // Notes as (note 1..12 = C..B or 0 = pause, octave 1..3, duration 0 = full .. 5 = 1/32).
    static final Tune[] TUNES = {
        new Tune(160, 1, 2, 3, 1, 2, 3, 5, 2, 3, 8, 2, 2, 1, 3, 2),
        new Tune(200, 8, 2, 3, 10, 2, 3, 12, 2, 3, 1, 3, 2),
        new Tune(250, 1, 3, 4),
        new Tune(250, 8, 2, 4),
        new Tune(250, 1, 1, 4, 0, 1, 4, 1, 1, 3),
        new Tune(250, 5, 1, 3, 1, 1, 3),
        new Tune(200, 1, 2, 4, 5, 2, 4, 8, 2, 4, 1, 3, 3),
        new Tune(200, 8, 2, 3, 5, 2, 3, 1, 2, 2) };

    static class Tune {
        final int tempo;
        final int[] notes;
        final BitOut bits = new BitOut();

        Tune(int tempo, int... notes) {
            this.tempo = tempo;
            this.notes = notes;
        }

        byte[] encode() {
            bits.write(2, 8); // two commands
            bits.write(0x25, 7); // ringing tone programming
            bits.write(0x1d, 7); // sound
            bits.write(1, 3); // basic song
            bits.write(0, 4); // no title
            bits.write(1, 8); // one pattern
            bits.write(0, 3); // pattern header
            bits.write(0, 2); // pattern A
            bits.write(0, 4); // played once
            bits.write(2 + notes.length / 3 * 2, 8); // instructions
            bits.write(4, 3); // tempo
            bits.write(bpmCode(), 5);
            bits.write(3, 3); // style: natural
            bits.write(0, 2);
            for (int i = 0; i < notes.length; i += 3) {
                bits.write(2, 3); // scale
                bits.write(notes[i + 1], 2);
                bits.write(1, 3); // note
                bits.write(notes[i], 4);
                bits.write(notes[i + 2], 3);
                bits.write(0, 2);
            }
            bits.write(0, 8); // command end
            return bits.toByteArray();
        }

        int bpmCode() {
            int[] bpm = { 25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140, 160, 180, 200, 225,
                    250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900 };
            int code = 0;
            while (bpm[code] < tempo)
                code++;
            return code;
        }
    }

    static class BitOut {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int current;
        int count;

        void write(int value, int width) {
            for (int bit = width - 1; bit >= 0; bit--) {
                current = current << 1 | (value >> bit & 1);
                if (++count == 8) {
                    bytes.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        byte[] toByteArray() {
            if (count > 0)
                write(0, 8 - count);
            return bytes.toByteArray();
        }
    }

    // ---- sprite sets /12, /13, /14: flat placeholder frames, 4 bits a pixel ----

    // A frame: width, height, x offset, y offset, palette colour.
    static final int[][] MENU_FRAMES = { { 34, 12, 0, 0, 1 }, { 34, 12, 0, 0, 2 }, { 34, 12, 0, 0, 3 },
            { 8, 8, 0, 0, 4 }, { 8, 8, 0, 0, 4 }, { 8, 8, 0, 0, 4 }, { 8, 8, 0, 0, 4 } };

    static void writeSprites() throws IOException {
        writeSpriteSet("13", MENU_FRAMES, new int[0][]);
        writeSpriteSet("14", new int[0][], new int[0][]);
        writeSpriteSet("12", new int[0][], new int[0][]);
    }

    // Animations: each a list of frames in this set, one module a frame, looping.
    static void writeSpriteSet(String name, int[][] frames, int[][] animations) throws IOException {
        Out out = new Out();
        int animationFrames = 0;
        for (int[] animation : animations)
            animationFrames += animation.length;
        out.write(new byte[4]);
        out.writeShort(4);
        out.writeShort(frames.length);
        out.writeShort(animations.length);
        out.writeShort(animationFrames);
        out.writeShort(animationFrames);
        out.write(new byte[6]);
        for (int[] frame : frames) {
            int count = (frame[0] * frame[1] + 3) / 4;
            out.writeShort(count);
            out.writeShort(frame[0] << 8 | frame[1]);
            out.writeShort(frame[2]);
            out.writeShort(frame[3]);
            for (int i = 0; i < count; i++)
                out.writeShort(frame[4] * 0x1111);
        }
        for (int[] animation : animations) {
            out.writeShort(animation.length << 8 | 1);
            for (int frame : animation) {
                out.writeShort(1 << 12 | 1);
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(frame);
            }
        }
        out.save(name);
    }

    // ---- /17: sprite palettes, ARGB 4444; colour 0 transparent ----

    static void writePalettes() throws IOException {
        Out out = new Out();
        writePalettes(out, new int[4][0]);
        pad(out, 144);
        writePalettes(out, new int[][] { { 0x0f0, 0xf00, 0x800, 0xfff } });
        pad(out, 192);
        writePalettes(out, new int[][] { {}, {} });
        out.save("17");
    }

    static void writePalettes(Out out, int[][] palettes) throws IOException {
        out.writeShort(16);
        out.writeShort(palettes.length);
        for (int[] palette : palettes) {
            out.writeShort(0);
            for (int i = 1; i < 16; i++)
                out.writeShort(i <= palette.length ? 0xf000 | palette[i - 1] : 0xf000);
        }
    }

    static void pad(Out out, int size) {
        while (out.size() < size)
            out.write(0);
    }

    // ---- PNG images: flat colour placeholders ----

    static void writeImages() throws IOException {
        writeImage("15", 128, 128, 0x203040);
        writeImage("18", 128, 128, 0x802020);
        writeImage("21", 128, 128, 0x204080);
        String[] previews = { "2", "5", "6", "8", "4", "7", "3" };
        for (int i = 0; i < previews.length; i++)
            writeImage(previews[i], 70, 50, 0x206020 + i * 0x100010);
    }

    static void writeImage(String name, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, rgb);
        ImageIO.write(image, "png", new File(folder, name));
    }

    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] toByteArray() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        @Override
        public void write(int b) {
            try {
                super.write(b);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void save(String name) throws IOException {
            try (FileOutputStream file = new FileOutputStream(new File(folder, name))) {
                file.write(toByteArray());
            }
        }
    }
}
