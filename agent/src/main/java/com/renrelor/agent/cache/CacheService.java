package com.renrelor.agent.cache;

import com.renrelor.agent.service.Service;
import com.renrelor.agent.util.FieldCache;
import com.renrelor.agent.util.MethodCache;
import com.renrelor.agent.util.SingleClassLoader;

/**
 * An interface describing a service responsible for creating and managing SingleClassLoader, field and method caches
 */
public interface CacheService extends Service {
    
    /**
     * Retrieves a SingleClassLoader instance based on a class name
     * @param className - the name of the class for which to retrieve the SingleClassLoader 
     * @return a SingleClassLoader for the given className 
     */
    SingleClassLoader getSingleClassLoader(String className);

    /**
     * Retrieves a FieldCache for the given class and field names, passed in the internal form the
     * parameter names call for.
     */
    FieldCache getFieldCache(String internalClassName, String internalFieldName);

    /**
     * Retrieves a MethodCache keyed by owner, method name and arguments string.
     */
    MethodCache getMethodCache(String owner, String name, String arguments);

}
