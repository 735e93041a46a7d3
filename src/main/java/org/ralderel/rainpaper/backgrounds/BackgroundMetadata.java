/*
 * Pairs a numeric background source id with a free-form Gson object that the source can fill in.
 * Both round-trip through a JSON string under the keys "sourceId" and "user", and getSource
 * resolves the id through BackgroundSourceRegistry.
 */
package org.ralderel.rainpaper.backgrounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class BackgroundMetadata {
    private final int mSourceId;
    private final JsonObject mUserObject;

    public int getSourceId() {
        return mSourceId;
    }

    public BackgroundSource getSource() {
        return BackgroundSourceRegistry.findSource(mSourceId);
    }

    public JsonObject getUserObject() {
        return mUserObject;
    }

    /**
     * Starts with an empty user object, so toJson writes an object rather than null.
     */
    public BackgroundMetadata(int sourceId) {
        mSourceId = sourceId;
        mUserObject = new JsonObject();
    }

    public BackgroundMetadata(int sourceId, JsonObject userObject) {
        mSourceId = sourceId;
        mUserObject = userObject;
    }

    public String toJson() {
        JsonObject outputObject = new JsonObject();
        outputObject.addProperty("sourceId", mSourceId);
        outputObject.add("user", mUserObject);
        return outputObject.toString();
    }

    /**
     * Returns null when the parser yields null. If "sourceId" or "user" is missing, get returns
     * null and the chained call throws. For example, {"sourceId":1,"user":{}} gives source 1 with
     * an empty user object.
     */
    public static BackgroundMetadata fromJson(String jsonString) {
        JsonElement element = new JsonParser().parse(jsonString);

        if (element == null)
            return null;

        JsonObject rootObject = element.getAsJsonObject();
        return new BackgroundMetadata(rootObject.get("sourceId").getAsInt(), rootObject.get("user").getAsJsonObject());
    }
}
