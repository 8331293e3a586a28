package pica;

/* A ScrollList that keeps its items sorted */
public final class SortedList extends ScrollList 
{
	public SortedList()
	{
		super(Pica.screenHeight);
	}
	
	/**
	 * Inserts an item into the list in the correct position, its order
	 * being determined by the return value of 'compareByPriority'.
	 */
	public final void insertAscending(ListItem item)
	{
		// Items already present by equals are ignored, so inserting the same item twice leaves one
		// copy.
		if (getItems().contains(item)) { return; }
		int index = 0;
		int lhs = 0;
		int rhs = items.size()-1;
		if (rhs == -1) { items.addElement(item); return; }
		// Special case for insertions with exactly one element
		if (rhs == 0)
		{
			// Ties go in front of the single existing element; only a strictly greater item is
			// appended.
			if (item.compareByPriority((ListItem)items.elementAt(rhs)) > 0)
			{ items.addElement(item); }
			else { items.insertElementAt(item, rhs); }
			return;
		}
		// Any other insertion
		while (lhs < rhs)
		{
			index = (lhs+rhs) >> 1;
			// If the element we're inserting has the same priority, just
			// tack it directly ahead of this element
			if (item.compareByPriority((ListItem)items.elementAt(index)) == 0)
			{
				// An equal item lands in front of the matching element already at this index.
				items.insertElementAt(item, index);
				return;
			}
			// Finetune by using a binary search
			if (item.compareByPriority((ListItem)items.elementAt(index)) < 0)
			{ rhs = index-1; }
			else { lhs = index+1; }
			// Once the window spans two slots or fewer, the item is placed directly. Inserting 4
			// into [1,3,5]: index 1, 4 > 3 so lhs becomes 2, then 4 < 5 puts it at 2, giving
			// [1,3,4,5].
			if (rhs-lhs <= 1) 
			{
				if (item.compareByPriority((ListItem)items.elementAt(lhs)) < 0) 
				{ items.insertElementAt(item, lhs); }
				else if (item.compareByPriority((ListItem)items.elementAt(rhs)) > 0)
				{ items.insertElementAt(item, rhs+1); }
				else { items.insertElementAt(item, rhs); }
				return;
			}
		}
	}
	
	/**
	 * Inserts an item into the list in the correct position, its order
	 * being determined by the return value of 'compareBySortKey'.
	 */
	public final void insertDescending(ListItem item)
	{
		// Same steps as insertAscending, with compareBySortKey deciding the order.
		if (getItems().contains(item)) { return; }
		int index = 0;
		int lhs = 0;
		int rhs = items.size()-1;
		if (rhs == -1) { items.addElement(item); return; }
		// Special case for insertions with exactly one element
		if (rhs == 0)
		{
			if (item.compareBySortKey((ListItem)items.elementAt(rhs)) > 0)
			{ items.addElement(item); }
			else { items.insertElementAt(item, rhs); }
			return;
		}
		// Any other insertion
		while (lhs < rhs)
		{
			index = (lhs+rhs) >> 1;
			// If the element we're inserting has the same sorting key, just
			// tack it directly ahead of this element
			if (item.compareBySortKey((ListItem)items.elementAt(index)) == 0)
			{
				items.insertElementAt(item, index);
				return;
			}
			// Finetune by using a binary search
			if (item.compareBySortKey((ListItem)items.elementAt(index)) < 0)
			{ rhs = index-1; }
			else { lhs = index+1; }
			if (rhs-lhs <= 1) 
			{
				if (item.compareBySortKey((ListItem)items.elementAt(lhs)) < 0) 
				{ items.insertElementAt(item, lhs); }
				else if (item.compareBySortKey((ListItem)items.elementAt(rhs)) > 0)
				{ items.insertElementAt(item, rhs+1); }
				else { items.insertElementAt(item, rhs); }
				return;
			}
		}
	}
}
