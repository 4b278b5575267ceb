// Stand-in for the Huawei HMS Agent push facade (relocated to lib.hms.agent). HMS Core, the
// on-device service the agent binds to, is not part of this stand-in, so connecting answers
// HMS's "service missing" code (1), or "agent not initialised" (-1000) before init; the push
// calls, which need a connection, answer "not connected" (-1001) through their handlers.
package lib.hms.agent.sdk.core;

import android.app.Activity;
import android.app.Application;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;

import lib.hms.agent.sdk.core.push.handler.NormalMsgHandler;
import lib.hms.agent.sdk.core.push.handler.NotifyMsgHandler;
import lib.hms.agent.sdk.core.push.handler.PushStateHandler;
import lib.hms.agent.sdk.core.push.handler.TokenResultHandler;

public final class HmsPushAgent {
    static final int SERVICE_MISSING = 1;
    static final int NO_INIT = -1000;
    static final int NOT_CONNECTED = -1001;
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static void connect(Activity activity, ConnectHandler handler, boolean showDialog) {
        if (handler != null) {
            handler.onConnect(application == null ? NO_INIT : SERVICE_MISSING);
        }
    }

    public static final class PushApi {
        public static void getToken(TokenResultHandler handler) {
            handler.onResult(NOT_CONNECTED);
        }

        public static void getPushState(PushStateHandler handler) {
            handler.onResult(NOT_CONNECTED);
        }

        public static void enableReceiveNormalMsg(boolean enable, NormalMsgHandler handler) {
            handler.onResult(NOT_CONNECTED);
        }

        public static void enableReceiveNotifyMsg(boolean enable, NotifyMsgHandler handler) {
            handler.onResult(NOT_CONNECTED);
        }
    }
}
