/*
 * Answers archive queries by building one sub-result per archive source and merging them into a
 * LimitedMergeResult, with SYUI passed as the unique field. collect() chooses the sources. With a
 * Dotcom configuration it walks the RSRC source enumeration and uses LimitedSQLResult for local
 * enterprise and old-style archives, QRResult for devices attached to this server, and
 * RemoteLimitedResult for other servers. Without that configuration, it builds sources from
 * device-service and Target rows in the database. createTextFile() drains the merge into cached
 * content and metadata, while writeFor() streams a fresh merge as URL-encoded lines. The peer
 * server is never queried remotely.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.enumeration.IMTypeRSRC;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Table data for archives queries.
 * Local servers are in the results:
 * <ul>
 * <li>self id for Enterprise Archive
 * <li>"@" + self id for OldStyle Archive
 * </ul> 
 */

public class ArchivesResult extends TextFileResult implements Limited  {
    /**
     * Server ID that is kept out of the remote queries; it is null from the field-manager
     * constructor, so nothing is excluded there.
     */
    String m_peer;
    /**
     * True when the last merge reported that its results were complete; readContent() restores it
     * from the metadata.
     */
    boolean m_isComplete;
    
    /**
     * Handed to every LimitedMergeResult built here as its unique-field list.
     */
    private static String [] m_uniqueFields={"SYUI"};
    /**
     * Shared RSRC enumeration; collect() uses its values as the candidate archive sources.
     */
    final static IMTypeRSRC m_sources=new IMTypeRSRC();
    
    /**
     * The descriptor's field manager must be an ArchivesFieldManager, because collection casts it
     * to read the mode; otherwise an IMException is thrown before anything is initialised.
     */
    public ArchivesResult(TableDescriptor descriptor, String peer) throws IMException
    {
        super(descriptor);           
        m_peer=peer;
        m_isComplete=false;
        // collect() forwards this flag to the QRResult it creates for each locally attached
        // device.
        m_cleanupOnClose=false;
        if(m_fieldManager instanceof ArchivesFieldManager) {
            objectInit();
            DEBUG("ArchivesResult::ArchivesResult objectInit() returned");
        } else {
            throw new IMException("ArchivesResult requires ArchivesFieldManager to be assigned!!");
        }
    }
    
    /**
     * Builds without a peer, so every remote server stays eligible; cleanupOnClose is passed on to
     * the QRResult sources for local devices.
     */
    public ArchivesResult(ArchivesFieldManager fieldManager,TableParams queryParams, String [] requiredFields,boolean cleanupOnClose)
    {
        super(fieldManager,queryParams,requiredFields);  
        m_peer=null;
        m_isComplete=false;
        m_cleanupOnClose=cleanupOnClose;

        DEBUG("ArchivesResult::ArchivesResult(fieldManager, tableParams, requiredFields)");
        objectInit();
    }

    public boolean isComplete() {return m_isComplete;}
    /**
     * -1 means this result has no limit of its own; completeness comes from the merged sources
     * through isComplete().
     */
    public int getLimit() {return -1;}
    
    /**
     * A cached text file is accepted only when it also matches the current filters and sort order;
     * otherwise it is not valid.
     */
    protected boolean checkTextFile() {return super.checkTextFile() && isFilteredCorrectly() && isSortedCorrectly();}

    
    protected boolean createTextFile() 
    {
        // Reset first, so a failed collect() leaves the result marked incomplete.
        m_isComplete=false;

        DEBUG("ArchivesResult::createTextFile()");

        LimitedMergeResult lr=collect();
        if(lr==null) {
            DEBUG("ArchivesResult::createTextFile() mergeResult is null");
            return false;
        } else {
            Vector v=new Vector();
            while(lr.next()) {
                // Cells are read in m_fields order, so column i of m_content matches m_fields[i],
                // the same order saved in the metadata.
                String [] row=new String[m_fields.length];
                for(int i=0;i<m_fields.length;i++) {
                    row[i]=lr.getValue(m_fields[i]);
                }
                v.add(row);
            }
            // Completeness is read before close() and stored as "true" or "false" under
            // IsComplete, which readContent() parses back.
            m_isComplete=lr.isComplete();
            DEBUG("MergeResult::DEBUG: \n"+lr.getDebug());
            lr.close();
            m_content=(String [][])v.toArray(new String[0][0]);
            m_metaData.setMetaValue("IsComplete",""+m_isComplete);
            m_metaData.setFields(m_fields);
            if(null!=m_tableParams.getSort()){
                m_metaData.setSorts(m_tableParams.getSort());
            }
            if(null!=m_tableParams.getFilters()){
                m_metaData.setFilters(m_tableParams.getFilters());
            }
            
            writeContent();
            return true;
        }
    }

    protected void readContent() {
        super.readContent();
        if(m_metaData!=null)
        {
            // Any value other than exactly "true", including a missing one, is read back as
            // incomplete.
            m_isComplete="true".equals(m_metaData.getMetaValue("IsComplete"));
        }
    }

    /**
     * Streams a fresh merge rather than the cached content. The first line is ISCOMPLETE, followed
     * by one line per row of &field=value pairs for the requested fields. Null values are left out
     * of the line, and nothing at all is written when collect() returns null.
     */
    public void writeFor(Writer wr) throws IOException
    {
        LimitedMergeResult lr=collect();
        if(lr==null) {
            return;
        }
        try {
            String [] fields=getFields(m_tableParams.getFields());
            boolean hasNext=lr.next();

            wr.write("&ISCOMPLETE="+lr.isComplete()+"\n");
            while(hasNext) {
                for(int i=0;i<fields.length;i++) {
                    String value=lr.getValue(fields[i]);
                    if(value==null) {
                        DEBUG("SKIPPING null value for field "+fields[i]);
                    } else {
                        wr.write("&"+fields[i]+"="+Helper.URLEncode(value));
                    }
                }
                wr.write("\n");
                hasNext=lr.next();
            }
            DEBUG(lr.getDebug());
        } finally {
            // Closed in finally, so the merge is released even when a write throws.
            lr.close();
        }
    }

    /**
     * Source discovery used when there is no Dotcom configuration. Unless the mode is EP_ARCHIVES,
     * each device offering QR_P becomes a QRResult; in AUTORETRIEVES mode, only devices that also
     * offer ARtv are used. After that, every Target of type C or P except the peer becomes a
     * RemoteLimitedResult. Each source gets the query/retrieve limit from its own DeviceConfig.
     */
    LimitedMergeResult collectWithoutDotcomConfig() throws SQLException {
        DEBUG("ArchivesResult::collectWithoutDotcomConfig()");

        Vector v=new Vector();
        ArchivesFieldManager.MODE mode=((ArchivesFieldManager)m_fieldManager).getMode();

        if(mode != ArchivesFieldManager.MODE.EP_ARCHIVES) {
            String sql=null;
            if(mode==ArchivesFieldManager.MODE.AUTORETRIEVES) { 
                // The self-join on the device-service table keeps only devices listed with both
                // the ARtv and QR_P services.
                sql="select distinct a.DEVICE as DEVICE from "+IMEnvBase.getEnv("DEVSERVTBL")+" as a, "+IMEnvBase.getEnv("DEVSERVTBL")+" as b where a.SERVICE='ARtv' AND a.DEVICE=b.DEVICE and b.SERVICE='QR_P'";
            } else {
                sql="select distinct DEVICE from "+IMEnvBase.getEnv("DEVSERVTBL")+" where SERVICE='QR_P'";
            }
            PreparedStatement tmts=IMEnv.getDB().prepareStatement(sql);
            try {
                ResultSet trs=tmts.executeQuery();
                while(trs.next()) {
                    String device=trs.getString("DEVICE");
                    int limit=(new DeviceConfig(device)).getQueryRetrieveLimit();
                    v.add(new QRResult(m_fieldManager,m_tableParams,m_requiredFields,device,limit));
                }
            } finally {
                tmts.close();
            }
        }
        //List all DICOM targets where type in C or P        
        String peerCheck=m_peer==null?"":" and ID != ?";
        String sql="select ID from Target where (TYPE='C' or TYPE='P')"+peerCheck;
        PreparedStatement pmts=IMEnv.getDB().prepareStatement(sql);
        try {
            if(m_peer!=null) {
                pmts.setString(1,m_peer);
            }
            ResultSet prs=pmts.executeQuery();
            while(prs.next()) {
                int limit=(new DeviceConfig(prs.getString("ID"))).getQueryRetrieveLimit();
                v.add(new RemoteLimitedResult(m_fieldManager,m_tableParams,m_requiredFields,prs.getString("ID"),limit));
            }
            prs.close();
        } finally {
            pmts.close();
        }
        
        Result [] results=(Result[])v.toArray(new Result[0]);
        DEBUG("DotcomResult::collectWithoutDotcomConfig()  RemoteLimitedResult creates LimitedMergeResult("+results.length+")");
        // Even when no rows are found the merge is still built, just with an empty source array.
        LimitedMergeResult lr=new LimitedMergeResult(results,m_fieldManager,m_tableParams,m_uniqueFields);

        DEBUG("MergeResult::DEBUG: \n"+lr.getDebug());
        return lr;
    }

    protected List<String> getHiddenFields() {
        List<String> fields = super.getHiddenFields();
        // Appends to the list returned by the parent, so that list must be modifiable.
        fields.add("RSRC");
        return fields;
    }
    
    /**
     * Returns null on any exception: createTextFile() then reports failure and writeFor() writes
     * nothing.
     */
    LimitedMergeResult collect() {
        Vector v=new Vector();
        DotcomConfig dc=DotcomConfig.getConfig();
        DEBUG("ArchivesResult::collect()");

        try {
            if(dc==null) { //w/o Dotcom 
                DEBUG("ArchivesResult::collect()   There is no Dotcom Configuration");
                return collectWithoutDotcomConfig();
            } //with Dotcom
            DEBUG("ArchivesResult::collect()   Dotcom Configuration exists");

            // A set, so that several sources reached through the same server produce only one
            // RemoteLimitedResult for it.
            HashSet peers=new HashSet();
            String self=dc.getSelfId();
            String rsrc=null;
            
            // Any failure while reading the filter, such as absent filters, leaves rsrc null, and
            // then no source is filtered out.
            try { 
                rsrc=m_tableParams.getFilters().getProperty("RSRC");
            } catch(Throwable th) {}
            DEBUG("ArchivesResult::collect()   Source Pattern: "+rsrc);

            String [] sources=m_sources.enumValues((IMFieldManager)m_fieldManager);
            
            DotcomDevice dcd=DotcomConfig.selfDevice();
            IMProperties ps=dcd.getArchiveSettings();
            // Missing archive settings count as archive type "no".
            String archiveType=ps==null?"no":ps.getProperty("Archive","no");
            
            for(int i=0;i<sources.length;i++) {
                DEBUG("ArchivesResult::collect()   Archive #"+i+" : "+sources[i]);                
                // A source is skipped when an RSRC pattern is given and the source value does not
                // match it.
                if(rsrc!=null && !((IMFieldManager)m_fieldManager).isMatching("RSRC",rsrc,sources[i],false)) {
                    DEBUG("ArchivesResult::collect()   Is not queried");
                } else {
                    //create result
                    if(sources[i].equals(self)) { //same server ENTERPRISE ARCHIVES
                        DEBUG("ArchivesResult::collect()   Local Worklist (enterprise archive)");
                        int limit=(new DeviceConfig(self)).getQueryRetrieveLimit();
                        IMProperties pd=dcd.getLimitSettings();
                        // The local enterprise archive is queried only when NO_DELETE is "true"
                        // and the archive type is "no" or "readonly"; the query runs in
                        // ENTERPRISE_ONLY mode under this server's ID.
                        if("true".equals(pd.getProperty("NO_DELETE","false"))){
                            if("no".equals(archiveType)||"readonly".equals(archiveType)) { 
                                DEBUG("ArchivesResult::collect()   Enterprise Archive");
                                ArchivesFieldManager af=new ArchivesFieldManager(ArchivesFieldManager.MODE.ENTERPRISE_ONLY,ArchivesFieldManager.ISSUER.LOCAL);
                                Result r=new LimitedSQLResult(af,m_tableParams,getFields(m_fields),limit,self);
                                v.add(r);
                            }
                        } else {
                            DEBUG("ArchivesResult::collect()   NO_DELETE is not set to server supposed to be an enterprise archive");
                        }
                    }  else if(sources[i].equals("@"+self)) {
                        DEBUG("ArchivesResult::collect()   Local EP Archive");
                        int limit=(new DeviceConfig(self)).getQueryRetrieveLimit();
                        // The local old-style archive is queried for archive type "yes" or
                        // "readonly", so "readonly" can enable both local kinds.
                        if("yes".equals(archiveType)||"readonly".equals(archiveType)) {
                            // It has an OLD STYLE archive -- query!
                            DEBUG("ArchivesResult::collect()   Old Style Archive");
                            ArchivesFieldManager af=new ArchivesFieldManager(ArchivesFieldManager.MODE.OLD_STYLE_ONLY,ArchivesFieldManager.ISSUER.LOCAL);
                            Result r=new LimitedSQLResult(af,m_tableParams,getFields(m_fields),limit,"@"+self);
                            v.add(r);
                        }
                    } else { //REMOTE
                        //check for device (with or without @) and settings 
                        int pos=sources[i].indexOf("@");
                        if(pos==-1) {//without @
                            // A source with no "@" names another server, and it is queried through
                            // the server that getServerNameTowards returns.
                            String remote=dc.getServerNameTowards(sources[i]);    
                            DEBUG("ArchivesResult::collect()   Add peer"+remote);
                            if(m_peer==null || !m_peer.equals(remote)) {
                                peers.add(remote);
                            }
                        } else {
                            if(sources[i].endsWith("@"+self)) { //local archive
                                DEBUG("ArchivesResult::collect()   connected to the local server");
                                String device=sources[i].substring(0,pos);
                                
                                // A device attached to this server is queried directly, using that
                                // device's own query/retrieve limit.
                                int limit=(new DeviceConfig(device)).getQueryRetrieveLimit();
                                QRResult ar=new QRResult(m_fieldManager,m_tableParams,m_requiredFields,device,limit);
                                ar.setCleanupOnClose(m_cleanupOnClose);
                                v.add(ar);
                            } else { //external archive
                                DEBUG("ArchivesResult::collect()   connected to other dotcom server");
                                String aet=sources[i].substring(pos+1);
                                String remoteId=dc.getServerNameTowards(aet);
                                if(m_peer==null || !m_peer.equals(remoteId)) {             
                                    peers.add(remoteId);
                                }
                            }
                        }
                    }
                }
            } 
            // Each distinct peer gets one RemoteLimitedResult, limited by the query/retrieve limit
            // configured for that server.
            Iterator it=peers.iterator();
            while(it.hasNext()) {
                String remoteId=(String)it.next();     
                int limit=(new DeviceConfig(remoteId)).getQueryRetrieveLimit();
                RemoteLimitedResult rlr=new RemoteLimitedResult(m_fieldManager,m_tableParams,m_requiredFields,remoteId,limit);
                v.add(rlr);
            }
            }catch (SQLException sqle) {
                Helper.ERRORLOG("ArchivesResult",Helper.throwable2String(sqle));
                return null;
            }catch (IMException ime) {
                               Helper.ERRORLOG("ArchivesResult",Helper.throwable2String(ime));
                               return null;
            }catch( Throwable th ) {
                                Helper.ERRORLOG("ArchivesResult",Helper.throwable2String(th));
                                return null;
            }
        // Sources that are filtered out or disabled simply add nothing; an empty array still
        // yields a merge.
        Result [] results=(Result[])v.toArray(new Result[0]);
        DEBUG("DotcomResult::collect()  RemoteLimitedResult creates LimitedMergeResult("+results.length+")");
        LimitedMergeResult lr=new LimitedMergeResult(results,m_fieldManager,m_tableParams,m_uniqueFields);
        DEBUG("MergeResult::DEBUG: \n"+lr.getDebug());
        return lr;
    }
    
    /**
     * SYUI identifies rows, the same field used as the unique field for merging.
     */
    public String [] getIDFields() {return new String [] {"SYUI"};}
    public boolean isPostLimit() {return false;}
}
