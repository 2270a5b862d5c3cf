/*
 * Compares a host's numeric version code, from HostInfo.getVersionCode, against fixed thresholds.
 */
package app.library;

public class VersionChecks {
	
	/**
	 * Thresholds are parsed once at class load, so SyncStorage.parseVersionCode must work before
	 * any check runs.
	 */
	private static final int V1_5_0 = SyncStorage.parseVersionCode("1.5.0");
	private static final int V2_9_9 = SyncStorage.parseVersionCode("2.9.9");
	private static final int V4_0_0 = SyncStorage.parseVersionCode("4.0.0");
	private static final int V4_0_1 = SyncStorage.parseVersionCode("4.0.1");
	private static final int V4_0_2 = SyncStorage.parseVersionCode("4.0.2");
	private static final int V5_0_0 = SyncStorage.parseVersionCode("5.0.0");
	
	/**
	 * Only this check is inclusive. The isAfter methods use strict greater-than, so a host exactly
	 * at a threshold fails them.
	 */
	public static boolean isAtLeast500(HostInfo hostInfo) {
		return hostInfo.getVersionCode() >= V5_0_0;
	}

	public static boolean isAfter402(HostInfo hostInfo) {
		return hostInfo.getVersionCode() > V4_0_2;
	}
	
	public static boolean isAfter400(HostInfo hostInfo) {
		return hostInfo.getVersionCode() > V4_0_0;
	}

	public static boolean isAfter401(HostInfo hostInfo) {
		return hostInfo.getVersionCode() > V4_0_1;
	}

	public static boolean isAfter290(HostInfo hostInfo) {
		return hostInfo.getVersionCode() > V2_9_9;
	}

	public static boolean isAfter150(HostInfo hostInfo) {
		return hostInfo.getVersionCode() > V1_5_0;
	}
}
