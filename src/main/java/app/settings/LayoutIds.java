package app.settings;

public final class LayoutIds
{

	/**
	 * Fields are public and non-final, so any code can reassign them.
	 */
	public static int layoutIdA = 0x7f030009;
	public static int layoutIdB = 0x7f03000f;
	public static int layoutIdC = 0x7f030010;
}
