/*
 * Writes the timed puzzle game's resource files (/BRBO/...) into the directory given as the first
 * argument; the build runs it before packaging. File names, slice offsets and slice sizes are read
 * from the game's own tables in GameView.java (second argument), each slice is written at its
 * offset and padded to its size. Formats as the game reads them: sprites as BRBO.Sprite describes
 * (pictures are blank placeholders, fonts are drawn from a system font), strings and the layout
 * table as GameView.loadNextChunk reads them, the common data as GameView.parseData reads it, and
 * one-note MIDI files for the sounds; and the lock icon /lock.png.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class PuzzlePacks {
    static final int[] COLOURS = {0xE03030, 0x30A030, 0x3050E0, 0xE0C020, 0xA040C0};
    static final int[] TINTS = {0xF0F0F0, 0xD8E8F8, 0xF8E0E0, 0xE0F8E0, 0xF8F0D0};

    public static void main(String[] args) throws IOException {
        String source = new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8);
        Map<Integer, String> names = table(source, "spriteName");
        Map<Integer, String> sizes = table(source, "spriteSize");
        Map<Integer, String> offsets = table(source, "spriteOffset");
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (int id : names.keySet()) {
            String name = names.get(id).replace("\"", "");
            int size = Integer.parseInt(sizes.get(id));
            int offset = Integer.parseInt(offsets.get(id));
            byte[] slice = slice(id);
            if (slice.length > size) {
                throw new IllegalStateException("slice " + id + " needs " + slice.length + " bytes, has " + size);
            }
            byte[] file = files.getOrDefault(name, new byte[0]);
            if (file.length < offset + size) {
                file = Arrays.copyOf(file, offset + size);
            }
            System.arraycopy(slice, 0, file, offset, slice.length);
            files.put(name, file);
        }
        File out = new File(args[0], "BRBO");
        out.mkdirs();
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            try (FileOutputStream o = new FileOutputStream(new File(out, e.getKey()))) {
                o.write(e.getValue());
            }
        }
        // the lock icon drawn beside the locked menu entries: a blank placeholder
        BufferedImage lock = new BufferedImage(10, 12, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = lock.createGraphics();
        g.setColor(new Color(0x606060));
        g.fillRect(0, 0, 10, 12);
        g.dispose();
        ImageIO.write(lock, "png", new File(args[0], "lock.png"));
    }

    /** The cases of one of GameView's resource switches: id to returned expression. */
    static Map<Integer, String> table(String source, String method) {
        int start = source.indexOf(" " + method + "(int resId)");
        String body = source.substring(start, source.indexOf("\n    }", start));
        Map<Integer, String> t = new LinkedHashMap<>();
        Matcher m = Pattern.compile("case (\\d+):\\s*return (.+?);").matcher(body);
        while (m.find()) {
            t.put(Integer.parseInt(m.group(1)), m.group(2));
        }
        return t;
    }

    static byte[] slice(int id) {
        switch (id) {
            case 0: // logo
                return sprite(new int[][] {{0x808080}}, solid(160, 80, 80, 40));
            case 1: { // progress bar: frame 0 the empty bar, frames 3 to 13 filled by tenths
                int[][] f = new int[14][];
                f[0] = frame(60, 8, 30, 12, (x, y) -> x == 0 || y == 0 || x == 59 || y == 7 ? 1 : 0);
                f[1] = f[2] = empty();
                for (int k = 3; k < 14; k++) {
                    f[k] = frame((k - 3) * 6, 8, 30, 12, (x, y) -> 2);
                }
                return sprite(new int[][] {{0x000000, 0x40A040}}, f);
            }
            case 2: // text font
                return font(8, new int[] {0xFFFFFF, 0x000000, 0xA00000, 0x102060, 0x606060});
            case 3: // digits of the timer and the countdown
                return font(16, new int[] {0xFFFFFF, 0x000000, 0xFF4040, 0xFFFFFF});
            case 4: // labels and titles
                return font(11, new int[] {0xFFFFFF, 0x000000, 0xA00000, 0x000000, 0x707070, 0x000000});
            case 5: // answer marker: 0 wrong, 1 right
                return sprite(new int[][] {{0xE03030, 0x30B030}},
                    frame(20, 20, 10, 10, (x, y) -> 1), frame(20, 20, 10, 10, (x, y) -> 2));
            case 6: // arrows: up, down, right, left
                return sprite(new int[][] {{0x202020}, {0xFFFFFF}},
                    frame(9, 5, 4, 5, (x, y) -> Math.abs(x - 4) <= y ? 1 : 0),
                    frame(9, 5, 4, 0, (x, y) -> Math.abs(x - 4) <= 4 - y ? 1 : 0),
                    frame(5, 9, 0, 4, (x, y) -> Math.abs(y - 4) <= 4 - x ? 1 : 0),
                    frame(5, 9, 5, 4, (x, y) -> Math.abs(y - 4) <= x ? 1 : 0));
            case 9: { // banner icons, one colour each
                int[][] f = new int[6][];
                for (int k = 0; k < 6; k++) {
                    int c = k + 1;
                    f[k] = frame(80, 64, 0, 0, (x, y) -> c);
                }
                return sprite(new int[][] {{0x808080, 0xFFD040, 0xC0C0C0, 0x40A0E0, 0x60C060, 0xE08040}}, f);
            }
            case 10: { // soft-key icons
                int[][] f = new int[4][];
                for (int k = 0; k < 4; k++) {
                    int c = k + 1;
                    f[k] = frame(13, 12, 0, 0, (x, y) -> c);
                }
                return sprite(new int[][] {{0xFFD040, 0xE04040, 0x40C040, 0x4080E0}}, f);
            }
            case 11:
                return layout();
            case 13: // background, one tint a palette
                return sprite(palettes(TINTS), solid(240, 320, 120, 160));
            case 14: // row fill and banner panel
                return sprite(palettes(TINTS), solid(216, 12, 108, 0), solid(240, 64, 120, 0));
            case 15: // title bar corner
                return sprite(palettes(new int[] {0xF5802B, 0x004775, 0x9D3648, 0xA28F08, 0x10776D}),
                    empty(), empty(), frame(12, 28, 0, 0, (x, y) -> y < 16 || x + y < 28 ? 1 : 0));
            case 16: // menu header background, and the picture beside the locked entries
                return sprite(new int[][] {{0xC8D8F0, 0x808080}}, solid(240, 320, 0, 0), empty(), empty(), empty(),
                    frame(40, 36, 20, 18, (x, y) -> 2));
            case 17: // menu boxes: wide box, button, grid cell
                return sprite(palettes(TINTS), solid(216, 40, 108, 0), solid(108, 20, 54, 0), solid(72, 40, 36, 0));
            case 29: // balance: beam, pan, weight
                return sprite(new int[][] {{0x806040, 0x909090, 0x404040}},
                    frame(200, 6, 100, 3, (x, y) -> 1), frame(90, 6, 45, 0, (x, y) -> 2),
                    frame(22, 22, 11, 22, (x, y) -> 3));
            case 31: // mystery tile, one colour a palette
                return sprite(palettes(COLOURS), solid(40, 40, 20, 20));
            case 32: // shapes: square, the four corner halves (top-left, top-right, bottom-left,
                     // bottom-right), blank; one colour a palette
                return sprite(palettes(COLOURS), frame(12, 12, 0, 0, (x, y) -> 1),
                    frame(12, 12, 0, 0, (x, y) -> x + y < 12 ? 1 : 0),
                    frame(12, 12, 0, 0, (x, y) -> 11 - x + y < 12 ? 1 : 0),
                    frame(12, 12, 0, 0, (x, y) -> x + 11 - y < 12 ? 1 : 0),
                    frame(12, 12, 0, 0, (x, y) -> 22 - x - y < 12 ? 1 : 0), empty());
            case 35:
                return strings();
            case 36: // title picture
                return sprite(new int[][] {{0xB0C8E8}}, solid(240, 320, 120, 160));
            case 40:
                return commonData();
            case 12:
            case 39:
                return new byte[0];
            default:
                if (id >= 19 && id <= 22 || id >= 41) {
                    return midi(48 + id % 24);
                }
                // pictures of the rounds that are not in this build
                return sprite(new int[][] {{0x808080}}, solid(8, 8, 4, 4));
        }
    }

    interface Pixels {
        int at(int x, int y);
    }

    /** A frame: width, height, origin, then the colour index of each pixel. */
    static int[] frame(int w, int h, int ox, int oy, Pixels p) {
        int[] f = new int[4 + w * h];
        f[0] = w;
        f[1] = h;
        f[2] = ox;
        f[3] = oy;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                f[4 + y * w + x] = p.at(x, y);
            }
        }
        return f;
    }

    /** A blank placeholder filled with colour 1. */
    static int[] solid(int w, int h, int ox, int oy) {
        return frame(w, h, ox, oy, (x, y) -> 1);
    }

    static int[] empty() {
        return new int[] {0, 0, 0, 0};
    }

    static int[][] palettes(int[] colours) {
        int[][] p = new int[colours.length][];
        for (int i = 0; i < colours.length; i++) {
            p[i] = new int[] {colours[i]};
        }
        return p;
    }

    /** The sprite format of BRBO.Sprite. */
    static byte[] sprite(int[][] palettes, int[]... frames) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(frames.length);
        b.write(palettes.length);
        b.write(palettes[0].length);
        for (int[] p : palettes) {
            for (int c : p) {
                b.write(c >> 16);
                b.write(c >> 8);
                b.write(c);
            }
        }
        for (int[] f : frames) {
            for (int k = 0; k < 4; k++) {
                b.write(f[k] >> 8);
                b.write(f[k]);
            }
            for (int i = 4; i < f.length; ) {
                int run = 1;
                while (run < 16 && i + run < f.length && f[i + run] == f[i]) {
                    run++;
                }
                b.write(f[i] << 4 | run - 1);
                i += run;
            }
        }
        return b.toByteArray();
    }

    /** A font of the given pixel size: frame n is the glyph of character n + 32, one palette a colour. */
    static byte[] font(int size, int[] colours) {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int h = fm.getAscent() + fm.getDescent();
        int[][] glyphs = new int[96][];
        for (int c = 32; c < 128; c++) {
            int w = c == 127 ? 0 : fm.charWidth(c) + 1;
            BufferedImage img = new BufferedImage(Math.max(w, 1), h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.drawString(String.valueOf((char) c), 0, fm.getAscent());
            g.dispose();
            glyphs[c - 32] = frame(w, h, 0, 0, (x, y) -> (img.getRGB(x, y) & 0xFF) > 128 ? 1 : 0);
        }
        return sprite(palettes(colours), glyphs);
    }

    /** Layout table: 16-bit values, globals then one block of 12 per game. */
    static byte[] layout() {
        // [1] globals after the first three, [2] block size; [3]/[4] level change in % when
        // faster/slower than the time window, [5]-[7] streak bonuses in % at 5/10/15 in a row,
        // [9]/[10] score in % when faster/slower
        int[] head = {0, 8, 12, 50, 50, 120, 150, 200, 0, 50, 50};
        // level change in tenths per third of the level range (test), the same for the other
        // modes, score per answer at level 0 and 100, the time window in ms at level 0 and 100
        int[] game = {20, 15, 10, 20, 15, 10, 30, 60, 400, 250, 6000, 3000};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < 3 + 8 + 12 * 12; i++) {
            int v = i < head.length ? head[i] : game[(i - head.length) % 12];
            b.write(v >> 8);
            b.write(v);
        }
        return b.toByteArray();
    }

    /**
     * Common data: the parts the game skips, then 124 boards of coloured shapes (cell = colour << 4
     * | shape, shape 5 blank) in seven groups of rising size, the groups' first boards, and a tail.
     */
    static byte[] commonData() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[188], 0, 188);
        int[] groups = {0, 17, 34, 51, 68, 85, 102, 124};
        Random r = new Random(25);
        for (int g = 0; g < 7; g++) {
            int side = g < 2 ? 2 : g < 5 ? 3 : 4;
            for (int n = groups[g]; n < groups[g + 1]; n++) {
                b.write(side * side);
                for (int i = 0; i < side * side; i++) {
                    int shape = i < 2 ? r.nextInt(5) : r.nextInt(6);
                    b.write(r.nextInt(5) << 4 | shape);
                }
            }
        }
        for (int g : groups) {
            b.write(g);
        }
        b.write(new byte[40], 0, 40);
        return b.toByteArray();
    }

    static byte[] strings() {
        String[] s = new String[283];
        Arrays.fill(s, "");
        String[] games = {"Balance", "Mystery Colour", "Print Press", "Game 4", "Largest Number", "Clock",
            "Travelling", "Hocus Pocus", "Order", "Least & Greatest", "Tiles", "Shape Reflection"};
        for (int i = 0; i < 12; i++) {
            s[i] = games[i];
            s[128 + i] = "This game is not part of this trial.";
        }
        s[128] = "Two pans hold weights, each weight showing its mass. Add up both pans and choose the heavier "
            + "one with left and right, then press fire. The pans are never equal. The higher your level, the more "
            + "weights on each pan, up to three. Answer within the time window: right answers raise your level, "
            + "wrong ones lower it, and answers much faster or slower than the window raise it less. Five right "
            + "answers in a row earn a bonus, ten a bigger one.";
        s[129] = "A coloured tile is shown above three others. Choose the tile of the same colour with left and "
            + "right, then press fire. Right answers raise your level, wrong ones lower it; answers much faster or "
            + "slower than the time window raise it less, and five right answers in a row earn a bonus.";
        s[132] = "Three numbers are shown. Choose the largest with left and right, then press fire. The higher "
            + "your level, the larger the numbers, so look at the number of digits first. Right answers raise "
            + "your level, wrong ones lower it; answers much faster or slower than the time window raise it "
            + "less, and five right answers in a row earn a bonus.";
        s[139] = "A board of coloured shapes is shown above three others. Exactly one of the three is the same "
            + "board; the others are turned, mirrored, recoloured or have one shape changed. Choose the same "
            + "board with left and right, then press fire. The higher your level, the larger the boards and the "
            + "smaller the differences. Right answers raise your level, wrong ones lower it, and five right "
            + "answers in a row earn a bonus.";
        s[154] = "Which pan is heavier?";
        s[155] = "Which tile has the same colour?";
        s[158] = "Which number is the largest?";
        s[165] = "Which board is the same?";
        String[] menu = {"Quit", "Start the test", "Free play", "Progress", "Settings", "About", "Resume",
            "Main menu", "Restart", "Help", "Records"};
        System.arraycopy(menu, 0, s, 12, menu.length);
        s[27] = "Sound: ";
        s[28] = "On";
        s[29] = "Off";
        s[40] = "Reset";
        s[45] = "Clear all saved records.";
        String[] groups = {"Logic", "Numbers", "Memory", "Vision"};
        System.arraycopy(groups, 0, s, 47, 4);
        String[] picker = {"Game:", "Group:", "Choose a game.", "Choose a group.", "Random", "Easy", "Normal", "Hard"};
        System.arraycopy(picker, 0, s, 55, picker.length);
        s[71] = "Go!";
        s[72] = "Time";
        s[73] = "Time up!";
        String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September",
            "October", "November", "December"};
        System.arraycopy(months, 0, s, 75, 12);
        String[] ranks = {"Outstanding!", "Brilliant!", "Top marks!", "Excellent!", "Very good!", "Great work!",
            "Good!", "Well done!", "Nice work!", "Not bad.", "Fair.", "Keep going.", "Keep practising.",
            "You can do better.", "Try again.", "Just warming up.", "Practice makes perfect.", "Have another go."};
        System.arraycopy(ranks, 0, s, 107, 18);
        s[125] = "Too fast!";
        s[126] = "Too slow!";
        s[127] = "in a row!";
        s[141] = "Some games are locked.";
        s[144] = "Trial version: the test of timed puzzle rounds ends after two minutes of play.";
        s[145] = "Timed puzzles|Version x.x.x||Short timed puzzle rounds against the clock.||Start the test: "
            + "one-minute rounds, one game after the other. Choose an answer with left and right (4 and 6) and "
            + "give it with fire (5). Right answers raise your level, wrong ones lower it; answers that are too "
            + "fast or too slow raise it less, and five right answers in a row earn a bonus. At the end of a "
            + "round your rank is shown.||The left soft key pauses a round: resume, sound, help or leave.||"
            + "Help: pick a group and a game with the arrow keys to read how it is played.||Settings: sound on "
            + "or off.||The trial ends after two minutes of rounds.||The full version has every game of the test, "
            + "free play, progress and records.||Thank you for playing!";
        s[146] = "Turn the sound on or off.";
        s[147] = "Yes";
        s[148] = "No";
        s[151] = "Press any key";
        s[152] = "Group: ";
        s[153] = "Loading...";
        s[175] = "Exit";
        s[176] = "Are you sure?";
        s[177] = "Level ";
        s[201] = "Locked";
        s[216] = "Welcome back!";
        s[217] = "Ready for a test?";
        s[218] = "A short test a day keeps you sharp.";
        s[219] = "Try to beat your level.";
        s[220] = "Tip";
        s[225] = "It has been ";
        s[226] = " hours";
        s[228] = " since your last test.";
        s[229] = "Good morning!";
        s[230] = "Hello!";
        s[231] = "Good evening!";
        String[] tips = {"Answer quickly, but not too quickly.", "Five right answers in a row earn a bonus.",
            "A wrong answer lowers your level.", "Left and right choose, fire answers.",
            "The left soft key pauses the round.", "Keep an eye on the timer.", "Look at the whole board.",
            "Count the weights on both pans.", "Colours can be swapped between boards.",
            "Turned boards are not the same board.", "A calm mind answers faster.", "Practice every day.",
            "Your level is shown at the top right.", "The last 15 seconds flash.", "Take a break between tests.",
            "Streaks of ten give a bigger bonus.", "Read the question before you answer.",
            "Slow answers raise your level less.", "Watch the tile colours closely.",
            "The largest number may have more digits.", "Each round lasts one minute.",
            "Sound can be turned off in the settings.", "Try again to improve your rank."};
        for (int i = 0; i < tips.length; i++) {
            s[236 + 2 * i] = tips[i];
        }
        s[282] = "Plays left: ";
        // width 2: count, then each string's offset from the end of the table, then the strings
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(2);
        b.write(s.length >> 8);
        b.write(s.length);
        for (String t : s) {
            b.write(text.size() >> 8);
            b.write(text.size());
            byte[] bytes = t.getBytes(StandardCharsets.US_ASCII);
            text.write(bytes, 0, bytes.length);
            text.write(0);
        }
        byte[] t = text.toByteArray();
        b.write(t, 0, t.length);
        return b.toByteArray();
    }

    /** A one-note type-0 MIDI file. */
    static byte[] midi(int note) {
        byte[] track = {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length};
        b.write(head, 0, head.length);
        b.write(track, 0, track.length);
        return b.toByteArray();
    }
}
