package com.baidu.platform.core.f;

import com.baidu.mapapi.search.share.LocationShareURLOption;
import com.baidu.mapapi.search.share.OnGetShareUrlResultListener;
import com.baidu.mapapi.search.share.PoiDetailShareURLOption;
import com.baidu.mapapi.search.share.RouteShareURLOption;
import com.baidu.platform.base.SearchType;

/**
 * 分享短串检索接口实现类
 */
public class h_2 extends com.baidu.platform.base.a implements a {

    /**
     * Listener shared by all three share searches; it is read when a search starts and written
     * under the base class lock a.
     */
    OnGetShareUrlResultListener b = null;

    /**
     * Clears the listener under the lock so a search starting at the same time never sees it half
     * replaced.
     */
    @Override
    public void a() {
        a.lock();
        b = null;
        a.unlock();
    }

    @Override
    public void a(OnGetShareUrlResultListener l) {
        a.lock();
        b = l;
        a.unlock();
    }

    @Override
    public boolean a(LocationShareURLOption option) {
        com.baidu.platform.base.d_2 request;
        request = new f_2();
        request.a(SearchType.LOCATION_SEARCH_SHARE);
        return a(new b_2(option), b, request);
    }

    @Override
    public boolean a(PoiDetailShareURLOption option) {
        com.baidu.platform.base.d_2 request;
        request = new f_2();
        request.a(SearchType.POI_DETAIL_SHARE);
        return a(new c_2(option), b, request);
    }

    @Override
    public boolean a(RouteShareURLOption option) {
        com.baidu.platform.base.d_2 request;
        // Route sharing uses d_2 as its request type, while location and POI sharing both use f_2.
        request = new d_2();
        request.a(SearchType.ROUTE_PLAN_SHARE);
        return a(new e_2(option), b, request);
    }
}
