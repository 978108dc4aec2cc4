/*
 * Library example: lists the rows of an archive query (mellevex.imtables.ArchivesResult) with the
 * settings of conf/im.env, or of the file named by IM_ENV.
 *
 *   java -cp 'target/classes:target/lib/*' examples/ListArchives.java [MODE] [FIELD=filter ...]
 *
 * MODE is QR_ARCHIVES (default), EP_ARCHIVES or AUTORETRIEVES; a filter is in the filter language
 * of mellevex.types.IMType, e.g. PAID='P*' or SYUI='1.2.3.1;1.2.3.2'.
 */
import mellevex.imtables.ArchivesFieldManager;
import mellevex.imtables.ArchivesResult;
import mellevex.tables.TableParams;

public class ListArchives {
  public static void main(String[] args) {
    String[] fields = { "SYUI", "ACCN", "PAID", "DATE", "PANM", "RSRC" };
    TableParams params = new TableParams();
    params.setDefaultFields(fields);
    params.setDefaultSort(new String[] { "d_DATE", "a_SYUI" });
    String mode = "QR_ARCHIVES";
    for (String arg : args) {
      int eq = arg.indexOf('=');
      if (eq < 0)
        mode = arg;
      else
        params.getFilters().setProperty(arg.substring(0, eq), arg.substring(eq + 1));
    }
    ArchivesResult result = new ArchivesResult(new ArchivesFieldManager(ArchivesFieldManager.MODE.valueOf(mode),
        ArchivesFieldManager.ISSUER.LOCAL), params, null, true);
    System.out.println(String.join("\t", fields));
    while (result.next()) {
      StringBuilder row = new StringBuilder();
      for (String field : fields)
        row.append(row.length() > 0 ? "\t" : "").append(result.getValue(field));
      System.out.println(row);
    }
    System.out.println(result.isComplete() ? "(complete)" : "(incomplete: a source holds more rows than its limit)");
    result.close();
  }
}
