/*
 * Starts the Spring Boot application; the @Import adds DatabaseUpgradeInitializable as a bean, in
 * addition to what component scanning from this package finds.
 */
package com.lc.ibps.base;

import com.lc.ibps.base.db.bootstrap.DatabaseUpgradeInitializable;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * <pre>
 * 描述：启动类，启动时执行数据库升级
 * </pre>
 */
@SpringBootApplication
@Import(DatabaseUpgradeInitializable.class)
public class BackendApplication {

    public static void main(String[] args) {
        SpringApplication.run(BackendApplication.class, args);
    }
}
