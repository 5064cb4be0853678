package org.calretra.gunship;

import java.util.ArrayList;

/**
 * A list that removes an element by moving the last element into its slot,
 * so the order of the elements is not kept.
 */
final class SwapRemoveList extends ArrayList
{
	SwapRemoveList()
	{
	}

	/**
	 * The argument is ignored; the list starts with room for 50 elements.
	 */
	SwapRemoveList(byte unused)
	{
		super(50);
	}
	
	/**
	 * Runs in constant time. When index is the last slot, it is written onto itself and then
	 * removed, which still works.
	 */
	public final Object swapRemoveAt(int index)
	{
		Object o = get(index);
		
		set(index, get(size() - 1));
		remove(size() - 1);
		
		return o;
	}
	
	public final boolean swapRemove(Object object)
	{
		// Removes only the first element equal to object. Returning false leaves the list
		// unchanged.
		int index = indexOf(object);
		if(index < 0)
		{
			return false;
		}
		else
		{
			set(index, get(size() - 1));
			remove(size() - 1);
			return true;		
		}
	}	
}
