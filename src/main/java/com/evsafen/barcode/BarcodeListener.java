package com.evsafen.barcode;

import androidx.annotation.Nullable;

import com.syletix.DecodeCodeInfo;

import java.util.LinkedHashSet;

/**
 * Callback for decode results; results keeps insertion order and has no duplicates.
 */
public interface BarcodeListener {

    /**
     * 条码解码回调接口
     *
     * @param rawBytes     解码原始信息
     * @param imageWidth   解码处理的原始图片宽度
     * @param imageHeight  解码处理的原始图片高度
     * @param results      解码结果
     * @param extraMessage 额外信息
     */
    void onBarcodeDecoded(byte[] rawBytes, int imageWidth, int imageHeight, LinkedHashSet<DecodeCodeInfo> results, @Nullable String extraMessage);
}
