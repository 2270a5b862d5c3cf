/*
 * Static facade over configuration lookups: getInt and getStringValue forward to
 * ConfigValuesPlatform, and every other method forwards to ConfigValuesCommon with its arguments
 * unchanged. No state is held here, so results and fallbacks come entirely from those two classes.
 */
package config;

// Delegates to the platform and common value implementations.
public final class ConfigValuesKt {

    public static final int getInt() {
        return ConfigValuesPlatform.getInt();
    }

    /**
     * The name, default and both version bounds are passed in the same order they are received, so
     * callers must follow ConfigValuesCommon's ordering.
     */
    public static final int getIntValue(String name, int defaultValue, int minVersion, int maxVersion) {
        return ConfigValuesCommon.getIntValue(name, defaultValue, minVersion, maxVersion);
    }

    public static final long getLongValue(String name, long defaultValue, long minVersion, long maxVersion) {
        return ConfigValuesCommon.getLongValue(name, defaultValue, minVersion, maxVersion);
    }

    public static final String getStringValue(String name) {
        return ConfigValuesPlatform.getStringValue(name);
    }

    public static final String getStringValueOrDefault(String name, String defaultValue) {
        return ConfigValuesCommon.getStringValueOrDefault(name, defaultValue);
    }

    public static final boolean getBooleanValue(String name, boolean defaultValue) {
        return ConfigValuesCommon.getBooleanValue(name, defaultValue);
    }

    /**
     * The owner and owner2 arguments pass through untouched; their meaning lies in
     * ConfigValuesCommon.
     */
    public static int getIntValueWithOwner(String name, int defaultValue, int minVersion, int maxVersion, int owner, Object owner2) {
        return ConfigValuesCommon.getIntValueWithOwner(name, defaultValue, minVersion, maxVersion, owner, owner2);
    }

    public static long getLongValueWithOwner(String name, long defaultValue, long minVersion, long maxVersion, int owner, Object owner2) {
        return ConfigValuesCommon.getLongValueWithOwner(name, defaultValue, minVersion, maxVersion, owner, owner2);
    }
}
