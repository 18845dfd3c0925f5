package unnamed;

import java.util.Vector;

public final class XmlNode {
    public final Vector children = Builders.newVector();

    public final String attribute(int code) {
        return null;
    }
}
