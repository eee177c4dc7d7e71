/*
 * Replacement for the app's backend, which cannot be had (NOTES.md decision 4): small helpers of
 * the replacement server to build and read Gson trees.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

final class Json {

    private Json() {
    }

    /** An object of key/value pairs: o("a", 1, "b", "x"). */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], v(kv[i + 1]));
        return o;
    }

    static JsonArray a(Iterable<?> values) {
        JsonArray a = new JsonArray();
        for (Object v : values) a.add(v(v));
        return a;
    }

    static JsonElement v(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Iterable) return a((Iterable<?>) v);
        return new JsonPrimitive(v.toString());
    }

    /** A JSON object from text, or an empty object when the text is not one. */
    static JsonObject parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text == null ? "" : text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** The value as text ("" when missing or null); numbers and strings alike. */
    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The value as an int, from a number or a numeric string; def otherwise. */
    static int i(JsonObject o, String key, int def) {
        try {
            return (int) Double.parseDouble(s(o, key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static JsonObject error(String message) {
        return o("error", true, "message", message);
    }
}
