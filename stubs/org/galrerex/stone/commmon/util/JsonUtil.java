/*
 * Stand-in for the maker's common library (org.galrerex.stone.commmon), which no registry serves:
 * only the members that this project calls.
 */
package org.galrerex.stone.commmon.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class JsonUtil {

    private static final Gson GSON = new Gson();

    /** a mutable map of the JSON object; malformed JSON throws Gson's JsonSyntaxException */
    public static Map<String, Object> json2Map(String json) {
        return GSON.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
    }
}
