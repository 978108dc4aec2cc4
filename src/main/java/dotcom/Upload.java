package dotcom;

import mellevex.dotcom.Dotcom;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.ReferenceCounter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Uploads a file to a peer device through /dotcom/proliferate.jsp, optionally asking the peer to
 * run a script afterwards.
 */
public class Upload extends IMNetScript
{
	/** Return the device ID on which to run the script. */
	protected String getPeer(Properties theProperties)
	{
		return theProperties.getProperty("hostid");
	}

    /** Parse the command line arguments.
     *  @param theArgs command line arguments.
     *  @param theProperties base properties passed to the script.
     *  @return true if the parsing worked successfully.
     */
    protected boolean parseArguments(String[] theArgs, Properties theProperties)
    {
		// Null arguments fail the parse before the option parser is created.
		if (theArgs == null)
			return false;

		boolean isOK = true;
		try
		{
			// Every option takes an argument. -a may repeat, and each value is collected in order.
			GetOpt myOptions = new GetOpt(theArgs,"f:H:r:a:S:R:I:");
			String myOption;
			StringBuffer myArgs = new StringBuffer();
			while(null != (myOption = myOptions.getNextOption()))
			{
				if ("f".equals(myOption))
					theProperties.setProperty("file", myOptions.getArgument());
				else if ("H".equals(myOption))
					theProperties.setProperty("hostid", myOptions.getArgument());
				else if("r".equals(myOption))
					theProperties.setProperty("script", myOptions.getArgument());
				else if("a".equals(myOption))
					myArgs.append("\n").append(myOptions.getArgument());
				else if("S".equals(myOption))
					theProperties.setProperty("resource", myOptions.getArgument());
				else if("R".equals(myOption))
					theProperties.setProperty("refType", myOptions.getArgument());
				else if("I".equals(myOption))
					theProperties.setProperty("refId", myOptions.getArgument());
				else
					isOK = false;
			}

			// Each -a value was prefixed with a newline, so dropping the first character joins the
			// values with newlines. For example, "-a x -a y" gives "x\ny".
			if (myArgs.length() > 0)
				theProperties.setProperty("scriptArgs", myArgs.substring(1));

			if (0 != myOptions.getError())
				isOK = false;
		}
		catch (Throwable anException)
		{
			Helper.DEBUG("Upload", "Exception in parseArguments() " + Helper.throwable2String(anException));
			isOK = false;
		}
		return isOK;
    }

	/** Upload the file to the peer device, optionally asking it to run a script afterwards.
     *  @param theProperties the properties that were set when starting the script and updated
	 *         in the parseArguments method.
     */
    protected int runCommand(Properties theProperties, int theTimeout, IMScriptContext aContext)
    {
		String myHostId = theProperties.getProperty("hostid");
		String myFile = theProperties.getProperty("file");
		String myScript = theProperties.getProperty("script");
		String myArgs = theProperties.getProperty("scriptArgs");
		// Both -f and -H are required; without them the job returns -1 and nothing is sent.
		if (myFile == null || myHostId == null)
		{
			Helper.ERRORLOG("Upload", "Argument error: file name (" + myFile + ") or device ID (" + myHostId + ") is missing");
			return -1;
		}

		MultipartRequest myRequest = new MultipartRequest();
		File f = new File(myFile);
		// When the file does not exist locally, neither its content nor its date is sent, but its
		// name still is.
		if (f.exists())
		{
			myRequest.addParam("cFile", myFile, 1); // upload the file.
			myRequest.addParam("cDate", Helper.longToDateTime(f.lastModified()), 0);
		}

		String myHome = IMEnvBase.getEnv("HOME");
		String myName = myFile;
		// Paths under HOME are sent relative to it; for example, HOME=/home/im with
		// /home/im/conf/a.txt sends "conf/a.txt". Other paths are sent unchanged.
		if (myFile.startsWith(myHome + "/"))
			myName = myFile.substring(myHome.length()+1);
		myRequest.addParam("cName", myName, 0); // tell the filename to the peer

		if (myScript != null) // tell peer to execute script after upload.
		{
			// The script path is made relative to HOME in the same way.
			if (myScript.startsWith(myHome + "/"))
				myScript = myScript.substring(myHome.length()+1);

			myRequest.addParam("cScript", myScript, 0);
		}

		if (myArgs != null)
		{
			myRequest.addParam("cParams", myArgs, 0);
		}

		Properties myContext = null;
		if (aContext != null)
		{
			myContext = new Properties();
			aContext.addJobContextTo(myContext);
		}

		String myPage = null;

		try
		{
			// Any throwable from the request is logged and turned into 1.
			myPage = Dotcom.getMultipartHttpPage(myHostId, "/dotcom/proliferate.jsp", myRequest, myContext, null);
		} catch (Throwable t)
		{
			Helper.ERRORLOG("Upload", "Uplading " + myFile + " to " + myHostId + " FAILED [" + Helper.throwable2String(t) + "]");
			return 1;
		}
		if (myPage == null)
		{
			return 1;
		}

		// Surrounding whitespace is trimmed, so only an exact "OK" or "NEWER" body counts as
		// success.
		myPage = myPage.trim();

		if ("OK".equals(myPage))
		{
			Helper.INFOLOG("Upload: " + myFile + " has been uploaded to " + myHostId);
			return 0;
		}
		else if ("NEWER".equals(myPage))
		{
			Helper.INFOLOG("Upload: " + myFile + " has been uploaded to " + myHostId + " [there was newer]");
			return 0;
		}
		else
		{
			Helper.ERRORLOG("Upload", "Uplading " + myFile + " to " + myHostId + " FAILED");
			return 1;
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
			return theContext.getProperty("study", "Unknown study");
		}
		else
		{
			return super.getProperty(theProperty, theContext);
		}
	}

	/** Removes the upload reference held for this file, if a reference type was given. */
	protected void cleanup(Properties theProperties)
	{
		// Nothing is released unless -R was given.
		String myRefType = theProperties.getProperty("refType");
		if (myRefType == null)
			return;

		String myHostId = theProperties.getProperty("hostid");
		String myRefId = theProperties.getProperty("refId");
		// Without -I, the reference ID is the file's base name; for example, /home/im/conf/a.txt
		// gives "a.txt".
		if (myRefId == null)
		{
			String myFile = theProperties.getProperty("file");
			myRefId = new File(myFile).getName();
		}

		if (myRefId == null || myHostId == null)
			return;

        // The holder name is built from the host, e.g. "uploadto_dev1".
        ReferenceCounter.removeReference(myRefType, myRefId, "uploadto_" + myHostId);
	}

    /** Name for users to read this task as */
    protected String getDisplayName(Properties theProperties)
    {
		return "Uploading file to peer";
    }

	/** Return the resources for the job - used to prevent too many jobs hitting the same resource.
	 * Typically resources are the devices and pools used.
	 * @param theProperties properties that are about to be given to the runCommand method
	 */
	protected List<String> getResources(Properties theProperties)
	{
		String myPeer = getPeer(theProperties);
		String myResource = theProperties.getProperty("resource");
		List<String> myList = new ArrayList<String>();
		// The peer's HTTP resource is always listed. -S adds a second resource prefixed with
		// "System.", so -S Pool1 gives "System.Pool1".
		myList.add(myPeer == null ? "System" : "System.NET.Devices:" + myPeer + ".HTTP");
		if (null != myResource)
			myList.add("System." + myResource);
		return myList;
	}

	/** Return a string to print this scripts arguments and information.
	 * @param theProperties the properties passed to the script during the run call.
	 */
	protected String toPrintString(Properties theProperties)
	{
		String myHostId = theProperties.getProperty("hostid");
		String myFile = theProperties.getProperty("file");
		return "uploads " + myFile + " to " + myHostId;
	}
}
