package com.evsafen.net;

import okhttp3.OkHttpClient;

/**
 * Lets the caller build its own client from a builder that already has the preset settings.
 */
public interface OkHttpClientConfigurer {
    /**
     *
     * @param builder 已预设配置的 Builder
     * @return 用于替换的 OkHttpClient
     */
    OkHttpClient replace(OkHttpClient.Builder builder);
}
