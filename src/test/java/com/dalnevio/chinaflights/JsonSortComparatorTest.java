/*
 * Checks AppUtils.sortJsonObjects and sortJsonArray on objects that each hold one "key" string.
 * The resulting order is turned into a space-separated string so that one assertion covers the
 * whole order.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;

import com.dalnevio.chinaflights.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The order popup's "lowest price" sort rests on these rules. */
public class JsonSortComparatorTest {

    private static ArrayList<JSONObject> flights(String... values) throws Exception {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        for (String value : values) {
            list.add(new JSONObject().put("key", value));
        }
        return list;
    }

    /**
     * Joins the keys with single spaces and trims the last one, giving strings such as "9 10 120".
     */
    private static String keys(ArrayList<JSONObject> list) {
        StringBuilder keys = new StringBuilder();
        for (JSONObject o : list) {
            keys.append(o.optString("key")).append(' ');
        }
        return keys.toString().trim();
    }

    @Test
    public void sortsNumbersAsNumbersAndTextAsText() throws Exception {
        // Numbers compare by value. Compared as text the result would be "10 120 9".
        assertEquals("9 10 120", keys(AppUtils.sortJsonObjects(flights("120", "9", "10"), "key", "asc")));
        // "dsc" sorts in descending order.
        assertEquals("120 10 9", keys(AppUtils.sortJsonObjects(flights("9", "120", "10"), "key", "dsc")));
        // one value is not a number: both are compared as text
        assertEquals("10 9x", keys(AppUtils.sortJsonObjects(flights("9x", "10"), "key", "asc")));
        assertEquals("b a", keys(AppUtils.sortJsonObjects(flights("a", "b"), "key", "dsc")));
        // an unknown order keeps the given order
        assertEquals("3 1 2", keys(AppUtils.sortJsonObjects(flights("3", "1", "2"), "key", "up")));
        // The JSONArray form sorts by the same rules.
        JSONArray sorted = AppUtils.sortJsonArray(new JSONArray(flights("2", "1")), "key", "asc");
        assertEquals("1", sorted.getJSONObject(0).getString("key"));
    }
}
