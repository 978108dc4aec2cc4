package mellevex.layout;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.file.*;
import java.sql.PreparedStatement;
import java.util.*;
import javax.servlet.http.HttpServletRequest;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Settings, a database with study 1.1, user "doc" (right R) and its session with a request. */
public abstract class LayoutTestBase {
    private static int s_n = 0;
    @TempDir
    protected Path dir;
    protected final Map<String, String> params = new HashMap<>(), headers = new HashMap<>(Map.of("Host", "srv:8080"));
    protected final StringWriter out = new StringWriter();
    protected IMSession ims;
    private Map<String, String> m_settings;

    @BeforeEach
    void setUpLayout() throws Exception {
        m_settings = Map.of("DB_URL", "jdbc:h2:mem:layout" + (s_n++)
            + ";MODE=MySQL;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'", "DB_USER", "sa", "DB_PASSWORD", "",
            "STUDYTBL", "Dcstudy", "USERS_DATA", dir.toString(), "ORDER_UID_PREFIX", "1.2.999.");
        m_settings.forEach(System::setProperty);
        Files.createDirectories(dir.resolve("doc"));
        file("doc/user.rec", "RIGHTS=\"R\"\nModality\\Default\\ThumbSize=\"128\"\n");
        study("1.1", "20230101", "CT", "HEAD", "0", "0", 0);
        ims = new IMSession("doc", "Doc", (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> switch (m.getName()) {
                case "getParameter" -> params.get(a[0]);
                case "getHeader" -> headers.get(a[0]);
                case "isSecure" -> false;
                default -> null;
            }));
        ims.out = new PrintWriter(out, true);
    }

    @AfterEach
    void clearSettings() {
        m_settings.keySet().forEach(System::clearProperty);
    }

    protected Path file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    protected void sql(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    /** A study of patient P1. */
    protected void study(Object... v) throws Exception {
        sql("INSERT INTO Dcstudy (STYIUID, STUDYDATE, MODALITY, BODYPART, REPORTSTATUS, KEYIMAGES, ATTACHMENTCOUNT, PATIENTID)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, 'P1')", v);
    }

    protected LayoutRoot layout(String type, String... lines) throws Exception {
        String text = "<?xml version=\"1.0\"?>\n<layout type=\"" + type + "\">\n<areagroup id=\"Root\">\n"
            + String.join("\n", lines) + "\n</areagroup>\n";
        return LayoutRoot.parseFile(file("l" + (s_n++) + ".xml", text).toString(), type);
    }
}
