/*
 * Renders a timeline as an empty div plus a script that builds one cell for each repeat row of a
 * PatientFolderDataSource. The "content" property is a template in which $$XXXX$$ placeholders
 * name four-character column IDs; substituteFields replaces them with each row's display values.
 * The optional "iframe" property must name an Iframe in the same layout tree, which check
 * enforces. The data source's row pointer is moved through every row and restored afterwards, and
 * any other data source type makes rendering throw.
 */
package mellevex.layout;

import mellevex.dcprocessing.StudyNotes;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.FieldValueProvider;
import mellevex.jsputil.OperToolbox;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.PatientFolderDataSource;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class TimeLine extends ChildlessLayoutPart {
    public final static String TAG="timeline";

    private final static String CONTENT = "content";
    private final static String IFRAME = "iframe";

    private final static Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
    private final static List<String> PROPSLIST = new ArrayList<String>();

    static {
        // Each property goes into both collections: the map for validity and the list for the
        // order of the properties form.
        VALIDPROPS.put(CONTENT, "");
        PROPSLIST.add(CONTENT);

        VALIDPROPS.put(IFRAME, "");
        PROPSLIST.add(IFRAME);

        VALIDPROPS.put("id", "");
        PROPSLIST.add("id");
    }

    public TimeLine(LayoutPart parent) {super( parent, VALIDPROPS);}

    public void check() throws IMException {
        super.check();
        String sIFrameID = getProperty(IFRAME, "");
        // An empty iframe property means no reference; a non-empty one must resolve to an Iframe
        // among the root's descendants.
        if (sIFrameID.length() > 0) {
            LayoutPart lp = getRoot().getDescendant(sIFrameID);
            if (lp == null || (! (lp instanceof Iframe) )) {
                throw new IMException("Invalid Iframe reference: " + sIFrameID);
            }
        }
    }

    public static String substituteFields( String content, FieldValueProvider provider) {
        if ( content == null) return null;
        StringBuffer buf = new StringBuffer( 64);
        int lastIndex = 0;
        int start = -1;
        try {
            // Example: "Study $$DATE$$ ok" with DATE holding "X" yields "Study " plus the
            // HTML-encoded display text of "X", followed by " ok". A null value drops the
            // placeholder from the output.
            while (-1 != (start = content.indexOf( "$$", lastIndex))) {
                int end = content.indexOf( "$$", start + 2);
                String colId = content.substring( start + 2, end);
                // An unterminated "$$" gives end -1, so the substring call above throws before
                // this length check.
                if (colId.length() != 4) throw new RuntimeException("Invalid COLID in TimeLineCell content (" + content + "): " + colId);
                String value = provider.getValue( colId);
                buf.append( content.substring( lastIndex, start));
                if ( value != null) buf.append( Helper.htmlEncode( IMType.getTypeForColid( colId).displayText( value)));
                lastIndex = end+2;
            }
        } catch ( Throwable t) {
            // RuntimeExceptions are rethrown; any other Throwable ends the loop, and the text from
            // lastIndex onward is appended unchanged below.
            if ( t instanceof RuntimeException) throw (RuntimeException) t;
        }
        // Appends the text after the last placeholder.
        if ( lastIndex < content.length()) buf = buf.append( content.substring( lastIndex));
        return buf.toString();
    }

    private boolean hasNote( String studyId) {
        try {
            return StudyNotes.getNotes( studyId).size() > 0;
        } catch ( Throwable t) {
            Helper.ERRORLOG("Collecting notes for study " + studyId + " failed: " + Helper.toString(t));
            return false;
        }
    }

    private boolean isPositive( String s) {
        try {
            // Null, non-numeric and zero or negative values all count as false, e.g. "3" is true
            // while "0" and "abc" are false.
            return Integer.parseInt( s) > 0;
        } catch ( Throwable t) {
            return false;
        }
    }

    public String getNonXmlEditingHtml(String indent, OperatingMode operatingMode, LayoutDataSource lds, String lds_ID) {
        StringBuilder sb = new StringBuilder( 1024);
        String id = getID();
        sb.append( "<div id=\"" + id + "\" class=\"tlBox\"></div>\n"
                   + "<SCRIPT language=\"JavaScript\">"
        );
        sb.append("\n\tvar timeLine= new Timeline('"+id+"');\n\tvar tc;");
        if( lds instanceof PatientFolderDataSource){
            // The current row pointer is saved here and restored after the loop, so later
            // rendering sees the row it had before.
            int saveCount=lds.getRepeatPointer(null);
            PatientFolderDataSource pfds=(PatientFolderDataSource)lds;
            for (int jj = 0; jj < lds.getRepeatCount(null); jj++) {
                lds.setRepeatPointer(null, jj);
                // The template is stored HTML-encoded, so it is decoded before its placeholders
                // are filled.
                String content = substituteFields( Helper.htmlDecode( getProperty( CONTENT, "")), pfds);
                String syui = pfds.getValue("SYUI");
                String dateStr = pfds.getValue("DATE");
                boolean isOuted = "100".equals( pfds.getValue( "RPST"));
                boolean isRelevant = pfds.isRelevant( syui);
                // These compare the base study's value with the current row's value.
                boolean sameBodyPart = Helper.equals( pfds.getBaseValue( "BDYP"), pfds.getValue( "BDYP"));
                boolean sameModality = Helper.equals( pfds.getBaseValue( "MODY"), pfds.getValue( "MODY"));
                boolean hasNotes = hasNote( syui);
                boolean hasKeyImages = isPositive( pfds.getValue( "KIMG"));
                boolean hasAttachments =  isPositive( pfds.getValue( "ATNM")) || isPositive( pfds.getValue( "ATNO"));
                String nodeType = "Study";
                // A record source other than LOCAL makes the node Remote; otherwise it is an Order
                // if OperToolbox says so, else a Study.
                if ( !"LOCAL".equals( pfds.getRecordSource())) {
                    nodeType = "Remote";
                } else if (OperToolbox.isOrder( syui)) {
                    nodeType = "Order";
                }
                String appendCallScript = "false";
                if ( "Study".equals( nodeType)) {
                    int secure = (lds.getSession().httpn_host == lds.getSession().https_host ? 1 : 0);
                    appendCallScript = "\"erad" + (secure == 1 ? "s" : "") + "://" + lds.getSession().http_host.substring( 7) + "/" + "appendStudy?cStudy=" + syui + "\"";
                }
                // The cell ID is recordSource_syui, which lets setActual below select the base
                // study with 'LOCAL_' plus its ID.
                sb.append( "\n\ttc = new IMTimelineCell( '" + pfds.getRecordSource() + "_" + syui + "', '" +syui + "', '" + dateStr + "', '" + Helper.sqlEncode(content) + "', " + appendCallScript + ");");
                // The first state argument is true only for the row whose study is the base study.
                sb.append( "\n\ttc.setState(" + (pfds.getBaseStudy().equals( syui)) + ", '" + nodeType + "', " + isOuted + ", "  + isRelevant + ", " + sameBodyPart + ", " + sameModality + ", " + hasNotes + ", "
                                + hasKeyImages + ", " + hasAttachments + ");");
                if ( !"LOCAL".equals( pfds.getRecordSource())) sb.append( "\n\ttc.archiveDevice='" + pfds.getValue( "RSRC") + "';");
                sb.append( "\n\ttimeLine.addObject( tc );");
            }
            // Choosing the base study and rendering are registered through addLoadEvent rather
            // than run inline.
            sb.append("\n\taddLoadEvent(function(){ timeLine.setActual( 'LOCAL_" + pfds.getBaseStudy() + "' );timeLine.render();}, 2);");
            lds.setRepeatPointer( null, saveCount);
            String sIFrameID = getProperty( IFRAME, "");
            if ( sIFrameID.length() > 0) {
                sb.append( "\n\ttimeLine.iframeID=\"" + sIFrameID + "\";");
            }
            sb.append("\n</SCRIPT>\n\n");
            return sb.toString();
        } else {
            // Any data source other than a PatientFolderDataSource makes rendering throw.
            throw new RuntimeException("TimeLineCell incompatible with datasource "+lds.getClass().getName());
        }
    }

    /**
     * XML generation, the properties form and parsing all go through the shared helpers using the
     * "timeline" tag.
     */
    public String generateXML(String indent) { return generateXML(indent, TAG); }
    public String getPropertiesForm(String indent, IMSession ims) {return getPropertiesForm(indent, ims, VALIDPROPS, PROPSLIST, null);}
    public void parseXML( String line, BufferedReader reader) throws mellevex.exception.IMException {parseXML( line, reader, TAG);}
}
