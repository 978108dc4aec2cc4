package mellevex.taskd;

import java.util.Properties;

/**
 * A script whose queued jobs may collapse: of the jobs with equal duplicate ids only one runs,
 * the others are marked FINISHED.
 */
public interface Collapsible {
  /** The job's duplicate id, or null when the job never collapses. */
  TaskDuplicate getDuplicateID(Properties params);
}
