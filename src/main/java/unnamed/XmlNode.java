package unnamed;

import java.util.Vector;

/** An XML element: its attributes, in order, and its child elements. */
public final class XmlNode {
    public final Vector children = Builders.newVector();
    private final Vector names = Builders.newVector();
    private final Vector values = Builders.newVector();

    /** Takes the name="value" pairs of a start tag's text. */
    XmlNode(String tag) {
        int at = 0;
        while ((at = tag.indexOf('=', at)) > 0) {
            int close = tag.indexOf('"', at + 2);
            names.addElement(tag.substring(tag.lastIndexOf(' ', at) + 1, at));
            values.addElement(tag.substring(at + 2, close));
            at = close + 1;
        }
    }

    /** The value of the attribute whose name Codec.matchesCoded accepts for code, or null. */
    public final String attribute(int code) {
        for (int i = names.size(); --i >= 0; ) {
            if (Codec.matchesCoded(code, (String) names.elementAt(i))) return (String) values.elementAt(i);
        }
        return null;
    }
}
