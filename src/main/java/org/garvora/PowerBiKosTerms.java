/*
 * Holds the extension namespace's class, property and individual IRIs as Jena constants, plus an
 * enum that pairs each report-type individual with a label. The enum implements KosTermEnum, so a
 * constant can go straight into setReference, which adds the individual's IRI. lookup turns a
 * label back into a constant, and toString gives the label. The class has no state beyond these
 * constants and creates no triples.
 */
package org.garvora;

import com.google.common.collect.ImmutableMap;

import java.util.EnumSet;
import java.util.Map;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * Terms of the kos-powerbi ontology: classes, properties and the report type individuals.
 */
public class PowerBiKosTerms {

    /**
     * A compile-time constant, reused by the kos-powerbi map entry; every term below is NS plus
     * its local name, e.g. NS + "PowerBIReport".
     */
    public static final String NS = "https://open-kos.org/ext/kos-powerbi/";

    /**
     * Lists both this namespace and the core kos one, so both prefixes are available where terms
     * of the two namespaces appear together. As in KosTerms, build rejects a prefix given twice
     * and keeps the order of puts.
     */
    public static final Map<String, String> CANONICAL_NS_MAP = ImmutableMap.<String, String>builder()
        .put("kos-codegen", "https://open-kos.org/codegen/")
        .put("kos-powerbi", NS)
        .put("owl", "http://www.w3.org/2002/07/owl#")
        .put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
        .put("xml", "http://www.w3.org/XML/1998/namespace")
        .put("xsd", "http://www.w3.org/2001/XMLSchema#")
        .put("rdfs", "http://www.w3.org/2000/01/rdf-schema#")
        .put("prov", "http://www.w3.org/ns/prov#")
        .put("kos", "https://open-kos.org/schema/")
        .build();

    /**
     * PowerBIReport here is a class IRI, different from the individual REPORT_TYPE_POWER_BI_REPORT
     * that the enum constant of the same name wraps.
     */
    public static final Resource PowerBIApp = ResourceFactory.createResource(NS + "PowerBIApp");
    public static final Resource PowerBIColumn = ResourceFactory.createResource(NS + "PowerBIColumn");
    public static final Resource PowerBIDashboard = ResourceFactory.createResource(NS + "PowerBIDashboard");
    public static final Resource PowerBIDashboardTile = ResourceFactory.createResource(NS + "PowerBIDashboardTile");
    public static final Resource PowerBIDataSource = ResourceFactory.createResource(NS + "PowerBIDataSource");
    public static final Resource PowerBIDataSourceConnectionAttribute = ResourceFactory.createResource(NS + "PowerBIDataSourceConnectionAttribute");
    public static final Resource PowerBIDataflow = ResourceFactory.createResource(NS + "PowerBIDataflow");
    public static final Resource PowerBIDataset = ResourceFactory.createResource(NS + "PowerBIDataset");
    public static final Resource PowerBIMeasure = ResourceFactory.createResource(NS + "PowerBIMeasure");
    public static final Resource PowerBIReport = ResourceFactory.createResource(NS + "PowerBIReport");
    public static final Resource PowerBIReportPage = ResourceFactory.createResource(NS + "PowerBIReportPage");
    public static final Resource PowerBIReportType = ResourceFactory.createResource(NS + "PowerBIReportType");
    public static final Resource PowerBITable = ResourceFactory.createResource(NS + "PowerBITable");
    public static final Resource PowerBIWorkspace = ResourceFactory.createResource(NS + "PowerBIWorkspace");
    public static final Property attributeName = ResourceFactory.createProperty(NS + "attributeName");
    public static final Property attributeValue = ResourceFactory.createProperty(NS + "attributeValue");
    public static final Property columnIsHidden = ResourceFactory.createProperty(NS + "columnIsHidden");
    public static final Property columnType = ResourceFactory.createProperty(NS + "columnType");
    public static final Property dataCategory = ResourceFactory.createProperty(NS + "dataCategory");
    public static final Property dataSourceType = ResourceFactory.createProperty(NS + "dataSourceType");
    public static final Property dataType = ResourceFactory.createProperty(NS + "dataType");
    public static final Property dependsOnDataFrom = ResourceFactory.createProperty(NS + "dependsOnDataFrom");
    public static final Property embedUrl = ResourceFactory.createProperty(NS + "embedUrl");
    public static final Property expression = ResourceFactory.createProperty(NS + "expression");
    public static final Property formatString = ResourceFactory.createProperty(NS + "formatString");
    public static final Property hasDataSource = ResourceFactory.createProperty(NS + "hasDataSource");
    public static final Property hasDataSourceConnectionAttribute = ResourceFactory.createProperty(NS + "hasDataSourceConnectionAttribute");
    public static final Property hasDataflow = ResourceFactory.createProperty(NS + "hasDataflow");
    public static final Property hasDataset = ResourceFactory.createProperty(NS + "hasDataset");
    public static final Property hasMeasure = ResourceFactory.createProperty(NS + "hasMeasure");
    public static final Property hasReportPage = ResourceFactory.createProperty(NS + "hasReportPage");
    public static final Property hasReportType = ResourceFactory.createProperty(NS + "hasReportType");
    public static final Property hasTabularDataSource = ResourceFactory.createProperty(NS + "hasTabularDataSource");
    public static final Property importsDataFrom = ResourceFactory.createProperty(NS + "importsDataFrom");
    public static final Property isAssociatedWith = ResourceFactory.createProperty(NS + "isAssociatedWith");
    public static final Property isDependentOn = ResourceFactory.createProperty(NS + "isDependentOn");
    public static final Property measureFormatString = ResourceFactory.createProperty(NS + "measureFormatString");
    public static final Property measureIsHidden = ResourceFactory.createProperty(NS + "measureIsHidden");
    public static final Property sourceExpression = ResourceFactory.createProperty(NS + "sourceExpression");
    public static final Property summarizedBy = ResourceFactory.createProperty(NS + "summarizedBy");
    public static final Property tableIsHidden = ResourceFactory.createProperty(NS + "tableIsHidden");

    /**
     * Both individuals are reached through PowerBIReportTypeEnum; their IRIs end in the constant
     * names, so the field and the string must change together.
     */
    public static final Resource REPORT_TYPE_PAGINATED_REPORT = ResourceFactory.createResource(NS + "REPORT_TYPE_PAGINATED_REPORT");
    public static final Resource REPORT_TYPE_POWER_BI_REPORT = ResourceFactory.createResource(NS + "REPORT_TYPE_POWER_BI_REPORT");

    /**
     * Declaration order sets lookup's scan order; the labels are distinct, so at most one constant
     * matches.
     */
    public static enum PowerBIReportTypeEnum implements KosTermEnum {
        PowerBIReport("PowerBIReport", PowerBiKosTerms.REPORT_TYPE_POWER_BI_REPORT),
        PaginatedReport("PaginatedReport", PowerBiKosTerms.REPORT_TYPE_PAGINATED_REPORT);

        /**
         * The class both individuals belong to. The enum adds no rdf:type, so a caller that wants
         * the type triple must add it with this term.
         */
        public final static Resource TYPE_TERM = PowerBiKosTerms.PowerBIReportType;

        /**
         * Matched by lookup and returned by toString; it equals the constant's name for both
         * entries, though nothing in the code requires that.
         */
        private final String label;
        private final Resource term;

        PowerBIReportTypeEnum(final String label, final Resource term) {
            this.label = label;
            this.term = term;
        }

        /**
         * Lets setReference take the constant directly, e.g. setReference(hasReportType,
         * PaginatedReport) adds a link to REPORT_TYPE_PAGINATED_REPORT.
         */
        @Override
        public Resource getTerm() {
            return this.term;
        }

        @Override
        public String toString() {
            return this.label;
        }

        /**
         * Exact, case-sensitive label match; null when no constant has the label.
         */
        public static PowerBIReportTypeEnum lookup(final Object value) {
            // Compares each label with String.valueOf(value), so a null argument becomes "null"
            // and returns null, while a constant passed in matches itself through toString.
            // EnumSet.allOf scans in declaration order over the two entries.
            return EnumSet.allOf(PowerBIReportTypeEnum.class).stream()
                    .filter(v -> v.label.equals(String.valueOf(value)))
                    .findFirst()
                    .orElse(null);
        }
    }
}
