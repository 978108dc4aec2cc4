package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.LocalizedMessage;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * The base of the macros that edit one text field, named by the property "field" ("FIELD" for a
 * study field, "section.FIELD" for a report field). A text kept as HTML too has the HTML in the
 * field FIELD_HTML and the checksum of the text it was made from in FIELD_CHK.
 * Property "mandatory" (true/false): the field must be filled before saving.
 */
public abstract class TextInputMacro extends Macro {
    protected static final OperatingMode EDITING = OperatingMode.EDITING;

    protected FieldPointer m_field;

    public TextInputMacro(LayoutPart part) {
        super(part);
    }

    public void checkProperties() throws IMException {
        String field = getProperty("field", "");
        int dot = field.indexOf('.');
        if (field.length() == 0 || dot == field.length() - 1)
            throw new IMException("Missing or invalid property field: " + field);
        m_field = dot < 0 ? new FieldPointer(null, field) : new FieldPointer(field.substring(0, dot), field.substring(dot + 1));
    }

    /** The field's value; it does not depend on styleName. */
    protected String getValue(LayoutDataSource dataSrc, String styleName) {
        return dataSrc.getValue(m_field);
    }

    protected String getHTMLValue(LayoutDataSource dataSrc) {
        return dataSrc.getValue(new FieldPointer(m_field.m_ssection, m_field.m_sfieldID + "_HTML"));
    }

    protected String getChecksum(LayoutDataSource dataSrc) {
        return dataSrc.getValue(new FieldPointer(m_field.m_ssection, m_field.m_sfieldID + "_CHK"));
    }

    /** The checksum of a text; white space does not count. */
    protected String createChecksum(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.replaceAll("\\s", "").getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    /** Whether the checksum was made from this text (the HTML belongs to it). */
    protected boolean isEquivalent(String text, String checksum) {
        return checksum != null && createChecksum(text).equals(checksum);
    }

    /** The name of the field shown to the user (message FIELD_&lt;id&gt;), or null when there is none. */
    protected String getFieldUIName(String fieldID) {
        String key = "FIELD_" + fieldID;
        String name = LocalizedMessage.getSimpleMessage(key);
        return name.equals(key) ? null : name;
    }

    protected String getFieldName() {
        String fieldName = getFieldUIName(m_field.m_sfieldID);
        return fieldName != null ? fieldName : m_field.m_sfieldID;
    }

    /** A mandatory editable field is handed to the validator. */
    public void checkMandatory(Validator validator) {
        LayoutDataSource dataSrc = validator.getDataSource();
        if ("true".equals(getProperty("mandatory", "false")) && dataSrc.isEditable(m_field))
            validator.addMandatory(dataSrc.getFormInputName(m_field), getFieldName());
    }
}
