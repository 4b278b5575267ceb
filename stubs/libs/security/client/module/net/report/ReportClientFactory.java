// Stand-in for the Alipay security SDK's report client factory (relocated to libs.security.client).
package libs.security.client.module.net.report;

import android.content.Context;

public class ReportClientFactory {
    public static ReportClient create(Context context, String appKey) {
        return new ReportClient();
    }
}
