/*
 * Writes the front end's resource packs (/str, /spr, /pic, /snd) into the directory given as the
 * first argument; the build runs it before packaging. Pack format, as GameSettings reads it: u16 LE
 * count (entries + 1), then count u32 LE offsets from the end of the header, then the entries.
 * Pictures are blank placeholders; the font's glyphs are drawn from a system font.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Each pack is built as a list of byte arrays, and write adds the offset header. An entry's
 * position in its list is its index in the pack, so main's order of additions decides each entry's
 * index.
 */
public class JukeboxPacks {
    /**
     * This value marks an absent left, right, bar, slider or box field in a layout.
     */
    static final int NONE = 255;

    // String set 0: the id is the position (roles from GameSettings' use of each id).
    static final String[] STRINGS = {
        /*  0 */ "Enable sound?", "On", "Off", "Loading...", "Menu",
        /*  5 */ "Version", "Up/Down: choose a game. Left/Right: browse its pages. 5/Fire: select. Left soft key: menu.", "Back", "Select", "Starting the game...",
        /* 10 */ "Buy the full version, or play the trial.", "Buy full version", "Play trial", "Plays left:", "Full version",
        /* 15 */ "Open the page of the full version?", "Buy", "More games", "Trial version", "Visit our page for more games.",
        /* 20 */ "Exit the application?", "Yes", "No", "Games", "Continue",
        /* 25 */ "Help / About", "Game list", "Exit", "", "Back",
        /* 30 */ "Timed trial", "Trial version", "Trial version", "Trial version", "More games, news and updates",
        /* 35 */ "Languages", "English", "Language 2", "Language 3", "Language 4",
        /* 40 */ "Language 5", "Language 6", "Language 7", "Language 8", "Language 9",
        /* 45 */ "Language 10", "", "Please turn the phone", "back to portrait.", "",
        /* 50 */ "Racing", "Race rivals through traffic on the open road.", "Paddle & Ball", "Keep the ball in play and clear every brick.", "Puzzle Timer",
        /* 55 */ "Timed puzzle rounds against the clock.", "Cue Sports", "Pot your group of balls before the CPU does.", "Game 5", "The fifth game of the collection.",
        /* 60 */ "0", "1", "2", "3", "4",
        /* 65 */ "More-Games-URL",
    };

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        // The check keeps the id-by-position scheme intact, since adding or removing one string
        // would shift every later id.
        if (STRINGS.length != 66) {
            throw new IllegalStateException("66 strings expected");
        }
        // The /str pack's entries are the font at 0, the layouts at 1 and the strings at 2,
        // matching the entry numbers the font and layouts javadocs name.
        List<byte[]> str = new ArrayList<>();
        str.add(font());
        str.add(layouts());
        str.add(strings());
        write(new File(out, "str"), str);
        List<byte[]> spr = new ArrayList<>();
        // There are sixteen /spr placeholders, with sizes by position; entry 0, for example, is
        // 200x100.
        int[][] sprSizes = {
            {200, 100}, {8, 8}, {16, 24}, {16, 24}, {16, 24}, {16, 24}, {200, 120}, {8, 8},
            {200, 120}, {32, 12}, {36, 36}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8},
        };
        for (int[] s : sprSizes) {
            spr.add(blank(s[0], s[1], 0x606080));
        }
        write(new File(out, "spr"), spr);
        List<byte[]> pic = new ArrayList<>();
        // The fifteen pictures form three groups of five, and i / 5 picks the size: 0 to 4 are
        // 36x36, 5 to 9 are 200x140, and 10 to 14 are 200x70.
        for (int i = 0; i < 15; i++) {
            int[][] picSizes = {{36, 36}, {200, 140}, {200, 70}};
            pic.add(blank(picSizes[i / 5][0], picSizes[i / 5][1], 0x708090));
        }
        write(new File(out, "pic"), pic);
        List<byte[]> snd = new ArrayList<>();
        // /snd gets two one-note entries, 0 on note 72 and 1 on note 60.
        snd.add(midi(72));
        snd.add(midi(60));
        write(new File(out, "snd"), snd);
    }

    /**
     * n = entries + 1 is written as u16 LE, then n offsets as u32 LE, counted from the end of the
     * header. The extra last offset is the total entry size, so entry i spans offset i to offset i
     * + 1. Entries of 10 and 20 bytes, for example, give n = 3 and offsets 0, 10 and 30.
     */
    static void write(File f, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n = entries.size() + 1;
        // ByteArrayOutputStream.write(int) keeps the low 8 bits, so these two calls put the low
        // byte first and then the high byte.
        b.write(n);
        b.write(n >> 8);
        int off = 0;
        for (int i = 0; i < n; i++) {
            le32(b, off);
            if (i < entries.size()) {
                off += entries.get(i).length;
            }
        }
        for (byte[] e : entries) {
            b.write(e);
        }
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(b.toByteArray());
        }
    }

    /**
     * This writes little-endian, low byte first; each shifted value is cut to its low 8 bits by
     * write(int).
     */
    static void le32(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
        b.write(v >> 16);
        b.write(v >> 24);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /**
     * This makes an opaque RGB image filled with one colour and encodes it as a PNG entry for
     * every /spr and /pic placeholder.
     */
    static byte[] blank(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    /** Entry 0: u16 LE PNG length, a palette PNG (white glyphs), u16 LE record bytes, 5-byte glyph records. */
    static byte[] font() throws IOException {
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        int h = fm.getAscent() + fm.getDescent();
        int perRow = 16;
        // Cells have a fixed width of 14 pixels, and the widths recorded below are capped at it.
        int cell = 14;
        // This 1-bit palette has two entries: index 0 is black with alpha 0, so the background is
        // transparent, and index 1 is opaque white for the glyphs.
        IndexColorModel cm = new IndexColorModel(1, 2, new byte[] {0, (byte) 255}, new byte[] {0, (byte) 255},
            new byte[] {0, (byte) 255}, new byte[] {0, (byte) 255});
        // The 95 chars at 16 a row need 6 rows, each h + 1 tall, so there is one spare pixel row
        // between glyph rows.
        BufferedImage img = new BufferedImage(perRow * cell, 6 * (h + 1), BufferedImage.TYPE_BYTE_BINARY, cm);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(Color.WHITE);
        ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
        // Only printable ASCII 32 to 126 is drawn. Each record is five bytes: the char, x, y,
        // width and height. 'A', for example, is i = 33 and gets x = 14, y = 2 * (h + 1).
        for (int c = 32; c < 127; c++) {
            int i = c - 32;
            int x = i % perRow * cell;
            int y = i / perRow * (h + 1);
            g.drawString(String.valueOf((char) c), x, y + fm.getAscent());
            glyphs.write(c);
            glyphs.write(x);
            glyphs.write(y);
            glyphs.write(Math.min(cell, fm.charWidth(c)));
            glyphs.write(h);
        }
        g.dispose();
        byte[] p = png(img);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Both lengths are u16 LE, so the PNG and the record block must each stay under 65536
        // bytes; the records take 95 * 5 = 475.
        b.write(p.length);
        b.write(p.length >> 8);
        b.write(p);
        byte[] r = glyphs.toByteArray();
        b.write(r.length);
        b.write(r.length >> 8);
        b.write(r);
        return b.toByteArray();
    }

    /** String set: ISO-8859-1 strings, each ended by a 0 byte. */
    static byte[] strings() {
        // Strings are zero-terminated, so none may contain a 0 char. An empty string such as id 28
        // becomes a lone 0 byte but still keeps its position.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String s : STRINGS) {
            byte[] t = s.getBytes(StandardCharsets.ISO_8859_1);
            b.write(t, 0, t.length);
            b.write(0);
        }
        return b.toByteArray();
    }

    /** Entry 1: layouts, part tables, metrics and colours, all 4-byte LE ints. */
    static byte[] layouts() {
        // spriteParts rows: image slot, x, y, anchor (3 = centred)
        int[][] sprites = {
            {20, 120, 110, 3},   // 0 title picture (/spr 0)
            {5, 120, 125, 3},    // 1 carousel picture, slot 5 + page
            {30, 120, 130, 3},   // 2 link page icon
            {10, 120, 85, 3},    // 3 choice banner, slot 10 + page
        };
        // textParts rows: text id, x, y, wrap width, anchor (1 = hcenter), font page
        int[][] texts = {
            {0, 120, 220, 220, 1, 1},    // 0 sound question
            {3, 120, 250, 0, 1, 0},      // 1 loading
            {23, 120, 12, 0, 1, 1},      // 2 list title
            {1001, 120, 20, 0, 1, 1},    // 3 game name (50 + 2 * page)
            {18, 120, 40, 0, 1, 0},      // 4 trial label (30..33 by flagBits)
            {1000, 120, 205, 210, 1, 0}, // 5 game description (51 + 2 * page)
            {17, 120, 20, 0, 1, 1},      // 6 more games title
            {19, 120, 200, 210, 1, 0},   // 7 more games text
            {13, 120, 135, 0, 1, 0},     // 8 plays left (13 + counter)
            {10, 120, 160, 210, 1, 0},   // 9 buy or play
            {9, 120, 150, 0, 1, 1},      // 10 hand-over
            {14, 120, 40, 0, 1, 1},      // 11 purchase title
            {15, 120, 220, 210, 1, 0},   // 12 purchase question
            {25, 120, 20, 0, 1, 1},      // 13 help title
            {6, 120, 60, 210, 1, 0},     // 14 help text
            {5, 120, 250, 0, 1, 0},      // 15 version
        };
        // softKeyParts rows: kind (0 text), string id, font page
        int[][] icons = {{0, 1, 0}, {0, 2, 0}, {0, 4, 0}, {0, 16, 0}, {0, 27, 0}, {0, 7, 0}};
        // The bar, slider and box tables follow the same row-per-entry pattern as the part tables.
        // boxes is empty, so only its count of 0 is written.
        int[][] bars = {{285, 200, 8, 0xFFFFFF, 0x40A040}};
        int[][] sliders = {{10, 4, 1}};
        int[][] boxes = {};
        // Each row comes from layout() as fill, two colours, the left, right, bar, slider and box
        // indices (NONE when absent), then the image and text part lists. Layout 3, for example,
        // uses sprite part 1 and text parts 3, 4 and 5.
        int[][] layouts = {
            layout(1, 0x203060, 0x000000, 0, 1, NONE, NONE, NONE, new int[] {0}, new int[] {0}),
            layout(1, 0x203060, 0x000000, NONE, NONE, 0, NONE, NONE, new int[] {0}, new int[] {1}),
            layout(1, 0x102040, 0x304070, 2, NONE, NONE, NONE, NONE, new int[] {}, new int[] {2}),
            layout(2, 0x102040, 0x406090, 2, NONE, NONE, 0, NONE, new int[] {1}, new int[] {3, 4, 5}),
            layout(2, 0x102040, 0x406090, 2, NONE, NONE, 0, NONE, new int[] {2}, new int[] {6, 7}),
            layout(1, 0x102040, 0x304070, 2, NONE, NONE, NONE, NONE, new int[] {3}, new int[] {3, 8, 9}),
            layout(0, 0x000000, 0x000000, NONE, NONE, 0, NONE, NONE, new int[] {}, new int[] {10}),
            layout(1, 0x102040, 0x304070, 3, 4, NONE, NONE, NONE, new int[] {1}, new int[] {11, 3, 12}),
            layout(1, 0x102040, 0x304070, NONE, 5, NONE, NONE, NONE, new int[] {}, new int[] {13, 14, 15}),
        };
        // The output is two zero ints, the layout count, each layout's int length, every layout's
        // ints, then the six tables as a count plus flattened rows, and finally the metrics. Every
        // value becomes a u32 LE.
        List<Integer> v = new ArrayList<>();
        v.add(0);
        v.add(0);
        v.add(layouts.length);
        for (int[] l : layouts) {
            // A layout's length is 10 + images + texts; layout 3, for example, has 10 + 1 + 3 = 14
            // ints.
            v.add(l.length);
        }
        for (int[] l : layouts) {
            for (int x : l) {
                v.add(x);
            }
        }
        // Only each table's row count is written, not its row width, so every row of a table must
        // keep the same number of ints in the same field order.
        for (int[][] table : new int[][][] {sprites, texts, icons, bars, sliders, boxes}) {
            v.add(table.length);
            for (int[] row : table) {
                for (int x : row) {
                    v.add(x);
                }
            }
        }
        // The 27 metrics follow the tables with no count: 16 unlabelled values, then the 11 named
        // in the comment below. Colours are written as 0xRRGGBB.
        int[] metrics = {
            4, 4, 0, 40, 6, 150, 50, 6, 162, 200, 0, 200, 200, 1, 2, 1,
            // cursorStyle, cursorColor, barBackColor, barBorderColor, highlightColor, unused,
            // choiceFillColor, choiceBorderColor, keyColor, fontPage1Color, backgroundColor
            1, 0xFFD040, 0x202040, 0xFFFFFF, 0x4050B0, 0, 0x4050B0, 0xFFFFFF, 0xFFFFFF, 0xFFD040, 0x000000,
        };
        for (int x : metrics) {
            v.add(x);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int x : v) {
            le32(b, x);
        }
        return b.toByteArray();
    }

    /**
     * The layout is packed as 8 header fields, the image count, the image part ids, the text count
     * and the text part ids. The 10 is the 8 fields plus the two counts.
     */
    static int[] layout(int fill, int c1, int c2, int left, int right, int bar, int slider, int box, int[] images, int[] texts) {
        int[] l = new int[10 + images.length + texts.length];
        int[] head = {fill, c1, c2, left, right, bar, slider, box, images.length};
        System.arraycopy(head, 0, l, 0, 9);
        System.arraycopy(images, 0, l, 9, images.length);
        l[9 + images.length] = texts.length;
        System.arraycopy(texts, 0, l, 10 + images.length, texts.length);
        return l;
    }

    /** A one-note type-0 MIDI file. */
    static byte[] midi(int note) {
        // One note is switched on at velocity 100 and off 48 ticks later, then the track ends. The
        // track is 12 bytes, so its single length byte is enough.
        byte[] track = {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length};
        b.write(head, 0, head.length);
        b.write(track, 0, track.length);
        return b.toByteArray();
    }
}
