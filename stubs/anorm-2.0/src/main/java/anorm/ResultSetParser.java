package anorm;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the parser type of the anorm line whose Sql$ has a public as(ResultSetParser,
 * ResultSet), which is not served: a parser of a result's rows, each a map of column label to value.
 */
public interface ResultSetParser<T> {

    T apply(List<Map<String, Object>> rows);
}
