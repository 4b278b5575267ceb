package com.obdetro.react.modules.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import app.telnevio.QpWaitingUpdater;
import cn.com.everyphant.jumbo.android.R;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.obdetro.react.modules.scheme.SchemeRouter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/**
 * The package inspector, opened by the shell_info/getFenlatix route, lists the store's
 * packages (none here: the one a server offers fails the header check, see OfflinePackageUpdateAppTest); the fenlatix test
 * command answers the same state.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OfflinePackageDialogAppTest {

    @Test
    public void inspectorListsThePackagesOfTheStore() throws Exception {
        Device device = AppStart.boot();
        // Blocks until the updater's first result, so the store's state is settled before it is
        // inspected.
        QpWaitingUpdater.getResultSubject().blockingFirst();
        // No fallback callback; the registered route has to take the url.
        assertTrue(SchemeRouter.getInstance().handleScheme("blibee-jumbo://shell_info/getFenlatix", null));
        device.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("离线包信息", shadowOf(dialog).getTitle().toString());
        dialog.findViewById(R.id.my_button).performClick();
        ListView list = dialog.findViewById(R.id.list_view);
        // Empty: the only offered package was refused.
        assertEquals(0, list.getAdapter().getCount());

        String[] answer = new String[1];
        Activity current = device.current();
        // Ordered, so the final receiver gets the result data that the command's handler set.
        current.sendOrderedBroadcast(new Intent("com.evsafen.sdk.errors.test.COMMAND").putExtra("cmd", "fenlatix"), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        answer[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, null, null);
        device.settle();
        // All three lists of the store are empty.
        assertTrue(answer[0], answer[0].startsWith("{downloaded:{},prepared:{}") && answer[0].contains("ready:{}"));
    }
}
