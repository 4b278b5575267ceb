package cn.com.everyphant.jumbo.console;

import cn.com.everyphant.jumbo.backend.BackendServer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/** The backend's data folder as a copy whose newest release of the beta app (pid 80217) a test gives. */
public final class ReleaseData {
    private ReleaseData() {}

    /** Before AppStart: the version check answers from this release (the JSON of versionCheck/80217.json). */
    public static void offer(String release) throws Exception {
        // A fresh copy on every call, so BackendServer.DATA itself is never written; backend.data
        // points the backend at the copy.
        Path data = Files.createTempDirectory("backend-data");
        try (Stream<Path> files = Files.walk(Paths.get(BackendServer.DATA))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(Paths.get(BackendServer.DATA).relativize(from).toString());
                // Files.walk visits a directory before its contents, so each file's folder exists
                // before the copy.
                if (Files.isDirectory(from)) Files.createDirectories(to); else Files.copy(from, to);
            }
        }
        // Replaces the copied versionCheck answer for pid 80217.
        Files.write(data.resolve("ms.retail-test.example/app/update/versionCheck/80217.json"), release.getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.data", data.toString());
    }

    /** A release of the app's own version that offers these offline packages ({"packageId","version","url"} objects). */
    public static void offerPackages(String packages) throws Exception {
        // Uses the same vid as the app, so only the offered packages differ from what is
        // installed.
        offer("{\"vid\":8010006,\"url\":\"http://files.retail-test.example/apk/jumbo.apk\",\"packages\":[" + packages + "]}");
    }

    /** The offline package of the main project that the data folder holds (version 12). */
    public static final String MAIN_PACKAGE = "{\"packageId\":\"blibee-jumbo_android\",\"version\":12,\"type\":0,"
            + "\"url\":\"http://files.retail-test.example/qp/blibee-jumbo_android-12.qp\"}";
}
