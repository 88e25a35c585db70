package app.resources;

public final class ResourceIds {
    // Raw generated resource id.
    public static final int contactsListId;

    static {
        // Assigned in a static block, so this is not a compile-time constant and is not inlined.
        contactsListId = 2131362841;
    }
}
