/*
 * Carries only the file to record into; CameraX's builder also offers size, duration and location
 * settings.
 */
package androidx.camera.video;

import java.io.File;

/** Stand-in for CameraX's file output (stubs/, see ProcessCameraProvider). */
public final class FileOutputOptions {
    final File berkas;

    private FileOutputOptions(File berkas) { this.berkas = berkas; }

    public static final class Builder {
        private final File berkas;

        public Builder(File file) { berkas = file; }

        public FileOutputOptions build() { return new FileOutputOptions(berkas); }
    }
}
