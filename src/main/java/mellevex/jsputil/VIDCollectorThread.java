package mellevex.jsputil;

import mellevex.http.RMISubstitute;

import java.util.HashMap;
import java.util.Properties;

/**
 * Collects the fingerprints of a view list's studies from their owner devices and merges them
 * into the local view list file (VIDManager.collectVIDInfo), in the background or not.
 */
public class VIDCollectorThread extends Thread
{
	private final RMISubstitute.RMIContext m_context;
	private final String m_vidName;
	private final boolean m_handleException;
	private final HashMap<String, String> m_studies = new HashMap<String, String>();
	private Properties m_vidFingerprints = null;

	/**
	 * @param context The RMIContext of the current request
	 * @param vidName The name of the view list
	 * @param handleException Whether failures of a device are logged (else they end its thread)
	 */
	public VIDCollectorThread(RMISubstitute.RMIContext context, String vidName, Boolean handleException)
	{
		m_context = context;
		m_vidName = vidName;
		m_handleException = handleException.booleanValue();
	}

	/** Adds a study with its modification time. */
	public void add(String studyUID, String modificationTime)
	{
		m_studies.put(studyUID, modificationTime);
	}

	/** Adds studies with their modification times. */
	public void addAll(HashMap<String, String> studies)
	{
		m_studies.putAll(studies);
	}

	/** The collected fingerprints, study UIDs mapped to "ETag|fingerprint content"; null before the run. */
	public Properties getVidFingerprints()
	{
		return m_vidFingerprints;
	}

	public void run()
	{
		m_vidFingerprints = VIDManager.collectVIDInfo(m_context, m_vidName, m_studies, m_handleException);
	}
}
