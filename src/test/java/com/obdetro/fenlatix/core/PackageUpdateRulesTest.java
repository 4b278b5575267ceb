package com.obdetro.fenlatix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.shadows.ShadowEncryptionUtil;
import com.evsafen.sdk.utils.Md5Utils;
import com.obdetro.fenlatix.core.model.Package;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules the package download rests on: which versions are fetched, the MD5 check, retries. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageUpdateRulesTest {
    private static final String QP = "http://files.retail-test.example/qp/";
    private final PackageUpdateManager manager = PackageUpdateManager.getInstance();
    /**
     * Observer callbacks arrive on download threads while the test polls, so the list allows reads
     * during appends.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private List<String> server;

    @Before
    public void setUp() throws Exception {
        server = AppStart.serverLines();
        AppStart.sdk();
        manager.init(RuntimeEnvironment.getApplication(), new ArrayList<>(Collections.singletonList(new PackageUpdateObserver() {
            @Override
            public String getName() {
                return "test";
            }

            @Override
            public void onDownloadStart(Package p) {
                events.add("verified " + p.packageId);
            }

            @Override
            public void onDownloadFailed(Package p, String error) {
                events.add("failed " + p.packageId + ": " + error);
            }
        })), false);
    }

    /** Fetched: an unknown package, a higher version; not: the same version, a type the beta build doesn't take. */
    @Test
    public void onlyHigherVersionsOfAllowedTypesAreFetched() {
        Map<String, Package> local = new HashMap<>();
        // Installed: a, c and d, each at version 11.
        for (String id : new String[] {"a", "c", "d"}) local.put(id, pkg(id, 11, 0, null));
        // a12 higher, a11 same, b1 unknown, c12 of type 2, d12 of type 1; only types 0 and 1 are
        // taken.
        List<Package> offered = Arrays.asList(pkg("a", 12, 0, null), pkg("a", 11, 0, null), pkg("b", 1, 0, null),
                pkg("c", 12, 2, null), pkg("d", 12, 1, null));
        // filterNeededPackages is private and reached by reflection, so its name and parameter
        // types must stay as given.
        List<Package> fetched = ReflectionHelpers.callInstanceMethod(manager, "filterNeededPackages",
                ClassParameter.from(Map.class, local), ClassParameter.from(List.class, offered));
        StringBuilder ids = new StringBuilder();
        for (Package p : fetched) ids.append(p.packageId).append(p.version).append(' ');
        // The offered order is kept.
        assertEquals("a12 b1 d12 ", ids.toString());
    }

    /** A file whose MD5 differs from the one its name carries is dropped and fetched again in full; the verified copy is kept. */
    @Test
    public void md5MismatchDropsTheFileAndFetchesItAgain() throws Exception {
        // The published package file the test server serves, read relative to the working
        // directory.
        byte[] published = Files.readAllBytes(Paths.get("stubs/cn/com/everyphant/jumbo/backend/data/files.retail-test.example/qp/blibee-jumbo_android-12.qp"));
        File good = new File(RuntimeEnvironment.getApplication().getFilesDir(), "good");
        Files.write(good.toPath(), published);
        // The expected md5 field: the file's MD5 string through md5Encrypt, Base64 without line
        // breaks.
        String md5 = Base64.encodeToString(ShadowEncryptionUtil.md5Encrypt(Md5Utils.fileMd5(good).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        Package p = pkg("m_android", 12, 0, QP + "blibee-jumbo_android-12.qp");
        p.md5 = md5;
        // md5 is set first, so the path is the one the manager takes for this package.
        File corrupt = QPIOUtils.getPackageFile(p, QPIOUtils.QP_DOWNLOADING_DIR);
        Files.write(corrupt.toPath(), "corrupt".getBytes(StandardCharsets.UTF_8));

        // On mismatch the call returns false, deletes the file and fetches it again in the
        // background.
        assertFalse(manager.handleDownloadedFile(corrupt, p, false));
        assertFalse(corrupt.exists());
        await(() -> events.contains("verified m_android") && manager.getPreparedPackage("m_android") != null);
        // The prepared copy has the published length, so it was fetched in full, not appended to
        // the corrupt bytes.
        assertEquals(published.length, QPIOUtils.getPackageFile(p, QPIOUtils.PREPARED_DIR).length());
    }

    /** A download that fails is tried three times, then the package is reported failed. */
    @Test
    public void failedDownloadIsTriedThreeTimes() throws Exception {
        Package p = pkg("r_android", 1, 0, QP + "r_android-1.qp");
        // The URL answers 404, so every try fails.
        p.md5 = "x";
        manager.retryDownload(p, false, "test");
        // The failure message must match this text exactly.
        await(() -> events.contains("failed r_android: has been retried 3 times"));
        // Exactly three 404 GETs: there is no fourth try.
        assertEquals(3, server.stream().filter(l -> l.startsWith("server GET " + QP + "r_android-1.qp 404")).count());
    }

    private static Package pkg(String id, int version, int type, String url) {
        Package p = new Package();
        p.packageId = id;
        p.version = version;
        p.type = type;
        p.url = url;
        return p;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }
}
