// Stand-in for the Alipay security SDK's report client (relocated to libs.security.client). The
// Alipay report gateway is a vendor server, not rebuilt: no report is delivered, so every submit
// answers "not sent".
package libs.security.client.module.net.report;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

public class ReportClient {
    public DataReportResult submit(DataReportRequest request) {
        return new DataReportResult();
    }

    public boolean submitJson(String json) {
        return false;
    }
}
