package unnamed;

/** An entry of a folder of the mail-style contact service: the server's id, its address and name. */
public final class Item extends Leaf {
    public final int id;
    public final String address;

    public Item(Account account, int id, int flags, int folderId, String address, String name, int a, int b,
                String c, String d, String e) {
        this.id = id;
        this.address = address;
        title = name;
    }
}
