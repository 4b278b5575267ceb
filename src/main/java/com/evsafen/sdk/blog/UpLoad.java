package com.evsafen.sdk.blog;

import com.evsafen.common.annotation.GeneratedAnnotation;

/**
 * Callback handed to the native logger; the return value reports whether the upload succeeded.
 */
@GeneratedAnnotation
public interface UpLoad {
    /**
     * 上传log
     *
     * @param filePatch 文件路径
     * @return 上传结果
     */
    public boolean upload(String filePatch);
}
