/*
 * Only the first _size slots of _data are live, and every index check is against _size, not the
 * array length. Growth at least doubles the array.
 */
package milator.util;

/**
 * Growable array of floats.
 */
public class FloatVector {
	private float[] _data;
	private int _size;

	public FloatVector() {
		_data = new float[16];
		_size = 0;
	}

	private void ensureCapacity(int capacity) {
		if (capacity > _data.length) {
			// Doubling keeps repeated adds cheap on average. For example, the 17th add grows 16
			// slots to 32.
			float[] newData = new float[Math.max(capacity, _data.length * 2)];
			System.arraycopy(_data, 0, newData, 0, _size);
			_data = newData;
		}
	}

	public void addElement(float value) {
		ensureCapacity(_size + 1);
		_data[_size++] = value;
	}




	public void insertElementAt(float value, int index) {
		if (index < 0 || index > _size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		ensureCapacity(_size + 1);
		// Shifts entries index to _size-1 one slot right. When index equals _size the copy is
		// empty and the call appends.
		System.arraycopy(_data, index, _data, index + 1, _size - index);
		_data[index] = value;
		_size++;
	}

	public void removeElementAt(int index) {
		if (index < 0 || index >= _size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		// The tail shifts left over the removed slot. The old last slot is left beyond _size.
		System.arraycopy(_data, index + 1, _data, index, _size - index - 1);
		_size--;
	}

	public void setElementAt(float value, int index) {
		if (index < 0 || index >= _size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		_data[index] = value;
	}

	public float elementAt(int index) {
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
	public float[] getRawArray() {
		return _data;
	}
}
