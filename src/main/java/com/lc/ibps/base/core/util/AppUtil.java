/*
 * Keeps the Spring ApplicationContext in a static field, so code without injection can look up
 * beans and environment properties. Spring sets the field when it creates this component, so the
 * static methods work only after that point.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * <pre>
 * 描述：保存Spring上下文，取Bean与配置
 * </pre>
 */
@Component
public class AppUtil implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // Each new context overwrites the field; starting the application again in the same JVM
        // replaces the earlier context.
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    public static String getProperty(String key, String defaultValue) {
        // Searches every property source of the environment, so command-line arguments such as
        // --db.dbType=... are seen here.
        return context.getEnvironment().getProperty(key, defaultValue);
    }

    public static String getApplicationName() {
        // Returns an empty string when spring.application.name is not set.
        return getProperty("spring.application.name", "");
    }
}
