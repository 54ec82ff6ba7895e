/*
 * Defines the kos-ssrs vocabulary as Jena resources and properties that belong to no model, each
 * IRI being NS followed by a local name, plus a fixed prefix map that pairs kos-ssrs with NS next
 * to the standard prefixes. The nested StatefulGenerator holds one Model and one IRI base. Each
 * coin method turns a caller's (context, subContext, id) into an IRI through the inherited
 * coinIriFromHash. The matching generate method passes that IRI and the shared model to the Impl
 * class for the type. Callers get a generator from statefulGenerator and may then call its methods
 * in any order, since its fields never change after construction.
 */
package org.garvora;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.garvora.ssrs.PbirsExcelWorkbook;
import org.garvora.ssrs.PbirsExcelWorkbookImpl;
import org.garvora.ssrs.PbirsPowerBIReport;
import org.garvora.ssrs.PbirsPowerBIReportImpl;
import org.garvora.ssrs.SsrsDataSource;
import org.garvora.ssrs.SsrsDataSourceImpl;
import org.garvora.ssrs.SsrsDataset;
import org.garvora.ssrs.SsrsDatasetImpl;
import org.garvora.ssrs.SsrsFolder;
import org.garvora.ssrs.SsrsFolderImpl;
import org.garvora.ssrs.SsrsKpiReport;
import org.garvora.ssrs.SsrsKpiReportImpl;
import org.garvora.ssrs.SsrsLinkedReport;
import org.garvora.ssrs.SsrsLinkedReportImpl;
import org.garvora.ssrs.SsrsReferenceDataSource;
import org.garvora.ssrs.SsrsReferenceDataSourceImpl;
import org.garvora.ssrs.SsrsReferenceDataset;
import org.garvora.ssrs.SsrsReferenceDatasetImpl;
import org.garvora.ssrs.SsrsReport;
import org.garvora.ssrs.SsrsReportImpl;

/**
 * Vocabulary constants for the kos-ssrs namespace (SQL Server Reporting Services and Power BI
 * Report Server).
 */
public class SSRSKosTerms
{
  /**
   * The namespace of this ontology.
   */
  public static final String NS = "https://open-kos.org/ext/kos-ssrs/";

  /**
   * Map holding the canonical namespace abbreviations.
   */
  public static final Map<String, String> CANONICAL_NS_MAP =
                          ImmutableMap.<String, String>builder()
                              .put("owl"        , "http://www.w3.org/2002/07/owl#")
                              .put("rdf"        , "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
                              .put("xsd"        , "http://www.w3.org/2001/XMLSchema#")
                              .put("rdfs"       , "http://www.w3.org/2000/01/rdf-schema#")
                              .put("prov"       , "http://www.w3.org/ns/prov#")
                              .put("kos"        , "https://open-kos.org/schema/")
                              .put("kos-ssrs"   , NS)
                              .build();

  // vocabulary

  public static final Resource PbirsExcelWorkbook = ResourceFactory.createResource(NS + "PbirsExcelWorkbook");
  /**
   * Built by ResourceFactory, so these constants belong to no Model; statements about them have to
   * be added through a model, and equals compares the underlying node, so a model's resource with
   * the same IRI is equal to the constant.
   */
  public static final Resource PbirsPowerBIReport = ResourceFactory.createResource(NS + "PbirsPowerBIReport");
  /**
   * Each constant has the same simple name as an imported interface, and Java resolves a bare name
   * in expression position to this field, so inside this class those interfaces only appear where
   * a type is required, as in the generate return types.
   */
  public static final Resource SsrsDataSource = ResourceFactory.createResource(NS + "SsrsDataSource");
  public static final Resource SsrsDataset = ResourceFactory.createResource(NS + "SsrsDataset");
  public static final Resource SsrsFolder = ResourceFactory.createResource(NS + "SsrsFolder");
  public static final Resource SsrsKpiReport = ResourceFactory.createResource(NS + "SsrsKpiReport");
  public static final Resource SsrsLinkedReport = ResourceFactory.createResource(NS + "SsrsLinkedReport");
  public static final Resource SsrsReferenceDataSource = ResourceFactory.createResource(NS + "SsrsReferenceDataSource");
  public static final Resource SsrsReferenceDataset = ResourceFactory.createResource(NS + "SsrsReferenceDataset");
  public static final Resource SsrsReport = ResourceFactory.createResource(NS + "SsrsReport");

  /**
   * A group or user's access to one item; its roles hang off referencesRole.
   */
  public static final Resource SsrsResourcePolicy = ResourceFactory.createResource(NS + "SsrsResourcePolicy");
  public static final Resource SsrsResourcePolicyRole = ResourceFactory.createResource(NS + "SsrsResourcePolicyRole");

  /**
   * Properties are built the same way, as NS plus local name; renaming a field leaves its IRI
   * unchanged, while editing the string changes which existing statements the constant matches.
   */
  public static final Property connectionString = ResourceFactory.createProperty(NS + "connectionString");
  public static final Property containsResource = ResourceFactory.createProperty(NS + "containsResource");
  public static final Property contentType = ResourceFactory.createProperty(NS + "contentType");
  public static final Property credentialRetrieval = ResourceFactory.createProperty(NS + "credentialRetrieval");
  public static final Property dataSourceType = ResourceFactory.createProperty(NS + "dataSourceType");
  public static final Property groupUserName = ResourceFactory.createProperty(NS + "groupUserName");
  public static final Property hasDataSourceCategory = ResourceFactory.createProperty(NS + "hasDataSourceCategory");
  public static final Property hasDatasetCategory = ResourceFactory.createProperty(NS + "hasDatasetCategory");
  public static final Property isConnectionStringOverridden = ResourceFactory.createProperty(NS + "isConnectionStringOverridden");
  public static final Property isEnabled = ResourceFactory.createProperty(NS + "isEnabled");
  public static final Property isHidden = ResourceFactory.createProperty(NS + "isHidden");
  public static final Property isReference = ResourceFactory.createProperty(NS + "isReference");
  public static final Property itemPath = ResourceFactory.createProperty(NS + "itemPath");
  public static final Property itemSize = ResourceFactory.createProperty(NS + "itemSize");
  public static final Property linkedToOriginalDataset = ResourceFactory.createProperty(NS + "linkedToOriginalDataset");
  public static final Property linkedWithActualDataSource = ResourceFactory.createProperty(NS + "linkedWithActualDataSource");
  public static final Property parameterizesReport = ResourceFactory.createProperty(NS + "parameterizesReport");
  public static final Property policyRoleDescription = ResourceFactory.createProperty(NS + "policyRoleDescription");
  public static final Property policyRoleName = ResourceFactory.createProperty(NS + "policyRoleName");
  public static final Property referencesRole = ResourceFactory.createProperty(NS + "referencesRole");
  public static final Property specifiesAccessConstraintsFor = ResourceFactory.createProperty(NS + "specifiesAccessConstraintsFor");
  public static final Property valueFormat = ResourceFactory.createProperty(NS + "valueFormat");
  public static final Property visualization = ResourceFactory.createProperty(NS + "visualization");

  /**
   * Dataset and data source categories: shared items live in the report server catalog,
   * integrated ones inside a single report.
   */
  public static final Resource INTEGRATED_DATASET = ResourceFactory.createResource(NS + "INTEGRATED_DATASET");
  /**
   * Created like the classes above, so comparing a node against these constants with equals
   * matches on IRI alone; nothing in this class links them to hasDatasetCategory or
   * hasDataSourceCategory.
   */
  public static final Resource SHARED_DATASET = ResourceFactory.createResource(NS + "SHARED_DATASET");
  public static final Resource INTEGRATED_DATA_SOURCE = ResourceFactory.createResource(NS + "INTEGRATED_DATA_SOURCE");
  public static final Resource SHARED_DATA_SOURCE = ResourceFactory.createResource(NS + "SHARED_DATA_SOURCE");

  /**
   * default mode, for generating new object by reusing application specific information, such as IDs, UUIDs, URIs
   * and similar.
   *
   * @param model the model to use for object reference creation
   * @param iriBase the IRI base to use for object IRI coining
   *
   * @return an instance of {@link StatefulGenerator}.
   */
  public static StatefulGenerator statefulGenerator(Model model, String iriBase) {
    // Each call builds a new generator and nothing is cached, so several generators can share one
    // model, and two built with equal arguments hold identical state.
    return new StatefulGenerator(model, iriBase);
  }

  /**
   * mode for generating new object by reusing application specific information, such as IDs, UUIDs, URIs and similar.
   * Every coin method takes (context, subContext, id), the id being unique on the report server.
   */
  public static class StatefulGenerator extends KosOntologyGeneratorBase {

    /**
     * Passed unchanged to every Impl constructor, so all objects made by one generator are bound
     * to this same Model.
     */
    private final Model model;
    /**
     * First argument of every coinIriFromHash call; it is final and never altered, so all IRIs
     * from one generator share the same base input.
     */
    private final String iriBase;

    /**
     * Package-private, so code outside org.garvora has to use statefulGenerator; no argument is
     * checked here.
     */
    StatefulGenerator(Model model, String iriBase) {
      this.model   = model;
      this.iriBase = iriBase;
    }

    /**
     * Pattern shared by every coin method here: iriBase, the type slug, context, subContext, the
     * same slug again and the id reach coinIriFromHash in that order; changing the order or a slug
     * changes the inputs for every IRI of that type coined before.
     */
    public String coinSsrsLinkedReportIri(String context, String subContext, String id) {
      return coinIriFromHash(iriBase, "ssrs-linked-report", context, subContext, "ssrs-linked-report", id);
    }

    /**
     * Coins the IRI from the same three arguments and hands it, with the shared model, to the
     * Impl; two calls with equal arguments pass identical inputs to coinIriFromHash, because the
     * generator reads no changing state.
     */
    public SsrsLinkedReport generateSsrsLinkedReport(String context, String subContext, String id) {
      return new SsrsLinkedReportImpl(model, coinSsrsLinkedReportIri(context, subContext, id));
    }

    /**
     * Its slug differs from the linked report slug, so a report and a linked report with the same
     * id, for example "42", still give coinIriFromHash different inputs.
     */
    public String coinSsrsReportIri(String context, String subContext, String id) {
      return coinIriFromHash(iriBase, "ssrs-report", context, subContext, "ssrs-report", id);
    }

    public SsrsReport generateSsrsReport(String context, String subContext, String id) {
      return new SsrsReportImpl(model, coinSsrsReportIri(context, subContext, id));
    }

    /**
     * The reference dataset slug is kept apart from the plain dataset slug, so one id used as both
     * a reference dataset and a dataset yields two different sets of inputs.
     */
    public String coinSsrsReferenceDatasetIri(String context, String subContext, String id) {
      return coinIriFromHash(iriBase, "ssrs-reference-dataset", context, subContext, "ssrs-reference-dataset", id);
    }

    public SsrsReferenceDataset generateSsrsReferenceDataset(String context, String subContext, String id) {
      return new SsrsReferenceDatasetImpl(model, coinSsrsReferenceDatasetIri(context, subContext, id));
    }

    /**
     * Same shape as the dataset pair: the reference data source slug differs from the data source
     * slug, so the two kinds do not share inputs even for an equal id.
     */
    public String coinSsrsReferenceDataSourceIri(String context, String subContext, String id) {
      return coinIriFromHash(iriBase, "ssrs-reference-data-source", context, subContext, "ssrs-reference-data-source", id);
    }

    public SsrsReferenceDataSource generateSsrsReferenceDataSource(String context, String subContext, String id) {
      return new SsrsReferenceDataSourceImpl(model, coinSsrsReferenceDataSourceIri(context, subContext, id));
    }

    /**
     * Context and subContext come before the id, so an equal id under two contexts gives different
     * inputs.
     */
    public String coinSsrsDataSourceIri(String context, String subContext, String id) {
      return coinIriFromHash(iriBase, "ssrs-data-source", context, subContext, "ssrs-data-source", id);
    }

    public SsrsDataSource generateSsrsDataSource(String context, String subContext, String id) {
      return new SsrsDataSourceImpl(model, coinSsrsDataSourceIri(context, subContext, id));
    }

    /**
     * A folder takes only the single id like every other item here; no parent path enters the
     * inputs, so any nesting has to be expressed by properties such as containsResource.
     */
    public String coinSsrsFolderIri(String context, String subContext, String id) {
      return coinIriFromHash(iriBase, "ssrs-folder", context, subContext, "ssrs-folder", id);
    }

    public SsrsFolder generateSsrsFolder(String context, String subContext, String id) {
      return new SsrsFolderImpl(model, coinSsrsFolderIri(context, subContext, id));
    }

    /**
     * Same six-argument call as the other SSRS items, with its own slug.
     */
    public String coinSsrsKpiReportIri(String context, String subContext, String id) {
      return coinIriFromHash(iriBase, "ssrs-kpi-report", context, subContext, "ssrs-kpi-report", id);
    }

    public SsrsKpiReport generateSsrsKpiReport(String context, String subContext, String id) {
      return new SsrsKpiReportImpl(model, coinSsrsKpiReportIri(context, subContext, id));
    }

    /**
     * Counterpart of the reference dataset coin method above, with the plain dataset slug.
     */
    public String coinSsrsDatasetIri(String context, String subContext, String id) {
      return coinIriFromHash(iriBase, "ssrs-dataset", context, subContext, "ssrs-dataset", id);
    }

    public SsrsDataset generateSsrsDataset(String context, String subContext, String id) {
      return new SsrsDatasetImpl(model, coinSsrsDatasetIri(context, subContext, id));
    }

    /**
     * The pbirs slugs follow the same scheme as the ssrs ones, so the server items are coined on
     * one footing whatever their prefix.
     */
    public String coinPbirsExcelWorkbookIri(String context, String subContext, String id) {
      return coinIriFromHash(iriBase, "pbirs-excel-workbook", context, subContext, "pbirs-excel-workbook", id);
    }

    public PbirsExcelWorkbook generatePbirsExcelWorkbook(String context, String subContext, String id) {
      return new PbirsExcelWorkbookImpl(model, coinPbirsExcelWorkbookIri(context, subContext, id));
    }

    /**
     * Last coin method; any new item type added here needs its own slug in both slug positions to
     * keep its inputs apart from these.
     */
    public String coinPbirsPowerBIReportIri(String context, String subContext, String id) {
      return coinIriFromHash(iriBase, "pbirs-power-bi-report", context, subContext, "pbirs-power-bi-report", id);
    }

    /**
     * As with every generate method, the returned object is new on each call, while its IRI inputs
     * depend only on the arguments and this generator's base.
     */
    public PbirsPowerBIReport generatePbirsPowerBIReport(String context, String subContext, String id) {
      return new PbirsPowerBIReportImpl(model, coinPbirsPowerBIReportIri(context, subContext, id));
    }
  }
}
