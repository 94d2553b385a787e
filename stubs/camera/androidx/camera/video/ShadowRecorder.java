// Stand-in for CameraX's Recorder under Robolectric (part of the front-camera stand-in, see FakeFrontCamera.kt).
// Java, in Recorder's package: Recording.from, VideoRecordEvent.start/finalize, RecordingStats.of, AudioStats.of and
// OutputResults.of are Java package-private; PendingRecording's getters are Kotlin `internal` (public in bytecode).
package androidx.camera.video;

import android.net.Uri;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Recorder without encoder/muxer: start() writes a stub MP4 to the FileOutputOptions file, stop() sends Finalize. */
@Implements(value = Recorder.class, isInAndroidSdk = false)
public class ShadowRecorder {
    // ISO-BMFF 'ftyp' box + empty 'mdat' box: recognisable as MP4, not playable
    private static final byte[] STUB_MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't'};
    private record Active(PendingRecording pending, long startNanos) {}
    private final AtomicLong ids = new AtomicLong();
    private final Map<Recording, Active> active = new ConcurrentHashMap<>();

    @Implementation
    protected Recording start(PendingRecording pending) throws IOException {
        Recording recording = Recording.from(pending, ids.incrementAndGet());
        Files.write(file(pending).toPath(), STUB_MP4);
        active.put(recording, new Active(pending, System.nanoTime()));
        emit(pending, VideoRecordEvent.start(pending.getOutputOptions(), stats(0, 0)));
        return recording;
    }

    @Implementation
    protected void stop(Recording recording, int error, Throwable cause) {
        Active a = active.remove(recording);
        if (a == null) return;
        File file = file(a.pending());
        OutputOptions options = a.pending().getOutputOptions();
        RecordingStats stats = stats(System.nanoTime() - a.startNanos(), file.length());
        OutputResults results = OutputResults.of(Uri.fromFile(file));
        emit(a.pending(), error == VideoRecordEvent.Finalize.ERROR_NONE
                ? VideoRecordEvent.finalize(options, stats, results)
                : VideoRecordEvent.finalizeWithError(options, stats, results, error, cause));
    }

    private static File file(PendingRecording p) { return ((FileOutputOptions) p.getOutputOptions()).getFile(); }
    private static void emit(PendingRecording p, VideoRecordEvent e) { p.getListenerExecutor().execute(() -> p.getEventListener().accept(e)); }
    private static RecordingStats stats(long nanos, long bytes) {
        return RecordingStats.of(nanos, bytes, AudioStats.of(AudioStats.AUDIO_STATE_DISABLED, null, AudioStats.AUDIO_AMPLITUDE_NONE, 0));
    }
}
