/*
 * Same as ISyncrMusic, but its package comes from the alternate lookup in PlayerPackages. That
 * package also serves as the key prefix and as the service intent's package, fixed at class
 * initialisation.
 */
package app.mediaplayers;

import android.content.Intent;

import com.valrezo.iSyncr.ISyncrApp;

import app.velvetec.PlayerPackages;

public class ISyncrMusicAlt extends BroadcastMediaTarget
{
	public static final String packageName = PlayerPackages.getAltMusicPlayerPackage(ISyncrApp.appContext);

	public String getPackageName()
	{
		return packageName;
	}

	public String getKeyPrefix()
	{
		return packageName;
	}

	@Override
	public Intent getServiceIntent()
	{
		return new Intent().setClassName(packageName, "com.android.music.MediaPlaybackService");
	}

	public boolean usesService()
	{
		return true;
	}
}
