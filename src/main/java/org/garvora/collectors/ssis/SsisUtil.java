/*
 * Gathers the static helpers the SSIS collector shares: one configured XmlMapper binds package XML
 * from a file or from bytes, string routines cut SSIS ref ids into component, data-flow and column
 * parts, a regex splits a table spec into schema and table, and a JDBC reader turns datetimeoffset
 * columns into ZonedDateTime. An id that cannot be parsed is not thrown as an error but sent as a
 * warning event through reportWarning, and the caller gets back a usable string. All state is
 * static and never changes after class load.
 */
package org.garvora.collectors.ssis;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageLevelEnum;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageTypeEnum;
import org.garvora.events.EventReporter;
import org.garvora.events.KosCollectorEvent;

/**
 * Helpers for the SSIS collector: reading package XML, and taking the SSIS ref ids apart. A column
 * ref id looks like "Package\DFT\Comp.Outputs[Out].Columns[Col]", its data-flow ref id is
 * "Package\DFT\Comp.Outputs[Out]" and its component ref id "Package\DFT\Comp".
 */
public final class SsisUtil {

    /**
     * Built once and shared; unknown elements and attributes are skipped rather than failing, so
     * model classes need only map the parts they read.
     */
    private static final XmlMapper XML_MAPPER = XmlMapper.builder()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).build();
    /**
     * The lazy group stops at the first ".Inputs[" or ".Outputs[", so
     * "Package\DFT\Comp.Outputs[Out].Columns[Col]" gives "Package\DFT\Comp".
     */
    private static final Pattern COMPONENT_REF_ID = Pattern.compile("^(.+?)\\.(?:Inputs|Outputs)\\[.*$");
    /**
     * One match per name part: group 1 is a [bracketed] part, group 2 a "quoted" part, and group 3
     * a bare run without dots, brackets or quotes; the dots between parts are never matched, so
     * they act as separators.
     */
    private static final Pattern DATABASE_OBJECT_PART = Pattern.compile("\\[([^\\]]*)\\]|\"([^\"]*)\"|([^.\\[\\]\"]+)");
    private static final String COLUMNS = ".Columns[";

    private SsisUtil() {
    }

    /**
     * The exception may be null, as the ref-id parser passes it; the event is always filed under
     * SsisCollector.
     */
    public static void reportWarning(String message, Exception e, EventReporter eventReporter) {
        eventReporter.reportEvent(KosCollectorEvent.builder()
                .level(CollectorExecutionMessageLevelEnum.Warning)
                .type(CollectorExecutionMessageTypeEnum.Other)
                .source(SsisCollector.class)
                .message(message)
                .throwable(e)
                .build());
    }

    public static <T> T parseXmlData(File file, Class<T> type) throws IOException {
        return XML_MAPPER.readValue(file, type);
    }

    public static <T> T parseXmlData(byte[] data, Class<T> type) throws IOException {
        return XML_MAPPER.readValue(data, type);
    }

    /**
     * Group 1 of the pattern, or null when the id does not match it.
     */
    public static String getComponentRefId(String id, String regex) {
        // The pattern is compiled on each call, must match the whole id and must define a group 1.
        Matcher matcher = Pattern.compile(regex).matcher(id);
        return matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * The component ref id of an input, output or column ref id; an id of no such form is returned
     * as it is, with a warning.
     */
    public static String getComponentRefId(String id, EventReporter eventReporter) {
        Matcher matcher = COMPONENT_REF_ID.matcher(id);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        reportWarning("Could not find the component of data flow id " + id, null, eventReporter);
        return id;
    }

    /**
     * "X.Inputs[I].Columns[C]" with output "X.Outputs[O]" gives "X.Outputs[O].Columns[C]".
     */
    public static String updateColumnRef(String columnRefId, String outputRefId) {
        // Keeps everything from the last ".Columns[" on; an id without it makes lastIndexOf return
        // -1 and substring throw.
        return outputRefId + columnRefId.substring(columnRefId.lastIndexOf(COLUMNS));
    }

    public static String getDataflowRefId(String columnRefId) {
        int index = columnRefId.lastIndexOf(COLUMNS);
        return index < 0 ? columnRefId : columnRefId.substring(0, index);
    }

    public static String getColumnName(String columnRefId) {
        int index = columnRefId.lastIndexOf(COLUMNS);
        // The name runs to the last ']', so "…Columns[Col]" gives "Col"; an id without ".Columns["
        // is returned whole, as in getDataflowRefId.
        return index < 0 ? columnRefId : columnRefId.substring(index + COLUMNS.length(), columnRefId.lastIndexOf(']'));
    }

    /**
     * "[dbo].[Customers]", "\"dbo\".\"Customers\"" or "dbo.Customers" give schema "dbo" and table
     * "Customers"; a one-part name gives no schema.
     */
    public static Map<String, String> getDatabaseObjects(String tableSpec) {
        List<String> parts = new ArrayList<>();
        Matcher matcher = DATABASE_OBJECT_PART.matcher(tableSpec);
        while (matcher.find()) {
            // Bare parts are trimmed, so "dbo. Customers" still gives "Customers"; bracketed and
            // quoted parts keep their spaces.
            parts.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group(3).trim());
        }
        Map<String, String> databaseObjects = new HashMap<>();
        // Parts are counted from the end, so "Sales.dbo.Orders" gives table "Orders" and schema
        // "dbo" and drops the first part; an empty spec gives null for both.
        databaseObjects.put("table", parts.isEmpty() ? null : parts.get(parts.size() - 1));
        databaseObjects.put("schema", parts.size() < 2 ? null : parts.get(parts.size() - 2));
        return databaseObjects;
    }

    /**
     * Reads a datetimeoffset column; null stays null.
     */
    public static ZonedDateTime getZonedDateTime(ResultSet resultSet, String column) throws SQLException {
        // Needs a driver that maps datetimeoffset to OffsetDateTime; toZonedDateTime keeps the
        // stored offset as the zone.
        OffsetDateTime value = resultSet.getObject(column, OffsetDateTime.class);
        return value == null ? null : value.toZonedDateTime();
    }
}
