package mellevex.types.enumeration;

import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.IMFieldManager;
import mellevex.types.IMType;

import java.util.ArrayList;
import java.util.List;

/**
 * Type of the field RSRC, the source (archive) of a row.
 */
public class IMTypeRSRC extends IMType {

    public IMTypeRSRC() {
    }

    /**
     * The archive sources, the entries of RSRC.lst in file order: a device id (a dotcom server),
     * "@" + id (its old-style archive) or Q/R device + "@" + id.
     */
    public String[] enumValues(IMFieldManager fieldManager) {
        ConfigFileResult list = new ConfigFileResult("RSRC", "RSRC.lst", null, true, false);
        List<String> sources = new ArrayList<String>();
        while (list.next()) {
            sources.add(list.getValue("RSRC"));
        }
        return sources.toArray(new String[0]);
    }
}
