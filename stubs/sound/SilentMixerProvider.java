package sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN for the sound device, which these machines lack (Java Sound finds no audio line, so
 * MicroEmulator's MIDI players cannot open). Java Sound finds it through
 * META-INF/services/javax.sound.sampled.spi.MixerProvider. Its one mixer gives lines of 16-bit
 * signed little-endian PCM that discard the samples but keep time as a device would: a write
 * returns once its frames would have played, and the frame position counts them. Only what Java
 * Sound and its software synthesizer call does work; the rest answers as an empty line would.
 */
public final class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stand-in", "A sound device that plays nothing", "1.0") {
    };
    static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));
    private static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        }
        return MIXER;
    }

    /** What the mixer and its lines share as lines: no controls, and no events to listen to. */
    abstract static class PlainLine implements Line {
        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /** The mixer: a new line for each request, as many as are asked for. */
    static final class SilentMixer extends PlainLine implements Mixer {
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.matches(LINE);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("not supported: " + info);
            }
            return new SilentLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return false;
        }
    }

    /** A line that keeps time by the frames written to it and plays none of them. */
    static final class SilentLine extends PlainLine implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        private int bufferSize;
        private boolean open;
        private boolean running;
        /** Frames written, which are the frames played: a write returns once they would have. */
        private long position;
        /** When frame 0 would have played, in System.nanoTime. */
        private long base;

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : format.getFrameSize() * (int) format.getFrameRate() / 2;
            this.position = 0;
            this.open = true;
        }

        public void open(AudioFormat format) {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public void open() {
            open(format);
        }

        public int write(byte[] b, int off, int len) {
            int frames = len / format.getFrameSize();
            long due;
            synchronized (this) {
                position += frames;
                due = base + (long) (position * 1e9 / format.getFrameRate());
            }
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return frames * format.getFrameSize();
        }

        public synchronized void start() {
            base = System.nanoTime() - (long) (position * 1e9 / format.getFrameRate());
            running = true;
        }

        public void stop() {
            running = false;
        }

        public void close() {
            running = false;
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int available() {
            return bufferSize;
        }

        public synchronized int getFramePosition() {
            return (int) position;
        }

        public synchronized long getLongFramePosition() {
            return position;
        }

        public synchronized long getMicrosecondPosition() {
            return (long) (position * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public void drain() {
        }

        public void flush() {
        }

        public Line.Info getLineInfo() {
            return LINE;
        }
    }
}
