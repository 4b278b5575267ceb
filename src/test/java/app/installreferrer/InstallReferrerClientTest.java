package app.installreferrer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import cn.com.everyphant.jumbo.console.ApiExamples;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The install-referrer client reads the referrer Google Play holds for the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallReferrerClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    /**
     * Records the referrer, the text of any exception, or the failure code, so each test compares
     * the whole sequence of events in order.
     */
    private SetupListener listener(InstallReferrerClient client) {
        return new SetupListener() {
            @Override
            public void onSetupFinished() {
                try {
                    events.add("referrer " + client.getInstallReferrer().getInstallReferrer());
                } catch (Exception e) {
                    events.add(e.toString());
                }
            }

            @Override
            public void onSetupFailed(int responseCode) {
                events.add("failed " + responseCode);
            }
        };
    }

    @Test
    public void referrerThatPlayHoldsForTheAppIsRead() throws Exception {
        ApiExamples.installPlay(app).setReferrer(app.getPackageName(), "utm_source=news");
        InstallReferrerClient client = InstallReferrerClient.newBuilder(app).build();
        client.startConnection(listener(client));
        // The bind and onSetupFinished run on the main looper, so it is idled before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("referrer utm_source=news"), events);
    }

    /** Failures reach onSetupFailed with the library's code: no Play on the device, a client used again after endConnection. */
    @Test
    public void setupFailuresReachOnSetupFailed() {
        InstallReferrerClient withoutPlay = InstallReferrerClient.newBuilder(app).build();
        // No Google Play is installed for this app, so this fails with FEATURE_NOT_SUPPORTED. The
        // client below was ended before it started, which gives DEVELOPER_ERROR. The assert runs
        // without idling the looper, so both failures arrive during startConnection.
        withoutPlay.startConnection(listener(withoutPlay));
        InstallReferrerClient closed = InstallReferrerClient.newBuilder(app).build();
        closed.endConnection();
        closed.startConnection(listener(closed));
        assertEquals(Arrays.asList("failed " + InstallReferrerClient.ResponseCode.FEATURE_NOT_SUPPORTED,
                "failed " + InstallReferrerClient.ResponseCode.DEVELOPER_ERROR), events);
    }
}
