package mellevex.layout;

/**
 * The mode a layout is rendered in. A variant mode (BATCHAPPROVING, VIEWEREDITING) equals the mode
 * it varies (EDITING); equalsStrict tells the variant apart.
 */
public final class OperatingMode {
    public static final OperatingMode VIEWING = new OperatingMode("VIEWING", null);
    public static final OperatingMode EDITING = new OperatingMode("EDITING", null);
    public static final OperatingMode PRINTFRIENDLY = new OperatingMode("PRINTFRIENDLY", null);
    public static final OperatingMode XMLEDITING = new OperatingMode("XMLEDITING", null);
    /** Signing reports one after the other: a kind of editing. */
    public static final OperatingMode BATCHAPPROVING = new OperatingMode("BATCHAPPROVING", EDITING);
    /** Editing inside the image viewer: a kind of editing. */
    public static final OperatingMode VIEWEREDITING = new OperatingMode("VIEWEREDITING", EDITING);

    private final String m_sname;
    private final OperatingMode m_base;

    private OperatingMode(String name, OperatingMode base) {
        m_sname = name;
        m_base = base == null ? this : base;
    }

    /** True for the same mode and for a variant of the same mode. */
    public boolean equals(Object o) {
        return o instanceof OperatingMode && ((OperatingMode) o).m_base == m_base;
    }

    public int hashCode() {
        return m_base.m_sname.hashCode();
    }

    /** True for this very mode only. */
    public boolean equalsStrict(OperatingMode o) {
        return this == o;
    }

    public String toString() {
        return m_sname;
    }
}
