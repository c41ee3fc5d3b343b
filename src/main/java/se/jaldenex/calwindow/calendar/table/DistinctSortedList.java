/*
 * Keeps elements in ascending order in an internal ArrayList, ordered by the given Comparator or,
 * without one, by the elements' own compareTo. add and addLast find a position by binary search,
 * either before or after any run of equal elements. The Duplicate mode then decides whether an
 * equal element is added beside the run, replaces a member of it, or is dropped. indexOf,
 * lastIndexOf and the remove methods use the same searches, so equality here means a comparison
 * result of zero, not equals. Positional inserts and set throw, because they could break the
 * order.
 */
package se.jaldenex.calwindow.calendar.table;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

public class DistinctSortedList<E> extends AbstractList<E> {

	/**
	 * ADD keeps equal elements side by side, REPLACE overwrites the matched equal element, and
	 * IGNORE leaves the list unchanged.
	 */
	public static enum Duplicate { ADD, REPLACE, IGNORE };
	
	public static final Duplicate DUPLICATE_ADD = Duplicate.ADD;
	public static final Duplicate DUPLICATE_REPLACE = Duplicate.REPLACE;
	public static final Duplicate DUPLICATE_IGNORE = Duplicate.IGNORE;
	
	private final ArrayList<E> items;
	private final Comparator<E> comparator;
	private final Duplicate mode;

	public DistinctSortedList() {
		this(null, null);
	}

	public DistinctSortedList(Comparator<E> comparator) {
		this(comparator, null);
	}

	public DistinctSortedList(Comparator<E> comparator, Duplicate mode) {
		this.items = new ArrayList<E>();
		this.comparator = comparator;
		// A null mode falls back to ADD, so duplicates are kept.
		this.mode = (mode != null ? mode : DUPLICATE_ADD);
	}

	@Override
	public E get(int index) {
		return items.get(index);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public Iterator<E> iterator() {
		return items.iterator();
	}

	@Override
	public boolean add(E element) {
		
		// Index of the first element not less than element; with [1,3,3,5] and 3 this is 1, so the
		// new 3 goes before the existing 3s or, in REPLACE mode, overwrites the one at index 1.
		int insertIndexBefore = getInsertIndexBefore(element);

		if (insertIndexBefore< items.size()) {
			if (mode != DUPLICATE_ADD && compare(element, items.get(insertIndexBefore)) == 0) {
				if (mode == DUPLICATE_REPLACE) {
					items.set(insertIndexBefore,  element);
				}
			} else {
				items.add(insertIndexBefore, element);
			}
		} else {
			items.add(element);
		}
		
        // Returns true in every mode, including when IGNORE drops the element.
        return true;
	}

	public boolean addLast(E element) {

		// Index just past the last element not greater than element; for [1,3,3,5] and 3 this is
		// 3, so the element at index 2 is the one checked for equality.
		int insertIndexAfter = getInsertIndexAfter(element);

		if (insertIndexAfter != 0) {
			if (mode != DUPLICATE_ADD && compare(element, items.get(insertIndexAfter - 1)) == 0) {
				if (mode == DUPLICATE_REPLACE) {
					items.set(insertIndexAfter - 1,  element);
				}
			} else if (insertIndexAfter < items.size()){
				items.add(insertIndexAfter, element);
			}
			else {
				items.add(element);
			}
		} else {
			// Zero means the list is empty or element is smaller than the first item, so no equal
			// element can exist and no duplicate check is needed.
			items.add(0, element);
		}

		return true;
	}
	
    @SuppressWarnings("unchecked")
	@Override
	public boolean addAll(Collection<? extends E> collection) throws NullPointerException {
		if (collection == null) {
			throw new NullPointerException();
		} else if (collection.size() == 0) {
			// An empty collection returns false; otherwise the result is true regardless of how
			// many elements the mode kept.
			return false;
		}
		
    	for (E element : collection) {
    		add(element);
    	}
    	return true;
	}

	public boolean addAllLast(Collection<? extends E> collection) throws NullPointerException {
		if (collection == null) {
			throw new NullPointerException();
		} else if (collection.size() == 0) {
			return false;
		}
		
		for (E element : collection) {
			addLast(element);
		}
		return true;
	}
	
    @Override
    public E remove(int index) {
        return items.remove(index);
    }

    @Override
    public boolean remove(Object object) {
    	// Removes only the first element comparing equal; any other equal elements stay.
    	int index = indexOf(object);
    	if (index != -1) {
    		remove(index);
    	}
    	return index != -1;
    }

    public boolean removeLast(Object object) {
    	int index = lastIndexOf(object);
    	if (index != -1) {
    		remove(index);
    	}
    	return index != -1;
    }
    
    @Override
	public boolean removeAll(Collection<?> collection) throws NullPointerException {
		if (collection == null) {
			throw new NullPointerException();
		}
		
		boolean result = false;
    	// Each entry of collection removes at most one matching element, so removing every copy
    	// needs one entry per copy.
    	for (Object object : collection) {
    		if (remove(object)) {
    			result = true;
    		}
    	}
    	return result;
	}

	public boolean removeAllLast(Collection<?> collection) throws NullPointerException {
		if (collection == null) {
			throw new NullPointerException();
		}

		boolean result = false;
		for (Object object : collection) {
			if (removeLast(object)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean retainAll(Collection<?> collection) throws UnsupportedOperationException {
    	throw new UnsupportedOperationException();
	}
	
	@Override
	public void add(int index, E element) throws UnsupportedOperationException {
    	throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) throws UnsupportedOperationException {
    	throw new UnsupportedOperationException();
    }

    @Override
    public E set(int index, E object) throws UnsupportedOperationException {
    	throw new UnsupportedOperationException();
    }
    
	/*
     * Negative number: first object "before" to these objects.
     * Zero number: first object "equals" to these objects.
     * Positive number: first object "after" to these objects.
     */
    @SuppressWarnings("unchecked")
	protected int compare(E a, E b) {
    	final int comp;
    	if (comparator != null) {
    		comp = comparator.compare(a, b);
    	} else {
    		// Without a comparator the elements must implement Comparable, or this cast throws
    		// ClassCastException.
    		comp = ((Comparable<E>) a).compareTo(b);
    	}
    	return comp;
    }
    
	protected int getInsertIndexBefore(E item) {
		int result;
		// An empty list or an item not greater than the first element goes to index 0; otherwise
		// items[0] is less than item, which the search below relies on.
		if (size() == 0 || compare(item, items.get(0)) <= 0) {
			result = 0;
		} else {

			// The list is not empty
			// The object is after the first item

			int index1 = 0;
			int index2 = size()-1;
			// Invariant: items[index1] is less than item, and the last such element lies within
			// index1..index2; the loop narrows to it.
			while (index1 < index2) {
				// Rounding the midpoint up keeps index above index1, so index1 = index always
				// moves and the loop cannot stall when index2 is index1 + 1.
				int index = (index1+index2+1) / 2;
				if (compare(item, items.get(index)) <= 0) {
					index2 = index-1;
				}
				else {
					index1 = index;
				}
			}
			result = index1+1;
		}
		return result;
	}

	protected int getInsertIndexAfter(E item) {
		int result;
		// Same search as getInsertIndexBefore but with strict less-than, so elements equal to item
		// count as on the left and the result lands after all of them.
		if (size() == 0 || compare(item, items.get(0)) < 0) {
			result = 0;
		} else {
			int index1 = 0;
			int index2 = size()-1;
			while (index1 < index2) {
				int index = (index1+index2+1) / 2;
				if (compare(item,items.get(index)) < 0) {
					index2 = index-1;
				}
				else {
					index1 = index;
				}
			}
			result = index1+1;
		}
		return result;
	}

    @SuppressWarnings("unchecked")
    @Override
    public int indexOf(Object object) {
    	try {
    		E item = (E) object;
    		int index = getInsertIndexBefore(item);
    		// A match needs the element at the insert position to compare equal; an index equal to
    		// size means every element is smaller.
    		return index < items.size() && compare(item, items.get(index)) == 0 ? index : -1;
    	} catch (Exception e) {
    		return -1;
    	}
    }

    @SuppressWarnings("unchecked")
    @Override
    public int lastIndexOf(Object object) {
    	try {
    		E item = (E) object;
    		int index = getInsertIndexAfter(item);
    		return index != 0 && compare(item, items.get(index-1)) == 0 ? index-1 : -1;
    	} catch (Exception e) {
    		return -1;
    	}
    }
    
}
