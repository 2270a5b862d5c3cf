/*
 * Holds resource ids as static, non-final ints. The fixed hex literals stay as written whatever
 * the generated ids become, and the colour ids are copied from R despite the class name.
 */
package app.settings;

import com.valrezo.iSyncr.R;

public final class StringIds
{

	public static int stringIdA = 0x7f060019;
	public static int stringIdB = 0x7f060042;
	public static int stringIdC = 0x7f060068;
	public static int stringIdD = 0x7f0603a1;
	public static int stringIdE = 0x7f0603a2;
	public static int stringIdF = 0x7f0603a3;
	public static int stringIdG = 0x7f0603a4;
	public static int stringIdH = 0x7f0603a7;

	// Named colours the callers read, defined in res/values/colors.xml.
	public static int messageBarColor = R.color.messageBarColor;
	public static int playlistBackground = R.color.playlistBackground;
	public static int settingsBackground = R.color.settingsBackground;
}
