/*
 * Shared setup for layout tests. Each test gets a fresh temporary environment, a user "doc" whose
 * record grants right R, and study 1.1 of patient P1. The test also gets a session "ims" whose
 * output is collected in "out" and whose request always carries a Host header. Helpers write
 * files, run parameterized SQL, insert P1 studies and parse layouts wrapped in a root areagroup
 * "Root".
 */
package mellevex.layout;

import mellevex.TestEnv;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.TestRequest;

import java.io.*;
import java.nio.file.*;
import java.sql.PreparedStatement;
import java.util.*;
import javax.servlet.http.HttpServletRequest;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Settings, a database with study 1.1, user "doc" (right R) and its session with a request. */
@ExtendWith(TestEnv.class)
public abstract class LayoutTestBase {
    /**
     * Numbers the layout files across all calls. It is static and never reset, so names never
     * repeat within a run.
     */
    private static int s_n = 0;
    @TempDir
    protected Path dir;
    protected final StringWriter out = new StringWriter();
    protected IMSession ims;

    @BeforeEach
    void setUpLayout() throws Exception {
        // USERS_DATA is the temporary directory, so the user "doc" lives in dir/doc. UIDs
        // beginning with 1.2.999. count as orders.
        TestEnv.setUp(dir, "USERS_DATA", dir.toString(), "ORDER_UID_PREFIX", "1.2.999.");
        Files.createDirectories(dir.resolve("doc"));
        file("doc/user.rec", "RIGHTS=\"R\"\nModality\\Default\\ThumbSize=\"128\"\n");
        // Arguments in the order study() binds them: UID, date, modality, body part, report
        // status, key images and attachment count.
        study("1.1", "20230101", "CT", "HEAD", "0", "0", 0);
        ims = new IMSession("doc", "Doc", request());
        ims.out = new PrintWriter(out, true);
    }

    /** A request from host srv:8080 with the parameters and "H:" headers. */
    protected static HttpServletRequest request(String... kv) {
        // The Host header comes first and the caller's pairs follow, e.g. request("cSize",
        // "256x256") gives ["H:Host", "srv:8080", "cSize", "256x256"].
        List<String> all = new ArrayList<>(List.of("H:Host", "srv:8080"));
        all.addAll(List.of(kv));
        return TestRequest.make(null, all.toArray(new String[0]));
    }

    /** The session's request is now one with the parameters and "H:" headers. */
    protected void setRequest(String... kv) {
        ims.request = request(kv);
        // imRequest is rebuilt from the new request so both views of the request agree.
        ims.imRequest = new IMRequest(ims.request);
    }

    protected Path file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    protected void sql(String sql, Object... args) throws Exception {
        // Only the statement is closed here. The connection from IMEnv.getDB stays open for later
        // calls.
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
            // JDBC parameters count from 1.
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    /** A study of patient P1. */
    protected void study(Object... v) throws Exception {
        // The seven arguments fill the placeholders in order, and PATIENTID is always P1.
        sql("INSERT INTO Dcstudy (STYIUID, STUDYDATE, MODALITY, BODYPART, REPORTSTATUS, KEYIMAGES, ATTACHMENTCOUNT, PATIENTID)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, 'P1')", v);
    }

    protected LayoutRoot layout(String type, String... lines) throws Exception {
        // The lines are placed inside a root areagroup "Root". The text has no closing </layout>,
        // like the text in LayoutRootTest.
        String text = "<?xml version=\"1.0\"?>\n<layout type=\"" + type + "\">\n<areagroup id=\"Root\">\n"
            + String.join("\n", lines) + "\n</areagroup>\n";
        // The post-increment gives l0.xml, l1.xml and so on.
        return LayoutRoot.parseFile(file("l" + (s_n++) + ".xml", text).toString(), type);
    }
}
