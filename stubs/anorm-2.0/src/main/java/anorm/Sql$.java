package anorm;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Sql object of the anorm line with a public as(ResultSetParser, ResultSet), which
 * is not served; instrumentation/anorm-2.0 weaves its as.
 */
public final class Sql$ {

    public static final Sql$ MODULE$ = new Sql$();

    private Sql$() {
    }

    /**
     * Reads every row of the result set and parses them.
     */
    public <T> T as(ResultSetParser<T> parser, ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.put(meta.getColumnLabel(i), rs.getObject(i));
            }
            rows.add(row);
        }
        return parser.apply(rows);
    }
}
