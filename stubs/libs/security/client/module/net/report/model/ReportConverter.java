// Stand-in for the Alipay security SDK's report model converter (relocated to libs.security.client):
// converts between the client models and the RPC models.
package libs.security.client.module.net.report.model;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

public class ReportConverter {
    public static DataReportRequest toDataReportRequest(ReportRequest request) {
        // Unlike the SDK, nothing is copied.
        return new DataReportRequest();
    }

    public static ReportResponse toReportResponse(DataReportResult result) {
        ReportResponse r = new ReportResponse();
        r.success = result.success;
        return r;
    }
}
