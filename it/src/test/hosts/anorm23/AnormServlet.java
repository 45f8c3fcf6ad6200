/*
 * Resets the same two-row H2 table on each request. Builds the query with anorm's SQL and runs it
 * through SqlQuery.as. The parser reads column 1 as a string for every row, and the resulting list
 * is written joined by commas.
 */
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import anorm.Column$;
import anorm.SqlParser$;

/**
 * Parses a query's rows with anorm 2.3, through SqlQuery.as, which reaches Sql$.anorm$Sql$$as.
 */
public class AnormServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:anorm;DB_CLOSE_DELAY=-1")) {
            connection.createStatement().execute("create table if not exists people(name varchar(20)); delete from people;"
                    + " insert into people values ('ann'), ('bob')");
            // $times is the Java name of the parser's * operator, which repeats the column parser
            // over every row into a List, here ann then bob.
            scala.collection.immutable.List<String> names = anorm.package$.MODULE$.SQL("select name from people order by name")
                    .as(SqlParser$.MODULE$.str(1, Column$.MODULE$.columnToString()).$times(), connection);
            response.getWriter().print(names.mkString(","));
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
