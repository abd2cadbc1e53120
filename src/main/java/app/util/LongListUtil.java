/*
 * Converts between org.json arrays and lists, and finds the position of the value nearest a target
 * in an ascending list of longs.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class LongListUtil {

    /**
     * Entries that are not numbers become 0 through optLong; a null array gives an empty list, and
     * the result is wrapped as a synchronized list.
     */
    public static List<Long> toLongList(JSONArray array) {
        List<Long> list = new ArrayList<>();
        int size = array != null ? array.length() : 0;
        for(int i = 0; i < size; i++){
            list.add(array.optLong(i));
        }
        return Collections.synchronizedList(list);
    }

    /**
     * Binary search on an ascending list that compares each midpoint with its right neighbour. For
     * [1, 4, 9] and a target of 5, the range narrows to index 0, and the final check moves to
     * index 1 because 4 is nearer than 1. On a tie, the lower index is returned.
     */
    public static int findClosestIndex(List<Long> list, long item) {
        int max = list.size() - 1;
        int min = 0;
        if (max == 0) {
            return 0;
        }
        int mid = 0;
        while (min < max) {
            mid = (max + min) / 2;
            if (item == list.get(mid)) {
                return mid;
            }
            else if (Math.abs(item - list.get(mid)) > Math.abs(item - list.get(mid + 1))) {
                // The closest number must larger than mid.
                min = mid + 1;
            }
            else {
                // The closest number is mid or smaller than mid.
                max = mid;
            }
        }
        // The closest number is mid or mid + 1.
        if (Math.abs(item - list.get(mid)) > Math.abs(item - list.get(mid + 1))) {
            mid++;
        }
        return mid;
    }

    public static JSONArray toJsonArray(List list) {
        JSONArray jsonArray = new JSONArray();
        int size = list != null ? list.size() : 0;
        for(int i = 0; i < size; i++){
            jsonArray.put(list.get(i));
        }
        return jsonArray;
    }
}
