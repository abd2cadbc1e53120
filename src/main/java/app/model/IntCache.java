/*
 * Boxes ints, returning one shared Integer per value from -2000 to 1999 from a table filled at
 * class load; other values are boxed normally.
 */
package app.model;

class IntCache {
    private static final Integer[] cache = new Integer[4000];

    static {
        for(int i = 0; i<cache.length; i++) {
            cache[i] = Integer.valueOf(i - 2000);
        }
    }

    public static Integer boxInt(int i) {
        if(i >= -2000 && i <= 1999) {
            return cache[i+2000];
        } else {
            return Integer.valueOf(i);
        }
    }
}
