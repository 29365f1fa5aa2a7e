/*
 * Writes the racing game's packs (/ASP3/1 to /ASP3/7) and /lock.png into the directory given as the
 * first argument; the build runs it before packaging. Pack format, as app.game.ResourceLoader reads
 * it: u16 entry count, count + 1 u32 offsets from the end of that table, then the entries, all
 * big-endian. Record layouts follow the game's readers. Pictures and sprites are blank placeholders
 * of the sizes the game needs; the font's glyphs and the HUD's numbers are drawn from a system font.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Each pack is built in memory as a list of entry byte arrays and handed to write, which prefixes
 * the count and offset table; the sheets and strings use their own small record formats inside
 * those entries.
 */
public class RacingPacks {
    /** Glyph j of every font is the j-th character: digits 0-9, '.' 42 and '-' 43 as the game builds them. */
    static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!?',()./abcdefghijklmnopqrstuvwxyz:%+&#\"-";
    /**
     * Each string table has this many slots. Slots left unset stay null, and strings() writes them
     * as empty strings.
     */
    static final int TEXT_IDS = 377;
    /**
     * Bold 11-point sans-serif used by every Sheet.text frame; the countdown derives a 40-point
     * copy of it.
     */
    static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 11);

    public static void main(String[] args) throws Exception {
        File out = new File(args[0]);
        File dir = new File(out, "ASP3");
        dir.mkdirs();
        // CHARS.charAt(42) and (43) must stay '.' and '/', so any edit to CHARS that shifts them
        // stops the run before any pack file is written.
        if (CHARS.charAt(42) != '.' || CHARS.charAt(43) != '/') {
            throw new IllegalStateException("glyphs 42 and 43 must be '.' and '/'");
        }
        write(new File(dir, "1"), fontMapsAndHeader());
        write(new File(dir, "2"), List.of(stage()));
        // The three tables become entries 0, 1 and 2 in this order: menu, race, boot.
        write(new File(dir, "3"), List.of(strings(menuStrings()), strings(raceStrings()), strings(bootStrings())));
        write(new File(dir, "4"), images());
        write(new File(dir, "5"), sheets());
        write(new File(dir, "6"), sounds());
        // Two car records: the first has three colour ramps, the second has one.
        write(new File(dir, "7"), List.of(car(new int[][] {{200, 30, 40}, {30, 80, 200}, {40, 160, 60}}), car(new int[][] {{230, 200, 40}})));
        // The lock icon goes at the top of the output directory, beside ASP3 rather than inside
        // it.
        ImageIO.write(blank(12, 14, new Color(200, 170, 40)), "png", new File(out, "lock.png"));
    }

    /**
     * Writes a u16 count, then count + 1 u32 offsets counted from the end of the table, then the
     * entries back to back. For entries of 5 and 3 bytes: count 2, offsets 0, 5, 8, then 8 bytes.
     * The last offset equals the total body length, so each entry's length is the next offset
     * minus its own. An empty list gives count 0 and a single offset 0.
     */
    static void write(File file, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.size());
        int offset = 0;
        for (byte[] e : entries) {
            out.writeInt(offset);
            offset += e.length;
        }
        out.writeInt(offset);
        for (byte[] e : entries) {
            out.write(e);
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(bytes.toByteArray());
        }
    }

    /**
     * Writes one entry's body; entry() runs it against a fresh buffer and returns the bytes.
     */
    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    static byte[] entry(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * writeByte keeps only the low 8 bits, so components must lie in 0-255 or they wrap.
     */
    static void rgb(DataOutputStream out, int r, int g, int b) throws IOException {
        out.writeByte(r);
        out.writeByte(g);
        out.writeByte(b);
    }

    // "/1": entry 0 (no settings), entries 1-3 the three fonts' character maps, entry 4 the level header.
    static List<byte[]> fontMapsAndHeader() throws IOException {
        List<byte[]> list = new ArrayList<>();
        // Entry 0 is deliberately empty; the font maps start at entry 1.
        list.add(new byte[0]);
        for (int font = 0; font < 3; font++) {
            // The three maps are identical: the count of CHARS (77), five u16 settings, then each
            // character's code as a u16 in CHARS order, so glyph j maps to CHARS[j].
            list.add(entry(out -> {
                out.writeShort(CHARS.length());
                out.writeShort(127);
                out.writeShort(1); // gap between glyphs
                out.writeShort(1); // gap between lines
                out.writeShort(0);
                out.writeShort(4); // width of a space
                for (char c : CHARS.toCharArray()) {
                    out.writeShort(c);
                }
            }));
        }
        // The level header is a zero int, then 16 six-byte records (u16 index i, byte 0, byte 1,
        // u16 0), 100 bytes in all.
        list.add(entry(out -> {
            out.writeInt(0);
            for (int i = 0; i < 16; i++) {
                out.writeShort(i);
                out.writeByte(0);
                out.writeByte(1);
                out.writeShort(0);
            }
        }));
        return list;
    }

    // "/2" entry 0: one stage variant record, then the level block of the stage.
    static byte[] stage() throws IOException {
        return entry(out -> {
            out.writeByte(1);
            out.writeByte(0); // mode: race
            out.writeShort(2000); // thresholds: low, middle, high
            out.writeShort(5000);
            out.writeShort(10000);
            out.writeByte(0); // track 0
            out.writeByte(0); // open from the start
            out.writeShort(0);
            out.writeByte(0);
            out.writeByte(128); // racers' pace
            // Thirty-two zero bytes fill fields of the stage record that this build leaves unused.
            out.write(new byte[32]);
            out.writeByte(12); // far and near background pictures
            out.writeByte(13);
            out.writeByte(33); // their heights above 55
            out.writeByte(63);
            out.writeByte(255); // their scroll divisors
            out.writeByte(255);
            rgb(out, 110, 170, 230); // sky
            rgb(out, 90, 140, 90); // between the backgrounds
            rgb(out, 60, 120, 50); // below them
            rgb(out, 150, 170, 180); // road fog
            rgb(out, 170, 190, 210); // fog
            out.writeShort(5120); // fog start
            out.writeByte(14); // road textures
            out.writeByte(15);
            out.writeShort(64); // depth scale, near and far shading limits (none)
            out.writeShort(0);
            out.writeShort(600);
            rgb(out, 70, 150, 60); // verge stripes
            rgb(out, 60, 130, 50);
            out.write(new byte[3]);
            out.writeShort(600); // road half width
            out.writeShort(0);
            rgb(out, 255, 240, 160); // rays
            rgb(out, 200, 200, 200);
            out.writeByte(0x40); // four lanes, none marked
            rgb(out, 40, 60, 110); // pause panel
            rgb(out, 0, 0, 0); // bottom bar
            out.writeByte(255);
            rgb(out, 90, 90, 90); // tunnel walls and roof
            rgb(out, 60, 60, 60);
            rgb(out, 100, 100, 100);
            rgb(out, 70, 70, 70);
            rgb(out, 120, 110, 100); // tunnel entrance
            out.writeShort(600); // tunnel height, entrance height and width
            out.writeShort(100);
            out.writeShort(200);
            rgb(out, 200, 60, 60); // side fills
            rgb(out, 220, 220, 220);
            out.writeShort(0);
            out.writeByte(64);
            out.writeByte(64);
            out.writeByte(64);
            out.writeByte(0); // no wall colours
            out.writeShort(1); // one roadside object: layer 15 frame 0
            out.writeByte(15);
            out.writeByte(0);
            out.writeByte(255);
            out.writeByte(255);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0); // no models
            out.writeShort(0); // no lane borders
            out.writeShort(1); // placement 0: object 0, 900 units off the middle
            out.writeByte(0);
            out.writeShort(900);
            out.writeByte(0);
            // 614 m a lap: three laps driven well take under a minute of the trial's 90 s.
            int length = 60;
            out.writeShort(length);
            for (int i = 0; i < length; i++) {
                // Segments 15-24 get bend 2 and segments 35-44 get bend 30. The value sits in the
                // top five bits (30 << 11 = 0xF000), so bends above 31 would overflow the u16.
                int bend = i >= 15 && i < 25 ? 2 : i >= 35 && i < 45 ? 30 : 0;
                out.writeShort(bend << 11);
            }
            for (int i = 0; i < length; i++) {
                // Segment 30 gets 0x4000. Segments 3, 9, 15, ..., 57 get 0x1000, with bit 11
                // alternating between them: segment 3 has it clear, 9 set, 15 clear.
                int object = i == 30 ? 0x4000 : i % 6 == 3 ? 0x1000 | (i / 6 % 2) << 11 : 0;
                out.writeShort(object);
            }
            for (int i = 0; i < length; i++) {
                // Segment 48 gets 0xD0 and segments 49-51 get 0xC0; every other segment gets 0.
                out.writeByte(i == 48 ? 0xD0 : i > 48 && i < 52 ? 0xC0 : 0);
            }
        });
    }

    static byte[] strings(String[] texts) throws IOException {
        return entry(out -> {
            out.writeShort(texts.length);
            for (String t : texts) {
                // A null slot becomes a zero-length string. Latin-1 encoding turns characters
                // outside that set into '?', and the length prefix counts bytes, not characters.
                byte[] b = (t == null ? "" : t).getBytes(StandardCharsets.ISO_8859_1);
                out.writeShort(b.length);
                out.write(b);
            }
        });
    }

    static String[] bootStrings() {
        // Only slots 0-4 are set; the other 372 are written as empty strings.
        String[] s = new String[TEXT_IDS];
        s[0] = "English";
        s[1] = "Back";
        s[2] = "OK";
        s[3] = "Language";
        s[4] = "Loading";
        return s;
    }

    static String[] menuStrings() {
        String[] s = new String[TEXT_IDS];
        s[0] = "Press any key";
        s[1] = "Plays left:";
        s[2] = "Buy full game";
        s[3] = "Quick race";
        s[4] = "Career";
        s[7] = "Options";
        s[8] = "Help";
        s[9] = "Credits";
        s[11] = "Quit";
        s[15] = "Sound: ";
        s[16] = "Units: ";
        s[18] = "Language";
        s[23] = "On";
        s[24] = "Off";
        s[28] = "Completed: ";
        s[45] = "km/h";
        s[46] = "mph";
        s[49] = "pts";
        s[52] = "%";
        s[53] = "x";
        String[] help = {
            "Race through the traffic and beat the other racers to the line.",
            "Up or Fire: accelerate. Down: brake. Left and Right: steer.",
            "Near misses with traffic fill your combo bar.",
            "Fill the boost bar and your car boosts on its own.",
            "Ram a racer from the side at speed to take it down.",
            "Hitting the back of a slow car at speed wrecks your car.",
            "After a crash you lose part of your points.",
            "Pick-ups on the road add to your boost.",
            "Pass the speed trap fast for a photo bonus.",
            "Left soft key: pause. Right soft key: back.",
            "Race: finish third or better.",
            "Duel: catch and beat the rival.",
            "Takedown: wreck enough racers.",
            "Pursuit: stop the target car.",
            "Score attack: reach the points target.",
        };
        // Copies help[0] to help[13] into slots 62-75. The assignments to 71-75 right after
        // replace the last five of them, so those lines must stay after this loop.
        for (int i = 0; i < 14; i++) {
            s[62 + i] = help[i];
        }
        s[71] = "Race: finish third or better to win the stage.";
        s[72] = "Duel: catch the rival ahead and beat it to the line.";
        s[73] = "Takedown: wreck as many racers as the target asks.";
        s[74] = "Pursuit: take down the target car before it gets away.";
        s[75] = "Score attack: reach the points target before the end.";
        String[] quotes = {"Keep your eyes on the road.", "Brake before the bend, not in it.", "Traffic is slower than you think.",
            "A clean line is a fast line.", "Boost on the straights.", "Every near miss counts."};
        for (int i = 0; i < quotes.length; i++) {
            s[77 + i] = quotes[i];
        }
        s[83] = "Results";
        String[] rows = {"Stage bonus", "Takedowns", "Bumps", "Near misses", "Close calls", "Pick-ups", "Top speed", "Crashes", "Combos"};
        for (int i = 0; i < rows.length; i++) {
            s[84 + i] = rows[i];
        }
        s[93] = "Stage score: ";
        s[94] = "New unlocks";
        s[95] = "stages";
        s[96] = "cars";
        s[97] = "tracks";
        s[98] = "events";
        s[99] = "Stage cleared";
        s[100] = "Every stage has a medal. Well driven!";
        s[101] = "Every stage has a gold medal. You are the champion!";
        s[102] = "No";
        s[103] = "Yes";
        s[104] = "Quit the game?";
        s[107] = "Select";
        s[108] = "Continue";
        s[109] = "Back";
        s[163] = "Coast Road";
        String[] credits = {"RACING", "", "", "Design and code", "The racing team", "", "Thanks for playing", ""};
        // Cycles the eight credit lines over slots 288-376. Slot 288 gets "RACING", 291 "Design
        // and code", and 296 starts over with "RACING".
        for (int i = 288; i <= 376; i++) {
            s[i] = credits[(i - 288) % credits.length];
        }
        // This must come after the loop, which put "" into slot 289.
        s[289] = "Version ";
        return s;
    }

    static String[] raceStrings() {
        String[] s = new String[TEXT_IDS];
        s[0] = "Get ready";
        s[1] = "Time left ";
        s[2] = "Buy full game";
        s[3] = "Resume";
        s[4] = "Help";
        s[5] = "Sound: ";
        s[6] = "Units: ";
        s[7] = "Restart";
        s[8] = "Leave race";
        s[9] = "Quit";
        s[10] = "Off";
        s[11] = "Chaser behind!";
        s[12] = "Double points!";
        s[14] = "On";
        s[15] = "Are you sure?";
        s[16] = "No";
        s[17] = "Yes";
        s[18] = "Next";
        s[19] = "Back";
        s[20] = "OK";
        s[21] = "Up or Fire: accelerate. Down: brake. Left, Right: steer. A full boost bar boosts. Left soft key: pause.";
        String[] alerts = {"Near miss", "Close call", "Check", "Top speed", "Pick-up", "Speed trap", "Scrape", "Chaser bumped",
            "Bump", "Trade paint", "Shove", "Ally bumped", "Chaser hit", "Target hit", "Target rammed", "Rival ahead",
            "Takedown!", "Ally takedown!", "Takedown!", "Takedown!", "Target down!"};
        // The 21 alerts fill slots 22-42, ending just before the goal texts at 43.
        for (int i = 0; i < alerts.length; i++) {
            s[22 + i] = alerts[i];
        }
        s[43] = "Points target";
        s[44] = "Takedowns needed";
        s[45] = "Goal reached!";
        s[46] = "Goal missed";
        s[47] = "Stage failed. Retry?";
        s[49] = "The rival won";
        s[50] = "takedowns";
        s[51] = "Target stopped!";
        s[52] = "The target got away";
        s[53] = "Race";
        s[54] = "Duel";
        s[55] = "Takedown";
        s[56] = "Pursuit";
        s[57] = "Score attack";
        s[58] = "Crashed!";
        s[59] = "Welcome to ";
        s[60] = ". Good luck!";
        s[83] = "m";
        s[84] = "yd";
        s[85] = "pts";
        s[86] = "km/h";
        s[87] = "mph";
        return s;
    }

    /**
     * An opaque solid-colour image; every placeholder picture and the lock icon come from here.
     */
    static BufferedImage blank(int w, int h, Color c) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // "/4": 0 intro, 1 title, 6 menu background, 7 frame, 8 logo, 9 prompt strip, 10 spare, 11 ally
    // car picture, 12 and 13 backgrounds, 14 and 15 road textures.
    static List<byte[]> images() throws IOException {
        // Entry i uses sizes[i] and colors[i], so both arrays must keep the same length (16).
        // Slots 2-5 and 10 are 1x1 black fillers that keep the later ids in place.
        int[][] sizes = {{150, 150}, {150, 100}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {240, 320}, {240, 40}, {60, 30}, {240, 20},
            {1, 1}, {36, 24}, {240, 70}, {240, 40}, {87, 22}, {87, 22}};
        Color[] colors = {new Color(30, 40, 90), new Color(150, 30, 30), Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
            new Color(70, 90, 140), new Color(40, 50, 80), new Color(200, 160, 40), new Color(20, 20, 30), Color.BLACK,
            new Color(220, 200, 40), new Color(120, 130, 170), new Color(70, 110, 70), new Color(100, 100, 105), new Color(112, 112, 117)};
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            list.add(png(blank(sizes[i][0], sizes[i][1], colors[i])));
        }
        return list;
    }

    /** A sheet: modules (width, height, palette indexes), palettes (ARGB), frames (pieces of 4), animations. */
    static final class Sheet {
        /**
         * One {width, height} pair per module. The index in this list is the module id that frames
         * refer to.
         */
        final List<int[]> modules = new ArrayList<>();
        /**
         * Parallel to modules: one palette index per pixel, row-major, width * height bytes.
         */
        final List<byte[]> pixels = new ArrayList<>();
        /**
         * ARGB colours. The palettes built by palette() keep index 0 as 0, which has zero alpha.
         */
        final List<int[]> palettes = new ArrayList<>();
        /**
         * Pieces of four values: module id, x, y and 0. Several pieces in one array are drawn
         * together as one frame.
         */
        final List<int[]> frames = new ArrayList<>();
        /**
         * Each animation is a list of frame indexes.
         */
        final List<int[]> animations = new ArrayList<>();

        int module(int w, int h, int colour) {
            byte[] p = new byte[w * h];
            java.util.Arrays.fill(p, (byte) colour);
            return module(w, h, p);
        }

        /**
         * Returns the new module's id. Nothing is shared between modules, so equal blocks still
         * each get their own module.
         */
        int module(int w, int h, byte[] p) {
            modules.add(new int[] {w, h});
            pixels.add(p);
            return modules.size() - 1;
        }

        /** A frame of one solid block, its top left at x, y from the frame's origin. */
        int block(int w, int h, int x, int y, int colour) {
            frames.add(new int[] {module(w, h, colour), x, y, 0});
            return frames.size() - 1;
        }

        /** A frame of text drawn from the system font in palette index 1. */
        int text(String t, int x, int y) {
            return text(t, x, y, FONT);
        }

        /**
         * Renders the string white, then sets each pixel to palette index 1 where its alpha
         * exceeds 100 and 0 elsewhere. Index i maps to column i % width and row i / width.
         */
        int text(String t, int x, int y, Font font) {
            BufferedImage image = glyphs(t, font);
            byte[] p = new byte[image.getWidth() * image.getHeight()];
            for (int i = 0; i < p.length; i++) {
                p[i] = (byte) ((image.getRGB(i % image.getWidth(), i / image.getWidth()) >>> 24) > 100 ? 1 : 0);
            }
            frames.add(new int[] {module(image.getWidth(), image.getHeight(), p), x, y, 0});
            return frames.size() - 1;
        }

        /**
         * Counts, sizes and frame values are single bytes. Negative offsets go out in two's
         * complement (-20 as 0xEC), and counts above 255 would wrap. Pixel data carries no length
         * of its own; a reader derives it from the module sizes written first.
         */
        byte[] bytes() throws IOException {
            return entry(out -> {
                out.writeByte(modules.size());
                for (int[] m : modules) {
                    out.writeByte(m[0]);
                    out.writeByte(m[1]);
                }
                out.writeByte(palettes.size());
                for (int[] p : palettes) {
                    out.writeByte(p.length);
                    for (int c : p) {
                        out.writeInt(c);
                    }
                }
                for (byte[] p : pixels) {
                    out.write(p);
                }
                out.writeByte(frames.size());
                for (int[] f : frames) {
                    // An empty frame (new int[0]) is written as a piece count of 0 and no values.
                    out.writeByte(f.length / 4);
                    for (int v : f) {
                        out.writeByte(v);
                    }
                }
                out.writeByte(animations.size());
                for (int[] a : animations) {
                    out.writeByte(a.length);
                    for (int v : a) {
                        out.writeByte(v);
                    }
                }
            });
        }
    }

    /**
     * The image is as wide as the string, clamped to 1-127 pixels, and ascent + 1 pixels high. The
     * baseline is at ascent - 1, so only one row below it is kept and descenders are cut.
     */
    static BufferedImage glyphs(String t, Font font) {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics m = probe.createGraphics().getFontMetrics(font);
        BufferedImage image = new BufferedImage(Math.max(1, Math.min(127, m.stringWidth(t))), m.getAscent() + 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        g.drawString(t, 0, m.getAscent() - 1);
        g.dispose();
        return image;
    }

    /**
     * Colours start at index 1 with alpha forced to 0xFF. For example, palette(0xFFFFFF) gives {0,
     * 0xFFFFFFFF}.
     */
    static int[] palette(int... rgb) {
        int[] p = new int[rgb.length + 1];
        for (int i = 0; i < rgb.length; i++) {
            p[i + 1] = 0xFF000000 | rgb[i];
        }
        return p;
    }

    /**
     * text() adds a module and a frame for each character. The frames are then cleared, leaving 77
     * bare modules where module j is the glyph of CHARS[j]. The sheet gets four one-colour
     * palettes.
     */
    static Sheet font() {
        Sheet s = new Sheet();
        for (char c : CHARS.toCharArray()) {
            s.text(String.valueOf(c), 0, 0);
        }
        s.frames.clear();
        s.palettes.add(palette(0xFFFFFF));
        s.palettes.add(palette(0xFFE040));
        s.palettes.add(palette(0xFF9030));
        s.palettes.add(palette(0xA0A0A0));
        return s;
    }

    /** A sheet of plain blocks: frame i is block i of the list {w, h, x, y}. */
    static Sheet blocks(int[][] frames, int... colours) {
        Sheet s = new Sheet();
        s.palettes.add(palette(colours));
        for (int i = 0; i < frames.length; i++) {
            s.block(frames[i][0], frames[i][1], frames[i][2], frames[i][3], 1 + i % colours.length);
        }
        return s;
    }

    /**
     * Every slot holds the same array instance. blocks only reads it, and later replacements use
     * frames.set, which swaps a slot without touching the shared array.
     */
    static int[][] repeat(int n, int[] frame) {
        int[][] f = new int[n][];
        java.util.Arrays.fill(f, frame);
        return f;
    }

    // "/5": the sprite sheets by the layer ids the game loads them under.
    static List<byte[]> sheets() throws IOException {
        // Slots 12, 13, 16, 17 and 18 stay null and are written as 1x1 placeholder sheets below,
        // so that the layer ids remain positions in the pack.
        Sheet[] sheets = new Sheet[29];
        sheets[0] = font();
        sheets[1] = font();
        sheets[2] = font();
        // Seventeen identical 14x14 frames, alternating between the two colours.
        sheets[3] = blocks(repeat(17, new int[] {14, 14, -7, -14}), 0x40E0E0, 0xE0E040);
        sheets[4] = blocks(new int[][] {{8, 8, -4, -8}, {36, 24, -18, -24}, {40, 28, -20, -28}}, 0x808080, 0x3060C0, 0x40A040);
        sheets[5] = blocks(new int[][] {{20, 8, -10, -4}}, 0xFFA020);
        sheets[6] = blocks(new int[][] {{8, 4, -4, -2}, {44, 8, -22, -6}}, 0x202020);
        sheets[7] = blocks(new int[][] {{16, 10, -8, -10}}, 0xC0C0C0);
        sheets[8] = blocks(new int[][] {{36, 24, -18, -24}}, 0xE0C828);
        sheets[9] = blocks(new int[][] {{10, 10, -5, -20}, {10, 10, -5, -20}}, 0xF0D0B0);
        sheets[9].animations.add(new int[] {0});
        sheets[9].animations.add(new int[] {1});
        sheets[10] = blocks(new int[][] {{48, 16, -24, -16}}, 0x303030);
        // Three palettes, one per car colour, over two identical frames. The three animations
        // point at frames 0, 1 and 0.
        Sheet car = new Sheet();
        car.palettes.add(palette(0xC82828));
        car.palettes.add(palette(0x2850C8));
        car.palettes.add(palette(0x28A03C));
        car.block(40, 28, -20, -28, 1);
        car.block(40, 28, -20, -28, 1);
        car.animations.add(new int[] {0});
        car.animations.add(new int[] {1});
        car.animations.add(new int[] {0});
        sheets[11] = car;
        sheets[14] = blocks(new int[][] {{4, 4, 0, 0}, {4, 4, 0, 0}, {4, 4, 0, 0}, {40, 24, -20, -24}, {16, 4, -8, -28}}, 0x202020, 0xF0F0F0, 0x2030F0);
        // blocks made one module per frame in order, so modules 3 and 4 are the 40x24 body and the
        // 16x4 strip. Frame 0 now draws both of them, and its own 4x4 module goes unused.
        sheets[14].frames.set(0, new int[] {3, -20, -24, 0, 4, -8, -28, 0});
        sheets[15] = blocks(new int[][] {{30, 60, -15, -60}}, 0x2E6B2E);
        sheets[19] = hud();
        sheets[20] = countdown();
        // Fifteen 120x28 frames in alternating colours. Animations 0-4 each repeat frame i three
        // times.
        Sheet transition = blocks(repeat(15, new int[] {120, 28, -60, 0}), 0x000000, 0x202030);
        for (int i = 0; i < 5; i++) {
            transition.animations.add(new int[] {i, i, i});
        }
        sheets[21] = transition;
        sheets[22] = blocks(new int[][] {{120, 26, 0, 0}}, 0x102040);
        sheets[23] = blocks(new int[][] {{120, 60, 0, -60}}, 0x303848);
        Sheet menu = blocks(repeat(55, new int[] {8, 8, -4, -4}), 0xE0E0E0, 0xF0C040);
        // Frames 0 and 1 become two 120x24 halves placed side by side, 240 pixels wide. Their
        // modules are appended after the 55 block modules, created left to right as the array is
        // evaluated.
        menu.frames.set(0, new int[] {menu.module(120, 24, 1), -120, 0, 0, menu.module(120, 24, 1), 0, 0, 0});
        menu.frames.set(1, new int[] {menu.module(120, 24, 1), -120, -24, 0, menu.module(120, 24, 1), 0, -24, 0});
        menu.frames.set(53, new int[] {menu.module(60, 20, 2), -120, -20, 0});
        menu.frames.set(54, new int[] {menu.module(60, 20, 2), 60, -20, 0});
        menu.frames.set(5, new int[] {menu.module(6, 10, 2), -3, -5, 0});
        menu.frames.set(6, new int[] {menu.module(6, 10, 2), -3, -5, 0});
        // The first two animations alternate the small frames 5 and 6; the third steps through
        // frames 2, 3 and 4.
        menu.animations.add(new int[] {5, 5, 6});
        menu.animations.add(new int[] {6, 6, 5});
        menu.animations.add(new int[] {2, 3, 4});
        sheets[24] = menu;
        // Two cursor frames two pixels apart; the two animations play them in opposite orders.
        Sheet cursor = blocks(new int[][] {{8, 12, -14, -6}, {8, 12, -12, -6}}, 0xF0C040);
        cursor.animations.add(new int[] {0, 1});
        cursor.animations.add(new int[] {1, 0});
        sheets[25] = cursor;
        sheets[26] = blocks(repeat(10, new int[] {24, 16, 0, -16}), 0x6080C0, 0x80A0E0);
        sheets[27] = blocks(new int[][] {{36, 14, -18, -7}, {36, 14, -18, -7}}, 0x4060A0, 0xF0C040);
        Sheet particle = blocks(new int[][] {{3, 3, -1, -1}, {2, 2, -1, -1}}, 0xFFFFFF);
        particle.animations.add(new int[] {0, 1});
        sheets[28] = particle;
        List<byte[]> list = new ArrayList<>();
        for (Sheet s : sheets) {
            // A null slot becomes a single 1x1 frame whose palette index 1 is opaque black
            // (palette(0)).
            list.add(s == null ? blocks(new int[][] {{1, 1, 0, 0}}, 0).bytes() : s.bytes());
        }
        return list;
    }

    /** Frames 11, 12 and 13 of the markers are the countdown's 3, 2 and 1. */
    static Sheet countdown() {
        Sheet c = new Sheet();
        c.palettes.add(palette(0xF0F040));
        for (int i = 0; i < 14; i++) {
            // Frames 0-10 are 16x16 blocks. For frames 11-13, 14 - i gives "3", "2" and "1".
            if (i >= 11) {
                c.text(String.valueOf(14 - i), -12, -20, FONT.deriveFont(40f));
            } else {
                c.block(16, 16, -8, -16, 1);
            }
        }
        return c;
    }

    /**
     * The HUD, drawn from (120, 0) at the top and (120, 320) at the bottom: 0-2 the lap, 3 and 4
     * the mode's label, 5 and 6 the combo bar, 7 and 8 its full mark, 9 the top bar, 10 + n "/n+1",
     * 18 + n the place n + 1, 26 the takedown mark, 27-30 the boost bar, 31 the bottom bar, 32 and
     * 33 boost ready or not, 34 and 35 the speed unit, 36 a soft key plate, 37-52 the combo
     * effects, 54 their backing, 55 + n the takedown count; animations 8, 9 and 10 the medals.
     */
    static Sheet hud() {
        Sheet s = new Sheet();
        // Index 1 is white, 2 green, 3 amber, 4 dark grey. Index 5 is 110, 170, 230, the same as
        // the sky colour written in stage().
        s.palettes.add(palette(0xFFFFFF, 0x30C030, 0xF0C040, 0x404040, 0x6EAAE6));
        for (int i = 0; i < 3; i++) {
            s.text("LAP " + (i + 1), -80, 16);
            // Drawn with no fill behind it: opaque in the stage's sky colour, it covers the last lap.
            byte[] p = s.pixels.get(s.pixels.size() - 1);
            // Only index-0 pixels change, so the glyph's index 1 stays white.
            for (int j = 0; j < p.length; j++) {
                p[j] = p[j] == 0 ? 5 : p[j];
            }
        }
        // Frames 3 and 4.
        s.text("POS", -118, 30);
        s.text("LAP", -118, 30);
        // Frames 5-8 are the same 91x10 bar in colours 4, 2, 3 and 1.
        s.block(91, 10, 26, 4, 4);
        s.block(91, 10, 26, 4, 2);
        s.block(91, 10, 26, 4, 3);
        s.block(91, 10, 26, 4, 1);
        // Frame 9 has no pieces, so drawing it shows nothing.
        s.frames.add(new int[0]);
        for (int i = 0; i < 8; i++) {
            // Frames 10-17: "/1" to "/8".
            s.text("/" + (i + 1), -76, 1);
        }
        for (int i = 0; i < 8; i++) {
            // Frames 18-25: "1st", "2nd", "3rd", then "4th" to "8th".
            s.text(i == 0 ? "1st" : i == 1 ? "2nd" : i == 2 ? "3rd" : (i + 1) + "th", -119, 2);
        }
        s.text("KO", -119, 14);
        // Frames 27-30, after "KO" at frame 26.
        s.block(127, 12, -105, -12, 1);
        s.block(127, 12, -105, -12, 2);
        s.block(127, 12, -105, -12, 3);
        s.block(127, 12, -105, -12, 3);
        // Frame 31 is empty. Frame 32 is "GO", 33 the small block, 34 "mph", 35 "km/h" and 36 the
        // 40x16 plate.
        s.frames.add(new int[0]);
        s.text("GO", 26, -26);
        s.block(12, 8, 26, -24, 4);
        s.text("mph", 76, -11);
        s.text("km/h", 76, -11);
        s.block(40, 16, 0, -16, 4);
        // Frames 37-52: "x1" to "x16".
        for (int i = 0; i < 16; i++) {
            s.text("x" + (i + 1), -10, -20);
        }
        // Frame 53 is empty and frame 54 is the backing block.
        s.frames.add(new int[0]);
        s.block(30, 14, -15, -22, 4);
        // Frames 55-95 hold the numbers 0 to 40, 41 frames in all.
        for (int i = 0; i <= 40; i++) {
            s.text(String.valueOf(i), -119, 2);
        }
        String[] medals = {"BRONZE", "SILVER", "GOLD"};
        for (int i = 0; i < 11; i++) {
            // Animations 0-7 show the empty frame 53. For 8-10, text() runs only in the false
            // branch, adding the medal frames 96, 97 and 98 as each animation is built.
            s.animations.add(new int[] {i < 8 ? 53 : s.text(medals[i - 8], -20, -30)});
        }
        return s;
    }

    static byte[] midi(int[] notes, int tempoTicks) throws Exception {
        // Resolution of 4 ticks per quarter note. Each note lasts tempoTicks ticks and starts as
        // the previous one ends, on channel 0 at velocity 90. For example, 8 notes at 2 ticks last
        // 16 ticks, four quarter notes.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        long t = 0;
        for (int n : notes) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, n, 90), t));
            t += tempoTicks;
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, n, 0), t));
        }
        // The end-of-track event is placed at the last note-off tick. The file is written as MIDI
        // type 0, from the sequence's single track.
        track.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), t));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, bytes);
        return bytes.toByteArray();
    }

    // "/6": 0 menu music, 1 results, 2-4 race music, 5 win, 6 lose, 7 confirm, 8 back.
    static List<byte[]> sounds() throws Exception {
        // Nine entries, in the order of the ids listed above.
        List<byte[]> list = new ArrayList<>();
        list.add(midi(new int[] {60, 64, 67, 72, 67, 64, 60, 55}, 2));
        list.add(midi(new int[] {72, 71, 69, 67, 65, 64, 62, 60}, 2));
        list.add(midi(new int[] {48, 48, 55, 55, 53, 53, 50, 52}, 1));
        list.add(midi(new int[] {45, 52, 45, 52, 43, 50, 43, 50}, 1));
        list.add(midi(new int[] {50, 53, 57, 53, 50, 57, 55, 53}, 1));
        list.add(midi(new int[] {60, 64, 67, 72}, 2));
        list.add(midi(new int[] {67, 63, 60, 55}, 3));
        // The two one-note clips last one tick each.
        list.add(midi(new int[] {76}, 1));
        list.add(midi(new int[] {64}, 1));
        return list;
    }

    // "/7": a car record: layer, built-in driver, scale, bits, 4 powers, gear speeds, 12 handling
    // values, colour ramps, palette, decal layer, hit box and flags.
    static byte[] car(int[][] colours) throws IOException {
        return entry(out -> {
            // Layer 11 is the car sheet's slot in the "/5" sheet list.
            out.writeByte(11);
            out.writeByte(1);
            out.writeShort(1);
            out.writeShort(0);
            // The four powers, each a u16.
            for (int power : new int[] {36, 28, 20, 14}) {
                out.writeShort(power);
            }
            int[] gears = {60, 100, 140, 180, 220};
            // The gear count is a byte, followed by one u16 speed per gear.
            out.writeByte(gears.length);
            for (int g : gears) {
                out.writeShort(g);
            }
            out.writeByte(100); // acceleration and steering, in percent
            out.writeByte(100);
            out.writeByte(10);
            out.write(new byte[] {0, 0, (byte) 180, 0, 0}); // the third: the car's width
            out.writeByte(20);
            out.writeByte(0);
            out.writeByte(1);
            for (int i = 0; i < 6; i++) {
                out.writeByte(0);
            }
            // The ramp count is a byte, followed by an RGB triple per ramp.
            out.writeByte(colours.length);
            for (int[] c : colours) {
                rgb(out, c[0], c[1], c[2]);
            }
            out.writeByte(255);
            out.writeShort(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(0);
        });
    }
}
