/*
 * Renders a text field as a rich-text editor while it is being edited, and as a read-only div
 * otherwise. getHtml takes the stored HTML when the plain value still matches its checksum, and
 * otherwise HTML-encodes the plain value. cleanUpHTML strips margin-left div wrappers and maps
 * report alignment classes to align attributes. rteSafe makes the content safe to place in the
 * single-quoted writeRichText argument. The static printIncludeAndInit is a separate step that
 * writes the editor scripts, stylesheet and initRTE call to a session's output.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StyleToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.IOException;

public class RichTextAreaInputMacro extends TextInputMacro
{

	public static final String WIDTH = "width";

	/**
	 * Width passed to writeRichText; checkProperties overrides it from the "width" property.
	 */
	protected String width = "100%";

	// replaces typographic quotes and line breaks so the text fits into a single-quoted JS string
	public static String rteSafe( String text )
	{
		// Curly single quotes are turned into ' first and then into &#39; by the next replace, so
		// they end up as entities like plain single quotes.
		return text.replace( (char)147, '"' ).replace( (char)148, '"' ).replace( (char)145, '\'' ).replace( (char)146, '\'' ).
			replace( "'", "&#39;" ).replace( '\n', ' ' ).replace( '\r', ' ' );
	}



	public static void printIncludeAndInit( IMSession sess ) throws IOException
	{
		JSHelper.printJsInclude( sess.out, "/cases/js/rte_lang/en.js" );
		JSHelper.printJsInclude( sess.out, "/cases/js/richtext.js" );
		sess.out.println( StyleToolbox.getStyleFile( "/cases/rtef/rte.css" ) );
		sess.out.println( "\n<SCRIPT LANGUAGE=\"JavaScript\">\n" +
			"	initRTE('/cases/rtef/images/', '/cases/rtef/', '', true);\n" +
			"</script>" );
	}

	public RichTextAreaInputMacro( LayoutPart part )
	{
		super( part );
	}

	public void checkProperties() throws IMException
	{
		super.checkProperties();
		// Runs after the superclass checks so the inherited properties are validated first; when
		// the property is absent, the current "100%" default is kept.
		width = getProperty( WIDTH, width );
	}
	public static String cleanUpHTML(String content) {

		Helper.DEBUG("cleanUpHTML: "+content);
		String orig = content;
		
		String lcontent = content.toLowerCase();
		
		// strip div wrappers with a margin-left style, keeping their content
		
		// Match start tag 
		int start = lcontent.indexOf("<div style=margin-left:");
		// Each pass removes one margin-left div and keeps its content. For "<div
		// style=margin-left:20px><div>a</div></div>b", the nested <div raises the level to 2, the
		// first </div> lowers it to 1, and the second one to 0, so that is the tag removed, giving
		// "<div>a</div>b".
		while( start!=-1)
		{
		    int end=-1; int level=1;
		    int offset=start+1;
		    while (level>0){
		        end=lcontent.indexOf("</div>",offset);
		        int other=lcontent.indexOf("<div",offset);
		        // An opening div found before the next closing tag is nested, so the closing tag
		        // for the outer div must come later. A missing closing tag stops the loop with a
		        // RuntimeException.
		        if (other>=0 && end >= other) {
		            level++;
		            offset=other+1;
		        } else {
		            if (end<0){
		                throw new RuntimeException("malformed html content: "+orig);
		            } else {
		                level--;
		                offset=end+1;
		            }
		        }
		    }
		    // The closing tag is cut before the opening tag so that start still points at the same
		    // place; cutting the opening tag first would shift end.
		    content=content.substring(0, end)+content.substring(end+6);
		    int right=content.indexOf('>',start);
		    content=content.substring(0,start)+content.substring(right+1);

		    // The lowercase copy is rebuilt after each cut so that its indexes line up with
		    // content again.
		    lcontent=content.toLowerCase();
		    
		    start = lcontent.indexOf("<div style=margin-left:");
		}

		// These replacements ignore case, so class attributes written in any case are rewritten.
		content = Helper.replaceCaseInsensitively( content, "<div class=report_left>", "<div align=\"left\">" );
		content = Helper.replaceCaseInsensitively( content, "<div class=report_center>", "<div align=\"center\">" );
		content = Helper.replaceCaseInsensitively( content, "<div class=report_right>", "<div align=\"right\">" );
		
		return content;
	}

	public String getHtml( String prefix, OperatingMode mode, LayoutDataSource dataSrc, String styleName )
	{
		String value = getValue( dataSrc, styleName );
		if ( value ==null ) value="";
		String content = getHTMLValue( dataSrc );
		if ( content==null ) content = "";

		String checksum = getChecksum( dataSrc );
		// A failed checksum means the stored HTML is not used; the plain value is encoded instead,
		// so the editor or div shows that text.
		if ( !isEquivalent( value, checksum )){
			Helper.DEBUG("checksum failed: "+checksum+" VS "+createChecksum(value));
			content = Helper.htmlEncode(value,false,true);
		}else if ( content.toLowerCase().contains("</div>") ) {
		    content = cleanUpHTML(content);
		}else{
		    Helper.DEBUG("no conversion needed");
		}
		
		// Only EDITING mode on a field the data source reports as editable gets the editor; every
		// other case gets the static div.
		if ( mode.equals(EDITING) && dataSrc.isEditable( m_field )) {
			String dataSrcJSName = dataSrc.getFormInputName( m_field );

			StringBuilder out = new StringBuilder();
			// The form input name is given to writeRichText, and the content passes through
			// rteSafe so quotes and line breaks cannot end the JavaScript string early.
			out.append( "<script language=\"JavaScript\" type=\"text/javascript\">\n" +
				"writeRichText('" + dataSrcJSName + "', '" + rteSafe( content ) + "', '', '" + width + "', true);\n"
				+ "</script>" );
			return out.toString();
		} else {
			return "<DIV class=\"rteIntDiv\">" + content + "</DIV>";
		}
	}

	protected String getFieldName()
	{
		// Falls back to the raw field ID when no UI name is defined.
		String fieldName = getFieldUIName( m_field.m_sfieldID );
		if ( fieldName != null ) {
			return fieldName;
		} else {
			return m_field.m_sfieldID;
		}
	}

	protected String getValue( LayoutDataSource dataSrc )
	{
		// A null style name is passed to the two-argument lookup.
		return getValue( dataSrc, null );
	}

	public String getFocusID( DBLayoutDataSource dataSrc )
	{
		// Gives no focus target for this input.
		return null;
	}

}
