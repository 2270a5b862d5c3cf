package app.settings;

import com.valrezo.iSyncr.R;

public final class LayoutIds
{

	/**
	 * Fields are public and non-final, so any code can reassign them.
	 */
	public static int layoutIdA = 0x7f030009;
	public static int layoutIdB = 0x7f03000f;
	public static int layoutIdC = 0x7f030010;

	/**
	 * Named group: the LiveList key arrays (read with getStringArray) and the USB page's layout.
	 */
	public static int fieldKeyArray = R.array.fieldKeyArray;
	public static int limitByValues = R.array.limitByValues;
	public static int operationKeyArray = R.array.operationKeyArray;
	public static int usbSyncFragment = R.layout.usbSyncFragment;
}
