package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * A piece of a layout written in Java: a {@code <macro class="...">} element names the class and
 * hosts it; the macro's properties are the element's.
 */
public abstract class Macro {
    protected final LayoutPart m_part;

    public Macro(LayoutPart part) {
        m_part = part;
    }

    /** Prepares the macro after its element was read. */
    public void init() throws IMException {
    }

    /** Checks the properties and throws an exception on any fatal error. */
    public abstract void checkProperties() throws IMException;

    /**
     * The macro's HTML. styleName is what the hosting part got as its fourth argument (the render
     * ID of the page).
     */
    public abstract String getHtml(String prefix, OperatingMode mode, LayoutDataSource dataSrc, String styleName);

    public String getProperty(String name, String def) {
        return m_part.getProperty(name, def);
    }

    public String indent(String prefix) {
        return m_part.indent(prefix);
    }

    public String unIndent(String prefix) {
        return m_part.unIndent(prefix);
    }
}
