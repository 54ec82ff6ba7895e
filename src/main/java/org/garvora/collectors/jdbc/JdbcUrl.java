/*
 * Mutable holder of a URL's host, port and database, filled from a caller-supplied regex whose
 * named groups must be host, port and db.
 */
package org.garvora.collectors.jdbc;

import java.util.regex.Matcher;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Host, port and database parsed from a JDBC URL.
 */
@Data
public class JdbcUrl {

    private String host;
    private Integer port;
    private String database;

    /**
     * Runs the matcher and reads its named groups host, port and db. Returns null when the URL does
     * not match. Empty groups give null values.
     */
    public static JdbcUrl from(Matcher matcher) {
        JdbcUrl ret = null;
        // find searches anywhere in the input, so the pattern need not cover the whole URL.
        if (matcher.find()) {
            ret = new JdbcUrl();
            ret.setHost(StringUtils.defaultIfEmpty(matcher.group("host"), null));
            String port = matcher.group("port");
            // A port group of non-digits makes Integer.valueOf throw NumberFormatException.
            ret.setPort(StringUtils.isEmpty(port) ? null : Integer.valueOf(port));
            ret.setDatabase(StringUtils.defaultIfEmpty(matcher.group("db"), null));
        }
        return ret;
    }
}
