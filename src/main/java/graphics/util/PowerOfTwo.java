/*
 * Rounds a positive int up to a power of two.
 */
package graphics.util;

public class PowerOfTwo {

    // 返回不小于x的最小的2的次方
    public static int nextPowerOfTwo(int x) {
        // Values above 2^30 are rejected because the next power would overflow int.
        if (x <= 0 || x > 1 << 30) {
            throw new IllegalArgumentException();
        }
        // The decrement keeps exact powers unchanged: 8 becomes 7 (0b111), which already has every
        // lower bit set, and 7+1 gives 8. For 5, the value 4 (0b100) has its lower bits filled to
        // 0b111, and adding one gives 8.
        x--;
        x |= x >> 16;
        x |= x >> 8;
        x |= x >> 4;
        x |= x >> 2;
        x |= x >> 1;
        x++;
        return x;
    }
}
