/*
 * Immutable value: the id is fixed at construction and read back with getId.
 */
package menus;

/**
 * The item chosen in a com.valrezo.tools.ui.PopupMenu, known by the id it was added with.
 */
public class MenuSelection {

    private final int id;

    public MenuSelection(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
