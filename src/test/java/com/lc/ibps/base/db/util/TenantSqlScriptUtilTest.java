package com.lc.ibps.base.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Runs each rewrite on one script: unqualified table names gain the t1 schema, and names already
 * qualified with other stay as they are.
 */
class TenantSqlScriptUtilTest {

    @Test
    void pointsTableNamesAtTheSchema() {
        // In the DDL script, the names after TABLE IF NOT EXISTS, references, alter table and
        // index ia on get the t1. prefix; column names in parentheses and drop table other.a stay
        // as they are.
        assertEquals("CREATE TABLE IF NOT EXISTS t1.a(id int, b_id int, foreign key (b_id) references t1.b(id));\n"
                        + "alter table t1.a add c int; create unique index ia on t1.a(c); drop table other.a",
                TenantSqlScriptUtil.formatSchemaForDDL("CREATE TABLE IF NOT EXISTS a(id int, b_id int, foreign key (b_id) "
                        + "references b(id));\nalter table a add c int; create unique index ia on a(c); drop table other.a", "t1"));
        // In the DML script, a.id after select and after on is left alone, while the names after
        // from, join, FROM, INTO and update get the t1. prefix; delete from other.f stays because
        // other is followed by a dot.
        assertEquals("select a.id from t1.a join t1.b on a.id = b.id where a.id in (select id FROM t1.c);\n"
                        + "INSERT INTO t1.d(id) values (1); update t1.e set x = 1; delete from other.f",
                TenantSqlScriptUtil.formatSchemaForDML("select a.id from a join b on a.id = b.id where a.id in (select id FROM c);\n"
                        + "INSERT INTO d(id) values (1); update e set x = 1; delete from other.f", "t1"));
    }
}
