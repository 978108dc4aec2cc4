package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Gets the fingerprints of the studies owned by one device: the device answers them
 * (VIDManager.rmiGetFingerPrints through RMISubstitute); for no device ("") they are the local ones.
 */
public class GetFingerPrintsThread extends Thread
{
	private final String m_device;
	private final Vector<String> m_studies = new Vector<String>();
	private HashMap<String, FingerPrint> m_fingerprints = null;

	/**
	 * @param device The owner device of the studies, "" for this device
	 * @param context The RMIContext of the current request (the calls are made by this device)
	 */
	public GetFingerPrintsThread(String device, RMISubstitute.RMIContext context)
	{
		m_device = device;
	}

	public void add(String studyUID)
	{
		m_studies.add(studyUID);
	}

	/** The fingerprints by study UID; null when they could not be got. */
	public HashMap<String, FingerPrint> getFingerprints()
	{
		return m_fingerprints;
	}

	@SuppressWarnings("unchecked")
	public void run()
	{
		try {
			if (m_device.isEmpty())
				m_fingerprints = VIDManager.getLocalFingerPrints(m_studies);
			else
				m_fingerprints = (HashMap<String, FingerPrint>) RMISubstitute.invoke(m_device,
						VIDManager.class.getName(), "rmiGetFingerPrints", m_studies);
		} catch (IMException | SQLException e) {
			Helper.ERRORLOG("GetFingerPrintsThread", "Fingerprints not got from " + m_device + ": " + e.getMessage());
		}
	}
}
