/*
 * Describes one field to encode: a name plus its annotations, each stored under its own annotation
 * type. of gives a plain name with no annotations, and Builder collects annotations and hands
 * build a frozen copy. Descriptors behave as values, so two with the same name and the same
 * annotations are equal and hash alike.
 */
package app.encoding;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {

  private final String name;
  /**
   * Maps each annotation type to the single instance kept for it, and is empty when no annotations
   * were added.
   */
  private final Map<Class<?>, Object> properties;

  public static Builder builder(String fieldName) {
    return new Builder(fieldName);
  }

  public static FieldDescriptor of(String name) {
    return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
  }

  /**
   * The field name to encode.
   */
  public String getName() {
    return name;
  }

  /**
   * The annotation associated with this field; or null if not present.
   */
  @SuppressWarnings("unchecked")
  public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
    // The unchecked cast holds because addAnnotation stores every instance under its own
    // annotationType().
    return (T) properties.get(annotationClass);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof FieldDescriptor)) return false;

    FieldDescriptor that = (FieldDescriptor) o;
    return (this.name.equals(that.name) && this.properties.equals(that.properties));
  }

  @Override
  public int hashCode() {
    return (name.hashCode() * 31) + properties.hashCode();
  }

  @Override
  public String toString() {
    // Prints only the annotation values, not the type keys they are stored under.
    return "FieldDescriptor{" +
        "name=" + name +
        ", properties=" + properties.values() +
        '}';
  }

  private FieldDescriptor(String name,  Map<Class<?>, Object> properties) {
    this.name = name;
    this.properties = properties;
  }

  /**
   * A builder for creating {@link FieldDescriptor} instances.
   */
  public static final class Builder {
    private final String name;
    /**
     * Stays null until the first addAnnotation, so a builder with no annotations yields the shared
     * empty map.
     */
    private Map<Class<?>, Object> annotations = null;

    Builder(String name) {
      this.name = name;
    }

    public FieldDescriptor build() {
      // Copying into a new HashMap before wrapping means annotations added to this builder after
      // build do not show up in descriptors already built.
      return new FieldDescriptor(name, annotations == null
          ? Collections.<Class<?>, Object>emptyMap()
          : Collections.unmodifiableMap(new HashMap<>(annotations)));
    }

    public <T extends Annotation> Builder addAnnotation(T annotation) {
      if (annotations == null) {
        annotations = new HashMap<>();
      }
      // A second annotation of the same type replaces the first.
      annotations.put(annotation.annotationType(), annotation);
      return this;
    }
  }
}
