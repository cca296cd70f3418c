/**
 * Slots are reused, not compacted.
 */
public final class ObjectPool {
    private Object[] items;
    public int size;

    public ObjectPool() {
		items = new Object[1];
		items[0] = null;
		size = 0;
    }

    /**
     * The array grows by one slot per append once full, copying it each time.
     */
    public final void add(Object item) {
		// find an empty slot in the array and put the object in it
		for (int i = items.length; --i >= 0;) {
			if (items[i] == null) {
				items[i] = item;
				
				if (i >= size)
					size++;
				
				return;
			}
		}
				 
		if (size == items.length) {
			// if we didn't find an empty slot then grow the array
			Object[] _items = new Object[items.length + 1];
			System.arraycopy(items, 0, _items, 0, items.length);
		
			items = _items;
		}

		items[size] = item;
		size++;
    }

    public final Object get(int index) {
    	return items[index];
    }

    /**
     * Leaves a null hole and keeps size, so get may return null below size.
     */
    public final void remove(int index) {
		items[index] = null;
    }

    public final void clear() {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				items[i] = null;
			}
		
			items = new Object[1];
			size = 0;
		}
    }
}
