/*
 * Binds a dataflow's model.json through Jackson and turns it into a DataflowInfo.
 * getDataflowSummaryInfo copies each entity into a PowerBITable keyed by name and records linked
 * entities as unresolved DataflowDependentTable entries. It then either parses the mashup document
 * or only sets expressionExceededMaximum. The config supplies the lineage switch and the length
 * limit, and length warnings go both to the log and to the message handler.
 */
package org.garvora.collectors.powerbi.model.dataflow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.KosCollectorsTerms;
import org.garvora.collectors.powerbi.PowerBiCollectorConfig;
import org.garvora.collectors.powerbi.model.PowerBIColumn;
import org.garvora.collectors.powerbi.model.PowerBITable;
import org.garvora.collectors.powerbi.parsing.PowerBIExpressionParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dataflow definition (CDM model.json): its entities and the Power Query document behind them.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataflowDefinition {
    private static final Logger log = LoggerFactory.getLogger(DataflowDefinition.class);

    private String dataflowId;
    private String name;
    private String description;
    /**
     * Lombok makes no getter for the raw text; callers read the value parsed, through
     * getModifiedTime.
     */
    @Getter(AccessLevel.NONE)
    @JsonProperty("modifiedTime")
    private String modified;
    @JsonProperty("pbi:mashup")
    private Mashup mashup;
    private Entity[] entities;

    /**
     * ZonedDateTime.parse needs ISO text with an offset or zone and throws DateTimeParseException
     * otherwise; null stays null.
     */
    public ZonedDateTime getModifiedTime() {
        return modified == null ? null : ZonedDateTime.parse(modified);
    }

    /**
     * Tables from the entities (linked entities too, with their upstream table as a dependency),
     * and the parsed document unless lineage is disabled or the document is too long.
     */
    public DataflowInfo getDataflowSummaryInfo(PowerBiCollectorConfig config, KosCollectorLogMessageHandler logMessageHandler) {
        // Built afresh on each call, so separate calls never share tables or parse results.
        DataflowInfo info = new DataflowInfo(dataflowId);
        if (entities != null) {
            for (Entity entity : entities) {
                PowerBITable table = new PowerBITable();
                table.setName(entity.getName());
                table.setDescription(entity.getDescription());
                table.setColumns(entity.getAttributes());
                // A duplicate entity name replaces the earlier table but keeps the first position
                // in the LinkedHashMap.
                info.getDataflowTables().put(entity.getName(), table);
                // Example: modelId ws1/df1 gives source dataflow df1, because everything after the
                // first slash is kept; with no slash, indexOf is -1 and the whole id is kept. The
                // upstream table is source, or the entity's own name when source is null.
                if ("ReferenceEntity".equals(entity.getType()) && entity.getModelId() != null) {
                    info.getDataflowTableDependencies().put(entity.getName(), new DataflowDependentTable(entity.getName(),
                            entity.getModelId(), entity.getModelId().substring(entity.getModelId().indexOf('/') + 1),
                            entity.getSource() != null ? entity.getSource() : entity.getName(), false));
                }
            }
        }
        // A null mashup or a null document skips parsing and leaves the flag false.
        String document = mashup != null ? mashup.getDocument() : null;
        if (document != null && config.isDisableLineageFromExpressions()) {
            // Nothing is parsed, so the tables are not reported as having no expression.
            info.setExpressionExceededMaximum(true);
        } else if (document != null && document.length() > config.getMaxExpressionLength()) {
            info.setExpressionExceededMaximum(true);
            log.warn(logMessageHandler.handleWarningMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                    "The expression for dataflow " + name + " (" + dataflowId + ") exceeds the maximum expression length. "
                            + "Source lineage for its tables won't be cataloged.",
                    "Increase the maximum using the --max-parseable-expression-length option."));
        } else if (document != null) {
            // On every other path queryExpressions stays null.
            info.setQueryExpressions(PowerBIExpressionParser.parseDataflowQueryExpression(document, logMessageHandler));
        }
        return info;
    }

    @Getter
    @Setter
    @ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Mashup {
        private String document;
    }

    @Getter
    @Setter
    @ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Entity {
        @JsonProperty("$type")
        private String type;
        private String name;
        private String description;
        private PowerBIColumn[] attributes;
        /**
         * Read only for linked entities: source names the upstream entity, and modelId names the
         * upstream dataflow.
         */
        private String source;
        private String modelId;
    }
}
