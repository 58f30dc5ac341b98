/*
 * Static helpers that fetch command parameters as JsonString and test them through their quoted
 * toString() form rather than the unquoted value.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.json;

import javax.json.JsonObject;
import javax.json.JsonString;

public final class JsonUtils {
    public static boolean hasParameter(JsonObject commandObject) {
        return commandObject != null;
    }

    public static JsonString getParam(JsonObject commandObject, String param) {
        return commandObject.getJsonString(param);
    }

    // toString() yields the quoted JSON form, so an empty string reads as ""
    public static boolean isNotEmpty(JsonString jsonString) {
        return null != jsonString && !"\"\"".equals(jsonString.toString());
    }

    public static boolean jSonStringEquals(JsonString jsonString, String expectedValue) {
        // toString() keeps the quotes, so expectedValue must be quoted and lowercase: a value Abc
        // becomes "\"abc\"" and matches only "\"abc\"".
        return jsonString != null && jsonString.toString().toLowerCase().equals(expectedValue);
    }
}
