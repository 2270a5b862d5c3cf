/*
 * A mutable String box, starting empty, shared and updated by reference.
 */
package app.settings;

public class TextHolder
{
    public String value = "";
}
