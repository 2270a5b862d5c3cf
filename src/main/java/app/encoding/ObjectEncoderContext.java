/*
 * Lets an encoder write an object's fields, each named by a FieldDescriptor, with one method per
 * kind of value; each returns a context so calls can be chained, and any of them may throw
 * IOException.
 */
package app.encoding;

import java.io.IOException;

public interface ObjectEncoderContext {

  ObjectEncoderContext addDouble(FieldDescriptor field, double value) throws IOException;

  ObjectEncoderContext addLong(FieldDescriptor field, long value) throws IOException;

  ObjectEncoderContext addInt(FieldDescriptor field, int value) throws IOException;

  ObjectEncoderContext addBoolean(FieldDescriptor field, boolean value) throws IOException;

  ObjectEncoderContext addObject(FieldDescriptor field, Object obj) throws IOException;

}
