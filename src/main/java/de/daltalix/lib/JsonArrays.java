/*
 * Flattens any number of JSON arrays into one new array, copying elements in argument order; for
 * example, [1,2] and [3] give [1,2,3].
 */
package de.daltalix.lib;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrays {

    /**
     * Concatenates several JSON arrays into one new
     */
    static JSONArray concatArrays(JSONArray... args) {
        JSONArray result = new JSONArray();
        for (JSONArray array : args) {
            try {
                // An error stops copying only the current array: elements already copied stay,
                // later arrays are still processed, and a null argument is skipped this way.
                for (int i = 0; i < array.length(); i++) {
                    result.put(array.get(i));
                }
            } catch (JSONException e) {
                Logger.logError(e + " when concatenating json arrays: " + e.getMessage());
            } catch (Exception e) {
                Logger.logError(e + " when concatenating json arrays: " + e.getMessage());
            }
        }
        return result;
    }
}
