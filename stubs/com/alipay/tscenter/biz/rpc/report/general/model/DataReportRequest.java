// Stand-in for the Alipay security SDK's DataReportRequest (business data report RPC request).
package com.alipay.tscenter.biz.rpc.report.general.model;

public class DataReportRequest {
}
