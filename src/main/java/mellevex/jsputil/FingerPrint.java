package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * The fingerprint of a study: one entry for each of the study's objects in the object table
 * (setting OBJECTTBL), so that any change of the objects changes it.
 * Its text has one entry a line, each field ended by ';', so that it also reads back
 * from its lines joined without newlines.
 */
public class FingerPrint implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Fields of an entry: object UID, object type, modified (Y/N), date, time. */
	private static final int FIELDS = 5;

	private final List<String[]> m_entries = new ArrayList<String[]>();

	/**
	 * Reads the fingerprint of the study from its objects in the database.
	 * @param studyUID The UID of the study
	 * @return The fingerprint, without entries when the study has no objects
	 */
	public static FingerPrint getCurrentFingerprint(String studyUID) throws SQLException
	{
		FingerPrint fp = new FingerPrint();
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select OBJIUID, OBJTYPE, MODIFIED, MODDATE, MODTIME from "
				+ IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? order by OBJIUID");
		try {
			ps.setString(1, studyUID);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				fp.add(rs.getString(1), rs.getString(2), "Y".equals(rs.getString(3)), rs.getString(4), rs.getString(5));
		} finally {
			ps.close();
		}
		return fp;
	}

	/**
	 * Reads a fingerprint from its text, with or without the newlines between the entries.
	 * @throws IOException when the text is not a fingerprint
	 */
	public static FingerPrint readFrom(Reader in) throws IOException
	{
		StringWriter text = new StringWriter();
		in.transferTo(text);
		String[] fields = text.toString().replaceAll("[\r\n]", "").split(";", -1);
		if (fields.length % FIELDS != 1 || !fields[fields.length - 1].isEmpty())
			throw new IOException("Not a fingerprint: " + text);

		FingerPrint fp = new FingerPrint();
		for (int i = 0; i + FIELDS < fields.length; i += FIELDS)
			fp.add(fields[i], fields[i + 1], "Y".equals(fields[i + 2]), fields[i + 3], fields[i + 4]);
		return fp;
	}

	/**
	 * Adds an entry.
	 * @param uid The object UID
	 * @param type The object type
	 * @param modified Whether the object was changed after it was stored
	 * @param date Date of the last change (yyyyMMdd)
	 * @param time Time of the last change (HHmmss)
	 */
	public void add(String uid, String type, boolean modified, String date, String time)
	{
		m_entries.add(new String[] { text(uid), text(type), modified ? "Y" : "N", text(date), text(time) });
	}

	private static String text(String value)
	{
		return value == null ? "" : value;
	}

	/** Writes the text of the fingerprint, one entry a line. */
	public void writeTo(Writer out) throws IOException
	{
		for (String[] entry : m_entries) {
			for (String field : entry) {
				out.write(field);
				out.write(';');
			}
			out.write('\n');
		}
	}

	/** The ETag of the fingerprint: the MD5 digest of its text in hex. */
	public String toETag() throws NoSuchAlgorithmException, IOException
	{
		StringWriter text = new StringWriter();
		writeTo(text);
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
		return HexFormat.of().formatHex(digest);
	}
}
