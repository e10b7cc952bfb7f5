// Host platform stand-in: the temporary file cache; writes the file to a local folder and answers its path as the URL.
package kd.bos.cache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TempFileCache {
    /**
     * Ignores the timeout and returns a local path, not an expiring URL.
     */
    public String saveAsUrl(String name, byte[] data, int timeout) {
        try {
            Path dir = Paths.get("target", "files");
            Files.createDirectories(dir);
            Path file = dir.resolve(name).toAbsolutePath();
            Files.write(file, data);
            return file.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
