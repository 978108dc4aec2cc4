package mellevex.imtables;

/**
 * Field value provider for user extensions.
 *
 */
public interface FieldValueProvider {
    /** Provide field
     * @param field Field ID as defined by field manager 
     * @return Value of field or null if field is outside provider scope
     */
    public String getValue(String field);
}
