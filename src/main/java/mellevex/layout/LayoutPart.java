package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A part of a layout tree. A part is one element of the layout file, its start tag on a line of its
 * own: {@code <tag name="value" ...>} with its children up to {@code </tag>}, or {@code <tag .../>}.
 * The properties are the attributes; "id" names the part.
 */
public abstract class LayoutPart {
    public static final OperatingMode VIEWING = OperatingMode.VIEWING;
    public static final OperatingMode EDITING = OperatingMode.EDITING;
    public static final OperatingMode BATCHAPPROVING = OperatingMode.BATCHAPPROVING;
    public static final OperatingMode PRINTFRIENDLY = OperatingMode.PRINTFRIENDLY;
    public static final OperatingMode XMLEDITING = OperatingMode.XMLEDITING;
    public static final OperatingMode VIEWEREDITING = OperatingMode.VIEWEREDITING;

    /** Render ID -> the values that the parts of one getHtml call share (ID2BFocused, afterPart). */
    protected static Map<String, Properties> RENDERMAP = Collections.synchronizedMap(new HashMap<String, Properties>());
    /** The layout types; a full type is a short type, optionally followed by "." and a variant. */
    protected static List<String> LAYOUTTYPES = List.of("report", "patientfolder");

    private static final Pattern ATTRIBUTE = Pattern.compile("\\s(\\w+)=\"([^\"]*)\"");
    private static final Pattern VALID_ID = Pattern.compile("[A-Za-z0-9_-]+");

    /** The error that the last check found in this part, or null. */
    public String m_serror = null;
    protected final LayoutPart m_parent;
    /** The allowed properties with their defaults; null allows any. */
    protected final Map<String, Object> m_validProps;
    protected final Map<String, String> m_props = new LinkedHashMap<String, String>();

    public LayoutPart(LayoutPart parent, Map<String, Object> validProps) {
        m_parent = parent;
        m_validProps = validProps;
    }

    protected static void DEBUG(String msg) {
        Helper.DEBUG("Layout", msg);
    }

    /** The next line of a layout file that is not blank, trimmed. */
    protected static String readLine(BufferedReader reader) throws IMException {
        try {
            String line;
            do {
                line = reader.readLine();
                if (line == null)
                    throw new IMException("Unexpected end of the layout file");
            } while (line.trim().length() == 0);
            return line.trim();
        } catch (IOException e) {
            throw new IMException("Reading the layout failed: " + e.getMessage());
        }
    }

    protected static Properties getRenderStuff(String ID) {
        synchronized (RENDERMAP) {
            Properties p = RENDERMAP.get(ID);
            if (p == null) {
                p = new Properties();
                RENDERMAP.put(ID, p);
            }
            return p;
        }
    }

    public static String getShortLayoutType(String fullLayoutType) {
        int i = fullLayoutType.indexOf('.');
        return i < 0 ? fullLayoutType : fullLayoutType.substring(0, i);
    }

    /** A new part for the element that starts on line. */
    protected static LayoutPart getPart(String line, LayoutPart parent) throws IMException {
        String tag = line.startsWith("<") ? line.substring(1).split("[\\s/>]", 2)[0] : "";
        switch (tag) {
            case AreaGroup.TAG: return new AreaGroup(parent);
            case TimeLine.TAG: return new TimeLine(parent);
            case Iframe.TAG: return new Iframe(parent);
            case MacroHost.TAG: return new MacroHost(parent);
            default: throw new IMException("Unknown layout element: " + line);
        }
    }

    public void setID(String id) throws IMException {
        if (id == null || !VALID_ID.matcher(id).matches())
            throw new IMException("Invalid ID: " + id);
        m_props.put("id", id);
    }

    public String getID() {
        return m_props.getOrDefault("id", "");
    }

    public String getProperty(String name, String def) {
        return m_props.getOrDefault(name, def);
    }

    public String indent(String indent) {
        return indent + "  ";
    }

    public String unIndent(String indent) {
        return indent.length() < 2 ? "" : indent.substring(2);
    }

    public LayoutRoot getRoot() {
        return m_parent == null ? null : m_parent.getRoot();
    }

    /** The part with the ID among this part and its descendants, or null. */
    public LayoutPart getDescendant(String ID) {
        if (ID.equals(getID()))
            return this;
        for (LayoutPart child : getChildren()) {
            LayoutPart found = child.getDescendant(ID);
            if (found != null)
                return found;
        }
        return null;
    }

    public abstract List<LayoutPart> getChildren();

    /** Checks this part (and marks the errors of its children); throws this part's error. */
    public abstract void check() throws IMException;

    public abstract String generateXML(String indent);

    /** Reads the element that starts on firstLine (already read) up to its end. */
    public abstract void parseXML(String firstLine, BufferedReader reader) throws IMException;

    public abstract String getHtml(String indent, OperatingMode oper, LayoutDataSource mainDS, String ID);

    /** The form that sets this part's properties in the layout editor. */
    public abstract String getPropertiesForm(String indent, IMSession ims);

    /** Prepares the part after reading. */
    public void init() throws IMException {
        for (LayoutPart child : getChildren())
            child.init();
    }

    /** Tells the validator the mandatory inputs of this part and its descendants. */
    public void checkMandatory(Validator validator) {
        for (LayoutPart child : getChildren())
            child.checkMandatory(validator);
    }

    /** Throws the first error that the last check marked in this part or a descendant. */
    public void checkErrorMessages() throws IMException {
        if (m_serror != null)
            throw new IMException(getID() + ": " + m_serror);
        for (LayoutPart child : getChildren())
            child.checkErrorMessages();
    }

    /** The ID must be there and unique in the layout. */
    protected void checkID() throws IMException {
        if (getID().length() == 0)
            throw new IMException("Missing ID");
        LayoutRoot root = getRoot();
        if (root != null && root.getDescendant(getID()) != this)
            throw new IMException("Duplicate ID: " + getID());
    }

    protected String getCFileNameLine(IMSession ims, String indent) {
        LayoutRoot root = getRoot();
        String name = root == null ? null : root.getShortXmlFileName();
        return indent + "<input type=hidden name=\"cFileName\" value=\"" + Helper.htmlEncode(name) + "\">\n";
    }

    /** Reads the properties of the start tag line of an element tag. */
    protected void parseProperties(String line, String tag) throws IMException {
        if (!line.matches("<" + tag + "[\\s/>].*"))
            throw new IMException("Expected <" + tag + ">: " + line);
        Matcher m = ATTRIBUTE.matcher(line);
        while (m.find()) {
            String name = m.group(1);
            String value = Helper.htmlDecode(m.group(2).replace("&#10;", "\n").replace("&#13;", "\r"));
            if (m_validProps != null && !m_validProps.containsKey(name))
                throw new IMException("Unknown property " + name + " of <" + tag + ">");
            if ("id".equals(name))
                setID(value);
            else
                m_props.put(name, value);
        }
    }

    /** The start tag of the element tag with the properties; empty: closed at once. */
    protected String getStartTag(String tag, boolean empty) {
        StringBuilder sb = new StringBuilder("<" + tag);
        for (Map.Entry<String, String> e : m_props.entrySet())
            sb.append(' ').append(e.getKey()).append("=\"")
                .append(Helper.htmlEncode(e.getValue()).replace("\n", "&#10;").replace("\r", "&#13;")).append('"');
        return sb.append(empty ? "/>" : ">").toString();
    }

    /** This part as the layout editor shows it: a box with its name, error and properties form. */
    protected String getXmlEditingHtml(String indent, IMSession ims, String inner) {
        String i1 = indent(indent);
        StringBuilder sb = new StringBuilder(indent + "<div class=\"xmlEditPart\" id=\"xml_" + getID() + "\">\n");
        sb.append(i1 + "<span class=\"xmlEditTitle\">" + getClass().getSimpleName() + " " + getID() + "</span>\n");
        if (m_serror != null)
            sb.append(i1 + "<span class=\"xmlEditError\">" + Helper.htmlEncode(m_serror) + "</span>\n");
        sb.append(getPropertiesForm(i1, ims));
        sb.append(inner);
        sb.append(indent + "</div>\n");
        return sb.toString();
    }

    /**
     * The form of the properties in propsList, each with its value or its default of validProps;
     * extra (may be null) goes into the form before the submit button.
     */
    public String getPropertiesForm(String indent, IMSession ims, Map<String, Object> validProps, List<String> propsList,
            String extra) {
        String i1 = indent(indent);
        StringBuilder sb = new StringBuilder(indent + "<form method=post name=\"props_" + getID()
            + "\" action=\"editReportXml.jsp\">\n");
        sb.append(i1 + "<input type=hidden name=\"cOp\" value=\"set\">\n");
        LayoutRoot root = getRoot();
        sb.append(i1 + "<input type=hidden name=\"cLayoutType\" value=\"" + (root == null ? "" : root.getLayoutType()) + "\">\n");
        sb.append(getCFileNameLine(ims, i1));
        sb.append(i1 + "<input type=hidden name=\"cID\" value=\"" + getID() + "\">\n");
        for (String name : propsList) {
            Object def = validProps == null ? null : validProps.get(name);
            String value = getProperty(name, def == null ? "" : def.toString());
            sb.append(i1 + name + ": <input type=text name=\"p_" + name + "\" value=\"" + Helper.htmlEncode(value) + "\"><br>\n");
        }
        if (extra != null)
            sb.append(extra);
        sb.append(i1 + "<input type=submit value=\"Set\">\n");
        sb.append(indent + "</form>\n");
        return sb.toString();
    }
}
