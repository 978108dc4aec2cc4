package mellevex.tables;

/**
 * Maps the 4-letter field ids of a result to the columns of its database table.
 */
public interface FieldManager {
    /** The column behind the field id, or null when the field has no column. */
    String getDBField(String fieldId);

    /** The table that the fields live in. */
    String getTable();
}
