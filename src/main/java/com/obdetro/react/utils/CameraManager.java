/*
 * Gives the camera to one CameraUser at a time and queues the others in arrival order.
 * requestCamera grants at once when the camera is idle; otherwise it answers false and adds the
 * caller to the queue once. When the holder calls releaseCamera, the head of the queue gets the
 * camera and onCameraGranted(true). When a waiting user calls it, that user is only dropped from
 * the queue. Both methods are static synchronized, so they run callbacks while holding the class
 * monitor.
 */
package com.obdetro.react.utils;

import com.evsafen.sdk.utils.LogManager;

import java.util.ArrayList;

/**
 * 主要管理各个RNX小程序Camera使用，让Camera的资源阻塞使用
 * 1，比如当前已经有客户端启动了Camera,当另外一个客户端想使用Camera时，必须等到之前的客户端使用结束
 * 2，如果当前有多余一个或一个以上的客户端想使用Camera，那么需要再缓存队列中排队，等到正在使用的Camera的客户端使用结束，然后再取出第一个客户端使用
 */
public class CameraManager {


    private static final String TAG = "c";

    private static Object lock = new Object();

    /**
     * Users refused while the camera was busy, in FIFO order. contains keeps each user in the
     * queue at most once.
     */
    private static ArrayList<CameraUser> waitingQueue = new ArrayList<>();

    /**
     * The user now holding the camera, or null when idle.
     */
    private static CameraUser currentUser;

    public interface CameraUser{
        //回调告诉RNX Camera是否可用
        void onCameraGranted(boolean grant);
        //返回Biz名，用于Camera调度中打印日志
        String getBizName();
    }

    public static synchronized void requestCamera(CameraUser caller){
        // A repeat request from the current holder returns without any callback.
        if(currentUser == caller){
            LogManager.logDebug(TAG, String.format("current Biz %s is alread use camera", currentUser.getBizName()));
            return;
        }

        LogManager.logDebug(TAG, String.format("Biz %s request start Camera", caller.getBizName()));

        if(currentUser == null){
            LogManager.logDebug(TAG, String.format("current no client use camera,Biz %s can use camera", caller.getBizName()));
            currentUser = caller;
            caller.onCameraGranted(true);
        }else{
            LogManager.logDebug(TAG, String.format("current has client use camera for Biz %s,so Biz %s must wait", currentUser.getBizName(),
                    caller.getBizName()));
            caller.onCameraGranted(false);
            if(!waitingQueue.contains(caller)){
                waitingQueue.add(caller);
            }
        }
    }

    public static synchronized void releaseCamera(CameraUser caller){
        if(caller == null){
            LogManager.logDebug(TAG, "sendStopCameraRequest param listener is null");
            return;
        }
        // The camera stays with the current holder.
        if(currentUser != caller){
            LogManager.logDebug(TAG, String.format("not current camera user request stop,so just remove from cache for Biz %s", caller.getBizName()));
            waitingQueue.remove(caller);
            return;
        }

        CameraUser lastUser = currentUser;

        LogManager.logDebug(TAG, "Biz " + lastUser.getBizName()+" stop use camera");

        currentUser = null;
        if(waitingQueue.size() > 0) {
            CameraUser nextUser = waitingQueue.remove(0);
            currentUser = nextUser;
            LogManager.logDebug(TAG, String.format("current Biz %s stop use camera ,so next Biz %s can use camera",lastUser != null ? lastUser.getBizName() : "no Biz", nextUser.getBizName()));
            nextUser.onCameraGranted(true);
        }
    }
}
