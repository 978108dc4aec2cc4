/*
 * Runs a named operation on a study's properties on a peer through /cases/changestudyprp.jsp, and
 * can release the local lock on that study afterwards. parseArguments stores -s, -o, -H, -t, -u
 * and -c as properties. runCommand reads them back and sends study, oper, the optional timestamp
 * and the completed flag to the peer. It accepts only the reply "true", or "nosuchstudy" for a
 * nuke. getDuplicateID makes the task collapsible by study, operation, peer and unlock flag, and
 * getWatsonMessage turns return codes into reports.
 */
package cases;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
* Servlet invoker script.
*
* Usage:
*
*    setstudyprp -s <STUDY> -o <OPERATION> -H <HOSTID> [-t <TIMESTAMP>] [-cu]
*
* where
*
*    STUDY = study reference
*    OPERATION = remote operation
*    HOSTID = peer name
*
* Options:
*
*    u = remove 'r_<study>' file after operation
*    c = set 'completed' flag
*/
public class SetStudyPrp extends IMNetScript implements Collapsible {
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

    try {
      // c and u are bare flags stored as "true"; s, o, H and t each take a value. Any exception
      // while parsing counts as a failed parse and is not passed on.
      GetOpt args = new GetOpt( argv, "cs:o:H:t:u" );

      String c;
      while( null != (c = args.getNextOption()) ) {
        if( "s".equals( c ) )
          params.setProperty( "study", args.getArgument() );
        else if( "o".equals( c ) )
          params.setProperty( "oper", args.getArgument() );
        else if( "H".equals( c ) )
          params.setProperty( "hostid", args.getArgument() );
        else if( "t".equals( c ) )
          params.setProperty( "timestamp", args.getArgument() );
        else if( "u".equals( c ) )
          params.setProperty( "unlock", "true" );
        else if( "c".equals( c ) )
          params.setProperty( "completed", "true" );
        else
          status = false;
      }
      if( 0 != args.getError() )
        status = false;

    } catch( Throwable e ) {
      status = false;
    }

    return status;
  }

  protected int runCommand( Properties cmdParams, int timeout, IMScriptContext jobContext ){
    String study = cmdParams.getProperty("study");
    String oper = cmdParams.getProperty("oper");
    String hostid = cmdParams.getProperty("hostid");
    boolean unlock = "true".equals( cmdParams.getProperty("unlock") );
    boolean completed = "true".equals( cmdParams.getProperty("completed") );
    String timestamp = cmdParams.getProperty("timestamp");

    if( null == study || null == oper || null == hostid ) {
      Helper.ERRORLOG( "SetStudyPrp", "Missing arguments: [" + study + "/" + oper + "/" + hostid + "]" );
      // Missing arguments return -3. getWatsonMessage treats this neither as -1 nor as a positive
      // result, so no report is produced.
      return -3;
    }

    StringBuffer args = new StringBuffer();
    args.append("study=").append(Helper.URLEncode(study));
    args.append("&oper=").append(Helper.URLEncode(oper));
    // The completed flag is sent as a fixed value. The unlock flag is never sent to the peer; it
    // only drives the local cleanup below.
    if( null != timestamp )
      args.append("&timestamp=").append(Helper.URLEncode(timestamp));
    if( completed)
      args.append("&completed=true");

    Properties headers = null;

    if( null != jobContext ) {
      headers = new Properties();
      jobContext.addJobContextTo( headers );
    }

    // Starting from "false" means a request that throws falls through to the failure branch below
    // instead of ending the method.
    String result = "false";
    try {
      result = Dotcom.getHttpPage( hostid, "/cases/changestudyprp.jsp", args.toString(), headers, null );
    } catch( Throwable e ) {
      Helper.ERRORLOG( "SetStudyPrp", Helper.throwable2String(e) ); // no exception!
    }

    // A nuke of a study the peer no longer has counts as done. The local child_<hostid> reference
    // in STUDYDIR is dropped and execution goes on to the unlock step. Any reply other than "true"
    // returns 1.
    if( "nosuchstudy".equals( result ) && "nuke".equals( oper ) ) {
      Helper.INFOLOG( "SetStudyPrp: changestudyprp.jsp returned 'nosuchstudy' for '" + oper + "': removing child_" + hostid + " reference" );
      ReferenceCounter.removeReference( "STUDYDIR", study, "child_" + hostid);
    } else if( ! "true".equals(result)) {
      Helper.ERRORLOG( "SetStudyPrp", "remote operation [" + oper + "] of " + study + " on " + hostid + " FAILED" );
      return 1;
    }

    // RELEASE LOCAL LOCK?
    if( unlock ) {
      // The lock marker is the file r_<study> in the LOCK_VAR directory, and it is deleted only if
      // present.
      File f = new File( IMEnvBase.getEnv( "LOCK_VAR" ) + "/" + "r_" + study );
      if( f.exists() ) 
        f.delete();

        try {
          StoreState storeState = new StoreState( study );
          storeState.load();
          String[] dotcoms = storeState.getDotcomDevices();
          // Ownership is cleared (--owner no, under MODE_SELFLOCK) only when the stored state
          // lists at least one dotcom device. A failure here returns 1 even though the remote
          // operation already succeeded.
          if( dotcoms != null && dotcoms.length > 0 ) {
            Vector<String> params = new Vector<String>();
            params.add("--owner");
            params.add("no");
            storeState.setMode( StoreState.MODE_SELFLOCK );
            storeState.modify( params );
          }

        } catch( IMException ie ) {
          Helper.ERRORLOG( "SetStudyPrp", "updating storestate.rec file for " + study + " FAILED" );
          return 1;
        }

    }

    return 0;
  }

  protected String toPrintString( Properties params) {
    String study = params.getProperty("study");
    String oper = params.getProperty("oper");
    String hostid = params.getProperty("hostid");
    boolean unlock = "true".equals( params.getProperty("unlock") );

    StringBuffer result = new StringBuffer( "Setting dotcom property (" + oper + ") of study " + study + " on " + hostid );
    if( unlock )
      result.append( " (with unlock)" );

    return result.toString();
  }


  protected DrWatson getWatsonMessage( Properties cmdParams, int attempt, int result ) {
    String studyid = cmdParams.getProperty("study");
    String oper = cmdParams.getProperty("oper");
    String hostid = cmdParams.getProperty("hostid");

    // Both the ID and the text can be overridden through drWatsonId and drWatsonMessage. The
    // default ID looks like setstudyprp.S1.nuke.p1, with the attempt number or ".failed" appended
    // per report.
    String drWatsonId = cmdParams.getProperty( "drWatsonId", "setstudyprp." + studyid + "." + oper + "." + hostid );
    String msg = cmdParams.getProperty( "drWatsonMessage", "Setting study dotcom property [" + oper + "] on " + hostid + " (" + studyid + ")" );

    // Result -1 produces a ".failed" message. Result > 0 reports only when attempt is a multiple of
    // 10, for example 10, 20 or 30. Result 0 never reports.
    if( result == -1 ) {
      return new DrWatson( drWatsonId + ".failed", 1, 0, "FAILED: " + msg );
    } else if( result > 0 ) {
      if( (attempt % 10) == 0 )
        return new DrWatson( drWatsonId + "." + attempt, 1, 0, "ERROR: " + msg + " [Retry #" + attempt + "]");
      else
        return null;
    }
    return null;
  }

  protected String getDisplayName( Properties params ) {
    return  "Setting dotcom property for study on peer";
  }

  protected String getProperty( String identifier, Properties params ) {
    if( "1PST".equals( identifier ))
      return params.getProperty("study", "Unknown study");
    if( "1PPE".equals( identifier ))
      return params.getProperty("hostid", "Unknown peer");
      
    return super.getProperty( identifier, params );
  }

  protected List<String> getResources( Properties params ) {
    List<String> items = new ArrayList<String>(); 

    String peer = getPeer( params );
    items.add( "System.NET.Devices:" + peer + ".HTTP" );

    return items;
  }

  /**
   * Timestamp and completed are not part of the key, so requests that differ only in those give
   * the same ID, such as S1_nuke_p1_false. unlock defaults to "false" when absent, so flagged and
   * unflagged requests stay distinct.
   */
  public TaskDuplicate getDuplicateID( Properties params ) {
    String study = params.getProperty("study");
    String oper = params.getProperty("oper");
    String hostid = params.getProperty("hostid");
    String unlock = params.getProperty("unlock", "false");

    return new TaskDuplicate( study + "_" + oper + "_" + hostid + "_" + unlock, 0 );
  }
}
