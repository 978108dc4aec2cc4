/*
 * Brings the attributes of a study on a peer into line, either checking them first or, with -f,
 * forcing a rewrite. parseArguments records study, hostid and a forced flag. runCommand builds a
 * StudyAttributes from that pair and the job context, then decides whether setAttributes must run.
 */
package cases;

import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
* Sets study attributes to a study on a peer node
*
*/
public class SetStudyAttribute extends IMNetScript {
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
      // -s and -H take a value. -f is a bare flag stored as the string "true", which runCommand
      // compares against.
      GetOpt args = new GetOpt( argv, "s:H:f" );

      String c;
      while( null != (c = args.getNextOption()) ) {
        if( "s".equals( c ) )
          params.setProperty( "study", args.getArgument() );
        else if( "H".equals( c ) )
          params.setProperty( "hostid", args.getArgument() );
        else if( "f".equals( c ) )
          params.setProperty( "forced", "true" );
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
    String hostid = cmdParams.getProperty("hostid");
    boolean forced = "true".equals( cmdParams.getProperty("forced") );

    if( null == study || null == hostid ) {
      Helper.ERRORLOG( "SetStudyAttribute", "Missing arguments: [" + study + "/" + hostid + "/" + forced + "]" );
      return -1;
    }


    try {
      StudyAttributes s = new StudyAttributes( study, hostid, jobContext );
      // checkAgain means the attributes must be written. With forced, they are always written
      // after the flag file is removed. Otherwise they are written only when checkAttributes
      // returns false, so a passing check returns 0 with no write.
      boolean checkAgain = forced;

      if( ! forced ) {
        checkAgain = ! s.checkAttributes(); 
      } else {
        // forced sync => remove flag file
        s.removeFlagFile();
      }

      if( ! checkAgain )
        return 0;


      // => set attrs
      return s.setAttributes( true, false ) == StudyAttributes.CheckResult.OK ? 0 : 1;

    } catch( IMException ie ) {
      Helper.ERRORLOG( "SetStudyAttribute", "Exception while chcking/setting study attributes [" + study + "/" + hostid + "/" + forced + "] " +
        Helper.throwable2String(ie) );
      return 1;
    }
  }

  protected String getDisplayName( Properties params ) {
    return  "Synchronizes study attributes to peer";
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
    // The claimed resource is built from hostid alone: hostid p1 gives System.NET.Devices:p1.HTTP.
    items.add( "System.NET.Devices:" + params.getProperty("hostid") + ".HTTP" );
    return items;
  }

}
