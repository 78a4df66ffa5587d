/*
 * Immutable rail entry pairing an id, label and icon resource; a null id or label becomes an empty
 * string.
 */
package it.albetec.ui;

public final class RosterNavigationDestination {
    public final String id;
    public final String label;
    public final int iconResId;

    public RosterNavigationDestination(String id, String label, int iconResId) {
        this.id = id == null ? "" : id;
        this.label = label == null ? "" : label;
        this.iconResId = iconResId;
    }
}
