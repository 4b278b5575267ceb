// Stand-in for libxlog's block decoder behind com.evsafen.ms.uelogserver.service.UeLogService, as
// a Robolectric shadow: reads back the records of a log file written by ShadowBLog (a log written is
// a log read), one content string per record.
package cn.com.everyphant.jumbo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evsafen.ms.uelogserver.service.UeLogService")
public class ShadowUeLogService {
    @Implementation
    protected static String[] xlogBlockDecode(byte[] data, int length) {
        return ShadowBLog.decode(data, length);
    }
}
