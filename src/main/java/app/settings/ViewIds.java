package app.settings;

import com.valrezo.iSyncr.R;

/**
 * View resource ids under letter names. Which view a field refers to is shown only by the R.id on
 * its right, and the fields are not final, so any assignment is visible to all readers.
 */
public final class ViewIds
{
	/**
	 * Upper-case group: each letter has a base field plus Second and Third variants, all holding
	 * different R.id entries.
	 */
	public static int viewIdA = R.id.add_icon;
    public static int viewIdASecond = R.id.backgroundJob;
    public static int viewIdAThird = R.id.jobCount;
    public static int viewIdB = R.id.add_icon_text;
    public static int viewIdBSecond = R.id.backgroundJobType;
    public static int viewIdBThird = R.id.jobTitle;
    public static int viewIdC = R.id.album_text;
    public static int viewIdCSecond = R.id.backgroundSyncProgressSimple;
    public static int viewIdCThird = R.id.lineTest1;
    public static int viewIdD = R.id.album_year_text;
    public static int viewIdDSecond = R.id.backgroundTrackNumber;
    public static int viewIdDThird = R.id.name;
    public static int viewIdE = R.id.album_text_header;
    public static int viewIdESecond = R.id.badge_val;
    public static int viewIdEThird = R.id.panelName;
    public static int viewIdF = R.id.artist_text;
    public static int viewIdFSecond = R.id.button_ok;
    public static int viewIdFThird = R.id.panelTitle;
    public static int viewIdG = R.id.artist_text_header;
    public static int viewIdGSecond = R.id.buttons;
    public static int viewIdGThird = R.id.panelValue;
    public static int viewIdH = R.id.backgroundAlbumLine;
    public static int viewIdHSecond = R.id.divider;
    public static int viewIdHThird = R.id.percentComplete;
    public static int viewIdI = R.id.backgroundAlbumText;
    public static int viewIdISecond = R.id.enableBluetooth;
    public static int viewIdIThird = R.id.pros;
    public static int viewIdJ = R.id.backgroundAlbumYearText;
    public static int viewIdJSecond = R.id.errHeader;
    public static int viewIdJThird = R.id.refresh_button;
    public static int viewIdK = R.id.backgroundArtist;
    public static int viewIdKSecond = R.id.favoritesClear;
    public static int viewIdKThird = R.id.remote_artist;
    public static int viewIdL = R.id.backgroundArtistLine;
    public static int viewIdLSecond = R.id.favoritesLine;
    public static int viewIdLThird = R.id.remote_device_name;
    public static int viewIdM = R.id.backgroundArtistText;
    public static int viewIdMSecond = R.id.flag_icon;
    public static int viewIdMThird = R.id.remote_image;
    public static int viewIdN = R.id.backgroundArtistYearText;
    public static int viewIdNSecond = R.id.flag_text;
    public static int viewIdNThird = R.id.remote_song;
    public static int viewIdO = R.id.backgroundDuration;
    public static int viewIdOSecond = R.id.icon;
    public static int viewIdOThird = R.id.sStripe;
    public static int viewIdP = R.id.backgroundFav;
    public static int viewIdPSecond = R.id.inputs;
    public static int viewIdPThird = R.id.samples;
    public static int viewIdQ = R.id.backgroundIcon;
    public static int viewIdQSecond = R.id.leftTest1;
    public static int viewIdQThird = R.id.search_inactive;
    public static int viewIdR = R.id.backgroundLine;
    public static int viewIdRSecond = R.id.librarySettings;
    public static int viewIdRThird = R.id.search_mag_icon;
    public static int viewIdS = R.id.backgroundMainLabel;
    public static int viewIdSSecond = R.id.line;
    public static int viewIdSThird = R.id.seekBar1;
    public static int viewIdT = R.id.backgroundText;
    public static int viewIdTSecond = R.id.line2;
    public static int viewIdTThird = R.id.seekBar2;
    /**
     * From U to Z there are only the base and Second fields, so no Third variant exists for these
     * letters.
     */
    public static int viewIdU = R.id.backgroundTime;
    public static int viewIdUSecond = R.id.mainLabel;
    public static int viewIdV = R.id.badge;
    public static int viewIdVSecond = R.id.nonLibrarySongsOnly;
    public static int viewIdW = R.id.backgroundBadge;
    public static int viewIdWSecond = R.id.noResults;
    public static int viewIdX = R.id.backgroundBadgeText;
    public static int viewIdXSecond = R.id.type_icon;
    public static int viewIdY = R.id.backgroundBottomBorder;
    public static int viewIdYSecond = R.id.type_text;
    public static int viewIdZ = R.id.backgroundCheckBox;
    public static int viewIdZSecond = R.id.optionsMenu;

	/**
	 * Lower-case group: every letter from a to z has a base, Second and Third field.
	 */
	public static int viewIdLowerA = R.id.aov_album_icon;
    public static int viewIdLowerASecond = R.id.genreBackgroundTrackNumber;
    public static int viewIdLowerAThird = R.id.playlistTrackTitle;
    public static int viewIdLowerB = R.id.aov_bottom_border;
    public static int viewIdLowerBSecond = R.id.homeHeading;
    public static int viewIdLowerBThird = R.id.responseHeader;
    public static int viewIdLowerC = R.id.aov_line;
    public static int viewIdLowerCSecond = R.id.homeHeading2;
    public static int viewIdLowerCThird = R.id.sbBluetooth;
    public static int viewIdLowerD = R.id.aov_line_one;
    public static int viewIdLowerDSecond = R.id.homeHeading3;
    public static int viewIdLowerDThird = R.id.sbExtras;
    public static int viewIdLowerE = R.id.aov_line_two;
    public static int viewIdLowerESecond = R.id.homeHeading4;
    public static int viewIdLowerEThird = R.id.sbInstall;
    public static int viewIdLowerF = R.id.clickMode;
    public static int viewIdLowerFSecond = R.id.homeLine1;
    public static int viewIdLowerFThird = R.id.sbNetwork;
    public static int viewIdLowerG = R.id.destDetailLevel0;
    public static int viewIdLowerGSecond = R.id.homeLine2;
    public static int viewIdLowerGThird = R.id.sbSharing;
    public static int viewIdLowerH = R.id.destDetailLevel1;
    public static int viewIdLowerHSecond = R.id.homeLine3;
    public static int viewIdLowerHThird = R.id.sbSyncing;
    public static int viewIdLowerI = R.id.destIcon;
    public static int viewIdLowerISecond = R.id.infoButton;
    public static int viewIdLowerIThird = R.id.sbUnknown;
    public static int viewIdLowerJ = R.id.destKey;
    public static int viewIdLowerJSecond = R.id.instructions;
    public static int viewIdLowerJThird = R.id.sbWiFi;
    public static int viewIdLowerK = R.id.destTrackNo;
    public static int viewIdLowerKSecond = R.id.leftTest2;
    public static int viewIdLowerKThird = R.id.scanSelector;
    public static int viewIdLowerL = R.id.device_icon;
    public static int viewIdLowerLSecond = R.id.manualEntry;
    public static int viewIdLowerLThird = R.id.song;
    public static int viewIdLowerM = R.id.device_row;
    public static int viewIdLowerMSecond = R.id.msgVersion;
    public static int viewIdLowerMThird = R.id.songsToday;
    public static int viewIdLowerN = R.id.diagBackground;
    public static int viewIdLowerNSecond = R.id.noButton;
    public static int viewIdLowerNThird = R.id.statLabel;
    public static int viewIdLowerO = R.id.diagDown;
    public static int viewIdLowerOSecond = R.id.normal;
    public static int viewIdLowerOThird = R.id.statSwipes;
    public static int viewIdLowerP = R.id.diagFill;
    public static int viewIdLowerPSecond = R.id.normalDetails;
    public static int viewIdLowerPThird = R.id.statTrophies;
    public static int viewIdLowerQ = R.id.diagLine1;
    public static int viewIdLowerQSecond = R.id.notRepeated;
    public static int viewIdLowerQThird = R.id.statsDistance;
    public static int viewIdLowerR = R.id.diagLine2;
    public static int viewIdLowerRSecond = R.id.notShuffled;
    public static int viewIdLowerRThird = R.id.statsLabel;
    public static int viewIdLowerS = R.id.diagUp;
    public static int viewIdLowerSSecond = R.id.playAll;
    public static int viewIdLowerSThird = R.id.statsMusic;
    public static int viewIdLowerT = R.id.dividerI;
    public static int viewIdLowerTSecond = R.id.playlistActive;
    public static int viewIdLowerTThird = R.id.statsSongs;
    public static int viewIdLowerU = R.id.dndAction;
    public static int viewIdLowerUSecond = R.id.playlistManual;
    public static int viewIdLowerUThird = R.id.submitterEventLabel;
    public static int viewIdLowerV = R.id.downAction;
    public static int viewIdLowerVSecond = R.id.rate;
    public static int viewIdLowerVThird = R.id.submitterLine;
    public static int viewIdLowerW = R.id.dragAndDropText;
    public static int viewIdLowerWSecond = R.id.rating;
    public static int viewIdLowerWThird = R.id.submitterSongHeading;
    public static int viewIdLowerX = R.id.instructionsText;
    public static int viewIdLowerXSecond = R.id.repeat;
    public static int viewIdLowerXThird = R.id.thumbIcon;
    public static int viewIdLowerY = R.id.instructionsText2;
    public static int viewIdLowerYSecond = R.id.repeatDetails;
    public static int viewIdLowerYThird = R.id.thumbTitle;
    public static int viewIdLowerZ = R.id.layoutExpander;
    public static int viewIdLowerZSecond = R.id.rightTest1;
    public static int viewIdLowerZThird = R.id.trophyHeading;
}
