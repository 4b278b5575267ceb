// Stand-in for the Alipay security SDK's DataReportResult (reply to a data report RPC).
package com.alipay.tscenter.biz.rpc.report.general.model;

public class DataReportResult {
    public boolean success;
}
