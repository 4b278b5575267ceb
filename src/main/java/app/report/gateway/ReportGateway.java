package app.report.gateway;

import libs.security.client.module.net.report.model.ReportRequest;
import libs.security.client.module.net.report.model.ReportResponse;

import org.json.JSONException;

/**
 * 业务数据上报确认接口
 *
 */

public interface ReportGateway {

    /**
     * 上报业务数据
     *
     * @param reportRequests 数据上报请求信息
     * @return ReportResponse 返回发送结果
     */
    ReportResponse submit(ReportRequest reportRequests) throws InterruptedException;


    /**
     * 上报json格式数据
     *
     * @param message 上报数据json格式
     * @return 上报结果
     */
    boolean submitJson(String message) throws JSONException;
}
