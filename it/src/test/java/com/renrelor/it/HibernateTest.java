package com.renrelor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class HibernateTest {

    @Test
    public void sessionOperationsAreTracedAndTheSwitchedOnStatisticsSampled() throws Exception {
        try (AgentRun run = new AgentRun("hibernate", "class_transformer: {hibernate: {enabled: true}}")
                .start("hibernate", "hibernate", "HibernateMain", true)) {
            assertEquals("2", new String(run.get("/orm").getInputStream().readAllBytes()));
            run.waitForCount("ORM/Hibernate/Person/list", 1);
            for (String operation : List.of("save", "persist", "update", "saveOrUpdate", "refresh", "get", "load", "delete")) {
                assertTrue(operation, run.count("ORM/Hibernate/Person/" + operation) > 0);
            }
            run.waitFor("the statistics", () -> run.count("HibernateStatistics/entityInsert") > 0);
        }
    }
}
