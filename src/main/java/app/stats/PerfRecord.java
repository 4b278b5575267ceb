/*
 * Holds a result code plus a performance count and latency, and appends them to the base record's
 * JSON. Serialization yields null if the base returns null or if a JSON error occurs; the error is
 * logged.
 */
package app.stats;

import com.evsafen.sdk.utils.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PerfRecord extends BaseRecord {

    /**
     * Marks count and latency as never assigned; -1 is serialized as is, so readers of the JSON
     * see -1 rather than zero.
     */
    private static final long UNSET_VALUE = -1L;
    public int code;
    public long perfCounts = UNSET_VALUE;
    public long perfLatencies = UNSET_VALUE;

    @Override
    public String getName() {
        return super.getName();
    }

    public static PerfRecord create() {
        return new PerfRecord();
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            if (null == json) {
                return null;
            }
            json.put("code", code);
            json.put("perfCounts", perfCounts);
            json.put("perfLatencies", perfLatencies);
            return json;
        } catch (JSONException e) {
            LogManager.logException(e);
        }
        return null;
    }

}
