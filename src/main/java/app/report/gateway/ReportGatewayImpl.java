/*
 * Singleton ReportGateway that forwards reports to a ReportClient from ReportClientFactory. The
 * first getInstance call with a non-null context builds both the client and the instance. Later
 * calls return that instance and ignore their context and appkey. submit converts the request with
 * ReportConverter to a DataReportRequest and converts the client's reply back. submitJson passes
 * the string through unchanged.
 */
package app.report.gateway;

import android.content.Context;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

import libs.security.client.module.net.report.ReportClient;
import libs.security.client.module.net.report.ReportClientFactory;
import libs.security.client.module.net.report.model.ReportConverter;
import libs.security.client.module.net.report.model.ReportRequest;
import libs.security.client.module.net.report.model.ReportResponse;

import org.json.JSONException;

/**
 * 业务数据上报确认接口
 */

public class ReportGatewayImpl implements ReportGateway {

    private static ReportGateway instance;
    private static ReportClient client;

    public static ReportGateway getInstance(Context context, String appkey) {
        // A null context yields null even when an instance was already created.
        if (context == null) {
            return null;
        }
        if (instance == null) {
            client = ReportClientFactory.create(context, appkey);
            instance = new ReportGatewayImpl();
        }
        return instance;
    }


    @Override
    public ReportResponse submit(ReportRequest reportRequests) throws InterruptedException {
        DataReportRequest request = ReportConverter.toDataReportRequest(reportRequests);
        // Uses the static client set by getInstance, so getInstance must have run with a non-null
        // context before this is called.
        return ReportConverter.toReportResponse(client.submit(request));
    }

    @Override
    public boolean submitJson(String message) throws JSONException {
        return client.submitJson(message);
    }
}
