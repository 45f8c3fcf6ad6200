package com.renrelor.agent.database;

/**
 * Named by StatementData, which nothing implements; it has no members of its own.
 */
public class ParsedDatabaseStatement {
}
