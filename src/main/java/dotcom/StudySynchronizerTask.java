package dotcom;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudyAttributes;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.OperToolbox;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.GetOpt;
import mellevex.util.Syslog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Synchronize a study to a consolidation worklist server */
public class StudySynchronizerTask extends IMNetScript implements Collapsible
{
	static Syslog operLogger = new Syslog("SynchronizerTask", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
	static Syslog genLogger = new Syslog("SynchronizerTask", 0, IMEnvBase.getEnv("LOG_FACILITY"));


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
			// Options s and n take an argument and f and y are plain flags. Any unknown option
			// makes the parse fail, but the remaining options are still stored.
			GetOpt options = new GetOpt(theArgs,"fys:n:");
			String myOption;
			while(null != (myOption = options.getNextOption()))
			{
				if ("s".equals(myOption))
					theProperties.setProperty("studyUid",options.getArgument());
				else if ("n".equals(myOption))
					theProperties.setProperty("numSources",options.getArgument());
				else if ("f".equals(myOption))
					theProperties.setProperty("isForced","true");
				else if ("y".equals(myOption))
					theProperties.setProperty("isStudyForced","true");
				else
					isOK = false;
			}

			// A nonzero error from the option parser fails the parse even when every option seen
			// was recognised.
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
	 * Returns -1 when the parent is not a consolidation worklist server. Returns 0 after a sync or
	 * when the UID is an order. Returns 1 on any other failure.
	 */
	protected int runCommand(Properties theProperties, int timeoutSeconds, IMScriptContext theScriptContext)
	{
		try
		{
			if (!DotcomConfig.isParentDbOnly())
			{
				genLogger.syslog(3, "StudySynchronizeTask : Parent is not a consolidation worklist server.");

				return -1;
			}

			String myStudyUid = theProperties.getProperty("studyUid");
			boolean isForced = "true".equals(theProperties.getProperty("isForced", "false"));
			boolean isStudyForced = "true".equals(theProperties.getProperty("isStudyForced", "false"));
			String myNumSources = theProperties.getProperty("numSources");
			String myParentId = DotcomConfig.selfParent();

			genLogger.syslog(7, "StudySynchronizeTask:: start synchronizing " + myStudyUid + " to " + myParentId +
				" isForced: " + isForced + " isStudyForced: " + isStudyForced + (myNumSources == null ? "" : " numSources: " + myNumSources) + " [" + this + "]");

			// Orders are checked before the parent is resolved, so an order returns 0 even when no
			// parent is configured.
			if (OperToolbox.isOrder(myStudyUid))
			{
				genLogger.syslog(7, "StudySynchronizeTask:: " + myStudyUid + " is an order. No sync!");
				return 0;
			}

			if (myParentId == null)
			{
				genLogger.syslog(3, "StudySynchronizeTask:: Parent ID could not be determined");

				return 1;
			}

			StudyAttributes sa = new StudyAttributes(myStudyUid, myParentId, theScriptContext);

			// The study attributes must be set on the parent before syncQuery runs. If that fails,
			// the job ends with 1 and nothing is synced.
			if (sa.setAttributes(false, false, true) != StudyAttributes.CheckResult.OK)
			{
				genLogger.syslog(3, "Setting study attributes for " + myStudyUid + " on the target device (" + myParentId + ") failed");

				return 1;
			}

			// A missing -n value is passed on as null.
			StudySynchronizer.syncQuery(myParentId, myStudyUid, isForced, isStudyForced, myNumSources);

			genLogger.syslog(7, "StudySynchronizeTask:: synchronizing " + myStudyUid + " to " + myParentId + " finished [" + this + "]");

			return 0;
		}
		catch (SQLException e)
		{
			genLogger.syslog(3, "StudySynchronizeTask:: " + e.toString());
		}
		catch (IMException e)
		{
			genLogger.syslog(3, "StudySynchronizeTask:: " + e.toString());
		}

		// Reached only after an SQLException or IMException has been logged. Other runtime
		// exceptions are not caught here.
		return 1;
	}


	/** Return the device ID on which to run the script.
	 * @param theProperties properties
	 * @return null means run on current system
	 */
	protected String getPeer(Properties theProperties)
	{
		try
		{
			// When the parent is not a consolidation worklist server, null makes the job run on
			// the current system.
			if (!DotcomConfig.isParentDbOnly())
			{
				genLogger.syslog(3, "StudySynchronizeTask::getPeer(): Parent is not a consolidation worklist server.");

				return null;
			}

			return DotcomConfig.selfParent();
		}
		catch (IMException anException)
		{
			genLogger.syslog(3, "StudySynchronizeTask::getPeer(): " + anException.toString());

			return null;
		}
	}


	/** Name for users to read this task as */
	protected String getDisplayName(Properties theProperties)
	{
		return "Synchronizes study database entries to Consolidation Worklist Server";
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
		// The first column shows the study UID, or "Unknown study" when -s was not given.
		if ("1PST".equals(theProperty))
		{
			return theContext.getProperty("studyUid", "Unknown study");
		}
		else
		{
			return super.getProperty(theProperty, theContext);
		}
	}


	/** Return the resources for the job - used to prevent too many jobs hitting the same resource.
	 * Typically resources are the devices and pools used.
	 * @param theProperties properties that are about to be given to the runCommand method
	 */
	protected List<String> getResources(Properties theProperties)
	{
		List<String> myList = new ArrayList<String>();
		String myPeer = getPeer(theProperties);

		// Jobs aimed at the same parent share one per-device HTTP resource, so they are limited
		// together.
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


	/** Return an object that represents the status of a task that can collapse.
	 * Tasks with the same status are combined with only the most pressing one being run.
	 * All of the tasks that were collapsed with the one being run will then be marked
	 * as FINISHED.
	 * If this method returns null, then the task won't be collapsed.
	 * @return null if task cannot be collapsed, else the status object.
	 */
	public TaskDuplicate getDuplicateID(Properties theContext)
	{
		// Tasks collapse only when UID, both force flags and numSources all match. For example,
		// UID 1.2.3 with -y and no -n gives "syncstudy_1.2.3_false_true_".
		String myStudyUid = theContext.getProperty("studyUid");
		boolean isForced = "true".equals(theContext.getProperty("isForced", "false"));
		boolean isStudyForced = "true".equals(theContext.getProperty("isStudyForced", "false"));
		// Defaults to "" rather than null, so an absent -n and an empty -n argument produce the
		// same key.
		String myNumSources = theContext.getProperty("numSources", "");

		return new TaskDuplicate("syncstudy_" + myStudyUid + "_" + isForced + "_" + isStudyForced + "_" + myNumSources, 0);
	}
}
