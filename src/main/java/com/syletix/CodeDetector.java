/*
 * Wraps a native 2D code decoder. An instance is initialised with frame size and optionally pixel
 * format, may get an ROI, config file or save path, then takes raw frames through distinguish,
 * whose String[][] result parseDecodedData turns into DecodeCodeInfo objects. Callers share the
 * lazy getInstance object or make their own with newInstance; both decode entry points lock on
 * CodeDetector.class, so calls through them never overlap. The image path downsamples a file,
 * copies its pixels and decodes them with a throwaway instance.
 */
package com.syletix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.soupdater.SoUpdateManager;
import com.zxing.ScanDowngradeConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CodeDetector {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * before construction is visible.
     */
    private static volatile CodeDetector mCodeDetector;
    private int mNativeCodeDetectorID = 0;
    /**
     * Values for the pixelType argument of the init methods.
     */
    public static final int PIXEL_TYPE_NV21 = 0x3132564E;
    public static final int PIXEL_TYPE_RGBA8 = 0x41424752;


    static {
        // Runs on first use of the class. The packaged decoder library is loaded only when
        // SoUpdateManager.loadSo returns false, and that fallback is logged to both LogManager and
        // UELogHelper.
        System.loadLibrary("opencv");
        if (!SoUpdateManager.loadSo(ApplicationUtil.getContext())) {
            System.loadLibrary("beecode_adr");
            LogManager.logInfo("so_update_info", "load so in apk:beecode_adr");
            UELogHelper.getDefaultInstance(ApplicationUtil.getContext()).saveNativeKeyValue("so_update_info", "load so in apk:beecode_adr");
        }
    }

    /**
     * A new object on every call, separate from the getInstance one; the image path inits and
     * releases its own this way.
     */
    public static CodeDetector newInstance() {
        return new CodeDetector();
    }

    private CodeDetector() {

    }

    /**
     * Double-checked locking on the same class monitor the decode methods hold, so a first call
     * waits for any decode in progress.
     */
    public static CodeDetector getInstance() {
        if (mCodeDetector == null) {
            synchronized (CodeDetector.class) {
                if (mCodeDetector == null) {
                    mCodeDetector = new CodeDetector();
                }
            }
        }

        return mCodeDetector;
    }

    /**
     * 初始化CodeDetector
     * @param width 解码数据宽度
     * @param height 解码数据高度
     */
    public native void init(int width, int height);

    /**
     * 初始化CodeDetector
     * @param width 解码数据宽度
     * @param height 解码数据高度
     * @param pixelType 解码数据格式类型
     */
    public native void initByPixelType(int width, int height, int pixelType);

    public native void initDowngrade(int width, int height);

    public native void initByPixelTypeDowngrade(int width, int height, int pixelType);

    public native void release();

    /**
     * Clearing the shared field makes the next getInstance build a new object rather than return a
     * released one.
     */
    public void releaseAll() {
        this.release();

        mCodeDetector = null;
    }

    /**
     * 设置解码2D节点配置数据。
     * @param szFilePath 配置文件路径
     * @return 是否设置配置文件成功。
     */
    public native boolean initConfig(String szFilePath);

    /**
     * 解码前进行ROI区域设置。
     * @param rectLeft ROI矩形区域左上角X坐标
     * @param top ROI矩形区域左上角Y坐标
     * @param rectWidth ROI矩形区域的宽
     * @param rectHeight ROI矩形区域的高
     */
    public native void setROI(int rectLeft, int top, int rectWidth, int rectHeight);

    /**
     * 设置解码图片保存路径
     * @param szFilenName 保存路径
     */
    public native void setSavePath(String szFilenName);

    /**
     * 解码数据
     * @param pImageData 待解码数据
     * @param imageDataLen 数据长度
     * @param bEncrypt 数据是否被加密
     * @return 以二维String类型数据返回解码结果
     */
    public native String[][] distinguish(byte[] pImageData, int imageDataLen, boolean bEncrypt);

    /**
     * 从帧数据返回解码二维码信息，创建对象为主动式
     * @param pImageData 待解码的数据
     * @param datasize 待解码的数据长度
     * @param bEncrypt 待解码的数据是否被加密过
     * @return 返回DecodeCodeInfo对象列表
     */
    public List<DecodeCodeInfo> getDecodeCodeInfoList(byte[] pImageData, int datasize, boolean bEncrypt) {
        return getDecodeCodeInfoList(pImageData, datasize, null, bEncrypt);
    }

    /**
     * 从帧数据返回解码二维码信息，并设置解码图片保存路径
     * @param pImageData 待解码的数据
     * @param datasize 待解码的数据长度
     * @param frameSavePath 保存的解码图片路径
     * @param bEncrypt 待解码的数据是否被加密过
     * @return 返回DecodeCodeInfo对象列表
     */
    public List<DecodeCodeInfo> getDecodeCodeInfoList(byte[] pImageData, int datasize, String frameSavePath, boolean bEncrypt) {
        // The class lock keeps setSavePath and distinguish together so another call cannot swap
        // the path between them. Null comes back when pImageData or the native result is null; a
        // malformed row's exception from parseDecodedData propagates.
        synchronized (CodeDetector.class) {
            List<DecodeCodeInfo> decodeCodeInfoList = null;
            if (pImageData != null) {
                setSavePath(frameSavePath);
                decodeCodeInfoList = parseDecodedData(distinguish(pImageData, datasize, bEncrypt));
            }
            return decodeCodeInfoList;
        }
    }


    /**
     * 受动式，根据图片路径获取二维码信息
     * @param imagePath 图片路径
     * @return 返回DecodeCodeInfo对象列表
     */
    @Nullable
    public static List<DecodeCodeInfo> getDecodeCodeInfoListByImage(String imagePath) {
        // Null for an empty path, missing file, unreadable bounds, undecodable bitmap or any
        // exception while decoding.
        synchronized (CodeDetector.class) {
            if (TextUtils.isEmpty(imagePath)) {
                return null;
            }
            File imageFile = new File(imagePath);
            if (!imageFile.exists()) {
                return null;
            }
            // check bound
            BitmapFactory.Options op = new BitmapFactory.Options();
            // Reads only the dimensions; they stay non-positive for a file that is not a readable
            // image.
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, op);//获取尺寸信息
            if (op.outWidth <= 0|| op.outHeight <= 0) {
                return null;
            }
            int maxSize = Math.max(op.outWidth, op.outHeight);  //获得图片最大的尺寸
            int minSize = Math.min(op.outWidth, op.outHeight);  //获得图片最小的尺寸
            int size = 1;   //初始压缩比例为1
            // Size takes the larger ratio: for 4000x3000, 4000/1280+1 is 4 and 3000/720+1 is 5, so
            // 5, which BitmapFactory rounds down to the power of two 4, decoding about 1000x750.
            if (maxSize > 1280) {   //图片最大边大于1280，再计算压缩比
                size = maxSize / 1280 + 1;
            }

            if (minSize > 720) {   //图片最小边大于720，再计算压缩比
                size = Math.max(size, minSize / 720 + 1);
            }
            BitmapFactory.Options op2 = new BitmapFactory.Options();
            op2.inSampleSize = size;
            // Default options decode as ARGB_8888; width and height below are the downsampled
            // sizes given to init.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, op2);
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            List<DecodeCodeInfo> decodeCodeInfo = null;
            try {
                int ARGBFormat = PIXEL_TYPE_RGBA8;
                long startTime = System.currentTimeMillis();

                // getByteCount spans every row, e.g. 1000x750 at four bytes per pixel is 3,000,000
                // bytes, all passed to distinguish.
                ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());

                bitmap.copyPixelsToBuffer(byteBuffer);

                byte[] pImageData1 = byteBuffer.array();

                // Outside product builds the raw pixel bytes, with no image header, go to the
                // external cache under a fixed name, overwriting the previous dump.
                if (!GlobalEnv.isProduct()) {
                    File extCacheDir = ApplicationUtil.getContext().getExternalCacheDir();
                    if (extCacheDir != null) {
                        String fileName = "scanImageARGB";
                        saveImage(pImageData1, extCacheDir.getPath(), fileName);
                    }
                }

                LogManager.logInfo("CodeDetector", "width,height:" + width + "," + height);
                LogManager.logInfo("CodeDetector", "compressBitmapTime:" + (System.currentTimeMillis() - startTime));
                if (pImageData1 != null) {
                    CodeDetector codeDetector = CodeDetector.newInstance();
                    // Read on every call; chooses which native init prepares this detector for the
                    // RGBA buffer.
                    if (ScanDowngradeConfig.isDowngrade()) {
                        codeDetector.initByPixelTypeDowngrade(width, height, ARGBFormat);
                    } else {
                        codeDetector.initByPixelType(width, height, ARGBFormat);
                    }
                    decodeCodeInfo = codeDetector.parseDecodedData(codeDetector.distinguish(pImageData1, pImageData1.length, false/*bEncrypt*/));
                    codeDetector.release();
                }
                LogManager.logInfo("CodeDetector", "decodeTime:" + (System.currentTimeMillis() - startTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return decodeCodeInfo;
        }
    }

    /**
     * 解码数据转化为对象列表
     * @param codeArray 待解数据
     * @return 返回DecodeCodeInfo对象列表
     */
    private List<DecodeCodeInfo> parseDecodedData(String[][] codeArray) {
        // Each row is the type as an integer string, the decoded text, then "x,y" points;
        // {"1","abc","10,20","30,40"} gives type 1, text abc and two points. Null input yields
        // null, empty input an empty list, null rows are skipped, and a non-numeric number throws
        // NumberFormatException.
        List<DecodeCodeInfo> decodeCodeInfoList = null;

        if (codeArray != null) {
            decodeCodeInfoList = new ArrayList<>();
            for (int i = 0; i < codeArray.length; i++) {
                if (codeArray[i] != null) {
                    DecodeCodeInfo decodeCodeInfo = new DecodeCodeInfo();
                    for (int j = 0; j < codeArray[i].length; j++) {
                        if (j == 0) {
                            decodeCodeInfo.setCodeType(Integer.parseInt(codeArray[i][0]));
                        }
                        else if (j == 1) {
                            decodeCodeInfo.setDecodeResult(codeArray[i][1]);
                        }
                        else {
                            String[] sArray = codeArray[i][j].split(",");
                            decodeCodeInfo.addPoint(Integer.parseInt(sArray[0]), Integer.parseInt(sArray[1]));
                        }
                    }
                    decodeCodeInfoList.add(decodeCodeInfo);
                }
            }
        }

        return decodeCodeInfoList;

    }

    /**
     * 保存图片到指定路径。
     * @param path 保存目录
     * @param szFileName 要保存的文件名字
     */
    public static void saveImage(byte[] data, String path, String szFileName) {
        // Creates missing directories and replaces any existing file with data; failures are
        // printed, not thrown.
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            File filePath;
            filePath = new File(path);
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            filePath = new File(path + File.separator + szFileName);
            fos = new FileOutputStream(filePath);
            bos = new BufferedOutputStream(fos);

            bos.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closing bos flushes its buffer into fos first.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
