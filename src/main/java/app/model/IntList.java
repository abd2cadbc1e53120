/*
 * Appends ints to an array that grows when full and reads them back by position.
 */
package app.model;

public class IntList {

	private int[] values = new int[10];
	private int count = 0;

	public void add(int i) {
		if (count >= values.length) {
			// Grows by count but by at most 32768 slots, so 10 slots become 20 and 40000 become
			// 72768.
			int additional = Math.min(32768, count);
			int[] newValues = new int[count + additional];

			System.arraycopy(values, 0, newValues, 0, count);

			values = newValues;
		}

        values[count++] = i;
	}

	public int get(int pos) {
		if (pos < count) {
			return values[pos];
		} else {
			throw new ArrayIndexOutOfBoundsException(pos);
		}
	}

	public int size() {
		return count;
	}

}
