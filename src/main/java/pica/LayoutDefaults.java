package pica;

/** A SlotRow with preset layout values */
public final class LayoutDefaults extends SlotRow 
{
	public LayoutDefaults()
	{
		level = 3;
		// Places the row four units above baseline.
		rowY = baseline-4;
		scrollOffset = 1;
	}
}
