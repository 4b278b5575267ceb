package com.obdetro.react.devsupport.view;

/**
 * Events raised by the JS bundle add, list and setting views to their host.
 */
public interface ReactJsBundleCallback {
    /**
     * 点击列表区域的Item
     * @param index 具体列表的Index索引
     */
    void onItemClick(Integer index);

    /**
     * 列表数据确定改变时回调
     */
    void onDataChanged();

    /**
     * 一切结束
     */
    void onFinish();

}
