package unnamed;

/** An entry of a folder of the mail-style contact service. */
public final class Item extends Leaf {
    public Item(Account account, int id, int flags, int folderId, String address, String name, int a, int b,
                String c, String d, String e) {
        title = name;
    }
}
