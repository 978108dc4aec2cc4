package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DrWatson;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The task daemon: runs the jobs of a queue file, one a line: {@code <script class> <arguments>}.
 * <pre>java -cp 'target/classes:target/lib/*' mellevex.taskd.Taskd [queue file]</pre>
 * The queue defaults to setting TASK_QUEUE; TASKD_THREADS jobs run at once, TASK_TIMEOUT
 * (seconds) is handed to the scripts, a failed job is retried TASK_RETRIES times. At the end it
 * prints the job list; the exit code is 0 when every job finished, else 1.
 */
public class Taskd {
  static final String FINISHED = "FINISHED";
  static final String FAILED = "FAILED";

  /** A job: one line of the queue. */
  private static class Job {
    String m_line;
    int m_no;
    IMNetScript m_script;
    Properties m_params = new Properties();
    /** null while waiting to run. */
    volatile String m_status;
  }

  private final Set<String> m_held = new HashSet<String>();
  private final int m_timeout = getInt("TASK_TIMEOUT", 300);
  private final int m_retries = getInt("TASK_RETRIES", 3);

  public static void main(String[] args) {
    System.exit(run(args.length > 0 ? args[0] : IMEnvBase.getEnv("TASK_QUEUE"), System.out));
  }

  /** Runs the jobs of the queue file and prints the job list to out; returns the exit code. */
  public static int run(String queueFile, PrintStream out) {
    try {
      return new Taskd().runJobs(Files.readAllLines(Paths.get(queueFile)), out);
    } catch (IOException e) {
      Helper.ERRORLOG("Taskd", "Cannot read queue " + queueFile + ": " + e);
      return 1;
    }
  }

  private int runJobs(List<String> lines, PrintStream out) {
    List<Job> jobs = new ArrayList<Job>();
    Map<TaskDuplicate, Job> kept = new HashMap<TaskDuplicate, Job>();
    for (String line : lines) {
      if (line.trim().isEmpty() || line.trim().startsWith("#"))
        continue;
      Job job = prepare(line.trim(), jobs.size() + 1);
      jobs.add(job);
      if (job.m_status != null || !(job.m_script instanceof Collapsible))
        continue;
      TaskDuplicate dup = ((Collapsible) job.m_script).getDuplicateID(job.m_params);
      Job other = dup == null ? null : kept.get(dup);
      if (other == null) {
        if (dup != null)
          kept.put(dup, job);
        continue;
      }
      // the one with the higher priority runs, the first queued when equal
      Job loser = dup.getPriority() > ((Collapsible) other.m_script).getDuplicateID(other.m_params).getPriority() ? other : job;
      if (loser == other)
        kept.put(dup, job);
      loser.m_status = FINISHED;
      loser.m_script.cleanup(loser.m_params);
      Helper.INFOLOG("Taskd: job " + loser.m_no + " collapsed [" + loser.m_line + "]");
    }

    ExecutorService pool = Executors.newFixedThreadPool(getInt("TASKD_THREADS", 4));
    for (Job job : jobs)
      if (job.m_status == null)
        pool.submit(() -> execute(job));
    pool.shutdown();
    try {
      pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    int code = 0;
    for (Job job : jobs) {
      if (!FINISHED.equals(job.m_status))
        code = 1;
      out.println(printLine(job));
    }
    return code;
  }

  /** A job of the line: its script made and its arguments parsed; FAILED when either fails. */
  private Job prepare(String line, int no) {
    Job job = new Job();
    job.m_line = line;
    job.m_no = no;
    String[] words = line.split("\\s+");
    try {
      job.m_script = (IMNetScript) Class.forName(words[0]).getDeclaredConstructor().newInstance();
      if (!job.m_script.parseArguments(Arrays.copyOfRange(words, 1, words.length), job.m_params)) {
        Helper.ERRORLOG("Taskd", "Bad arguments of job " + no + " [" + line + "]");
        job.m_status = FAILED;
      }
    } catch (Throwable t) {
      Helper.ERRORLOG("Taskd", "Bad job " + no + " [" + line + "]: " + t);
      job.m_status = FAILED;
    }
    return job;
  }

  /** Runs the job holding its resources, retrying as the settings say, then cleans up. */
  private void execute(Job job) {
    IMNetScript script = job.m_script;
    List<String> resources = Collections.emptyList();
    try {
      resources = script.getResources(job.m_params);
      acquire(resources);
      IMScriptContext context = new IMScriptContext(ProcessHandle.current().pid() + "." + job.m_no, "System");
      for (int attempt = 1; job.m_status == null; attempt++) {
        int result;
        try {
          result = script.runCommand(job.m_params, m_timeout, context);
        } catch (Throwable t) {
          Helper.ERRORLOG("Taskd", "Job " + job.m_no + " threw " + Helper.throwable2String(t));
          result = 1;
        }
        boolean last = result < 0 || (result > 0 && attempt > m_retries);
        DrWatson watson = script.getWatsonMessage(job.m_params, attempt, last ? -1 : result);
        if (watson != null)
          Helper.ERRORLOG("Taskd", "DrWatson: " + watson);
        if (result == 0)
          job.m_status = FINISHED;
        else if (last)
          job.m_status = FAILED;
        else
          Helper.INFOLOG("Taskd: job " + job.m_no + " failed (" + result + "), retry #" + attempt);
      }
    } catch (Throwable t) {
      Helper.ERRORLOG("Taskd", "Job " + job.m_no + " failed: " + Helper.throwable2String(t));
      job.m_status = FAILED;
    } finally {
      release(resources);
      try {
        script.cleanup(job.m_params);
      } catch (Throwable t) {
        Helper.ERRORLOG("Taskd", "Cleanup of job " + job.m_no + " failed: " + t);
      }
    }
  }

  private synchronized void acquire(List<String> resources) throws InterruptedException {
    while (!Collections.disjoint(m_held, resources))
      wait();
    m_held.addAll(resources);
  }

  private synchronized void release(List<String> resources) {
    m_held.removeAll(resources);
    notifyAll();
  }

  /** status, display name, study, peer and description, tab separated. */
  private static String printLine(Job job) {
    if (job.m_script == null)
      return job.m_status + "\t" + job.m_line.split("\\s+")[0] + "\t-\t-\t" + job.m_line;
    String[] cols = new String[4];
    try {
      cols[0] = job.m_script.getDisplayName(job.m_params);
      cols[1] = job.m_script.getProperty("1PST", job.m_params);
      cols[2] = job.m_script.getProperty("1PPE", job.m_params);
      cols[3] = job.m_script.toPrintString(job.m_params);
    } catch (Throwable t) {
      cols[3] = job.m_line;
    }
    StringBuilder sb = new StringBuilder(job.m_status);
    for (String col : cols)
      sb.append('\t').append(col == null ? "-" : col);
    return sb.toString();
  }

  private static int getInt(String name, int def) {
    try {
      return Integer.parseInt(IMEnvBase.getEnv(name).trim());
    } catch (RuntimeException e) {
      return def;
    }
  }
}
