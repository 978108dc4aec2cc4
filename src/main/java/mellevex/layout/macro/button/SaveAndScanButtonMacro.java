/*
 * Builds the HTML for a "Save and Scan" link button, except on Linux sessions, where only a
 * non-breaking space is returned. The link runs a JavaScript submit with the action 'SaveAndScan':
 * doSubmit on the save form by default, or submitEdit on the edit form when the data source is a
 * SingleStudyDataSource. init and checkProperties do nothing.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.SingleStudyDataSource;
import mellevex.util.JSHelper;

public class SaveAndScanButtonMacro extends ButtonMacro
{

	public SaveAndScanButtonMacro( LayoutPart part )
	{
		super( part );
	}

	public void init() throws IMException
	{
		// no implementation
	}

	public String getHtml( String prefix, OperatingMode mode,
		LayoutDataSource dataSrc, String styleName )
	{
		// don't print anything on Linux
		if ( dataSrc.getSession().isLinux() )
		{
			return "&nbsp;";
		}

		StringBuffer out = new StringBuffer( 1024 );

		// single study pages submit the edit form instead of the save form
		String jsFunction = "doSubmit(self.document.saveForm,'SaveAndScan');";
		if ( dataSrc instanceof SingleStudyDataSource )
		{
			jsFunction = "submitEdit(self.document.editForm,'SaveAndScan');";
		}

		// The prefix goes in front of the anchor only, and the closing tag ends with a newline, so
		// every button occupies one output line.
		out.append( prefix + "<A HREF=\"javascript:" + jsFunction + "\" " );
		// Returning true from the handler keeps the browser's own link text out of the status bar.
		out.append( "onMouseOver=\"window.status='Save and Scan'; return true\">" );

		out.append( JSHelper.getJsLocalizedButton( "BUTTON_SAVE_SCAN", "BUTTON_NULL", false ) );

		out.append( "</a>\n" );
		return out.toString();
	}

	public void checkProperties() throws IMException
	{
		// no properties
	}


}
