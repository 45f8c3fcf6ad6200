/*
 * On each request, resets an in-memory H2 table to two names and queries them in name order. The
 * ResultSet goes to Sql$.as together with a function that joins each row's NAME column with
 * commas. The result, "ann,bob", is written as the response, and SQL failures become IOException.
 */
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Parses a query's rows through the public Sql$.as of the anorm stand-in.
 */
public class Anorm20Servlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after the connection closes, so the table
        // lasts between requests and the delete keeps it at two rows.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:anorm;DB_CLOSE_DELAY=-1")) {
            connection.createStatement().execute("create table if not exists people(name varchar(20)); delete from people;"
                    + " insert into people values ('ann'), ('bob')");
            String names = anorm.Sql$.MODULE$.as(rows -> rows.stream().map(row -> (String) row.get("NAME")).collect(Collectors.joining(",")),
                    connection.createStatement().executeQuery("select name from people order by name"));
            response.getWriter().print(names);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
