package milator.util;

/**
 * Growable array of ints.
 */
public class IntVector {
	private int[] _data;
	private int _size;

	public IntVector() {
		_data = new int[16];
		_size = 0;
	}

	private void ensureCapacity(int capacity) {
		if (capacity > _data.length) {
			int[] newData = new int[Math.max(capacity, _data.length * 2)];
			System.arraycopy(_data, 0, newData, 0, _size);
			_data = newData;
		}
	}

	public void addElement(int value) {
		ensureCapacity(_size + 1);
		_data[_size++] = value;
	}

	public void insertElementAt(int value, int index) {
		if (index < 0 || index > _size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		ensureCapacity(_size + 1);
		System.arraycopy(_data, index, _data, index + 1, _size - index);
		_data[index] = value;
		_size++;
	}



	public void removeElementAt(int index) {
		if (index < 0 || index >= _size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		System.arraycopy(_data, index + 1, _data, index, _size - index - 1);
		_size--;
	}

	public void setElementAt(int value, int index) {
		if (index < 0 || index >= _size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		_data[index] = value;
	}

	public int elementAt(int index) {
		if (index < 0 || index >= _size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return _data[index];
	}

	public int getSize() {
		return _size;
	}

	public int size() {
		return _size;
	}

	/** The backing array; only the first getSize() entries are in use. */
	public int[] getRawArray() {
		return _data;
	}

	/**
	 * Inserts into an ascending vector, after any equal values, and returns the index where the
	 * value went.
	 */
	public int addElementSorted(int value) {
		int index = indexOfNextLargestElementInSortedArray(value, _data, _size, _size);
		insertElementAt(value, index);
		return index;
	}

	/** Index of the value in an ascending vector, or -1 when it is absent. */
	public int findIndexByBinarySearch(int value) {
		int lo = 0;
		int hi = _size - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (_data[mid] < value) {
				lo = mid + 1;
			} else if (_data[mid] > value) {
				hi = mid - 1;
			} else {
				return mid;
			}
		}
		return -1;
	}

	/**
	 * Index of the first of the first size entries of the ascending array that is larger than
	 * value, or notFound when none is.
	 */
	public static int indexOfNextLargestElementInSortedArray(int value, int[] arr, int size, int notFound) {
		int lo = 0;
		int hi = size;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (arr[mid] <= value) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return (lo < size) ? lo : notFound;
	}
}
