/*
 * SQL result for one archive source. It appends a LIMIT clause, skips its query when the RSRC
 * filter excludes its source, and reports that source as its RSRC value.
 */
package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

import java.util.Properties;

/**
 * Limited SQL Result
 */

public class LimitedSQLResult extends SQLResult implements Limited {
	int m_limit;
	String m_source;
	
	public LimitedSQLResult(TableDescriptor td, int limit, String source) {
		super(td);
		m_limit=limit; 
		m_source=source;
	}
	
	public LimitedSQLResult(FieldManager fm, TableParams tp, String [] fields, int limit,String source)
	{
	    super(fm, tp, fields);
	    m_limit=limit;
	    m_source=source;
	}
	
	protected String createLimitClause() {
		// A limit of zero or less adds no clause at all.
		return m_limit>0?" LIMIT "+m_limit:"";
	}
	
	protected boolean isQueried() {
		Properties filter=m_tableParams.getFilters();
		if(filter==null) return true;
		
		String rsrc=filter.getProperty("RSRC");
		if(rsrc==null) return true;
		
		return(((IMFieldManager)m_fieldManager).isMatching("RSRC",rsrc,m_source,false));
	}
	
	public boolean isComplete() {
		// Example: with limit 100, 100 rows count as complete and 101 do not; a limit below 1 is
		// always complete.
		return m_limit<1||m_numOfResult<=m_limit;
	}
	
	public int getLimit() {return m_limit;}
	
	public boolean generateResult() {
		boolean sqlOK;
		if (!isQueried()) {
			// A source excluded by the RSRC filter reports success without running any query.
			sqlOK = true; 
		}
		else {
			sqlOK = super.generateResult();
		}
		return sqlOK;
	}

	protected String getFieldValue(String field, String dv) {
		if ("RSRC".equals(field)) {
			// Without a source, RSRC falls back to the caller's default value.
			if (m_source==null) {
				return dv;
			}
			else {
				return m_source;
			}
		}
		return super.getFieldValue(field, dv);
	}

    public boolean isPostLimit() {
      return false;
    }
}
