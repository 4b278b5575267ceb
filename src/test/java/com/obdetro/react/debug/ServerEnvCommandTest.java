package com.obdetro.react.debug;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obdetro.debugbutton.config.ConfigParser;
import com.obdetro.debugbutton.config.DebugConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The server environment a tester picks with the serverEnv test command: a selection is kept and
 * read back, a modified environment is a copy with the given values, and odd requests are answered
 * with their errors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerEnvCommandTest {
    private static final String PROJECT = "p-env";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        DebugCommands.registerCommands();
        DebugConfigManager configs = DebugConfigManager.getInstance();
        configs.init(app);
        // One project with one key in three environments; every expected answer below reads its
        // values.
        configs.getConfigModels().put(PROJECT, ConfigParser.fromString("{\"projectId\":\"p-env\",\"values\":["
                + "{\"key\":\"apiHost\",\"dev\":\"http://dev.example\",\"beta\":\"http://beta.example\",\"prod\":\"https://prod.example\"}]}"));
        // The project starts on dev, so selecting beta is a real change.
        configs.getCurrentBuildTypes().put(PROJECT, "dev");
    }

    /** What the test command receiver answers, as an ordered broadcast's result: "CODE DATA". */
    private String command(String... extras) {
        Intent intent = new Intent("com.evsafen.sdk.errors.test.COMMAND").putExtra("cmd", "serverEnv").putExtra("projectId", PROJECT);
        // Extras come as key/value pairs, so callers pass an even count; an odd one throws on
        // extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return send(intent);
    }

    private String send(Intent intent) {
        // A one-element array lets the anonymous receiver hand back its answer.
        String[] result = new String[1];
        // The receiver passed here runs last in the ordered broadcast and reads the code and data
        // earlier receivers set. The starting code, Activity.RESULT_OK, is -1, the same code the
        // error answers carry.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                result[0] = getResultCode() + " " + getResultData();
            }
        }, null, Activity.RESULT_OK, null, null);
        // Robolectric queues the broadcast on the main looper; without idling, result[0] stays
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void aSelectedEnvironmentIsKeptForTheNextStart() {
        assertEquals("0 [select] p-env beta:[\napiHost: http://beta.example,]", command("mode", "select", "env", "beta"));
        // the next start reads the kept selection
        DebugConfigManager.getInstance().getCurrentBuildTypes().clear();
        DebugConfigManager.getInstance().init(app);
        // The in-memory map was cleared, so this value can only come from what the select stored.
        assertEquals("beta", DebugConfigManager.getInstance().getCurrentBuildTypes().get(PROJECT));
        assertEquals("0 [read] p-env beta:[\napiHost: http://beta.example,]", command());
    }

    @Test
    public void aModifiedEnvironmentIsACopyWithTheGivenValues() {
        Intent intent = new Intent("com.evsafen.sdk.errors.test.COMMAND").putExtra("cmd", "serverEnv")
                .putExtra("projectId", PROJECT).putExtra("mode", "modify").putExtra("env", "beta").putExtra("newEnv", "gray")
                .putExtra("kvs", new String[]{"apiHost", "http://gray.example"});
        assertEquals("0 [modify] p-env gray:[\napiHost: http://gray.example,]", send(intent));
        // Modify writes to newEnv only; the source environment beta keeps its value.
        assertEquals("http://beta.example",
                DebugConfigManager.getInstance().getConfigModels().get(PROJECT).mBuildTypeNameAndValues.get("beta").get("apiHost"));
    }

    @Test
    public void oddRequestsAreAnsweredWithTheirErrors() {
        assertEquals("-1 [NO SELECT ENV]:p-env", command("mode", "select"));
        assertEquals("-1 [NO SELECT ENV]:p-env", command("mode", "modify"));
        assertEquals("-1 [NO NEW ENV]", command("mode", "modify", "env", "beta"));
        // qa is not among the project's environments.
        assertEquals("-1 [CONFIG NO ENV]:p-env", command("mode", "modify", "env", "qa", "newEnv", "qa2"));
        // A second projectId extra replaces the first, so the request names a project with no
        // config.
        assertEquals("-1 [NO LOAD CONFIG]:nope", command("projectId", "nope"));
        // kvs has a key without a value, so it can't be read as pairs.
        Intent odd = new Intent("com.evsafen.sdk.errors.test.COMMAND").putExtra("cmd", "serverEnv")
                .putExtra("projectId", PROJECT).putExtra("mode", "modify").putExtra("env", "beta").putExtra("newEnv", "gray")
                .putExtra("kvs", new String[]{"apiHost"});
        assertEquals("-1 [FORMAT ERROR]: k1,v1,k2,v2,...", send(odd));
    }
}
