package app.stats;

import com.evsafen.sdk.utils.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common part of a stats record: its name and creation time.
 */
public abstract class BaseRecord {
    /**
     * Wall-clock milliseconds since the epoch, fixed when the record is constructed.
     */
    public final long createTime = System.currentTimeMillis();

    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Returns null if building the JSON fails, so callers must handle null.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", getName());
            json.put("createTime", createTime);
            return json;
        } catch (JSONException e) {
            LogManager.logException(e);
        }
        return null;
    }
}
