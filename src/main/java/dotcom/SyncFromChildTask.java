package dotcom;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.OperToolbox;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Synchronize a study from owner device to current devices */
public class SyncFromChildTask extends IMNetScript
{
	static Syslog genLogger = new Syslog("SyncFromChildTask", 0, IMEnvBase.getEnv("LOG_FACILITY"));


	/** Parse the command line arguments.
	 *  @param theArgs command line arguments.
	 *  @param theProperties base properties passed to the script.
	 *  @return true if the parsing worked successfully.
	 */
	protected boolean parseArguments(String[] theArgs, Properties theProperties)
	{
		boolean isOK = true;

		try
		{
			// Only -s is accepted; any other option fails the parse.
			GetOpt options = new GetOpt(theArgs,"s:");
			String myOption;
			while(null != (myOption = options.getNextOption()))
			{
				if ("s".equals(myOption))
					theProperties.setProperty("studyUid",options.getArgument());
				else
					isOK = false;
			}

			if (0 != options.getError())
				isOK = false;
		}
		catch (Throwable myThrowable)
		{
			isOK = false;
		}

		return isOK;
	}


	/**
	 * Returns -1 when this device is not a consolidation worklist server or the study has no
	 * owner. Returns 0 after the request or for an order. Returns 1 when an exception is caught.
	 */
	protected int runCommand(Properties theProperties, int timeoutSeconds, IMScriptContext theScriptContext)
	{
		try
		{
			// This task runs on the consolidation server itself, so it checks this device rather
			// than its parent.
			if (!DotcomConfig.selfDevice().isDbOnly())
			{
				genLogger.syslog(3, "SyncFromChildTask : current device is not a consolidation worklist server.");

				return -1;
			}

			String myStudyUid = theProperties.getProperty("studyUid");
			StoreState myState = new StoreState(myStudyUid);
			// The stored state is loaded before the owner attribute is read.
			myState.load();

			// A missing attribute and a stored value of "NULL" are treated alike.
			String myOwner = myState.getAttribute("OwnerDevice", "NULL");
			if ("NULL".equals(myOwner))
			{
				genLogger.syslog(3, "SyncFromChildTask : owner device is not set for study " + myStudyUid);

				return -1;
			}

			genLogger.syslog(7, "SyncFromChildTask:: start re-synchronizing " + myStudyUid + " from " + myOwner + " [" + this + "]");

			// The owner is checked first, so an order with no owner still returns -1.
			if (OperToolbox.isOrder(myStudyUid))
			{
				genLogger.syslog(6, "SyncFromChildTask:: " + myStudyUid + " is an order.");

				return 0;
			}

			// Any failure is thrown from here and caught below, giving 1.
			resyncFromChild(theScriptContext, myOwner, myStudyUid);

			genLogger.syslog(7, "SyncFromChildTask:: re-synchronizing " + myStudyUid + " from " + myOwner + " returned [" + this + "]");

			return 0;
		}
		catch (SQLException e)
		{
			genLogger.syslog(3, "SyncFromChildTask:: " + e.toString());
		}
		catch (IOException e)
		{
			genLogger.syslog(3, "SyncFromChildTask:: " + e.toString());
		}
		catch (IMException e)
		{
			genLogger.syslog(3, "SyncFromChildTask:: " + e.toString());
		}

		return 1;
	}


	/** Return the device ID on which to run the script.
	 * @param theProperties properties
	 * @return null means run on current system
	 */
	protected String getPeer(Properties theProperties)
	{
		// we will try to hit the reference server (owner of the study)
		String myStudyUid = theProperties.getProperty("studyUid");
		StoreState myState = new StoreState(myStudyUid);
		try { myState.load(); } catch (IMException e) { }
		String myOwner = myState.getAttribute("OwnerDevice", "NULL");
		// With no owner, null makes the job run on the current system.
		if ("NULL".equals(myOwner))
			return null;
		else
			return myOwner;
    }


	/** We'll generate a http-request to the reference server
	 * It will push the changes to the parent by dotcom/sync2parent.jsp
	 */
	private static void resyncFromChild(IMScriptContext aScriptContext, String aTargetDevice, String aStudyUid)
		throws SQLException, IOException, IMException
	{
		Properties myResponseHeaders = new Properties();
		Properties myContext = null;

		// The job context is forwarded only when a script context exists; otherwise null is
		// passed.
		if (aScriptContext != null)
		{
			myContext = new Properties();
			aScriptContext.addJobContextTo(myContext);
		}

		// Ask the owner device to push the study to its parent.
		String myContent = Dotcom.getHttpPage(aTargetDevice, "/dotcom/sync2parent.jsp?cStudy=" + Helper.URLEncode(aStudyUid), null, myContext, myResponseHeaders);

		// A missing or non-numeric response code leaves 0, which is reported as a connection
		// failure.
		int myResponseCode = 0; // default value if property not set
		try { myResponseCode = Integer.parseInt(myResponseHeaders.getProperty("HTTP_RESPONSE_CODE")); }
		catch (Throwable myT) { }

		if (myResponseCode == 0)
		{
			throw new IMException("Can't connect to reference server http status code :" + myResponseCode);
		}
		else if (myResponseCode != 200)
		{
			// The peer's response message, possibly empty, becomes the exception text.
			String myResponseMessage = myResponseHeaders.getProperty("HTTP_RESPONSE_MESSAGE", "");
			throw new IMException(myResponseMessage);
		}
		else if (myContent.indexOf("OK") == -1)
		{
			throw new IMException("Processing request on child device failed");
		}
	}


    /** Lookup properties that are used to display the script's job list.
	 * @param theProperty identification of the field to place in the table
	 *        '1' - first column text entry
	 *        '2' - second column text entry
	 *        '3' - third column text entry
	 *        'P' - progress
	 *        'F' - finish time
	 *        'J' - job status
	 *        'U' - user name
	 * @return field value or null if the column is not used for this script
	 */
	@Override
	protected String getProperty(String theProperty, Properties theContext)
	{
		if ("1PST".equals(theProperty))
		{
			return theContext.getProperty("studyUid", "Unknown study");
		}
		else
		{
			return super.getProperty(theProperty, theContext);
		}
	}


	/** Name for users to read this task as */
	protected String getDisplayName(Properties theProperties)
	{
		return "Makes the study be re-synchronized from owner server";
	}


	/** Return the resources for the job - used to prevent too many jobs hitting the same resource.
	 * Typically resources are the devices and pools used.
	 * @param theProperties properties that are about to be given to the runCommand method
	 */
	protected List<String> getResources(Properties theProperties)
	{
		List<String> myList = new ArrayList<String>();
		// Jobs for the same owner device share one HTTP resource.
		String myPeer = getPeer(theProperties);

		if (myPeer == null)
		{
			myList.add("System");
		}
		else
		{
			myList.add("System.NET.Devices:" + myPeer + ".HTTP");
		}

		return myList;
	}
}
