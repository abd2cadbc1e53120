/*
 * Collects one render entry per face in five parallel arrays. count is the index of the last
 * filled slot, and -1 means the queue is empty. add fills slots in order, and sort reorders a
 * range by sortKeys while moving every array in step. A separate list gathers dirty objects
 * through addDirty, and flushDirty releases them; only these two methods are synchronized.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

final class RenderQueue implements Serializable {

	private static final int HISTOGRAM_BUCKETS = 30;

	private int pivotIndex;

	int capacity;
	int count;
	WorldObject[] items;
	int[] depths;
	int[] itemIds;
	int[] layers;
	float[] sortKeys;

	long frameStamp = -1;

	private int overflowCount = 0;
	private int maxDepth = 0;
	private ArrayList<WorldObject> dirtyRenderables = new ArrayList<WorldObject>();

	private int[] histogram = new int[HISTOGRAM_BUCKETS];

	/**
	 * Each array gets capacity + 1 slots because add increments count before it writes, so a full
	 * queue uses indices 0 through capacity.
	 */
	RenderQueue(int capacity) {
		int elements = capacity + 1;
		items = new WorldObject[elements];
		itemIds = new int[elements];
		layers = new int[elements];
		sortKeys = new float[elements];
		depths = new int[elements];
		this.capacity = capacity;
		count = -1;
	}

	/**
	 * Sets pivotIndex to whichever is larger of sortKeys[i] and the first different key in i..j,
	 * or leaves it at -1 when all keys are equal. For keys 3,3,5 the pivot is index 2; for 3,3,1
	 * it is index 0.
	 */
	private void findPivot(int i, int j) {
		pivotIndex = -1;
		float firstKey = sortKeys[i];
		int k = i;
		while (pivotIndex == -1 && k <= j) {
			if (sortKeys[k] > firstKey) {
				pivotIndex = k;
			} else if (sortKeys[k] < firstKey) {
				pivotIndex = i;
			}
			k++;
		}
	}

	private void swap(int a, int b) {
		float hf = sortKeys[b];
		sortKeys[b] = sortKeys[a];
		sortKeys[a] = hf;

		WorldObject hp = items[b];
		items[b] = items[a];
		items[a] = hp;

		int hi = itemIds[b];
		itemIds[b] = itemIds[a];
		itemIds[a] = hi;

		hi = depths[b];
		depths[b] = depths[a];
		depths[a] = hi;

		hi = layers[b];
		layers[b] = layers[a];
		layers[a] = hi;
	}

	/**
	 * Sorts entries 0..to-1 into value buckets in place and leaves the order inside each bucket to
	 * the insertion sort that follows. There are to / 20 buckets but never fewer than 30, so 1000
	 * entries use 50.
	 */
	private void bucketSort(int from, int to) {
		float min = sortKeys[0];
		int max = 0;

		int buckets = to / 20;

		if (buckets < HISTOGRAM_BUCKETS) {
			buckets = HISTOGRAM_BUCKETS;
		}

		if (buckets > histogram.length) {
			histogram = new int[buckets];
		}

		int[] bucketEnds = histogram;
		int len = bucketEnds.length;
		for (int i = 0; i < len; i++) {
			bucketEnds[i] = 0;
		}

		for (int i = 1; i < to; i++) {
			if (sortKeys[i] < min) {
				min = sortKeys[i];
			}
			if (sortKeys[i] > sortKeys[max]) {
				max = i;
			}
		}

		float maxValue = sortKeys[max];
		// When the minimum equals the maximum, every key is the same, and the scale below would
		// divide by zero.
		if (min == maxValue) {
			return;
		}

		// Maps min to bucket 0 and max to the last bucket: with min 0, max 10 and 30 buckets, dist
		// is 2.9 and key 5 lands in bucket 14.
		float dist = (buckets - 1) / (float) (maxValue - min);
		for (int i = 0; i < to; i++) {
			int bucketIndex = (int) ((sortKeys[i] - min) * dist);
			bucketEnds[bucketIndex]++;
		}

		// After this prefix sum, bucketEnds[i] is one past the last slot of bucket i, and each
		// placement below counts it down.
		for (int i = 1; i < buckets; i++) {
			bucketEnds[i] += bucketEnds[i - 1];
		}

		// The maximum goes to slot 0 to start the first cycle, since it belongs in the last
		// bucket. Each cycle drops the carried entry into the top free slot of its bucket and
		// picks up the entry that was there.
		swap(max, 0);
		int steps = to - 1;
		int j = 0;
		int i = buckets - 1;
		int s = 0;

		// Permute the entries in cycles into their buckets
		while (s < steps) {
			while (j > bucketEnds[i] - 1) {
				j++;
				i = (int) ((sortKeys[j] - min) * dist);
			}

			float temp_f = sortKeys[j];
			int temp_i = itemIds[j];
			int temp_d = depths[j];
			int temp_l = layers[j];
			WorldObject temp_p = items[j];

			float tf = 0f;
			int ti = 0;
			int td = 0;
			int tl = 0;
			WorldObject tp = null;

			while (j != bucketEnds[i]) {
				i = (int) ((temp_f - min) * dist);
				int array_index = (bucketEnds[i]) - 1;

				tf = sortKeys[array_index];
				sortKeys[array_index] = temp_f;
				temp_f = tf;

				ti = itemIds[array_index];
				itemIds[array_index] = temp_i;
				temp_i = ti;

				td = depths[array_index];
				depths[array_index] = temp_d;
				temp_d = td;

				tl = layers[array_index];
				layers[array_index] = temp_l;
				temp_l = tl;

				tp = items[array_index];
				items[array_index] = temp_p;
				temp_p = tp;

                --bucketEnds[i];
                ++s;
			}
		}
	}

	/**
	 * Walks leftwards from the right end and shifts each out-of-order entry right past smaller
	 * keys, so everything to the right of i stays sorted. Returns whether anything moved.
	 */
	private boolean insertionSort(int from, int to) {
		boolean hasRun = false;

		for (int i = to - 2; i >= from; i--) {
			if (sortKeys[i + 1] < sortKeys[i]) {
				hasRun = true;
				float a = sortKeys[i];
				WorldObject p = items[i];
				int id = itemIds[i];
				int d = depths[i];
				int l = layers[i];
				int j = i;
				while (j + 1 < to && (sortKeys[j + 1]) < a) {
					sortKeys[j] = sortKeys[j + 1];
					items[j] = items[j + 1];
					itemIds[j] = itemIds[j + 1];
					depths[j] = depths[j + 1];
					layers[j] = layers[j + 1];
					j++;
				}
				sortKeys[j] = a;
				items[j] = p;
				itemIds[j] = id;
				depths[j] = d;
				layers[j] = l;
			}
		}

		return hasRun;
	}

	/**
	 * Moves keys below pivotValue to the left and returns the first index of the part holding keys
	 * at or above it. The pivot is the larger of two distinct keys, so both parts are non-empty;
	 * for 3,1 with pivot 3 the result is 1.
	 */
	private int partition(int i, int j, float pivotValue) {
		while (i <= j) {
			if (sortKeys[i] < pivotValue) {
				i++;
			} else if (sortKeys[j] >= pivotValue) {
				j--;
			} else {
				float hf = sortKeys[j];
				sortKeys[j] = sortKeys[i];
				sortKeys[i] = hf;

				WorldObject hp = items[j];
				items[j] = items[i];
				items[i] = hp;

				int hi = itemIds[j];
				itemIds[j] = itemIds[i];
				itemIds[i] = hi;

				hi = layers[j];
				layers[j] = layers[i];
				layers[i] = hi;

				hi = depths[j];
				depths[j] = depths[i];
				depths[i] = hi;
				i++;
				j--;
			}
		}
		return i;
	}

	private void quickSort(int i, int j) {
		float pivotValue;

		findPivot(i, j);
		if (pivotIndex != -1) {
			pivotValue = sortKeys[pivotIndex];
			int k = partition(i, j, pivotValue);
			quickSort(i, k - 1);
			quickSort(k, j);
		}
	}

	synchronized void addDirty(WorldObject obj) {
		if (!dirtyRenderables.contains(obj)) {
			dirtyRenderables.add(obj);
		}
	}

	/**
	 * Entries beyond capacity are dropped and only counted. reset does not clear overflowCount, so
	 * the warning is logged once per queue. Objects with hasLayer store 1E06F minus the key, which
	 * reverses their order: sk 10 becomes 999990 and sorts after sk 20, which becomes 999980.
	 */
	void add(WorldObject obj, float depth, int layer, Face tri) {
		if (count < capacity) {
			int faceId = tri.getId();
			int depthTriangleIndex = tri.getDepth() - 1;
			count++;
			if (depthTriangleIndex > maxDepth) {
				maxDepth = depthTriangleIndex;
			}

			depths[count] = depthTriangleIndex;
			items[count] = obj;
			itemIds[count] = faceId;

			float layerOffset = obj.depthOffset;
			float sk = depth+layerOffset;
			if (obj.hasLayer) {
				sortKeys[count] = 1E06F - sk;
			} else {
				sortKeys[count] = sk;
			}

			layers[count] = layer;
		} else {
			if (overflowCount == 0) {
				Logger.log("You've exceeded the configured instance limit for the visibility list. Consider adjusting Config.maxPolysVisible!", 1);
			}
			//If this happens, then you have to bump Config.maxPolysVisible
			overflowCount++;
		}
	}

	void reset() {
		count = -1;
		maxDepth = 0;
	}

	void clear() {
		reset();
		for (int i = 0; i <= capacity; i++) {
			items[i] = null;
		}
	}

	/**
	 * Only objects flagged neighbourUpdated get their releasables released and their flag cleared;
	 * the whole list is emptied afterwards in either case.
	 */
	synchronized void flushDirty() {
		int size = dirtyRenderables.size();
		for (int i = 0; i < size; i++) {
			WorldObject dirtyRenderable = dirtyRenderables.get(i);
			if (dirtyRenderable.neighbourUpdated) {
				int len = dirtyRenderable.releasables.size();
				for (int j = 0; j < len; j++) {
					dirtyRenderable.releasables.get(j).release();
				}
				dirtyRenderable.neighbourUpdated = false;
			}
		}
		dirtyRenderables.clear();
	}

	/**
	 * Returns the capacity of this queue
	 * 
	 * @return The initial capacity of this queue
	 */
	public int size() {
		return capacity;
	}

	/**
	 * a and b are inclusive, and the bucket and insertion sorts take an exclusive end, hence b +
	 * 1.
	 */
	void sort(int a, int b) {
		if ((b - a) >= Config.bucketSortThreshold) {
			bucketSort(a, b + 1);
			insertionSort(a, b + 1);
		} else {
			quickSort(a, b);
		}

	}
}
