/*
 * Holds an ordered list of child layout parts, read from and written back to the layout file
 * between <areagroup ...> and </areagroup>, and rendered as one DIV that wraps the children's HTML
 * in order. parseXML builds each child with getPart from the tag of its first line, and the child
 * then reads its own lines from the same reader. check marks each child's error without stopping
 * at the first one. The only allowed property is "id".
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of layout parts, shown one after the other in a DIV.
 */
public class AreaGroup extends LayoutPart {
    public final static String TAG = "areagroup";

    private final static Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
    private final static List<String> PROPSLIST = List.of("id");

    static {
        // With "id" the only key, parseProperties rejects any other attribute with an IMException.
        VALIDPROPS.put("id", "");
    }

    private final List<LayoutPart> m_children = new ArrayList<LayoutPart>();

    public AreaGroup(LayoutPart parent) {
        super(parent, VALIDPROPS);
    }

    public List<LayoutPart> getChildren() {
        return m_children;
    }

    /** Checks the ID and marks each child with its error (or none). */
    public void check() throws IMException {
        checkID();
        for (LayoutPart child : m_children) {
            try {
                child.check();
                // Clearing the mark keeps a child fixed since the last check from still showing
                // its old error in the editor and in checkErrorMessages.
                child.m_serror = null;
            } catch (IMException imx) {
                child.m_serror = imx.getMessage();
            }
        }
    }

    public String generateXML(String indent) {
        StringBuilder sb = new StringBuilder(indent + getStartTag(TAG, false) + "\n");
        for (LayoutPart child : m_children)
            sb.append(child.generateXML(indent(indent)));
        return sb.append(indent + "</" + TAG + ">\n").toString();
    }

    public void parseXML(String firstLine, BufferedReader reader) throws IMException {
        parseProperties(firstLine, TAG);
        if (firstLine.endsWith("/>"))
            return;
        // The loop ends only at an exact "</areagroup>" line; without one, readLine throws at the
        // end of the file.
        for (String line = readLine(reader); !line.equals("</" + TAG + ">"); line = readLine(reader)) {
            LayoutPart child = getPart(line, this);
            // The child reads up to its own end, so the next line here is a sibling or this
            // group's end tag.
            child.parseXML(line, reader);
            m_children.add(child);
        }
    }

    public String getHtml(String indent, OperatingMode oper, LayoutDataSource mainDS, String ID) {
        StringBuilder inner = new StringBuilder();
        for (LayoutPart child : m_children)
            inner.append(child.getHtml(indent(indent), oper, mainDS, ID));
        if (XMLEDITING.equals(oper))
            return getXmlEditingHtml(indent, mainDS.getSession(), inner.toString());
        return indent + "<div id=\"" + getID() + "\" class=\"areaGroup\">\n" + inner + indent + "</div>\n";
    }

    public String getPropertiesForm(String indent, IMSession ims) {
        return getPropertiesForm(indent, ims, VALIDPROPS, PROPSLIST, null);
    }
}
