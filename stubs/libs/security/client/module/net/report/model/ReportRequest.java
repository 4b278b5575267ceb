// Stand-in for the Alipay security SDK's report request model (relocated to libs.security.client).
package libs.security.client.module.net.report.model;

public class ReportRequest {
}
