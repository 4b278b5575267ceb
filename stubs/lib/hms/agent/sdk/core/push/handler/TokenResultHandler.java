// Stand-in for the Huawei HMS Agent's TokenResultHandler (relocated to lib.hms.agent): result code of a push call (0 = success).
package lib.hms.agent.sdk.core.push.handler;

public interface TokenResultHandler {
    void onResult(int rst);
}
