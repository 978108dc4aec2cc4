package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;

/**
 * The studies relevant to a study (see PriorToolbox.getPriorResult): the rows of the study
 * table that its table parameters select.
 */
public class RelevantResult extends SQLResult {

    public RelevantResult(FieldManager fieldManager, TableParams tableParams) {
        super(fieldManager, tableParams, null);
    }
}
