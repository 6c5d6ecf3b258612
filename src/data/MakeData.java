/*
 * Generates the game's binary data files and flat placeholder PNGs into the folder named by the
 * first argument, each file named by a number. main stores that folder in a shared static field
 * and then calls the writers in a fixed order. writeTracks has to run before writeTables, because
 * it builds TRACKS, whose lengths and start points feed the lap times and start coordinates. Most
 * writers build their bytes in an in-memory big-endian Out and then save them under the file's
 * name. Tracks are rounded rectangles sampled into 8 x 8 terrain tiles, and the tiles are grouped
 * into 64 x 64 blocks that are shared across tracks up to rotation and flips.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntUnaryOperator;

import javax.imageio.ImageIO;

// Writes every data file the game reads (see FORMATS.md) into the folder given as the argument.
// The build runs it: java src/data/MakeData.java target/data
public class MakeData {

    /**
     * Shared by Out.save and writeImage; it is null until main sets it, so every writer must run
     * after that assignment.
     */
    static File folder;

    public static void main(String[] args) throws IOException {
        // With no argument this throws ArrayIndexOutOfBoundsException; mkdirs returns false when
        // the folder already exists, and that result is ignored.
        folder = new File(args[0]);
        folder.mkdirs();
        writeTexts();
        // Fills TRACKS, which writeTables reads; running writeTables first would hit null tracks.
        writeTracks();
        writeTables();
        writePhysics();
        writeSprites();
        writePalettes();
        writeImages();
    }

    // ---- /20: texts ----

    static final String[] TEXTS = new String[68];

    static {
        // Pairs of index string and text; the indexes left out (41, 42, 52 to 54) stay empty
        // strings.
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
        // Blanks every slot first, so writeTexts never meets a null; an index of 68 or more in the
        // pairs would throw while the class initialises.
        for (int i = 0; i < TEXTS.length; i++)
            TEXTS[i] = "";
        for (String[] text : texts)
            TEXTS[Integer.parseInt(text[0])] = text[1];
    }

    /**
     * Layout: a short text count, then for each text a short length that includes a closing zero
     * byte, the ISO-8859-1 bytes and that zero. For example "Yes" becomes 00 04 59 65 73 00, and
     * characters outside Latin-1 are replaced by '?'.
     */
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
        // Flags take bits 0..15, first bits 16..19 and index bits 20 and up, with no masking. For
        // example header(LIST | CENTRED | SELECT | BACK, 15, 0) = 0xC011 | 0xF0000 = 0x000FC011; a
        // first above 15 would spill into index.
        return flags | first << 16 | index << 20;
    }

    // Menu item: action, text, settings index, kind (0 plain, 1 conditional, 2 off/on, 3 number).
    static int item(int action, int text, int setting, int kind) {
        // Fields: action in bits 0..9, text 10..18, setting 19..25, kind 26 and up. For example
        // item(13, 34, 3, 1) = 0xD | 0x8800 | 0x180000 | 0x4000000 = 0x0418880D.
        return action | text << 10 | setting << 19 | kind << 26;
    }

    /**
     * Single bits, so they combine with | into the flags field of header.
     */
    static final int LIST = 0x1, TEXT = 0x2, PAGES = 0x4, QUESTION = 0x8, CENTRED = 0x10, LEFT = 0x20, RACE = 0x100,
            SELECT = 0x4000, BACK = 0x8000;

    /**
     * Each row holds the menu number, then its header, then its items; writeTables adds the start
     * marker and the -1 end.
     */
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
        // Nothing is masked, so an index or value above 255 overlaps the next field. For example
        // set(113, 1) = 0x50000000 | 0x7100 | 1 = 0x50007101; opcodes 8 and above set bit 31 and
        // make the word negative.
        return code << 28 | index << 8 | value;
    }

    static int ifEquals(int index, int value) {
        return op(1, index, value);
    }

    /**
     * Operand-free ops; BACK_OP is 0x80000000, the smallest int.
     */
    static final int ELSE = op(2, 0, 0), END_IF = op(3, 0, 0), BACK_OP = op(8, 0, 0), MENU_TUNE = op(0xB, 0, 0),
            STOP_SOUNDS = op(0xC, 0, 0), VIBRATE = op(0xD, 0, 0);

    static int set(int index, int value) {
        return op(5, index, value);
    }

    static int open(int menu) {
        return op(7, menu, 0);
    }

    static int redraw(int text, int setting, int kind) {
        // Packs the item's text, setting and kind shifted down by 10, which drops the zero action,
        // under opcode 0xA. For example redraw(35, 4, 2): the item is 35 << 10 | 4 << 19 | 2 <<
        // 26, and >> 10 gives 0x23 | 0x800 | 0x20000 = 0x20823, so the op is 0xA0020823.
        return 0xA << 28 | item(0, text, setting, kind) >> 10;
    }

    /**
     * Each row starts with an action number that menu items name in their action field, followed
     * by its ops; writeTables ends each row with -1. Action 22 cycles setting 8 through 3, 5, 7
     * and back to 3 with nested if/else.
     */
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
        // 22 entries, each begins as an empty entry (a lone short 0); slots 11, 13, 16 and 17 are
        // never filled and stay that way.
        byte[][] entries = new byte[22][];
        for (int i = 0; i < entries.length; i++)
            entries[i] = bytes(new byte[0]);
        // Entries 0..7 hold the eight encoded tunes, counted in bytes.
        for (int i = 0; i < 8; i++)
            entries[i] = bytes(TUNES[i].encode());
        Out menus = new Out();
        for (int[] menu : MENUS) {
            // A menu's number with bit 31 set marks its start and -1 closes it; the entry's count
            // covers every int, markers included.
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
        int[] lapTimes = new int[7];
        int[] courseData = new int[7];
        int[] courseTable = new int[7 * 9];
        int[] startCoords = new int[14];
        for (int t = 0; t < 7; t++) {
            Track track = TRACKS[t];
            // A clean lap at the player's top speed (3 laps: maxSpeed 2288), with room to spare.
            lapTimes[t] = (int) (track.length * 256 / 2288 * 83 * 1.1 / 100 + 10) * 100;
            // Turn signs, per sector of the racing line (RaceCar): sign index + 1 | warning << 4 | the distance
            // in the sector where it shows << 8; the straights before the corners sign a right turn (index 0)
            // or a left one (1, mirrored).
            courseData[t] = t * 9;
            // Fills sectors 0, 2, 4 and 6 of the track's 9 slots, while odd sectors and slot 8
            // stay 0. For example an anticlockwise track's sector 2 gets 2 | 11 << 8 = 0x0B02,
            // with the warning bit clear.
            for (int sector = 0; sector < 8; sector += 2)
                courseTable[t * 9 + sector] = (track.clockwise ? 1 : 2) | (sector == 0 ? 5 : 11) << 8;
            // Two shorts a track: 12 left of and 20 below the racing line's start point.
            startCoords[t * 2] = track.startX - 12;
            startCoords[t * 2 + 1] = track.startY + 20;
        }
        entries[10] = ints(lapTimes);
        entries[12] = bytes(new byte[] { 10, 6, 4, 3, 2, 1 });
        entries[14] = shorts(new int[] { 0, 8192, 90, 270, 0, 8192, 90, 270 });
        entries[15] = shorts(courseData);
        entries[18] = shorts(courseTable);
        entries[19] = shorts(startCoords);
        // No track crosses a map edge: links to no sector.
        entries[20] = bytes(new byte[] { 0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1, -1, 0, 0,
                -1, -1, 0, 0, -1, -1 });
        // Grid slots 1..5 behind slot 0, left and right of the racing line in turn.
        entries[21] = shorts(new int[] { 24, 20, 0, 40, 24, 60, 0, 80, 24, 100 });
        Out out = new Out();
        // The table has one short for each entry. Each short is the distance from its own position
        // to its entry: offset starts at the table size, 44, and subtracting 2 * i makes it
        // relative to short i. For example, short 0 holds 44, and short 1, at byte 2, holds 42
        // plus the length of entry 0.
        int offset = entries.length * 2;
        for (int i = 0; i < entries.length; i++) {
            out.writeShort(offset - 2 * i);
            offset += entries[i].length;
        }
        for (byte[] entry : entries)
            out.write(entry);
        out.save("19");
    }

    /**
     * Entry of single bytes, counted one per byte.
     */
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

    /**
     * writeShort keeps only the low 16 bits of each value.
     */
    static byte[] shorts(int[] values) throws IOException {
        Out out = new Out();
        for (int value : values)
            out.writeShort(value);
        return count(out, 2);
    }

    // An entry: a short count of values, then the values.
    static byte[] count(Out values, int size) throws IOException {
        Out out = new Out();
        // Number of values = bytes / size, e.g. 20 bytes of shorts give a count of 10.
        out.writeShort(values.size() / size);
        out.write(values.toByteArray());
        return out.toByteArray();
    }

    // ---- tracks: closed loops on the 1024 x 2048 map ----

    // The racing line of each track: a rounded rectangle, (left x, top y, width, height) of its straights,
    // corners of radius 128. Its road is 48 wide, with grass, then a barrier, on both sides. Even tracks run
    // clockwise from the start on the left straight, odd ones anticlockwise from the right straight.
    static final int[][] SHAPES = { { 160, 288, 384, 640 }, { 288, 800, 448, 768 }, { 224, 224, 576, 512 },
            { 160, 416, 512, 896 }, { 352, 1056, 384, 768 }, { 224, 608, 512, 640 }, { 96, 160, 768, 1536 } };
    /**
     * ROAD, GRASS and BARRIER are distances from the racing line; kind turns them into a road 48
     * wide, grass out to 56, a barrier from 56 to 64, and grass again beyond it.
     */
    static final int RADIUS = 128, ROAD = 24, GRASS = 56, BARRIER = 64, CORNER_SPEED = 2112;
    // Terrain kinds: road, grass, barrier, start line; each is a tile of that number with this shape.
    static final int[] SHAPE = { 0, 1, 2, 19 };
    /**
     * Null until writeTracks creates each track.
     */
    static final Track[] TRACKS = new Track[7];

    static class Track {
        final int x, y, width, height, startX, startY;
        final boolean clockwise;
        /**
         * points holds 10 points of (x, y, speed, half width); controls holds 9 segments of two
         * control points (x, y, x, y).
         */
        final int[] points = new int[40];
        final int[] controls = new int[36];
        double length;

        Track(int index) {
            int[] shape = SHAPES[index];
            x = shape[0];
            y = shape[1];
            width = shape[2];
            height = shape[3];
            // Even indexes run clockwise and start on the left straight.
            clockwise = index % 2 == 0;
            startX = clockwise ? x : x + width;
            startY = y + height / 2;
            // Walks the rectangle from the middle of the left side through both ends of each
            // corner and back to the same middle point, so 9 segments close the loop; segments 1,
            // 3, 5 and 7 are the corners.
            int[][] corners = { { x, y + height / 2 }, { x, y + RADIUS }, { x + RADIUS, y },
                    { x + width - RADIUS, y }, { x + width, y + RADIUS }, { x + width, y + height - RADIUS },
                    { x + width - RADIUS, y + height }, { x + RADIUS, y + height }, { x, y + height - RADIUS },
                    { x, y + height / 2 } };
            for (int i = 0; i < 10; i++) {
                // Anticlockwise tracks mirror x about the rectangle's centre, 2x + width - cx. For
                // example, with x 160 and width 384, x 160 maps to 544, the right straight that
                // startX uses.
                points[i * 4] = clockwise ? corners[i][0] : 2 * x + width - corners[i][0];
                points[i * 4 + 1] = corners[i][1];
                // Odd points (1, 3, 5 and 7 begin the corners, 9 closes the loop) carry
                // CORNER_SPEED; the rest carry 32767.
                points[i * 4 + 2] = i % 2 == 1 ? CORNER_SPEED : 32767;
                points[i * 4 + 3] = ROAD;
            }
            // 0.5523 R is the usual control distance that makes a cubic Bezier approximate a
            // quarter circle, about 70.7 here.
            double k = 0.5523 * RADIUS;
            for (int i = 0; i < 9; i++) {
                double ax = points[i * 4], ay = points[i * 4 + 1], bx = points[i * 4 + 4], by = points[i * 4 + 5];
                // On straights the controls sit at the thirds, which makes the cubic a straight
                // line with even spacing.
                double[] c = { ax + (bx - ax) / 3, ay + (by - ay) / 3, ax + (bx - ax) * 2 / 3, ay + (by - ay) * 2 / 3 };
                if (i % 2 == 1) {
                    // Corner controls follow the straights on either side: in runs from point i -
                    // 1 to i, and out from i + 1 to i + 2, which stays within the 10 points since
                    // i is at most 7.
                    double[] in = direction(i - 1, i), out = direction(i + 1, i + 2);
                    c = new double[] { ax + k * in[0], ay + k * in[1], bx - k * out[0], by - k * out[1] };
                }
                for (int j = 0; j < 4; j++)
                    controls[i * 4 + j] = (int) Math.round(c[j]);
                double lastX = ax, lastY = ay;
                // Length is the sum of 100 chords per segment over all 9 segments, which comes out
                // slightly shorter than the true curve.
                for (int step = 1; step <= 100; step++) {
                    double t = step / 100.0, u = 1 - t;
                    double px = u * u * u * ax + 3 * t * u * u * c[0] + 3 * t * t * u * c[2] + t * t * t * bx;
                    double py = u * u * u * ay + 3 * t * u * u * c[1] + 3 * t * t * u * c[3] + t * t * t * by;
                    length += Math.hypot(px - lastX, py - lastY);
                    lastX = px;
                    lastY = py;
                }
            }
        }

        /**
         * The unit vector between two of the points.
         */
        double[] direction(int from, int to) {
            double dx = points[to * 4] - points[from * 4], dy = points[to * 4 + 1] - points[from * 4 + 1];
            double size = Math.hypot(dx, dy);
            return new double[] { dx / size, dy / size };
        }

        // The terrain of the 8 x 8 tile whose top left corner is (tileX, tileY).
        int kind(int tileX, int tileY) {
            // Samples the tile at its centre.
            double px = tileX + 4, py = tileY + 4;
            double left = x + RADIUS, right = x + width - RADIUS, top = y + RADIUS, bottom = y + height - RADIUS;
            // outX and outY are how far the tile centre lies outside the inner rectangle, the
            // track shrunk by RADIUS; distance is then the gap to the rounded outline. For track
            // 0, the inner left edge is 288, so the tile at (160, 496) has its centre 124 out, and
            // 128 - 124 gives a distance of 4, which is road.
            double outX = Math.max(Math.max(left - px, px - right), 0), outY = Math.max(Math.max(top - py, py - bottom), 0);
            double distance = Math.abs(Math.hypot(outX, outY) - RADIUS);
            if (outX == 0 && outY == 0)
                distance = RADIUS + Math.min(Math.min(px - left, right - px), Math.min(py - top, bottom - py));
            if (distance < ROAD)
                return tileY == startY && Math.abs(px - startX) < ROAD ? 3 : 0;
            // Below ROAD is road, GRASS up to BARRIER is barrier, and everything else is grass.
            return distance >= GRASS && distance < BARRIER ? 2 : 1;
        }
    }

    // The map (/23), block lists (/24), block layouts (/0), tiles (/1, /10, /16), racing lines (/25).
    static void writeTracks() throws IOException {
        // Layouts are shared by all seven tracks, with 64 terrain kinds each.
        List<int[]> layouts = new ArrayList<>();
        Out maps = new Out(), blockLists = new Out(), lines = new Out();
        for (int t = 0; t < 7; t++) {
            Track track = TRACKS[t] = new Track(t);
            List<Integer> blocks = new ArrayList<>();
            // 32 rows of 16 blocks of 64 pixels cover the 1024 x 2048 map.
            for (int row = 0; row < 32; row++) {
                for (int column = 0; column < 16; column++) {
                    int[] kinds = new int[64];
                    for (int i = 0; i < 64; i++)
                        kinds[i] = track.kind(column * 64 + i % 8 * 8, row * 64 + i / 8 * 8);
                    int block = findBlock(layouts, kinds);
                    if (!blocks.contains(block))
                        blocks.add(block);
                    // Each map byte is an index into this track's own block list, not a layout
                    // number.
                    maps.write(blocks.indexOf(block));
                }
            }
            if (blocks.size() > 77)
                throw new IllegalStateException("track " + t + " needs " + blocks.size() + " blocks");
            // Each list is padded with zeros to 77 shorts, so every track takes the same room.
            for (int i = 0; i < 77; i++)
                blockLists.writeShort(i < blocks.size() ? blocks.get(i) : 0);
            // For each track: a short point count of 10, then the 40 point shorts and the 36
            // control shorts.
            lines.writeShort(10);
            for (int value : track.points)
                lines.writeShort(value);
            for (int value : track.controls)
                lines.writeShort(value);
        }
        if (layouts.size() > 50)
            throw new IllegalStateException(layouts.size() + " block layouts");
        Out layoutFile = new Out();
        for (int i = 0; i < 50; i++)
            for (int n = 0; n < 64; n++)
                layoutFile.writeShort(i < layouts.size() ? layouts.get(i)[n] << 8 | SHAPE[layouts.get(i)[n]] : 0);
        layoutFile.save("0");
        maps.save("23");
        blockLists.save("24");
        lines.save("25");
        Out tiles = new Out();
        // 192 tiles of 32 bytes each (64 pixels at 4 bits); tile t < 4 repeats colour t + 1 in
        // both nibbles, e.g. tile 2 is all 0x33, and the rest are zeros.
        for (int tile = 0; tile < 192; tile++)
            for (int i = 0; i < 32; i++)
                tiles.write(tile < SHAPE.length ? (tile + 1) * 0x11 : 0);
        tiles.save("1");
        Out tilePalettes = new Out();
        // One zero byte per tile: each tile uses palette 0.
        tilePalettes.write(new byte[192]);
        tilePalettes.save("10");
        Out palette = new Out();
        // Entries 1 to 4 give the colours of tiles 0 to 3; entry 0 and every entry from 5 to 127
        // are 0xf000.
        int[] colours = { 0xf000, 0xf777, 0xf4a4, 0xfd22, 0xffff };
        for (int i = 0; i < 128; i++)
            palette.writeShort(i < colours.length ? colours[i] : 0xf000);
        palette.save("16");
    }

    // A block: source layout << 8 | turn flags (0x80 rotate, 0x40 flip top-bottom, 0x20 flip left-right),
    // turned as RaceCanvas.loadBlocks turns it. Adds the layout when no turn of a known one fits.
    static int findBlock(List<int[]> layouts, int[] kinds) {
        // Tries each known layout under all eight combinations of bits 0x20, 0x40 and 0x80, in
        // order, and returns the first match, so an unturned match wins.
        for (int i = 0; i < layouts.size(); i++) {
            for (int flags = 0; flags < 256; flags += 0x20) {
                int[] turned = layouts.get(i).clone();
                if ((flags & 0x80) != 0)
                    turned = turn(turned, n -> 7 - n / 8 + 8 * (n % 8));
                if ((flags & 0x40) != 0)
                    turned = turn(turned, n -> (7 - n / 8) * 8 + n % 8);
                if ((flags & 0x20) != 0)
                    turned = turn(turned, n -> n / 8 * 8 + 7 - n % 8);
                if (Arrays.equals(turned, kinds))
                    return i << 8 | flags;
            }
        }
        layouts.add(kinds);
        // Subtraction binds tighter than <<, so this is (size - 1) << 8, the new layout with no
        // turn flags.
        return layouts.size() - 1 << 8;
    }

    /**
     * Gathers: each target cell n takes the source cell source(n) names.
     */
    static int[] turn(int[] kinds, IntUnaryOperator source) {
        int[] turned = new int[64];
        for (int n = 0; n < 64; n++)
            turned[n] = kinds[source.applyAsInt(n)];
        return turned;
    }

    // ---- /22: physics parameters and tables for RaceCar ----

    // physicsParams, speeds in pixels a frame << 8: 0 acceleration, 1 braking, 2 rolling slowdown, 3 top speed,
    // 4 speed off a handicap point (performanceTable), 5 top speed on grass, 6 slowdown on grass, 7 turn a frame
    // (320 a turn), 8 the slowest speed that turns, 9 how far ahead opponents aim (pixels), 10 frames from the
    // player's finish to the results (countdown), 11 the gap display at the line (gapTimer), 12 the vibration
    // of a fall (ms), 13 frames an opponent waits at the start for each grid slot.
    // angleTable: atan(i / 128) in those turn units; sineTable: sine over 320 a turn, 16384 = 1.
    static final int[] PHYSICS = { 48, 96, 16, 2304, 16, 1024, 128, 5, 128, 40, 80, 6, 300, 2 };

    /**
     * Layout: 510 zero bytes, then 22 ints (14 parameters followed by zeros), then 129 angle
     * bytes, then 512 sine shorts. A turn is 320 units, so one radian is 160 / π; for example i
     * 128 gives 40. The sine table runs past 320 so that RaceCar's angle + 80 lookups stay inside
     * it; i 80 gives 16384.
     */
    static void writePhysics() throws IOException {
        Out out = new Out();
        pad(out, 510);
        for (int i = 0; i < 22; i++)
            out.writeInt(i < PHYSICS.length ? PHYSICS[i] : 0);
        for (int i = 0; i <= 128; i++)
            out.write((int) Math.round(Math.atan(i / 128.0) * 160 / Math.PI));
        for (int i = 0; i < 512; i++)
            out.writeShort((int) Math.round(Math.sin(i * Math.PI / 160) * 16384));
        out.save("22");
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

    /**
     * Encodes one tune as a packed bit stream of fixed-width fields.
     */
    static class Tune {
        final int tempo;
        final int[] notes;
        final BitOut bits = new BitOut();

        /**
         * notes are flat triples of note, octave and duration.
         */
        Tune(int tempo, int... notes) {
            this.tempo = tempo;
            this.notes = notes;
        }

        /**
         * Fields go out most significant bit first, at the widths given. bits keeps what was
         * written before, and writeTables encodes each tune once.
         */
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
            // One tempo and one style instruction, then a scale and a note instruction per note;
            // tune 0 has 5 notes, so 12.
            bits.write(2 + notes.length / 3 * 2, 8); // instructions
            bits.write(4, 3); // tempo
            bits.write(bpmCode(), 5);
            bits.write(3, 3); // style: natural
            bits.write(0, 2);
            for (int i = 0; i < notes.length; i += 3) {
                bits.write(2, 3); // scale
                // Octave in 2 bits, then note in 4 bits and duration in 3.
                bits.write(notes[i + 1], 2);
                bits.write(1, 3); // note
                bits.write(notes[i], 4);
                bits.write(notes[i + 2], 3);
                bits.write(0, 2);
            }
            bits.write(0, 8); // command end
            return bits.toByteArray();
        }

        /**
         * Returns the first index whose bpm is at least tempo; for example 160 gives 16, 200 gives
         * 18 and 250 gives 20.
         */
        int bpmCode() {
            int[] bpm = { 25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140, 160, 180, 200, 225,
                    250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900 };
            int code = 0;
            while (bpm[code] < tempo)
                code++;
            return code;
        }
    }

    /**
     * Packs bits most significant first; current holds count pending bits, from 0 to 7.
     */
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

    // HUD: lights on and off, digits 0..9, the marks before a gap behind and ahead, blank, two turn signs,
    // soft keys select, back, pause (palette 1).
    static final int[][] HUD_FRAMES = { { 8, 8, 0, 0, 1 }, { 8, 8, 0, 0, 2 }, { 6, 7, 0, -3, 3 }, { 6, 7, 0, -3, 4 },
            { 6, 7, 0, -3, 5 }, { 6, 7, 0, -3, 6 }, { 6, 7, 0, -3, 7 }, { 6, 7, 0, -3, 8 }, { 6, 7, 0, -3, 9 },
            { 6, 7, 0, -3, 10 }, { 6, 7, 0, -3, 11 }, { 6, 7, 0, -3, 12 }, { 6, 7, 0, -3, 13 }, { 6, 7, 0, -3, 14 },
            { 6, 7, 0, -3, 15 }, { 11, 11, 6, 6, 12 }, { 11, 11, 6, 6, 1 }, { 34, 12, 0, 0, 1 }, { 34, 12, 0, 0, 2 },
            { 34, 12, 0, 0, 3 } };

    // Riders, centred: headings from down (0) through right (4) to up (8), the other side mirrored; fallen (9).
    static final int[][] RIDER_FRAMES = { { 6, 12, -3, -6, 1 }, { 6, 12, -3, -6, 1 }, { 10, 10, -5, -5, 1 },
            { 12, 6, -6, -3, 1 }, { 12, 6, -6, -3, 1 }, { 12, 6, -6, -3, 1 }, { 10, 10, -5, -5, 1 },
            { 6, 12, -3, -6, 1 }, { 6, 12, -3, -6, 1 }, { 12, 10, -6, -5, 1 } };

    /**
     * Only the rider set has an animation: its frames 0 to 9 in order.
     */
    static void writeSprites() throws IOException {
        writeSpriteSet("13", MENU_FRAMES, new int[0][]);
        writeSpriteSet("14", HUD_FRAMES, new int[0][]);
        writeSpriteSet("12", RIDER_FRAMES, new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 } });
    }

    // Animations: each a list of frames in this set, one module a frame, looping.
    static void writeSpriteSet(String name, int[][] frames, int[][] animations) throws IOException {
        Out out = new Out();
        int animationFrames = 0;
        for (int[] animation : animations)
            animationFrames += animation.length;
        // Header: 4 zero bytes, then the short 4, the frame count, the animation count, the total
        // animation frames twice, and 6 zero bytes.
        out.write(new byte[4]);
        out.writeShort(4);
        out.writeShort(frames.length);
        out.writeShort(animations.length);
        out.writeShort(animationFrames);
        out.writeShort(animationFrames);
        out.write(new byte[6]);
        for (int[] frame : frames) {
            // Shorts of 4 pixels each, rounded up: 6 x 7 = 42 pixels gives 11. Each short repeats
            // the palette colour in all four nibbles, e.g. 3 gives 0x3333.
            int count = (frame[0] * frame[1] + 3) / 4;
            out.writeShort(count);
            // Width in the high byte and height in the low byte; negative offsets are written as
            // 16-bit two's complement, e.g. -3 becomes 0xFFFD.
            out.writeShort(frame[0] << 8 | frame[1]);
            out.writeShort(frame[2]);
            out.writeShort(frame[3]);
            for (int i = 0; i < count; i++)
                out.writeShort(frame[4] * 0x1111);
        }
        for (int[] animation : animations) {
            // Frame count << 8 | 1, then four shorts per frame, the last being the frame's index
            // in this set.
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
        // Three groups at fixed byte offsets 0, 144 and 192. The first group is 4 + 4 x 32 = 132
        // bytes and the second 36, so both fit; a group that grew past the next offset would shift
        // every later group.
        Out out = new Out();
        writePalettes(out, new int[][] { { 0xf80 }, { 0x48f }, { 0x4f4 }, { 0xff4 } });
        pad(out, 144);
        writePalettes(out, new int[][] { { 0x0f0, 0xf00, 0x800, 0xfff } });
        pad(out, 192);
        writePalettes(out, new int[][] { { 0xf00, 0x333, 0x444, 0x555, 0x666, 0x777, 0x888, 0x999, 0xaaa, 0xbbb,
                0xccc, 0xddd, 0x0ff, 0xf0f, 0x224 }, { 0x0f0, 0xf00, 0xff0 } });
        out.save("17");
    }

    static void writePalettes(Out out, int[][] palettes) throws IOException {
        // Each group: a short 16, a short palette count, then 16 shorts per palette.
        out.writeShort(16);
        out.writeShort(palettes.length);
        for (int[] palette : palettes) {
            out.writeShort(0);
            for (int i = 1; i < 16; i++)
                out.writeShort(i <= palette.length ? 0xf000 | palette[i - 1] : 0xf000);
        }
    }

    /**
     * Writes zeros until the size reaches the target; it writes nothing if the size is already
     * there or past it.
     */
    static void pad(Out out, int size) {
        while (out.size() < size)
            out.write(0);
    }

    // ---- PNG images: flat colour placeholders ----

    static void writeImages() throws IOException {
        writeImage("15", 128, 128, 0x203040);
        writeImage("18", 128, 128, 0x802020);
        writeImage("21", 128, 128, 0x204080);
        writeImage("9", 128, 17, 0x222244);
        writeImage("11", 67, 2, 0xff8800);
        String[] previews = { "2", "5", "6", "8", "4", "7", "3" };
        for (int i = 0; i < previews.length; i++)
            writeImage(previews[i], 70, 50, 0x206020 + i * 0x100010);
    }

    static void writeImage(String name, int width, int height, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha; the file is written without a .png extension.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, rgb);
        ImageIO.write(image, "png", new File(folder, name));
    }

    /**
     * A big-endian DataOutputStream over an in-memory buffer.
     */
    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] toByteArray() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        /**
         * Rethrows IOException unchecked, which lets pad call write with no throws clause.
         */
        @Override
        public void write(int b) {
            try {
                super.write(b);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void save(String name) throws IOException {
            // Writes the whole buffer to the folder under name, replacing any file already there.
            try (FileOutputStream file = new FileOutputStream(new File(folder, name))) {
                file.write(toByteArray());
            }
        }
    }
}
