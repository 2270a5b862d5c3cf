/*
 * Holds Android resource ids as static ints for other classes to pass to inflaters and resource
 * lookups. Some fields hold fixed hexadecimal ids written into the source, and the rest copy ids
 * from the generated R class. Despite the class name, a few are array ids rather than layouts.
 */
package app.settings;

import com.valrezo.iSyncr.R;

/**
 * Fields are public static and not final, so any class can reassign them and readers see the
 * current value. They are not compile-time constants and cannot serve as switch case labels.
 */
public final class LayoutIds
{

	/**
	 * These literal ids do not follow resource changes. If the generated ids shift, these values
	 * stay as written while the R-based fields below pick up the new ones.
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

	/**
	 * The hex digits at the end of each name repeat the field's value, in ascending order with
	 * gaps; keep name and value matching when adding or changing an entry.
	 */
	public static int layout7f0d001c        = 0x7F0D001C;
	public static int layout7f0d001f        = 0x7F0D001F;
	public static int layout7f0d0020        = 0x7F0D0020;
	public static int layout7f0d0023        = 0x7F0D0023;
	public static int layout7f0d0024        = 0x7F0D0024;
	public static int layout7f0d0025        = 0x7F0D0025;
	public static int layout7f0d0026        = 0x7F0D0026;
	public static int layoutSyncHistory     = 0x7F0D0027;
	public static int layout7f0d0028        = 0x7F0D0028;
	public static int layout7f0d002b        = 0x7F0D002B;
	public static int layout7f0d002d        = 0x7F0D002D;
	public static int layout7f0d0035        = 0x7F0D0035;
	public static int layout7f0d0055        = 0x7F0D0055;
	public static int layout7f0d0056        = 0x7F0D0056;
	public static int layout7f0d0057        = 0x7F0D0057;
	public static int layout7f0d0068        = 0x7F0D0068;
	public static int layout7f0d0069        = 0x7F0D0069;
	public static int layout7f0d006a        = 0x7F0D006A;
	public static int layout7f0d006c        = 0x7F0D006C;
	public static int layout7f0d006d        = 0x7F0D006D;
	public static int layout7f0d00d9        = 0x7F0D00D9;
	public static int layout7f0d00ff        = 0x7F0D00FF;
	public static int layout7f0d0102        = 0x7F0D0102;
	public static int layout7f0d0103        = 0x7F0D0103;
	public static int layout7f0d0104        = 0x7F0D0104;
	public static int layout7f0d0105        = 0x7F0D0105;
	public static int layout7f0d0107        = 0x7F0D0107;
	public static int layout7f0d010c        = 0x7F0D010C;
	public static int layout7f0d0112        = 0x7F0D0112;
	public static int layout7f0d0113        = 0x7F0D0113;
	public static int layout7f0d0116        = 0x7F0D0116;
	public static int layoutHistoryItem     = 0x7F0D0117;

	/**
	 * Named group: the layouts of the screens, rows, dialogs and widgets.
	 */
	public static int actionBarTitle = R.layout.actionBarTitle;
	public static int activityBuildLiveList = R.layout.activityBuildLiveList;
	public static int activityMain = R.layout.activityMain;
	public static int activitySettings = R.layout.activitySettings;
	public static int activityTrackSyncBrowser = R.layout.activityTrackSyncBrowser;
	public static int addressDialog = R.layout.addressDialog;
	public static int hostListItem = R.layout.hostListItem;
	public static int hostNameDialog = R.layout.hostNameDialog;
	public static int hostRow = R.layout.hostRow;
	public static int liveListSettings = R.layout.liveListSettings;
	public static int musicPlayerItem = R.layout.musicPlayerItem;
	public static int nameInputDialog = R.layout.nameInputDialog;
	public static int navHeader = R.layout.navHeader;
	public static int navItem = R.layout.navItem;
	public static int playlistRow = R.layout.playlistRow;
	public static int playlistSelectorRow = R.layout.playlistSelectorRow;
	public static int refreshProgress = R.layout.refreshProgress;
	/** HelpFragment's list. PlaylistSelectorFragment's rows use playlistSelectorRow. */
	public static int resIdB = R.layout.helpList;
	/**
	 * The resId fields are named apart from their layouts; the layout each one points to can be
	 * read only from the R reference on the right.
	 */
	public static int resIdG = R.layout.trackSyncList;
	public static int resIdS = R.layout.playlistSelector;
	public static int resIdT = R.layout.logPage;
	public static int resIdZ = R.layout.messageBar;
	public static int ruleRow = R.layout.ruleRow;
	public static int seekBarDialog = R.layout.seekBarDialog;
	public static int selectMusicPlayer = R.layout.selectMusicPlayer;
	public static int splashLayout = R.layout.splashLayout;
	public static int syncStatsLayout = R.layout.syncStatsLayout;
	public static int widgetBig = R.layout.widgetBig;
	public static int widgetNormal = R.layout.widgetNormal;
	public static int widgetOneByFour = R.layout.widgetOneByFour;
	public static int wifiSyncFragment = R.layout.wifiSyncFragment;
}
