/*
 * Asks a peer over HTTP to remove a list of files from a study, as a network task script.
 * parseArguments turns the -s, -H and -u options into study, hostid and user properties, and folds
 * every remaining parameter into one URL-encoded fileParams string. runCommand reads those same
 * properties back, sends them to /cases/removeFiles.jsp on the peer and turns the reply into a
 * return code. getPeer and getResources both key on hostid, so the peer named on the command line
 * is the one whose HTTP resource is claimed.
 */
package cases;

import mellevex.dotcom.Dotcom;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
* Remove files from a dotcom peer
*
*/
public class RemoveFilesFromPeer extends IMNetScript {
  /**
  * Should return the peer this script is remoting
  */
  protected String getPeer( Properties params ){
    return params.getProperty("hostid");
  }

  protected boolean parseArguments( String argv[], Properties params ) {
    if( null == argv ) 
      return false;

    boolean status = true;
    // Letters followed by a colon take an argument, so all three options need a value. Any other
    // letter fails the parse, but the loop keeps recording the known options.
    GetOpt args = new GetOpt( argv, "s:u:H:" );
    String c;

    while( null != (c = args.getNextOption()) ) {
      if( "s".equals(c) )
        params.setProperty( "study", args.getArgument());
      else if( "H".equals(c) )
        params.setProperty( "hostid", args.getArgument());
      else if( "u".equals(c) )
        params.setProperty( "user", args.getArgument());
      else
        status = false;
    }
    if( 0 != args.getError())
      status = false;

    // file parameters 
    String f = null;
    StringBuffer buf = new StringBuffer();
    // Each non-option parameter becomes its own cFile pair: files a.txt and b.txt give
    // "&cFile=a.txt&cFile=b.txt". With no files nothing is stored, which later makes runCommand
    // return -1.
    while( null != (f = args.getNextParameter()) )
      buf.append("&cFile=").append(Helper.URLEncode(f));
    if( buf.length() > 0 )
      params.setProperty("fileParams", buf.toString());

    return status;
  }

  protected int runCommand( Properties cmdParams, int timeout, IMScriptContext jobContext ){
    String study = cmdParams.getProperty("study");
    String peer = cmdParams.getProperty("hostid");
    String user = cmdParams.getProperty("user");
    String filestr = cmdParams.getProperty("fileParams");

    if( null == study || null == filestr || null == peer )
      return -1;

    StringBuffer args = new StringBuffer();
    args.append("cStudy=").append(Helper.URLEncode(study));
    if( null != user)
      args.append("&cUser=").append(Helper.URLEncode(user));
    // fileParams already begins with '&', so it is appended directly after the study and the
    // optional user.
    args.append(filestr);
      
    String result = null;
    Properties headers = null;

    if( null != jobContext ) {
      headers = new Properties();
      jobContext.addJobContextTo( headers );
    }

    try {
      result = Dotcom.getHttpPage( peer, "/cases/removeFiles.jsp", args.toString(), headers, null);
      // Scans every reply line. The first line starting with "#RESULT: " whose rest, from index 9
      // (the prefix length), trims to OK returns 0. Lines with any other result are skipped and do
      // not end the scan.
      BufferedReader r = new BufferedReader( new StringReader(result) );
      String s = null;
      while( null != (s = r.readLine())) {
        if( s.startsWith("#RESULT: ") ) {
          if( "OK".equals(s.substring(9).trim()) )
            return 0;
        }
      }
      Helper.ERRORLOG( "RemoveFilesFromPeer", "Error removing files from peer (" + study + " " + peer + ") " + 
        " [RESPONSE: " + result + "]");
      // A reply with no OK result line counts as failure, and the whole reply is logged.
      return 1;

    } catch( Throwable e ) {
      Helper.ERRORLOG( "RemoveFilesFromPeer", "Error removing files from peer (" + study + " " + peer + ") " + 
        " [" + Helper.throwable2String(e) + "]");
    }

    return 1;
  }

  protected String getProperty( String identifier, Properties params ) {
    if( "1PST".equals( identifier ))
      return params.getProperty("study", "Unknown study");
    return super.getProperty( identifier, params );
  }

  protected String getDisplayName( Properties params ) {
    return  "Removing files from study on peer";
  }


  protected List<String> getResources( Properties params ) {
    String peer = getPeer( params );
    ArrayList<String> items = new ArrayList<String>(); 
    // Without a hostid the task claims the generic System resource instead of a per-peer HTTP
    // resource.
    items.add( peer == null ? "System" : "System.NET.Devices:" + peer + ".HTTP" );
    return items;
  }

  protected String toPrintString( Properties params ){
    String study = params.getProperty("study");
    String hostid = params.getProperty("hostid");
    return "Removing files from " + study + " on " + hostid;
  }


}
