/*
 * Resolves a pointcut's enabled flag afresh on each isEnabled call by reading the agent's
 * class_transformer config from the config service, so no result is cached here.
 */
package com.renrelor.agent.instrumentation;

import com.renrelor.agent.config.Config;
import com.renrelor.agent.service.ServiceFactory;

import java.util.Map;

/**
 * Whether a pointcut is enabled: the class_transformer section's entry under the pointcut's name
 * wins over the entry under its group's name, and either over the pointcut's default.
 */
public class PointCutConfiguration {

    private final String name;
    private final String groupName;
    private final boolean enabledByDefault;

    public PointCutConfiguration(String name, String groupName, boolean enabledByDefault) {
        this.name = name;
        this.groupName = groupName;
        this.enabledByDefault = enabledByDefault;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        Map<?, ?> classTransformer = ServiceFactory.getConfigService().getAgentConfig().getClassTransformerConfig();
        Boolean enabled = getEnabled(classTransformer, name);
        // The group entry is read only when the name has no enabled value, and a pointcut with a
        // null group goes straight to its default.
        if (enabled == null && groupName != null) {
            enabled = getEnabled(classTransformer, groupName);
        }
        return enabled == null ? enabledByDefault : enabled;
    }

    private static Boolean getEnabled(Map<?, ?> classTransformer, String key) {
        Object section = classTransformer.get(key);
        // A section that is missing or not a map is passed to Config as null, and the second
        // argument is the prefix, for example renrelor.config.class_transformer.Foo for key Foo.
        Object enabled = new Config(section instanceof Map ? (Map<?, ?>) section : null,
                "renrelor.config.class_transformer." + key).getProperty("enabled");
        // Any value is read through toString, so only the text true, in any letter case, gives
        // TRUE, while false, 1 or yes all give FALSE.
        return enabled == null ? null : Boolean.valueOf(enabled.toString());
    }
}
