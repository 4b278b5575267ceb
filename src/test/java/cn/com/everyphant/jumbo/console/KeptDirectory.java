package cn.com.everyphant.jumbo.console;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.util.TempDirectory;

/**
 * Robolectric's temporary folder for the app's data, here one fixed folder that outlives the run:
 * the application's data dir, external files and caches stay between starts, as on a device.
 */
final class KeptDirectory extends TempDirectory {
    private final Path root;

    KeptDirectory(Path root) {
        // getBasePath is overridden below, so every folder comes from root and the name passed
        // here plays no part in where they go.
        super("unused");
        this.root = root;
    }

    @Override
    public Path getBasePath() {
        return root;
    }

    @Override
    public Path create(String name) {
        // Folders kept from an earlier run already exist, so create reuses them instead of
        // failing.
        return createIfNotExists(name);
    }

    @Override
    public Path createIfNotExists(String name) {
        try {
            return Files.createDirectories(root.resolve(name));
        } catch (IOException e) {
            // The overridden methods declare no IOException, so a failure to create the folder is
            // rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
