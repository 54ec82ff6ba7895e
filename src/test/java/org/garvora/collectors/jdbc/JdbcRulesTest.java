/*
 * Checks two pieces of JDBC collector logic without a database: how driver-reported type names map
 * to java.sql.JDBCType through getJDBCType, and how JdbcConfig uses its excluded-database regexes
 * to decide whether a database is harvested.
 */
package org.garvora.collectors.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.JDBCType;
import java.util.Set;

import org.junit.jupiter.api.Test;

class JdbcRulesTest {

    @Test
    void mapsDriverTypeNamesToJdbcTypes() {
        // Sizes such as (20) or (10,2) do not stop a name from resolving to its base type, and an
        // unknown name such as geometry falls back to OTHER.
        assertEquals(JDBCType.VARCHAR, AbstractJdbcCollector.getJDBCType("character varying(20)", 1));
        assertEquals(JDBCType.INTEGER, AbstractJdbcCollector.getJDBCType("int4", 1));
        assertEquals(JDBCType.DECIMAL, AbstractJdbcCollector.getJDBCType("NUMBER(10,2)", 1));
        assertEquals(JDBCType.OTHER, AbstractJdbcCollector.getJDBCType("geometry", 1));
        // every JDBC type has its resource in the KOS schema
        for (JDBCType type : JDBCType.values()) {
            assertTrue(AbstractJdbcCollector.JDBC_TYPE_MAP.containsKey(type), type.getName());
        }
    }

    @Test
    void excludesDatabasesWhoseWholeNameMatches() {
        JdbcConfig config = JdbcConfig.builder().excludedDatabaseRegexes(Set.of("temp", "sys.*")).build();
        // A regex must match the whole name: tempdb passes although it starts with temp, while
        // temp and sys_audit are excluded; with no regexes every name passes.
        assertTrue(config.shouldHarvestDatabase("tempdb"));
        assertFalse(config.shouldHarvestDatabase("temp"));
        assertFalse(config.shouldHarvestDatabase("sys_audit"));
        assertTrue(JdbcConfig.builder().build().shouldHarvestDatabase("anything"));
    }
}
