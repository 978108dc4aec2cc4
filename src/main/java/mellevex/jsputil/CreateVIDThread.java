package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.util.Helper;

import java.util.HashMap;
import java.util.Properties;

/**
 * Collects the view list content of the studies owned by one device: the device creates the
 * view list of these studies (VIDManager.rmiCreateVIDFile through RMISubstitute) and answers
 * with their fingerprints.
 */
public class CreateVIDThread extends Thread
{
	private final String m_vidName;
	private final String m_device;
	private final boolean m_handleException;
	private final HashMap<String, String> m_studies = new HashMap<String, String>();
	private Properties m_vidContent = new Properties();

	/**
	 * @param context The RMIContext of the current request (the calls are made by this device)
	 * @param vidName The name of the view list
	 * @param device The owner device of the studies
	 * @param handleException true logs a failed call, false ends the thread with it
	 */
	public CreateVIDThread(RMISubstitute.RMIContext context, String vidName, String device, boolean handleException)
	{
		m_vidName = vidName;
		m_device = device;
		m_handleException = handleException;
	}

	/** Adds a study with its modification time. */
	public void put(String studyUID, String modificationTime)
	{
		m_studies.put(studyUID, modificationTime);
	}

	/** The collected content: study UIDs mapped to "ETag|fingerprint content"; empty when the call failed. */
	public Properties getVidContent()
	{
		return m_vidContent;
	}

	public void run()
	{
		try {
			Properties content = (Properties) RMISubstitute.invoke(m_device, VIDManager.class.getName(),
					"rmiCreateVIDFile", m_vidName, m_studies, Boolean.FALSE, Boolean.FALSE);
			if (content != null)
				m_vidContent = content;
		} catch (IMException e) {
			if (!m_handleException)
				throw new IllegalStateException(e);
			Helper.ERRORLOG("CreateVIDThread", "View list " + m_vidName + " not collected from " + m_device + ": " + e.getMessage());
		}
	}
}
