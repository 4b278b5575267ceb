/*
 * Carries the outcome of one push command: a success flag, a registration id, and a string map of
 * extras that starts empty, so putExtra works on a new instance.
 */
package app.push;

import java.util.HashMap;
import java.util.Map;

public class CommandResult {
    public static final String KEY_REGID = "key_regid";

    private String regId;
    private boolean success;
    private Map<String,String> extras = new HashMap<>();

    public String getRegId() {
        return regId;
    }

    public void setRegId( String regId) {
        this.regId = regId;
    }

    public void setSuccess( boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return this.success;
    }

    /**
     * Returns null for a key that was never put, or that was put with a null value.
     */
    public String getExtra( String extraKey) {
        return extras.get( extraKey);
    }

    public void putExtra( String extraKey, String extraVal) {
        extras.put( extraKey, extraVal);
    }
}
