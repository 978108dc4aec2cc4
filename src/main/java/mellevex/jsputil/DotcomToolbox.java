package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Spreading this device's files over the dotcom network.
 */
public class DotcomToolbox {
  /**
   * Queues the upload of the file to each neighbour device (parent and children) of the dotcom
   * hierarchy: one "dotcom.Upload -f FILE -H DEVICE" job a device, appended to the task queue file
   * named by the setting TASK_QUEUE. Nothing is queued without a hierarchy.
   */
  public static void proliferateFile(String fileName) {
    DotcomConfig config = DotcomConfig.getConfig();
    if (config == null || config.getSelfId() == null)
      return;
    String queue = IMEnvBase.getEnv("TASK_QUEUE");
    if (queue == null) {
      Helper.ERRORLOG("DotcomToolbox.proliferateFile", "No TASK_QUEUE: " + fileName + " is not uploaded");
      return;
    }
    File queueFile = new File(queue);
    synchronized (DotcomToolbox.class) {
      if (queueFile.getParentFile() != null)
        queueFile.getParentFile().mkdirs();
      try (PrintWriter wr = new PrintWriter(new FileWriter(queueFile, true))) {
        for (String device : config.getNeighbours())
          wr.println("dotcom.Upload -f " + fileName + " -H " + device);
      } catch (IOException e) {
        Helper.ERRORLOG("DotcomToolbox.proliferateFile", queue + ": " + e);
      }
    }
  }
}
