package unnamed;

public final class Support {
    /** Activities under way, counted by id. */
    public static final int[] activities = new int[4];

    public static final void beginActivity(int id) {
        activities[id]++;
        Status.stateChanged = true;
    }

    public static final void endActivity(int id) {
        activities[id]--;
        Status.stateChanged = true;
    }

    /** A status record: slot 0 its kind, slot 1 its text. */
    public static final Object[] newStatus(int kind, String text) {
        return new Object[]{Numbers.box(kind), text};
    }
}
