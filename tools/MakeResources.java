import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
 * Writes the game's placeholder resources into src/main/resources in the formats cGame reads:
 * sprites (.spr), texts (.txt, from tools/texts.txt), levels (.bkg, .frg), music (.mid) and the
 * ending image. Art is flat colour rectangles; the font is rendered once from an ordinary font.
 * Run from the repository root: java tools/MakeResources.java
 */
public class MakeResources {
    static final String OUT = "src/main/resources/";

    // Glyph codes 62..131 beside the digits and letters; '.' is 113, '/' 120 and the apostrophe 128,
    // as cGame's encodeText and numberPair use them. 0 marks a code with no glyph.
    static final char[] GLYPHS = new char[132];

    static {
        for (int k = 0; k < 10; k++) GLYPHS[k] = (char) ('0' + k);
        for (int k = 0; k < 26; k++) {
            GLYPHS[10 + k] = (char) ('A' + k);
            GLYPHS[36 + k] = (char) ('a' + k);
        }
        GLYPHS[113] = '.';
        GLYPHS[120] = '/';
        GLYPHS[128] = '\'';
        String rest = ",!?:;-()\"+%&*¿¡àáâäçèéêëìíîïñòóôöùúûüßąćęłńśźżÀÁÄÇÈÉÊÍÑÓÖÚÜĄĆĘŁŃŚŹŻ";
        int code = 62;
        for (char ch : rest.toCharArray()) {
            while (GLYPHS[code] != 0) code++;
            GLYPHS[code++] = ch;
        }
    }

    public static void main(String[] args) throws Exception {
        new File(OUT).mkdirs();
        font();
        logo();
        menu();
        menuItems();
        hud();
        player();
        intro();
        fade();
        ending();
        texts();
        for (int level = 0; level < 10; level++) level(level);
        music();
    }

    // ---------------------------------------------------------------- sprite sheets

    /** Frames packed in shelves onto one image; each frame is painted by its painter. */
    static final class Sheet {
        final List<int[]> frames = new ArrayList<>(); // x, y, w, h, transform, ox, oy
        final List<Painter> painters = new ArrayList<>();
        final int width;
        int shelfX, shelfY, shelfH;

        Sheet(int width) { this.width = width; }

        int add(int w, int h, int ox, int oy, Painter p) {
            if (shelfX + w > width) {
                shelfX = 0;
                shelfY += shelfH;
                shelfH = 0;
            }
            frames.add(new int[]{shelfX, shelfY, w, h, 0, ox, oy});
            painters.add(p);
            shelfX += w;
            shelfH = Math.max(shelfH, h);
            return frames.size() - 1;
        }

        int box(int w, int h, int ox, int oy, int rgb) { return add(w, h, ox, oy, flat(rgb, -1, null)); }

        int centred(int w, int h, int rgb) { return box(w, h, w / 2, h / 2, rgb); }

        void write(String name) throws IOException {
            BufferedImage img = new BufferedImage(width, Math.max(1, shelfY + shelfH), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            for (int k = 0; k < frames.size(); k++) {
                int[] f = frames.get(k);
                Graphics2D fg = (Graphics2D) g.create(f[0], f[1], f[2], f[3]);
                painters.get(k).paint(fg, f[2], f[3]);
                fg.dispose();
            }
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(frames.size() * 7);
            for (int[] f : frames) for (int v : f) out.writeShort(v);
            ImageIO.write(img, "png", out);
            Files.write(Paths.get(OUT + name), bytes.toByteArray());
        }
    }

    interface Painter {
        void paint(Graphics2D g, int w, int h);
    }

    /** A flat rectangle with an optional darker border and an optional centred label. */
    static Painter flat(int rgb, int border, String label) {
        return (g, w, h) -> {
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, w, h);
            if (border >= 0) {
                g.setColor(new Color(border));
                g.drawRect(0, 0, w - 1, h - 1);
            }
            if (label != null) {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, label.length() > 2 ? 8 : 10));
                FontMetrics fm = g.getFontMetrics();
                g.setColor(Color.WHITE);
                g.drawString(label, (w - fm.stringWidth(label)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
            }
        };
    }

    // ---------------------------------------------------------------- font (sprite 1, e.spr)

    static void font() throws IOException {
        Sheet s = new Sheet(512);
        Font large = new Font("DejaVu Sans", Font.BOLD, 10);
        Font small = new Font("DejaVu Sans", Font.PLAIN, 9);
        glyphs(s, large, 0xffffff);
        glyphs(s, large, 0xffe040); // the beat variant: same cells, warmer colour
        glyphs(s, small, 0xffffff);
        s.write("e.spr");
    }

    // 132 glyph cells, white or coloured with a dark outline so they read on any background.
    static void glyphs(Sheet s, Font font, int rgb) {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        for (int code = 0; code < 132; code++) {
            char ch = GLYPHS[code];
            int w = ch == 0 ? 3 : fm.charWidth(ch) + 2;
            int baseline = 1 + fm.getAscent() - (12 - fm.getHeight() < 0 ? fm.getHeight() - 11 : 0);
            s.add(w, 12, 0, 0, (g, cw, ch2) -> {
                if (ch == 0) return;
                g.setFont(font);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                String t = String.valueOf(ch);
                g.setColor(new Color(0x202020));
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++) g.drawString(t, 1 + dx, baseline + dy);
                g.setColor(new Color(rgb));
                g.drawString(t, 1, baseline);
            });
        }
    }

    // ---------------------------------------------------------------- logo, menu, HUD, player

    static void logo() throws IOException {
        Sheet s = new Sheet(128);
        s.add(100, 21, 50, 11, flat(0x9c0010, -1, null));
        s.add(100, 21, 50, 11, flat(0x9c0010, 0xffffff, "RHYTHM HOP"));
        s.add(100, 21, 50, 11, flat(0xc02030, 0xffffff, "RHYTHM HOP"));
        s.write("d.spr");
    }

    static void menu() throws IOException {
        Sheet s = new Sheet(208);
        s.add(160, 40, 80, 20, flat(0x2050c0, 0xffffff, "RHYTHM HOP"));        // 0 title
        s.add(160, 40, 80, 20, flat(0x3060e0, 0xffffff, "RHYTHM HOP"));        // 1 title on the beat
        s.add(16, 32, 0, 0, (g, w, h) -> {                                     // 2 background tile
            g.setColor(new Color(0x3a7a3a));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(0x448844));
            g.fillRect(0, 0, 8, 16);
            g.fillRect(8, 16, 8, 16);
        });
        s.box(120, 24, 60, 24, 0x6b4a2b);                                      // 3 bottom centre
        s.box(80, 12, 40, 36, 0x8b6a3b);                                       // 4 bottom centre, upper part
        s.box(40, 30, 0, 30, 0x2d5a2d);                                        // 5 bottom left
        s.box(40, 30, 40, 30, 0x2d5a2d);                                       // 6 bottom right
        s.box(48, 20, 0, 0, 0x1a3a6a);                                         // 7 top strip
        s.write("f.spr");
    }

    static void menuItems() throws IOException {
        Sheet s = new Sheet(256);
        s.add(28, 28, 14, 14, disc(0x305080));                                 // 0 ring disc
        s.add(28, 28, 14, 14, disc(0x4070b0));                                 // 1 ring disc on the beat
        s.add(8, 10, 4, 5, arrow(false, 0xffffff));                            // 2 left arrow
        s.add(8, 10, 4, 5, arrow(true, 0xffffff));                             // 3 right arrow
        s.add(8, 10, 4, 5, arrow(false, 0xffe040));                            // 4 left arrow on the beat
        s.add(8, 10, 4, 5, arrow(true, 0xffe040));                             // 5 right arrow on the beat
        // Icons 6..51 (labels from index 6 on); 24..27 are the soft keys, drawn at the bottom corners.
        String[] icons = {"DE", "EN", "FR", "PL", "IT", "ES", "SND", "OFF", "PLAY", "LVL", "OPT", "INFO", "EXIT",
                "NEW", "CONT", "BACK", "HI", "YES", null, null, null, null, "E", "N", "H", "LANG", "VIB", "OFF",
                "MORE", "BUY", "ABT", "HELP", "RST", "NO", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "GO",
                "MENU"};
        for (int k = 6; k < 52; k++) {
            if (k >= 24 && k <= 27) {
                boolean back = k >= 26;
                s.add(18, 14, 9, 7, flat((k & 1) == 0 ? 0x204020 : 0x306030, 0xffffff, back ? "<" : "OK"));
            } else {
                s.add(22, 16, 11, 8, flat(k >= 40 && k <= 50 ? 0x803060 : 0x1a2a50, -1, icons[k - 6]));
            }
        }
        s.write("g.spr");
    }

    static Painter disc(int rgb) {
        return (g, w, h) -> {
            g.setColor(new Color(rgb));
            g.fillOval(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.drawOval(0, 0, w - 1, h - 1);
        };
    }

    static Painter arrow(boolean right, int rgb) {
        return (g, w, h) -> {
            g.setColor(new Color(rgb));
            int[] xs = right ? new int[]{0, w, 0} : new int[]{w, 0, w};
            g.fillPolygon(xs, new int[]{0, h / 2, h}, 3);
        };
    }

    static void hud() throws IOException {
        Sheet s = new Sheet(256);
        s.box(32, 40, 8, 0, 0x802020);                                         // 0 top bar, off the beat
        s.box(32, 40, 8, 0, 0x203060);                                         // 1 top bar
        s.box(32, 40, 8, 0, 0x2a4080);                                         // 2 top bar on the beat
        s.add(52, 10, 52, 5, flat(0x40c040, 0xffffff, null));                 // 3 energy bar
        s.box(56, 14, 54, 7, 0xffe040);                                        // 4 energy bar glow
        s.box(48, 6, 2, 3, 0x303030);                                          // 5 the empty part, resized
        s.add(12, 12, 6, 6, flat(0xe0a040, 0xffffff, null));                  // 6 lives icon
        s.add(12, 12, 6, 6, flat(0xffc060, 0xffffff, null));                  // 7 lives icon on the beat
        s.add(12, 12, 6, 6, disc(0x404040));                                   // 8 combo dot, empty
        s.add(12, 12, 6, 6, disc(0x606060));                                   // 9
        s.add(12, 12, 6, 6, disc(0xe0c020));                                   // 10 combo dot, full
        s.add(12, 12, 6, 6, disc(0xffe040));                                   // 11
        s.add(60, 14, 30, 7, flat(0xc02080, 0xffffff, "x2"));                 // 12 combo bonus
        s.add(60, 14, 30, 7, flat(0xe040a0, 0xffffff, "x2"));                 // 13
        s.box(12, 12, 12, 12, 0x203060);                                       // 14 corner
        s.box(12, 12, 12, 12, 0x2a4080);                                       // 15
        s.write("h.spr");
    }

    static void player() throws IOException {
        Sheet s = new Sheet(128);
        for (int k = 0; k < 3; k++) s.add(16, 22, 8, 19 + 2 * (2 - k), flat(0xf0f0f0, 0x000000, null)); // 0..2 hop
        s.add(16, 22, 8, 19, flat(0xffffff, 0x000000, null));                 // 3 landed
        s.add(16, 22, 8, 19, flat(0xff3030, 0x000000, null));                 // 4 hit
        s.add(24, 8, 12, 22, flat(0xffe040, -1, null));                       // 5 action
        for (int k = 0; k < 4; k++) s.centred(8 + 4 * k, 8 + 4 * k, 0xffff80 - k * 0x2020); // 6..9 splash
        for (int k = 0; k < 4; k++) s.centred(6 + 3 * k, 6 + 3 * k, 0x80ff80 + k * 0x1000);  // 10..13 effect
        s.write("i.spr");
    }

    static void intro() throws IOException {
        Sheet s = new Sheet(256);
        int[][] parts = {{-60, -20, 120, 60, 0x6090d0}, {-60, 20, 120, 20, 0x40a040}, {-40, -4, 24, 24, 0xc08040},
                {-36, -12, 16, 8, 0xa04020}, {10, 0, 30, 20, 0xd0d0d0}, {16, 6, 8, 14, 0x804020},
                {30, -14, 8, 14, 0x206020}, {-10, 24, 20, 8, 0x4070c0}};
        for (int[] p : parts) s.box(p[2], p[3], -p[0], -p[1], p[4]);          // 0..7 picture
        s.box(16, 40, 0, 0, 0x3a6a2a);                                          // 8 ground
        s.centred(30, 12, 0xf0f0f0);                                            // 9 cloud
        s.box(30, 12, 13, 4, 0xa0a0b0);                                         // 10 cloud shadow
        s.centred(24, 10, 0xffffff);                                            // 11 cloud front
        s.write("j.spr");
    }

    static void fade() throws IOException {
        Sheet s = new Sheet(256);
        s.box(1, 1, 0, 0, 0x000000);                                            // 0
        for (int step = 1; step <= 3; step++) {                                 // 1..3 fade steps
            int alpha = 64 * step;
            s.add(2, 208, 0, 0, (g, w, h) -> {
                g.setColor(new Color(0, 0, 0, alpha));
                g.fillRect(0, 0, w, h);
            });
        }
        s.add(170, 2, 0, 0, (g, w, h) -> {                                      // 4 box background
            g.setColor(new Color(0x10, 0x20, 0x50, 200));
            g.fillRect(0, 0, w, h);
        });
        s.write("k.spr");
    }

    static void ending() throws IOException {
        BufferedImage img = new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x203070));
        g.fillRect(0, 0, 176, 208);
        g.setColor(new Color(0x3a7a3a));
        g.fillRect(0, 150, 176, 58);
        g.setColor(new Color(0xffe040));
        g.fillOval(118, 20, 36, 36);
        g.dispose();
        ImageIO.write(img, "png", new File(OUT + "o.png"));
    }

    // ---------------------------------------------------------------- texts (z y x w v u .txt)

    // tools/texts.txt holds a block per language, "= n name", then "id text" lines. In a text '|'
    // breaks the line, '#' the page and '_' is a space where no line may break.
    static void texts() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("tools/texts.txt"), StandardCharsets.UTF_8);
        String[][] texts = new String[6][88];
        int language = -1;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("//")) continue;
            if (line.startsWith("=")) {
                language = Integer.parseInt(line.substring(1).trim().split(" ")[0]);
                continue;
            }
            int space = line.indexOf(' ');
            int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            texts[language][id] = space < 0 ? "" : line.substring(space + 1);
        }
        for (int lang = 0; lang < 6; lang++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int id = 0; id < 88; id++) {
                String t = texts[lang][id];
                if (t == null) throw new IllegalStateException("language " + lang + " lacks text " + id);
                out.writeShort(t.length());
                for (char ch : t.toCharArray()) out.writeByte(encode(ch, lang, id));
            }
            Files.write(Paths.get(OUT + (char) (122 - lang) + ".txt"), bytes.toByteArray());
        }
    }

    static int encode(char ch, int lang, int id) {
        switch (ch) {
            case ' ': return 255;
            case '_': return 254;
            case '|': return 253;
            case '#': return 252;
            default:
                for (int code = 0; code < GLYPHS.length; code++) if (GLYPHS[code] == ch) return code;
                throw new IllegalStateException("no glyph for '" + ch + "' in language " + lang + " text " + id);
        }
    }

    // ---------------------------------------------------------------- levels (N.bkg, N.frg, N.spr)

    static final int GRASS = 0, WATER = 3, ROCK = 5; // tiles 0..2 grass, 3..4 water, 5..6 rock and tree
    // Object types, the same in every level: base frame, animation (frames | steps << 4), flags.
    static final int COIN = 0, GEM = 1, STAR = 2, PLATFORM = 3, HAZARD = 4, FLOWER = 5, CLOUD = 6, BUTTERFLY = 7,
            LEAF = 8, BUD = 9;
    static final int[][] TYPES = {
            {0, 0x24, 0x20 | 0x10 | 2 | 1},  // coin: 100 points, ping-pong loop, player's layer
            {4, 0x42, 0x40 | 0x10 | 2},      // gem: 500 points and energy, loop
            {6, 0x44, 0x60 | 0x10 | 4 | 2},  // star: 2500 points and full energy, follows the beat
            {10, 0x82, 0x80 | 2},            // platform over water, under the player
            {12, 0x42, 0xa0 | 0x10 | 4 | 2}, // hazard, follows the beat
            {14, 0x33, 0},                   // flower, under, plays once
            {17, 0x11, 0x18 | 2},            // cloud, over the player
            {18, 0x22, 0x10 | 2 | 1},        // butterfly
            {20, 0x32, 0x08 | 2},            // leaf, over
            {22, 0x11, 0x10},                // bud: turns into a coin when the player comes near
    };

    static void level(int n) throws IOException {
        java.util.Random random = new java.util.Random(1000 + n);
        int rows = 20 + 2 * n; // object rows of 32 px; the player climbs rows - 2 of them
        // The safe path: the player's column on each row, starting in column 2 on row rows - 3.
        int[] path = new int[rows + 1];
        java.util.Arrays.fill(path, 2);
        for (int k = rows - 4; k >= 0; k--) {
            int roll = random.nextInt(10);
            path[k] = Math.max(0, Math.min(4, path[k + 1] + (roll < 2 ? -1 : roll < 4 ? 1 : 0)));
        }
        boolean[] water = new boolean[rows];
        for (int k = rows - 6; k > 0; k--) water[k] = !water[k + 1] && random.nextInt(100) < 15 + 5 * n;
        byte[][] tiles = new byte[rows * 2][11];
        for (int k = 0; k < rows; k++) {
            for (int t = 0; t < 11; t++) {
                int tile = water[k] ? WATER + (t & 1) : GRASS + random.nextInt(3);
                if (!water[k] && (t == 0 || t == 10)) tile = ROCK + 1;
                if (!water[k] && (t & 1) == 1 && !near(path, k, t >> 1) && random.nextInt(100) < 12 + 3 * n) tile = ROCK;
                tiles[2 * k][t] = (byte) tile;
                tiles[2 * k + 1][t] = (byte) (tile == ROCK + 1 || water[k] ? tile : tile == ROCK ? ROCK : GRASS);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(rows * 2);
        out.writeByte(WATER);
        out.writeByte(ROCK);
        for (byte[] row : tiles) for (byte t : row) {
            out.writeByte(0);
            out.writeByte(t);
        }
        int tint = n * 0x0a0604;
        int[] tileColours = {0x4a9a3a, 0x3f8a32, 0x58a848, 0x2a60c0, 0x2050a8, 0x707070, 0x1a5a1a};
        BufferedImage strip = new BufferedImage(16 * tileColours.length, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = strip.createGraphics();
        for (int k = 0; k < tileColours.length; k++) {
            g.setColor(new Color((tileColours[k] + (k < WATER ? tint : 0)) & 0xffffff));
            g.fillRect(16 * k, 0, 16, 16);
        }
        g.dispose();
        ImageIO.write(strip, "png", out);
        Files.write(Paths.get(OUT + n + ".bkg"), bytes.toByteArray());

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeByte(TYPES.length);
        for (int[] type : TYPES) for (int v : type) out.writeByte(v);
        out.writeByte(BUD);
        out.writeByte(COIN);
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            List<Integer> objects = objects(n, difficulty, rows, path, water, new java.util.Random(n * 7 + difficulty));
            out.writeShort(objects.size());
            for (int object : objects) out.writeInt(object);
        }
        Files.write(Paths.get(OUT + n + ".frg"), bytes.toByteArray());
        objectSprites(n);
    }

    // Whether column c on row k is one the path uses or crosses around that row.
    static boolean near(int[] path, int k, int c) {
        return c == path[k] || c == path[k + 1] || k > 0 && c == path[k - 1];
    }

    static int object(int type, int row, int column, int movement, int phase) {
        return type << 26 | row << 16 | column << 13 | movement << 4 | phase;
    }

    // The objects of one difficulty, top row first.
    static List<Integer> objects(int n, int difficulty, int rows, int[] path, boolean[] water, java.util.Random random) {
        List<Integer> list = new ArrayList<>();
        int itemChance = Math.max(15, 70 - 5 * n - 15 * difficulty);
        int hazardChance = 10 + 3 * n + 8 * difficulty;
        int placed = 0;
        for (int k = rows - 4; k >= 0; k--) {
            int p = path[k];
            if (water[k]) {
                // Later levels and harder play get two platforms that swap columns every beat, so
                // one of them is always under the path's column.
                if (difficulty > 0 && n >= 2 && random.nextInt(2) == 0) {
                    int c = Math.min(p, 3);
                    list.add(object(PLATFORM, k, c, 1, 0));
                    list.add(object(PLATFORM, k, c + 1, 1, 1));
                } else {
                    list.add(object(PLATFORM, k, p, 0, 0));
                }
                continue;
            }
            // Items sit on the path where the player need not step sideways, so the action key is
            // free; the first four are one of each kind (coin, gem, star, bud), so every level can
            // give its bonus.
            if (p == path[k + 1] && k < rows - 5 && (placed < 4 && k > 2 || random.nextInt(100) < itemChance)) {
                int roll = random.nextInt(10);
                int type = placed < 4 ? new int[]{COIN, GEM, STAR, BUD}[placed] : roll < 3 ? GEM : roll < 5 ? BUD : COIN;
                placed++;
                list.add(object(type, k, p, 0, 0));
            }
            for (int c = 0; c < 5; c++) {
                if (near(path, k, c) || c == p) continue;
                int roll = random.nextInt(100);
                if (roll < hazardChance) {
                    boolean moving = n >= 3 && c < 4 && !near(path, k, c + 1) && random.nextInt(3) == 0;
                    list.add(object(HAZARD, k, c, moving ? 1 : 0, 0));
                } else if (roll < hazardChance + 15) {
                    list.add(object(FLOWER, k, c, 0, 0));
                }
            }
            // Scenery that moves: every movement kind appears, none of them collides.
            int roll = random.nextInt(100);
            if (roll < 6) list.add(object(CLOUD, k, random.nextInt(5), 3, 0));
            else if (roll < 12) list.add(object(LEAF, k, random.nextInt(4), 4, 0));
            else if (roll < 18) list.add(object(BUTTERFLY, k, random.nextInt(4), 5, 0));
            else if (roll < 24) list.add(object(LEAF, k, random.nextInt(5), 2, 0));
        }
        list.sort(java.util.Comparator.comparingInt(object -> object >> 16 & 0x3ff)); // top row first
        return list;
    }

    static void objectSprites(int n) throws IOException {
        Sheet s = new Sheet(128);
        for (int k = 0; k < 4; k++) s.add(12, 12, 6, 8, flat(0xffd020 + k * 0x0808, 0x806000, null)); // 0..3 coin
        for (int k = 0; k < 2; k++) s.add(12, 14, 6, 10, flat(0x20e0e0 - k * 0x2020, 0x006060, null)); // 4..5 gem
        for (int k = 0; k < 4; k++) s.add(14, 14, 7, 10, flat(0xe040e0 - k * 0x100010, 0x600060, null)); // 6..9 star
        for (int k = 0; k < 2; k++) s.add(28, 20, 14, 10, flat(0x8b5a2b + k * 0x080808 + n * 0x050000, 0x402000, null)); // 10..11
        for (int k = 0; k < 2; k++) s.add(20, 20, 10, 12, flat(0xd02020 + k * 0x202000, 0x400000, null)); // 12..13 hazard
        for (int k = 0; k < 3; k++) s.centred(6 + 2 * k, 6 + 2 * k, 0xf080c0);                            // 14..16 flower
        s.centred(40, 16, 0xf0f0f8);                                                                       // 17 cloud
        for (int k = 0; k < 2; k++) s.centred(10 - 4 * k, 8, 0xffa020);                                   // 18..19
        for (int k = 0; k < 2; k++) s.centred(8, 8 - 3 * k, 0xc0e040);                                    // 20..21 leaf
        s.box(10, 10, 5, 8, 0x206020);                                                                     // 22 bud
        s.write(n + ".spr");
    }

    // ---------------------------------------------------------------- music (n m l 0..9 .mid)

    static void music() throws Exception {
        // The menu tune; the clear and game-over jingles; level tunes at one beat a second, the
        // game's beat of 16 frames of 62 ms.
        tune("n", 500000, new int[]{60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65, 64, 67, 72, 67}, 0);
        tune("m", 300000, new int[]{60, 64, 67, 72, 76, 79, 84}, 0);
        tune("l", 400000, new int[]{67, 66, 65, 64, 60}, 0);
        for (int n = 0; n < 10; n++) {
            int[] notes = new int[8];
            for (int k = 0; k < 8; k++) notes[k] = 55 + n + new int[]{0, 4, 7, 4, 5, 9, 7, 2}[k];
            tune(String.valueOf(n), 992000, notes, 1);
        }
    }

    static void tune(String name, int microsPerBeat, int[] notes, int drum) throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new MetaMessage(0x51, new byte[]{(byte) (microsPerBeat >> 16),
                (byte) (microsPerBeat >> 8), (byte) microsPerBeat}, 3), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 11, 0), 0));
        for (int k = 0; k < notes.length; k++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[k], 90), k * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[k], 0), k * 4 + 3));
            if (drum != 0) {
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 9, 36, 100), k * 4));
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 9, 36, 0), k * 4 + 1));
            }
        }
        MidiSystem.write(sequence, 0, new File(OUT + name + ".mid"));
    }
}
