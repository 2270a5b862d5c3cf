/*
 * Holds Android drawable resource ids, read from the generated R class when this class is
 * initialized, as public static int fields in two groups: twenty-six letter-suffixed fields,
 * drawableIdA to drawableIdZ, each naming a different drawable, and a group of descriptive names.
 * Several descriptive fields hold the same resource as a letter field, so callers may use either
 * name for one icon. None of the fields is final, so a value stored at runtime replaces the
 * resource id for every later reader of that field.
 */
package app.settings;

import com.valrezo.iSyncr.R;

public final class DrawableIds
{
	public static int drawableIdA = R.drawable.ic_3;
	public static int drawableIdB = R.drawable.ic_arrow_drop_up_24dp;
	public static int drawableIdC = R.drawable.ic_arrow_upward_24dp;
	public static int drawableIdD = R.drawable.ic_close_24dp;
	public static int drawableIdE = R.drawable.ic_clear_sort_room_map_field_not_none_24dp;
	public static int drawableIdF = R.drawable.ic_dark_icon;
	public static int drawableIdG = R.drawable.ic_divider;
	public static int drawableIdH = R.drawable.ic_folder_open_24dp;
	public static int drawableIdI = R.drawable.ic_hamburger;
	public static int drawableIdJ = R.drawable.ic_link_24dp;
	public static int drawableIdK = R.drawable.ic_media_pause;
	public static int drawableIdL = R.drawable.ic_media_play;
	public static int drawableIdM = R.drawable.ic_media_rew;
	public static int drawableIdN = R.drawable.ic_media_rew_white;
	public static int drawableIdO = R.drawable.ic_media_stop;
	public static int drawableIdP = R.drawable.ic_more_vert_24dp;
	public static int drawableIdQ = R.drawable.ic_port_24dp;
	public static int drawableIdR = R.drawable.ic_refresh_24dp;
	public static int drawableIdS = R.drawable.ic_sort_24dp;
	public static int drawableIdT = R.drawable.ic_star_filled_24dp;
	public static int drawableIdU = R.drawable.ic_star_outlined_24dp;
	public static int drawableIdV = R.drawable.ic_sync_24dp;
	public static int drawableIdW = R.drawable.ic_warning;
	public static int drawableIdX = R.drawable.medium_grey_divider;
	public static int drawableIdY = R.drawable.sel_background_card;
	public static int drawableIdZ = R.drawable.wide_list_item_border;

	/**
	 * Named group: notification, status, menu and widget art.
	 */
	public static int add = R.drawable.add;
	/**
	 * albumArtDefault and defaultArtwork hold the same id but are separate fields, so reassigning
	 * one leaves the other unchanged.
	 */
	public static int albumArtDefault = R.drawable.albumArtDefault;
	/** The same default artwork the widget shows. */
	public static int defaultArtwork = R.drawable.albumArtDefault;
	public static int error = R.drawable.error;
	public static int filesIcon = R.drawable.filesIcon;
	public static int homeIcon = R.drawable.homeIcon;
	/** Sync history statuses: the same icons as the track list (drawableIdG/J/H/I). */
	public static int iconFailure = R.drawable.ic_folder_open_24dp;
	public static int iconNo = R.drawable.ic_divider;
	public static int iconPending = R.drawable.ic_hamburger;
	public static int iconYes = R.drawable.ic_link_24dp;
	public static int internalStorage = R.drawable.internalStorage;
	public static int notificationIcon = R.drawable.notificationIcon;
	/**
	 * overflowIcon, playPauseOff, playPauseOn and refreshIcon reuse the ids of drawableIdP,
	 * drawableIdL, drawableIdK and drawableIdR; the off state maps to the play image and the on
	 * state to the pause image.
	 */
	public static int overflowIcon = R.drawable.ic_more_vert_24dp;
	public static int playPauseOff = R.drawable.ic_media_play;
	public static int playPauseOn = R.drawable.ic_media_pause;
	public static int refreshIcon = R.drawable.ic_refresh_24dp;
	public static int repeatAll = R.drawable.repeatAll;
	public static int repeatOff = R.drawable.repeatOff;
	public static int repeatOne = R.drawable.repeatOne;
	public static int scheduled = R.drawable.scheduled;
	public static int sdCard = R.drawable.sdCard;
	public static int shuffleOff = R.drawable.shuffleOff;
	public static int shuffleOn = R.drawable.shuffleOn;
	/**
	 * starEmpty and starFilled reuse the outlined and filled star ids of drawableIdU and
	 * drawableIdT.
	 */
	public static int starEmpty = R.drawable.ic_star_outlined_24dp;
	public static int starFilled = R.drawable.ic_star_filled_24dp;
	public static int success = R.drawable.success;
	public static int syncIcon = R.drawable.syncIcon;
	public static int troubleshootingIcon = R.drawable.troubleshootingIcon;
	public static int upgradeIcon = R.drawable.upgradeIcon;
}
