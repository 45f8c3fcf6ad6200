/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.renrelor.agent.instrumentation.pointcuts.frameworks.spring;

public class SpringWildcardPathPointCut {}
