package org.garvora;

import com.google.common.collect.ImmutableMap;

import java.util.EnumSet;
import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.garvora.salesforce.Dashboard;
import org.garvora.salesforce.DashboardImpl;
import org.garvora.salesforce.Report;
import org.garvora.salesforce.ReportColumn;
import org.garvora.salesforce.ReportColumnImpl;
import org.garvora.salesforce.ReportImpl;
import org.garvora.salesforce.SalesforceField;
import org.garvora.salesforce.SalesforceFieldImpl;
import org.garvora.salesforce.SalesforceObject;
import org.garvora.salesforce.SalesforceObjectImpl;

/**
 * Vocabulary constants for the kos-salesforce namespace. Every term is NS followed by a local
 * name, and NS already ends in a slash, so local names must not start with one. The terms come
 * from ResourceFactory and are not bound to any Model, so they work as subjects, predicates or
 * objects in any model. CANONICAL_NS_MAP is an ImmutableMap, so it rejects changes and keeps
 * insertion order. Its builder throws on a repeated prefix, which would fail initialization of
 * this whole class. Its kos-salesforce entry is NS itself, so the prefix and the terms cannot
 * drift apart.
 */
public class SalesforceKosTerms
{
  /**
   * The namespace of this ontology.
   */
  public static final String NS = "https://open-kos.org/ext/kos-salesforce/";

  /**
   * Map holding the canonical namespace abbreviations.
   */
  public static final Map<String, String> CANONICAL_NS_MAP =
                          ImmutableMap.<String, String>builder()
                              .put("kos-codegen", "https://open-kos.org/codegen/")
                              .put("owl"        , "http://www.w3.org/2002/07/owl#")
                              .put("rdf"        , "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
                              .put("xml"        , "http://www.w3.org/XML/1998/namespace")
                              .put("xsd"        , "http://www.w3.org/2001/XMLSchema#")
                              .put("rdfs"       , "http://www.w3.org/2000/01/rdf-schema#")
                              .put("prov"       , "http://www.w3.org/ns/prov#")
                              .put("kos"        , "https://open-kos.org/schema/")
                              .put("kos-salesforce", NS)
                              .build();

  // vocabulary
  
  /**
   * a salesforce field that is calculated
   * <p/>
   */
  public static final Resource CalculatedField = ResourceFactory.createResource(NS + "CalculatedField");
  
  /**
   * a salesforce field for which the value is case sensitive
   * <p/>
   */
  public static final Resource CaseSensitiveField = ResourceFactory.createResource(NS + "CaseSensitiveField");
  
  /**
   * what compliance classifications apply to this field
   * <p/>
   */
  public static final Resource ComplianceGroup = ResourceFactory.createResource(NS + "ComplianceGroup");
  
  /**
   * A Salesforce custom resource
   * <p/>
   */
  public static final Resource CustomResource = ResourceFactory.createResource(NS + "CustomResource");
  
  /**
   * A Salesforce dashboard
   * <p/>
   */
  public static final Resource Dashboard = ResourceFactory.createResource(NS + "Dashboard");
  
  /**
   * the type of a Salesforce dashboard
   * <p/>
   */
  public static final Resource DashboardType = ResourceFactory.createResource(NS + "DashboardType");
  
  /**
   * the data type of a Salesforce field
   * <p/>
   */
  public static final Resource FieldType = ResourceFactory.createResource(NS + "FieldType");
  
  /**
   * a salesforce object that supports merge operations
   * <p/>
   */
  public static final Resource MergeableObject = ResourceFactory.createResource(NS + "MergeableObject");
  
  /**
   * a salesforce field which allows null values
   * <p/>
   */
  public static final Resource NillableField = ResourceFactory.createResource(NS + "NillableField");
  
  /**
   * a salesforce field of type augmented picklist
   * <p/>
   */
  public static final Resource PicklistField = ResourceFactory.createResource(NS + "PicklistField");
  
  /**
   * a salesforce picklist value
   * <p/>
   */
  public static final Resource PicklistValue = ResourceFactory.createResource(NS + "PicklistValue");
  
  /**
   * a salesforce object that can be queried (e.g., via SOQL)
   * <p/>
   */
  public static final Resource QueryableObject = ResourceFactory.createResource(NS + "QueryableObject");
  
  /**
   * a salesforce field that references a Salesforce object (e.g., User referencing an Address)
   * <p/>
   */
  public static final Resource ReferenceField = ResourceFactory.createResource(NS + "ReferenceField");
  
  /**
   * A Salesforce report
   * <p/>
   */
  public static final Resource Report = ResourceFactory.createResource(NS + "Report");
  
  /**
   * A Salesforce report column
   * <p/>
   */
  public static final Resource ReportColumn = ResourceFactory.createResource(NS + "ReportColumn");
  
  /**
   * The format of the Salesforce report
   * <p/>
   */
  public static final Resource ReportFormat = ResourceFactory.createResource(NS + "ReportFormat");
  
  /**
   * a single field within a Salesforce object
   * <p/>
   */
  public static final Resource SalesforceField = ResourceFactory.createResource(NS + "SalesforceField");
  
  /**
   * an entity from a Salesforce instance
   * <p/>
   */
  public static final Resource SalesforceObject = ResourceFactory.createResource(NS + "SalesforceObject");
  
  /**
   * an object or field from a Salesforce instance
   * <p/>
   */
  public static final Resource SalesforceResource = ResourceFactory.createResource(NS + "SalesforceResource");
  
  /**
   * Classification of the Salesforce resource
   * <p/>
   */
  public static final Resource SecurityClassification = ResourceFactory.createResource(NS + "SecurityClassification");
  
  /**
   * a salesforce field that can be sorted
   * <p/>
   */
  public static final Resource SortableField = ResourceFactory.createResource(NS + "SortableField");
  
  /**
   * true if the field value is unique within the Salesforce instance
   * <p/>
   */
  public static final Resource UniqueField = ResourceFactory.createResource(NS + "UniqueField");
  
  /**
   * all valid values for this field
   * <p/>
   */
  public static final Property allowsValue = ResourceFactory.createProperty(NS + "allowsValue");
  
  /**
   * Columns describing the detail rows of the Salesforce report
   * <p/>
   */
  public static final Property containsDetailColumn = ResourceFactory.createProperty(NS + "containsDetailColumn");
  
  /**
   * what compliance classifications apply to this field
   * <p/>
   */
  public static final Property hasComplianceGroup = ResourceFactory.createProperty(NS + "hasComplianceGroup");
  
  /**
   * the type of the dashboard
   * <p/>
   */
  public static final Property hasDashboardType = ResourceFactory.createProperty(NS + "hasDashboardType");
  
  /**
   * relates a Salesforce entity with it's fields
   * <p/>
   */
  public static final Property hasField = ResourceFactory.createProperty(NS + "hasField");
  
  /**
   * the data type of the field
   * <p/>
   */
  public static final Property hasFieldType = ResourceFactory.createProperty(NS + "hasFieldType");
  
  /**
   * The format of the Salesforce report
   * <p/>
   */
  public static final Property hasFormat = ResourceFactory.createProperty(NS + "hasFormat");
  
  /**
   * The running user for a Salesforce dashboard
   * <p/>
   */
  public static final Property hasRunningUser = ResourceFactory.createProperty(NS + "hasRunningUser");
  
  /**
   * Classification of the Salesforce resource
   * <p/>
   */
  public static final Property hasSecurityClassification = ResourceFactory.createProperty(NS + "hasSecurityClassification");
  
  /**
   * a Salesforce field that references another Salesforce object
   * <p/>
   */
  public static final Property referencesObject = ResourceFactory.createProperty(NS + "referencesObject");
  
  /**
   * default value of a field
   * <p/>
   */
  public static final Property defaultValue = ResourceFactory.createProperty(NS + "defaultValue");
  
  /**
   * formula used for calculated fields
   * <p/>
   */
  public static final Property formula = ResourceFactory.createProperty(NS + "formula");
  
  /**
   * the complete field name in format <app_name>.<object_name>.<field_name>
   * <p/>
   */
  public static final Property fullyQualifiedName = ResourceFactory.createProperty(NS + "fullyQualifiedName");
  
  /**
   * help information provided when occupying a field
   * <p/>
   */
  public static final Property inlineHelpText = ResourceFactory.createProperty(NS + "inlineHelpText");
  
  /**
   * max length of field
   * <p/>
   */
  public static final Property length = ResourceFactory.createProperty(NS + "length");
  
  /**
   * true if the picklist value is active
   * <p/>
   */
  public static final Property picklistItemActiveStatus = ResourceFactory.createProperty(NS + "picklistItemActiveStatus");
  
  /**
   * a label for a picklist value
   * <p/>
   */
  public static final Property picklistItemLabel = ResourceFactory.createProperty(NS + "picklistItemLabel");
  
  /**
   * a value in the picklist items for this field
   * <p/>
   */
  public static final Property picklistItemValue = ResourceFactory.createProperty(NS + "picklistItemValue");
  
  /**
   * Salesforce report type
   * <p/>
   */
  public static final Property reportType = ResourceFactory.createProperty(NS + "reportType");
  
  /**
   * Individuals for the five enumerations below. Each local name equals its constant name. The
   * enums refer to these constants instead of creating their own resources, so changing a local
   * name here changes what getTerm returns for the matching enum constant.
   */
  public static final Resource COMPLIANCE_GROUP_CCPA = ResourceFactory.createResource(NS + "COMPLIANCE_GROUP_CCPA");
  public static final Resource COMPLIANCE_GROUP_COPPA = ResourceFactory.createResource(NS + "COMPLIANCE_GROUP_COPPA");
  public static final Resource COMPLIANCE_GROUP_GDPR = ResourceFactory.createResource(NS + "COMPLIANCE_GROUP_GDPR");
  public static final Resource COMPLIANCE_GROUP_HIPAA = ResourceFactory.createResource(NS + "COMPLIANCE_GROUP_HIPAA");
  public static final Resource COMPLIANCE_GROUP_PCI = ResourceFactory.createResource(NS + "COMPLIANCE_GROUP_PCI");
  public static final Resource COMPLIANCE_GROUP_PERSONAL_INFORMATION = ResourceFactory.createResource(NS + "COMPLIANCE_GROUP_PERSONAL_INFORMATION");
  public static final Resource COMPLIANCE_GROUP_PII = ResourceFactory.createResource(NS + "COMPLIANCE_GROUP_PII");
  public static final Resource DASHBOARD_TYPE_LOGGED_IN_USER = ResourceFactory.createResource(NS + "DASHBOARD_TYPE_LOGGED_IN_USER");
  public static final Resource DASHBOARD_TYPE_MY_TEAM_USER = ResourceFactory.createResource(NS + "DASHBOARD_TYPE_MY_TEAM_USER");
  public static final Resource DASHBOARD_TYPE_SPECIFIED_USER = ResourceFactory.createResource(NS + "DASHBOARD_TYPE_SPECIFIED_USER");
  public static final Resource FIELD_TYPE_ADDRESS = ResourceFactory.createResource(NS + "FIELD_TYPE_ADDRESS");
  public static final Resource FIELD_TYPE_ANY_TYPE = ResourceFactory.createResource(NS + "FIELD_TYPE_ANY_TYPE");
  public static final Resource FIELD_TYPE_BASE64 = ResourceFactory.createResource(NS + "FIELD_TYPE_BASE64");
  public static final Resource FIELD_TYPE_BOOLEAN = ResourceFactory.createResource(NS + "FIELD_TYPE_BOOLEAN");
  public static final Resource FIELD_TYPE_CALCULATED = ResourceFactory.createResource(NS + "FIELD_TYPE_CALCULATED");
  public static final Resource FIELD_TYPE_COMBOBOX = ResourceFactory.createResource(NS + "FIELD_TYPE_COMBOBOX");
  public static final Resource FIELD_TYPE_CURRENCY = ResourceFactory.createResource(NS + "FIELD_TYPE_CURRENCY");
  public static final Resource FIELD_TYPE_DATA_CATEGORY_GROUP_REFERENCE = ResourceFactory.createResource(NS + "FIELD_TYPE_DATA_CATEGORY_GROUP_REFERENCE");
  public static final Resource FIELD_TYPE_DATE = ResourceFactory.createResource(NS + "FIELD_TYPE_DATE");
  public static final Resource FIELD_TYPE_DATETIME = ResourceFactory.createResource(NS + "FIELD_TYPE_DATETIME");
  public static final Resource FIELD_TYPE_DOUBLE = ResourceFactory.createResource(NS + "FIELD_TYPE_DOUBLE");
  public static final Resource FIELD_TYPE_EMAIL = ResourceFactory.createResource(NS + "FIELD_TYPE_EMAIL");
  public static final Resource FIELD_TYPE_ENCRYPTED_STRING = ResourceFactory.createResource(NS + "FIELD_TYPE_ENCRYPTED_STRING");
  public static final Resource FIELD_TYPE_ID = ResourceFactory.createResource(NS + "FIELD_TYPE_ID");
  public static final Resource FIELD_TYPE_INT = ResourceFactory.createResource(NS + "FIELD_TYPE_INT");
  public static final Resource FIELD_TYPE_JUNCTION_ID_LIST = ResourceFactory.createResource(NS + "FIELD_TYPE_JUNCTION_ID_LIST");
  public static final Resource FIELD_TYPE_LOCATION = ResourceFactory.createResource(NS + "FIELD_TYPE_LOCATION");
  public static final Resource FIELD_TYPE_MASTER_RECORD = ResourceFactory.createResource(NS + "FIELD_TYPE_MASTER_RECORD");
  public static final Resource FIELD_TYPE_MULTI_PICKLIST = ResourceFactory.createResource(NS + "FIELD_TYPE_MULTI_PICKLIST");
  public static final Resource FIELD_TYPE_PERCENT = ResourceFactory.createResource(NS + "FIELD_TYPE_PERCENT");
  public static final Resource FIELD_TYPE_PHONE = ResourceFactory.createResource(NS + "FIELD_TYPE_PHONE");
  public static final Resource FIELD_TYPE_PICKLIST = ResourceFactory.createResource(NS + "FIELD_TYPE_PICKLIST");
  public static final Resource FIELD_TYPE_REFERENCE = ResourceFactory.createResource(NS + "FIELD_TYPE_REFERENCE");
  public static final Resource FIELD_TYPE_STRING = ResourceFactory.createResource(NS + "FIELD_TYPE_STRING");
  public static final Resource FIELD_TYPE_TEXT_AREA = ResourceFactory.createResource(NS + "FIELD_TYPE_TEXT_AREA");
  public static final Resource FIELD_TYPE_URL = ResourceFactory.createResource(NS + "FIELD_TYPE_URL");
  public static final Resource REPORT_FORMAT_MATRIX = ResourceFactory.createResource(NS + "REPORT_FORMAT_MATRIX");
  public static final Resource REPORT_FORMAT_MULTI_BLOCK = ResourceFactory.createResource(NS + "REPORT_FORMAT_MULTI_BLOCK");
  public static final Resource REPORT_FORMAT_SUMMARY = ResourceFactory.createResource(NS + "REPORT_FORMAT_SUMMARY");
  public static final Resource REPORT_FORMAT_TABULAR = ResourceFactory.createResource(NS + "REPORT_FORMAT_TABULAR");
  public static final Resource SECURITY_CLASSIFICATION_CONFIDENTIAL = ResourceFactory.createResource(NS + "SECURITY_CLASSIFICATION_CONFIDENTIAL");
  public static final Resource SECURITY_CLASSIFICATION_INTERNAL = ResourceFactory.createResource(NS + "SECURITY_CLASSIFICATION_INTERNAL");
  public static final Resource SECURITY_CLASSIFICATION_MISSION_CRITICAL = ResourceFactory.createResource(NS + "SECURITY_CLASSIFICATION_MISSION_CRITICAL");
  public static final Resource SECURITY_CLASSIFICATION_PUBLIC = ResourceFactory.createResource(NS + "SECURITY_CLASSIFICATION_PUBLIC");
  public static final Resource SECURITY_CLASSIFICATION_RESTRICTED = ResourceFactory.createResource(NS + "SECURITY_CLASSIFICATION_RESTRICTED");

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
    // Each call builds a new generator. The generator keeps the given model and IRI base for all
    // its later calls and holds no other state.
    return new StatefulGenerator(model, iriBase);
  }
  

  /**
   * Compliance classifications as an enum. Each constant carries its label and the vocabulary
   * individual it stands for.
   */
  public static enum ComplianceGroupEnum implements KosTermEnum {
    /**
     * Each constant pairs a label, used by toString and lookup, with one of the individuals above;
     * constant name and label are identical throughout this enum.
     */
    PII("PII", SalesforceKosTerms.COMPLIANCE_GROUP_PII),
    
    GDPR("GDPR", SalesforceKosTerms.COMPLIANCE_GROUP_GDPR),
    
    PCI("PCI", SalesforceKosTerms.COMPLIANCE_GROUP_PCI),
    
    HIPAA("HIPAA", SalesforceKosTerms.COMPLIANCE_GROUP_HIPAA),
    
    COPPA("COPPA", SalesforceKosTerms.COMPLIANCE_GROUP_COPPA),
    
    /**
     * The only lower case label in this enum while the others are upper case; lookup needs each
     * one spelled exactly as written.
     */
    personal_information("personal_information", SalesforceKosTerms.COMPLIANCE_GROUP_PERSONAL_INFORMATION),
    
    CCPA("CCPA", SalesforceKosTerms.COMPLIANCE_GROUP_CCPA)
    ;
  
    /**
     * Refers to the same resource as the ComplianceGroup class term. Each term enum carries its
     * class term this way next to the per-constant terms from getTerm.
     */
    public final static Resource TYPE_TERM = SalesforceKosTerms.ComplianceGroup;
    
    /**
     * The label, not name(), is the key lookup matches against.
     */
    private final String label;
    private final Resource term;
    
    ComplianceGroupEnum(
        final String label,
        final Resource term
      ) {
      this.label = label;
      this.term  = term;
    }
    
    @Override
    public Resource getTerm() {
      return this.term;
    }
    
    /**
     * lookup compares labels against String.valueOf of its argument, so returning anything but the
     * label here would stop lookup from accepting the enum constants themselves.
     */
    @Override
    public String toString() {
      return this.label;
    }
    
    /**
    * Lookup an enum value with specified label
    * @param value Label of enum to look up
    *
    * @return Enum value with specified label if exists, null otherwise.
    */
    public static ComplianceGroupEnum lookup(final Object value) {
      // The argument goes through String.valueOf, so a null argument becomes the text "null",
      // matches no label and yields null. Passing a constant of this enum finds that same
      // constant, because toString returns its label. Matching is exact and case sensitive, so
      // "pii" or "Gdpr" finds nothing. Each call scans all seven constants in declaration order,
      // and if two labels were ever equal the one declared first would win.
      return (ComplianceGroupEnum)
          EnumSet
            .allOf(ComplianceGroupEnum.class)
            .stream()
            .filter(v -> ((ComplianceGroupEnum)v).label.equals(String.valueOf(value)))
            .findFirst()
            .orElse(null);
      }
  }

  /**
   * Same shape as ComplianceGroupEnum: label for toString and lookup, term for getTerm, TYPE_TERM
   * pointing at DashboardType.
   */
  public static enum DashboardTypeEnum implements KosTermEnum {
    my_team_user("my_team_user", SalesforceKosTerms.DASHBOARD_TYPE_MY_TEAM_USER),
    
    specified_user("specified_user", SalesforceKosTerms.DASHBOARD_TYPE_SPECIFIED_USER),
    
    logged_in_user("logged_in_user", SalesforceKosTerms.DASHBOARD_TYPE_LOGGED_IN_USER)
    ;
  
    public final static Resource TYPE_TERM = SalesforceKosTerms.DashboardType;
    
    private final String label;
    private final Resource term;
    
    DashboardTypeEnum(
        final String label,
        final Resource term
      ) {
      this.label = label;
      this.term  = term;
    }
    
    @Override
    public Resource getTerm() {
      return this.term;
    }
    
    @Override
    public String toString() {
      return this.label;
    }
    
    /**
    * Lookup an enum value with specified label
    * @param value Label of enum to look up
    *
    * @return Enum value with specified label if exists, null otherwise.
    */
    public static DashboardTypeEnum lookup(final Object value) {
      // Same matching rules as ComplianceGroupEnum.lookup: exact, case sensitive, null in gives
      // null out.
      return (DashboardTypeEnum)
          EnumSet
            .allOf(DashboardTypeEnum.class)
            .stream()
            .filter(v -> ((DashboardTypeEnum)v).label.equals(String.valueOf(value)))
            .findFirst()
            .orElse(null);
      }
  }

  /**
   * Twenty-six field types, one for each FIELD_TYPE individual above. Labels are lower case except
   * URL, and three keep a trailing underscore.
   */
  public static enum FieldTypeEnum implements KosTermEnum {
    calculated("calculated", SalesforceKosTerms.FIELD_TYPE_CALCULATED),
    
    location("location", SalesforceKosTerms.FIELD_TYPE_LOCATION),
    
    text_area("text_area", SalesforceKosTerms.FIELD_TYPE_TEXT_AREA),
    
    base64("base64", SalesforceKosTerms.FIELD_TYPE_BASE64),
    
    percent("percent", SalesforceKosTerms.FIELD_TYPE_PERCENT),
    
    master_record("master_record", SalesforceKosTerms.FIELD_TYPE_MASTER_RECORD),
    
    junction_id_list("junction_id_list", SalesforceKosTerms.FIELD_TYPE_JUNCTION_ID_LIST),
    
    data_category_group_reference("data_category_group_reference", SalesforceKosTerms.FIELD_TYPE_DATA_CATEGORY_GROUP_REFERENCE),
    
    /**
     * The label keeps the trailing underscore of the constant name, so lookup("double_") finds
     * this constant while lookup("double") returns null; boolean_ and int_ behave the same way.
     */
    double_("double_", SalesforceKosTerms.FIELD_TYPE_DOUBLE),
    
    phone("phone", SalesforceKosTerms.FIELD_TYPE_PHONE),
    
    boolean_("boolean_", SalesforceKosTerms.FIELD_TYPE_BOOLEAN),
    
    reference("reference", SalesforceKosTerms.FIELD_TYPE_REFERENCE),
    
    currency("currency", SalesforceKosTerms.FIELD_TYPE_CURRENCY),
    
    multi_picklist("multi_picklist", SalesforceKosTerms.FIELD_TYPE_MULTI_PICKLIST),
    
    date("date", SalesforceKosTerms.FIELD_TYPE_DATE),
    
    combobox("combobox", SalesforceKosTerms.FIELD_TYPE_COMBOBOX),
    
    /**
     * The only upper case label in this enum; since lookup is case sensitive, lookup("url")
     * returns null.
     */
    URL("URL", SalesforceKosTerms.FIELD_TYPE_URL),
    
    address("address", SalesforceKosTerms.FIELD_TYPE_ADDRESS),
    
    email("email", SalesforceKosTerms.FIELD_TYPE_EMAIL),
    
    string("string", SalesforceKosTerms.FIELD_TYPE_STRING),
    
    int_("int_", SalesforceKosTerms.FIELD_TYPE_INT),
    
    datetime("datetime", SalesforceKosTerms.FIELD_TYPE_DATETIME),
    
    id("id", SalesforceKosTerms.FIELD_TYPE_ID),
    
    picklist("picklist", SalesforceKosTerms.FIELD_TYPE_PICKLIST),
    
    any_type("any_type", SalesforceKosTerms.FIELD_TYPE_ANY_TYPE),
    
    encrypted_string("encrypted_string", SalesforceKosTerms.FIELD_TYPE_ENCRYPTED_STRING)
    ;
  
    public final static Resource TYPE_TERM = SalesforceKosTerms.FieldType;
    
    private final String label;
    private final Resource term;
    
    FieldTypeEnum(
        final String label,
        final Resource term
      ) {
      this.label = label;
      this.term  = term;
    }
    
    @Override
    public Resource getTerm() {
      return this.term;
    }
    
    @Override
    public String toString() {
      return this.label;
    }
    
    /**
    * Lookup an enum value with specified label
    * @param value Label of enum to look up
    *
    * @return Enum value with specified label if exists, null otherwise.
    */
    public static FieldTypeEnum lookup(final Object value) {
      // Same matching rules as ComplianceGroupEnum.lookup. It scans all twenty-six constants, and
      // the underscore labels must be passed with their underscore.
      return (FieldTypeEnum)
          EnumSet
            .allOf(FieldTypeEnum.class)
            .stream()
            .filter(v -> ((FieldTypeEnum)v).label.equals(String.valueOf(value)))
            .findFirst()
            .orElse(null);
      }
  }

  /**
   * Same shape as ComplianceGroupEnum, with TYPE_TERM pointing at ReportFormat and all labels
   * lower case.
   */
  public static enum ReportFormatEnum implements KosTermEnum {
    matrix("matrix", SalesforceKosTerms.REPORT_FORMAT_MATRIX),
    
    summary("summary", SalesforceKosTerms.REPORT_FORMAT_SUMMARY),
    
    tabular("tabular", SalesforceKosTerms.REPORT_FORMAT_TABULAR),
    
    multi_block("multi_block", SalesforceKosTerms.REPORT_FORMAT_MULTI_BLOCK)
    ;
  
    public final static Resource TYPE_TERM = SalesforceKosTerms.ReportFormat;
    
    private final String label;
    private final Resource term;
    
    ReportFormatEnum(
        final String label,
        final Resource term
      ) {
      this.label = label;
      this.term  = term;
    }
    
    @Override
    public Resource getTerm() {
      return this.term;
    }
    
    @Override
    public String toString() {
      return this.label;
    }
    
    /**
    * Lookup an enum value with specified label
    * @param value Label of enum to look up
    *
    * @return Enum value with specified label if exists, null otherwise.
    */
    public static ReportFormatEnum lookup(final Object value) {
      // Same matching rules as ComplianceGroupEnum.lookup: exact, case sensitive, null in gives
      // null out.
      return (ReportFormatEnum)
          EnumSet
            .allOf(ReportFormatEnum.class)
            .stream()
            .filter(v -> ((ReportFormatEnum)v).label.equals(String.valueOf(value)))
            .findFirst()
            .orElse(null);
      }
  }

  /**
   * Same shape as ComplianceGroupEnum, with TYPE_TERM pointing at SecurityClassification; only
   * public_ differs from its plain word.
   */
  public static enum SecurityClassificationEnum implements KosTermEnum {
    confidential("confidential", SalesforceKosTerms.SECURITY_CLASSIFICATION_CONFIDENTIAL),
    
    mission_critical("mission_critical", SalesforceKosTerms.SECURITY_CLASSIFICATION_MISSION_CRITICAL),
    
    internal("internal", SalesforceKosTerms.SECURITY_CLASSIFICATION_INTERNAL),
    
    /**
     * The label is "public_" with the underscore, so lookup("public") returns null.
     */
    public_("public_", SalesforceKosTerms.SECURITY_CLASSIFICATION_PUBLIC),
    
    restricted("restricted", SalesforceKosTerms.SECURITY_CLASSIFICATION_RESTRICTED)
    ;
  
    public final static Resource TYPE_TERM = SalesforceKosTerms.SecurityClassification;
    
    private final String label;
    private final Resource term;
    
    SecurityClassificationEnum(
        final String label,
        final Resource term
      ) {
      this.label = label;
      this.term  = term;
    }
    
    @Override
    public Resource getTerm() {
      return this.term;
    }
    
    @Override
    public String toString() {
      return this.label;
    }
    
    /**
    * Lookup an enum value with specified label
    * @param value Label of enum to look up
    *
    * @return Enum value with specified label if exists, null otherwise.
    */
    public static SecurityClassificationEnum lookup(final Object value) {
      // Same matching rules as ComplianceGroupEnum.lookup; "public" without the underscore finds
      // nothing.
      return (SecurityClassificationEnum)
          EnumSet
            .allOf(SecurityClassificationEnum.class)
            .stream()
            .filter(v -> ((SecurityClassificationEnum)v).label.equals(String.valueOf(value)))
            .findFirst()
            .orElse(null);
      }
  }

  /**
   * mode for generating new object by reusing application specific information, such as IDs, UUIDs, URIs and similar
   */
  public static class StatefulGenerator extends KosOntologyGeneratorBase {
    
    /**
     * Every generate method writes its wrapper against this one model, and iriBase is the first
     * argument of every coinIriFromHash call.
     */
    private final Model model;
    private final String iriBase;
    
    /**
     * Package private, so code outside org.garvora obtains instances only through
     * SalesforceKosTerms.statefulGenerator. Neither argument is checked here.
     */
    StatefulGenerator(Model model, String iriBase) {
      this.model   = model;
      this.iriBase = iriBase;
    }
    
    /**
     * creates an IRI for a "Dashboard"
     *
     * @param context identifies the entity context (e.g. com.open-kos)
     * @param subContext identifies a sub context in which the ID should be managed (e.g. "sap-local")
     * @param tenant identifies further distinction in sub context in which the ID should be managed, limited to the same tenant despite same entity type (e.g. 100)
     * @param id identifies the domain object to be represented by the IRI
     *
     * @return the IRI String
     */
    public String coinDashboardIri(String context, String subContext, String tenant, String id) {
      // The type key "sf-dashboard" is passed twice, before the context and again after the sub
      // context. Every coin method here follows this shape with its own key. So a dashboard and a
      // report that share context, sub context, tenant and id still hand different inputs to
      // coinIriFromHash. Changing a key or the argument order changes the inputs for every entity
      // of that type.
      return coinIriFromHash(iriBase, "sf-dashboard", context, subContext, "sf-dashboard", tenant, id);
    }
    
    /**
    * creates an instance of "Dashboard" from given minimal information. This call is guaranteed to not create a duplicate!
    *
    * @param context identifies the entity context (e.g. com.open-kos)
    * @param subContext identifies a sub context in which the ID should be managed (e.g. "sap-local")
    * @param tenant identifies further distinction in sub context in which the ID should be managed, limited to the same tenant despite same entity type (e.g. 100)
    * @param id identifies the object to be created
    *
    * @return an instance of {@link Dashboard}.
    */
    public Dashboard generateDashboard(String context, String subContext, String tenant, String id) {
      // The IRI comes from coinDashboardIri with the same arguments, so a resource generated here
      // and an IRI coined on its own for those arguments always agree. The wrapper is built on the
      // model passed to statefulGenerator.
      return new DashboardImpl(model, coinDashboardIri(context, subContext, tenant, id));
    }
    
    /**
     * creates an IRI for a "Report"
     *
     * @param context identifies the entity context (e.g. com.open-kos)
     * @param subContext identifies a sub context in which the ID should be managed (e.g. "sap-local")
     * @param tenant identifies further distinction in sub context in which the ID should be managed, limited to the same tenant despite same entity type (e.g. 100)
     * @param id identifies the domain object to be represented by the IRI
     *
     * @return the IRI String
     */
    public String coinReportIri(String context, String subContext, String tenant, String id) {
      return coinIriFromHash(iriBase, "sf-report", context, subContext, "sf-report", tenant, id);
    }
    
    /**
    * creates an instance of "Report" from given minimal information. This call is guaranteed to not create a duplicate!
    *
    * @param context identifies the entity context (e.g. com.open-kos)
    * @param subContext identifies a sub context in which the ID should be managed (e.g. "sap-local")
    * @param tenant identifies further distinction in sub context in which the ID should be managed, limited to the same tenant despite same entity type (e.g. 100)
    * @param id identifies the object to be created
    *
    * @return an instance of {@link Report}.
    */
    public Report generateReport(String context, String subContext, String tenant, String id) {
      // Delegates to coinReportIri, so generated reports and separately coined report IRIs always
      // agree for the same arguments.
      return new ReportImpl(model, coinReportIri(context, subContext, tenant, id));
    }
    
    /**
     * creates an IRI for a "ReportColumn"
     *
     * @param context identifies the entity context (e.g. com.open-kos)
     * @param subContext identifies a sub context in which the ID should be managed (e.g. "sap-local")
     * @param tenant identifies further distinction in sub context in which the ID should be managed, limited to the same tenant despite same entity type (e.g. 100)
     * @param reportId identifies the domain object to be represented by the IRI
     * @param columnName identifies the domain object to be represented by the IRI
     *
     * @return the IRI String
     */
    public String coinReportColumnIri(String context, String subContext, String tenant, String reportId, String columnName) {
      // reportId comes before columnName; swapping them gives different inputs. A column name
      // therefore only identifies a column together with its report id.
      return coinIriFromHash(iriBase, "sf-report-column", context, subContext, "sf-report-column", tenant, reportId, 
                                columnName);
    }
    
    /**
    * creates an instance of "ReportColumn" from given minimal information. This call is guaranteed to not create a duplicate!
    *
    * @param context identifies the entity context (e.g. com.open-kos)
    * @param subContext identifies a sub context in which the ID should be managed (e.g. "sap-local")
    * @param tenant identifies further distinction in sub context in which the ID should be managed, limited to the same tenant despite same entity type (e.g. 100)
    * @param reportId identifies the object to be created
    * @param columnName identifies the object to be created
    *
    * @return an instance of {@link ReportColumn}.
    */
    public ReportColumn generateReportColumn(String context, String subContext, String tenant, String reportId, String columnName) {
      // Delegates to coinReportColumnIri with reportId and columnName in the same order, so both
      // methods agree on the IRI.
      return new ReportColumnImpl(model, coinReportColumnIri(context, subContext, tenant, reportId, columnName));
    }
    
    /**
     * creates an IRI for a "SalesforceField"
     *
     * @param context identifies the entity context (e.g. com.open-kos)
     * @param subContext identifies a sub context in which the ID should be managed (e.g. "sap-local")
     * @param tenant identifies further distinction in sub context in which the ID should be managed, limited to the same tenant despite same entity type (e.g. 100)
     * @param objectName identifies the domain object to be represented by the IRI
     * @param fieldName identifies the domain object to be represented by the IRI
     *
     * @return the IRI String
     */
    public String coinSalesforceFieldIri(String context, String subContext, String tenant, String objectName, String fieldName) {
      // A field is keyed by object name plus field name, so the same field name on two objects
      // gives two different inputs.
      return coinIriFromHash(iriBase, "sf-field", context, subContext, "sf-field", tenant, objectName, 
                                fieldName);
    }
    
    /**
    * creates an instance of "SalesforceField" from given minimal information. This call is guaranteed to not create a duplicate!
    *
    * @param context identifies the entity context (e.g. com.open-kos)
    * @param subContext identifies a sub context in which the ID should be managed (e.g. "sap-local")
    * @param tenant identifies further distinction in sub context in which the ID should be managed, limited to the same tenant despite same entity type (e.g. 100)
    * @param objectName identifies the object to be created
    * @param fieldName identifies the object to be created
    *
    * @return an instance of {@link SalesforceField}.
    */
    public SalesforceField generateSalesforceField(String context, String subContext, String tenant, String objectName, String fieldName) {
      // Delegates to coinSalesforceFieldIri with objectName and fieldName in the same order, so
      // both methods agree on the IRI.
      return new SalesforceFieldImpl(model, coinSalesforceFieldIri(context, subContext, tenant, objectName, fieldName));
    }
    
    /**
     * creates an IRI for a "SalesforceObject"
     *
     * @param context identifies the entity context (e.g. com.open-kos)
     * @param subContext identifies a sub context in which the ID should be managed (e.g. "sap-local")
     * @param tenant identifies further distinction in sub context in which the ID should be managed, limited to the same tenant despite same entity type (e.g. 100)
     * @param objectName identifies the domain object to be represented by the IRI
     *
     * @return the IRI String
     */
    public String coinSalesforceObjectIri(String context, String subContext, String tenant, String objectName) {
      // Only the object name follows the tenant here. A field coined with this object name also
      // carries its own field name and the key "sf-field", so its inputs differ from the object's.
      return coinIriFromHash(iriBase, "sf-object", context, subContext, "sf-object", tenant, objectName);
    }
    
    /**
    * creates an instance of "SalesforceObject" from given minimal information. This call is guaranteed to not create a duplicate!
    *
    * @param context identifies the entity context (e.g. com.open-kos)
    * @param subContext identifies a sub context in which the ID should be managed (e.g. "sap-local")
    * @param tenant identifies further distinction in sub context in which the ID should be managed, limited to the same tenant despite same entity type (e.g. 100)
    * @param objectName identifies the object to be created
    *
    * @return an instance of {@link SalesforceObject}.
    */
    public SalesforceObject generateSalesforceObject(String context, String subContext, String tenant, String objectName) {
      // Delegates to coinSalesforceObjectIri, so generated objects and coined object IRIs always
      // agree for the same arguments.
      return new SalesforceObjectImpl(model, coinSalesforceObjectIri(context, subContext, tenant, objectName));
    }
  }
}
