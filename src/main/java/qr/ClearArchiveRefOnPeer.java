/*
 * Asks a peer host to drop a study's archive reference over HTTP. parseArguments stores the -s, -H
 * and -r options in a Properties map as "study", "hostid" and "reference", and runCommand reads
 * those same keys to call the peer's clearArchiveRef.jsp page. The peer's reply counts as success
 * only if a "#RESULT: " line reports OK. getResources, getProperty and toPrintString read the same
 * map to describe and schedule the task.
 */
package qr;

import mellevex.dotcom.Dotcom;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ClearArchiveRefOnPeer extends IMNetScript
{

	protected String getPeer(Properties p_parameters)
	{
		return p_parameters.getProperty("hostid");
	}
	
	protected boolean parseArguments(String[] p_args, Properties p_parameters)
	{
		// A null array fails at once; otherwise parsing runs to the end, so known options are
		// stored even when the result ends up false.
		if (p_args == null) return false;

		boolean rvalue = true;
		
		try
		{
			GetOpt gopt = new GetOpt(p_args, "s:H:r:");
			String next = null;

			while ((null != (next = gopt.getNextOption())))
			{
				//
				// study
				if ("s".equals(next))
				{
					p_parameters.setProperty("study", gopt.getArgument());
					continue;
				}
				
				//
				// hostid
				if ("H".equals(next))
				{
					p_parameters.setProperty("hostid", gopt.getArgument());
					continue;
				}
				
				//
				// reference
				if ("r".equals(next))
				{
					p_parameters.setProperty("reference", gopt.getArgument());
					continue;
				}

				// Only an option letter not matched above gets here; the loop still reads the
				// remaining options.
				rvalue = false;
			}

			if (0 != gopt.getError()) rvalue = false;
		}
		catch (Throwable t)
		{
			rvalue = false;
		}
		
		return rvalue;
	}
	
	protected int runCommand(Properties p_parameters, int p_timeout, IMScriptContext p_jobContext)
	{
		String study = p_parameters.getProperty("study");
		String peer = p_parameters.getProperty("hostid");
		String reference = p_parameters.getProperty("reference");
		
		// Returning 0 when any value is missing marks the task as done rather than failed.
		if (study == null || peer == null || reference == null)
		{
			// An optional task w/out all req params.
			return 0;
		}
		
		try
		{
			StringBuffer		url = new StringBuffer();
			url.append("/qr/clearArchiveRef.jsp?");
			url.append("cStudy=");
			url.append(Helper.URLEncode(study));
			url.append("&cReference=");
			url.append(Helper.URLEncode(reference));

			//
			// pass the job context along as extra request headers
			Properties extraHeaders = null;
 			// Without a job context the request is sent with null extra headers.
 			if (p_jobContext != null)
 			{
				extraHeaders = new Properties();
				p_jobContext.addJobContextTo(extraHeaders);
 			}

			String response = Dotcom.getHttpPage(peer, url.toString(), null, extraHeaders, null);

			BufferedReader	reader = new BufferedReader(new StringReader(response));
	    
			String			line = null;
			while (null != (line = reader.readLine()))
			{
				if (line.startsWith("#RESULT: "))
				{    
					// 9 is the length of "#RESULT: ", so "#RESULT: OK " yields "OK"; a non-OK
					// status does not stop the scan.
					String status = line.substring(9).trim();
					if ("OK".equals(status))
						return 0;
				}
			}
			// Reached when no line reports OK, including an empty response.
			Helper.ERRORLOG("ClearArchiveRefOnPeer", "Error clearing " + reference + " reference on peer (" + study + " " + peer + ") " + 
							"[RESPONSE: " + response + "]");
			return 1;
		}
		catch (Throwable t)
		{
			// Any failure, such as a network error, is logged and reported as 1.
			Helper.ERRORLOG("ClearArchiveRefOnPeer", "Error clearing " + reference + " reference on peer (" + study + " " + peer + ") " + 
							" [" + Helper.throwable2String(t) + "]");
			return 1;
		}
	} // runCommand
	
	protected String getDisplayName(Properties p_parameters)
	{
		return "Removes archive_get reference from study after unsuccessful retrieve attempt on peer";
	}
	
	@Override
	protected String getProperty(String p_name, Properties p_parameters)
	{
		if ("1PST".equals(p_name))
			return p_parameters.getProperty("study", "Unknown study");
		
		return super.getProperty(p_name, p_parameters);
	}
	
	protected List<String> getResources(Properties p_parameters)
	{
		String peer = getPeer(p_parameters);
		ArrayList<String> rvalue = new ArrayList<>();
		
		// Without a host id the task locks "System"; host "peer7" gives
		// "System.NET.Devices:peer7.HTTP".
		rvalue.add(peer == null ? "System" : "System.NET.Devices:" + peer + ".HTTP");
		
		return rvalue;
	}
	
	protected String toPrintString(Properties p_parameters)
	{
		String study = p_parameters.getProperty("study");
		String hostid = p_parameters.getProperty("hostid");
		String reference = p_parameters.getProperty("reference");
		// Missing values print as "null" through string concatenation.
		return "Remove " + reference + " reference from study " + study + " at " + hostid;
	}
	
} // ClearArchiveRefOnPeer
