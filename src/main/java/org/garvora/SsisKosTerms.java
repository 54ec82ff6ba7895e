/*
 * Defines the kos-ssis vocabulary as Jena classes, properties and enumerated individuals that
 * belong to no model, each built as NS plus a local name, with a prefix map pairing kos-ssis with
 * NS. The nested StatefulGenerator holds one Model and one IRI base. Each coin method sends
 * iriBase, a type slug, context, subContext, the slug again, tenant, type and a chain of
 * identifiers to the inherited coinIriFromHash, between eight and eleven strings in all. Each
 * generate method passes the coined IRI and the shared model to the Impl for that type. Calls may
 * come in any order, because the generator's fields are final.
 */
package org.garvora;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.garvora.ssis.SsisColumn;
import org.garvora.ssis.SsisColumnImpl;
import org.garvora.ssis.SsisConnectionManager;
import org.garvora.ssis.SsisConnectionManagerImpl;
import org.garvora.ssis.SsisControlFlowExecutable;
import org.garvora.ssis.SsisControlFlowExecutableImpl;
import org.garvora.ssis.SsisDataFlowComponent;
import org.garvora.ssis.SsisDataFlowComponentImpl;
import org.garvora.ssis.SsisDataFlowExecutable;
import org.garvora.ssis.SsisDataFlowExecutableImpl;
import org.garvora.ssis.SsisEnvironment;
import org.garvora.ssis.SsisEnvironmentImpl;
import org.garvora.ssis.SsisEnvironmentVariable;
import org.garvora.ssis.SsisEnvironmentVariableImpl;
import org.garvora.ssis.SsisExecution;
import org.garvora.ssis.SsisExecutionImpl;
import org.garvora.ssis.SsisFolder;
import org.garvora.ssis.SsisFolderImpl;
import org.garvora.ssis.SsisOperation;
import org.garvora.ssis.SsisOperationImpl;
import org.garvora.ssis.SsisPackage;
import org.garvora.ssis.SsisPackageImpl;
import org.garvora.ssis.SsisParameter;
import org.garvora.ssis.SsisParameterImpl;
import org.garvora.ssis.SsisProject;
import org.garvora.ssis.SsisProjectImpl;

/**
 * Vocabulary constants for the kos-ssis namespace (SQL Server Integration Services).
 */
public class SsisKosTerms
{
  /**
   * The namespace of this ontology.
   */
  public static final String NS = "https://open-kos.org/ext/kos-ssis/";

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
                              .put("kos-ssis"   , NS)
                              .build();

  // vocabulary

  public static final Resource SsisColumn = ResourceFactory.createResource(NS + "SsisColumn");
  /**
   * Each class constant shares its simple name with an imported interface; in expression position
   * Java reads the bare name as this field, so within this class the interfaces appear only where
   * a type is required, such as generate return types.
   */
  public static final Resource SsisConnectionManager = ResourceFactory.createResource(NS + "SsisConnectionManager");
  public static final Resource SsisControlFlowExecutable = ResourceFactory.createResource(NS + "SsisControlFlowExecutable");
  public static final Resource SsisDataFlowComponent = ResourceFactory.createResource(NS + "SsisDataFlowComponent");
  public static final Resource SsisDataFlowExecutable = ResourceFactory.createResource(NS + "SsisDataFlowExecutable");
  public static final Resource SsisEnvironment = ResourceFactory.createResource(NS + "SsisEnvironment");
  public static final Resource SsisEnvironmentVariable = ResourceFactory.createResource(NS + "SsisEnvironmentVariable");
  public static final Resource SsisExecution = ResourceFactory.createResource(NS + "SsisExecution");
  public static final Resource SsisFolder = ResourceFactory.createResource(NS + "SsisFolder");
  public static final Resource SsisOperation = ResourceFactory.createResource(NS + "SsisOperation");
  public static final Resource SsisPackage = ResourceFactory.createResource(NS + "SsisPackage");
  public static final Resource SsisParameter = ResourceFactory.createResource(NS + "SsisParameter");
  public static final Resource SsisProject = ResourceFactory.createResource(NS + "SsisProject");

  /**
   * Properties, like the classes, are NS plus local name; renaming a field leaves the IRI
   * unchanged, while editing the string changes which stored statements the constant matches.
   */
  public static final Property accessesDataFrom = ResourceFactory.createProperty(NS + "accessesDataFrom");
  public static final Property availablePageMemory = ResourceFactory.createProperty(NS + "availablePageMemory");
  public static final Property availablePhysicalMemory = ResourceFactory.createProperty(NS + "availablePhysicalMemory");
  /**
   * Same local name as the connectionString property in the kos-ssrs vocabulary, but a different
   * NS, so the two constants are different properties and equals between them is false.
   */
  public static final Property connectionString = ResourceFactory.createProperty(NS + "connectionString");
  public static final Property connectsTo = ResourceFactory.createProperty(NS + "connectsTo");
  public static final Property containsControlFlowExecutable = ResourceFactory.createProperty(NS + "containsControlFlowExecutable");
  public static final Property containsDataFlowComponent = ResourceFactory.createProperty(NS + "containsDataFlowComponent");
  public static final Property containsDataFlowExecutable = ResourceFactory.createProperty(NS + "containsDataFlowExecutable");
  public static final Property containsEnvironmentVariable = ResourceFactory.createProperty(NS + "containsEnvironmentVariable");
  public static final Property containsPackage = ResourceFactory.createProperty(NS + "containsPackage");
  public static final Property containsSsisResource = ResourceFactory.createProperty(NS + "containsSsisResource");
  public static final Property cpuCount = ResourceFactory.createProperty(NS + "cpuCount");
  public static final Property deployedAt = ResourceFactory.createProperty(NS + "deployedAt");
  public static final Property deployedBy = ResourceFactory.createProperty(NS + "deployedBy");
  public static final Property entryPoint = ResourceFactory.createProperty(NS + "entryPoint");
  public static final Property errorOrTruncationOperation = ResourceFactory.createProperty(NS + "errorOrTruncationOperation");
  public static final Property errorRowDisposition = ResourceFactory.createProperty(NS + "errorRowDisposition");
  public static final Property executionCount = ResourceFactory.createProperty(NS + "executionCount");
  public static final Property hasOperationType = ResourceFactory.createProperty(NS + "hasOperationType");
  public static final Property hasParameter = ResourceFactory.createProperty(NS + "hasParameter");
  public static final Property hasSideEffects = ResourceFactory.createProperty(NS + "hasSideEffects");
  public static final Property hasStatus = ResourceFactory.createProperty(NS + "hasStatus");
  public static final Property isConnectionFor = ResourceFactory.createProperty(NS + "isConnectionFor");
  public static final Property isSorted = ResourceFactory.createProperty(NS + "isSorted");
  public static final Property machineName = ResourceFactory.createProperty(NS + "machineName");
  public static final Property packageFormatVersion = ResourceFactory.createProperty(NS + "packageFormatVersion");
  public static final Property projectFormatVersion = ResourceFactory.createProperty(NS + "projectFormatVersion");
  public static final Property refId = ResourceFactory.createProperty(NS + "refId");
  public static final Property refersEnvironmentVariable = ResourceFactory.createProperty(NS + "refersEnvironmentVariable");
  public static final Property required = ResourceFactory.createProperty(NS + "required");
  public static final Property retryCount = ResourceFactory.createProperty(NS + "retryCount");
  public static final Property retryInterval = ResourceFactory.createProperty(NS + "retryInterval");
  public static final Property sensitive = ResourceFactory.createProperty(NS + "sensitive");
  public static final Property serverName = ResourceFactory.createProperty(NS + "serverName");
  public static final Property sqlStatement = ResourceFactory.createProperty(NS + "sqlStatement");
  public static final Property startedBy = ResourceFactory.createProperty(NS + "startedBy");
  public static final Property stoppedBy = ResourceFactory.createProperty(NS + "stoppedBy");
  public static final Property totalPageMemory = ResourceFactory.createProperty(NS + "totalPageMemory");
  public static final Property totalPhysicalMemory = ResourceFactory.createProperty(NS + "totalPhysicalMemory");
  public static final Property truncationRowDisposition = ResourceFactory.createProperty(NS + "truncationRowDisposition");
  /**
   * Inside StatefulGenerator the String parameter named type hides this static field, so in the
   * coin and generate methods type always means the caller's string and never this Property.
   */
  public static final Property type = ResourceFactory.createProperty(NS + "type");
  public static final Property usesEnvironment = ResourceFactory.createProperty(NS + "usesEnvironment");
  /**
   * A field called value: the generator methods have no parameter of that name, so there the bare
   * name refers to this Property.
   */
  public static final Property value = ResourceFactory.createProperty(NS + "value");
  public static final Property version = ResourceFactory.createProperty(NS + "version");
  public static final Property versionBuild = ResourceFactory.createProperty(NS + "versionBuild");
  public static final Property versionComments = ResourceFactory.createProperty(NS + "versionComments");
  public static final Property versionGuid = ResourceFactory.createProperty(NS + "versionGuid");
  public static final Property versionMajor = ResourceFactory.createProperty(NS + "versionMajor");
  public static final Property versionMinor = ResourceFactory.createProperty(NS + "versionMinor");

  /**
   * Status of an execution or operation (catalog.executions.status, catalog.operations.status).
   */
  public static final Resource PROCESS_STATUS_CREATED = ResourceFactory.createResource(NS + "PROCESS_STATUS_CREATED");
  /**
   * Status individuals are created like the classes; nothing in this class maps a numeric server
   * status onto them, so that mapping belongs to the code that reads the catalog.
   */
  public static final Resource PROCESS_STATUS_RUNNING = ResourceFactory.createResource(NS + "PROCESS_STATUS_RUNNING");
  public static final Resource PROCESS_STATUS_CANCELED = ResourceFactory.createResource(NS + "PROCESS_STATUS_CANCELED");
  public static final Resource PROCESS_STATUS_FAILED = ResourceFactory.createResource(NS + "PROCESS_STATUS_FAILED");
  public static final Resource PROCESS_STATUS_PENDING = ResourceFactory.createResource(NS + "PROCESS_STATUS_PENDING");
  public static final Resource PROCESS_STATUS_ENDED_UNEXPECTEDLY = ResourceFactory.createResource(NS + "PROCESS_STATUS_ENDED_UNEXPECTEDLY");
  public static final Resource PROCESS_STATUS_SUCCEEDED = ResourceFactory.createResource(NS + "PROCESS_STATUS_SUCCEEDED");
  public static final Resource PROCESS_STATUS_STOPPING = ResourceFactory.createResource(NS + "PROCESS_STATUS_STOPPING");
  public static final Resource PROCESS_STATUS_COMPLETED = ResourceFactory.createResource(NS + "PROCESS_STATUS_COMPLETED");

  /**
   * Type of an operation (catalog.operations.operation_type).
   */
  public static final Resource OPERATION_TYPE_INITIALIZATION = ResourceFactory.createResource(NS + "OPERATION_TYPE_INITIALIZATION");
  /**
   * Operation types follow the same scheme, individuals with no link here to the hasOperationType
   * property, so callers choose which one to attach.
   */
  public static final Resource OPERATION_TYPE_RETENTION_WINDOW = ResourceFactory.createResource(NS + "OPERATION_TYPE_RETENTION_WINDOW");
  public static final Resource OPERATION_TYPE_MAX_PROJECT_VERSIONS = ResourceFactory.createResource(NS + "OPERATION_TYPE_MAX_PROJECT_VERSIONS");
  public static final Resource OPERATION_TYPE_DEPLOY_PROJECT = ResourceFactory.createResource(NS + "OPERATION_TYPE_DEPLOY_PROJECT");
  public static final Resource OPERATION_TYPE_RESTORE_PROJECT = ResourceFactory.createResource(NS + "OPERATION_TYPE_RESTORE_PROJECT");
  public static final Resource OPERATION_TYPE_CREATE_AND_START_EXECUTION = ResourceFactory.createResource(NS + "OPERATION_TYPE_CREATE_AND_START_EXECUTION");
  public static final Resource OPERATION_TYPE_STOP_OPERATION = ResourceFactory.createResource(NS + "OPERATION_TYPE_STOP_OPERATION");
  public static final Resource OPERATION_TYPE_VALIDATE_PROJECT = ResourceFactory.createResource(NS + "OPERATION_TYPE_VALIDATE_PROJECT");
  public static final Resource OPERATION_TYPE_VALIDATE_PACKAGE = ResourceFactory.createResource(NS + "OPERATION_TYPE_VALIDATE_PACKAGE");
  public static final Resource OPERATION_TYPE_CONFIGURE_CATALOG = ResourceFactory.createResource(NS + "OPERATION_TYPE_CONFIGURE_CATALOG");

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
    // Each call builds a new generator and nothing is cached, so several generators can work on
    // one model at once.
    return new StatefulGenerator(model, iriBase);
  }

  /**
   * mode for generating new object by reusing application specific information, such as IDs, UUIDs, URIs and similar.
   * Every coin method takes (context, subContext, tenant, type, ids...): the tenant is the SSIS server and the type
   * the SsisResourceType name.
   */
  public static class StatefulGenerator extends KosOntologyGeneratorBase {

    /**
     * Passed unchanged to every Impl constructor, so every object from this generator is bound to
     * the same Model.
     */
    private final Model model;
    /**
     * First argument of every coinIriFromHash call and never reassigned, so all IRIs from one
     * generator share this base input.
     */
    private final String iriBase;

    /**
     * Package-private, so code outside org.garvora has to go through statefulGenerator; no
     * argument is checked here.
     */
    StatefulGenerator(Model model, String iriBase) {
      this.model   = model;
      this.iriBase = iriBase;
    }

    /**
     * Shortest chain: after the slug, context, subContext and the slug again come only tenant,
     * type and folderId, so a folder is told apart by server, type name and its own id.
     */
    public String coinSsisFolderIri(String context, String subContext, String tenant, String type, String folderId) {
      return coinIriFromHash(iriBase, "ssis-folder", context, subContext, "ssis-folder", tenant, type, folderId);
    }

    /**
     * Pattern shared by every generate method here: coin the IRI from exactly the given arguments,
     * then pass it with the shared model to the Impl; equal arguments always mean identical
     * coinIriFromHash inputs.
     */
    public SsisFolder generateSsisFolder(String context, String subContext, String tenant, String type, String folderId) {
      return new SsisFolderImpl(model, coinSsisFolderIri(context, subContext, tenant, type, folderId));
    }

    /**
     * Adds folderId before projectId, so project "7" under folder "1" and project "7" under folder
     * "2" give different inputs.
     */
    public String coinSsisProjectIri(String context, String subContext, String tenant, String type, String folderId, String projectId) {
      return coinIriFromHash(iriBase, "ssis-project", context, subContext, "ssis-project", tenant, type, folderId, projectId);
    }

    /**
     * The folderId given here must match the one used for the folder's own IRI if both are meant
     * to refer to the same folder, since nothing links the two calls.
     */
    public SsisProject generateSsisProject(String context, String subContext, String tenant, String type, String folderId, String projectId) {
      return new SsisProjectImpl(model, coinSsisProjectIri(context, subContext, tenant, type, folderId, projectId));
    }

    /**
     * parentId precedes packageId; the same packageId under two different parentId values gives
     * different inputs.
     */
    public String coinSsisPackageIri(String context, String subContext, String tenant, String type, String parentId, String packageId) {
      return coinIriFromHash(iriBase, "ssis-package", context, subContext, "ssis-package", tenant, type, parentId, packageId);
    }

    public SsisPackage generateSsisPackage(String context, String subContext, String tenant, String type, String parentId, String packageId) {
      return new SsisPackageImpl(model, coinSsisPackageIri(context, subContext, tenant, type, parentId, packageId));
    }

    /**
     * Same shape as the package method, with parentId before environmentId and its own slug, so an
     * environment and a package with equal ids never share inputs.
     */
    public String coinSsisEnvironmentIri(String context, String subContext, String tenant, String type, String parentId, String environmentId) {
      return coinIriFromHash(iriBase, "ssis-environment", context, subContext, "ssis-environment", tenant, type, parentId, environmentId);
    }

    /**
     * An environment's identity in this scheme is tenant, type, parentId and environmentId, the
     * parentId being part of it.
     */
    public SsisEnvironment generateSsisEnvironment(String context, String subContext, String tenant, String type, String parentId, String environmentId) {
      return new SsisEnvironmentImpl(model, coinSsisEnvironmentIri(context, subContext, tenant, type, parentId, environmentId));
    }

    /**
     * Unlike the environment itself, the parentId does not enter here: environment "e1" under
     * parents "A" and "B" coins two environment IRIs, yet variable "X" of "e1" receives the same
     * inputs in both cases.
     */
    public String coinSsisEnvironmentVariableIri(String context, String subContext, String tenant, String type, String environmentId, String variableName) {
      return coinIriFromHash(iriBase, "ssis-environment-variable", context, subContext, "ssis-environment-variable", tenant, type, environmentId, variableName);
    }

    /**
     * Takes the variable's name rather than an id, so the same name under one environmentId always
     * maps to one set of inputs.
     */
    public SsisEnvironmentVariable generateSsisEnvironmentVariable(String context, String subContext, String tenant, String type, String environmentId, String variableName) {
      return new SsisEnvironmentVariableImpl(model, coinSsisEnvironmentVariableIri(context, subContext, tenant, type, environmentId, variableName));
    }

    /**
     * Scoped by projectId with no folderId, so parameter inputs depend on tenant, type, projectId
     * and parameterId only.
     */
    public String coinSsisParameterIri(String context, String subContext, String tenant, String type, String projectId, String parameterId) {
      return coinIriFromHash(iriBase, "ssis-parameter", context, subContext, "ssis-parameter", tenant, type, projectId, parameterId);
    }

    public SsisParameter generateSsisParameter(String context, String subContext, String tenant, String type, String projectId, String parameterId) {
      return new SsisParameterImpl(model, coinSsisParameterIri(context, subContext, tenant, type, projectId, parameterId));
    }

    /**
     * An execution needs only its executionId after tenant and type; no project or package
     * identifiers enter its inputs.
     */
    public String coinSsisExecutionIri(String context, String subContext, String tenant, String type, String executionId) {
      return coinIriFromHash(iriBase, "ssis-execution", context, subContext, "ssis-execution", tenant, type, executionId);
    }

    /**
     * As with every generate method here, a new Impl object is built on each call, over the shared
     * model.
     */
    public SsisExecution generateSsisExecution(String context, String subContext, String tenant, String type, String executionId) {
      return new SsisExecutionImpl(model, coinSsisExecutionIri(context, subContext, tenant, type, executionId));
    }

    /**
     * Same three-part chain as the execution method with a different slug, so an operation and an
     * execution with equal ids still give different inputs.
     */
    public String coinSsisOperationIri(String context, String subContext, String tenant, String type, String operationId) {
      return coinIriFromHash(iriBase, "ssis-operation", context, subContext, "ssis-operation", tenant, type, operationId);
    }

    public SsisOperation generateSsisOperation(String context, String subContext, String tenant, String type, String operationId) {
      return new SsisOperationImpl(model, coinSsisOperationIri(context, subContext, tenant, type, operationId));
    }

    /**
     * A connection manager is keyed by dtsId alone after tenant and type, so the same dtsId seen
     * in two packages yields the same inputs.
     */
    public String coinSsisConnectionManagerIri(String context, String subContext, String tenant, String type, String dtsId) {
      return coinIriFromHash(iriBase, "ssis-connection-manager", context, subContext, "ssis-connection-manager", tenant, type, dtsId);
    }

    public SsisConnectionManager generateSsisConnectionManager(String context, String subContext, String tenant, String type, String dtsId) {
      return new SsisConnectionManagerImpl(model, coinSsisConnectionManagerIri(context, subContext, tenant, type, dtsId));
    }

    /**
     * Longest chain of the executables: parentId, then packageId, then executableRefId, so an
     * equal refId in two packages gives different inputs.
     */
    public String coinSsisControlFlowExecutableIri(String context, String subContext, String tenant, String type, String parentId, String packageId, String executableRefId) {
      return coinIriFromHash(iriBase, "ssis-control-flow-executable", context, subContext, "ssis-control-flow-executable", tenant, type, parentId, packageId, executableRefId);
    }

    public SsisControlFlowExecutable generateSsisControlFlowExecutable(String context, String subContext, String tenant, String type, String parentId, String packageId, String executableRefId) {
      return new SsisControlFlowExecutableImpl(model, coinSsisControlFlowExecutableIri(context, subContext, tenant, type, parentId, packageId, executableRefId));
    }

    /**
     * Same argument shape as the control flow method but a different slug, so passing the same
     * three ids to both never gives the same inputs.
     */
    public String coinSsisDataFlowExecutableIri(String context, String subContext, String tenant, String type, String parentId, String packageId, String componentRefId) {
      return coinIriFromHash(iriBase, "ssis-data-flow-executable", context, subContext, "ssis-data-flow-executable", tenant, type, parentId, packageId, componentRefId);
    }

    public SsisDataFlowExecutable generateSsisDataFlowExecutable(String context, String subContext, String tenant, String type, String parentId, String packageId, String componentRefId) {
      return new SsisDataFlowExecutableImpl(model, coinSsisDataFlowExecutableIri(context, subContext, tenant, type, parentId, packageId, componentRefId));
    }

    /**
     * Third method with the parentId, packageId, refId shape; only the slug separates it from the
     * two above, so the slug strings must stay distinct.
     */
    public String coinSsisDataFlowComponentIri(String context, String subContext, String tenant, String type, String parentId, String packageId, String dataflowRefId) {
      return coinIriFromHash(iriBase, "ssis-data-flow-component", context, subContext, "ssis-data-flow-component", tenant, type, parentId, packageId, dataflowRefId);
    }

    public SsisDataFlowComponent generateSsisDataFlowComponent(String context, String subContext, String tenant, String type, String parentId, String packageId, String dataflowRefId) {
      return new SsisDataFlowComponentImpl(model, coinSsisDataFlowComponentIri(context, subContext, tenant, type, parentId, packageId, dataflowRefId));
    }

    /**
     * Eleven strings reach coinIriFromHash: the column name comes after dataflowRefId, so a column
     * "Id" in two data flow components gives different inputs.
     */
    public String coinSsisColumnIri(String context, String subContext, String tenant, String type, String parentId, String packageId, String dataflowRefId, String columnName) {
      return coinIriFromHash(iriBase, "ssis-column", context, subContext, "ssis-column", tenant, type, parentId, packageId, dataflowRefId, columnName);
    }

    /**
     * Last generate method; a column's inputs carry the full path from tenant down to the
     * component, so every id in the chain must be the same across calls for one column.
     */
    public SsisColumn generateSsisColumn(String context, String subContext, String tenant, String type, String parentId, String packageId, String dataflowRefId, String columnName) {
      return new SsisColumnImpl(model, coinSsisColumnIri(context, subContext, tenant, type, parentId, packageId, dataflowRefId, columnName));
    }
  }
}
