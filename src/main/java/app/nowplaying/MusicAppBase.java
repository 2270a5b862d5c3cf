/*
 * Empty abstract layer between MusicApp and the concrete player descriptions.
 */
package app.nowplaying;

public abstract class MusicAppBase extends MusicApp {
}
