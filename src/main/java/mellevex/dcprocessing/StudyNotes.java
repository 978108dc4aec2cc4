package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The notes that users wrote on studies (table Dcnotes).
 */
public class StudyNotes {

    /** The texts of the study's notes. */
    public static List<String> getNotes(String studyUid) throws SQLException {
        List<String> notes = new ArrayList<String>();
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT NOTE FROM Dcnotes WHERE STYIUID = ?")) {
            ps.setString(1, studyUid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    notes.add(rs.getString(1));
            }
        }
        return notes;
    }
}
