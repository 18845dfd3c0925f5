/*
 * Checks how MessageInfo picks the wording of its row text from the count, which resource it
 * reports for its kind, and how it scales the position given to its constructor.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MessageInfoTest {
    private static String describe(String name, int count, String subtitle) {
        MessageInfo info = new MessageInfo(3 << 20, 5 << 20, subtitle, 0);
        info.setName(name);
        info.count = count;
        return info.getDescription();
    }

    @Test
    public void rowTextPicksTheCountForm() throws Exception {
        Device.install();
        // Each string is stored as its own number, so the text shows the resource chosen: 1 takes
        // 325, 3 takes 326, 12 and 25 take 324, and 100 takes 327.
        for (int id = 324; id <= 327; id++) Store.put(id, " #" + id);
        Store.put(450, "#450");
        assertEquals("a, 1 #325", describe("a", 1, null));
        assertEquals("a, 3 #326", describe("a", 3, ""));
        assertEquals("a, 12 #324", describe("a", 12, null));
        assertEquals("a, 25 #324", describe("a", 25, null));
        assertEquals("a, 100 #327", describe("a", 100, null));
        // With an empty name and a zero count, the row is 450's text followed by the subtitle.
        assertEquals("#450, s", describe("", 0, "s"));
    }

    @Test
    public void kindAndScaledPosition() {
        MessageInfo info = new MessageInfo(3 << 20, 5 << 20, null, 0);
        assertEquals(379, info.getKindResource());
        info.kind = 2;
        assertEquals(378, info.getKindResource());
        // The constructor got 3 << 20 and 5 << 20; scaled by 3 they give 24 and 40, and the x
        // scaled by 1 gives 6.
        assertEquals(24, info.getScaledX(3));
        assertEquals(40, info.getScaledY(3));
        assertEquals(6, info.getScaledX(1));
    }
}
