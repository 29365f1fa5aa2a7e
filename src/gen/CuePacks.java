/*
 * Writes the cue-sports game's resources into <dir>/BELLEREN (the build runs it before packaging):
 * text.bin (7 language sets of 551 strings, the format ScreenManager.loadTexts reads), data (the
 * sprite records: 9 bytes each, sheet id and image id as big-endian ints), set0/set1 (the rack and
 * the pockets), r<id> (resources by id: PNG pictures and sprite sheets in SpriteSheet's format) and
 * snd<id> (MIDI). Pictures are blank placeholders; the two fonts' glyphs are drawn from a system font.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Every file is built in memory as a byte array and passed to write, which stores it under the
 * shared dir. main fixes the order in which files are produced, and a later write to the same name
 * replaces the earlier file.
 */
public class CuePacks {
    /**
     * Each language set holds this many strings, so every id used in ENGLISH and OTHER_IDS must
     * stay below 551. A higher id makes texts() throw ArrayIndexOutOfBoundsException when it fills
     * the table.
     */
    static final int TEXTS = 551;
    /**
     * This is the output folder that main sets and write resolves every file name against. It must
     * be assigned before the first write call so that the files land inside it.
     */
    static File dir;

    // English texts by id; the roles come from ScreenManager's and GameCanvas2's use of each id.
    static final Object[] ENGLISH = {
        0, "Cue Sports",
        180, "Your balls", 181, "CPU balls", 457, "Player 1", 458, "Player 2",
        195, "Help", 198, "Sound", 199, "Aim guide", 201, "Language", 203, "Options", 204, "Plays left: ",
        205, "Buy full version", 206, "Two players", 207, "Tournament", 208, "Practice", 209, "Trick shots",
        210, "9-ball", 211, "Options", 213, "Language", 214, "About", 215, "Help", 216, "Records",
        549, "Continue", 550, "New game", 221, "Off", 222, "On", 412, "On", 413, "Off",
        236, "Scores", 239, "Potted balls", 414, "Loading", 429, "Back", 430, "Select",
        482, "CUE SPORTS|Version %s||Eight-ball pool for your phone.||Beat all nine players of the career, two frames each.||Thanks for playing!",
        483, "English", 484, "Deutsch", 485, "Fran\u00e7ais", 486, "Italiano", 487, "Espa\u00f1ol", 488, "Portugu\u00eas (BR)",
        489, "Portugu\u00eas", 490, "Language", 540, "Help",
        541, "Eight-ball: you play the balls 1 to 7 or 9 to 15, your opponent the others. The first ball you pot decides. "
            + "Pot all of yours, then the black 8 to win the frame. Pot the black too early and you lose. "
            + "You keep the table while you pot your own balls. Potting the white, hitting no ball or hitting a ball "
            + "of your opponent first is a foul: the turn passes. Keys: left and right aim, up and down set the power, "
            + "fire shoots, # shows the potted balls, the left soft key pauses. Career: choose a slot, win two frames "
            + "against each player to meet the next one, and spend your winnings on cue colours.",
        542, "Help page 2.", 543, "Help page 3.", 544, "Help page 4.", 545, "Help page 5.", 546, "Help page 6.",
        300, "You", 301, "Ace", 302, "Bella", 303, "Cliff", 304, "Dora", 305, "Eddie", 306, "Flo", 307, "Gus",
        308, "Hana", 309, "Ivan",
        310, "Career", 311, "Slot 1", 312, "Slot 2", 313, "Slot 3", 314, "empty", 315, "opponent", 316, "money",
        317, "Cue colour: left/right", 318, "#: buy for 20  *: clear slot",
        320, "Paused", 321, "Resume", 322, "Options", 323, "Quit to menu",
        330, "You win the frame!", 331, "You lose the frame.",
        340, "No plays left. Buy the full version to play on.",
    };

    // The menu texts of the other six sets (the rest stays English).
    static final String[][] OTHERS = {
        {"Neues Spiel", "Weiter", "Optionen", "Sprache", "\u00dcber", "Hilfe", "Vollversion kaufen", "Zur\u00fcck", "W\u00e4hlen", "Laden", "Ton", "Ein", "Aus", "Pause", "Weiter", "Men\u00fc", "Spiele \u00fcbrig: "},
        {"Nouvelle partie", "Continuer", "Options", "Langue", "\u00c0 propos", "Aide", "Acheter le jeu", "Retour", "Choisir", "Chargement", "Son", "Oui", "Non", "Pause", "Reprendre", "Menu", "Parties: "},
        {"Nuova partita", "Continua", "Opzioni", "Lingua", "Info", "Aiuto", "Compra il gioco", "Indietro", "Scegli", "Caricamento", "Suono", "S\u00ec", "No", "Pausa", "Riprendi", "Menu", "Partite: "},
        {"Nueva partida", "Continuar", "Opciones", "Idioma", "Acerca de", "Ayuda", "Comprar juego", "Atr\u00e1s", "Elegir", "Cargando", "Sonido", "S\u00ed", "No", "Pausa", "Seguir", "Men\u00fa", "Partidas: "},
        {"Novo jogo", "Continuar", "Op\u00e7\u00f5es", "Idioma", "Sobre", "Ajuda", "Comprar jogo", "Voltar", "Escolher", "Carregando", "Som", "Sim", "N\u00e3o", "Pausa", "Continuar", "Menu", "Partidas: "},
        {"Novo jogo", "Continuar", "Op\u00e7\u00f5es", "L\u00edngua", "Acerca", "Ajuda", "Comprar jogo", "Voltar", "Escolher", "A carregar", "Som", "Sim", "N\u00e3o", "Pausa", "Continuar", "Menu", "Jogos: "},
    };
    /**
     * These are the ids the six translated sets override, paired by position with each row of
     * OTHERS: OTHERS[k][i] replaces id OTHER_IDS[i] in set k + 1. Every row must therefore keep
     * the same 17 entries in this order, or a shorter row throws in texts() and a reordered one
     * puts words under the wrong ids.
     */
    static final int[] OTHER_IDS = {550, 549, 211, 213, 214, 215, 205, 429, 430, 414, 198, 412, 413, 320, 321, 323, 204};

    /**
     * args[0] is the output root and the pack folder is created beneath it. mkdirs returns false
     * both when the folder already exists and when it cannot be created, so the result is not
     * checked, and a missing folder only shows up when the first FileOutputStream throws.
     */
    public static void main(String[] args) throws IOException {
        dir = new File(args[0], "BELLEREN");
        dir.mkdirs();
        write("text.bin", texts());
        write("data", records());
        write("set0", rack());
        write("set1", pockets());
        // every resource id the stage tables name: a small blank picture unless it has a role below
        for (int id = 0; id < 270; id++) {
            write("r" + id, blank(4, 4, 0x404040));
        }
        write("r41", blank(240, 320, 0x1A2A4A));
        write("r45", blank(16, 16, 0x808080));
        write("r47", blank(8, 10, 0xC0A040));
        write("r149", blank(11, 217, 0xE08020));
        write("r163", blank(48, 10, 0x3050A0));
        write("r181", blank(20, 8, 0xE0E0E0));
        write("r254", blank(20, 8, 0xA0A0A0));
        write("r189", blank(148, 258, 0x6B3A1E));
        write("r244", blank(112, 24, 0x305080));
        write("r247", blank(8, 8, 0xF0F0F0));
        // Sixteen ids share the same 92x320 picture, and each of them overwrites its blank from
        // the loop above.
        for (int id : new int[] {236, 237, 238, 256, 48, 255, 239, 257, 240, 258, 241, 259, 242, 260, 243, 261}) {
            write("r" + id, blank(92, 320, 0x2A1A10));
        }
        // sprite sheets: index byte, modules (w, h), frames (parts at dx, dy), animations
        write("r114", sheet(4, 48, 10, new int[][] {{-24, -22}}, 1));
        write("r119", sheet(5, 112, 24, new int[][] {{-112, -12}}, 18));
        write("r122", sheet(6, 8, 8, new int[][] {{-4, -4}, {-112, -4}, {104, -4}}, 5, 0, 0, 0, 1, 2));
        write("r137", sheet(7, 4, 4, new int[][] {{0, 0}}, 1));
        write("r145", sheet(8, 8, 10, new int[][] {{-4, -5}}, 1));
        write("r320", sheet(1, 8, 8, new int[][] {{-4, -4}}, 5));
        write("r340", sheet(98, 48, 64, new int[][] {{-56, -64}}, 1));
        // These nine colours cover ball kinds 0 to 8. Stripes 9 to 15 reuse colour k - 8, so ball
        // 9 takes colours[1] like ball 1 and differs only by its white band. Ball 8 takes
        // colours[8] and gets no stripe. The results are r300 to r315.
        int[] colours = {0xFFFFFF, 0xF0D020, 0x2040E0, 0xE02020, 0x8030A0, 0xF08020, 0x20A040, 0x902020, 0x101010};
        for (int k = 0; k < 16; k++) {
            write("r" + (300 + k), ball(colours[k < 9 ? k : k - 8], k > 8));
        }
        // The ten character pictures r341 to r350 each get their own hue, since s / 10 steps the
        // hue by 0.1. The mask keeps only the 24 RGB bits of the HSBtoRGB result.
        for (int s = 0; s < 10; s++) {
            write("r" + (341 + s), blank(48, 64, Color.HSBtoRGB(s / 10f, 0.5f, 0.8f) & 0xFFFFFF));
        }
        // Each font call writes two files: the sheet under the given id and its glyph image under
        // id + 1. This is why records() pairs sheet 330 with image 331 and sheet 332 with image
        // 333.
        font(35, 330, new Font(Font.SANS_SERIF, Font.BOLD, 11));
        font(58, 332, new Font(Font.SANS_SERIF, Font.BOLD, 16));
        // music 3 (menu), 5 (table), 6 (credits and versus); effects 12 (shot), 17 (move), 18 (select)
        write("snd3", midi(60, 64, 67, 72));
        write("snd5", midi(57, 60, 64, 60));
        write("snd6", midi(62, 66, 69, 74));
        write("snd12", midi(48));
        write("snd17", midi(76));
        write("snd18", midi(84));
    }

    /**
     * The whole array goes to a file named under dir, replacing any file of that name.
     * try-with-resources closes the stream even if the write throws.
     */
    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream o = new FileOutputStream(new File(dir, name))) {
            o.write(data);
        }
    }

    /** u8 unused, u16 strings per set, then each set: u16 byte length, its strings (u16 length, ISO-8859-1 bytes). */
    static byte[] texts() throws IOException {
        // Ids not named in ENGLISH stay as empty strings rather than null, so getBytes below never
        // meets null. Each empty string still costs its two length bytes.
        String[] english = new String[TEXTS];
        java.util.Arrays.fill(english, "");
        // ENGLISH alternates an id and its text, and reading it two at a time depends on that
        // pairing. If an id were repeated, the later text would win.
        for (int i = 0; i < ENGLISH.length; i += 2) {
            english[(Integer) ENGLISH[i]] = (String) ENGLISH[i + 1];
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The header is one byte holding 7, the number of sets written by the loop, then the
        // per-set string count of 551.
        out.writeByte(7);
        out.writeShort(TEXTS);
        for (int set = 0; set < 7; set++) {
            // Each set starts from a copy of the English table. Set 0 therefore stays English, and
            // sets 1 to 6 replace only the OTHER_IDS entries, keeping English everywhere else.
            String[] texts = english.clone();
            if (set > 0) {
                for (int i = 0; i < OTHER_IDS.length; i++) {
                    texts[OTHER_IDS[i]] = OTHERS[set - 1][i];
                }
                // Id 490 takes the set's word for the language menu (id 213), so the two stay the
                // same in every translation.
                texts[490] = texts[213];
            }
            // The strings are buffered separately because the set's total byte length must come
            // before them and is only known once they are written.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(body);
            for (String t : texts) {
                // ISO-8859-1 has one byte per character, and every accented letter used here (such
                // as ü, ç, ñ, ã) fits it. writeShort keeps only 16 bits, so each string must stay
                // under 65536 bytes.
                byte[] bytes = t.getBytes(StandardCharsets.ISO_8859_1);
                s.writeShort(bytes.length);
                s.write(bytes);
            }
            out.writeShort(body.size());
            out.write(body.toByteArray());
        }
        return b.toByteArray();
    }

    /** Sprite records 0-200 (9 bytes): 0-15 the balls, 35 and 58 the fonts, 98-107 the characters; -1 none. */
    static byte[] records() throws IOException {
        // There are 201 records of 9 bytes each, 1809 bytes in all: the sheet as an int, the image
        // as an int, then a zero byte. Records without a role keep -1 for both.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        for (int r = 0; r <= 200; r++) {
            int sheet = -1;
            int image = -1;
            // The balls use sheet 320 and image 300 + r. Record 9, for example, shows r309, the
            // yellow ball with the stripe.
            if (r < 16) {
                sheet = 320;
                image = 300 + r;
            } else if (r == 35 || r == 58) {
                sheet = r == 35 ? 330 : 332;
                image = sheet + 1;
            } else if (r >= 98 && r < 108) {
                sheet = 340;
                image = 341 + r - 98;
            }
            out.writeInt(sheet);
            out.writeInt(image);
            out.writeByte(0);
        }
        return b.toByteArray();
    }

    /** The rack: 16 balls (kind, x, y in board pixels, y up); the cue ball on its spot, the triangle's apex towards it. */
    static byte[] rack() throws IOException {
        // This lists the ball kinds in rack order, row by row from the apex. Entry 0 (ball 1) sits
        // at the apex, and the fifth entry, the middle of row 2, is the black 8.
        int[] order = {1, 9, 2, 3, 8, 10, 11, 4, 12, 5, 13, 6, 14, 7, 15};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The header is the ball count 16, then the cue ball written as kind 0 at (74, -200).
        out.writeByte(16);
        out.writeByte(0);
        out.writeShort(74);
        out.writeShort(-200);
        int n = 0;
        // Row r holds r + 1 balls spaced 8 apart in x and centred on x = 74 by the -row * 4 shift,
        // while rows step 7 in y from -72. Row 2, for example, places balls at x = 66, 74 and 82
        // with y = -58. Five rows give 15 balls, which with the cue ball makes 16.
        for (int row = 0; row < 5; row++) {
            for (int i = 0; i <= row; i++) {
                out.writeByte(order[n++]);
                out.writeShort(74 + i * 8 - row * 4);
                // writeShort stores the negative y values as 16-bit two's complement.
                out.writeShort(-72 + row * 7);
            }
        }
        return b.toByteArray();
    }

    /** The six pockets (x, y): the corners and the middle of the long sides. */
    static byte[] pockets() throws IOException {
        // The pockets lie in two columns, x = 19 and 129, and three rows, y = -16, -129 and -242.
        // They follow a count byte of 6 as pairs of signed shorts.
        int[][] p = {{19, -16}, {129, -16}, {19, -129}, {129, -129}, {19, -242}, {129, -242}};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(p.length);
        for (int[] xy : p) {
            out.writeShort(xy[0]);
            out.writeShort(xy[1]);
        }
        return b.toByteArray();
    }

    /**
     * A sheet of one w x h module: frames whose single part is at (dx, dy), animations of one frame
     * each (`animFrames` gives each animation's frame, else frame 0).
     */
    static byte[] sheet(int index, int w, int h, int[][] frames, int anims, int... animFrames) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The header is the index, a zero, the module count 1, the frame count and the animation
        // count. The (byte) casts keep only the low 8 bits, so each count must stay below 256.
        out.write(new byte[] {(byte) index, 0, 1, (byte) frames.length, (byte) anims});
        // The single module is a zero byte, its width and height as bytes, then two zero shorts.
        // Widths such as 112 fit because only 8 bits are kept.
        out.write(new byte[] {0, (byte) w, (byte) h});
        out.writeShort(0);
        out.writeShort(0);
        for (int[] f : frames) {
            // Each frame record is six bytes: two bytes of 1, the part's dx and dy as bytes, then
            // two zeros. Offsets must stay within -128 to 127; the -112 of r119 fits.
            out.write(new byte[] {1, 1, (byte) f[0], (byte) f[1], 0, 0});
        }
        for (int a = 0; a < anims; a++) {
            // Each animation is two bytes: a 1 and its frame. Without animFrames, or past their
            // end, the frame is 0, so all 18 animations of r119 show frame 0.
            out.write(new byte[] {1, (byte) (a < animFrames.length ? animFrames[a] : 0)});
        }
        return b.toByteArray();
    }

    /** A bitmap font: sheet r<sheetId> whose module c - 32 is the glyph of c (32..255), image r<sheetId + 1> with the glyphs three times (white, grey, gold). */
    static void font(int index, int sheetId, Font f) throws IOException {
        // A throwaway 1x1 image supplies a graphics context only to measure f before the real
        // glyph image is sized.
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        int h = fm.getAscent() + fm.getDescent();
        int perRow = 16;
        // Cells are as wide as the font's widest advance. getMaxAdvance returns -1 when that is
        // unknown, and the line height is used instead.
        int cell = fm.getMaxAdvance() > 0 ? fm.getMaxAdvance() : h;
        // The 224 glyphs (chars 32 to 255) at 16 a row round up to 14 rows.
        int rows = (224 + perRow - 1) / perRow;
        // The image stacks three copies of the 14-row grid vertically, one per colour style, and
        // each copy is rows * h pixels tall.
        BufferedImage img = new BufferedImage(perRow * cell, 3 * rows * h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Antialiasing is off so glyph pixels stay in the solid style colours, without blended
        // edges.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The sheet header follows sheet()'s layout: the index, a zero, 224 modules, then zero
        // frames and zero animations.
        out.write(new byte[] {(byte) index, 0, (byte) 224, 0, 0});
        Color[] styles = {Color.WHITE, new Color(0xA0A0A0), new Color(0xFFD040)};
        for (int c = 32; c < 256; c++) {
            int i = c - 32;
            // Char c sits in cell (i % 16, i / 16). 'A' (65), for example, gives i = 33, which is
            // column 1, row 2, so x = cell and y = 2 * h.
            int x = i % perRow * cell;
            int y = i / perRow * h;
            for (int s = 0; s < 3; s++) {
                g.setColor(styles[s]);
                // Style s draws into copy s, shifted down by s * rows * h, and the baseline sits
                // at the cell top plus the ascent.
                g.drawString(String.valueOf((char) c), x, y + s * rows * h + fm.getAscent());
            }
            // Each module record is a zero, the width, the height, then x and y inside the white
            // copy only. The grey and gold glyphs are at the same x and y + rows * h. The width is
            // capped at the cell so it never reaches into the next cell.
            out.write(new byte[] {0, (byte) Math.min(cell, fm.charWidth(c)), (byte) h});
            out.writeShort(x);
            out.writeShort(y);
        }
        g.dispose();
        // The sheet bytes go to r<sheetId> and the drawn glyphs, as a PNG, to r<sheetId + 1>.
        write("r" + sheetId, b.toByteArray());
        write("r" + (sheetId + 1), png(img));
    }

    /**
     * ImageIO encodes the image into memory, and the PNG bytes are returned for writing as a file.
     */
    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /**
     * This makes an opaque RGB image filled with one colour and encodes it as PNG; every
     * placeholder picture uses it.
     */
    static byte[] blank(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    /** A ball: a disc of its colour, with a white band for the stripes (9-15). */
    static byte[] ball(int rgb, boolean stripe) throws IOException {
        // The ARGB type leaves the corners outside the disc transparent.
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillOval(0, 0, 8, 8);
        if (stripe) {
            g.setColor(Color.WHITE);
            // The stripe bands cover the top and bottom two rows, inset one pixel on each side,
            // and are painted over the disc.
            g.fillRect(1, 0, 6, 2);
            g.fillRect(1, 6, 6, 2);
        }
        g.dispose();
        return png(img);
    }

    /** A type-0 MIDI file playing the notes one after another. */
    static byte[] midi(int... notes) {
        // Each note is eight bytes: delta 0 and note-on at velocity 90, then delta 48 and
        // note-off. With the header's 96 ticks a quarter, each note lasts an eighth.
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 90, 48, (byte) 0x80, (byte) note, 0}, 0, 8);
        }
        // The end-of-track meta event must close the track.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The header chunk has length 6, format 0, one track and division 96, followed by the
        // track chunk header. The track length is stored in its last byte only, so a track must
        // stay under 256 bytes: 8 * notes + 4, e.g. 36 for four notes.
        byte[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.size()};
        b.write(head, 0, head.length);
        b.write(track.toByteArray(), 0, track.size());
        return b.toByteArray();
    }
}
