package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.layout.datasource.LayoutDataSource;

import java.io.BufferedReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A layout part without children: one line {@code <tag name="value" .../>} in the layout file.
 */
public abstract class ChildlessLayoutPart extends LayoutPart {

    public ChildlessLayoutPart(LayoutPart parent, Map<String, Object> validProps) {
        super(parent, validProps);
    }

    public List<LayoutPart> getChildren() {
        return Collections.emptyList();
    }

    public void check() throws IMException {
        checkID();
    }

    public String generateXML(String indent, String tag) {
        return indent + getStartTag(tag, true) + "\n";
    }

    /** Reads the element's line; an element written with an end tag has it on the next line. */
    public void parseXML(String line, BufferedReader reader, String tag) throws IMException {
        parseProperties(line, tag);
        if (!line.endsWith("/>") && !readLine(reader).equals("</" + tag + ">"))
            throw new IMException("Expected </" + tag + "> after " + line);
    }

    public String getHtml(String indent, OperatingMode oper, LayoutDataSource mainDS, String ID) {
        if (XMLEDITING.equals(oper))
            return getXmlEditingHtml(indent, mainDS.getSession(), "");
        return getNonXmlEditingHtml(indent, oper, mainDS, ID);
    }

    /** The part's HTML outside the layout editor. */
    public abstract String getNonXmlEditingHtml(String indent, OperatingMode oper, LayoutDataSource mainDS, String ID);
}
