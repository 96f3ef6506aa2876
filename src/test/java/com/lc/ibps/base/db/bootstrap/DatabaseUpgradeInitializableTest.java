/*
 * Each test builds its own MariaDB databases, runs the whole application through
 * SpringApplication.run, and judges the upgrade only by what is left in the database. It checks
 * rows in the tables the upgrade files fill, rows in db_upgrade_record, and the tables listed in
 * information_schema. Repeat starts against the same database check that nothing runs twice, and
 * the tenant tests turn on tenant mode through command-line settings.
 */
package com.lc.ibps.base.db.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.spi.ToolProvider;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.lc.ibps.base.BackendApplication;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.FileUtil;

/**
 * Starts the program on MariaDB at localhost, in databases of the tests' own, with the upgrade
 * files of src/test/resources/sql/upgrade/mysql (four good ones and broken.sql).
 */
class DatabaseUpgradeInitializableTest {

    private static final String URL = "jdbc:mariadb://localhost:3306/";
    private static final String RECORD_TABLE = "sql/upgrade/record-table.sql";

    /**
     * An empty database name connects to the server itself; the helpers use this to create and
     * drop databases and to query information_schema.
     */
    private static JdbcTemplate jdbc(String database) {
        return new JdbcTemplate(new DriverManagerDataSource(URL + database, "root", ""));
    }

    private static JdbcTemplate createDatabase(String database, String... tableFiles) {
        // Dropping first gives each run a fresh database, even after an earlier run failed.
        jdbc("").execute("drop database if exists " + database);
        jdbc("").execute("create database " + database);
        JdbcTemplate jdbc = jdbc(database);
        for (String tableFile : tableFiles) {
            // Each table file goes through one execute call, so the whole file is sent as a single
            // statement.
            jdbc.execute(FileUtil.readByClassPath(tableFile));
        }
        return jdbc;
    }

    private static void start(String database, String... settings) {
        List<String> args = new ArrayList<>(Arrays.asList(settings));
        args.add("--spring.datasource.url=" + URL + database);
        // The settings come first and the data source URL last; closing the returned context ends
        // that run, so the next start builds a new context against the same database.
        SpringApplication.run(BackendApplication.class, args.toArray(new String[0])).close();
    }

    private static int count(JdbcTemplate jdbc, String sql) {
        return jdbc.queryForObject(sql, Integer.class);
    }

    /** After two starts: every good file ran once, broken.sql is recorded once with its cause. */
    private static void assertUpgradedOnce(JdbcTemplate jdbc) {
        // up_a and up_b hold one row each after two starts, so the files that fill them ran only
        // on the first start.
        assertEquals(1, count(jdbc, "select count(*) from up_a"));
        assertEquals(1, count(jdbc, "select count(*) from up_b"));
        // Five distinct hashes in five rows means one record per file, with no extra record from
        // the repeat start.
        assertEquals(5, count(jdbc, "select count(distinct sha256_) from db_upgrade_record"));
        assertEquals(5, count(jdbc, "select count(*) from db_upgrade_record"));
        // The four good files have an empty cause; the record for broken.sql carries an error that
        // mentions up_broken, and it is not recorded again on the second start.
        assertEquals(4, count(jdbc, "select count(*) from db_upgrade_record where cause_ = ''"));
        assertEquals(1, count(jdbc, "select count(*) from db_upgrade_record where cause_ like '%up_broken%'"));
    }

    @Test
    void upgradesTheApplicationDatabaseOnceAndRecordsFailures() {
        JdbcTemplate jdbc = createDatabase("upgrade_test_app", RECORD_TABLE);
        start("upgrade_test_app");
        start("upgrade_test_app");
        assertUpgradedOnce(jdbc);
    }

    /** The same files from a folder whose path has a space, then packed in a jar in it. */
    @Test
    void upgradesFromAFolderWithASpaceAndFromAJar(@TempDir File temp) throws Exception {
        File folder = new File(temp, "packed upgrades");
        // The copy goes under sql/upgrade/packed, the folder name that --db.dbType=packed selects
        // below.
        FileUtils.copyDirectory(new File("target/test-classes/sql/upgrade/mysql"), new File(folder, "sql/upgrade/packed"));
        File jar = new File(folder, "upgrades.jar");
        // -C folder sql stores the entries as sql/..., the same relative paths as in the folder;
        // only the sql tree is packed, not the jar file itself.
        ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", jar.getPath(), "-C", folder.getPath(), "sql");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The folder pass runs first and the jar pass second; each starts from a fresh database.
        for (File root : new File[] {folder, jar}) {
            JdbcTemplate jdbc = createDatabase("upgrade_test_packed", RECORD_TABLE);
            try (URLClassLoader rootLoader = new URLClassLoader(new URL[] {root.toURI().toURL()}, loader)) {
                // The packed files are on this loader's path only, so both starts run with it as
                // the thread's context class loader; the finally block restores the old loader
                // even when a start fails.
                Thread.currentThread().setContextClassLoader(rootLoader);
                start("upgrade_test_packed", "--db.dbType=packed");
                start("upgrade_test_packed", "--db.dbType=packed");
            } finally {
                Thread.currentThread().setContextClassLoader(loader);
            }
            assertUpgradedOnce(jdbc);
        }
    }

    @Test
    void runsNothingOnADatabaseWithoutTables() {
        // No table files are run, so the database starts with no tables.
        createDatabase("upgrade_test_empty");
        start("upgrade_test_empty");
        // There are still zero tables afterwards, so start-up created nothing here, not even a
        // record table.
        assertEquals(0, count(jdbc(""),
                "select count(*) from information_schema.tables where table_schema = 'upgrade_test_empty'"));
    }

    @Test
    void upgradesEveryApprovedTenantSchema() {
        // The platform database holds the record table and the tenant table; each tenant database
        // gets only its own record table.
        JdbcTemplate platform = createDatabase("upgrade_test_platform", RECORD_TABLE, "sql/upgrade/tenant-table.sql");
        JdbcTemplate passed = createDatabase("upgrade_test_tenant1", RECORD_TABLE);
        JdbcTemplate pending = createDatabase("upgrade_test_tenant2", RECORD_TABLE);
        String insert = "insert into ibps_saas_tenant(schema_, approve_status_, schema_status_) values (?, ?, ?)";
        // Both tenants are approved, but only tenant1's schema status is CREATED, while tenant2's
        // is CREATING; schema_ holds a JSON object that maps backend to the database name.
        platform.update(insert, "{\"backend\":\"upgrade_test_tenant1\"}", "PASSED", "CREATED");
        platform.update(insert, "{\"backend\":\"upgrade_test_tenant2\"}", "PASSED", "CREATING");
        for (int i = 0; i < 2; i++) {
            // Turns on tenant mode, encrypted settings and the tenant profile; the second start
            // checks that tenant upgrades are not repeated either.
            start("upgrade_test_platform", "--tenant.enabled=true", "--db.encrypt=true", "--spring.profiles.active=tenant");
        }
        assertUpgradedOnce(platform);
        assertUpgradedOnce(passed);
        // tenant2 has no records and still only its record table, so no upgrade file ran in a
        // schema whose status is CREATING.
        assertEquals(0, count(pending, "select count(*) from db_upgrade_record"));
        assertEquals(1, count(jdbc(""),
                "select count(*) from information_schema.tables where table_schema = 'upgrade_test_tenant2'"));
    }

    @Test
    void stopsStartUpWithoutADefaultPlatformDataSource() {
        createDatabase("upgrade_test_nodefault", RECORD_TABLE);
        // no conf/dataSource-platform-oracle-tenant.xml: conf/dataSource-platform-tenant.xml is read
        Exception e = assertThrows(Exception.class, () -> start("upgrade_test_nodefault",
                "--tenant.enabled=true", "--db.dbType=oracle", "--spring.profiles.active=tenant"));
        // The start-up failure reaches the test wrapped in other exceptions, so the root cause is
        // unwrapped before the test checks that it is the BaseException with the expected message.
        Throwable cause = ExceptionUtil.getRootCause(e);
        assertTrue(cause instanceof BaseException);
        assertTrue(cause.getMessage().startsWith("主平台数据源未配置"));
    }
}
