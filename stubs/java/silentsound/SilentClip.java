/*
 * Stand-in sound device (see SilentMixerProvider): a clip that keeps its data, plays silence in
 * real time from its position, loops as asked and sends START and STOP events, STOP also when it
 * reaches its end, as a sound card's clip does.
 */
package silentsound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

final class SilentClip implements Clip {
    /** Ends playback on time. */
    private static final Timer CLOCK = new Timer("silent clip clock", true);

    /** Line events go out on their own thread, as Java Sound sends them. */
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "silent clip events");
        thread.setDaemon(true);
        return thread;
    });

    private final Line.Info info;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    private AudioFormat format;
    private byte[] data;
    private int frames;
    private boolean open;
    private boolean running;
    private int position;
    private long startedAt;
    private int loopsLeft;
    private TimerTask end;

    SilentClip(Line.Info info) {
        this.info = info;
    }

    /**
     * A Clip on a sound card throws IllegalStateException when it is already open. This one
     * instead reopens over the old data, sets the position back to 0 and sends another OPEN event.
     */
    public synchronized void open(AudioFormat format, byte[] data, int offset, int length) {
        this.format = format;
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
        frames = length / Math.max(1, format.getFrameSize());
        position = 0;
        open = true;
        send(LineEvent.Type.OPEN);
    }

    public void open(AudioInputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        open(stream.getFormat(), bytes.toByteArray(), 0, bytes.size());
    }

    public void open() {
        open(new AudioFormat(8000, 8, 1, true, false), new byte[0], 0, 0);
    }

    public synchronized void close() {
        if (!open) {
            return;
        }
        halt(false);
        open = false;
        data = null;
        send(LineEvent.Type.CLOSE);
    }

    /** Plays once from the position to the end. */
    public synchronized void start() {
        if (!running) {
            loopsLeft = 0;
            begin();
        }
    }

    /** Plays from the position, then count more times from the start (-1: until stopped). */
    public synchronized void loop(int count) {
        loopsLeft = count;
        begin();
    }

    private void begin() {
        if (!open || running) {
            return;
        }
        if (position >= frames) {
            position = 0;
        }
        running = true;
        startedAt = System.currentTimeMillis();
        send(LineEvent.Type.START);
        schedule();
    }

    public synchronized void stop() {
        halt(true);
    }

    private void halt(boolean event) {
        if (!running) {
            return;
        }
        position = getFramePosition();
        running = false;
        end.cancel();
        if (event) {
            send(LineEvent.Type.STOP);
        }
    }

    /** Wakes up when the silence from the current position is over. */
    private void schedule() {
        long ms = millis(frames - position);
        end = new TimerTask() {
            public void run() {
                finished(this);
            }
        };
        CLOCK.schedule(end, Math.max(1, ms));
    }

    private synchronized void finished(TimerTask task) {
        if (task != end || !running) {
            return;
        }
        if (loopsLeft != 0) {
            if (loopsLeft > 0) {
                loopsLeft--;
            }
            position = 0;
            startedAt = System.currentTimeMillis();
            schedule();
            return;
        }
        running = false;
        position = frames;
        send(LineEvent.Type.STOP);
    }

    private long millis(long frameCount) {
        return (long) (frameCount * 1000L / format.getFrameRate());
    }

    private void send(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, position);
        EVENTS.execute(() -> {
            for (LineListener listener : listeners) {
                try {
                    listener.update(event);
                } catch (RuntimeException e) {
                    // a failing listener does not stop the others, as with Java Sound's own events
                }
            }
        });
    }

    public synchronized int getFramePosition() {
        if (!running) {
            return position;
        }
        long played = position + (long) ((System.currentTimeMillis() - startedAt) * format.getFrameRate() / 1000);
        return (int) Math.min(played, frames);
    }

    public long getLongFramePosition() {
        return getFramePosition();
    }

    public long getMicrosecondPosition() {
        return millis(getFramePosition()) * 1000;
    }

    public synchronized void setFramePosition(int frame) {
        position = Math.max(0, Math.min(frame, frames));
        startedAt = System.currentTimeMillis();
    }

    public void setMicrosecondPosition(long microseconds) {
        setFramePosition((int) (microseconds * format.getFrameRate() / 1000000));
    }

    /**
     * Loop points are ignored, so loop always repeats the whole clip from frame 0, where a real
     * Clip repeats only the frames between the points set here.
     */
    public void setLoopPoints(int start, int end) {
    }

    public int getFrameLength() {
        return frames;
    }

    public long getMicrosecondLength() {
        return millis(frames) * 1000;
    }

    public void drain() {
        while (isRunning() && loopsLeft == 0) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void flush() {
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return isRunning();
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return data == null ? 0 : data.length;
    }

    public int available() {
        return 0;
    }

    public float getLevel() {
        return 0;
    }

    public Line.Info getLineInfo() {
        return info;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /**
     * No gain or other controls are offered, so a caller asking getControl for volume gets
     * IllegalArgumentException. A sound card's clip usually offers such controls.
     */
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
        listeners.add(listener);
    }

    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }
}
