/*
 * Stores log records as binary files under the app's external files directory, in one randomly
 * named subdirectory per task name. The bookkeeping (directory names, file lists, ids, per-record
 * sizes, limits, sendable flags) lives in CRConfigStore, and changes are reported through
 * CRDataManager.taskListener. write, called from the writer thread, makes sure the directories
 * exist, applies the size-limit policy, picks the open last file or a new one, and appends one
 * record. Each record is a 4-byte big-endian id, a 4-byte big-endian length, then the data.
 * readLogs and readLogFile parse that framing back into an id-to-bytes map in file order.
 */
package com.evsafen.sdk.cutandroll;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.evsafen.sdk.utils.LogManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 用于管理文件的创建删除寻找
 */

@SuppressWarnings({"UnusedReturnValue", "UnnecessaryLocalVariable", "unused", "ResultOfMethodCallIgnored", "SameParameterValue"})
public class LogFileStore {
    private static final String TAG_CLASS = "com.evsafen.sdk.cutandroll.e";
    // id 4b +size 4b + data
    static final int SIZE_FIELD_LEN = 0b100;
    static final int ID_FIELD_LEN = 0b100;
    private static final int BUFFER_SIZE = 1024;
    private static final int BYTES_PER_MB = 1024 * BUFFER_SIZE;
    // BYTES_PER_MB is 1024 * 1024 = 1,048,576, so one record may be at most 10,485,760 bytes.
    private static final int MAX_LOG_BYTES = 10 * BYTES_PER_MB;
    private static LogFileStore instance;

    // This 50 MB per-directory limit is used when CRConfigStore holds no limit for the name.
    private static final int DEFAULT_DIR_LIMIT = 50 * BYTES_PER_MB;

    private static final int MAX_RETRIES = 3;

    static final long MAX_STORAGE_BYTES = 512 * BYTES_PER_MB;
    static final long BYTES_PER_MB_LONG = 1024 * BUFFER_SIZE;

    private WeakReference<Context> contextRef;
    private File baseDir;
    // A task name maps here only after its directory was confirmed or created, and write treats a
    // missing entry as not ready.
    private Map<String, File> dirMap;
    static final int RESULT_LIMIT_REACHED = 1;
    static final int RESULT_WRITTEN = 2;
    static final int RESULT_FAILED = 0;

    private LogFileStore(Context context) {
        // Only the application context is kept, through a weak reference that initBaseDir
        // dereferences without a null check.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        dirMap = new HashMap<>();
        initBaseDir();
    }

    public static LogFileStore getInstance(Context context) {
        if (instance == null) {
            synchronized (LogFileStore.class) {
                if (instance == null) {
                    instance = new LogFileStore(context);
                }
            }
        }
        return instance;
    }

    // Without a configured base name, random names are tried up to three times, and the last one
    // is used and reported through onDirCreated even if mkdir kept failing. A configured directory
    // that cannot be made is logged and reset in config, but baseDir keeps that path, so write
    // returns RESULT_FAILED until ensureDir succeeds.
    private void initBaseDir() {
        File filesDir = contextRef.get().getExternalFilesDir(null);
        String baseDirName = CRConfigStore.getInstance().getBaseDir();
        if (TextUtils.isEmpty(baseDirName)) {
            String baseDirKey;
            File defaultDir;
            int retries = 0;
            do {
                baseDirKey = randomFileName();
                defaultDir = new File(filesDir, baseDirKey);
            } while (!ensureDir(defaultDir) && ++retries < MAX_RETRIES);
            baseDir = defaultDir;
            CRDataManager.taskListener.onDirCreated(baseDirKey);
        } else {
            baseDir = new File(filesDir, baseDirName);
            if (!ensureDir(baseDir)) {
                CRErrorLogger.getInstance().logMessage("滚动跟目录创建失败，重新创建！");
                CRConfigStore.getInstance().resetBaseDir();
            }
        }
    }

    // Only picks a fresh file name inside the task's directory; the file itself appears on the
    // first write. The exists check matters because randomFileName repeats within the same
    // millisecond.
    private File createNewDir(String dirKey) {
        File dirFile = getDir(dirKey);
        int retries = 0;
        String fileKey;
        File file;
        do {
            fileKey = randomFileName();
            file = new File(dirFile, fileKey);
        } while (file.exists() && ++retries < MAX_RETRIES);
        CRDataManager.taskListener.onFileCreated(dirKey, fileKey);
        return file;
    }

    // Returns true once the directory's or the base directory's recorded size reaches its limit.
    // Separately, the first time either comes within 1 MB of its limit, it logs and sets the limit
    // flag. Example: limit 52,428,800 and size 51,900,000 give 51,900,000 + 1,048,576 ≥ limit, so
    // it warns and flags, yet returns false.
    private boolean checkDirLimit(String dirKey) {
        long currentSize = CRConfigStore.getInstance().getCurSize(dirKey);
        long dirLimit = CRConfigStore.getInstance().getLimitOrDefault(dirKey, DEFAULT_DIR_LIMIT);

        long currentBaseDirSize = CRConfigStore.getInstance().getCurSize(baseDir.getName());
        long baseDirLimit = CRConfigStore.getInstance().getLimit(baseDir.getName());
        if ((currentSize + (1 * BYTES_PER_MB) < dirLimit && currentBaseDirSize + (1 * BYTES_PER_MB) < baseDirLimit) || CRConfigStore.getInstance().isLimitFlagged(dirKey)) {
            if (currentSize + (1 * BYTES_PER_MB) < dirLimit && (1 * BYTES_PER_MB) + currentBaseDirSize < currentBaseDirSize && CRConfigStore.getInstance().isLimitFlagged(dirKey)) {
                CRErrorLogger.getInstance().logMessage("从还差1M到达设置的存储上限已恢复" + "dirSize:" + currentSize + ",dirLimit:" + dirLimit + ",baseDirSize" + currentBaseDirSize + ",baseDirLimit:" + baseDirLimit);
                CRConfigStore.getInstance().setLimitFlag(dirKey, true);
            }
        } else {
            CRErrorLogger.getInstance().logMessage("还差1M到达设置的存储上限" + "dirSize:" + currentSize + ",dirLimit:" + dirLimit + ",baseDirSize" + currentBaseDirSize + ",baseDirLimit:" + baseDirLimit);
            CRConfigStore.getInstance().setLimitFlag(dirKey, true);
        }
        return currentSize >= dirLimit || currentBaseDirSize >= baseDirLimit;
    }

    // Returns null when no file is listed for the name or the first listed file cannot be opened;
    // the caller owns and closes the stream.
    InputStream openFirstStream(String dirKey) {
        InputStream stream = null;
        String[] files = CRConfigStore.getInstance().getFileArray(dirKey);
        if (files.length == 0) return stream;
        File dirFile = getDir(dirKey);
        File file = new File(dirFile, files[0]);
        stream = openStream(file);
        return stream;
    }

    // Uses the directory name stored for the key, or else picks a random one (up to three tries)
    // and reports it with onFileAssigned. The result is cached in dirMap only if the directory
    // exists.
    File getOrCreateDir(String dirKey) {
        String value = CRConfigStore.getInstance().getValue(dirKey);
        File dirFile;
        if (TextUtils.isEmpty(value)) {
            String randomFileName;
            int retries = 0;
            do {
                randomFileName = randomFileName();
                dirFile = new File(baseDir, randomFileName);
            } while (!ensureDir(dirFile) && ++retries < MAX_RETRIES);
            CRDataManager.taskListener.onFileAssigned(dirKey, randomFileName);
        } else {
            dirFile = new File(baseDir, value);
        }
        if (ensureDir(dirFile)) dirMap.put(dirKey, dirFile);
        return dirFile;
    }

    public File getDir(String dirKey) {
        // A cached directory is returned without checking that it still exists on disk.
        if (dirMap.containsKey(dirKey)) {
            return dirMap.get(dirKey);
        } else {
            return getOrCreateDir(dirKey);
        }
    }

    // Merges the blocks of the first readNum listed files in order, clamping readNum to the list
    // length. A later file's block replaces an earlier block with the same id.
    Map<Integer, byte[]> readLogs(String dirKey, int readNum) {
        Map<Integer, byte[]> dataMap = new LinkedHashMap<>();
        String[] fileArr = CRConfigStore.getInstance().getFileArray(dirKey);
        if (fileArr.length == 0) return dataMap;
        if (fileArr.length < readNum) {
            readNum = fileArr.length;
            CRErrorLogger.getInstance().logMessage("read num > files num");
        }
        for (int i = 0; i < readNum; i++) {
            String fileName = fileArr[i];
            dataMap.putAll(readLogFile(dirKey, fileName));
        }
        return dataMap;
    }

    // On the first write for a name in this process, the directory is set up and RESULT_FAILED is
    // returned, so the task stays queued and is written on the next attempt.
    int write(CRWriteTask task) {
        if (!ensureDir(baseDir)) {
            return RESULT_FAILED;
        }
        if (!dirMap.containsKey(task.name)) {
            getOrCreateDir(task.name);
            return RESULT_FAILED;
        }
        if (!ensureDir(dirMap.get(task.name))) {
            return RESULT_FAILED;
        }

        String dirKey = task.name;

        // The stored id plus one becomes the id of a type 1 record. Under THROW_NEW it is also
        // saved even though nothing is written.
        int nextId = CRConfigStore.getInstance().getItemId(dirKey) + 1;

        // At the limit, THROW_NEW drops the incoming task; any other throw type deletes the first
        // listed file and then goes on writing.
        if (checkDirLimit(dirKey)) {
            CRHelper.UpperLimitThrowType throwType = CRConfigStore.getInstance().getThrowType(dirKey);
            if (throwType == CRHelper.UpperLimitThrowType.THROW_NEW) {
                CRConfigStore.getInstance().setItemId(dirKey, nextId);
                return RESULT_LIMIT_REACHED;
            }

            deleteFiles(dirKey, 1);
            CRErrorLogger.getInstance().logMessage("data upper limit throw old data");
        }

        String lastFileName = CRConfigStore.getInstance().getLastFile(dirKey);
        boolean lastFileCanSend = CRConfigStore.getInstance().isLastFileSendable(dirKey);

        int type = task.type;

        // type 3 only closes the current file
        if (type == 3) {
            CRConfigStore.getInstance().setCanSend(lastFileName, true);
            CRDataManager.taskListener.onFileBound(dirKey, lastFileName);
            return RESULT_WRITTEN;
        }

        File fileToWrite;
        // A new file is started when the last file was already marked sendable or none exists yet;
        // otherwise records keep appending to the last file.
        if (lastFileCanSend || TextUtils.isEmpty(lastFileName)) {
            // create a new
            fileToWrite = createNewDir(dirKey);
        } else {
            fileToWrite = new File(getDir(dirKey), lastFileName);
        }
        boolean isWritten;
        // task.data is read for every type, and its length is what onWriteSuccess reports even for
        // stream writes.
        int byteLen = task.data.length;
        switch (type) {
            // type 1 appends a byte entry with id and size header
            case 1:
                byte[] logAllBytes = buildHeader(nextId, task);
                // The record's size is stored under the file name and id before appending, and
                // readLogFile rejects any record whose framed length differs from it.
                CRConfigStore.getInstance().setIntValue(fileToWrite.getName(), nextId, byteLen);
                isWritten = appendEntry(fileToWrite, logAllBytes, task);
                break;
            default:
                isWritten = writeStreamEntry(fileToWrite, task);
                break;
        }

        if (isWritten) {
            CRDataManager.taskListener.onWriteSuccess(dirKey, fileToWrite.getName(), byteLen);
            return RESULT_WRITTEN;
        }
        CRErrorLogger.getInstance().logMessage("出现写入异常,重新写入时新建文件再写");
        // The last file is marked sendable, so the retried task starts a new file instead of
        // appending after a failed write.
        CRConfigStore.getInstance().setCanSend(lastFileName, true);
        return RESULT_FAILED;
    }

    private InputStream openStream(File file) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (IOException e) {
            CRErrorLogger.getInstance().logMessage("get file stream error.");
        }
        return inputStream;
    }

    // Writes the body after an 8-byte header at the end of the file, then fills in the id and total
    // length in that header. The total length is an int, so bodies must stay under 2 GB.
    private boolean writeStream(File file, CRWriteTask task) {
        boolean result = false;
        InputStream input = task.stream;
        RandomAccessFile raf = null;
        try {
            byte[] buffer = new byte[BUFFER_SIZE]; // 缓冲数组
            int len = 0;
            int byteNum = 0;// 总字节数
            // This id is computed from the store independently of write's nextId.
            int id = CRConfigStore.getInstance().getItemId(task.name) + 1;
            raf = new RandomAccessFile(file, "rw");
            long start = raf.length();
            while ((len = input.read(buffer)) != -1) {
                // Each chunk goes after the reserved 8 header bytes. Example: with a file length
                // of 100, the header occupies bytes 100–107 and the body starts at 108.
                raf.seek(start + LogFileStore.ID_FIELD_LEN + LogFileStore.SIZE_FIELD_LEN + byteNum);
                raf.write(buffer, 0, len);
                byteNum += len;
            }
            // The header is written last because the total length is known only after the stream
            // has been read to its end.
            raf.seek(start);
            raf.write(intToBytes(id));
            raf.seek(start + LogFileStore.ID_FIELD_LEN);
            raf.write(intToBytes(byteNum));
            CRConfigStore.getInstance().setIntValue(file.getName(), id, byteNum);
            result = true;
        } catch (IOException e) {
            CRErrorLogger.getInstance().logMessage(e.getMessage());
        } finally {
            closeAll(input, raf);
        }
        return result;
    }

    private boolean writeStreamEntry(File file, CRWriteTask task) {
        return writeStream(file, task);
    }

    private static String randomFileName() {
        // Seeding with the current millisecond makes two calls in the same millisecond return the
        // same name, which is why callers check for collisions and retry. The name is the Base64
        // (NO_WRAP) of the decimal time followed by one random int.
        Random random = new Random();
        long current = System.currentTimeMillis();
        random.setSeed(current);
        return Base64.encodeToString(("" + current + random.nextInt()).getBytes(),
                Base64.NO_WRAP);
    }

    private boolean ensureDir(File file) {
        // A regular file in the way is deleted first, and the result is true when the directory
        // already exists or mkdir creates it.
        if ((file.isFile() && !file.delete()) || !(file.exists() || file.mkdir())) return false;
        return true;
    }

    // Deletes the first fileNum listed files and does nothing if more are requested than listed.
    // Each file's size is read before deletion and reported with the delete result, and updating
    // the list is left to the listener.
    void deleteFiles(String dirKey, int fileNum) {
        String[] fileArr = CRConfigStore.getInstance().getFileArray(dirKey);
        if (fileNum > fileArr.length) {
            CRErrorLogger.getInstance().logMessage("删除文件长度超过可发送文件长度");
            return;
        }
        for (int i = 0; i < fileNum; i++) {
            String currentFileName = fileArr[i];
            File file = new File(getDir(dirKey), currentFileName);
            long size = file.length();
            boolean result = file.delete();
            CRDataManager.taskListener.onFileRemoved(dirKey, currentFileName, size, result);
        }
    }

    // For each record, the code reads the id, requires a nonzero stored size, then reads the
    // length and checks that it is at most 10 MB, equal to the stored size and positive. Only then
    // does it read the body. Any failed check reports onReadIssue and stops, keeping the blocks
    // already read.
    private Map<Integer, byte[]> readLogFile(String dirKey, String fileName) {
        Map<Integer, byte[]> blocks = new LinkedHashMap<>();
        File file = new File(getDir(dirKey), fileName);
        if (!file.exists()) {
            CRDataManager.taskListener.onReadIssue(dirKey, fileName, 0, "文件出现异常" + fileName);
            return blocks;
        }
        long fileLen = file.length();
        if (fileLen <= 0) {
            CRDataManager.taskListener.onReadIssue(dirKey, fileName, 0, "一个空的文件" + fileName + ",len:" + fileLen);
            return blocks;
        }
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            while (true) {
                try {
                    byte[] logIdBytes = new byte[0b100],
                            logSizeBytes = new byte[0b100];
                    int resultLen = source.read(logIdBytes);
                    if (resultLen <= 0) {
                        LogManager.logDebug(TAG_CLASS, "读取数据结束" + resultLen);
                        break;
                    }
                    int logId = bytesToInt(logIdBytes);
                    int spSize = CRConfigStore.getInstance().getIntValue(fileName, logId);
                    if (spSize == 0) {
                        CRDataManager.taskListener.onReadIssue(dirKey, fileName, 0, "读取数据: 异常,id:" + logId + ",log的size在sp中的值为0:文件名:" + fileName);
                        break;
                    }
                    if (source.read(logSizeBytes) <= 0) {
                        CRDataManager.taskListener.onReadIssue(dirKey, fileName, fileLen, "读取数据: 异常,id:" + logId + ",获取log大小时发生错误文件已经读完:fileName:" + fileName);
                        break;
                    }
                    int size = bytesToInt(logSizeBytes);
                    if (size > MAX_LOG_BYTES) {
                        CRDataManager.taskListener.onReadIssue(dirKey, fileName, fileLen, "一条长度大于10485760的log,文件名:" + fileName + ",logid:" + logId);
                        break;
                    }
                    if (spSize != size) {
                        CRDataManager.taskListener.onReadIssue(dirKey, fileName, fileLen, "文件中存储的size和sp中存储的size不一致" +
                                "spSize:" + spSize + ",size:" + size);
                        break;
                    }
                    if (size > 0) {
                        // readByteArray throws an EOFException on a truncated body, which the
                        // inner catch turns into a read issue and a stop.
                        byte[] logBytes = source.readByteArray(size);
                        blocks.put(logId, logBytes);
                    } else {
                        CRDataManager.taskListener.onReadIssue(dirKey, fileName, fileLen, "读取数据: 异常,id:" + logId + ",size:" + size + "," + "fileName" + fileName);
                        break;
                    }
                } catch (IOException e) {
                    CRDataManager.taskListener.onReadIssue(dirKey, fileName, fileLen, e.getMessage());
                    break;
                }
            }
        } catch (FileNotFoundException e1) {
            CRDataManager.taskListener.onReadIssue(dirKey, fileName, fileLen, e1.getMessage());
        } finally {
            closeAll(source);
        }
        return blocks;
    }

    private boolean appendEntry(File file, byte[] logAllBytes, CRWriteTask task) {
        return appendBytes(file, logAllBytes, task.data);
    }

    // The header and body go through one buffered appending sink and are flushed together; an
    // IOException is logged and returns false.
    private boolean appendBytes(File file, byte[] allBytes, byte[] data) {
        BufferedSink sink = null;
        boolean result;
        try {
            sink = Okio.buffer(Okio.appendingSink(file));
            sink.write(allBytes);
            sink.write(data);
            sink.flush();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
            CRErrorLogger.getInstance().logMessage(e.getMessage());
        } finally {
            closeAll(sink);
        }
        return result;
    }

    // Null entries are skipped, and exceptions thrown while closing are ignored.
    private static void closeAll(Closeable... closeable) {
        if (closeable == null) return;
        for (Closeable stream : closeable) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // Example: id 5 with 300 data bytes produces 00 00 00 05 00 00 01 2C.
    private byte[] buildHeader(int id, CRWriteTask task) {
        byte[] allBytes = new byte[(LogFileStore.ID_FIELD_LEN + LogFileStore.SIZE_FIELD_LEN)];
        byte[] idBytes = intToBytes(id);
        byte[] sizeBytes = intToBytes(task.data.length);
        System.arraycopy(idBytes, 0, allBytes, 0, LogFileStore.ID_FIELD_LEN);
        System.arraycopy(sizeBytes, 0, allBytes, LogFileStore.ID_FIELD_LEN, LogFileStore.SIZE_FIELD_LEN);
        return allBytes;
    }

    // Big-endian, most significant byte first, so 300 becomes {0, 0, 1, 44}.
    private static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (n >> (24 - i * 8) & 0xff);
        }
        return b;
    }

    private static int bytesToInt(byte[] b) {
        int value;
        // Masking each byte with 0xff stops sign extension, so byte 0x80 adds 128 instead of a
        // negative value.
        value = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) |
                ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        return value;
    }
}
