/*
 * Records one-shot analytics events. Each public method logs a fixed screen, category, action and
 * label through ISyncrApp.logFullEvent at most once, guarded by a boolean flag stored in
 * SyncSettings under a short key. Every method except sendInstallEvent also requires that fewer
 * than DAYS_WINDOW whole days have passed since SyncSettings.getFirstLaunchTime(). Those methods
 * check the flag first, then the window, and set the flag only after logging, so an event skipped
 * outside the window stays unsent and unmarked. Some methods call sendOnceEvent, while others
 * repeat the same three steps inline.
 */
package app.settings;

import android.text.format.DateUtils;

import com.valrezo.iSyncr.ISyncrApp;

public class AnalyticsEvents
{
	private static final String EMPTY_STRING = "";
	/**
	 * Category passed to every event logged here.
	 */
	private static final String INTERNAL_AB = "IA";

	/**
	 * Each constant below is a SyncSettings flag key, not an event name; the action string is
	 * given at the call site. Two events are tracked separately only if their keys differ.
	 */
	private static final String GA_SYNC_SUCCESS = "gass";
	private static final String GA_SEND_EMAIL_SUCCESS = "gasyes";
	private static final String GA_SEND_EMAIL = "gasye";
	private static final String GA_USB_TUTORIAL = "gausbtc";
	private static final String GA_USB_GET_DEVELOPER = "gausbdc";
	private static final String GA_DEVELOPER_INFO = "gagidc";
	private static final String GA_VIEWED_FIREWALL_INFO = "gavfi";
	private static final String GA_VIEWED_ERRORS_MANUAL_CONNECT = "gamct";
	private static final String GA_WIFI_SYNC_FIREWALL = "gasfc";
	private static final String GA_ERROR_MANUAL_CONNECT_DIAG = "gaemc";
	private static final String GA_MANUAL_ATTEMPT = "gama";
	private static final String GA_MANUAL_CONNECT_SUCCESS = "gams";
	private static final String GA_MANUAL_CONNECT_FAIL = "gamf";
	private static final String GA_WIFI_SYNC_MANUAL_ATTEMPT = "gasmc";
	private static final String SETTING_DISPLAYED_GA_HOST_FOUND = "gahf";
	private static final String SETTING_DISPLAYED_GA_SPLASH_WIFI = "gawifi";
	private static final String SETTING_DISPLAYED_GA_SPLASH_USB = "gausp";
	private static final String SETTING_DISPLAYED_GA_SPLASH = "gasp";
	private static final String SETTING_DISPLAYED_GA_NO_HOST = "gaidnf";
	private static final String GA_FOUND_COMPUTER_FROM_HOMEBREW = "gafhb";
	/**
	 * Same key as GA_WIFI_SYNC_FOUND_VIA_ZIP_FROM_HB_AFTER, so FoundViaHB1st and FoundViaZF1st
	 * share one flag: whichever is logged first sets it, and the other is then skipped for good.
	 */
	private static final String GA_FOUND_COMPUTER_FROM_HOMEBREW_AFTER = "gafv";
	private static final String GA_WIFI_SYNC_FOUND_VIA_ZIP_FROM_HB = "gafzc";
	private static final String GA_WIFI_SYNC_FOUND_VIA_ZIP_FROM_HB_AFTER = "gafv";

	/**
	 * Window length in whole days. With the strict less-than in isWithinEventWindow, days 0 to 7
	 * after first launch count and day 8 does not.
	 */
	private static final int DAYS_WINDOW = 8;

	private static boolean isWithinEventWindow()
	{
		return daysSinceFirstRun() < DAYS_WINDOW;
	}

	public static int daysSinceFirstRun()
	{
		long daysMs = System.currentTimeMillis() - SyncSettings.getFirstLaunchTime();
		// Integer division truncates toward zero, so 3 days and 20 hours gives 3. A clock set
		// earlier than the first launch time gives a negative count, which still falls inside the
		// window.
		int days = (int) (daysMs / DateUtils.DAY_IN_MILLIS);
		return days;
	}

	// Logs the event only once per key, and only within the first days after the first launch
	private static void sendOnceEvent(String key, String screenName, String category, String action, String label, long time)
	{
		if (!SyncSettings.isEnabledKey(key))
		{
			if (isWithinEventWindow())
			{
				ISyncrApp.logFullEvent(screenName, category, action, label, time);
				// The flag is set only after logging. Outside the window it stays unset, but the
				// event still cannot fire later, because the day count only grows as the clock
				// advances.
				SyncSettings.storeBooleanSetting(key, true);
			}
		}
	}

	public static void sendInstallEvent()
	{
		// Not limited by the event window; the uspo flag alone makes this run once, and
		// initFirstLaunchTime is called only on that first pass, before the INSTALL event is
		// logged.
		if (!SyncSettings.isEnabledKey("uspo"))
		{
			SyncSettings.initFirstLaunchTime();
			ISyncrApp.logFullEvent(EMPTY_STRING, INTERNAL_AB, "INSTALL", EMPTY_STRING, 0);
			SyncSettings.storeBooleanSetting("uspo", true);
		}
	}

	public static void sendUsbTutorialEvent()
	{
		sendOnceEvent(GA_USB_TUTORIAL, "FragmentUSBSync", INTERNAL_AB, "USBTutorial", EMPTY_STRING, 0);
	}

	public static void sendUsbGetIdesktopEvent()
	{
		sendOnceEvent(GA_USB_GET_DEVELOPER, "FragmentUSBSync", INTERNAL_AB, "USBGetiDesktop", EMPTY_STRING, 0);
	}

	public static void sendWifiGetIdesktopEvent()
	{
		sendOnceEvent(GA_DEVELOPER_INFO, "Unknown", INTERNAL_AB, "WiFiGetiDesktop", EMPTY_STRING, 0);
	}

	public static void sendFirewallPageEvent()
	{
		sendOnceEvent(GA_VIEWED_FIREWALL_INFO, "Unknown", INTERNAL_AB, "FirewallPage", EMPTY_STRING, 0);
	}

	public static void sendFirewallCardEvent()
	{
		if (!SyncSettings.isEnabledKey(GA_WIFI_SYNC_FIREWALL))
		{
			if (isWithinEventWindow())
			{
				ISyncrApp.logFullEvent("FragmentPlaylistSyncBrowser", INTERNAL_AB, "FirewallCard", EMPTY_STRING, 0);
				SyncSettings.storeBooleanSetting(GA_WIFI_SYNC_FIREWALL, true);
			}
		}
	}

	public static void sendManualPageEvent()
	{
		sendOnceEvent(GA_VIEWED_ERRORS_MANUAL_CONNECT, "Unknown", INTERNAL_AB, "ManualPage", EMPTY_STRING, 0);
	}

	public static void sendManualDialogEvent()
	{
		sendOnceEvent(GA_ERROR_MANUAL_CONNECT_DIAG, "Unknown", INTERNAL_AB, "ManualDialog", EMPTY_STRING, 0);
	}

	public static void sendManualSuccessEvent()
	{
		sendOnceEvent(GA_MANUAL_CONNECT_SUCCESS, "Unknown", INTERNAL_AB, "ManualSuccess", EMPTY_STRING, 0);
	}

	public static void sendManualAttemptEvent()
	{
		sendOnceEvent(GA_MANUAL_ATTEMPT, "Unknown", INTERNAL_AB, "ManualAttempt", EMPTY_STRING, 0);
	}

	public static void sendManualFailEvent()
	{
		sendOnceEvent(GA_MANUAL_CONNECT_FAIL, "Unknown", INTERNAL_AB, "ManualFail", EMPTY_STRING, 0);
	}

	public static void sendSendEmailSyesEvent()
	{
		sendOnceEvent(GA_SEND_EMAIL_SUCCESS, "Unknkown", INTERNAL_AB, "SendEmail_s", EMPTY_STRING, 0);
	}

	public static void sendEmailEvent()
	{
		sendOnceEvent(GA_SEND_EMAIL, "Unknown", INTERNAL_AB, "SendEmail", EMPTY_STRING, 0);
	}

	public static void sendSyncSuccessEvent()
	{
		sendOnceEvent(GA_SYNC_SUCCESS, "Unknown", INTERNAL_AB, "SyncSuccess", EMPTY_STRING, 0);
	}

	public static void sendManualCardEvent()
	{
		if (!SyncSettings.isEnabledKey(GA_WIFI_SYNC_MANUAL_ATTEMPT))
		{
			if (isWithinEventWindow())
			{
				ISyncrApp.logFullEvent("FragmentPlaylistSyncBrowser", INTERNAL_AB, "ManualCard", EMPTY_STRING, 0);
				SyncSettings.storeBooleanSetting(GA_WIFI_SYNC_MANUAL_ATTEMPT, true);
			}
		}
	}

	public static void sendHostFoundEvent()
	{
		if (!SyncSettings.isEnabledKey(SETTING_DISPLAYED_GA_HOST_FOUND))
		{
			if (isWithinEventWindow())
			{
				ISyncrApp.logFullEvent("FragmentPlaylistSyncBrowser", INTERNAL_AB, "HostFound", EMPTY_STRING, 0);
				SyncSettings.storeBooleanSetting(SETTING_DISPLAYED_GA_HOST_FOUND, true);
			}
		}
	}

	public static void sendSplashWifiEvents()
	{
		// The per-channel flag logs the WIFI label the first time this runs, independent of the
		// shared first-splash flag below.
		if (!SyncSettings.isEnabledKey(SETTING_DISPLAYED_GA_SPLASH_WIFI))
		{
			if (isWithinEventWindow())
			{
				ISyncrApp.logFullEvent("FragmentSplash", INTERNAL_AB, "Splash", "WIFI", 0);
				SyncSettings.storeBooleanSetting(SETTING_DISPLAYED_GA_SPLASH_WIFI, true);
			}
		}
		// This flag is shared with sendSplashUsbEvents. Whichever splash method runs first inside
		// the window logs its 1st label (WIFI1st here, USB1st there) and sets the flag, so the
		// other never logs its 1st label.
		if (!SyncSettings.isEnabledKey(SETTING_DISPLAYED_GA_SPLASH))
		{
			if (isWithinEventWindow())
			{
				ISyncrApp.logFullEvent("FragmentSplash", INTERNAL_AB, "Splash", "WIFI1st", 0);
				SyncSettings.storeBooleanSetting(SETTING_DISPLAYED_GA_SPLASH, true);
			}
		}
	}

	public static void sendSplashUsbEvents()
	{
		if (!SyncSettings.isEnabledKey(SETTING_DISPLAYED_GA_SPLASH_USB))
		{
			if (isWithinEventWindow())
			{
				ISyncrApp.logFullEvent("FragmentSplash", INTERNAL_AB, "Splash", "USB", 0);
				SyncSettings.storeBooleanSetting(SETTING_DISPLAYED_GA_SPLASH_USB, true);
			}
		}
		if (!SyncSettings.isEnabledKey(SETTING_DISPLAYED_GA_SPLASH))
		{
			if (isWithinEventWindow())
			{
				ISyncrApp.logFullEvent("FragmentSplash", INTERNAL_AB, "Splash", "USB1st", 0);
				SyncSettings.storeBooleanSetting(SETTING_DISPLAYED_GA_SPLASH, true);
			}
		}
	}

	public static void sendDesktopNotFoundEvent()
	{
		if (!SyncSettings.isEnabledKey(SETTING_DISPLAYED_GA_NO_HOST))
		{
			if (isWithinEventWindow())
			{
				ISyncrApp.logFullEvent("FragmentPlaylistSyncBrowser", INTERNAL_AB, "DesktopNotFound", EMPTY_STRING, 0);
				SyncSettings.storeBooleanSetting(SETTING_DISPLAYED_GA_NO_HOST, true);
			}
		}
	}

	public static void sendFoundViaHbEvents()
	{
		sendOnceEvent(GA_FOUND_COMPUTER_FROM_HOMEBREW, "FragmentPlaylistSyncBrowser", INTERNAL_AB, "FoundViaHB", EMPTY_STRING, 0);

		sendOnceEvent(GA_FOUND_COMPUTER_FROM_HOMEBREW_AFTER, "FragmentPlaylistSyncBrowser", INTERNAL_AB, "FoundViaHB1st", EMPTY_STRING, 0);
	}

	public static void sendFoundViaZfEvents()
	{
		if (!SyncSettings.isEnabledKey(GA_WIFI_SYNC_FOUND_VIA_ZIP_FROM_HB))
		{
			if (isWithinEventWindow())
			{
				ISyncrApp.logFullEvent("FragmentPlaylistSyncBrowser", INTERNAL_AB, "FoundViaZF", EMPTY_STRING, 0);
				SyncSettings.storeBooleanSetting(GA_WIFI_SYNC_FOUND_VIA_ZIP_FROM_HB, true);
			}
		}

		// Checks the same key as the FoundViaHB1st call in sendFoundViaHbEvents, so this logs only
		// if neither 1st event has been sent.
		if (!SyncSettings.isEnabledKey(GA_WIFI_SYNC_FOUND_VIA_ZIP_FROM_HB_AFTER))
		{
			if (isWithinEventWindow())
			{
				ISyncrApp.logFullEvent("FragmentPlaylistSyncBrowser", INTERNAL_AB, "FoundViaZF1st", EMPTY_STRING, 0);
				SyncSettings.storeBooleanSetting(GA_WIFI_SYNC_FOUND_VIA_ZIP_FROM_HB_AFTER, true);
			}
		}
	}

}
