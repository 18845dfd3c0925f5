package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StoreTest {
    @Test
    public void settingsFillSlotsAndUnknownOnesReadEmpty() throws Exception {
        Device.install();
        assertEquals("%", FlagStore.text(458));
        assertEquals(-1, Store.number(110));
        assertEquals("", FlagStore.text(814));
        assertEquals(0, Store.number(1580));
        assertFalse(Store.flag(255));
        Store.setNumber(1580, 3);
        assertEquals(3, Store.number(1580));
        Store.setNumber(1580, 0);
        assertEquals("1836215598", Builders.unpack(1836215598L));
        assertEquals(Builders.unpack(12336), Builders.newPacket().appendPackedLong(12336).toText());
    }

    @Test
    public void packetReadersMirrorWriters() {
        Packet block = Builders.newPacket().writeWord(7);
        Packet out = Builders.newPacket().writeByte(-2).writeWord(65535).writeInt(-5).writeBoolean(true)
                .writeText("\u00e9t\u00e9").writeOptionalString(null).writeOptionalString("x").writePacket(block)
                .putLittleInt(0x01020304);
        assertEquals(-2, out.readByte());
        assertEquals(65535, out.getShort(0));
        assertEquals(65535, out.readWord());
        assertEquals(-5, out.readInt());
        assertTrue(out.readBoolean());
        assertEquals("\u00e9t\u00e9", out.readString());
        assertNull(out.readOptionalString(null));
        assertEquals("x", out.readOptionalString(null));
        assertEquals(2, out.readWord());
        assertEquals(7, out.readWord());
        assertEquals(4, out.readByte());
        out.skip(3);
        assertEquals(0, out.length);
        try {
            out.readByte();
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void framesAreCutWhole() {
        Packet input = Builders.newPacket().writeByte(0x2A).writeByte(2).writeWord(9).writeWord(3).writeByte(1).writeByte(2);
        assertNull(input.nextPacket());
        input.writeByte(3).writeByte(0x2A);
        Packet frame = input.nextPacket();
        assertEquals(9, frame.length);
        assertEquals(1, input.length);
        assertNull(input.nextPacket());
    }
}
