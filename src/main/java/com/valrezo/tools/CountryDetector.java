/*
 * Works out a numeric country id for the device and keeps it in preferences for 30 days.
 * getCountryId reads the stored id and, only when none is fresh, calls detectCountry under a lock,
 * saving the id and region only when detection succeeds. detectCountry tries an IP geolocation
 * request, then the SIM or network country, then a ServerClient lookup. A static CountryInfo in
 * memory lets later calls in the same process skip these lookups. countryCodeToId maps each
 * two-letter code to the ids the stored value uses.
 */
package com.valrezo.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.TelephonyManager;

import app.velvetec.DeviceCapabilities;
import app.velvetec.PrefsCache;
import app.velvetec.ServerClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryDetector {
	/**
	 * In-memory result of detectCountry; once set, every later call returns it unchanged for the
	 * life of the process, even if it holds a failed lookup.
	 */
	private static CountryInfo cachedInfo = null;
	/**
	 * Number of detections that got past the memory cache; a second one that still finds nothing
	 * stores its failed result in cachedInfo.
	 */
	private static int lookupCount = 0;

	/**
	 * Result of one detection: state 1 means no country was found and 2 means one was; countryId
	 * is 0 for codes outside countryCodeToId; region stays "UNKNOWN" unless a source supplies it.
	 */
	public static class CountryInfo {
		public int state;
		public int countryId;
		public String countryCode;
		public String region;
	}

	// Detects the user's country from several sources; called while holding the lock in getCountryId.
	private static CountryInfo detectCountry(final Context context) {
		if (cachedInfo != null) {
			return cachedInfo; // No need to perform I/O and lookups repeatedly.
		}
		lookupCount++;
		CountryInfo info = new CountryInfo();
		// Start as not found, so each later step can test state == 1 to see whether an earlier
		// step already succeeded.
		info.state = 1;
		info.region = "UNKNOWN";

		// Step 1: Ask an IP geolocation service for the country of the user's IP address.
		boolean isMasterLicensed = ActivityResults.isMasterLicensed();
		// Both the IP lookup and the ServerClient fallback are skipped unless isMasterLicensed is
		// true; the IP lookup also needs the network not to be restricted.
		if (isMasterLicensed &&
			!DeviceCapabilities.isNetworkRestricted()) {
			// The endpoint can be overridden with the app.geoip.url system property, which makes
			// it easy to point at a test server.
			String serverUrl = System.getProperty("app.geoip.url", "http://ip-api.com/json");
			StringBuilder result = new StringBuilder();
			try {
				URL url = new URL(serverUrl);
				URLConnection conn = ActivityResults.openConnection(context, url);
				// Connect and read each get 4000 ms, so a dead endpoint costs at most about eight
				// seconds before falling through to the SIM check.
				conn.setConnectTimeout(4000);
				conn.setReadTimeout(4000);
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				try {
					String line;
					while ((line = rd.readLine()) != null) {
						result.append(line);
					}
				} finally {
					rd.close();
				}
			} catch (Throwable t) {
				// Continue to next check.
			}
			// An empty body means the request failed or returned nothing, and the SIM check
			// handles the country instead.
			if (result.length() > 0) {
				JSONObject json = null;
				try {
					json = new JSONObject(result.toString());
					// getString throws JSONException when the key is missing, which the catch
					// below turns into a fall-through to step 2.
					String countryCode = json.getString("countryCode");
					if (countryCode != null) {
						Logger.log("Country code = " + countryCode);
						int countryId = countryCodeToId(countryCode);
						// 30 is the id countryCodeToId gives "US", so the region field is read
						// only for US results and stays "UNKNOWN" for every other country.
						if (countryId == 30) {
							info.region = json.getString("region");
						}
						info.state = 2;
						info.countryCode = countryCode;
						info.countryId = countryId;
						cachedInfo = info;
					}
				} catch (JSONException e) {
					// Continue to next source of country info.
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		}

		// Step 2: Use the SIM country, or the network country on non-CDMA phones.
		if (info.state == 1) {
			// getSystemService may give null, for example on devices without telephony, and then
			// step 2 is skipped entirely.
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				String code = tm.getSimCountryIso();
				// Only a two-letter code counts; Locale.US keeps the upper-casing from changing
				// letters under locales such as Turkish.
				if (code != null && code.length() == 2) {
					code = code.toUpperCase(Locale.US);
					info.state = 2;
					int countryId = countryCodeToId(code);
					info.countryCode = code;
					info.countryId = countryId;
					cachedInfo = info;
				} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
					String networkCountryIso = tm.getNetworkCountryIso();
					if (networkCountryIso != null && networkCountryIso.length() == 2) {
						networkCountryIso = networkCountryIso.toUpperCase(Locale.US);
						info.state = 2;
						int countryId = countryCodeToId(networkCountryIso);
						info.countryCode = networkCountryIso;
						info.countryId = countryId;
						cachedInfo = info;
					}
				}
			}
		}

		// Check to see if this is a US device but we don't have a state yet, or no country at all.
		boolean notYetRegion =
			(info.countryId == 30 && "UNKNOWN".equals(info.region)) ||			// US, but still need state
			(info.state == 1);			// No country detected

		// Step 3: Fall back to the country info provided by ServerClient.
		if ((isMasterLicensed) &&
			(notYetRegion)) {
			// Runs when nothing was found, and also for a US result without a region; in that case
			// a country in the reply replaces the earlier one.
			try {
				String str = ServerClient.fetchEmailInfo(context);
				if (str.length() > 0) {
					JSONObject data;
					try {
						data = new JSONObject(str);
						if (data.has("country")) {
							// The code is passed as received, without upper-casing, so a
							// lower-case "us" maps to 0.
							int countryId = countryCodeToId(data.getString("country"));
							info.countryCode = data.getString("country");
							if (data.has("region")) {
								info.region = data.getString("region");
							}
							info.countryId = countryId;
							cachedInfo = info;
							info.state = 2;
						}
					} catch (JSONException e) {
						// The state from the earlier steps stands, so a country they found is still
						// saved by getCountryId.
					}
				}
			} catch (Throwable t) {
				// Any failure here, including an exception from ServerClient, is logged and leaves
				// the result of steps 1 and 2 as it was.
				Logger.logException(t);
			}
		}

		if (info.state == 1) {
			Logger.log("Unable to discover country");
		}
		if (cachedInfo == null &&
			lookupCount > 1) {
			// On the second lookup, just assume we weren't able to discover the country and give up trying.
			cachedInfo = info;
		}
		return info;
	}
	
	/**
	 * Exact, case-sensitive match from a two-letter code to the id stored in preferences; for
	 * example "GB" gives 29 and "LI" gives 101. Any code not listed, such as "XX", gives 0, which
	 * getCountryId treats like having no stored id. A null argument throws NullPointerException.
	 */
	private static int countryCodeToId(String countryCode) {
		if (countryCode.equals("US")) {
			return 30;
		} else if (countryCode.equals("GB")) {
			return 29;
		} else if (countryCode.equals("AR")) {
			return 1;
		} else if (countryCode.equals("AU")) {
			return 2;
		} else if (countryCode.equals("AT")) {
			return 3;
		} else if (countryCode.equals("BR")) {
			return 4;
		} else if (countryCode.equals("CA")) {
			return 5;
		} else if (countryCode.equals("CN")) {
			return 6;
		} else if (countryCode.equals("FI")) {
			return 7;
		} else if (countryCode.equals("FR")) {
			return 8;
		} else if (countryCode.equals("DE")) {
			return 9;
		} else if (countryCode.equals("HK")) {
			return 10;
		} else if (countryCode.equals("IN")) {
			return 11;
		} else if (countryCode.equals("IE")) {
			return 12;
		} else if (countryCode.equals("IT")) {
			return 13;
		} else if (countryCode.equals("JP")) {
			return 14;
		} else if (countryCode.equals("MY")) {
			return 15;
		} else if (countryCode.equals("MX")) {
			return 16;
		} else if (countryCode.equals("NL")) {
			return 17;
		} else if (countryCode.equals("NZ")) {
			return 18;
		} else if (countryCode.equals("NO")) {
			return 19;
		} else if (countryCode.equals("RU")) {
			return 20;
		} else if (countryCode.equals("SG")) {
			return 21;
		} else if (countryCode.equals("ZA")) {
			return 22;
		} else if (countryCode.equals("KR")) {
			return 23;
		} else if (countryCode.equals("ES")) {
			return 24;
		} else if (countryCode.equals("SE")) {
			return 25;
		} else if (countryCode.equals("TW")) {
			return 26;
		} else if (countryCode.equals("TH")) {
			return 27;
		} else if (countryCode.equals("TR")) {
			return 28;
		} else if (countryCode.equals("ID")) {
			return 31;
		} else if (countryCode.equals("AG")) {
			return 32;
		} else if (countryCode.equals("AM")) {
			return 33;
		} else if (countryCode.equals("BH")) {
			return 34;
		} else if (countryCode.equals("BB")) {
			return 35;
		} else if (countryCode.equals("BY")) {
			return 36;
		} else if (countryCode.equals("BE")) {
			return 37;
		} else if (countryCode.equals("BZ")) {
			return 38;
		} else if (countryCode.equals("BO")) {
			return 39;
		} else if (countryCode.equals("BG")) {
			return 40;
		} else if (countryCode.equals("KH")) {
			return 41;
		} else if (countryCode.equals("CL")) {
			return 42;
		} else if (countryCode.equals("CO")) {
			return 43;
		} else if (countryCode.equals("CR")) {
			return 44;
		} else if (countryCode.equals("HR")) {
			return 45;
		} else if (countryCode.equals("CU")) {
			return 46;
		} else if (countryCode.equals("CY")) {
			return 47;
		} else if (countryCode.equals("CZ")) {
			return 48;
		} else if (countryCode.equals("DK")) {
			return 49;
		} else if (countryCode.equals("DO")) {
			return 50;
		} else if (countryCode.equals("EC")) {
			return 51;
		} else if (countryCode.equals("EG")) {
			return 52;
		} else if (countryCode.equals("SV")) {
			return 53;
		} else if (countryCode.equals("EE")) {
			return 54;
		} else if (countryCode.equals("FJ")) {
			return 55;
		} else if (countryCode.equals("GH")) {
			return 56;
		} else if (countryCode.equals("GR")) {
			return 57;
		} else if (countryCode.equals("GT")) {
			return 58;
		} else if (countryCode.equals("HN")) {
			return 59;
		} else if (countryCode.equals("HU")) {
			return 60;
		} else if (countryCode.equals("IS")) {
			return 61;
		} else if (countryCode.equals("IR")) {
			return 62;
		} else if (countryCode.equals("IL")) {
			return 63;
		} else if (countryCode.equals("JM")) {
			return 64;
		} else if (countryCode.equals("JO")) {
			return 65;
		} else if (countryCode.equals("KZ")) {
			return 66;
		} else if (countryCode.equals("KE")) {
			return 67;
		} else if (countryCode.equals("LV")) {
			return 68;
		} else if (countryCode.equals("LB")) {
			return 69;
		} else if (countryCode.equals("LT")) {
			return 70;
		} else if (countryCode.equals("LU")) {
			return 71;
		} else if (countryCode.equals("MT")) {
			return 72;
		} else if (countryCode.equals("MU")) {
			return 73;
		} else if (countryCode.equals("MC")) {
			return 74;
		} else if (countryCode.equals("MA")) {
			return 75;
		} else if (countryCode.equals("NI")) {
			return 76;
		} else if (countryCode.equals("NE")) {
			return 77;
		} else if (countryCode.equals("NG")) {
			return 78;
		} else if (countryCode.equals("OM")) {
			return 79;
		} else if (countryCode.equals("PK")) {
			return 80;
		} else if (countryCode.equals("PA")) {
			return 81;
		} else if (countryCode.equals("PY")) {
			return 82;
		} else if (countryCode.equals("PE")) {
			return 83;
		} else if (countryCode.equals("PH")) {
			return 84;
		} else if (countryCode.equals("PL")) {
			return 85;
		} else if (countryCode.equals("PT")) {
			return 86;
		} else if (countryCode.equals("PR")) {
			return 87;
		} else if (countryCode.equals("RO")) {
			return 88;
		} else if (countryCode.equals("KN")) {
			return 89;
		} else if (countryCode.equals("SA")) {
			return 90;
		} else if (countryCode.equals("SK")) {
			return 91;
		} else if (countryCode.equals("SI")) {
			return 92;
		} else if (countryCode.equals("CH")) {
			return 93;
		} else if (countryCode.equals("TT")) {
			return 94;
		} else if (countryCode.equals("UG")) {
			return 95;
		} else if (countryCode.equals("UA")) {
			return 96;
		} else if (countryCode.equals("AE")) {
			return 97;
		} else if (countryCode.equals("VE")) {
			return 98;
		} else if (countryCode.equals("VN")) {
			return 99;
		} else if (countryCode.equals("ZW")) {
			return 100;
		} else if (countryCode.equals("LI")) {
			return 101;
		}
		return 0;
	}

	// Get the cached country ID, or 0 if there is no fresh cached value.
	private static final long FRESH_PERIOD = TimeUnit.DAYS.toMillis(30);  // Cached values expire after 30 days.
	/**
	 * Reads the int stored under "ucc" through PrefsCache, passing the 30-day window and 0 as the
	 * value to use when nothing fresh is there.
	 */
	private static int getCachedCountryId(final Context context) {
		return PrefsCache.getIntIfFresh(context, FRESH_PERIOD, "ucc", 0);
	}

	/**
	 * Returns the stored id, running detection first only when the stored value is 0 or older than
	 * 30 days. The lock is held across the network calls, so a second caller waits rather than
	 * starting its own lookup. An unmapped country is saved as 0, so the next call detects again,
	 * but it gets cachedInfo back without any I/O.
	 */
	public static int getCountryId(Context context) {
		synchronized("SG") {
			if (getCachedCountryId(context) == 0) {
				// We don't have a valid cached country ID, so perform a lookup and cache it.
				CountryInfo info = detectCountry(context);
				// A failed detection saves nothing, so the next call with no fresh id will try
				// again unless cachedInfo already holds the failure.
				if ((info != null) && (info.state == 2)) {
					// We found a valid country ID, so cache it.
					saveCountryId(context, info.countryId);
					// Non-US results found by the first two steps save the region as "UNKNOWN".
					saveRegion(context, info.region);
				}
			}
			// Reads the stored value again, so the result is whatever saveCountryId just wrote, or
			// 0 if nothing fresh is stored.
			return getCachedCountryId(context) != 0 ? getCachedCountryId(context) : 0;
		}
	}

	@TargetApi(9)
	public static void saveCountryId(Context context, int countryId) {
		// The id is stored with a timestamp; getIntIfFresh compares it against FRESH_PERIOD.
		PrefsCache.putIntWithTimestamp(context, "ucc", countryId);
	}
	
	@TargetApi(9)
	public static void saveRegion(Context context, String region) {
		// A null region is stored as an empty string.
		PrefsCache.putStringWithTimestamp(context, "urc", region != null ? region : "");
	}

}
