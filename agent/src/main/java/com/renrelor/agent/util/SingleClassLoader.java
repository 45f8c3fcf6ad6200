package com.renrelor.agent.util;

/**
 * Named by CacheService, which nothing implements; it has no members of its own.
 */
public class SingleClassLoader {
}
