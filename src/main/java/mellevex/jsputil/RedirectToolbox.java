/*
 * Builds redirect URLs that send a user session to another device in the device hierarchy. The
 * static initializer calls readConfig, which fills four shared maps keyed by device id: configs,
 * hosts, dbHosts and locals. It fills them from the target table and each device's _localIPs.cfg
 * file. The lookup methods pick a device id from the study state store, the order or the hierarchy
 * config (owner, staged device, order source). getURL then turns that id into a URL from hosts or
 * dbHosts, depending on whether the registered IP is core-local and whether this device is
 * DB-only. isStudyForwardingTo greps reference files so that devices the study is being forwarded
 * to are skipped.
 */
package mellevex.jsputil;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Helper methods for redirection.
 */
public class
 RedirectToolbox
{
    /**
     * With DEBUG false, the DEBUG(String) helper below prints nothing; setting it true sends those
     * messages to standard error.
     */
    protected static final boolean DEBUG = false;
    protected static void DEBUG(String s) { if (DEBUG) System.err.println("DEBUG: " + s);}
    protected static Syslog m_logger = new Syslog("RedirectToolbox", 0, IMEnvBase.getEnv("LOG_FACILITY")) ;

    /**
     * Keyed by device id. configs holds the raw text of the device's _localIPs.cfg. hosts holds
     * the plain-http base URL, or the bare "# Host:" value from that file. dbHosts holds the URL
     * built with the device's default redirect protocol. locals holds the "# ServerLocal:" value.
     */
    static Properties configs = null;
    static Properties hosts = null;
    static Properties dbHosts = null;
    static Properties locals = null;

    static
    {
       // Loads the maps when the class loads; readConfig logs and swallows its own failures, so
       // the class still initializes with whatever entries were read before a failure.
       readConfig();
    }
    
    /**
     * Returned as the same set instance by getParentSessionParamNames, not a copy.
     */
    final static HashSet<String> PARENT_SESSION_PARAM_NAMES =
        new HashSet<String>(Arrays.asList(new String[] {
            "ParentSession",
    }));

    public static Set<String> getParentSessionParamNames()
    {
        return PARENT_SESSION_PARAM_NAMES;
    }

    /**
     * Dropped when copying the current request into a redirect query string: the session id and
     * any incoming parent reference are replaced by a fresh ParentSession value, and r_setc is not
     * passed on.
     */
    final static HashSet<String> REDIRECT_EXCEPT_PARAM_NAMES =
        new HashSet<String>(Arrays.asList(new String[] {
            "sessionid",
            "ParentSession",
            "r_setc",
    }));

    /**
     * Builds "ParentSession=<this session id>", adds RefererHost with the URL-encoded httpx_host
     * only if the request lacks one (an existing RefererHost passes through with the other
     * parameters), then appends the remaining parameters. Example: session abc on host h1 with no
     * other parameters gives "ParentSession=abc&RefererHost=h1".
     */
    public static String getRedirectParams(IMSession is)
    {
        String existingParams;
        boolean refererHostGiven;
        // Reads the raw servlet request when no imRequest wrapper exists, otherwise the wrapper;
        // both paths exclude the same names.
        if (is.imRequest == null) {
            existingParams = Helper.passParamsExcept(is.request, REDIRECT_EXCEPT_PARAM_NAMES);
            refererHostGiven = is.request.getParameter("RefererHost") != null;
        }
        else {
            existingParams = Helper.passParamsExcept(is.imRequest, REDIRECT_EXCEPT_PARAM_NAMES);
            refererHostGiven = is.imRequest.getVal("RefererHost") != null;
        }
        StringBuilder sb = new StringBuilder(256);
        sb.append("ParentSession=").append(is._sid);
        if (!refererHostGiven) sb.append("&RefererHost=").append(getThisHostEnc(is));
        // Skipping an empty remainder avoids a trailing "&".
        if (!"".equals(existingParams))  sb.append("&").append(existingParams);
        
        return sb.toString();
    }

    /**
     * Replaces all four maps with new empty ones, then refills them. Any Throwable is logged via
     * ERRORLOG and not rethrown, so a failure midway leaves only the entries loaded so far.
     */
    public synchronized static void
    readConfig()
    {
        try {
            configs = new Properties();
            hosts = new Properties();
            dbHosts = new Properties();

            locals = new Properties();

            // Http/Https port suffix
            String httpsPortSuffixCompact = "";
            // A missing or unparsable HTTPS_PORT leaves 0, which gives no suffix, as does the
            // default 443. Example: 8443 gives ":8443".
            int httpsPort = 0;
            try { httpsPort = Integer.parseInt(IMEnvBase.getEnv("HTTPS_PORT")); }
            catch (Throwable t) {  /* Didn't work, httpsPort is 0*/ }
            if (httpsPort > 0 && httpsPort != 443) { // omit the port if 443
                httpsPortSuffixCompact = ":" + httpsPort;
            }
            String httpPortSuffixCompact = "";
            // Same rule for HTTP_PORT, with 80 as the omitted default.
            int httpPort = 0;
            try { httpPort = Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT")); }
            catch (Throwable t) {  /* Didn't work, httpPort is 0*/ }
            if (httpPort > 0 && httpPort != 80) { // omit the port if 80
                httpPortSuffixCompact = ":" + httpPort;
            }
            String portSuffixCompact;

            // Only rows of TYPE 'C' become redirect targets.
            ResultSet rs = IMEnv.getDB().prepareStatement(
                "select ID, HOST from " + IMEnvBase.getEnv("TARGETTBL") + " where TYPE='C'").executeQuery();
            while (rs.next()) {
                String id = rs.getString("ID");
                String ip = rs.getString("HOST");
                DEBUG("readConfig: id=" + id + ", ip=" + ip);
                // Default plain-http URL; a "# Host:" line in the device's config file below
                // overwrites it.
                hosts.setProperty(id,"http://" + ip + httpPortSuffixCompact);

                String protocol = DicomToolbox.getDefaultRedirProtocol(id);
                // Only the protocol "https" takes the HTTPS port suffix; any other protocol gets
                // the HTTP suffix.
                portSuffixCompact = "https".equals(protocol) ? httpsPortSuffixCompact : httpPortSuffixCompact;
                dbHosts.setProperty(id, protocol + "://" + ip + portSuffixCompact);

                // Load [deviceId]_localIPs.cfg
                String configStr = Helper.readTextFile(
                    IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + id + "_localIPs.cfg");
                // Devices whose config file yields no text get no configs or locals entry, so
                // later lookups pass null to LocalIp.isLocalCore.
                if (configStr != null) {
                    configs.setProperty(id, configStr);

                    StringTokenizer st = new StringTokenizer(configStr, "\n");
                    String line;
                    String tmp = null;
                    while (st.hasMoreTokens()) {
                        line = st.nextToken().trim();
                        // Retrieve host name from comment
                        if (line.startsWith("# Host:")) {
                            // "# Host:" is 7 characters, so substring(8) also drops the following
                            // character (normally a space). The value replaces the URL as is, with
                            // no scheme or port added.
                            tmp = line.substring(8).trim();
                            hosts.setProperty(id,tmp);
                        }
                        // Read info about core-local redirection default
                        if (line.startsWith("# ServerLocal:")) {
                            // "# ServerLocal:" is 14 characters. isRedirectLocalByDefault only
                            // tests this value for "false".
                            tmp = line.substring(14).trim();
                            locals.setProperty(id,tmp);
                        }
                    }
                }
            }
            // Closing the statement also closes its result set.
            rs.getStatement().close();
        }
        catch (Throwable t) {
            Helper.ERRORLOG("RedirectToolbox", "readConfig: " + Helper.throwable2String(t));
        }
    }

    public static String getThisHostEnc(IMSession is)
    {
        // Encoded so it can be placed directly into the query string built by getRedirectParams.
        return Helper.URLEncode(is.httpx_host);
    }

    /**
     * Returns the host name (and protocol) that initiated the current
     * session.
     *
     * If we are on the parent, will return the parent host. If we are
     * called directly on non-parent system, will simply return empty string.
     */
    public static String getReferringHost(IMSession is)
        throws
            IMException, SQLException
    {
        // Only parent sessions resolve a referrer; every other session gets "".
        if (is.isParentSession) {
            String referer = is.imRequest.getVal("RefererHost");
            // Try "Referer" header, then "referer" header
            if (referer == null) referer = is.request.getHeader("Referer");
            if (referer == null) referer = is.request.getHeader("referer");
            if (null != referer) {
                Syslog.debugLog("RedirectToolbox", "getReferringHost(" + is._sid + ") returns " + referer.split("/")[0] + "//" + referer.split("/")[2]);
                return referer.split("/")[0] + "//" + referer.split("/")[2];
            }
            
            // No referer known: fall back to the parent host from the target table
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST, PROTOCOL from " +
                IMEnvBase.getEnv("TARGETTBL") + " where TYPE='P'");
            try {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    String hostname = rs.getString("HOST");
                    boolean https = "S".equals(rs.getString("PROTOCOL"));
                    rs.close();
                    return (https? "https://" : "http://") + hostname;
                } else {
                    rs.close();
                }
            } finally {
                ps.close();
            }
           
        }

        return "";
    }

    /**
     * Returns TRUE if the current host is in a special DB-only mode of operation.
     */
    public static boolean
    isDbOnly() throws IMException { return DotcomConfig.selfDevice().isDbOnly(); }

    public static String
    getRedirectForOrder(IMSession is, String orId)
    {
        try {
            // Returns "" both when the order has no save device and on IMException. getURL gets a
            // null study, so no forwarding check is made.
            String deviceId = Dotcom.getSaveDeviceForOrder(orId); if (null == deviceId) return "";
            else return getURL(deviceId, is.regIP, null);
        }
        catch (IMException e) {
            return "";
        }
    }

    // Returns the URL of the study's owner device; with dbOnly set, only
    // if the owner is a child of this device.
    public static String
    getRedirectToOwner(IMSession is, String styuId, boolean dbOnly)
            throws IMException
    {
        // getURL is given a null study here, so the forwarding check is skipped even though the
        // study id is known.
        StoreState ss = new StoreState(styuId);
        ss.load();
        String ownerDeviceId = ss.getOwnerDevice();
        if (null == ownerDeviceId) return null;
        else if (dbOnly && !DotcomConfig.selfDevice().isChild(ownerDeviceId)) return null;
        else return getURL(ownerDeviceId, is.regIP, null);
    }

    public static String
    getRedirectForStudy(IMSession is, String styuId)
            throws IMException
    {
        // Only a DB-only device redirects studies this way; otherwise null.
        if (DotcomConfig.selfDevice().isDbOnly()) return getClosestRedirectForStudy(is, styuId);
        else return null;
    }

    public static String
    getClosestRedirectForStudy(IMSession is, String styuId)
            throws IMException
    {
        String deviceId = getClosestRedirectHostForStudy(is, styuId);
        // A null device id makes getURL return null, meaning no redirect.
        return getURL(deviceId, is.regIP, styuId);
    }

    public static String
    getClosestRedirectHostForStudy(IMSession is, String styuId)
            throws IMException
    {
        // dbOnly follows this device's own mode.
        return getClosestRedirectHostForStudy(is, styuId, DotcomConfig.selfDevice().isDbOnly());
    }

    /**
     * A device counts as down while a marker file named <id>.down exists in the VAR directory,
     * e.g. $VAR/d7.down for d7.
     */
    public static boolean
    isDown(String devId)
    {
        String fname = IMEnvBase.getEnv("VAR") + "/" + devId + ".down";
        File file = new File(fname);
        return file.exists();
    }

    /**
     * Returns the redirection host for the study, taking into account
     * various switches such as `dbOnly' etc.
     */
    public static String
    getClosestRedirectHostForStudy(IMSession is, String styuId, boolean dbOnly)
            throws IMException
    {
        // Load information from study state store
        StoreState ss = new StoreState(styuId);
        ss.load();
        // Absent attributes come back as the string "NULL". A "NULL" owner is still passed to
        // isChild, and the staged list is skipped.
        String ownerDeviceId = ss.getAttribute("OwnerDevice", "NULL");
        String devicesStr = ss.getAttribute("StagedDevices", "NULL");
        
        DotcomDevice self = DotcomConfig.selfDevice();
        if (self == null) {
            throw new IMException("The dotcom configuration file does not contain information on current device");
        }
        // ******************* #1 ********************
        // Go to owner device (the way we calculate should depend on whether this particular study has not already been forwarded)
        if (self.isChild(ownerDeviceId) && 
            (
             dbOnly || 
             (LocalIp.isLocalCore(is.regIP,configs.getProperty(ownerDeviceId)) && 
              !isStudyForwardingTo(styuId, ownerDeviceId) && 
              !isDown(ownerDeviceId)
             )
            )
        ) {
            return ownerDeviceId;
        }

        // ******************* #2 ********************
        // Go to any of the devices the study is staged on
        if (!"NULL".equals(devicesStr)) {
            // StagedDevices is split on whitespace. The first device in list order that passes the
            // same tests as the owner wins.
            StringTokenizer st = new StringTokenizer(devicesStr);
            String devId;
            while (st.hasMoreTokens()) {
                devId = st.nextToken();
                    if (self.isChild(devId) && 
                        (
                         dbOnly || 
                         (LocalIp.isLocalCore(is.regIP,configs.getProperty(devId)) &&

                          // exclude local devices forwarding the study
                          !isStudyForwardingTo(styuId, devId) && !isDown(devId)
                         )
                        )
                    ) {
                        return devId;
                    }
            }
        }

        // ******************* #3 ********************
        // no redirect possible
        return null;
    }
    // Redirects to the source device of the order
    // with which this attachment is associated instead of the owner device or device currently holding the attachment
    public static String
    getOrderAttachmentRedirect(IMSession is, String styuId)
            throws IMException
    {
        // Load information from study state store
        StoreState ss = new StoreState(styuId);
        ss.load();
        // No SourceDevice attribute throws. A source equal to this device means no redirect, and a
        // source missing from the hierarchy throws.
        String sourceId = ss.getAttribute("SourceDevice");
        if (null == sourceId) { throw new IMException("Pre-existing order"); }
        if (DotcomConfig.selfId().equals(sourceId)) { return null; } // redirect unnecessary
        if (null == DotcomConfig.getConfig().getDevice(sourceId)) {
            throw new IMException("Device " + sourceId + " not found in hierarchy");
        }
        String sourceServer = DotcomConfig.getConfig().getServerNameTowards(sourceId);
        // If the server leading towards the source is this device's parent, the method throws
        // instead of redirecting upward.
        if (DotcomConfig.selfDevice().isParent(sourceServer)) {
            throw new IMException(sourceId + " is higher in the hierarchy - redirection is not supported");
        } // no support for "upward" order sources
        return getURL(sourceServer, is.regIP, styuId);
    }
    
    /**
     * Under what conditions can Test Results link be made visible at all?
     */
    public static AVAILABILITY
    getSchedulerAvailability(String styuId)
            throws IMException, SQLException
    {
        // The checks run in order. A local scheduler gives LOCAL. A non-DB-only device gives NONE,
        // as does any scheduler higher in the hierarchy. Only then does the study's order number
        // decide.
        DotcomDevice self = DotcomConfig.selfDevice();
        if (self.hasScheduler()) {
            return AVAILABILITY.LOCAL;
        }
        if (!self.isDbOnly()) {
            return AVAILABILITY.NONE;
        }
        if (DotcomConfig.getConfig().hasSchedulerAbove()) {
            return AVAILABILITY.NONE;
        }
        String orderNum = null;
        PreparedStatement ps = IMEnv.getDB().prepareStatement(
            "select ORDERNUM from " +
            IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
        ps.setString(1, styuId);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            orderNum = rs.getString("ORDERNUM");
        }
        rs.close();
        ps.close();
        // A study absent from STUDYTBL, or one with a null or empty ORDERNUM, gives NONE.
        if (orderNum == null || "".equals(orderNum)) {
            return AVAILABILITY.NONE;
        }
        return AVAILABILITY.REDIRECT;
    }
    /**
     * Same condition applies for redirection as for Test Results availability.
     */
    public static String
    getAttachmentRedirect(IMSession is, String styuId)
            throws IMException, SQLException
    {
        // LOCAL and NONE both mean no redirect.
        if (AVAILABILITY.REDIRECT != getSchedulerAvailability(styuId)) {
            return null;
        }
        return getClosestRedirectForStudy(is, styuId);
    }

    /**
     *  @param styuId study unique id
     *  @param parentId destination device id to check whether this study forwards to it
     */
    public static boolean
    isStudyForwardingTo(String styuId, String parentId)
    {
        // Reference data may sit in a plain or a hashed directory, or both. Each existing one is
        // searched, and an empty string marks one that is absent.
        String rcPath = IMEnvBase.getEnv("REFCOUNT_VAR");
        String plainPath = rcPath + "/OBJECTFILE" + "/" + styuId;
        if (!new File(plainPath).exists()) {
            plainPath = "";
        }
        String hashedPath = rcPath + "/OBJECTFILE" + "/" + DirHash.getHashed(styuId);
        if (!new File(hashedPath).exists()) {
            if (plainPath.length() == 0) { // neither exists
                Helper.DEBUG("RedirectionToolbox", "isStudyForwardingTo: Warning! Reference directory in OBJECTFILE not found!");
                // With neither directory present, the study is treated as not forwarding.
                return false;
            }
            hashedPath = "";
        }
        List<String> args = new ArrayList<String>();
        args.add("grep");
        args.add("-r");
        args.add("-e");
        // match forwarding to the given device
        args.add("\"^REFERRER=\\\"forward_" + parentId + "\\\"\"");
        // or automatic forwarding
        args.add("-e");
        args.add("\"^REFERRER=\\\"autoforward\\\"\"");
        if (plainPath.length() > 0) {
            args.add(plainPath);
        }
        if (hashedPath.length() > 0) {
            args.add(hashedPath);
        }

        String argsa[] = args.toArray(new String[0]);
        RunCommandResult rcr = Helper.runCommandEx(argsa, null);
        if (rcr.getExitCode() > 1) {
            Helper.DEBUG(
                "RedirectionToolbox",
                "isStudyForwardingTo: Warning! Grepping failed (" + rcr.getExitCode() + "): "
                    + rcr.getError());
        }
        // grep exits 0 on a match and 1 on none; any other code is logged and still counts as
        // forwarding.
        return rcr.getExitCode() != 1;
    }

    /**
     *  @param id device id
     *  @param regIp registered ip address
     *  @param study study unique id or null if we should simply
     *  go the standard route
     */
    public static String getURL(String id, String regIp, String study)
    {
        Helper.DEBUG("RedirectToolbox.getURL", "called with host=" + id + " regIP=" + regIp + " study=" + study);
        if(id == null) return null;
        // Local needs the registered IP to be core-local per the device's config, and either no
        // study or a study not forwarding to that device.
        boolean local = LocalIp.isLocalCore(regIp, configs.getProperty(id)) && ((study == null)  || !isStudyForwardingTo(study, id)); 
        String uri = hosts.getProperty(id);
        try {
            // A non-local request on a DB-only device uses the protocol-specific dbHosts URL. If
            // selfDevice throws, the hosts URL is kept. An unknown id yields null.
            if (!local && DotcomConfig.selfDevice().isDbOnly()) {
                uri = dbHosts.getProperty(id);
            }
        }
        catch (IMException e) {
            Helper.DEBUG("RedirectToolbox.getURL", Helper.throwable2String(e));
        }
        DEBUG("getURL: host=" + id + " URL=" + uri);
        if (uri == null) DEBUG(Helper.props2String(hosts));
        return uri;
    }

    /**
     * Returns 'true' if redirection to the site should be local by default.
     */
    public static boolean
    isRedirectLocalByDefault(IMSession is, String siteId) throws IMException
    {
        boolean result = true;

        // Without a site there is nothing to redirect away from, so local is assumed.
        if (null == siteId) {
            return true;
        }

        if (RedirectToolbox.isDbOnly()) {
            // DB-only devices decide by the registered IP alone.
            result = LocalIp.isLocalCore(is.regIP, configs.getProperty(siteId));
        }
        else { // honour the ServerLocal setting from the device config
            // Non-DB-only devices stay local unless ServerLocal is exactly "false"; a missing
            // setting counts as local.
            result = !("false".equals(locals.getProperty(siteId)));
        }
         
        return result;
    }

}
