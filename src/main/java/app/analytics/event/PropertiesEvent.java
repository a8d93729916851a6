/*
 * Wraps a caller's event JSON in an envelope named after its mainEvent and nests the whole object
 * under properties.
 */
package app.analytics.event;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertiesEvent extends EventPayload {
    public PropertiesEvent(JSONObject customJson) throws JSONException {
        // 封装为上报结构json
        super(customJson.getString("mainEvent"));
        addProperties(customJson);
    }
}
