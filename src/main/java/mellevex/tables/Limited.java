package mellevex.tables;

/**
 * A result that returns at most a limit of rows.
 */
public interface Limited {
    /** True when every matching row is in the result. */
    boolean isComplete();

    /** The most rows returned; zero or less means no limit. */
    int getLimit();

    /** True when the limit is applied after the rows are read rather than by the query. */
    boolean isPostLimit();
}
