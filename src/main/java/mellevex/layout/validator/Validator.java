package mellevex.layout.validator;

import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * Checks a layout's inputs before the page is sent: the mandatory inputs are handed to the page's
 * script (addMandatoryField), which refuses to save while one is empty.
 */
public class Validator {
    private final LayoutDataSource m_dataSource;
    private final LayoutRoot m_root;

    private Validator(LayoutDataSource dataSource, LayoutRoot root) {
        m_dataSource = dataSource;
        m_root = root;
    }

    /** A new validator of the layout on the data source, set as the layout's validator. */
    public static Validator getValidator(LayoutDataSource dataSource, LayoutRoot root) {
        Validator v = new Validator(dataSource, root);
        root.setValidator(v);
        return v;
    }

    public LayoutDataSource getDataSource() {
        return m_dataSource;
    }

    /** Collects the mandatory inputs of the layout. */
    public void doPreValidation() {
        m_root.checkMandatory(this);
    }

    /** The form input inputName (shown as uiName) must be filled. */
    public void addMandatory(String inputName, String uiName) {
        m_root.addJSCommand("addMandatoryField('" + Helper.sqlEncode(inputName) + "', '" + Helper.sqlEncode(uiName) + "');");
    }
}
