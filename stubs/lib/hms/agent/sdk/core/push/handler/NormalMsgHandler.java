// Stand-in for the Huawei HMS Agent's NormalMsgHandler (relocated to lib.hms.agent): result code of a push call (0 = success).
package lib.hms.agent.sdk.core.push.handler;

public interface NormalMsgHandler {
    void onResult(int rst);
}
