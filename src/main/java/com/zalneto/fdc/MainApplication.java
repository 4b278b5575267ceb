package com.zalneto.fdc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.everyphant.jumbo.android.R;

import com.zalneto.fdc.modules.splash.SplashImage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdetro.debugbutton.DebugButtonManager;
import com.obdetro.kit.application.RNXBaseApplication;
import com.obdetro.react.ViewFactory;
import com.obdetro.react.init.RNXGlobalConfig;
import com.obdetro.react.modules.scheme.SchemeRouter;
import com.evsafen.GlobalEnv;
import com.evsafen.PrivacyManager;
import com.evsafen.config.ConfigCenter;
import com.evsafen.net.OkHttpClientConfigurer;
import com.evsafen.ui.toast.ToastUtil;
import com.evsafen.sdk.uelog.UELogImplSelect;
import com.evsafen.sdk.utils.EnvironmentCheckUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.PreferenceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

public class MainApplication extends RNXBaseApplication implements ViewFactory {

    private static final String TAG = "MainApplication";
    private static final String SPLASH_IMAGE_KEY = "splash_image";
    private static final String DISABLE_HTTPDNS_KEY = "disable_httpdns";

    public static final int SPLASH_DURATION_MS = 3000;
    /**
     * Starts at minus one duration, so elapsed time since the "last splash" already counts as 3000
     * ms, as if no splash was shown.
     */
    public static long SPLASH_SHOW_TIME = -SPLASH_DURATION_MS;


    @UELogImplSelect
    public static UELogImplSelect.Impl selectLogImpl() {
        return UELogImplSelect.Impl.BLog;
    }

    @Override
    public void onCreate() {
        // Must be set before super.onCreate() so the base initialisation sees the privacy flag.
        GlobalEnv.setEnvironment("PRIVACY_IS_ENABLE", "true");
        super.onCreate();
        // If the environment check fails, all later setup is skipped, including the DNS and debug
        // button setup.
        if (!EnvironmentCheckUtil.checkEnvironment(this)) {
            return;
        } else {
            //可以初始化处理
            LogManager.logKeyValue("privacy_is_enable", PrivacyManager.isPrivacyEnabled() + "");
        }

        // The config default is false, so the client switches to system DNS only when the config
        // explicitly sets disable_httpdns to true.
        if(ConfigCenter.getInstance().getBoolean(DISABLE_HTTPDNS_KEY, false)){
            OkHttpClientProvider.reconfigureClient(new OkHttpClientConfigurer() {
                @Override
                public OkHttpClient replace(OkHttpClient.Builder builder) {
                    return builder.dns(Dns.SYSTEM).build();
                }
            });
        }


        //在debug版本总是增加快捷方式
        if (!GlobalEnv.isProduct()) {
            //注册快捷入口
            DebugButtonManager.getInstance().setClickListener((v) ->
                    SchemeRouter.getInstance().open(RNXGlobalConfig.scheme + "://" + RNXGlobalConfig.mainProjectId + "/goto?moduleName=naive&loading=enable&view=pages%2FenvList%2Findex", (resultCode, retJsObj) -> {
                        // A result code of -1 counts as success; any other code shows the returned
                        // object, or "unknown" if it is null.
                        boolean isSuccess = resultCode == -1;
                        String msg = isSuccess ? "秘密花园打开成功" : ("失败：" + (retJsObj == null ? "unknown" : retJsObj.toString()));
                        ToastUtil.show(Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG));
                    })
            );
        }

    }


    @Override
    public View createView(Context rootContext) {
        // Inflated without a parent, so the caller attaches the view.
        View splashView = LayoutInflater.from(rootContext).inflate(R.layout.splash, null, false);
        ImageView splashImageView = (ImageView) splashView.findViewById(R.id.splash_image);
        Bitmap bitmap = null;
        String imgPath = loadSplashImagePath();
        if (imgPath != null) {
            bitmap = BitmapFactory.decodeFile(imgPath);
            // The show time is recorded whenever a path is found, even if decodeFile then returns
            // null.
            SPLASH_SHOW_TIME = SystemClock.elapsedRealtime();//记录闪屏显示的时间
        }
        if (bitmap != null) {
            splashImageView.setImageBitmap(bitmap);
        }
        return splashView;
    }

    @Override
    public int getSplashImageId() {
        // Integer.MIN_VALUE is returned in place of a resource id; the splash comes from
        // createView.
        return Integer.MIN_VALUE;
    }


    /**
     * 加载闪屏引导页图片路径
     */
    private String loadSplashImagePath() {
        String splashJSON = PreferenceUtil.getDefaultString(SPLASH_IMAGE_KEY, "");
        LogManager.logInfo(TAG, "get config image: " + splashJSON);
        // An empty string means no splash config is stored.
        if (splashJSON.equals("")) {
            return null;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        List<SplashImage> trpm = null;
        try {
            trpm = objectMapper.readValue(splashJSON,
                    objectMapper.getTypeFactory().constructParametricType(ArrayList.class, SplashImage.class));
        } catch (IOException e) {
        }
        List<SplashImage> splashImages = trpm == null ? new ArrayList<>() : trpm;

        for (SplashImage splashImage : splashImages) {
            String filePath = splashImage.getFilePath();
            long end = splashImage.getEndTime();
            long start = splashImage.getStartTime();
            // An entry with no path or a non-positive time ends the search, so later entries are
            // never checked.
            if (filePath == null || end <= 0 || start <= 0) {
                break;
            }
            Date date = new Date();
            // Both bounds are exclusive; the first entry whose window contains now wins.
            if (start < date.getTime() && end > date.getTime()) {
                LogManager.logInfo(MainApplication.class.getName(), filePath);
                return filePath;
            }
        }
        return null;
    }
}
