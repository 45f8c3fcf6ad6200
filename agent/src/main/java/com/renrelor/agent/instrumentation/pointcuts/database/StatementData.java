/*
 * Exposes a JDBC Statement, its SQL text, and a parsed statement built from a connection and
 * duration.
 */
package com.renrelor.agent.instrumentation.pointcuts.database;

import com.renrelor.agent.database.ParsedDatabaseStatement;

import java.sql.Statement;

public interface StatementData {
    Statement getStatement();

    String getSql();

    ParsedDatabaseStatement getParsedStatement(Object connection, long duration);
}
