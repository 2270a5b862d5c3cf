/*
 * Reports a protocol failure with a message, a numeric error code and a category, optionally
 * wrapping a causing exception in its own cause field. toDisplayString shows the message and code,
 * or, in debug mode with a cause present, that cause's full stack trace.
 */
package app.library;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.debug.DebugMode;

public class ProtocolException
    extends Exception {
  static final String LINE_SEPARATOR = System.getProperty("line.separator");
  public int errorCode;
  public int category;
  public String message;

  /**
   * Prints the trace into an in-memory writer and returns a fixed fallback text if that throws.
   */
  public static String stackTraceToString(Exception e) {
    try {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      pw.flush();
      sw.flush();
      return sw.toString();
    } catch (Exception localException) {
    }
    return "bad stack2String";
  }

  public String toDisplayString() {
    if (DebugMode.isEnabled()) {
      if (this.cause != null) {
        return stackTraceToString(this.cause);
      }
      return message + " -- Error Code: " + errorCode;
    } else {
      return message + " -- Error Code: " + errorCode;
    }
  }

  public Exception cause = null;

  public ProtocolException(String message, int errorCode, int category) {
    this.message = message;
    this.errorCode = errorCode;
    this.category = category;
  }

  public ProtocolException(String message, int errorCode, int category, Exception cause) {
    this.message = message;
    this.errorCode = errorCode;
    this.category = category;
    this.cause = cause;
  }

}
