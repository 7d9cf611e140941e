package obvetra.application.evvolin.backend.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads of server records given as JSON, for ActivityRecordSyncManager and DiaryRecordSyncManager.
 * A missing or null value reads as null (0 for numbers).
 */
class JsonFields {

    static JsonObject getObject(JsonObject jsonObject, String key) {
        JsonElement element = jsonObject.get(key);
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        return element.getAsJsonObject();
    }

    static String getString(JsonObject jsonObject, String key) {
        JsonElement element = jsonObject.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.getAsString();
    }

    static double getDouble(JsonObject jsonObject, String key) {
        JsonElement element = jsonObject.get(key);
        if (element == null || element.isJsonNull()) {
            return 0;
        }
        return element.getAsDouble();
    }
}
