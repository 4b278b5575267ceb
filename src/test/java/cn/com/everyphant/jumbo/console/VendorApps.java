package cn.com.everyphant.jumbo.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the user sees and answers outside the activity's own views: the dialog the app shows
 * (`dialog` prints its title, message and buttons, `dialog positive|negative|neutral` presses one).
 */
final class VendorApps {
    private VendorApps() {}

    static boolean handle(String cmd, String arg, Device device) throws Exception {
        switch (cmd) {
            case "dialog":
                dialog(arg.trim());
                return true;
            default:
                return false;
        }
    }

    private static void dialog(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("no dialog is showing");
        if (!(dialog instanceof AlertDialog)) throw new IllegalStateException("the dialog is a " + dialog.getClass().getName());
        AlertDialog alert = (AlertDialog) dialog;
        if (button.isEmpty()) {
            ShadowAlertDialog shadow = shadowOf(alert);
            System.out.println("dialog title=\"" + shadow.getTitle() + "\" message=\"" + shadow.getMessage() + "\"");
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button b = alert.getButton(which);
                if (b != null && b.getVisibility() == Button.VISIBLE) System.out.println("  button " + name(which) + " \"" + b.getText() + "\"");
            }
            return;
        }
        int which = button.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                : button.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
                : button.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : 0;
        if (which == 0) throw new IllegalArgumentException("usage: dialog [positive|negative|neutral]");
        System.out.println("dialog " + button + " -> " + alert.getButton(which).performClick());
    }

    private static String name(int which) {
        return which == DialogInterface.BUTTON_POSITIVE ? "positive" : which == DialogInterface.BUTTON_NEGATIVE ? "negative" : "neutral";
    }
}
