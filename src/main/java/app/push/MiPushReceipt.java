/*
 * Posts delivery receipts for push messages to a caller-supplied URL. sendReceipt returns early
 * when the URL or message id is empty. It also returns early for a message id and receipt type
 * already seen among the last 100 receipt keys. Otherwise it builds a JSON packet keyed by the
 * message id and hands a form POST to RequestRetryHandler, whose callbacks only log failures.
 */
package app.push;

import android.content.Context;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.RequestRetryHandler;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 推送消息回执上报
 */

public class MiPushReceipt {
    private static final String TAG = "MiPushMessageReceipt";
    public static final int RECEIPT_TYPE_ARRIVED = 1;
    public static final int RECEIPT_TYPE_CLICKED = 2;
    /**
     * Shared by every call; 100 is only the initial capacity, and the trim loop in sendReceipt
     * enforces the limit.
     */
    public static final Queue<String> RECENT_MSG_IDS = new ArrayDeque<>(100);

    public static void sendReceipt(final Context context,
                                   String receiptUrl,
                                   String msgId,
                                   final int receiptType,
                                   String receiptPushType,
                                   String packageName) {

        if ( TextUtils.isEmpty(receiptUrl)) {
            return;
        }

        if ( TextUtils.isEmpty(msgId)) {
            LogManager.logKeyValue("PushMessageReceipt", "msgId empty");
            return;
        }

        // The type is part of the key, so for a message id m1 an arrived receipt (m1_1) and a
        // clicked receipt (m1_2) are each sent once.
        final String receiptKey = msgId + "_" + receiptType;
        if (RECENT_MSG_IDS.contains(receiptKey)) {
            LogManager.logInfo(TAG, "repeat " + msgId);
            return;
        }

        // The key is recorded before the request is built, so if building fails, a later call with
        // the same id and type is still treated as a repeat.
        RECENT_MSG_IDS.add(receiptKey);
        // Evicts from the head, so the oldest keys go first and at most 100 remain.
        while (RECENT_MSG_IDS.size() > 100) {
            RECENT_MSG_IDS.poll();
        }

        final OkHttpClient httpClient = OkHttpClientProvider.getClient();
        try {
            JSONObject packet = new JSONObject();
            JSONObject messageObject = new JSONObject();
            JSONObject paramsObject = new JSONObject();
            paramsObject.put("pid", GlobalEnv.getPid());
            paramsObject.put("vid", GlobalEnv.getVid());
            // The pid and vid object is stored as a JSON string inside the message, not as a
            // nested object.
            messageObject.put("param", paramsObject.toString());
            messageObject.put("type", receiptType);
            messageObject.put("pushType", receiptPushType);
            messageObject.put("targets", packageName);
            // Resulting shape: {msgId: {param, type, pushType, targets}}, sent as the single form
            // field data.
            packet.put(msgId, messageObject);
            final String dataJson = packet.toString();

            FormBody body = new FormBody.Builder()
                    .add("data", dataJson)
                    .build();
            final Request request = new Request.Builder()
                    .url(receiptUrl)
                    .post(body)
                    .build();

            // The two numeric arguments evaluate to 30000 and 600000.
            new RequestRetryHandler(httpClient, request, 30 * 1000L, 10 * 60 * 1000L, true, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogManager.logKeyValue("MiPushMessageReceipt", "MiPushReceiptFailure:" + dataJson);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        LogManager.logKeyValue("MiPushMessageReceipt", "MiPushReceiptFailure:" + dataJson);
                    }
                    // The response is closed on both success and failure without reading its body.
                    response.close();
                }
            }).start();

        } catch ( Exception e) {
            // Catches JSON errors and failures from building the request, such as a URL that
            // Request.Builder rejects; these are logged and nothing is sent.
            LogManager.logError(TAG, e.getMessage(), e);
        }
    }
}
