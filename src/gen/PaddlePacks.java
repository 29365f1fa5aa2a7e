/*
 * Writes the resources of the paddle-and-ball game (slot 1, app.game2) into <dir>/g2, the directory
 * given as the first argument; the build runs it before packaging. Pictures are blank placeholders:
 * plain filled shapes of the sizes the game's geometry needs, the fonts' glyphs drawn from a system
 * font.
 *
 * /g2/sheets: u8 count, then per sheet u8 index, u32 length and the sheet, which app.game2.SpriteSheet
 * reads (big-endian):
 *   u8 frames, per frame: u16 x, u16 y, u8 w, u8 h, s8 anchor x, s8 anchor y (inside palette row 0)
 *   u8 palettes (the picture holds one row of all frames per palette, stacked downwards)
 *   u8 animations, per animation: u8 length, then length pairs (u8 frame, u8 ticks; 0 ticks = hold)
 *   u32 length, then the PNG
 * /g2/levels: u8 count, then count grids of 25 rows x 11 bytes (0 empty, 1-3 bricks, 4 laser-proof).
 * /g2/text: the popup texts, ISO-8859-1, one a line. /g2/music: a MIDI file (track 0).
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
import javax.imageio.ImageIO;

public class PaddlePacks {
    interface Painter {
        void paint(Graphics2D g, int frame, int palette, int w, int h);
    }

    static File dir;
    static ByteArrayOutputStream sheets = new ByteArrayOutputStream();
    static int sheetCount;

    // Popup texts, by the index an Actor of state 3 is given (see Game.TEXT_*)
    static final String TEXT = "Get ready!\nLevel clear!\nGame over\nWide paddle\nNarrow paddle\nLaser\nMulti-ball\n"
        + "Aim line\nShield\nSticky ball\nThrough ball\nFast ball\nGhost paddle\nExtra ball\nBonus!\n";

    // Item letters for item types 1..11 (sheet 18, frame = type - 1)
    static final String ITEMS = "WNLMASCTFGB";

    // Levels: 8 rows each, placed from grid row 3; digits are tiles, '.' is empty
    static final String[][] LEVELS = {
        {"11111111111", "22222222222", "33333333333", "11111111111", "22222222222", "...........", "...........", "..........."},
        {"4.........4", "12121212121", "21212121212", "...........", "33333333333", "3.3.3.3.3.3", "...........", "44.......44"},
        {"...1...1...", "..111.111..", ".22222222..", "22.222.2222", "33333333333", "3.3.....3.3", "..4.....4..", "..........."},
    };

    public static void main(String[] args) throws IOException {
        dir = new File(args[0], "g2");
        dir.mkdirs();
        font(1, new Font(Font.SANS_SERIF, Font.PLAIN, 9), new int[] {0xFFFFFF, 0xFFE040});
        int[] fade = new int[20];
        for (int i = 0; i < 10; i++) {
            int v = 255 - i * 22;
            fade[i] = v << 16 | v << 8 | v;
            fade[10 + i] = v << 16 | (v * 7 / 8) << 8 | (v / 4);
        }
        font(2, new Font(Font.SANS_SERIF, Font.BOLD, 11), fade);
        // items 1..11: capsules with a letter, top-centred
        int[] itemColours = {0x3060FF, 0xA040C0, 0xE03030, 0x30C030, 0x30C0C0, 0x4080FF, 0xC0C030, 0xFF8020, 0xFF4080, 0x808080, 0xFFFFFF};
        sheet(18, sizes(11, 18), sizes(11, 9), 1, anim(1, 0, 0), (g, f, p, w, h) -> {
            g.setColor(new Color(itemColours[f]));
            g.fillRoundRect(0, 0, w, h, 6, 6);
            label(g, ITEMS.substring(f, f + 1), w, h, f == 10 ? Color.BLACK : Color.WHITE);
        }, true);
        // counter items: sheet 30 + k shows the numbers 10k..10k+9
        for (int k = 0; k < 8; k++) {
            final int base = k * 10;
            sheet(30 + k, sizes(10, 16), sizes(10, 12), 1, anim(1, 0, 0), (g, f, p, w, h) -> {
                g.setColor(new Color(0xF0F0F0));
                g.fillOval(0, 0, w, h);
                label(g, String.valueOf(base + f), w, h, Color.BLACK);
            }, true);
        }
        // balls: centred circles; frame 3 is the big ball
        int[] ballColours = {0xFFFFFF, 0xFFFF40, 0x40FFFF, 0xFF9020, 0xFF3030, 0x40FF40, 0x4080FF, 0x909090};
        int[] ballSizes = {12, 12, 12, 16, 12, 12, 12, 12};
        sheet(38, ballSizes, ballSizes, 1,
            anim(1, 0, 0, 1, 2, 0, 1, 3, 0, 2, 1, 2, 0, 2, 2, 2, 2, 1, 2, 1, 4, 0, 1, 5, 0, 1, 6, 0, 1, 7, 0), ball(ballColours), false);
        sheet(61, sizes(1, 12), sizes(1, 12), 1, anim(1, 0, 0), ball(new int[] {0xC0C0C0}), false);
        // paddle: five widths, 10 high, top-centred; palettes: normal, firing, paddle flag 0x2
        int[] paddleColours = {0xC0C0D0, 0xFFA040, 0x60A0FF};
        sheet(48, new int[] {24, 30, 38, 48, 60}, sizes(5, 10), 3, anim(1, 0, 0), (g, f, p, w, h) -> {
            g.setColor(new Color(paddleColours[p]));
            g.fillRoundRect(0, 0, w, h, 8, 8);
            g.setColor(Color.DARK_GRAY);
            g.fillRect(4, 4, w - 8, 2);
        }, true);
        // thrusters beside the moving paddle: animation 0 moving left, 1 moving right
        sheet(49, sizes(2, 6), sizes(2, 4), 1, anim(2, 0, 2, 1, 2, 2, 1, 2, 0, 2), flat(new int[] {0xFF6000, 0xFFD000}), false);
        // laser cannons at the paddle's edges
        sheet(50, sizes(2, 4), sizes(2, 8), 1, anim(2, 0, 3, 1, 3), flat(new int[] {0xE03030, 0xFF8080}), false);
        // laser shot: core (53) and glow (54), top-centred
        sheet(53, sizes(1, 2), sizes(1, 8), 1, anim(1, 0, 0), flat(new int[] {0xFFFFFF}), true);
        sheet(54, sizes(3, 4), sizes(3, 10), 1, anim(1, 0, 0), flat(new int[] {0xFF2020, 0xFF6060, 0xC00000}), true);
        // small bonuses 70..73 and large animated bonuses 74..77, top-centred
        int[] bonusColours = {0xFFD700, 0xC0C0C0, 0xCD7F32, 0x40E0D0};
        sheet(60, sizes(4, 10), sizes(4, 10), 1, anim(1, 0, 0), (g, f, p, w, h) -> {
            g.setColor(new Color(bonusColours[f]));
            g.fillOval(0, 0, w, h);
        }, true);
        sheet(63, sizes(8, 16), sizes(8, 16), 1, anim(2, 0, 4, 1, 4, 2, 2, 4, 3, 4, 2, 4, 4, 5, 4, 2, 6, 4, 7, 4), (g, f, p, w, h) -> {
            g.setColor(new Color(bonusColours[f / 2]));
            int in = (f % 2) * 2;
            g.fillRect(in, in, w - 2 * in, h - 2 * in);
        }, true);
        ByteArrayOutputStream levels = new ByteArrayOutputStream();
        levels.write(LEVELS.length);
        for (String[] level : LEVELS) {
            byte[] grid = new byte[25 * 11];
            for (int r = 0; r < level.length; r++) {
                for (int c = 0; c < 11; c++) {
                    char ch = level[r].charAt(c);
                    grid[(3 + r) * 11 + c] = (byte) (ch == '.' ? 0 : ch - '0');
                }
            }
            levels.write(grid);
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        pack.write(sheetCount);
        sheets.writeTo(pack);
        write("sheets", pack.toByteArray());
        write("levels", levels.toByteArray());
        write("text", TEXT.getBytes(StandardCharsets.ISO_8859_1));
        write("music", music());
    }

    static int[] sizes(int n, int v) {
        int[] a = new int[n];
        java.util.Arrays.fill(a, v);
        return a;
    }

    // Animations: each argument group is (length, then length pairs of frame and ticks)
    static int[] anim(int... a) {
        int count = 0;
        for (int i = 0; i < a.length; i += 1 + 2 * a[i]) {
            count++;
        }
        int[] b = new int[a.length + 1];
        b[0] = count;
        System.arraycopy(a, 0, b, 1, a.length);
        return b;
    }

    static Painter flat(int[] colours) {
        return (g, f, p, w, h) -> {
            g.setColor(new Color(colours[f]));
            g.fillRect(0, 0, w, h);
        };
    }

    static Painter ball(int[] colours) {
        return (g, f, p, w, h) -> {
            g.setColor(new Color(colours[f]));
            g.fillOval(0, 0, w, h);
        };
    }

    static void label(Graphics2D g, String s, int w, int h, Color c) {
        g.setColor(c);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 9));
        FontMetrics m = g.getFontMetrics();
        g.drawString(s, (w - m.stringWidth(s)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
    }

    static void font(int index, Font font, int[] palettes) throws IOException {
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        probe.setFont(font);
        FontMetrics m = probe.getFontMetrics();
        int[] w = new int[95];
        for (int i = 0; i < 95; i++) {
            w[i] = Math.max(2, m.charWidth((char) (32 + i)));
        }
        sheet(index, w, sizes(95, m.getAscent() + m.getDescent()), palettes.length, anim(1, 0, 0), (g, f, p, cw, ch) -> {
            g.setFont(font);
            g.setColor(new Color(palettes[p]));
            g.drawString(String.valueOf((char) (32 + f)), 0, m.getAscent());
        }, false);
    }

    // Frames side by side in one row per palette; anchors centred, or top-centred when 'top'
    static void sheet(int index, int[] w, int[] h, int palettes, int[] anims, Painter painter, boolean top) throws IOException {
        int width = 0, height = 0;
        for (int i = 0; i < w.length; i++) {
            width += w[i];
            height = Math.max(height, h[i]);
        }
        BufferedImage img = new BufferedImage(width, height * palettes, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(w.length);
        for (int i = 0, x = 0; i < w.length; x += w[i++]) {
            out.writeShort(x);
            out.writeShort(0);
            out.writeByte(w[i]);
            out.writeByte(h[i]);
            out.writeByte(index <= 2 ? 0 : w[i] / 2);
            out.writeByte(index <= 2 || top ? 0 : h[i] / 2);
            for (int p = 0; p < palettes; p++) {
                Graphics2D cell = (Graphics2D) g.create(x, p * height, w[i], h[i]);
                painter.paint(cell, i, p, w[i], h[i]);
                cell.dispose();
            }
        }
        out.writeByte(palettes);
        for (int a : anims) {
            out.writeByte(a);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        out.writeInt(png.size());
        png.writeTo(out);
        DataOutputStream entry = new DataOutputStream(sheets);
        entry.writeByte(index);
        entry.writeInt(bytes.size());
        bytes.writeTo(entry);
        sheetCount++;
    }

    // A short loop of notes on channel 0, 96 ticks a quarter
    static byte[] music() throws IOException {
        int[] notes = {60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65};
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        for (int n : notes) {
            t.write(new byte[] {0, (byte) 0x90, (byte) n, 90, 48, (byte) 0x80, (byte) n, 0}, 0, 8);
        }
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) t.size()};
        b.write(head, 0, head.length);
        t.writeTo(b);
        return b.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }
}
