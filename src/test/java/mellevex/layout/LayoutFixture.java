package mellevex.layout;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

/** A database, users and a session (request parameters and headers in maps) for layout tests. */
public class LayoutFixture implements AutoCloseable {
    private static int s_db = 0;
    private static final String[] SETTINGS = { "DB_URL", "DB_USER", "DB_PASSWORD", "STUDYTBL", "USERS_DATA", "DOCUMENT_ROOT" };
    public final Map<String, String> params = new HashMap<>(), headers = new HashMap<>();
    public final StringWriter out = new StringWriter();
    public final Path dir;
    public final IMSession ims;

    /** rights: the RIGHTS of the session's user "doc", whose ThumbSize profile value is 128. */
    public LayoutFixture(Path dir, String rights) throws Exception {
        this.dir = dir;
        System.setProperty("DB_URL", "jdbc:h2:mem:layout" + (s_db++)
            + ";MODE=MySQL;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
        System.setProperty("DB_USER", "sa");
        System.setProperty("DB_PASSWORD", "");
        System.setProperty("STUDYTBL", "Dcstudy");
        System.setProperty("USERS_DATA", dir.toString());
        System.setProperty("DOCUMENT_ROOT", dir.toString());
        file("doc/user.rec", "RIGHTS=\"" + rights + "\"\nModality\\Default\\ThumbSize=\"128\"\n");
        headers.put("Host", "srv:8080");
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> switch (m.getName()) {
                case "getParameter" -> params.get(a[0]);
                case "getHeader" -> headers.get(a[0]);
                case "isSecure" -> false;
                default -> null;
            });
        ims = new IMSession("doc", "Doc", req);
        ims.out = new PrintWriter(out, true);
    }

    public Path file(String name, String text) throws Exception {
        Path f = dir.resolve(name);
        Files.createDirectories(f.getParent());
        return Files.writeString(f, text);
    }

    public void sql(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    /** A study of patient P1 with date, modality, body part, report state, key images and attachments. */
    public void study(String uid, String date, String mody, String bdyp, String rpst, String kimg, int atno) throws Exception {
        sql("INSERT INTO Dcstudy (STYIUID, PATIENTID, STUDYDATE, MODALITY, BODYPART, REPORTSTATUS, KEYIMAGES, ATTACHMENTCOUNT)"
            + " VALUES (?, 'P1', ?, ?, ?, ?, ?, ?)", uid, date, mody, bdyp, rpst, kimg, atno);
    }

    public void report(String uid, String section, String field, String value) throws Exception {
        sql("INSERT INTO Dcreport (STYIUID, SECTION, FIELD, VAL) VALUES (?, ?, ?, ?)", uid, section, field, value);
    }

    /** A layout file of the type with the root group's lines. */
    public LayoutRoot layout(String type, String... lines) throws Exception {
        String text = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<layout type=\"" + type + "\">\n<areagroup id=\""
            + Character.toUpperCase(type.charAt(0)) + type.substring(1) + "Root\">\n  " + String.join("\n  ", lines)
            + "\n</areagroup>\n";
        return LayoutRoot.parseFile(file("l" + (s_db++) + ".xml", text).toString(), type);
    }

    public void close() {
        for (String s : SETTINGS)
            System.clearProperty(s);
    }
}
