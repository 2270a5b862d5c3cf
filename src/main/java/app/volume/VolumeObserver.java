package app.volume;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

/**
 * Monitors media stream volume changes and fires a
 * {@link VolumeListener} callback whenever the volume actually
 * changes.
 *
 * <p>Uses a {@link ContentObserver} on {@link Settings.System#CONTENT_URI}.
 */
public final class VolumeObserver extends ContentObserver {

  private final Context context;
  private final VolumeFraction volumeFraction;
  private final VolumeListener volumeListener;
  private final AudioManager audioManager;
  /**
   * Stays 0 until register() reads the real level.
   */
  private float lastVolume;

  public VolumeObserver(Handler handler, Context context,
                        VolumeFraction volumeFraction, VolumeListener volumeListener) {
    super(handler);
    this.context = context;
    this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    this.volumeFraction = volumeFraction;
    this.volumeListener = volumeListener;
  }

  @Override
  public void onChange(boolean selfChange) {
    super.onChange(selfChange);
    float current = currentVolume();
    // The observer fires for any change under the settings URI, so the listener is notified only
    // when the fraction itself differs.
    if (hasChanged(current)) {
      // Store the new value before notifying, because the listener receives lastVolume, not
      // current.
      lastVolume = current;
      notifyListener();
    }
  }

  /**
   * Registers this observer and immediately fires the listener with the
   * current volume so the caller does not need a separate initial read.
   */
  public void register() {
    // Read and notify before registering, so the listener always gets one initial value even if
    // the volume never changes.
    lastVolume = currentVolume();
    notifyListener();
    context.getContentResolver().registerContentObserver(
        Settings.System.CONTENT_URI, true, this);
  }

  /** Unregisters this observer. */
  public void unregister() {
    context.getContentResolver().unregisterContentObserver(this);
  }

  private float currentVolume() {
    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    return volumeFraction.volumeFraction(volume, maxVolume);
  }

  private boolean hasChanged(float current) {
    // Exact comparison works because both values come from the same division, so equal indexes
    // give equal floats.
    return current != lastVolume;
  }

  private void notifyListener() {
    volumeListener.onVolumeChanged(lastVolume);
  }
}
