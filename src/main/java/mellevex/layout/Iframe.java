/*
 * A layout part without children that renders as an HTML iframe whose id and name are the part's
 * ID and whose source is the "src" property. Reading, writing and the editor box come from
 * ChildlessLayoutPart, called with the tag "iframe".
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An inline frame of a layout; a TimeLine shows the study clicked in it.
 */
public class Iframe extends ChildlessLayoutPart {
    public final static String TAG = "iframe";

    private final static Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
    private final static List<String> PROPSLIST = List.of("id", "src");

    static {
        VALIDPROPS.put("id", "");
        VALIDPROPS.put("src", "");
    }

    public Iframe(LayoutPart parent) {
        super(parent, VALIDPROPS);
    }

    public String getNonXmlEditingHtml(String indent, OperatingMode oper, LayoutDataSource mainDS, String ID) {
        // Only src is encoded: setID admits just letters, digits, '_' and '-', so the ID needs no
        // encoding. A missing src gives an empty source.
        return indent + "<iframe id=\"" + getID() + "\" name=\"" + getID() + "\" src=\""
            + Helper.htmlEncode(getProperty("src", "")) + "\" class=\"layoutIframe\" frameborder=0></iframe>\n";
    }

    public String generateXML(String indent) {
        return generateXML(indent, TAG);
    }

    public String getPropertiesForm(String indent, IMSession ims) {
        return getPropertiesForm(indent, ims, VALIDPROPS, PROPSLIST, null);
    }

    /**
     * A start tag not ending in "/>" must be followed by "</iframe>" on the next non-blank line,
     * else an IMException is thrown.
     */
    public void parseXML(String line, BufferedReader reader) throws IMException {
        parseXML(line, reader, TAG);
    }
}
