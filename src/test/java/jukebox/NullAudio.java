package jukebox;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for a sound device (the test machines have none): a mixer whose output lines take
 * the samples at their real rate and drop them, so MIDI players can be created and started.
 */
public final class NullAudio extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Null audio", "tests", "output that drops samples", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException();
        }
        return (Mixer) Proxy.newProxyInstance(NullAudio.class.getClassLoader(), new Class<?>[] {Mixer.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] a) {
                switch (m.getName()) {
                    case "getMixerInfo":
                        return INFO;
                    case "getSourceLineInfo":
                        return new Line.Info[] {new DataLine.Info(SourceDataLine.class, null)};
                    case "isLineSupported":
                        return SourceDataLine.class.isAssignableFrom(((Line.Info) a[0]).getLineClass());
                    case "getLine":
                        return line();
                    case "getMaxLines":
                        return -1;
                    default:
                        return empty(m);
                }
            }
        });
    }

    static SourceDataLine line() {
        return (SourceDataLine) Proxy.newProxyInstance(NullAudio.class.getClassLoader(), new Class<?>[] {SourceDataLine.class}, new InvocationHandler() {
            AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
            boolean open, running;
            long frames;

            public Object invoke(Object proxy, Method m, Object[] a) throws InterruptedException {
                switch (m.getName()) {
                    case "open":
                        if (a != null && a.length > 0) {
                            format = (AudioFormat) a[0];
                        }
                        open = true;
                        return null;
                    case "close":
                        open = running = false;
                        return null;
                    case "start":
                    case "stop":
                        running = m.getName().equals("start");
                        return null;
                    case "write":
                        int n = (Integer) a[2] / format.getFrameSize();
                        frames += n;
                        Thread.sleep((long) (n * 1000 / format.getFrameRate()));
                        return a[2];
                    case "isOpen":
                        return open;
                    case "isRunning":
                    case "isActive":
                        return running;
                    case "getFormat":
                        return format;
                    case "getBufferSize":
                    case "available":
                        return 4096 * format.getFrameSize();
                    case "getFramePosition":
                        return (int) frames;
                    case "getLongFramePosition":
                        return frames;
                    case "getMicrosecondPosition":
                        return (long) (frames * 1000000L / format.getFrameRate());
                    case "getLineInfo":
                        return new DataLine.Info(SourceDataLine.class, format);
                    case "getControls":
                        return new Control[0];
                    case "getControl":
                        throw new IllegalArgumentException("no controls");
                    default:
                        return empty(m);
                }
            }
        });
    }

    static Object empty(Method m) {
        final Class<?> t = m.getReturnType();
        if (t == boolean.class) {
            return false;
        }
        if (t == int.class) {
            return 0;
        }
        if (t == long.class) {
            return 0L;
        }
        if (t == float.class) {
            return 0f;
        }
        if (t.isArray()) {
            return java.lang.reflect.Array.newInstance(t.getComponentType(), 0);
        }
        return null;
    }
}
