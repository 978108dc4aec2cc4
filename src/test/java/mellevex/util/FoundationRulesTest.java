package mellevex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.exception.IMException;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FoundationRulesTest {
  @TempDir
  Path dir;

  @AfterEach
  void clearSettings() {
    System.clearProperty("DATA");
    System.clearProperty("REFCOUNT_VAR");
  }

  private static String options(GetOpt opt) {
    StringBuilder sb = new StringBuilder();
    for (String c; (c = opt.getNextOption()) != null;)
      sb.append(c).append(opt.getArgument() == null ? "" : "=" + opt.getArgument()).append(' ');
    return sb.toString().trim();
  }

  @Test
  void getOptFollowsPosixRules() {
    GetOpt opt = new GetOpt(new String[] { "-cu", "-s", "1.2.3", "-Hpeer", "a.txt", "-x" }, "cs:H:u");
    assertEquals("c u s=1.2.3 H=peer", options(opt));
    assertEquals(0, opt.getError());
    assertEquals("a.txt", opt.getNextParameter());
    assertEquals("-x", opt.getNextParameter());
    assertNull(opt.getNextParameter());

    GetOpt bad = new GetOpt(new String[] { "-z", "-s" }, "s:");
    assertEquals("? ?", options(bad));
    assertEquals(2, bad.getError());
  }

  private StoreState study(String content) throws Exception {
    System.setProperty("DATA", dir.toString());
    Files.createDirectories(dir.resolve("1.2.3"));
    Files.writeString(dir.resolve("1.2.3/storestate.rec"), content);
    StoreState state = new StoreState("1.2.3");
    state.load();
    return state;
  }

  @Test
  void storeStateModifiesUnderItsLock() throws Exception {
    StoreState state = study("StudyOwner=\"no\"\nOwnerDevice=\"peerA\"\nStagedDevices=\"NULL\"\n");
    assertEquals(0, state.getDotcomDevices().length);
    state.backup();
    assertTrue(state.lock());
    assertFalse(new StoreState("1.2.3").lock());
    state.modify(new Vector<String>(Arrays.asList("--setstaged", "peerA", "--owner", "yes")));
    state.unlock();

    StoreState read = new StoreState("1.2.3");
    read.load();
    assertEquals("yes", read.getAttribute("StudyOwner"));
    assertEquals("peerA", read.getAttribute("StagedDevices"));
    assertEquals("NULL", read.getOwnerDevice());

    read.restore();
    assertEquals("peerA", read.getOwnerDevice());

    read.setMode(1);
    assertTrue(read.lock());
    assertThrows(IMException.class, () -> read.modify(new Vector<String>(Arrays.asList("--owner", "no"))));
    read.unlock();
    read.modify(new Vector<String>(Arrays.asList("--owner", "no")));
    assertFalse(new File(dir.toFile(), "1.2.3/storestate.rec.lock").exists());
    assertThrows(IMException.class, () -> new StoreState("4.5.6").load());
  }

  @Test
  void removeReferenceDropsOnlyTheHoldersReferences() throws Exception {
    System.setProperty("REFCOUNT_VAR", dir.toString());
    Path refs = Files.createDirectories(dir.resolve("STUDYDIR/" + DirHash.getHashed("1.2.3")));
    Files.writeString(refs.resolve("a"), "REFERRER=\"child_peerA\"\n");
    Files.writeString(refs.resolve("b"), "REFERRER=\"child_peerB\"\n");
    ReferenceCounter.removeReference("STUDYDIR", "1.2.3", "child_peerA");
    assertArrayEquals(new String[] { "b" }, refs.toFile().list());
  }

  @Test
  void runCommandExTakesQuotedPatterns() throws Exception {
    Path file = Files.writeString(dir.resolve("ref"), "REFERRER=\"forward_peer A\"\n");
    String[] grep = { "grep", "-e", "\"^REFERRER=\\\"forward_peer A\\\"\"", file.toString() };
    assertEquals(0, Helper.runCommandEx(grep, null).getExitCode());
    grep[2] = "\"^REFERRER=\\\"autoforward\\\"\"";
    assertEquals(1, Helper.runCommandEx(grep, null).getExitCode());
    RunCommandResult missing = Helper.runCommandEx(new String[] { "grep", "x", dir + "/none" }, null);
    assertEquals(2, missing.getExitCode());
    assertTrue(missing.getError().contains("none"));
  }
}
