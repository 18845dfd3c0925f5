/*
 * A selectable list item at fixed coordinates that carries a name, a count, a subtitle and a kind.
 * getDescription joins these into one line. Scaled positions come from a ScaleCache, which reads
 * getLeft and getTop back from this item.
 */
package unnamed;

public final class MessageInfo implements ListItem, Scalable {

    private boolean enabled;
    private int left;
    private int top;
    private String subtitle;
    public String label;
    public String name;
    public int count;
    public int kind;
    private int size;
    private ScaleCache cache;

    private MessageInfo() {
    }

    public MessageInfo(int left, int top, String subtitle, int size) {
        this.left = left;
        this.top = top;
        this.subtitle = subtitle;
        this.size = size;
        this.enabled = true;
        this.cache = new ScaleCache();
    }

    public final void setLabel(String lbl) {
        this.label = lbl;
    }

    public final void setName(String nm) {
        this.name = nm;
    }

    public final int getMediaType() {
        return 8;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void disable() {
        this.enabled = false;
    }

    public final void enable() {
        this.enabled = true;
    }

    public final int getLeft() {
        return this.left;
    }

    public final int getTop() {
        return this.top;
    }

    public final String getDescription() {
        // A missing name falls back to text 450. A positive count is followed by a word form
        // chosen from its value: 327 for 100 and up, 324 for 5 to 20, and otherwise by the last
        // digit, with 325 for 1, 326 for 2 to 4 and 324 for the rest. So 21 gives 325, 23 gives
        // 326, 12 gives 324 and 111 gives 327. A zero or negative count adds nothing.
        String displayName = Lists.hasText(name) ? name : FlagStore.text(450);
        StringBuffer sb = Builders.newBuffer().append(displayName);
        if (count > 0) {
            sb.append(',').append(' ').append(count);
            int resId;
            if (count >= 100) resId = 327;
            else if (count >= 5 && count <= 20) resId = 324;
            else {
                int mod10 = count % 10;
                if (mod10 == 1) resId = 325;
                else if (mod10 >= 2 && mod10 <= 4) resId = 326;
                else resId = 324;
            }
            sb.append(FlagStore.text(resId));
        }
        if (Lists.hasText(subtitle)) {
            sb.append(',').append(' ').append(subtitle);
        }
        return Builders.finish(sb);
    }

    public final int getSize() {
        return this.size;
    }

    public final boolean isSelectable() {
        return true;
    }

    public final int getScaledX(int pct) {
        return cache.scaleX(pct, this);
    }

    public final int getScaledY(int pct) {
        return cache.scaleY(pct, this);
    }

    public final String getLabelText() {
        return this.label;
    }

    public final int getKindResource() {
        // Kinds 1 and 2 have their own resources; any other kind, 0 included, gets 379.
        if (kind == 1) return 377;
        if (kind == 2) return 378;
        return 379;
    }
}
