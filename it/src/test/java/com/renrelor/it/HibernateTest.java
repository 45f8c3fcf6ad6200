/*
 * Runs HibernateMain with the agent, configured from the shipped renrelor.yml's transformer
 * settings plus a hibernate entry. It makes one request to /orm, then checks for per-operation ORM
 * metrics for Person and for a HibernateStatistics metric.
 */
package com.renrelor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

public class HibernateTest {

    @Test
    public void sessionOperationsAreTracedAndTheSwitchedOnStatisticsSampled() throws Exception {
        // The shipped file's class_transformer section, with the hibernate group switched on in it.
        String shipped = Files.readString(Path.of(System.getProperty("agent.jar")).resolveSibling("renrelor.yml"));
        // Searching for the newline-prefixed key matches it only at the start of a line, and
        // substring keeps everything from there to the end of the file. The appended
        // two-space-indented entry therefore nests under the last section so taken. If the key is
        // absent, indexOf gives -1 and substring throws.
        String classTransformer = shipped.substring(shipped.indexOf("\nclass_transformer:")) + "\n  hibernate: {enabled: true}";
        try (AgentRun run = new AgentRun("hibernate", classTransformer)
                .start("hibernate", "hibernate", "HibernateMain", true)) {
            assertEquals("2", new String(run.get("/orm").getInputStream().readAllBytes()));
            run.waitForCount("ORM/Hibernate/Person/list", 1);
            // These are only checked once the list metric has arrived, and each needs a count
            // above zero rather than an exact one.
            for (String operation : List.of("save", "persist", "update", "saveOrUpdate", "refresh", "get", "load", "delete")) {
                assertTrue(operation, run.count("ORM/Hibernate/Person/" + operation) > 0);
            }
            run.waitFor("the statistics", () -> run.count("HibernateStatistics/entityInsert") > 0);
        }
    }
}
