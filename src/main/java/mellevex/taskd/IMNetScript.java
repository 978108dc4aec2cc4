package mellevex.taskd;

import mellevex.util.DrWatson;

import java.util.List;
import java.util.Properties;

/**
 * Base of the task scripts that Taskd runs: a job is one script with its command-line style
 * arguments, parsed into params; most scripts talk to a peer device.
 */
public abstract class IMNetScript {
  /** The peer device the job talks to, null when it runs on this node only. */
  protected abstract String getPeer(Properties params);

  /** Parses the job's arguments into params; false fails the job at once. */
  protected abstract boolean parseArguments(String[] argv, Properties params);

  /** Runs the job: 0 done, &gt;0 failed and to be retried, &lt;0 failed for good. */
  protected abstract int runCommand(Properties params, int timeout, IMScriptContext context);

  /** Name of the job for people. */
  protected abstract String getDisplayName(Properties params);

  /** The resources the job holds while it runs; jobs sharing one never run at once. */
  protected abstract List<String> getResources(Properties params);

  /**
   * A column of the job list: "1PST" the study, "1PPE" the peer (by default getPeer); null when
   * the script leaves the column empty.
   */
  protected String getProperty(String identifier, Properties params) {
    if ("1PPE".equals(identifier))
      return getPeer(params);
    return null;
  }

  /** The job described for the job list; by default its display name. */
  protected String toPrintString(Properties params) {
    return getDisplayName(params);
  }

  /**
   * The report to make after a run (attempt counts from 1; result -1 after the last failed
   * attempt); null when nothing is to be reported, which is the default.
   */
  protected DrWatson getWatsonMessage(Properties params, int attempt, int result) {
    return null;
  }

  /** Called once when the job ends; by default nothing. */
  protected void cleanup(Properties params) {
  }
}
