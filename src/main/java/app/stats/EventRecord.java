/*
 * Holds one event's id, type, time and content, and adds those four fields to the base record's
 * JSON. Serialization returns null when the base gives no object or when a JSON error occurs; in
 * the error case the exception is logged.
 */
package app.stats;

import com.evsafen.sdk.utils.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRecord extends BaseRecord {

    public String eventId;
    public int eventType;
    public long eventTime;
    public String eventContent;

    @Override
    public String getName() {
        return super.getName();
    }

    public static EventRecord create() {
        return new EventRecord();
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            if (null == json) {
                return null;
            }
            json.put("eventId", eventId);
            json.put("eventType", eventType);
            json.put("eventTime", eventTime);
            // A null content is written as an empty string, so the eventContent key is present in
            // every object this method returns.
            json.put("eventContent", eventContent == null ? "" : eventContent);
            return json;
        } catch (JSONException e) {
            LogManager.logException(e);
        }
        return null;
    }


}
