/*
 * Represents the top of a layout tree, which always holds one child part at index 0 (an AreaGroup
 * at construction, replaced by the parsed part in parseXML). The layout is loaded from and saved
 * to ISO-8859-1 XML files: the first line is the XML declaration, then an optional layout type
 * line, then the child's XML. getHtml gets a render ID whose entry lives in the static RENDERMAP,
 * renders the child with the style section for the operating mode, adds a focus script and any
 * "afterPart" text, then removes that render entry. addJSCommand needs the buffer that each
 * getHtml call creates anew.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.StyleToolbox;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LayoutRoot extends LayoutPart  {

    private final static String TYPE_XML_LINE_PREFIX = "<layout type=\"";
    private final static String TYPE_XML_LINE_SUFFIX = "\">";
    private static String getXmlLayoutLine(String layoutType_short) { return TYPE_XML_LINE_PREFIX + layoutType_short + TYPE_XML_LINE_SUFFIX; }
    private StringBuffer jsCommands;
    private String m_layoutType = null;
    private final String m_sFullLayoutType;
    private final IMBaseFieldManager m_fieldManager;
    private Validator m_validator;
    private String m_fileName = null;
    private String m_shortFileName = null;
    private final List<LayoutPart> children = new ArrayList<>();

    public static final LayoutRoot createLayoutRoot(String sFullLayoutType) {
        // The constructor compares this built type line with the line built from each LAYOUTTYPES
        // entry, so the full type must reduce to a known short type or construction throws.
        return new LayoutRoot(getXmlLayoutLine(LayoutPart.getShortLayoutType(sFullLayoutType)), sFullLayoutType);
    }

    public static LayoutRoot parseFile(String fileName, String sFullLayoutType) throws Exception {
        DEBUG("parseFile");
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "ISO-8859-1"));
        try {
            String tmp = reader.readLine();
            // Only the prefix of the declaration is compared, so any encoding attribute after it
            // is accepted.
            if (!tmp.trim().startsWith("<?xml version=\"1.0\"")) {
                throw new IMException("Incorrect header in file \"" + fileName + "\"");
            }

            tmp = readLine(reader);
            String xmlLayoutLine = getXmlLayoutLine("report");
            // The type line is optional: without it the root defaults to the "report" type, and
            // the line already read becomes the child's first line.
            if (tmp.startsWith(TYPE_XML_LINE_PREFIX)) {
                xmlLayoutLine = tmp;
                tmp = readLine(reader);
            }

            LayoutRoot retVal = new LayoutRoot(xmlLayoutLine, sFullLayoutType);
            // Parsing comes first, then init, then recording the file name, so save() without a
            // name only works after this or writeFile has run.
            retVal.parseXML(tmp, reader);
            retVal.init();
            retVal.setXmlFileName(fileName);
            return retVal;
        } finally {
            reader.close();
        }
    }

    public static void writeFile(LayoutRoot root_p, String fileName) throws IOException {
        DEBUG("writeFile");
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
        xml += root_p.generateXML("");
        (new File(fileName)).delete();

        FileOutputStream fos = new FileOutputStream(fileName);
        try {
            fos.write(xml.getBytes("ISO-8859-1"));
        } finally {
            fos.close();
        }
        // The name is recorded only after the bytes were written, so a failed write leaves the
        // root's previous file name in place.
        root_p.setXmlFileName(fileName);
    }

    protected synchronized static String generateRenderID(){
        int i=0;
        // Takes the lowest number not yet a key. For example, with keys "0" and "1" present, it
        // returns "2". Being synchronized keeps two callers from scanning and registering the same
        // number at once.
        while(RENDERMAP.containsKey(""+i))
            i++;
        getRenderStuff(""+i);
        return ""+i;
    }
    protected static void destructRenderStuff(String ID){
        RENDERMAP.remove(ID);
    }

    /**
     * type is a whole XML line such as the one from getXmlLayoutLine, not a bare type name;
     * fullLayoutType may be null and then falls back to the matched short type.
     */
    public LayoutRoot(String type, String fullLayoutType) {
        super(null, null);

        // figure out layoutType
        for (int i = 0; i < LAYOUTTYPES.size(); i++) {
            if (getXmlLayoutLine(LayoutPart.getShortLayoutType(LAYOUTTYPES.get(i))).equals(type)) {
                m_layoutType = LayoutPart.getShortLayoutType(LAYOUTTYPES.get(i));
                break;
            }
        }
        m_sFullLayoutType = fullLayoutType == null ? m_layoutType : fullLayoutType;
        IMBaseFieldManager fm = DBLayoutFactory.getDefaultFieldManager(null, m_sFullLayoutType);
        // The default field manager is used whenever the factory finds none for the full type.
        m_fieldManager = (fm==null?IMBaseFieldManager.DEFAULTFIELDMANAGER:fm);
        if(m_layoutType==null){
            throw new RuntimeException("unrecognized layout descriptor: "+type);
        }

        // create the <AreaGroup></AreaGroup> for the root element
        LayoutPart child = new AreaGroup(this);
        try {
            String typ = getLayoutType();
            char c0 = typ.charAt(0);
            typ = Character.toUpperCase(c0)+typ.substring(1);
            // The child ID is the capitalized type plus "Root", e.g. "report" becomes
            // "ReportRoot".
            child.setID(typ+"Root");
        } catch (IMException imx) {
            throw new RuntimeException("This shouldn't have happened!!!");
        }
        // check, generateXML, getHtml, checkMandatory and checkErrorMessages all work on this
        // entry at index 0 only.
        children.add(0,child);
    }

    protected String getNewForm(IMSession ims, String indent){
        StringBuffer sb = new StringBuffer(indent + "<form method=post name=\"addChildForm\" id=\"addChildForm\" action=\"editReportXml.jsp\">\n");
        String i1=indent(indent);
        sb.append(i1 + "<input type=hidden name=\"cOp\" value=\"add\">\n");
        sb.append(i1 + "<input type=hidden name=\"scrollx\" value=\"0\">\n");
        sb.append(i1 + "<input type=hidden name=\"scrolly\" value=\"0\">\n");
        sb.append(i1 + "<input type=hidden name=\"cLayoutType\" value=\""+getLayoutType()+"\">\n");
        sb.append(getCFileNameLine(ims, i1));
        sb.append(i1 + "<input type=hidden name=\"cID\" value=\""+getID()+"\">\n");
        // cPrevID and cChildType are left empty in the markup written here.
        sb.append(i1 + "<input type=hidden name=\"cPrevID\" value=\"\">\n");
        sb.append(i1 + "<input type=hidden name=\"cChildType\" value=\"\">\n");
        sb.append(unIndent(i1)+"</form>\n");
        return sb.toString();
    }


    public String getLayoutType() { return m_layoutType; }
    public String getFullLayoutType() { return m_sFullLayoutType; }
    public IMBaseFieldManager getFieldManager() { return m_fieldManager; }
    private String getXmlLayoutLine() { return getXmlLayoutLine(getLayoutType()); }
    // todo refactor idea: move the following two calls to LayoutPart
    public final String getXmlFileName() { return m_fileName; }
    public final String getShortXmlFileName() { return m_shortFileName; }
    public final void setXmlFileName(String fileName) { 
        m_fileName = fileName;
        m_shortFileName = fileName;
        // Only '/' counts as a separator, e.g. "/data/a.xml" gives "a.xml", while a name without
        // '/' is kept whole.
        int i = fileName.lastIndexOf('/');
        if (i > -1) {
            m_shortFileName = fileName.substring(i+1);
        }
    }
    public void setValidator(Validator v) { m_validator = v; }
    public Validator getValidator() { return m_validator; }


    // implement
    public LayoutRoot getRoot(){ return this; }

    // implement
    public List<LayoutPart> getChildren() { return children; }

    // implement
    public void check() throws IMException {
        LayoutPart child = children.get(0);
        try {
            child.check();
            child.m_serror=null;
        } catch (IMException imx) {
            // A failing child check is stored on the child as its error message instead of being
            // rethrown; a passing check clears any earlier message.
            child.m_serror=imx.getMessage();
        }
    }

    // implement
    public String generateXML(String indent){
        String retVal = getXmlLayoutLine()+"\n";
        retVal+=children.get(0).generateXML(indent);
        return retVal;
    }

    public String getHtml(String indent, OperatingMode oper, LayoutDataSource mainDS){
        return getHtml(indent,oper,mainDS,null);
    }

    public String getHtml(String indent, OperatingMode operatingMode, Properties lrConstants, LayoutDataSource mainDS){
        // The constants are stored under the new render ID, where rendering code can read them
        // through getRenderStuff(ID).
        String ID = generateRenderID();
        RENDERMAP.put(ID,lrConstants);
        return getHtml(indent, operatingMode, mainDS, ID);
    }

    public void addJSCommand(String s) {
        jsCommands.append("  " + s + "\n");
    }
    public void writeJSCommands(IMSession ims) throws IOException {
        // Nothing is written when getHtml has not yet created the buffer or no command was added.
        if(jsCommands==null || jsCommands.length()==0)
            return;
        ims.out.println(
            "<script language=javascript>\n"+
            jsCommands+
            "</script>"
        );
    }

    /**
     * When ID is given, its RENDERMAP entry is still removed at the end of this call.
     */
    public String getHtml(String indent, OperatingMode oper, LayoutDataSource mainDS, String ID){
        jsCommands = new StringBuffer();
        // nur im normalen Betrieb, nicht im Layouteditor, gibt es eigentlich einen Validator
        if (! XMLEDITING.equals(oper))
            Validator.getValidator(mainDS,this);
        if(m_validator!=null)
            m_validator.doPreValidation();
        String cssClasses="LayoutStyles";
        String styles;
        // The mode picks the StyleToolbox section name, e.g. EDITING gives "LayoutStylesEdit"; any
        // mode not listed throws.
        if (VIEWING.equals(oper)) {
            styles = cssClasses+"View";
        } else if (BATCHAPPROVING.equalsStrict(oper)) {
            styles = cssClasses+"BatchReportSign";
        } else if (EDITING.equals(oper)) {
            styles = cssClasses+"Edit";
        } else if (PRINTFRIENDLY.equals(oper)) {
            styles = cssClasses+"Printfriendly";
        } else if (XMLEDITING.equals(oper)) {
            styles = cssClasses+"XMLEdit";
        } else
            throw new RuntimeException("Unhandled operatingMode: "+oper);
        String newForm="";
        if (XMLEDITING.equals(oper))
            newForm=getNewForm(mainDS.getSession(),indent);
        String html=StyleToolbox.getStylePart(mainDS.getSession(),styles);
        // VIEWEREDITING adds the "LayoutStylesViewerEdit" section on top of the section already
        // chosen.
        if(VIEWEREDITING.equalsStrict(oper))
            html+=StyleToolbox.getStylePart(mainDS.getSession(),cssClasses+"ViewerEdit");
        if(ID==null)
            ID=generateRenderID();
        html+=newForm+children.get(0).getHtml(indent, oper, mainDS, ID);
        String lastfocus=mainDS.getSession().imRequest.getVal("state_focused_element","");
        // A focus element named in the request wins; only in EDITING mode does the "ID2BFocused"
        // value recorded during rendering serve as fallback.
        if("".equals(lastfocus) && EDITING.equals(oper)){
            lastfocus=getRenderStuff(ID).getProperty("ID2BFocused","");
        }
        if(lastfocus.length()>0){
            // escape for use inside a JavaScript string literal
            String jsFocus = lastfocus.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c");
            html+="<script language=javascript>try {my_getelementbyid(\""+jsFocus+"\").focus();} catch (e){}</script>";
        }
        // should Validator be destroyed here?
        {
            // The afterPart text is read before the render entry is removed below, and it ends up
            // after the focus script.
            String sAfterPart = getRenderStuff(ID).getProperty("afterPart", "");
            html += sAfterPart;
        }
        destructRenderStuff(ID);
        return html;
    }

    // implement
    public void save() throws IOException {
        writeFile(this, getXmlFileName());
    }

    public void save(String sFileName) throws IOException {
        writeFile(this, sFileName);
    }

    // implement
    public void init() {
    }

    // implement
    public void parseXML(String firstLine, BufferedReader reader) throws IMException {
        // getPart chooses the part class from the first line; the child then parses its own lines
        // from the reader and is initialized.
        children.clear();
        LayoutPart child = getPart(firstLine, this);
        children.add(child);
        child.parseXML(firstLine,reader);
        child.init();
    }


    // implement
    public boolean isInType(String s) { return false; }

    public String getPropertiesForm(String indent, IMSession ims) {
        // These tree-editing and property operations throw unconditionally on a root.
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }
    protected boolean isVisible(OperatingMode oper, LayoutDataSource mainDS) {
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }
    public void fwdChild(String ID) throws IMException {
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }
    public void addChild(String ID,String type,IMRequest imr) throws IMException {
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }
    public void bckChild(String ID) throws IMException {
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }
    public void removeChild(String ID) throws IMException {
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }
    //implement
    public LayoutPart clone(LayoutPart sisterRef)throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }
    // implement
    public void checkMandatory(Validator validator) {
        children.get(0).checkMandatory(validator);
    }
    // implement
    public void checkProperties() throws IMException {
        // The root carries no properties of its own to check.
        return;
    }

    public void checkErrorMessages() throws IMException {
        children.get(0).checkErrorMessages();
    }

    private boolean m_bShouldStretch = false;
    /**
     * The flag is only stored and returned here.
     */
    public void setStretching(boolean b) { m_bShouldStretch = b; }
    public boolean shouldStretch() { return m_bShouldStretch; }
}
