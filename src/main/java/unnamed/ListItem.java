package unnamed;

/** A row of a list screen. */
public interface ListItem {
    String getDescription();
}
