/*
 * Builds the HTML for a "Save and Upload" link button whose JavaScript submits the action
 * 'SaveAndUpload', through doSubmit on the save form or through submitEdit on the edit form for
 * SingleStudyDataSource pages. Unlike the scan button, it is rendered on every platform. init and
 * checkProperties do nothing.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.SingleStudyDataSource;
import mellevex.util.JSHelper;

public class SaveAndUploadButtonMacro extends ButtonMacro
{

	public SaveAndUploadButtonMacro( LayoutPart part )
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
		StringBuffer out = new StringBuffer( 1024 );

		// single study pages submit the edit form instead of the save form
		String jsFunction = "doSubmit(self.document.saveForm,'SaveAndUpload');";
		if ( dataSrc instanceof SingleStudyDataSource )
		{
			jsFunction = "submitEdit(self.document.editForm,'SaveAndUpload');";
		}

		// The markup is an anchor that wraps the label from JSHelper, written on one line after
		// the caller's prefix.
		out.append( prefix + "<A HREF=\"javascript:" + jsFunction + "\" " );
		out.append( "onMouseOver=\"window.status='Save and Upload'; return true\">" );

		out.append( JSHelper.getJsLocalizedButton( "BUTTON_SAVE_UPLOAD", "BUTTON_NULL", false ) );
		out.append( "</a>\n" );
		return out.toString();
	}

	public void checkProperties() throws IMException
	{
		// no properties
	}


}
