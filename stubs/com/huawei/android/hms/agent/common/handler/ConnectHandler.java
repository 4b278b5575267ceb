// Stand-in for the Huawei HMS Agent's ConnectHandler: result of connecting to HMS Core (0 = connected).
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}
