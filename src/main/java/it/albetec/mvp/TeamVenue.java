package it.albetec.mvp;

/**
 * Holds one venue with every text field trimmed and null turned into an empty string, and derives
 * display strings that fall back from the name to a fixed label and from the address to the name.
 */
public class TeamVenue {
    public final String id;
    public final String name;
    public final String address;
    public final String latitude;
    public final String longitude;
    public final boolean organizationFallback;

    public TeamVenue(String id, String name, String address, String latitude, String longitude, boolean organizationFallback) {
        this.id = clean(id);
        this.name = clean(name);
        this.address = clean(address);
        this.latitude = clean(latitude);
        this.longitude = clean(longitude);
        this.organizationFallback = organizationFallback;
    }

    public String displayName() {
        return name.isEmpty() ? "Sede societa" : name;
    }

    public String label() {
        String title = displayName();
        // Example: name Gym and address Hall B give Gym - Hall B; an address equal to the name,
        // ignoring case, gives just Gym.
        if (!address.isEmpty() && !address.equalsIgnoreCase(title)) return title + " - " + address;
        return title;
    }

    public String optionLabel() {
        // For an organization fallback venue the address, when present, is shown instead of the
        // name.
        if (organizationFallback && !address.isEmpty()) return address;
        return displayName();
    }

    public String searchText() {
        return address.isEmpty() ? displayName() : address;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
