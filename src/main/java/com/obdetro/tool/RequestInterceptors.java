/*
 * Keeps a process-wide, ordered list of hooks that may rewrite an OkHttp request builder before it
 * is sent, or take the request over entirely. dispatch runs them in insertion order and stops at
 * the first one that returns true.
 */
package com.obdetro.tool;

import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Callback;
import okhttp3.Request;

/**
 * 中介者模式，提供在网络发送前对请求及请求参数修改的拦截
 */
public class RequestInterceptors {

    private static RequestInterceptors instance = new RequestInterceptors();
    /**
     * Copy-on-write list, so an add or remove made during a dispatch doesn't disturb the iteration
     * already in progress.
     */
    private CopyOnWriteArrayList<Interceptor2> interceptors;

    private RequestInterceptors() {
        interceptors = new CopyOnWriteArrayList<>();
    }

    public void addInterceptor(Interceptor2 interceptor) {
        interceptors.add(interceptor);
    }

    public void removeInterceptor(Interceptor2 interceptor) {
        interceptors.remove(interceptor);
    }

    public static RequestInterceptors getInstance() {
        return instance;
    }

    public boolean dispatch(ProjectIdProvider idProvider, Request.Builder request, Callback callback) {
        for (Interceptor2 interceptor : interceptors) {
            if (interceptor.intercept(idProvider, request, callback))
                return true;
        }
        return false;
    }


    public interface Interceptor2 {
        boolean intercept(ProjectIdProvider idProvider, Request.Builder request, Callback callback);
    }
}
