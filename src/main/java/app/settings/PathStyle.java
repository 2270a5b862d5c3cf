package app.settings;

import android.graphics.Path;
import android.graphics.Region;

/**
 * Mutable holder. The path and region are fixed instances that callers edit through the getters.
 * The colour defaults to 0xff33b5e5 and the index to -1.
 */
public class PathStyle {

  private float offsetX;
  private float offsetY;
  private int color = 0xff33b5e5;
  private final Path path = new Path();
  private final Region region = new Region();
  private int index = -1;
  private String label;
  private float scale;

  public int getColor() {
    return color;
  }

  public float getOffsetX() {
    return offsetX;
  }

  public float getOffsetY() {
    return offsetY;
  }

  public Path getPath() {
    return path;
  }

  public Region getRegion() {
    return region;
  }

  public float getScale() {
    return scale;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public void setOffsetX(float offsetX) {
    this.offsetX = offsetX;
  }

  public void setOffsetY(float offsetY) {
    this.offsetY = offsetY;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setScale(float scale) {
    this.scale = scale;
  }

  // A slice of PieGraph: scale is the value drawn now, offsetX the value an animation starts
  // from and offsetY the value it ends at; index holds the selected colour, label the title.
  public void setSelectedColor(int color) { setIndex(color); }

  public void setTitle(String title) { setLabel(title); }

  public void setValue(float value) { setScale(value); }

  public void setGoalValue(float goal) { setOffsetY(goal); }
}
