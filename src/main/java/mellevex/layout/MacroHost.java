package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.input.TextInputMacro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The part that hosts a macro: {@code <macro id="..." class="button.SaveAndScanButtonMacro" .../>}.
 * The class is named below mellevex.layout.macro or in full; any other property is the macro's.
 */
public class MacroHost extends ChildlessLayoutPart {
    public final static String TAG = "macro";

    private Macro m_macro;

    public MacroHost(LayoutPart parent) {
        super(parent, null);
    }

    /** Creates the macro; an error in its properties is kept in m_serror. */
    public void init() throws IMException {
        String name = getProperty("class", "");
        String cls = name.startsWith("mellevex.") ? name : "mellevex.layout.macro." + name;
        try {
            m_macro = Class.forName(cls).asSubclass(Macro.class).getConstructor(LayoutPart.class).newInstance(this);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IMException("Unknown macro class: " + name);
        }
        m_macro.init();
        try {
            m_macro.checkProperties();
            m_serror = null;
        } catch (IMException imx) {
            m_serror = imx.getMessage();
        }
    }

    public void check() throws IMException {
        super.check();
        m_macro.checkProperties();
    }

    public void checkMandatory(Validator validator) {
        if (m_serror == null && m_macro instanceof TextInputMacro)
            ((TextInputMacro) m_macro).checkMandatory(validator);
    }

    /** The macro's HTML; a macro with faulty properties shows its error in a comment. */
    public String getNonXmlEditingHtml(String indent, OperatingMode oper, LayoutDataSource mainDS, String ID) {
        if (m_serror != null)
            return indent + "<!-- " + getID() + ": " + Helper.htmlEncode(m_serror) + " -->\n";
        return m_macro.getHtml(indent, oper, mainDS, ID);
    }

    public String generateXML(String indent) {
        return generateXML(indent, TAG);
    }

    public void parseXML(String line, BufferedReader reader) throws IMException {
        parseXML(line, reader, TAG);
    }

    public String getPropertiesForm(String indent, IMSession ims) {
        List<String> names = new ArrayList<String>(m_props.keySet());
        if (!names.contains("class"))
            names.add("class");
        return getPropertiesForm(indent, ims, null, names, null);
    }
}
