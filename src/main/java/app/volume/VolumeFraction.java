package app.volume;

/**
 * Pure helper that converts an absolute volume level and its maximum into a
 * clamped fractional value in [0, 1].
 */
public class VolumeFraction {

  /**
   * @param current   the current stream volume index
   * @param max       the maximum stream volume index
   * @return a value in [0, 1]; returns 0 if either argument is not positive
   */
  public float volumeFraction(int current, int max) {
    // Non-positive inputs give 0. For example, 7 of 15 gives about 0.467, and 20 of 15 clamps to
    // 1.
    if (max <= 0 || current <= 0) return 0f;
    float fraction = (float) current / max;
    return fraction > 1f ? 1f : fraction;
  }
}
