/*
 * Builds a Hibernate session factory over in-memory H2, creating the schema from Person, then
 * starts Jetty 9 on args[0] with this servlet on /orm. Each GET opens a session and runs one
 * transaction through the listed Session calls on two new people. It deletes both, commits, and
 * answers with how many people the criteria query listed. main must set the factory before any
 * request arrives, because doGet reads it.
 */
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Jetty 9 with a servlet that saves, persists, updates, saves or updates, refreshes, gets, loads, lists and deletes
 * Person entities through Hibernate 3.6 on H2.
 */
public class HibernateMain extends HttpServlet {

    /**
     * Shared by every request; set once in main before the server starts.
     */
    private static SessionFactory sessionFactory;

    public static void main(String[] args) throws Exception {
        sessionFactory = new Configuration().setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:orm;DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.hbm2ddl.auto", "create").addAnnotatedClass(Person.class).buildSessionFactory();
        Server server = new Server(Integer.parseInt(args[0]));
        new ServletContextHandler(server, "/").addServlet(new ServletHolder(new HibernateMain()), "/orm");
        server.start();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        Person ann = new Person();
        ann.name = "ann";
        session.save(ann);
        Person bob = new Person();
        bob.name = "bob";
        session.persist(bob);
        ann.name = "anne";
        session.update(ann);
        session.saveOrUpdate(bob);
        // Writes the pending insert and rename to the database so refresh reloads ann with the
        // updated name.
        session.flush();
        session.refresh(ann);
        session.get(Person.class, ann.id);
        session.load(Person.class, bob.id);
        // Listed before the deletes, so one request on an empty table answers 2.
        List<?> people = session.createCriteria(Person.class).list();
        session.delete(ann);
        session.delete(bob);
        session.getTransaction().commit();
        session.close();
        response.getWriter().print(people.size());
    }
}
