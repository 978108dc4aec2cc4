package mellevex.imtables;

import mellevex.types.IMType;

/**
 * Field manager of a study table whose fields are listed in a fields table; filters are matched
 * by the type of the field.
 */
public class IMFieldManager extends IMBaseFieldManager {

    /** The types table is not read: a field's type is named by its field id (see IMType). */
    public IMFieldManager(String fieldsTable, String typesTable, String studyTable) {
        super(fieldsTable, studyTable);
    }

    /** Whether the value of the field matches the filter (filter language of IMType). */
    public boolean isMatching(String field, String filter, String value, boolean caseInsensitive) {
        return IMType.getTypeForColid(field).isMatching(filter, value, caseInsensitive);
    }
}
