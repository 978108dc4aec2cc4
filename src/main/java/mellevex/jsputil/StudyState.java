package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The state of one study in a view session: the main study of the patient folder that shows it
 * and the study's values in the study table. The patient folder refreshes when it changes.
 */
public class StudyState implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_mainStudy;
	/** The values of the study by field id; no entry for a study that is not in the table. */
	private final TreeMap<String, String> m_values = new TreeMap<String, String>();

	/**
	 * Reads the present state of the study.
	 * @param vsp The view session (the study's main study is registered there)
	 * @param study The UID of the study
	 * @param session Session of the current request
	 */
	public StudyState(ViewSessionProps vsp, String study, IMSession session) throws SQLException, IMException
	{
		m_mainStudy = vsp.getMainStudy(study);

		TableParams tableParams = new TableParams();
		Properties filters = new Properties();
		filters.setProperty("SYUI", "\"" + study + "\"");
		tableParams.setFilters(filters);
		SQLResult row = new SQLResult(IMBaseFieldManager.DEFAULTFIELDMANAGER, tableParams, null);
		if (row.next()) {
			for (String field : IMBaseFieldManager.getColidSet(DBLayoutFactory.studyTable))
				m_values.put(field, row.getValue(field));
		}
		row.close();
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof StudyState))
			return false;
		StudyState other = (StudyState) o;
		return m_mainStudy.equals(other.m_mainStudy) && m_values.equals(other.m_values);
	}

	public int hashCode()
	{
		return m_mainStudy.hashCode() * 31 + m_values.hashCode();
	}
}
