/*
 * Drives configuration loading over RxBus: each LOAD_CONFIG event hands its String payload to
 * DebugButtonManager, and the outcome is posted back as CONFIG_LOADED or CONFIG_LOAD_FAILED with
 * the same payload. A second subscription turns every failure into a fresh LOAD_CONFIG, so loading
 * repeats until it succeeds. Nothing is handled until subscribe() has been called.
 */
package com.obdetro.react.init;

import android.widget.Toast;

import app.event.init.InitEvent;
import com.obdetro.debugbutton.DebugButtonManager;
import com.obdetro.debugbutton.config.ConfigLoadCallback;
import com.evsafen.ui.toast.ToastUtil;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

public class ConfigInitializer {

    private static final ConfigInitializer INSTANCE = new ConfigInitializer();

    public static final int FLAG_NONE = 0;

    public static ConfigInitializer getInstance(){
        return INSTANCE;
    }

    /**
     * The returned Disposables are not kept, so these listeners stay registered; calling this
     * twice would start each config load twice.
     */
    public void subscribe(){
        RxBus.getInstance().toObservable().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(@NonNull RxEvent event) throws Exception {
                return event.code == InitEvent.LOAD_CONFIG;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(final RxEvent event) throws Exception {
                // Runs on the main thread because of observeOn above; the payload must be a
                // String, such as the projectID InitFlow posts, or the cast throws.
                DebugButtonManager.getInstance().loadConfigWithMode((String) event.payload, new ConfigLoadCallback() {
                    @Override
                    public void onFailure(final String reason){
                        // The toast is posted to the main handler so it is shown on the UI thread
                        // whatever thread calls onFailure.
                        HandlerUtil.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.show(Toast.makeText(ApplicationUtil.getApplication(), "秘密花园配置文件加载"+event.payload+"失败:"+reason, Toast.LENGTH_LONG));
                            }
                        });
                        // This event feeds the retry subscription below.
                        RxBus.getInstance().post(new RxEvent(InitEvent.CONFIG_LOAD_FAILED, event.payload));
                    }

                    @Override
                    public void onSuccess(){
                        RxBus.getInstance().post(new RxEvent(InitEvent.CONFIG_LOADED, event.payload));
                    }
                }, FLAG_NONE);
            }
        });

        // 加载失败后延迟3秒重新加载
        RxBus.getInstance().toObservable().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(@NonNull RxEvent event) throws Exception {
                return event.code == InitEvent.CONFIG_LOAD_FAILED;
            }
        }).delay(3, TimeUnit.SECONDS).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                // delay uses RxJava's computation scheduler by default, so this LOAD_CONFIG is
                // posted from that thread.
                RxBus.getInstance().post(new RxEvent(InitEvent.LOAD_CONFIG, event.payload));
            }
        });
    }

}
