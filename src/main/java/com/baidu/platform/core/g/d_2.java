package com.baidu.platform.core.g;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.baidu.mapsdkplatform.comapi.util.CoordTrans;
import com.baidu.platform.base.e_2;

/**
 * Builds the query parameters for a keyword suggestion search from a SuggestionSearchOption.
 */
public class d_2 extends e_2 {

    public d_2(SuggestionSearchOption option) {
        a(option);
    }

    private void a(SuggestionSearchOption option) {
        // 构造请求参数
        a.a("query", option.mKeyword);
        a.a("region", option.mCity);

        // Location is optional; when absent no "location" parameter is sent at all.
        if (option.mLocation != null) {
            LatLng originLatLng = option.mLocation;
            LatLng temLatLng = new LatLng(originLatLng.latitude, originLatLng.longitude);
            // A GCJ02 point is converted to Baidu coordinates, so the server always gets Baidu
            // coordinates; other types pass through unchanged.
            if (SDKInitializer.getCoordType() == CoordType.GCJ02) {
                temLatLng = CoordTrans.gcjToBaidu(temLatLng);
            }
            // Latitude comes first, e.g. 39.9 and 116.4 give "39.9,116.4".
            String location = temLatLng.latitude + "," + temLatLng.longitude;
            a.a("location", location);
        }

        // city_limit is always sent, as "true" or "false".
        if (option.mCityLimit) {
            a.a("city_limit", "true");
        } else {
            a.a("city_limit", "false");
        }

        a.a("from", "android_map_sdk");
        a.a("output", "json");
    }

    @Override
    public String a(com.baidu.platform.domain.c_2 mParams) {
        return mParams.d();
    }
}
