package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The racing game's resources: packs read by entry (a pack under GameScreen.resourcePath holds a
 * u16 entry count, then count + 1 u32 offsets from the end of that table, then the entries; numbers
 * are big-endian), strings by id, images, sounds played on channels, random numbers and a table
 * of 2048 steps of the circle with 4096 = 1.0: entry a is the cosine of a, entry 512 - a its sine,
 * as the road, the needle and the particles read it.
 */
final class ResourceLoader {
    static final short[] sinTable = new short[2048];
    /** Sound id playing on each channel, -1 when the channel is idle. */
    static int[] channelSounds = {-1};
    static boolean pendingFlush;
    private static byte[] pack;
    private static int[] offsets;
    private static int position;
    private static byte[][] texts;
    private static byte[][] sounds = new byte[0][];
    private static final Player[] players = new Player[1];
    private static final int[] volumes = {100};
    private static final long[] startTimes = new long[1];
    private static boolean silent;
    private static final Random random = new Random();

    static {
        for (int i = 0; i < 2048; i++) {
            sinTable[i] = (short) Math.floor(Math.cos(Math.PI * i / 1024) * 4096 + 0.5);
        }
    }

    private ResourceLoader() {
    }

    /** Reads the whole pack; a pack still open is simply replaced. */
    static void open(String name) throws Exception {
        InputStream in = GameScreen.class.getResourceAsStream(GameScreen.resourcePath + name);
        DataInputStream data = new DataInputStream(in);
        int count = data.readUnsignedShort();
        offsets = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            offsets[i] = data.readInt();
        }
        pack = new byte[offsets[count]];
        data.readFully(pack);
        data.close();
        position = 0;
    }

    static void close() {
        pack = null;
        offsets = null;
    }

    static void seek(int entry) {
        position = offsets[entry];
    }

    static InputStream openStream(int entry) {
        return new ByteArrayInputStream(pack, offsets[entry], offsets[entry + 1] - offsets[entry]);
    }

    static int readByte() {
        return pack[position++] & 0xFF;
    }

    static int readShort() {
        return readByte() << 8 | readByte();
    }

    static void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(pack, position, buffer, offset, length);
        position += length;
    }

    static void skip(int count) {
        position += count;
    }

    /** The lowest bits of value. */
    static int lowBits(int value, int bits) {
        return value & ((1 << bits) - 1);
    }

    /** Entry 0 of "/1" holds no settings in this build. */
    static void configure(int entry, int first, int last) {
    }

    /** Takes the string group's entry of the open "/3" pack; one language only. */
    static void loadStrings(int group, int language) {
        seek(group);
        texts = new byte[readShort()][];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = new byte[readShort()];
            readBytes(texts[i], 0, texts[i].length);
        }
    }

    static byte[] getText(int id) {
        if (texts == null || id < 0 || id >= texts.length) {
            return new byte[0];
        }
        return texts[id];
    }

    static void clearCache() {
        texts = null;
    }

    static Image loadImage(int entry) {
        return Image.createImage(pack, offsets[entry], offsets[entry + 1] - offsets[entry]);
    }

    static int random(int low, int high) {
        return high <= low ? low : low + random.nextInt(high - low);
    }

    /** Room for count sounds; every channel starts at the volume given. */
    static void initSounds(int count, int volume) {
        sounds = new byte[count][];
        volumes[0] = volume;
    }

    static void loadSound(int id) {
        sounds[id] = new byte[offsets[id + 1] - offsets[id]];
        System.arraycopy(pack, offsets[id], sounds[id], 0, sounds[id].length);
    }

    static void freeSound(int id) {
        sounds[id] = null;
    }

    static void freeSounds() {
        for (int ch = 0; ch < players.length; ch++) {
            stopSound(ch);
        }
        for (int id = 0; id < sounds.length; id++) {
            sounds[id] = null;
        }
    }

    /** Loops without end on the channel. */
    static void playSound(int id, int channel) {
        playSound(id, channel, -1);
    }

    /** Replaces what the channel plays; a count below 1 other than -1 plays once. */
    static void playSound(int id, int channel, int count) {
        stopSound(channel);
        if (sounds[id] == null || silent) {
            return;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
            player.realize();
            player.setLoopCount(count == -1 || count > 0 ? count : 1);
            players[channel] = player;
            channelSounds[channel] = id;
            setVolume(channel, volumes[channel]);
            player.start();
            startTimes[channel] = System.currentTimeMillis();
        } catch (Exception e) {
            stopSound(channel);
        }
    }

    /**
     * A started sound whose time has not moved after half a second means there is no sound device:
     * it is over, and no more sounds are started.
     */
    static boolean isPlaying(int channel) {
        Player player = players[channel];
        if (player != null && player.getState() == Player.STARTED && player.getMediaTime() == 0
                && System.currentTimeMillis() - startTimes[channel] >= 500) {
            silent = true;
            stopSound(channel);
        }
        return players[channel] != null && players[channel].getState() == Player.STARTED;
    }

    static void stopSound(int channel) {
        if (players[channel] != null) {
            players[channel].close();
            players[channel] = null;
        }
        channelSounds[channel] = -1;
    }

    /** Holds the channel's sound where it is. */
    static void pauseSound(int channel) throws Exception {
        if (players[channel] != null) {
            players[channel].stop();
        }
    }

    /** Goes on with a held sound. */
    static void resumeSound(int channel) throws Exception {
        if (players[channel] != null && players[channel].getState() != Player.STARTED) {
            players[channel].start();
        }
    }

    /** Sets the channel's volume, 0 to 100. */
    static void setVolume(int channel, int volume) {
        volumes[channel] = volume;
        if (players[channel] != null) {
            VolumeControl control = (VolumeControl) players[channel].getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }

    /** Nothing is buffered: the held sounds go on by resumeSound. */
    static void flushAll() {
    }
}
