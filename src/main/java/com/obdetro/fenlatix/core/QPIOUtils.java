/*
 * Reads, names, locates and verifies local package files under a private root directory, and keeps
 * an in-memory resource index in step with them. A package file is a short header, a little-endian
 * length, a JSON description and then the file bodies. parsePackage turns that layout into a
 * Package and can record where each body lies in the file. File names join a project id and an
 * encoded MD5 with a separator, so the value to verify against travels with the file, and
 * verifyMd5 decrypts it and compares it with the computed digest. resolveDependencies walks
 * dependency requirements across installed and candidate packages, and one lazily started
 * background handler thread takes posted tasks.
 */
package com.obdetro.fenlatix.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;

import com.zalneto.porscheutil.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obdetro.fenlatix.core.model.DepPackage;
import com.obdetro.fenlatix.core.model.Package;
import com.obdetro.fenlatix.core.model.Resource;
import com.obdetro.fenlatix.core.model.Rnx;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.uelog.WmonitorReporter;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.JsonMapperHolder;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public class QPIOUtils {
    public static final String TAG = "IOUtils";
    /**
     * Joins the project id and the encoded MD5 in file names; splitName needs exactly one
     * occurrence, so a project id that contains it makes the name invalid.
     */
    public static final String SEPARATOR = "_-_";
    public static final String DIR_NAME = "fenlatix";

    /**
     * Values of Package.isSecurity that checkMd5 uses to cache a verification result; 0 means not
     * yet checked.
     */
    static final int STATE_UNCHECKED = 0;
    static final int STATE_PASSED = 1;
    static final int STATE_FAILED = 2;

    /**
     * Select which report key getFailureMessageKey hands to verifyMd5 when a digest does not
     * match.
     */
    static final int TYPE_PACKAGE_FILE = 1;
    static final int TYPE_PATCH = 2;
    static final int TYPE_FULL = 3;

    public static final String PATCH_DOWNLOADING_DIR = "/PatchDownloading";
    public static final String QP_DOWNLOADING_DIR = "/QPDownloading";
    public static final String DOWNLOADED_DIR = "/Downloaded";
    public static final String PREPARED_DIR = "/Prepared";
    public static final String EMPTY = "";

    /**
     * Resolved once, at class initialization, so the application context must be available before
     * QPIOUtils is first used; Context.getDir creates the private directory if needed.
     */
    public static final File ROOT_DIR = ApplicationUtil.getContext().getDir(DIR_NAME, Context.MODE_PRIVATE);

    /**
     * Volatile so that the unlocked fast path in getHandler sees a fully constructed Handler
     * published by another thread.
     */
    private static volatile Handler handler = null;

    /**
     * JSON header of a package file as read by Jackson; unknown keys are ignored, and the key
     * hybridid fills projectID.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PackageInfo {
        public List<RawFileInfo> files;
        @JsonProperty("hybridid")
        public String projectID;
        public int version;
        public List<DepPackage> depPackages;
        public String channel;
        public Rnx rnx;

        /**
         * sl holds "offset,length" for one body, with the offset counted from the end of the JSON
         * header; FileCleaner.getNameFromUrl reduces url to the resource key.
         */
        public static class RawFileInfo {
            public String sl;
            public String url;
            public String md5;
        }
    }

    /**
     * packageId is the package being resolved and projectId the dependency that failed, if any;
     * resolveDependencies itself returns CODE_OK, CODE_ERROR or CODE_NOT_DEPENDED, a
     * PackageChecker may return any code, and every non-OK code stops resolution.
     */
    public static class CheckResult {
        public static final int CODE_OK = 0;
        public static final int CODE_ERROR = 1;
        public static final int CODE_RESERVED_2 = 2;
        public static final int CODE_NOT_DEPENDED = 3;
        public static final int CODE_RESERVED_4 = 4;
        public static final int CODE_RESERVED_5 = 5;

        public String packageId;
        public String projectId;
        public int code;
        public String message;

        public CheckResult(String packageId, String projectId, int code, String message) {
            this.packageId = packageId;
            this.projectId = projectId;
            this.code = code;
            this.message = message;
        }
    }

    /*
    file : Source
    filePath : 磁盘路径
    */
    public static Package parsePackage(Source file, String filePath, Map<String, Resource> map, String hybrdidWithMD5) {
        // Reads from the given Source when there is one, otherwise opens filePath; with both null
        // the method logs and returns null, and hybrdidWithMD5 is used only in log messages.
        BufferedSource source = null;
        try {
            if (file != null) {
                source = Okio.buffer(file);
            } else if (filePath != null) {
                source = Okio.buffer(Okio.source(new File(filePath)));
            }
            // The first two bytes must equal the expected marker, otherwise the input is rejected
            // before the length is read.
            if (source == null || !source.readString(2, Charset.forName("UTF-8")).equals("")) {
                QpLog.logError(TAG, "Not a valid qp file: " + (hybrdidWithMD5 == null ? "null" : hybrdidWithMD5));
                return null;
            }
            // A 4-byte little-endian int giving the size of the JSON header in bytes.
            int contentLen = source.readIntLe();
            String packageString = source.readString(contentLen, Charset.forName("UTF-8"));
            // 2-byte header + 4-byte length + JSON header
            int offset = 6 + contentLen;

            PackageInfo packageInfo = JsonMapperHolder.getMapper().readValue(packageString, PackageInfo.class);
            // Dependency ids get the _android suffix before the Package is built, so the returned
            // dependency list already carries it.
            appendAndroidToDeps(packageInfo);
            // Resources are indexed only when parsing a file on disk, because each Resource
            // records filePath next to its offset and length; a Source-only parse, such as an
            // asset, indexes nothing.
            if (map != null && filePath != null) {
                StringBuilder repeatInfo = new StringBuilder();

                for (PackageInfo.RawFileInfo fileInfo : packageInfo.files) {
                    String[] sl = fileInfo.sl.split(",");
                    // Offsets become absolute within the file: with a 100-byte JSON header, offset
                    // is 106, and sl "10,20" gives contentOffset 116 and length 20.
                    int contentOffset = offset + Integer.parseInt(sl[0]);
                    int length = Integer.parseInt(sl[1]);
                    String fileName = FileCleaner.getNameFromUrl(fileInfo.url);

                    // Map.put keeps the later entry when two bodies resolve to the same name,
                    // whether within this file or against a package already in the map; the
                    // displaced entry is reported below.
                    Resource repeat = map.put(fileName, new Resource(fileName, fileInfo.md5, contentOffset, length, filePath, packageInfo.projectID));
                    if (repeat != null) {
                        repeatInfo.append("\n").append(repeat.hybridID).append(" -> ").append(packageInfo.projectID).append(" url=").append(repeat.url);
                    }
                }
                if (repeatInfo.length() > 0) {
                    QpLog.logError(TAG, "Resource Repeat" + repeatInfo.toString());
                }
            }
            // Only projectID, version, dependencies and rnx come from the header; callers such as
            // parseLocalPackage and loadAssetPackage set md5 afterwards.
            return new Package(
                    packageInfo.projectID,
                    packageInfo.version,
                    false,
                    null,
                    -1,
                    -1,
                    null,
                    null,
                    0,
                    QPIOUtils.EMPTY,
                    false,
                    packageInfo.depPackages,
                    packageInfo.rnx);
        } catch (Exception e) {
            // Any exception, such as EOF on a truncated file, malformed JSON or a non-numeric sl
            // value, is logged, and the method falls through to return null.
            QpLog.logError(TAG, String.format("%s while scan package file %s. e message: %s", e.getClass().getName(), hybrdidWithMD5 != null ? hybrdidWithMD5 : "null", e.getMessage()));
        } finally {
            // Closing the buffered source also closes the Source passed in or the file opened
            // here; close errors are ignored.
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Returns the MD5 part of a name built by buildFileName, with '/' restored, or null if the
     * name does not split into exactly two parts.
     */
    public static String getMd5FromName(String fileName) {
        String[] names = splitName(fileName);
        if (names == null) {
            return null;
        }
        return names[1];
    }

    //加载assets中的包
    public static Package loadAssetPackage(String srcName, String destName) {
        // The asset is parsed without a resource map, so none of its resources are indexed;
        // destName appears only in log messages.
        AssetManager manager = FileCleaner.getAssetManager();
        BufferedSource source = null;
        try {
            Package ret = parsePackage(Okio.source(manager.open(srcName)), null, null, destName);
            if (ret == null) {
                return null;
            }
            // A companion asset supplies md5, read as its whole text; the first asset stream was
            // already closed inside parsePackage.
            source = Okio.buffer(Okio.source(manager.open(srcName + "")));
            ret.md5 = source.readString(Charset.forName("UTF-8"));
            return ret;
        } catch (Exception e) {
            // A missing asset or a failed read returns null rather than throwing.
            QpLog.logError(TAG, "Error while loading asset:" + ThrowableFormatter.formatThrowable(e));
            return null;
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static boolean isValidName(String fileName) {
        String[] names = splitName(fileName);
        return names != null;
    }

    /**
     * Example: "shop_-_ab_cd" splits into "shop" and "ab/cd". A name without the separator, with
     * it twice, or ending right after it (String.split drops the trailing empty part) yields null.
     */
    public static String[] splitName(String fileName) {
        if (fileName == null) return null;
        String[] info = fileName.split(SEPARATOR);
        if (info.length != 2) return null;
        info[1] = info[1].replaceAll("_", "/"); // restore the '/' that buildFileName replaced with '_'
        return info;
    }

    //查找下载完成的文件
    public static File findDownloadedFile(final String prefix, String baseDir) {
        // Returns a file only when exactly one entry in ROOT_DIR/baseDir starts with prefix; no
        // match, several matches, or a missing or unreadable directory all give null.
        File dir = new File(ROOT_DIR, baseDir);
        if (!dir.isDirectory()) {
            return null;
        }
        File[] oldFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().startsWith(prefix);
            }
        });
        if (oldFiles != null && oldFiles.length == 1) {
            return oldFiles[0];
        }
        return null;
    }

    /**
     * An empty baseDir means the file sits directly in ROOT_DIR; a null package or baseDir, or no
     * regular file at the built path, returns false without deleting anything.
     */
    public static boolean deletePackageFile(Package p, String baseDir) {
        if (p == null || baseDir == null) return false;
        String fileName = buildFileName(p.packageId, p.md5);
        if (!TextUtils.isEmpty(baseDir)) {
            fileName = baseDir + "/" + fileName;
        }
        File f = new File(ROOT_DIR, fileName);
        if (!f.isFile()) {
            return false;
        }
        boolean result = f.delete();
        QpLog.logInfo(TAG, "remove file : " + fileName + " result: " + result);
        return result;
    }

    public static String getProjectIdFromName(String fileName) {
        String[] names = splitName(fileName);
        if (names == null) {
            return null;
        }
        return names[0];
    }

    public static File getPackageFile(Package p, String baseDir) {
        return getPackageFileInDir(p.packageId, p.md5, baseDir);
    }

    /**
     * Calling this starts the handler thread if it does not exist yet.
     */
    public static boolean isOnHandlerThread() {
        return Thread.currentThread() == getHandler().getLooper().getThread();
    }

    /**
     * Parses the file at its absolute path and takes md5 from the file's own name, which is null
     * if the name lacks the expected shape; fileName only labels log messages.
     */
    public static Package parseLocalPackage(File file, Map<String, Resource> map, String fileName) {
        Package p = parsePackage(null, file.getAbsolutePath(), map, fileName);
        if (p == null) return p;
        p.md5 = getMd5FromName(file.getName());
        return p;
    }

    /**
     * md5 is Base64 text (verifyMd5 decodes it) and may contain '/', which is replaced with '_' so
     * it can appear in a file name; md5 must be non-null. Example: ("shop", "ab/cd") gives
     * "shop_-_ab_cd".
     */
    public static String buildFileName(String projectId, String md5) {
        return projectId + SEPARATOR + md5.replaceAll("/", "_");
    }

    /**
     * Creates missing parent directories, then streams the whole asset into file, replacing its
     * contents; errors are logged rather than thrown, so a failed copy can leave a partial file.
     */
    public static void copyAsset(String name, File file) {
        BufferedSink sink = null;
        try {
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            InputStream input = FileCleaner.getAssetManager().open(name);
            sink = Okio.buffer(Okio.sink(file));
            sink.writeAll(Okio.source(input));
            sink.flush();
        } catch (Exception e) {
            QpLog.logError(TAG, "Error while copy asset:" + name + " error: " + ThrowableFormatter.formatThrowable(e));
        } finally {
            if (sink != null) {
                try {
                    sink.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Idempotent: "cart" becomes "cart_android", "cart_android" stays as it is, and null stays
     * null.
     */
    public static String appendAndroidSuffix(String projectId) {
        if (projectId == null) return null;
        if (projectId.endsWith("_android")) {
            return projectId;
        }
        return projectId + "_android";
    }

    /**
     * Rewrites each dependency's projectId in place; a null info or a null list does nothing.
     */
    public static void appendAndroidToDeps(PackageInfo packageInfo) {
        if (packageInfo == null) return;
        List<DepPackage> depPackages = packageInfo.depPackages;
        if (depPackages == null) return;
        for (DepPackage depPackage : depPackages) {
            depPackage.projectId = appendAndroidSuffix(depPackage.projectId);
        }
    }

    /**
     * Checks only that the file exists and that its name has the right shape; content and MD5 are
     * left to checkMd5 or checkMd5Decrypt.
     */
    public static boolean isValidPackageFile(File file) {
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return false;
        }
        if (!QPIOUtils.isValidName(file.getName())) {
            return false;
        }
        return true;
    }

    // the check result is cached in p.isSecurity
    public static boolean checkMd5(Package p, String baseDir) {
        // Only an unchecked package reads the file. A failure is cached too, so later calls return
        // false without rechecking until isSecurity is reset. Values outside the three states
        // return false and change nothing.
        switch (p.isSecurity) {
            case STATE_UNCHECKED:
                // The expected value is p.md5, the same encrypted MD5 that names the file in
                // baseDir.
                if (verifyMd5(getPackageFile(p, baseDir), p.md5, QPIOUtils.TYPE_PACKAGE_FILE)) {
                    QpLog.logInfo(TAG, String.format("Check %s's MD5: Success", p.packageId));
                    p.isSecurity = STATE_PASSED;
                    return true;
                } else {
                    QpLog.logDebug(TAG, String.format("Check %s's MD5: Failure", p.packageId));
                    p.isSecurity = STATE_FAILED;
                }
                break;
            case STATE_PASSED:
                QpLog.logInfo(TAG, String.format("Check %s's MD5: Already checked (Success)", p.packageId));
                return true;
            case STATE_FAILED:
                QpLog.logInfo(TAG, String.format("Check %s's MD5: Already checked (Failure)", p.packageId));
                return false;
            default:
                break;
        }
        return false;
    }

    // verifies a file against the encrypted MD5 carried in its name
    public static boolean checkMd5Decrypt(File file, int type) {
        // A name that does not split yields null, which fails the check without reading the file.
        String md5 = getMd5FromName(file.getName());
        if (md5 == null) {
            return false;
        }
        return verifyMd5(file, md5, type);
    }

    /**
     * fileMD5 is Base64 of an encrypted digest: it is decoded, decrypted by EncryptionUtil and
     * compared case-insensitively with the file's computed MD5 text. On a mismatch the error is
     * logged and reported under the key chosen by type, and the method returns false.
     */
    public static boolean verifyMd5(File file, String fileMD5, int type) {
        byte[] encrypt = Base64.decode(fileMD5, Base64.DEFAULT);
        byte[] decrypt = EncryptionUtil.md5Decrypt(encrypt);
        String encryptMD5 = new String(decrypt, Charset.forName("UTF-8"));
        String calculateMD5 = FileCleaner.getMd5(file);
        if (encryptMD5.equalsIgnoreCase(calculateMD5)) {
            return true;
        }
        String errorMessageKey = getFailureMessageKey(type);
        String errorMessage = String.format("Check MD5 fail!file=%s, encryptedMD5=%s, decryptedMD5=%s, file MD5=%s", file.getName(), fileMD5, encryptMD5, calculateMD5);
        QpLog.logError(TAG, errorMessage);
        WmonitorReporter.reportError("localpackage", errorMessageKey, errorMessage);
        return false;
    }

    /**
     * Creates the directory as a side effect even when the file itself does not exist; an empty or
     * null dirName means ROOT_DIR.
     */
    public static File getPackageFileInDir(String packageId, String md5, String dirName) {
        File dir;
        if (TextUtils.isEmpty(dirName)) {
            dir = QPIOUtils.ROOT_DIR;
        } else {
            dir = new File(QPIOUtils.ROOT_DIR, dirName);
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }
        File f = new File(dir, buildFileName(packageId, md5));
        return f;
    }

    // 判断依赖是否符合要求
    public static CheckResult resolveDependencies(
            Set<String> resolved,
            Package deps,
            Map<String, Package> depended,
            Map<String, Package> newDepended,
            PackageChecker callback
    ) {
        // Depth-first walk. Each package is marked in resolved before its checks, so a cycle, or a
        // package reached twice, returns CODE_OK "checked" at once; resolved must be a mutable set
        // shared across the whole walk.
        if (deps == null) {
            return new CheckResult(null, null, CheckResult.CODE_ERROR, "check null");
        }
        boolean needResolve = true;
        // Without candidate packages, an installed dependency that is missing or too old is an
        // error.
        if (newDepended == null) {
            needResolve = false;
        }

        String dplId = deps.packageId;

        if (resolved.contains(dplId)) {
            return new CheckResult(deps.packageId, null, CheckResult.CODE_OK, "checked");
        }

        resolved.add(dplId);

        // The callback vets the package itself first, then each installed dependency that is new
        // enough; the first non-OK result is returned unchanged.
        if (callback != null) {
            CheckResult result = callback.check(deps);
            if (result.code != CheckResult.CODE_OK) {
                return result;
            }
        }
        List<DepPackage> childDeps = deps.depPackages;
        if (childDeps == null) {
            return new CheckResult(deps.packageId, null, CheckResult.CODE_OK, "no dependencies");
        }
        for (DepPackage depPackage : childDeps) {
            Package p = depended.get(depPackage.projectId);
            // Example: a minVersion of 3 against installed version 2 falls through to the
            // candidate map, where a candidate of version 4 is resolved recursively, one of
            // version 2 gives CODE_NOT_DEPENDED, and none at all gives CODE_ERROR.
            if (p == null || p.version < depPackage.minVersion) {
                if (needResolve) {
                    Package np = newDepended.get(depPackage.projectId);
                    if (np == null) {
                        return new CheckResult(deps.packageId, depPackage.projectId, CheckResult.CODE_ERROR, "new null:" + depPackage.projectId);
                    }
                    if (np.version < depPackage.minVersion) {
                        return new CheckResult(deps.packageId, depPackage.projectId, CheckResult.CODE_NOT_DEPENDED, "not depend:" + depPackage.projectId);
                    }
                    // Only dependencies taken from newDepended are recursed into; the dependencies
                    // of an installed dependency are not walked here.
                    CheckResult result = resolveDependencies(resolved, np, depended, newDepended, callback);
                    if (result.code != CheckResult.CODE_OK) {
                        return result;
                    }
                    continue;
                } else {
                    return new CheckResult(deps.packageId, depPackage.projectId, CheckResult.CODE_ERROR, "old null:" + depPackage.projectId);
                }
            }
            if (callback != null) {
                CheckResult result = callback.check(p);
                if (result.code != CheckResult.CODE_OK) {
                    return result;
                }
            }
        }
        return new CheckResult(deps.packageId, null, CheckResult.CODE_OK, "");
    }

    public interface PackageChecker {
        CheckResult check(Package p);
    }

    /**
     * Tasks run in posting order on the single background thread that getHandler creates.
     */
    public static void postTask(Runnable runnable) {
        getHandler().post(runnable);
    }

    public static void postTaskDelayed(Runnable r, long delay) {
        getHandler().postDelayed(r, delay);
    }

    /**
     * Double-checked locking: the lock is taken only while no handler exists, and the thread named
     * after DIR_NAME is started before its Looper is read.
     */
    public static Handler getHandler() {
        if (handler != null) {
            return handler;
        }
        synchronized (QPIOUtils.class) {
            if (handler == null) {
                HandlerThread thread = new HandlerThread(DIR_NAME);
                thread.start();
                handler = new Handler(thread.getLooper());
            }
        }
        return handler;
    }

    /**
     * With replace, every global resource whose hybridID equals p.packageId is dropped before the
     * merge, so stale entries from the previous version neither linger nor show up as repeats, and
     * the previous package's file in ROOT_DIR is deleted.
     */
    static void cachePackage(Package p, Map<String, Resource> resources, boolean replace) {
        Map<String, Resource> map = FenlaTix.getInstance().resources;
        Package prePackage = FenlaTix.getInstance().packages.put(p.packageId, p);
        if (replace) {

            Iterator<Map.Entry<String, Resource>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Resource> entry = iterator.next();
                if (p.packageId.equals(entry.getValue().hybridID)) {
                    iterator.remove();
                }
            }

            // deletePackageFile also returns false when there was no previous package, so only a
            // false result for an existing package is logged.
            if (!deletePackageFile(prePackage, EMPTY)) {
                if (prePackage != null) {
                    QpLog.logError(TAG, "clean old failed: " + prePackage.packageId);
                }
            }
        }

        // On a key clash the incoming entry wins; the displaced resource's owner and url are
        // logged.
        StringBuilder repeatInfo = new StringBuilder();
        Iterator<Map.Entry<String, Resource>> iterator = resources.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Resource> entry = iterator.next();
            Resource repeat = map.put(entry.getKey(), entry.getValue());
            if (repeat != null) {
                repeatInfo.append("\n").append(repeat.hybridID).append(" -> ").append(p.packageId).append(" url=").append(repeat.url);
            }
        }
        if (repeatInfo.length() > 0) {
            QpLog.logError(TAG, "Resource Repeat By Hand" + repeatInfo.toString());
        }
    }

    /**
     * Type values other than the three constants leave the key empty.
     */
    public static String getFailureMessageKey(int type) {
        String key = "";
        switch (type) {
            case TYPE_PACKAGE_FILE:
                key = "localpackage_packagefile_md5checkfailed";
                break;
            case TYPE_PATCH:
                key = "localpackage_download_md5checkfailed_patch";
                break;
            case TYPE_FULL:
                key = "localpackage_download_md5checkfailed_full";
                break;
        }
        return key;
    }
}
