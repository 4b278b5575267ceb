// Stand-in for the Huawei HMS Agent's NotifyMsgHandler (relocated to lib.hms.agent): result code of a push call (0 = success).
package lib.hms.agent.sdk.core.push.handler;

public interface NotifyMsgHandler {
    void onResult(int rst);
}
