/*
 * Runnable turning the held message into bytes through k_2.a, with hj.Notification, and m6.a; the
 * bytes are sent only when k1.c is an XMPushService, otherwise a failure line is logged.
 */
package com.xiaomi.push.service;

import com.xiaomi.push.hj;
import com.xiaomi.push.ii;
import com.xiaomi.push.m6;

final class l1 implements Runnable {
    final ii a;

    l1(ii message) {
        this.a = message;
    }

    @Override
    public void run() {
        byte[] data = m6.a(k_2.a(this.a.c(), this.a.b(), this.a, hj.Notification));
        if (k1.c instanceof XMPushService) {
            ((XMPushService) k1.c).a(this.a.c(), data, true);
        } else {
            lib.push.channel.common.logger.PushLogger.log("UNDatas UploadNotificationDatas failed because not xmsf");
        }
    }
}
