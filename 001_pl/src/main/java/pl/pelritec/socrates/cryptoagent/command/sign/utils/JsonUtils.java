/*
 * Static helpers for reading string parameters from a JSON object. Only getParam requires a
 * non-null object.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.utils;

import javax.json.JsonObject;
import javax.json.JsonString;

public final class JsonUtils {

    public static boolean hasParameter(JsonObject object) {
        return object != null;
    }

    public static JsonString getParam(JsonObject object, String identifier) {
        return object.getJsonString(identifier);
    }

    /**
     * toString gives the quoted JSON text, so an empty value reads as two quote characters.
     */
    public static boolean isNotEmpty(JsonString jsonString) {
        return null != jsonString && !"\"\"".equals(jsonString.toString());
    }

    public static boolean jSonStringEquals(JsonString jsonString, String stringObject) {
        return jsonString != null && jsonString.toString().toLowerCase().equals(stringObject);
    }
}
