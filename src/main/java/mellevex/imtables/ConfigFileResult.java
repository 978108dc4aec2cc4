package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.types.IMType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reading configuration files to Result format.
 */
public class ConfigFileResult extends Result {    
    private final   String m_sconfigName;
    private         String m_sprefix;
    private final  String m_scolid;
    
    /**
     * Starts before the first row; nextRow moves it onto row 0.
     */
    private int m_ipointer=-1;          
    
    private boolean m_bdontSort=false;
    private boolean m_bcaseInsensitive=false;
    
    private String m_sdefaultPath;
    private String m_suserPath;
    
    /**
     * One entry per config file name, shared by all instances; it is built on first request with
     * that caller's default and user paths, which later callers reuse.
     */
    private static Map<String, CacheElement>  CONFCACHE = new ConcurrentHashMap<String, CacheElement>();
 
    String[] m_lresult;
    
    /**
     * Return the path to the type configuration files.
     */
    
    public final static String getSystemTypeConfDir(){
        return IMEnvBase.getEnv("CLASSES_HOME") + "/mellevex/types/config";
    }
    public final static String getUserTypeConfDir(){
        return IMEnvBase.getEnv("CONF") + "/types";
    }
    
    public final static String getEPCalculatedFieldsDir(){
        return IMEnvBase.getEnv("CASES_HOME") + "/cfg/calculated_fields";
    }
    
    public final static String getCalculatedFieldsDir(){
        return IMEnvBase.getEnv("DATA") + "/calculated_fields";
    }
    
    /**
     *      @param caConfigName -  name of the type's configuration file 
     *      @param bdontSort    -  disable sorting
     *      @param bcaseIns     - case insensitive content for sorted results      
     */            
    private String [] getFromCache(String caConfigName, boolean bdontSort,boolean bcaseIns) {        
        if(!CONFCACHE.containsKey(caConfigName)){
            CONFCACHE.putIfAbsent(caConfigName,new CacheElement(caConfigName,m_sdefaultPath,m_suserPath));
        }
        if(bdontSort)
            return CONFCACHE.get(caConfigName).getUSContent();
        else{
            if(bcaseIns)
                return CONFCACHE.get(caConfigName).getCIContent();
            else
                return CONFCACHE.get(caConfigName).getCSContent();
        }
    }
    
    /**
     * Returns the sorted entries starting with prefix, or all entries for a null or empty prefix;
     * returns an empty array when the cache has no content.
     */
    public String [] getFromCachePref(String caConfigName, String prefix,boolean bcaseIns) {        
        String [] ap=getFromCache(caConfigName, false,bcaseIns);
        if(ap==null){
            return new String[0];
        }
        if(prefix == null || prefix.length() == 0){
            return ap;
        } else {            
            int sta=0,end=0;
            if(bcaseIns){
                sta=Arrays.binarySearch(ap,prefix,CacheElement.COMPARATORIC);
            }
            else sta=Arrays.binarySearch(ap,prefix);
            // A prefix not present gives its insertion point, which is the first entry not below
            // it.
            if(sta<0){sta=-(sta+1);}
            
            // Upper bound: the last character is raised by one, e.g. prefix ab gives ac, so the
            // range is every entry from ab up to but not including ac.
            String nxt=prefix.substring(0,prefix.length()-1)+(char)((prefix.charAt(prefix.length()-1))+1);
            
            if(bcaseIns){
                end=Arrays.binarySearch(ap,nxt,CacheElement.COMPARATORIC);
            }
            else end=Arrays.binarySearch(ap,nxt);
            if(end<0){end=-(end+1);}
            
            String[]ra=new String[end-sta];
            
            for(int i=sta;i<end;i++){ra[i-sta]=ap[i];}
            
            return ra; 
        }
    }
    
    /**
     *      @param configName       -  name of the type's configuration file     
     *      @param filterValue      -  filter pattern, ignored if null or empty
     *      @param dontSort         -  disable sorting
     *      @param bCaseInsensitive -  case insensitive content for sorted results      
     */        
    private String[] getFromCache(String configName, String filterValue, boolean dontSort, boolean bCaseInsensitive){
        // Filtering keeps the order of the cached array.
        String [] result = getFromCache(configName,dontSort,bCaseInsensitive);
        if(filterValue == null || filterValue.length() == 0 ) return result;
        List values = new ArrayList();
        IMType imtype = IMType.getTypeFor("");
        for( int i = 0 ; i < result.length ; i++ ){
            if(imtype.isMatching(filterValue, result[i], false)){
              values.add(result[i]);
            }
        }
        return (String[])values.toArray(new String[0]);
    }
    
    /**
     * Create Result object, which reads the config file.
     *  @param colId - name of the configuration file (without ".lst")
     *  @param prefix  - prefix of the searched string
     */
    public ConfigFileResult(String colId,String prefix){
        // Sorted, case-sensitive lookup in colId.lst, narrowed by prefix when prefix is not null.
        this(colId, colId + ".lst", prefix, false, false);
    }
    
    /** Creates Result object which reads the configuration file. */
    public ConfigFileResult(String config, String defaultPath, String userPath){
        // Rows come in file order with no prefix narrowing or sort reversal, because sorting is
        // off.
        this("", config, "", true, false, defaultPath, userPath);
    }
    
    /**
     * Create Result object, which reads the config file.
     *  @param colId                - config file name without .lst (type id, too, should be same)
     *  @param config               - config file name, which include .lst at the end
     *  @param prefix               - prefix of the searched string
     *  @param bdontsort            - disable sorting
     *  @param bcaseIns             - case insensitive prefix matching
     */
    public ConfigFileResult(String colId, String config, String prefix, boolean bdontsort, boolean bcaseIns) {
        this(colId,config,prefix,bdontsort,bcaseIns,null,null);
    }
    
    /**
     * Create Result object, which reads the config file.
     *  @param colId                - config file name without .lst
     *  @param configName           - config file name, which include .lst at the end
     *  @param prefix               - prefix of the searched string
     *  @param bdontsort            - disable sorting
     *  @param bcaseIns             - case insensitive prefix matching
     *  @param defaultPath          - default path of the configuration file
     *  @param userPath             - user path of the configuration file
     */
    public ConfigFileResult (String colId, String configName, String prefix, boolean bdontsort, boolean bcaseIns,String defaultPath, String userPath) {
        // No field manager or params here; generateResult copes with null params.
        super(null,null,null);           
        m_sconfigName=configName;
        m_sprefix=prefix;
       
        m_scolid=colId;
        m_bdontSort=bdontsort;
        m_bcaseInsensitive=bcaseIns;
        m_sdefaultPath = defaultPath;
        m_suserPath = userPath;
    }
    
  /**
     * Create Result object, which reads the config file.
     *  @param colId                - config file name without .lst (type id, too, should be same)
     *  @param param                - TableParams class, which may include request
     */
    public ConfigFileResult(String colId,TableParams param){
        this(colId,colId+".lst",param);
    }
    
    /**
     * Create Result object, which reads the config file.
     *  @param colId                - config file name without .lst
     *  @param configName           - config file name, which include .lst at the end
     *  @param param                - TableParams class, which may include request
     */
    public ConfigFileResult (String colId, String configName, TableParams param){
        // The prefix stays null, so generateResult filters by the colId filter and may reverse the
        // order, instead of matching a prefix.
        super(IMBaseFieldManager.DEFAULTFIELDMANAGER,param,null);
        m_sconfigName=configName;
        m_scolid=colId;
    }

    /**
     * Builds the rows on first use.
     */
    public int countAll() {
        if(!m_hasResult) generateResult();
        return m_lresult.length;
    }

    /**
     *  Generate the result, based on configName, prefix and filters.
     */
    public boolean generateResult()
    {
        // The prefix path ignores filters and the requested sort; it applies only to sorted
        // content.
        if(m_sprefix!=null&&!m_bdontSort){
            m_lresult=getFromCachePref(m_sconfigName, m_sprefix,m_bcaseInsensitive);
        }else{
            m_lresult=getFromCache(m_sconfigName,m_tableParams == null ? null : m_tableParams.getFilters().getProperty(m_scolid) , m_bdontSort,m_bcaseInsensitive);
            if(m_bdontSort) return true; //unsorted
            if(m_tableParams != null ){
                //reverse the implicit ascending order
                String[] sort = m_tableParams.getSort();
                // Only a first sort key of d_ plus colId reverses the order; e.g. colId X with
                // sort d_X gives descending order. With an odd count the middle entry stays in
                // place.
                if(sort != null && sort.length > 0 && ("d_"+m_scolid).equals(sort[0])){
                    for(int i = 0 ; i < m_lresult.length/2; i++ ){
                        String t = m_lresult[i];
                        m_lresult[i] = m_lresult[m_lresult.length-i-1];
                        m_lresult[m_lresult.length-i-1] = t;
                    }
                }
            }
        }

        return true;
    }
    
    protected String getFieldValue(String fieldName, String dv)
    {
        try {
            // Only the colId field has a value; other fields get the default.
            if (!m_scolid.equals(fieldName)) {
                return dv;
            }

            return m_lresult[m_ipointer];
        } catch(ArrayIndexOutOfBoundsException e) {
            return dv;
        }
    }

    /**
     * Get array of values for current row as strings
     */
    protected String[] getFieldValues(String fieldName)
    {
        return new String[] { getFieldValue(fieldName, null) };
    }

    protected boolean nextRow()
    {
        // Keeps returning false once past the end.
        m_ipointer++;
        return m_ipointer < m_lresult.length;
    }
}
