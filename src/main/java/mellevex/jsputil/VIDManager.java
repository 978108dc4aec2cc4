package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.LockMgr;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class VIDManager implements Serializable
{
	private static final long serialVersionUID = 1L;
   
	static final String UNKNOWN_CHANGE_LINE = "UNKNOWN CHANGE";
	
	static LockMgr LOCK_MGR = new LockMgr();
	   
	/**
	 * Collects the vid content of the selected studies from their owner devices
	 * with one CreateVIDThread per device and merges it into the local vid file.
	 * 
	 * @param context The RMIContext of the current IMS::OL request.
	 * @param vidName The name of the viewlist
	 * @param selectedStudies The selected studies
	 * @param handleException Whether handle exceptions when collecting vid file content.
	 * @return A Properties instance mapping study UIDs and its fingerprints(ETag and FP content).
	 */
	static Properties collectVIDInfo(RMISubstitute.RMIContext context, String vidName, 
			HashMap<String, String> selectedStudies, boolean handleException)
	{
        HashMap<String, CreateVIDThread> vidThreads = new HashMap<String, CreateVIDThread>();

        // Loop over the selected studies
        for (String studyUid : selectedStudies.keySet()) {
        	StoreState storeState = new StoreState(studyUid);
        	try {
				storeState.load();
			} catch (IMException e) {
				Helper.ERRORLOG("getVidContent", "storestate.rec file could not be loaded for study: " + studyUid);
			}
			String url = storeState.getOwnerDevice();

			if ("NULL".equals(url))
				continue;
			
			CreateVIDThread vidThread = vidThreads.get(url);

			// If necessary create a VIDThread for this web service URL
			if (vidThread == null) {
				vidThread = new CreateVIDThread(context, vidName, url, handleException);
				vidThreads.put(url, vidThread);
			}

			vidThread.put(studyUid, selectedStudies.get(studyUid));
		}
        
        // Start the threads collecting the etags
		for (CreateVIDThread vt : vidThreads.values())
			vt.start();

		Properties vidContent = new Properties();
		
		// Wait for the threads to stop and collect them in a HashMap
		for (CreateVIDThread vt : vidThreads.values()) {
			try {
				vt.join();
				vidContent.putAll(vt.getVidContent());
			} catch (InterruptedException e) {
				Helper.ERRORLOG("getVidContent", "Thread was interrupted while collecting vid file content for " + vidName);
			}
		}
		mergeVidContent(vidName, vidContent);
		return vidContent;
	}
	
	/**
	 * Merge the vid content collected by CreateVIDThread into local vid file.
	 * 
	 * @param vidName The name of the viewlist
	 * @param vidContent The vid content mapping study UIDs to "ETag|fingerprint content".
	 * @return true if the file was merged, false if an I/O error occurred
	 */
	static boolean mergeVidContent(String vidName, Properties vidContent) 
	{
		final String fn = IMEnvBase.getEnv("LOGIN_TMP") +"/" + vidName + ".vid";

		File oldvid = new File(fn);
	
		// The new one is a temporary file and will be renamed over the old one later.
		File newvid = new File(fn + "." + System.currentTimeMillis()	+ "." + Helper.getCounter());
		
		String vidFileName = "vidfile_"+vidName;
		LOCK_MGR.lock(vidFileName);

		try {
			String line = null;
			String studyUID = null;
			try (BufferedReader in = new BufferedReader(new FileReader(oldvid));
					BufferedWriter out = new BufferedWriter(new FileWriter(newvid))) {
				while (null != (line = in.readLine())) {
					if (line.startsWith("NA-")) {
						if(studyUID == null) {
							throw new StreamCorruptedException();
						}
						String old = line.substring(3);
						String value = vidContent.getProperty(studyUID);
						
						if (value == null) { 
							// Nothing collected for this study, keep the placeholder
							out.write(line); 
							out.write("\n"); 
						} else {
							int splitter = value.indexOf("|");
							if (splitter == -1) throw new StreamCorruptedException(); 
							
							// Append the new file content area.
							out.write(value.substring(splitter+1));
							// Mark an unknown change if the placeholder does not match the new FP etag.
							if (!old.equals(value.substring(0, splitter))) {
								out.write(UNKNOWN_CHANGE_LINE);
								out.write("\n");
							}
						}
						continue;
					}
	
					if (line.startsWith("[")) {
						studyUID = line.replaceAll("[\\]\\[]", "");
					}
					
					out.write(line);
					out.write("\n");
				}
			}
			
			if (!newvid.renameTo(oldvid)) {
				newvid.delete();
				throw new IOException("Could not rename " + newvid + " to " + oldvid);
			}
		} catch (IOException e) {
			Helper.ERRORLOG("mergeVidContent", "Exception caught when merging vid file "+vidName +": "+
					Helper.throwable2String(e));
			return false;
		} finally {
			LOCK_MGR.release(vidFileName);
		}
		return true;
	}


	/**
	 * Create the server local content of the vid and also return fingerprints if a properties instance is provided. 
	 * 
	 * @param vidName The name of the viewlist
	 * @param studyUids The study UIDs to write into the vid file.
	 * @param reset Append to the existing file instead of overwriting it.
	 * @param vidFPs Optional, the properties instance to collect fingerprints, 
	 * 		if it is instantiated, then fingerprint etag string and its content will be put into it.
	 * @throws IOException
	 * @throws IMException
	 * @throws SQLException
	 */
	static void createLocalVIDFile(String vidName, Collection<String> studyUids, boolean reset, Properties vidFPs) 
			throws IOException, SQLException, IMException  
	{
		File vidDir = new File(IMEnvBase.getEnv("LOGIN_TMP"));
		vidDir.mkdirs();

		File viewListFile = new File(vidDir, vidName + ".vid");
		
		String lockName = "vidfile_"+vidName;
		LOCK_MGR.lock(lockName);

		try {
			BufferedWriter viewListWriter = new BufferedWriter(new FileWriter(viewListFile, reset));
			try {
				for (String studyUID : studyUids) {
					viewListWriter.write("[" + studyUID + "]\n");
				
					StringWriter fpContent = new StringWriter(8192);
					FingerPrint fp = FingerPrint.getCurrentFingerprint(studyUID);
					String fpETag = null;
				
					try {
						fpETag = fp.toETag();
					} catch (NoSuchAlgorithmException e1) { // Safely ignored 
					}
					fp.writeTo(fpContent);
					String fpContentStr = fpContent.toString();

					if (vidFPs != null)
						vidFPs.setProperty(studyUID, fpETag+"|"+ fpContentStr);
					
					viewListWriter.write(fpContentStr);
				}
			} finally {
				viewListWriter.close();
			}
		} finally {
			LOCK_MGR.release(lockName);
		}
	}

	static final String ETAG_DEFAULT = "NA-";

    
	/**
	 * The RMI method to create vid file locally.
	 * 
	 * @param context RMIContext of the calling RMI method.
	 * @param vidName Name of the vid or the view list name.
	 * @param selectedStudiesData A hash table with study UIDs as keys and modified time as value.
	 * @param reset Append to the existing file instead of overwriting it.
	 * @param doThread Collect the fingerprints in a background thread and return immediately.
	 * 
	 * @return The fingerprints of all studies, or null when collecting in the background.
	 * 
	 * @throws IOException
	 * @throws IMException
	 * @throws SQLException
	 */
	public static Properties rmiCreateVIDFile(RMISubstitute.RMIContext context, String vidName, 
			HashMap<String, String> selectedStudiesData,	Boolean reset, Boolean doThread) 
			throws IOException, SQLException, IMException
	{	
		// No fingerprints need to be collected when the VIDCollectorThread runs in the background
		Properties vidFPs = doThread ? null : new Properties();
		
		if (!DotcomConfig.selfDevice().isDbOnly()) {
			createLocalVIDFile(vidName, selectedStudiesData.keySet(), reset, vidFPs);
			return vidFPs;
		} else if (DotcomConfig.selfDevice().isNoObjectTable()) {
			File vidDir = new File(IMEnvBase.getEnv("LOGIN_TMP"));
			vidDir.mkdirs();
		
			VIDCollectorThread collector = new VIDCollectorThread(context, vidName, reset);
	
			String lockName = "vidfile_"+vidName;
			LOCK_MGR.lock(lockName);
	
			try {
				File viewListFile = new File(vidDir, vidName + ".vid");
				BufferedWriter viewListWriter = new BufferedWriter(new FileWriter(viewListFile, reset));
				try {
					for (String studyUID : selectedStudiesData.keySet()) {
						String modificationTime = selectedStudiesData.get(studyUID);
						
						viewListWriter.write("[" + studyUID + "]\n");
						viewListWriter.write(ETAG_DEFAULT + modificationTime+"\n");
						collector.add(studyUID, modificationTime);
					}
				} finally {
					viewListWriter.close();
				}
			} finally {
				LOCK_MGR.release(lockName);
			}
			
	        if (doThread) {
	        	collector.start();
	        	Syslog.debugLog("rmiCreateVIDFile","rmiCreateVIDFile returns after VIDCollectorThread is started");
	        	return null;
	        } else {
	        	collector.run();
	        	Properties retprop = collector.getVidFingerprints();
	        	if (retprop != null) vidFPs.putAll(retprop);
				return vidFPs;
	        }
		} else {
			createLocalVIDFile(vidName, selectedStudiesData.keySet(), reset, null);
			
			VIDCollectorThread collector = new VIDCollectorThread(context, vidName, reset);
			collector.addAll(selectedStudiesData);
	
	        if (doThread) {
	        	collector.start();
	        	Syslog.debugLog("rmiCreateVIDFile","rmiCreateVIDFile returns after VIDCollectorThread is started");
	        	return null;
	        } else {
	        	collector.run();
	        	Properties retprop = collector.getVidFingerprints();
	        	if (retprop != null) vidFPs.putAll(retprop);
				return vidFPs;
	        }
		}
	}


	/**
	 * Create VID file by rmiCreateVIDFile(), collecting the fingerprints in the background.
	 * 
	 * @param vidName The name of view list
	 * @param selectedStudies The selected studies
	 * @param reset to indicate whether to append to the view list file if it already exists.
	 * @throws IOException
	 */
	public static void createVIDFile(String vidName, HashMap<String, String> selectedStudies, boolean reset) 
			throws IOException, SQLException, IMException 
	{
		rmiCreateVIDFile(null, vidName, selectedStudies, new Boolean(reset), Boolean.TRUE);
	}

	/**
	 * Reads fingerprints saved in the vid file
	 * 
	 * @param vidName The name of viewlist file
	 * @return all studies fingerprints recorded in the viewlist file
	 * @throws IOException
	 */
	public static HashMap<String, FingerPrint> readStudyFingerprintsFromVID(String vidName) throws IOException 
	{
		String fn = IMEnvBase.getEnv("LOGIN_TMP") +"/" + vidName + ".vid";

		File vidFile = new File(fn);
		BufferedReader vidFileContent = new BufferedReader(new FileReader(vidFile));

		HashMap<String, FingerPrint> result = new HashMap<String, FingerPrint>();
		try {
			String line = null;
			String studyUID = null;
			StringBuilder blocks = new StringBuilder(1024);
			boolean unknownChange = false;
			while (null != (line = vidFileContent.readLine())) {
				if (line.startsWith("[")) {
					if (studyUID != null && (blocks.length() > 0)) {
						FingerPrint fp = FingerPrint.readFrom(new StringReader(blocks.toString()));
						if (unknownChange) fp.add(UNKNOWN_CHANGE_LINE, UNKNOWN_CHANGE_LINE, true, "19700101","000000");
						result.put(studyUID, fp);
					}
					studyUID = line.replaceAll("[\\]\\[]", "");
					blocks.setLength(0);
					unknownChange =false;
				} else if (line.startsWith(ETAG_DEFAULT)) {
					// Placeholder lines are skipped
				} else if (UNKNOWN_CHANGE_LINE.equals(line)) {
					unknownChange = true;
				} else {
					blocks.append(line);
				}
			}

			if (studyUID != null && (blocks.length() > 0)) {
				FingerPrint fp = FingerPrint.readFrom(new StringReader(blocks.toString()));
				if (unknownChange) fp.add(UNKNOWN_CHANGE_LINE, UNKNOWN_CHANGE_LINE, true, "19700101","000000");
				result.put(studyUID, fp);
			}
		} finally {
			vidFileContent.close();
		}
		return result;
	}
	
	/**
	 * Reads fingerprints for specified study from the vid file
	 * 
	 * @param vidName The name of view list
	 * @param studyId The UID of the study
	 * @param stringBuffer The StringBuilder instance to append the string content of the fingerprint
	 * @param appendNewLine true to print a new line at the end of each line in the file, false otherwise.
	 * @return true if the study is marked with an unknown change
	 */
	static boolean readStudyFingerPrintFromVID(String vidName, String studyId,
				StringBuilder stringBuffer, boolean appendNewLine) throws IOException 
	{
		String fn = IMEnvBase.getEnv("LOGIN_TMP") +"/" + vidName + ".vid";

		File vidFile = new File(fn);
		BufferedReader vidFileContent = new BufferedReader(new FileReader(vidFile));

		boolean foundStudy = false;
		boolean unknownChange = false;
		try {
			String line = null;
			while (null != (line = vidFileContent.readLine())) {
				if (line.startsWith("[")) {
					if (foundStudy) // We already have read our study
						break;
					String studyUID = line.replaceAll("[\\]\\[]", "");
	
					if (studyId.equals(studyUID))
						foundStudy = true;
				} else if (foundStudy) {
					if (line.startsWith(ETAG_DEFAULT)) {
						// The fingerprint has not been collected yet
						return false;
					}
					if (UNKNOWN_CHANGE_LINE.equals(line)) {
						unknownChange = true;
					} else {
						stringBuffer.append(line);
						if (appendNewLine) stringBuffer.append("\n");
					}
				}
			}
			if (!foundStudy)
				stringBuffer.setLength(0);
		} finally {
			vidFileContent.close();
		}
		return unknownChange;
	}
	
	
	/**
	 * Reads fingerprints for specified study from the vid file as a string
	 * 
	 * @param vidName The name of viewlist
	 * @param studyId The UID of the study
	 * @param appendNewLine true to end each fingerprint line with a new line
	 * @return The string representation of the fingerprints
	 * @throws IOException
	 */
	public static String getStudyFingerPrintStringFromVID(String vidName, String studyId, boolean appendNewLine) throws IOException
	{
		StringBuilder result = new StringBuilder();
		readStudyFingerPrintFromVID(vidName, studyId, result, appendNewLine);
		if (result.length() == 0)
			return null;
		return result.toString();
	}

	/**
	 * Reads the fingerprint for specified study from the vid file
	 * 
	 * @param vidName The name of viewlist
	 * @param studyId The UID of the study
	 * @param unknownChangeOkay Marks the fingerprint with an unknown change entry if the vid file contains an unknown change.
	 * @return The fingerprint for the specified study.
	 * @throws IOException
	 */
	public static FingerPrint getStudyFingerPrintFromVID(String vidName, String studyId, boolean unknownChangeOkay) 
			throws IOException 
	{
		StringBuilder fpString = new StringBuilder();
		boolean unknown = readStudyFingerPrintFromVID(vidName, studyId, fpString, false);
		if (fpString.length() == 0) return null;
		
		FingerPrint fp = FingerPrint.readFrom(new StringReader(fpString.toString()));
		if (unknown && unknownChangeOkay)
			fp.add(UNKNOWN_CHANGE_LINE, UNKNOWN_CHANGE_LINE, true, "19700101","000000");
		return fp;
	}

	/**
	 * Gather fingerprints of local study instances 
	 * @param selectedStudies The selected studies
	 * @return The fingerprints
	 * @throws SQLException 
	 * @throws IMException 
	 */
	static HashMap<String, FingerPrint> getLocalFingerPrints(Collection<String> selectedStudies)
			throws SQLException, IMException{
		HashMap<String, FingerPrint> fingerPrints = new HashMap<String, FingerPrint>();
        
        // Loop over the selected studies
        for (String studyUid : selectedStudies) {
			fingerPrints.put(studyUid, FingerPrint.getCurrentFingerprint(studyUid));
        }
        
		return fingerPrints;
	}
	
	/**
	 * Gather fingerprints of the studies, locally or from their owner devices.
	 * @param context RMIContext of the calling RMI method.
	 * @param selectedStudies The selected studies
	 * @return The fingerprints  
	 * @throws IMException 
	 * @throws SQLException 
	 */
	public static HashMap<String, FingerPrint> rmiGetFingerPrints(RMISubstitute.RMIContext context, Vector<String> selectedStudies)
			throws IMException, SQLException {


		if (!DotcomConfig.selfDevice().isNoObjectTable()) {
			return getLocalFingerPrints(selectedStudies);
		} else {
			HashMap<String, GetFingerPrintsThread> vidThreads = new HashMap<String, GetFingerPrintsThread>();
	
	        // Loop over the selected studies
	        for (String studyUid : selectedStudies) {
	        	StoreState storeState = new StoreState(studyUid);
	        	try {
					storeState.load();
				} catch (IMException e) {
					Helper.ERRORLOG("getVidContent", "storestate.rec file could not be loaded for study: " + studyUid);
				}
				String url = storeState.getOwnerDevice();
	
				if ("NULL".equals(url))
					url = "";
				
				GetFingerPrintsThread vidThread = vidThreads.get(url);
	
				// If necessary create a VIDThread for this web service URL
				if (vidThread == null) {
					vidThread = new GetFingerPrintsThread(url, context);
					vidThreads.put(url, vidThread);
				}
	
				vidThread.add(studyUid);
			}
	        
			HashMap<String, FingerPrint> fingerPrints = new HashMap<String, FingerPrint>();
	        
	        // Start the threads collecting the fingerprints
			for (GetFingerPrintsThread vt : vidThreads.values())
				vt.start();

			// Wait for the threads to stop and collect them in a HashMap
			for (GetFingerPrintsThread vt : vidThreads.values()) {
				try {
					vt.join();
					HashMap<String,FingerPrint> localFPs = vt.getFingerprints();
					if (localFPs != null) fingerPrints.putAll(localFPs);
				} catch (InterruptedException e) {
					Helper.ERRORLOG("collectFingerPrintsForChecking", "Thread was interrupted while collecting study fingerprints");
				}
			}
			
			return fingerPrints;
		}
	}
}
