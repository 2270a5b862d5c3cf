/*
 * Broadcast target whose package, also used as its key prefix, is read once from PlayerPackages
 * when the class is initialised.
 */
package app.mediaplayers;

import app.velvetec.PlayerPackages;

public class ConfiguredPlayer extends BroadcastMediaTarget
{
	public static final String packageName = PlayerPackages.getAnotherPlayerPackage();
	
	public String getPackageName()
	{
		return packageName;
	}

	public String getKeyPrefix()
	{
		return packageName;
	}
}
