/*
 * Takes ownership of a study from the peer device that currently owns it, and leaves alone studies
 * already owned locally or owned by no device. getPeer and runCommand both load the study's stored
 * state to find the OwnerDevice, which also names the claimed resource and appears in the report
 * text. runCommand first marks the study as owned locally in the stored state, then asks the old
 * owner over HTTP to pass ownership. If the peer does not answer "true", the stored state is
 * rolled back from its backup. A local study lock and the stored-state lock are released on every
 * exit after each is taken.
 */
package cases;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
* steals ownership of a study (generally in a peer-peer situation) only if
* the study is NOT owned by us
*
*/
public class StealOwnership extends IMNetScript implements Collapsible {
  /**
  * Should return the peer this script is remoting
  * @param params will contain the actual call parameters
  */
  protected String getPeer( Properties params ){
    String study = params.getProperty("study");
    if( null == study )
      return null;

    StoreState storestate = new StoreState( study ); 
    try {
      storestate.load();
    } catch( IMException e ) {
      Helper.ERRORLOG( "StealOwnership", "Error loading storestate.rec for " + study );
    }

    // current owner device of the study
    String owner = storestate.getAttribute( "OwnerDevice" );
    // The literal string "NULL" is treated like a missing attribute, meaning no owner device.
    if( owner != null && ! "NULL".equals(owner) )
      return owner;
    else
      return null;
  }

  protected boolean parseArguments( String argv[], Properties params ) {
    if( null == argv ) 
      return false;

    boolean status = true;

    try {
      // Only -s, which takes a value, is accepted; any other option fails the parse.
      GetOpt args = new GetOpt( argv, "s:" );

      String c;
      while( null != (c = args.getNextOption()) ) {
        if( "s".equals(c) )
          params.setProperty( "study", args.getArgument());
        else
          status = false;
      }
      if( 0 != args.getError())
        status = false;
    } catch( Throwable e ) {
      status = false;
    }

    return status;
  }

  protected int runCommand( Properties cmdParams, int timeout, IMScriptContext jobContext ){
    String study = cmdParams.getProperty("study");
    if( null == study )
      return -1;

    StoreState storestate = new StoreState( study ); 
    try {
      storestate.load();
    } catch( IMException e ) {
      Syslog.debugLog( "StealOwnership", "Error loading storestate.rec for " + study );
      return 1;
    }

    // study is already mine
    String owner = storestate.getAttribute( "StudyOwner" );
    // StudyOwner "yes" means the local node already owns the study, so there is nothing to take
    // and the task succeeds.
    if( "yes".equals(owner) )
      return 0;

    String ownerDevice = storestate.getAttribute( "OwnerDevice" );
    if( ownerDevice == null || "NULL".equals(ownerDevice) ) {
      // nobody owns this study - we just don't take it
      return 0;
    }

    // stop if storestate is locked
    IMSession session = new IMSession( "#SYSTEM#", "System", null );
    // The session ID is built from the prefix 01, the current time in milliseconds and a counter
    // value.
    session.COOKIE.setProperty( "sessionid", "01" + System.currentTimeMillis() + Helper.getCounter() );
    IMLock lock = IMLock.createLocalStudyLock( study, session, "stealownership." + Helper.getCounter());
    // breakLock is called on the new local study lock before the stored-state file is locked. From
    // here on, every exit calls lock.unlock.
    lock.breakLock();
    try {
      if( ! storestate.lock()) {
        Helper.ERRORLOG( "StealOwnership", "Storestate file of " + study + " is locked" );
        lock.unlock();
        return 1;
      }
    } catch( Throwable t ) {
      Helper.ERRORLOG( "StealOwnership", "Storestate file of " + study + " could not be locked: " + Helper.throwable2String(t) );
      lock.unlock();
      return 1;
    }

    try {
      // restore returns to this backup if the peer refuses, so the backup must come before the
      // modify step.
      storestate.backup();
    } catch( IMException e ) {
      Helper.ERRORLOG( "StealOwnership", "Storestate file of " + study + " could not be backed up: " + Helper.throwable2String(e));
      storestate.unlock();
      lock.unlock();
      return 1;
    }

    // Records the old owner device as staged and marks the study owned locally before the peer is
    // asked. For owner p1 this gives --setstaged p1 --owner yes.
    Vector<String> params = new Vector<String>();
    params.add( "--setstaged" );
    params.add( ownerDevice );
    params.add( "--owner" );
    params.add( "yes" );

    try {
      storestate.modify( params );
    } catch( IMException e ) {
      Helper.ERRORLOG( "StealOwnership", "Storestate file of " + study + " could not be modified: " + Helper.throwable2String(e));
      storestate.unlock();
      lock.unlock();
      return 1;
    }

    StringBuffer args = new StringBuffer();
    args.append("study=").append(study); 
    args.append("&oper=passownership");

    String result = "false";
    Properties headers = null;

    if( null != jobContext ) {
      headers = new Properties();
      jobContext.addJobContextTo( headers );
    }

    try {
      // The request goes to the owner device itself with oper=passownership. A thrown exception
      // leaves result at "false" and so takes the rollback path.
      result = Dotcom.getHttpPage( ownerDevice, "/cases/changestudyprp.jsp", args.toString(), headers, null );
    } catch( Exception e ) {
      Helper.ERRORLOG( "StealOwnership", Helper.throwable2String(e) );
    }

    if( ! "true".equals(result) ) {
      Helper.ERRORLOG( "StealOwnership", "Stealing ownership for study " + study + " from " + ownerDevice + " failed [" + result + "]" );
      // Rollback order: restore the backed-up state, release the stored-state lock, then release
      // the local study lock.
      storestate.restore();
      storestate.unlock();
      lock.unlock();
      return 1;
    }

    Helper.INFOLOG( "Ownership was stolen for study " + study + " from " + ownerDevice );

    storestate.unlock();
    lock.unlock();

    return 0;
  }

  protected String getProperty( String identifier, Properties params ) {
    if( "1PST".equals( identifier ))
      return params.getProperty("study", "Unknown study");
    return super.getProperty( identifier, params );
  }

  protected String getDisplayName( Properties params ) {
    return  "Steal study ownership from study owner";
  }

  protected List<String> getResources( Properties params ) {
    // getPeer loads the study's stored state on each call. With no owner device, the task claims
    // System.
    String peer = getPeer( params );
    List<String> items = new ArrayList<String>(); 
    items.add( peer == null ? "System" : "System.NET.Devices:" + peer + ".HTTP" );
    return items;
  }

  /**
   * Result -1 produces a ".failed" message. Result > 0 reports only on attempts that are multiples
   * of 10.
   */
  protected DrWatson getWatsonMessage( Properties cmdParams, int attempt, int result ) {
    String study = cmdParams.getProperty("study");
    String drWatsonId = cmdParams.getProperty( "drWatsonId", "stealownership." + study );
    // The default message names the owner device by calling getPeer again, so it shows the stored
    // state at report time.
    String msg = cmdParams.getProperty( "drWatsonMessage", "Ownership for " + study + " cannot be stolen from study owner device [" + getPeer(cmdParams) + "]" );

    if( result == -1 ) {
      return new DrWatson( drWatsonId + ".failed", 1, 0, "FAILED: " + msg );
    } else if( result > 0 ) {
      if( (attempt % 10) == 0 ) {
        return new DrWatson( drWatsonId + "." + attempt, 1, 0, "ERROR: " + msg + 
          " [Retry #" + attempt + "]");
      } else {
        return null;
      }
    }

    return null;
  }

  protected String toPrintString( Properties params ) {
    String studyref = params.getProperty("study");
    return "Steal ownership of study " + studyref + " from study owner device";
  }

  /**
   * One key per study, such as StealOwnership_S1, so duplicate requests for the same study share
   * an ID.
   */
  public TaskDuplicate getDuplicateID( Properties params ) {
    String study = params.getProperty("study");
    return new TaskDuplicate( "StealOwnership_" + study, 0 );
  }

}
