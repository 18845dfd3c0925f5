/*
 * A contact keyed by an email address, with a numeric kind, a group, a verified flag and three
 * privacy ids (allow, block, ignore). It is built either from explicit values or from a Packet in
 * the exact field order save writes, and in both cases it registers itself with its parent under a
 * key built from the address. update parses a tagged presence packet into a status value plus
 * online and content flags. getColorCode and buildEntry then turn that state into what the contact
 * list shows, and addresses with one of five fixed domain suffixes get their colors remapped.
 */
package unnamed;

public final class MailContact extends Contact {
    public final int kind;
    public int group;
    public String email;
    private boolean verified;
    public int allowId;
    public int blockId;
    public int ignoreId;
    public boolean containsAd;
    public boolean containsBanner;
    private boolean mailRuDomain;

    public MailContact(ContactSet parent, int kind, int group, String id, String name, boolean verified) {
        super(parent);
        this.kind = kind;
        this.group = group;
        this.email = id;
        this.name = name;
        // The search name is lower-cased here; name itself keeps its case.
        this.searchName = Codec.internOrNull(name.toLowerCase());
        this.verified = verified;
        // status starts at one of two defaults: 233 for addresses ending in text 1055, otherwise
        // 255. computeSubState treats both as having no live status.
        this.status = computeStatusFlag();
        this.listKey = parent.keyBuilder().appendString(id).toText();
        parent.add(this);
        this.refresh();
        this.login = id;
        this.mailRuDomain = isMailRuDomain();
    }

    public final boolean isMailRuDomain() {
        return email.endsWith("@mail.ru") || email.endsWith("@list.ru") || email.endsWith("@inbox.ru")
                || email.endsWith("@bk.ru") || email.endsWith("@corp.mail.ru");
    }

    public final String getDisplayName() {
        if (isMailRu()) return FlagStore.defaultName();
        return super.getDisplayName();
    }

    private int computeStatusFlag() {
        return isMailRu() ? 233 : 255;
    }

    public final void reset() {
        this.status = computeStatusFlag();
        this.containsAd = false;
        this.containsBanner = false;
        super.reset();
    }

    public final boolean matchesId(int id) {
        // The id matches the kind or any of the three privacy ids.
        return kind == id || allowId == id || blockId == id || ignoreId == id;
    }

    public final String getEmail() {
        return this.email;
    }

    public MailContact(ContactStore parent, Packet in) {
        super(parent);
        this.kind = in.readInt();
        this.group = in.readInt();
        this.email = in.readString();
        setName(in.readOptionalString(null));
        this.verified = in.readBoolean();
        // The second boolean in the record is read and discarded; save always writes false in that
        // slot, so the layout stays fixed.
        in.readBoolean();
        this.allowId = in.readWord();
        this.blockId = in.readWord();
        this.ignoreId = in.readWord();
        listFlags = in.readInt();
        // A non-zero listFlags value also adds the contact to folder.
        if (listFlags != 0) folder.addMember(this);
        this.status = computeStatusFlag();
        this.listKey = parent.keyBuilder().appendString(email).toText();
        parent.add(this);
        this.refresh();
        this.login = email;
        this.mailRuDomain = isMailRuDomain();
    }

    public final void save(Packet out) {
        // The field order here must match the Packet constructor exactly; changing one side alone
        // breaks the loading of saved records.
        out.writeInt(kind).writeInt(group).writeText(email).writeOptionalString(name).writeBoolean(verified).writeBoolean(false).writeWord(allowId)
                .writeWord(blockId).writeWord(ignoreId).writeInt(listFlags);
    }

    public final ListEntry buildEntry() {
        int bgColor = getColorCode();
        int icon = iconIndex();
        // Blocking takes precedence over allowing.
        int flags = isBlocked() ? 3 : isAllowed() ? 2 : 0;
        int mood = computeSubState();
        return ListEntry.of(listKey).color(bgColor).icons(icon, flags, mood).bind(this);
    }

    private int computeSubState() {
        // Only a status other than the two defaults gives a sub-state: 4 if allowed, 5 if blocked,
        // 3 otherwise. Allowed is checked first here, unlike the flags in buildEntry.
        if (status != 255 && status != 233) {
            if (isAllowed()) return 4;
            if (isBlocked()) return 5;
            return 3;
        }
        return 0;
    }

    public final void update(Packet in, boolean arrived) {
        // Status, online and the two content flags are reset before parsing, so anything this
        // packet does not re-send is cleared. wasOnline keeps the old state so a change from
        // offline to online can be detected at the end.
        boolean wasOnline = online;
        status = computeStatusFlag();
        online = false;
        containsAd = false;
        containsBanner = false;
        boolean sawStatusColor = false;
        boolean sawSkin = false;
        boolean sawStandardColor = false;
        boolean sawDeleted = false;
        updated = true;
        try {
            // Two bytes are skipped, then a word gives the number of tag-length entries. Any
            // exception during parsing ends it silently and keeps what was read before it.
            in.skip(2);
            int n = in.readWord();
            for (int i = 0; i < n; i++) {
                int tag = in.readWord();
                int len = in.readWord();
                if (tag == 3 || tag == 55) {
                    sawSkin = true;
                } else if (tag == 4) {
                    sawStandardColor = true;
                } else if (tag == 6) {
                    // Only the low 16 bits count. The tests run in order and the first match wins,
                    // so the multi-bit masks come before single bits. For example, raw 0x7000
                    // passes the 0x6000 test and maps to 0x1040100, and raw 0x21 hits bit 32
                    // before bit 1 and maps to 0xfa0100.
                    int raw = in.readInt() & 0xffff;
                    int mapped;
                    if (raw == 0) mapped = 0x100;
                    else if (raw == 19) mapped = 0xfb0100;
                    else if (raw == 17) mapped = 0xfe0100;
                    else if ((raw & 0x6000) == 24576) mapped = 0x1040100;
                    else if ((raw & 0x5000) == 20480) mapped = 0x1030100;
                    else if ((raw & 0x4000) == 16384) mapped = 0x1020100;
                    else if ((raw & 0x3000) == 12288) mapped = 0x1010100;
                    else if ((raw & 0x2000) == 8192) mapped = 0x1050100;
                    else if ((raw & 256) == 256) mapped = 0xfc0100;
                    else if ((raw & 32) == 32) mapped = 0xfa0100;
                    else if ((raw & 16) == 16) mapped = 0xfe0100;
                    else if ((raw & 4) == 4) mapped = 0xfd0100;
                    else if ((raw & 2) == 2) mapped = 0xfb0100;
                    else if ((raw & 1) == 1) mapped = 0xf90100;
                    else mapped = (1 << 8);
                    status = mapped;
                    // Four bytes were consumed, so the skip(len) at the end of the loop passes
                    // only the rest of this entry.
                    len -= 4;
                    sawStatusColor = true;
                    online = true;
                } else if (tag == 13) {
                    byte[] spam1 = FlagStore.bytes(909);
                    byte[] spam2 = FlagStore.bytes(910);
                    byte[] flagSignature = FlagStore.bytes(912);
                    // The entry's bytes are scanned in 16-byte blocks straight from the buffer
                    // without moving the read position; the skip at the end of the loop then
                    // passes the whole entry.
                    byte[] bytes = in.buffer;
                    int base = in.position;
                    int offset = 0;
                    while (offset < len) {
                        int start = base + offset;
                        int shift = 0;
                        // The signature table is tried at offsets 0, 16, … 560, which is 36 slots.
                        // A match at offset s puts (s >> 4) + 269 in the low 16 bits of status, so
                        // offset 32 gives 271, and a later match overwrites an earlier one.
                        while (shift < 576) {
                            if (Lists.regionMatches(flagSignature, shift, bytes, start, 16)) {
                                status = status & ~0xffff | ((shift >> 4) + 269);
                            }
                            shift += 16;
                        }
                        // Each block is compared with the first 16 bytes of both marker tables;
                        // the first table wins, so one block sets at most one of the two flags.
                        if (Lists.regionMatches(spam1, 0, bytes, start, 16)) {
                            containsAd = true;
                        } else if (Lists.regionMatches(spam2, 0, bytes, start, 16)) {
                            containsBanner = true;
                        }
                        offset += 16;
                    }
                } else if (tag == 29) {
                    // Walks nested entries while more than four bytes remain; each sub-header
                    // takes four bytes from len.
                    while (len > 4) {
                        int subTag = in.readWord();
                        len -= 2;
                        // Only the low byte counts as the length. A length with bit 128 set, or
                        // one longer than what remains, is skipped without parsing.
                        int subLen = in.readWord() & 255;
                        len -= 2;
                        if ((subLen & 128) == 0 && len >= subLen) {
                            if (subTag == 14) {
                                byte[] data = new byte[subLen];
                                in.readBytes(data);
                                String str = Codec.internOrNull(new String(data));
                                // For a text with this prefix, the part Codec.internSuffix takes
                                // from position 7 is parsed. A non-negative result n sets the low
                                // 16 bits of status to n + 269, the same base the signature scan
                                // uses.
                                if (str.startsWith(Builders.unpack(28270022039266153L))) {
                                    int statusNum = Lists.parseInt(Codec.internSuffix(str, 7), 0, 23, -1);
                                    if (statusNum >= 0) {
                                        status = status & ~0xffff | (statusNum + 269);
                                    }
                                }
                                // The temporary byte array goes back to Builders once the string
                                // has been made.
                                Builders.recycleBytes(data);
                                len -= subLen;
                            } else {
                                in.skip(subLen);
                                len -= subLen;
                            }
                        } else {
                            in.skip(subLen);
                            len -= subLen;
                        }
                    }
                } else if (tag == 39) {
                    sawDeleted = true;
                }
                // Whatever the tag, the rest of each entry is skipped here, so unknown tags are
                // passed over.
                in.skip(len);
            }
        } catch (Throwable t) {
        }
        // A skin tag without a status tag marks the contact online with a fallback color, but only
        // when the update tells of an arrival.
        if (arrived && !sawStatusColor && sawSkin) {
            int skinColor;
            // For addresses ending in text 1055, the fallback is 388 when a standard-color tag
            // also came and 241 otherwise; other addresses get 256.
            if (isMailRu()) skinColor = sawStandardColor ? 388 : 241;
            else skinColor = 256;
            status = skinColor;
            online = true;
        } else if (isMailRu()) {
            // Otherwise a plain 256 status on such an address is replaced by 241.
            if (status == 256) status = 241;
        }
        // A deletion tag overrides every status worked out above.
        if (sawDeleted) status = 0xf90100;
        refresh();
        if (!wasOnline && online) {
            // The alert fires only on a change from offline to online, not on repeated online
            // updates.
            Guard.alert(1);
        }
    }

    public final int getColorCode() {
        int baseColor = super.getColorCode();
        // Values 0x4000 and 0x1a pass through unchanged, ahead of any domain or verification rule.
        if (baseColor == 0x4000 || baseColor == 0x1a) return baseColor;
        if (mailRuDomain) return mapColor(baseColor);
        // Outside the five domains, verified users and system contacts (kind -1) show 263.
        if (isVerifiedUser() || isSystem()) return 263;
        return baseColor;
    }

    private int mapColor(int color) {
        // Within those domains, verified and system contacts show 154. Known status colors map to
        // fixed values, for example 0xfc0100 to 0x9e, and unknown values pass through.
        if (isVerifiedUser() || isSystem()) return 154;
        switch (color) {
            default:
                return color;
            case 0x100:
                return 0x9c;
            case 0xff:
                return 0x9b;
            case 0xfc0100:
                return 0x9e;
            case 0xfa0100:
                return 0x9f;
            case 0xf90100:
                return 0x9d;
            case 0xfb0100:
                return 0xa0;
            case 0xfd0100:
                return 0x9d;
            case 0xfe0100:
                return 0xa0;
        }
    }

    public final Packet buildCommand(int cmdType, String payload, int extra) {
        Packet userData = Builders.newPacket();
        // Type 2 leaves the user data packet empty; any other type puts word 305 and the payload
        // into it.
        if (cmdType != 2) {
            userData.writeWord(305).writeText(payload);
        }
        return Builders.newPacket()
                .writeText(email)
                .writeWord(extra)
                .writeWord(kind)
                .writeWord(0)
                .writePacket(userData);
    }

    public final boolean isAllowed() {
        return this.allowId != 0;
    }

    public final boolean isBlocked() {
        return this.blockId != 0;
    }

    public final boolean isIgnored() {
        return this.ignoreId != 0;
    }

    public final boolean isSystem() {
        // Kind -1 marks a system contact; isVerifiedUser and revokeVerified both exclude it.
        return kind == -1;
    }

    public final boolean isVerifiedUser() {
        return verified && kind != -1;
    }

    public final void revokeVerified() {
        // System contacts keep their verified flag.
        if (!isSystem()) {
            verified = false;
            refresh();
        }
    }

    public final void setPrivacyId(int type, int value) {
        // Any type other than 2 or 3 sets the ignore id.
        if (type == 2) {
            allowId = value;
        } else if (type == 3) {
            blockId = value;
        } else {
            ignoreId = value;
        }
    }

    public final boolean isMailRu() {
        // Unlike isMailRuDomain, this tests the single suffix in text 1055, and it decides the
        // default name and the status defaults.
        return email.endsWith(FlagStore.text(1055));
    }
}
