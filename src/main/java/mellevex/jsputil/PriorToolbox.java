package mellevex.jsputil;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;

import java.util.Properties;

/**
 * The prior studies of a study: the studies of the same patient.
 */
public class PriorToolbox
{
	/**
	 * The table parameters of a prior list: the study, patient and date fields, newest first.
	 * @param session Session of the current request
	 */
	public static TableParams createTableParams(IMSession session)
	{
		TableParams tableParams = new TableParams();
		tableParams.setDefaultFields(new String[] { "SYUI", "PAID", "DATE" });
		tableParams.setDefaultSort(new String[] { "d_DATE" });
		return tableParams;
	}

	/**
	 * The studies of the same patient as the study (the study included) that the table parameters select.
	 * A study without a patient ID has only itself. Every study of the patient is relevant:
	 * relevance, rules and relevantOnly (the selection of relevant priors) select none out.
	 * @param session Session of the current request
	 * @param study The UID of the study
	 * @param tableParams Fields, filters, sort and page size of the result; they are not changed
	 * @return The studies
	 */
	public static RelevantResult getPriorResult(IMSession session, String study, TableParams tableParams,
			int relevance, Object rules, boolean relevantOnly)
	{
		IMBaseFieldManager fieldManager = IMBaseFieldManager.DEFAULTFIELDMANAGER;
		TableParams studyParams = new TableParams();
		Properties filters = new Properties();
		filters.setProperty("SYUI", "\"" + study + "\"");
		studyParams.setFilters(filters);
		String patientId = null;
		SQLResult studyRow = new SQLResult(fieldManager, studyParams, null);
		if (studyRow.next())
			patientId = studyRow.getValue("PAID");
		studyRow.close();

		TableParams priorParams = new TableParams();
		priorParams.setFields(tableParams.getFields());
		priorParams.setDefaultSort(tableParams.getSort());
		priorParams.setPageSize(tableParams.getPageSize());
		filters = new Properties();
		filters.putAll(tableParams.getFilters());
		if (patientId == null || patientId.isEmpty())
			filters.setProperty("SYUI", "\"" + study + "\"");
		else
			filters.setProperty("PAID", "\"" + patientId + "\"");
		priorParams.setFilters(filters);
		return new RelevantResult(fieldManager, priorParams);
	}
}
