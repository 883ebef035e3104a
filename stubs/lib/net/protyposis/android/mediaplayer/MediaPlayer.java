// Stand-in for MediaPlayer-Extended (net.protyposis.android.mediaplayer), which no registry
// serves. It is a renderer, so this is a plain stand-in that decodes and draws nothing: it reads
// the data source when prepared (the length comes from an MP4 file's movie header, else 0),
// "plays" to the end on a timer at the set speed, and reports prepared, error and completion
// to its listeners on the thread that created it.
package net.protyposis.android.mediaplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Imitates the player's calls without decoding or drawing anything, unlike the library, which
 * renders video to the given surface. prepare reads the whole source into memory and takes its
 * length from the MP4 movie header, start schedules a completion callback after the remaining time
 * divided by the speed, and the position is computed from the uptime clock since start. Listener
 * callbacks run on the handler of the creating thread's looper, or the main looper when that
 * thread has none.
 */
public class MediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    private static final int MEDIA_ERROR_UNKNOWN = 1;

    private final Handler handler;
    private Context context;
    private Uri uri;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;

    private boolean prepared;
    private boolean playing;
    private int durationMs;
    private int positionMs;
    private long startedAt;
    private float speed = 1f;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            playing = false;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(MediaPlayer.this);
            }
        }
    };

    public MediaPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("no data source");
        }
        this.context = context;
        this.uri = uri;
    }

    /** Takes the surface a clip would be drawn on; this stand-in draws nothing. */
    public void setSurface(Surface surface) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** Reads the source; throws when it cannot be read. */
    public void prepare() throws IOException {
        if (uri == null) {
            throw new IllegalStateException("no data source");
        }
        durationMs = mp4DurationMs(read());
        positionMs = 0;
        prepared = true;
        if (onPreparedListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (prepared && onPreparedListener != null) {
                        onPreparedListener.onPrepared(MediaPlayer.this);
                    }
                }
            });
        }
    }

    /** Prepares on the player's thread; a source that cannot be read reports an error. */
    public void prepareAsync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    prepare();
                } catch (IOException e) {
                    if (onErrorListener != null) {
                        onErrorListener.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            }
        });
    }

    public void start() {
        if (!prepared) {
            throw new IllegalStateException("not prepared");
        }
        if (playing) {
            return;
        }
        if (positionMs >= durationMs) {
            positionMs = durationMs;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    public void pause() {
        if (!prepared) {
            throw new IllegalStateException("not prepared");
        }
        if (playing) {
            positionMs = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(completion);
        }
    }

    public void seekTo(int msec) {
        if (!prepared) {
            throw new IllegalStateException("not prepared");
        }
        positionMs = Math.max(0, Math.min(msec, durationMs));
        if (playing) {
            startedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
    }

    public void setPlaybackSpeed(float speed) {
        if (speed <= 0) {
            throw new IllegalArgumentException("speed must be positive");
        }
        if (playing) {
            positionMs = getCurrentPosition();
            startedAt = SystemClock.uptimeMillis();
        }
        this.speed = speed;
        if (playing) {
            scheduleCompletion();
        }
    }

    public int getCurrentPosition() {
        if (!playing) {
            return positionMs;
        }
        long elapsed = (long) ((SystemClock.uptimeMillis() - startedAt) * speed);
        return (int) Math.min(durationMs, positionMs + elapsed);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        prepared = false;
        playing = false;
        uri = null;
        context = null;
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        // Example: a 10000 ms length, position 4000 and speed 2 post completion after 3000 ms.
        handler.postDelayed(completion, (long) ((durationMs - positionMs) / speed));
    }

    private byte[] read() throws IOException {
        InputStream in = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Length from the movie header ("mvhd") box of an MP4 file; 0 when there is none. */
    static int mp4DurationMs(byte[] data) {
        for (int i = 4; i + 28 <= data.length; i++) {
            if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                int version = data[i + 4];
                long timescale;
                long duration;
                if (version == 1) {
                    if (i + 36 > data.length) {
                        return 0;
                    }
                    timescale = uint32(data, i + 24);
                    duration = (uint32(data, i + 28) << 32) | uint32(data, i + 32);
                } else {
                    timescale = uint32(data, i + 16);
                    duration = uint32(data, i + 20);
                }
                // Version 0 example: timescale 600 and duration 3000 give 3000 * 1000 / 600 = 5000
                // ms.
                return timescale > 0 ? (int) (duration * 1000 / timescale) : 0;
            }
        }
        return 0;
    }

    private static long uint32(byte[] b, int at) {
        return ((b[at] & 0xFFL) << 24) | ((b[at + 1] & 0xFFL) << 16) | ((b[at + 2] & 0xFFL) << 8) | (b[at + 3] & 0xFFL);
    }
}
