/*
 * Holds the fields that a service-driven player subclass fills in, all null until then; only
 * packageName is read here, and getPackageName returns null if a subclass never sets it.
 */
package app.nowplaying;

/**
 * Player entry for a player that is driven through its own service: the service class, its three
 * command actions and the player component, as app.mediaplayers.ServiceMediaTarget keeps them.
 */
public abstract class ServiceMusicApp extends MusicAppBase {
    protected String packageName = null;
    protected String serviceName = null;
    protected String togglePauseAction = null;
    protected String nextAction = null;
    protected String previousAction = null;
    protected String playerComponent = null;

    @Override
    public String getPackageName() {
        return packageName;
    }
}
