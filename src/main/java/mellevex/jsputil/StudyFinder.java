/*
 * Finds the requested studies by querying the worklist table and, when enabled, the archives. The
 * constructor reads the ACCN, SYUI and PAID request parameters, and the static builders turn them
 * into unexecuted Result queries. collectStudyLocations runs up to four such queries on parallel
 * ResultCollectorThreads, joins them and merges rows into a map from study UID to StudyLocation.
 * collectStudyList runs worklist queries in the calling thread and returns study UIDs, grouping
 * those found by accession number in request order.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMIfaceException;
import mellevex.exception.IMMultipleMatchException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMSession;
import mellevex.imtables.ArchivesFieldManager;
import mellevex.imtables.ArchivesResult;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class StudyFinder {
    
  static final String[] WL_FIELDS =
    {"SYUI", "ACCN", "PAID", "DATE", "MODY", "BDYP", "PANM"};
  /**
   * Same as WL_FIELDS plus RSRC, the location column read by collectStudyLocations.
   */
  static final String[] AR_FIELDS =
    {"SYUI", "ACCN", "PAID", "DATE", "MODY", "BDYP", "PANM", "RSRC"};
  /**
   * One field manager shared by every worklist query.
   */
  static final IMFieldManager WLFM = new IMFieldManager("Dcfields", "Dctypes", "Dcstudy");

  
  /**
   * Builds, but does not run, a worklist query filtered by the raw ACCN value plus fixed FFLG and
   * STDE filters, and by patient id only when non-null. It returns every row sorted by d_DATE,
   * then a_SYUI.
   */
  static public Result getWorklistResultACCN(String accessionNumbers, String patientId) {
    TableDescriptor tdesc = new TableDescriptor();
    TableParams tparams = new TableParams();
    tparams.setDefaultFields(WL_FIELDS);
    Properties filters = new Properties();
    filters.setProperty("ACCN", accessionNumbers);
    filters.setProperty("FFLG", "\"\"");
    filters.setProperty("STDE", "no");
    if (patientId != null) filters.setProperty("PAID", patientId);    
    tparams.setFilters(filters);

    tparams.setDefaultSort(new String[]{"d_DATE", "a_SYUI"});
    tparams.setDefaultPageSize(-1); /* all*/
    tdesc.setTableParams(tparams);
    tdesc.setFieldManager(WLFM);
    return new SQLResult(tdesc);
  } /* getWorklistResultACCN */
  
  /**
   * Same as the accession query but filtered by study UID; the patient id is not applied here.
   */
  static public Result getWorklistResultSYUI(String studyUids) {
    TableDescriptor tdesc = new TableDescriptor();
    TableParams tparams = new TableParams();
    tparams.setDefaultFields(WL_FIELDS);
    Properties filters = new Properties();
    filters.setProperty("SYUI", studyUids);
    filters.setProperty("FFLG", "\"\"");
    filters.setProperty("STDE", "no");
    tparams.setFilters(filters);
    
    tparams.setDefaultSort(new String[]{"d_DATE", "a_SYUI"});
    tparams.setDefaultPageSize(-1); /* all*/
    tdesc.setTableParams(tparams);
    tdesc.setFieldManager(WLFM);
    return new SQLResult(tdesc);
  } /* getWorklistResultSYUI */
  
  /**
   * Archive counterpart using the caller's field manager, without the FFLG and STDE filters.
   */
  static public Result getArchiveResultACCN(ArchivesFieldManager mgr,
      String accn, String paid) throws IMException {
    TableDescriptor tdesc = new TableDescriptor();
    TableParams tparams = new TableParams();
    tparams.setDefaultFields(AR_FIELDS);
    Properties filters = new Properties();
    
    filters.setProperty("ACCN", accn);
    if (paid != null) {
      filters.setProperty("PAID", paid);
    }
    tparams.setFilters(filters);
    
    tparams.setDefaultSort(new String[]{"d_DATE", "a_SYUI"});
    tparams.setDefaultPageSize(-1); /* all*/
    tdesc.setTableParams(tparams);
    tdesc.setFieldManager(mgr);
    return new ArchivesResult(tdesc, null);
  } /* getArchiveResultACCN */
  
  /**
   * Archive query by study UID only, built like getArchiveResultACCN.
   */
  static public Result getArchiveResultSYUI(ArchivesFieldManager mgr,
      String studyUids) throws IMException {
    TableDescriptor tdesc = new TableDescriptor();
    TableParams tparams = new TableParams();
    tparams.setDefaultFields(AR_FIELDS);
    Properties filters = new Properties();
    
    filters.setProperty("SYUI", studyUids);
    tparams.setFilters(filters);
    
    tparams.setDefaultSort(new String[]{"d_DATE", "a_SYUI"});
    tparams.setDefaultPageSize(-1); /* all*/
    tdesc.setTableParams(tparams);
    tdesc.setFieldManager(mgr);
    return new ArchivesResult(tdesc, null);
  } /* getArchiveResultSYUI */
  
  IMSession m_is;
  /**
   * Whether the worklist should be searched. Searching the archives
   * is expensive and only done when requested and available.
   */
  boolean m_searchWorklist;
  /**
   * True only when requested and TabBean.hasArchive() reports an archive.
   */
  boolean m_searchArchive;
  /**
   * Raw request values, null when a parameter is absent; the constructor rejects the case where
   * both ACCN and SYUI are null.
   */
  String m_accessionNumbers;
  String m_studyUids;
  String m_patientId;
  
  /**
   * Generates a result on its own thread; the result is null if generation failed.
   */
  static public class ResultCollectorThread extends Thread {
    Result m_result;
    
    public ResultCollectorThread(Result result) { m_result = result; }
    public void run() {
      // A failed generation replaces the result with null. getResult is only meaningful after
      // join, as collectStudyLocations uses it.
      if (!m_result.generateResult()) {
        m_result = null;
      }
    }
    public Result getResult() { return m_result; }
  } /* class ResultCollectorThread */
  
  /**
   * Keeps the accession number from the first row seen for a study and its distinct locations in
   * first-seen order.
   */
  static public class StudyLocation {
    String m_accessionNumber;
    Vector<String> m_locations;
    StudyLocation(String accessionNumber, String location) {
      m_accessionNumber = accessionNumber;
      m_locations = new Vector<String>();
      m_locations.add(location);
    }
    
    void addLocation(String location) {
      if (!m_locations.contains(location)) {
        m_locations.add(location);
      }
    }
    
    public String getAccessionNumber() { return m_accessionNumber; }
    public Vector<String> getLocations() { return m_locations; }
  } /* class StudyLocation */
  
  /**
   * A request carrying only PAID is rejected, since the patient id only narrows an accession
   * search.
   */
  public StudyFinder(IMSession is, boolean searchWorklist, boolean searchArchive)
    throws IMIfaceException {
    m_searchWorklist = searchWorklist;
    m_searchArchive = searchArchive && TabBean.hasArchive();
    m_is = is;
    m_accessionNumbers = is.request.getParameter("ACCN");
    m_studyUids = is.request.getParameter("SYUI");
    m_patientId = is.request.getParameter("PAID");
    
    if (m_accessionNumbers == null && m_studyUids == null) {
      throw new IMIfaceException(m_is, "Missing Parameter.");
    }
  } /* StudyFinder */ 
  
  /**
   * Looks up the locations of the requested studies (by study UIDs and/or
   * accession numbers) in the worklist and, if enabled, in the archives.
   * @return a Map from study UID Strings to StudyLocation instances 
   */
  public HashMap<String, StudyLocation> collectStudyLocations() throws IMIfaceException {
    // Every query is built before any thread starts, so an IMException while building aborts with
    // nothing running. Threads are then started together and joined in order. A failed or
    // interrupted result sets a flag, but later results are still read and closed before the
    // exception is thrown, and the collected map is discarded.
    boolean exceptionThrown = false;
    
    ArchivesFieldManager atfm =  null;
    if (m_searchArchive) {
      atfm = new ArchivesFieldManager(ArchivesFieldManager.MODE.EP_ARCHIVES, ArchivesFieldManager.ISSUER.LOCAL);
    }
    
    // At most four queries: worklist and archive, each by UID and by accession number.
    Vector<ResultCollectorThread> threads = new Vector<ResultCollectorThread>(4);
    try {
      if (m_studyUids != null) {
        // Search locations for studyUids in worklist
        if (m_searchWorklist) {
          Result tabInfo = getWorklistResultSYUI(m_studyUids);
          if (tabInfo != null) {
            threads.add(new ResultCollectorThread(tabInfo));
          }   
        }
        // Search locations for studyUids in archive
        if (m_searchArchive) {
          Result tabInfo = getArchiveResultSYUI(atfm, m_studyUids);
          if (tabInfo != null) {
            threads.add(new ResultCollectorThread(tabInfo)); 
          }
        }
      }

      if (m_accessionNumbers != null) {
        if (m_searchWorklist) {
          Result tabInfo = getWorklistResultACCN(m_accessionNumbers, m_patientId);
          if (tabInfo != null) {
            threads.add(new ResultCollectorThread(tabInfo)); 
          }  
        }
        if (m_searchArchive) {
          Result tabInfo = getArchiveResultACCN(atfm, m_accessionNumbers, m_patientId);
          if (tabInfo != null) {
            threads.add(new ResultCollectorThread(tabInfo)); 
          }
        }
      }
    } catch (IMException ex) { 
      throw new IMIfaceException(m_is, "An error occurred while collecting study information");
    }
    for (ResultCollectorThread tr : threads) {
      tr.start();
    }      
    HashMap<String, StudyLocation> studyLocations = new HashMap<String, StudyLocation>();
    for (ResultCollectorThread tr : threads) {
      try { 
        tr.join(); 
        Result tabInfo = tr.getResult();
        if (tabInfo == null) {
          exceptionThrown = true; // result generation failed
        } else {
          while (tabInfo.next()) {
            String syui = tabInfo.getValue("SYUI");
            String accession = tabInfo.getValue("ACCN");
            String location = tabInfo.getValue("RSRC");
            // Rows merge by UID across all queries. Example: u1 found in the worklist at A and in
            // the archive at B gives one entry with locations [A, B].
            StudyLocation sl = studyLocations.get(syui);
            if (sl == null) {
              studyLocations.put(syui, new StudyLocation(accession, location));
            } else {
              sl.addLocation(location);
            }
          } /* while */
          tabInfo.close();
        }
      } catch (InterruptedException ex) {
        exceptionThrown = true;
      }
    } /* for each tr of threads */
    if (exceptionThrown) {
      throw new IMIfaceException(m_is, "An error occurred while collecting study information");
    }
    return studyLocations;
  } /* collectStudyLocations() */ 
  
  
  /*
   * Get Vector of studyUids for the requested study UIDs and all studies
   * corresponding to the requested accession numbers.
   * If throwCollisionException is set, an exception is thrown whenever more
   * than one study uid is associated with the same accession number.
   */
  public Vector<String> collectStudyList(boolean throwCollisionException, boolean useWorklist) 
          throws IMMultipleMatchException {
    // With useWorklist, UIDs come only from worklist rows that exist. Otherwise the SYUI value is
    // split on ";" and taken unchecked. Duplicates across the UID and accession parts are not
    // removed.
    final Vector<String> studyUids = new Vector<String>();
    if (m_studyUids != null) {
        if (useWorklist) {
            Result tabInfo = getWorklistResultSYUI(m_studyUids);
            if (tabInfo != null) {
                while (tabInfo.next()) {
                    String syui = tabInfo.getValue("SYUI");
                    if (syui != null) {
                        studyUids.add(syui);
                    }
                }
                tabInfo.close();
            }
        }
        else {
            StringTokenizer st = new StringTokenizer(m_studyUids, ";");
            while (st.hasMoreTokens()) {
                studyUids.add(st.nextToken());
            }
        }
    }
    if (m_accessionNumbers != null) {
      final LinkedHashMap<String, Vector> accessionMap = new LinkedHashMap<String, Vector>();
      Result tabInfo = getWorklistResultACCN(m_accessionNumbers, m_patientId);
      if (tabInfo != null) {
        // Seeding the ordered map with the requested accession numbers makes the output follow
        // request order; accession numbers that are not requested but appear in rows are appended
        // after them.
        StringTokenizer st = new StringTokenizer(m_accessionNumbers, ";");
        while (st.hasMoreTokens()) {
          accessionMap.put(st.nextToken(), new Vector<String>());
        }
        while (tabInfo.next()) {
          String syui = tabInfo.getValue("SYUI");
          String accessionNumber = tabInfo.getValue("ACCN");
          if (accessionNumber != null && syui != null) {
            Vector studies = accessionMap.get(accessionNumber);
            if (studies == null) {
              studies = new Vector<String>();
              accessionMap.put(accessionNumber, studies);
            }
            // When collision checks are on, a second UID for one accession number closes the
            // result and throws.
            if (throwCollisionException && !studies.isEmpty()) {
              tabInfo.close();
              throw new IMMultipleMatchException(m_is, "There are more than one studies for accession number " + accessionNumber);
            }
            
            //at this point the check is done, then add 
            studies.add(syui);
          }
        }
        tabInfo.close();
        // Example: ACCN "A1;A2" with rows (u2, A2) then (u1, A1) appends u1, then u2, after any
        // UID-derived entries.
        for (Vector<String> vec : accessionMap.values()) {
          for (String syui : vec) {
            studyUids.add(syui);
          }
        }

      }
    }
    return studyUids;
  } /* collectStudyList */
  
  
} /* StudyFinder class*/
