package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.TableParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The dataset and it's states for a management of a view session.
 */
public class ViewSessionProps implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final File LOGINDIR = new File(IMEnvBase.getEnv("LOGIN_TMP"));

	public final Set<String> m_openStudies = new HashSet<String>(); 
	private final Set<String> m_mainStudies = new HashSet<String>();
	/** The studies of the patient, keyed by each of its studies.
	 * All studies of one patient share the same set.
	 */
	private transient Map<String, Set<String>> m_patientStudiesMap;
	
	/** The studies assigned with its status.
	 */
	private Map<String, StudyState> m_studyStateMap = new HashMap<String, StudyState>();

	private final String m_viewSessionID;

	public static void printViewSessionChanges(IMSession imSession)
			throws FileNotFoundException, IOException, ClassNotFoundException,
			SQLException, IMException
	{
		String sessionID = imSession.imRequest.getVal("ViewSessionID");
		
		ViewSessionProps vsp = ViewSessionProps.readVSP(sessionID);
		if(vsp != null){
			List<String> changed = vsp.checkStudyStatesMap(imSession);
			for (String studyKey : changed) {
				imSession.out.println("# RefreshPatientFolder: " + studyKey);
			}
		}
		return;
	}
	
	
	public static File getVspFile(String sessionID){
		File vspFile = new File(LOGINDIR, sessionID + ".prp");
		if (!LOGINDIR.equals(vspFile.getParentFile()) || !vspFile.getName().equals(sessionID + ".prp"))
			throw new IllegalArgumentException("Invalid view session ID: " + sessionID);
		return vspFile;
	}

	public static ViewSessionProps readVSP(String sessionID)
			throws FileNotFoundException, IOException, ClassNotFoundException
	{
		File vspFile = getVspFile(sessionID);
		if (vspFile.exists()) {
			try (FileInputStream fis = new FileInputStream(vspFile); ObjectInputStream ois = new ObjectInputStream(fis)) {
				return (ViewSessionProps) ois.readObject();
			}
		}
		return null;
	}

	public ViewSessionProps(String sessionID)
	{
		m_viewSessionID = sessionID;
	}

	public void saveVSP() throws IOException
	{
		try (FileOutputStream fos = new FileOutputStream(getVspFile(m_viewSessionID)); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(this);
		}
	}

	/**
	 * Calculates all states of the present studies of the patient.
	 * @param session Session of the current image management services request.
	 * @param studyId A study of the patient.
	 * @param recalculate {@code true} recalculates all states, {@code false} takes the states from the cache
	 * @throws SQLException
	 * @throws IMException
	 */
	public void fillStudyStatesMap(IMSession session, String studyId, boolean recalculate)
			throws SQLException, IMException
	{
		Set<String> patientStudies = getPatientStudies(studyId);
		for (String study : patientStudies) {
			if (recalculate || !m_studyStateMap.containsKey(study)) {
				StudyState studyState = new StudyState(this, study, session);
				m_studyStateMap.put(study, studyState);
			}
		}
	}
	
	public void fillStudyStatesMap(IMSession imSession)
			throws SQLException, IMException
	{
		fillStudyStatesMap(imSession, m_mainStudies);
	}
	
	/**
	 * Calculates all states of the patients' studies of the given studies.
	 * @param session Session of the current image management services request.
	 * @param mainStudies The studies whose patients' studies are calculated
	 * @throws SQLException
	 * @throws IMException
	 */
	public void fillStudyStatesMap(IMSession session, Set<String >mainStudies)
			throws SQLException, IMException
	{
		for(String study: mainStudies){
			fillStudyStatesMap(session, study, false);
		}
	}
	
	/** Get all state elements for the study
	 */
	public StudyState getStudyState(String study){
		return m_studyStateMap.get(study);
	}
	
	/**
	 * Recalculates the states of all known studies and finds the studies
	 * for which a study of the same patient changed its state.
	 * @param session Session of the current image management services request.
	 * @return List of the studies which states were updated
	 * @throws SQLException
	 * @throws IMException
	 */
	public List<String> checkStudyStatesMap(IMSession session)
			throws SQLException, IMException
	{
		List<String> ret = new Vector<String>();
		
		// The present map for a comparison
		Map<String, StudyState> oldstudyStateMap;

		oldstudyStateMap = m_studyStateMap;
		m_studyStateMap = new HashMap<String, StudyState>();
		
		// Filling the new map based on the old one
		fillStudyStatesMap(session, oldstudyStateMap.keySet());
		
		// Check if any status of the study of some patient changed
		for (String study : m_studyStateMap.keySet()) {
			for (String pstudy : getPatientStudies(study)) {
				StudyState newStudyState = m_studyStateMap.get(pstudy);
				StudyState oldStudyState = oldstudyStateMap.get(pstudy);
				if(!newStudyState.equals(oldStudyState)){
					// A study of the same patient changed its state
					ret.add(study);
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * With the cache usage
	 */
	Set<String> getPatientStudies(String study) throws SQLException, IMException
	{
		if (m_patientStudiesMap == null) {
			m_patientStudiesMap = new HashMap<String, Set<String>>();
		}
		if (!m_patientStudiesMap.containsKey(study)) {
			 IMSession imSession = new IMSession( "");
			TableParams tableParams = PriorToolbox.createTableParams(imSession);
			tableParams.setPageSize(-1); // No page limits (read them all)
			
			Properties filters = new Properties();
			filters.setProperty("DRVD", "!\"shortcut\""); // No duplicate data
			tableParams.setFilters(filters);
			tableParams.setFields(new String[] { "SYUI", "RPST" });
			
			tableParams.setFields(IMBaseFieldManager.getColidSet(DBLayoutFactory.studyTable).toArray(new String[] {}));
			
			RelevantResult priorResult = PriorToolbox.getPriorResult( imSession, study,
					tableParams, 1, null, false);
			Set<String> studies = new HashSet<String>();
			while (priorResult.next()) {
				String studyUID = priorResult.getValue("SYUI");
				studies.add(studyUID);
				m_patientStudiesMap.put(studyUID, studies);
			}
		}
		Set<String> studies = m_patientStudiesMap.get(study);
		// A study that is gone (e.g. deleted since it was cached) has no patient studies
		return studies == null ? new HashSet<String>() : new HashSet<String>(studies);
	}
	
	/**
	 * The main study among the patient's studies.
	 * The given study becomes the main study if the patient has none yet.
	 */
	String getMainStudy(String study)
			throws SQLException, IMException
	{
		Set<String> patientStudies = getPatientStudies(study);
		patientStudies.retainAll(m_mainStudies);
		if(patientStudies.size() == 0){
			m_mainStudies.add(study);
			return study;
		}
		return patientStudies.iterator().next();
	}
}
