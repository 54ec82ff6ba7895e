/*
 * Harvests SQL Server Integration Services metadata into the RDF catalog model through two
 * independent paths, each switched off by its own configuration flag. The project-deployed path
 * queries the SSISDB catalog views in a fixed order and keeps the rows as lists and maps that
 * later steps search. It then streams each project's deployed archive into a temporary directory
 * and parses the connection-manager and package XML entries inside it. The package-deployed path
 * reads folders and packages from msdb and parses the package XML held in each row. Resources are
 * regenerated from the shared stateful generator by their ids whenever a link is needed, while
 * per-project caches live in SsisProjectResourceHandler and data-flow paths in a DataflowGraph
 * that is rebuilt for each control-flow executable.
 */
package org.garvora.collectors.ssis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jena.graph.Node;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.vocabulary.RDF;
import org.garvora.AbstractCoreKosCollector;
import org.garvora.CatalogIriMint;
import org.garvora.DefaultCatalogIriMintFactory;
import org.garvora.IdentifiableAsset;
import org.garvora.KosTerms;
import org.garvora.SsisKosTerms;
import org.garvora.collectors.FileContainerAsset;
import org.garvora.collectors.jdbc.ConnectionFactory;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.DefaultConnectionFactory;
import org.garvora.collectors.jdbc.DefaultJdbcIriMintFactory;
import org.garvora.collectors.jdbc.JdbcIriMint;
import org.garvora.collectors.jdbc.ResilientConnection;
import org.garvora.collectors.jdbc.sqlserver.SqlServerUtil;
import org.garvora.collectors.ssis.model.SsisResourceType;
import org.garvora.collectors.ssis.model.resultset.Environment;
import org.garvora.collectors.ssis.model.resultset.Execution;
import org.garvora.collectors.ssis.model.resultset.Folder;
import org.garvora.collectors.ssis.model.resultset.Operation;
import org.garvora.collectors.ssis.model.resultset.OperationType;
import org.garvora.collectors.ssis.model.resultset.Parameter;
import org.garvora.collectors.ssis.model.resultset.ProcessStatus;
import org.garvora.collectors.ssis.model.resultset.Project;
import org.garvora.collectors.ssis.model.xml.ColumnDatatype;
import org.garvora.collectors.ssis.model.xml.ConnectionManager;
import org.garvora.collectors.ssis.model.xml.DataflowTaskResource;
import org.garvora.collectors.ssis.model.xml.SsisExecutableResource;
import org.garvora.collectors.ssis.model.xml.SsisGenericColumn;
import org.garvora.collectors.ssis.model.xml.SsisPackageDetail;
import org.garvora.collectors.ssis.model.xml.SsisPackageExecutable;
import org.garvora.events.EventReporter;
import org.garvora.external_ontologies.PROV;
import org.garvora.ssis.SsisColumn;
import org.garvora.ssis.SsisConnectionManager;
import org.garvora.ssis.SsisControlFlowExecutable;
import org.garvora.ssis.SsisDataFlowComponent;
import org.garvora.ssis.SsisDataFlowExecutable;
import org.garvora.ssis.SsisEnvironment;
import org.garvora.ssis.SsisEnvironmentVariable;
import org.garvora.ssis.SsisExecution;
import org.garvora.ssis.SsisFolder;
import org.garvora.ssis.SsisOperation;
import org.garvora.ssis.SsisPackage;
import org.garvora.ssis.SsisParameter;
import org.garvora.ssis.SsisProject;

/**
 * The base class calls collectDetail for a harvest and dryRun for a connection check. Every field
 * is per instance, so each collector instance gets its own temporary directory and archive path.
 */
public class SsisCollector extends AbstractCoreKosCollector<SsisConfiguration> {
    static final String COLLECTOR_NAME = "SSIS";
    static final String COLLECTOR_CATEGORY = "SSIS";
    protected static final String DATABASE_SSISDB = "SSISDB";
    protected static final String DATABASE_MSDB = "MSDB";
    /**
     * Each instance gets its own directory under the JVM temp dir, named with five random digits.
     * cleanUp deletes this directory itself, not just its contents, so createRequiredDirectory
     * must run again before each project archive is written.
     */
    private final String TMP_DIR = Paths.get(System.getProperty("java.io.tmpdir") , "tmp-kos-ssis-project-" + RandomStringUtils.randomNumeric(5)).toString();
    /**
     * A single archive path is reused for every project, and each project's download overwrites
     * the previous one. Projects must therefore be fetched and read one at a time, as
     * catalogProjectDetails does.
     */
    private final String TMP_FILE = TMP_DIR + File.separator + "kos-ssis-project.zip";
    /**
     * connect uses this factory to open every JDBC connection. jdbcMintFactory coins database,
     * schema, table and column IRIs, and defaultMintFactory coins file, directory and generic
     * column IRIs.
     */
    private final ConnectionFactory connectionFactory = new DefaultConnectionFactory();
    private final DefaultJdbcIriMintFactory jdbcMintFactory = new DefaultJdbcIriMintFactory();
    private final DefaultCatalogIriMintFactory defaultMintFactory = new DefaultCatalogIriMintFactory();

    @Override
    protected void collectDetail(SsisConfiguration config, CatalogIriMint catalogIriMint) {
        reportStatusInfo("Starting to collect SQL Server Integration Services (SSIS) metadata");
        catalogModel.setNsPrefixes(SsisKosTerms.CANONICAL_NS_MAP);
        SsisKosTerms.StatefulGenerator ssisGenerator = SsisKosTerms.statefulGenerator(catalogModel, config.getIriBase());
        if(!config.isDisableProjectDeployedModel()) {
            catalogProjectDeployedSsisResources(ssisGenerator, config);
        }
        if(!config.isDisablePackageDeployedModel()) {
            catalogPackageDeployedSsisResources(ssisGenerator, config);
        }
        if(config.isDisablePackageDeployedModel() && config.isDisableProjectDeployedModel()) {
            reportInfo("Both project and package deployed models are disabled. At least one model should be enabled.");
        }
    }

    /**
     * The calls run in data-dependency order. Folders yield the name-to-id map that environment
     * references and parameters need, and projects feed package linking. Packages and environments
     * feed parameters, while projects and packages feed executions, operations and project
     * details. A failed query leaves its list short or empty, and later steps then skip the links
     * they cannot resolve.
     */
    private void catalogProjectDeployedSsisResources(SsisKosTerms.StatefulGenerator ssisGenerator, SsisConfiguration config) {
        reportStatusInfo("Collecting SSIS resources deployed using project deployment model");
        Map<String, String> ssisFolders = catalogFolders(ssisGenerator, config);
        List<Project> ssisProjects = catalogProjects(ssisGenerator, config);
        List<org.garvora.collectors.ssis.model.resultset.Package> ssisPackages = catalogPackages(ssisGenerator, config, ssisProjects);
        List<Environment> environmentList = catalogEnvironmentsAndProjectReferences(ssisGenerator, config, ssisProjects, ssisFolders);
        catalogParameters(ssisGenerator, config, ssisPackages, ssisProjects, environmentList, ssisFolders);
        catalogExecutions(ssisGenerator, config, ssisProjects, ssisPackages);
        catalogOperations(ssisGenerator, config, ssisProjects, ssisPackages);
        // Each project gets a fresh handler, so connection managers, column caches and data-flow
        // graphs parsed from one project's archive are never consulted while reading another
        // project.
        for (Project project : ssisProjects) {
            SsisProjectResourceHandler ssisProjectResourceHandler = new SsisProjectResourceHandler();
            reportStatusInfo("Collecting details for project " + project.getName());
            try {
                catalogProjectDetails(ssisGenerator, config, project, ssisPackages, ssisProjectResourceHandler);
            } catch (Exception ex) {
                SsisUtil.reportWarning("Error encountered while harvesting project " + project.getName(), ex, getEventReporter());
                cleanUp();
            }
        }
    }

    private void catalogPackageDeployedSsisResources(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config) {
        reportStatusInfo("Collecting packages and folders deployed using package deployment model");
        catalogPackageDeployedFolders(generator, config);
        catalogPackageDeployedPackages(generator, config);
    }

    /**
     * Catalogs every SSISDB folder and returns a map from folder name to folder id; when two
     * folders share a name, the later row wins. If the connection or query fails, the map comes
     * back empty. An error part way through the rows keeps the entries read so far.
     */
    private Map<String, String> catalogFolders(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config) {
        reportStatusInfo("Cataloging folders");
        Map<String, String> folderNameIdMap = new HashMap<>();
        executeSsisDbQuery(config, "SELECT * FROM SSISDB.catalog.folders", resultSet -> {
            try {
                while (resultSet.next()) {
                    Folder folderObj = Folder.fromResultSet(resultSet);
                    folderNameIdMap.put(folderObj.getName(), folderObj.getId());
                    SsisFolder ssisFolder = getSsisFolder(generator, config, folderObj.getId());
                    ssisFolder.localId(folderObj.getId());
                    ssisFolder.title(folderObj.getName());
                    ssisFolder.description(folderObj.getDescription());
                    ssisFolder.created(getNullableZonedDateTimeLiteral(folderObj.getCreatedTime()));
                    ssisFolder.createdBy(getAgentResource(folderObj.getCreatedByName(), folderObj.getCreatedBySid()));
                    ssisFolder.addToCatalog(getCatalogResource(), getCollectorResource())
                            .emit();
                }
            } catch (SQLException e) {
                SsisUtil.reportWarning("Failed to collect folders", e, getEventReporter());
            }
        });
        return folderNameIdMap;
    }

    /**
     * Catalogs every SSISDB project, links it to its folder resource by folder id, and returns the
     * rows for the steps that follow. The version field is filled from the object version LSN,
     * which catalogProjectDetails also passes to the project stored procedure.
     */
    private List<Project> catalogProjects(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config) {
        reportStatusInfo("Cataloging projects");
        List<Project> projects = new ArrayList<>();
        executeSsisDbQuery(config, "SELECT * FROM SSISDB.catalog.projects", resultSet -> {
            try {
                while (resultSet.next()) {
                    Project project = Project.fromResultSet(resultSet);
                    projects.add(project);
                    SsisProject ssisProject = getSsisProject(generator, config, project.getFolderId(), project.getId());
                    ssisProject.localId(project.getId());
                    ssisProject.title(project.getName());
                    ssisProject.description(project.getDescription());
                    ssisProject.created(getNullableZonedDateTimeLiteral(project.getCreatedTime()));
                    ssisProject.deployedAt(getNullableZonedDateTimeLiteral(project.getLastDeployedTime()));
                    ssisProject.deployedBy(getAgentResource(project.getDeployedByName(), project.getDeployedBySid()));
                    ssisProject.projectFormatVersion(project.getProjectFormatVersion());
                    ssisProject.version(project.getObjectVersionLsn());
                    ssisProject.addToCatalog(getCatalogResource(), getCollectorResource())
                            .emit();
                    // The folder resource is regenerated from the same folder id that
                    // catalogFolders used, so no reference to the folder has to be kept between
                    // the two queries.
                    SsisFolder ssisFolder = getSsisFolder(generator, config, project.getFolderId());
                    ssisFolder.containsSsisResource(ssisProject).emit();
                }
            } catch (SQLException e) {
                SsisUtil.reportWarning("Failed to collect projects", e, getEventReporter());
            }
        });
        return projects;
    }

    /**
     * Catalogs every SSISDB package under an IRI built from its parent id and unique id. Each
     * package is then linked to its project by matching the row's project id against the list from
     * catalogProjects. A package whose project is not in that list is cataloged but left unlinked.
     */
    private List<org.garvora.collectors.ssis.model.resultset.Package> catalogPackages(SsisKosTerms.StatefulGenerator generator,
                                                                                       SsisConfiguration config, List<Project> projects) {
        reportStatusInfo("Cataloging packages");
        List<org.garvora.collectors.ssis.model.resultset.Package> packageList = new ArrayList<>();
        executeSsisDbQuery(config, "SELECT * FROM SSISDB.catalog.packages", resultSet -> {
            try {
                while (resultSet.next()) {
                    org.garvora.collectors.ssis.model.resultset.Package packageObj = org.garvora.collectors.ssis.model.resultset.Package.fromResultSet(resultSet);
                    packageList.add(packageObj);
                    SsisPackage ssisPackage = getSsisPackage(generator, config, packageObj.getParentId(), packageObj.getUniqueId());
                    ssisPackage.localId(packageObj.getUniqueId());
                    ssisPackage.title(packageObj.getName());
                    ssisPackage.description(packageObj.getDescription());
                    ssisPackage.packageFormatVersion(packageObj.getPackageFormatVersion());
                    ssisPackage.versionMajor(packageObj.getVersionMajor());
                    ssisPackage.versionMinor(packageObj.getVersionMinor());
                    ssisPackage.versionBuild(packageObj.getVersionBuild());
                    ssisPackage.versionComments(packageObj.getVersionComments());
                    ssisPackage.versionGuid(packageObj.getVersionGuid());
                    // The entry-point column is stored as a number. Only the value 1 becomes true;
                    // any other value becomes false.
                    ssisPackage.entryPoint(packageObj.getEntryPoint() == 1);
                    ssisPackage.addToCatalog(getCatalogResource(), getCollectorResource())
                            .emit();
                    // Linking packages to their respective projects
                    Project project = projects.stream().filter(p-> p.getId().equals(packageObj.getProjectId())).findFirst().orElse(null);
                    if(project!=null){
                        SsisProject ssisProject = getSsisProject(generator, config, project.getFolderId(), project.getId());
                        ssisProject.containsPackage(ssisPackage).emit();
                    }
                }
            } catch (SQLException e) {
                SsisUtil.reportWarning("Failed to collect packages", e, getEventReporter());
            }
        });
        return packageList;
    }

    /**
     * Catalogs msdb package folders and links each one to its parent folder resource. A null or
     * empty parent id means no parent link is emitted, so that folder stands alone.
     */
    private void catalogPackageDeployedFolders(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config) {
        reportStatusInfo("Cataloging folders");
        executeMsdbQuery(config, "SELECT * FROM msdb.dbo.sysssispackagefolders;", resultSet -> {
            try {
                while (resultSet.next()) {
                    Folder folderObj = Folder.fromPackageDeployedResultSet(resultSet);
                    SsisFolder ssisFolder = getSsisFolder(generator, config, folderObj.getId());
                    ssisFolder.localId(folderObj.getId());
                    String folderName = folderObj.getName();
                    if("00000000-0000-0000-0000-000000000000".equals(folderObj.getId()))
                        folderName = "Root";
                    ssisFolder.title(folderName);
                    ssisFolder.addToCatalog(getCatalogResource(), getCollectorResource())
                            .emit();
                    if(folderObj.getParentFolderId()!= null && !folderObj.getParentFolderId().isEmpty()){
                        SsisFolder parentFolder = getSsisFolder(generator, config, folderObj.getParentFolderId());
                        parentFolder.containsSsisResource(ssisFolder).emit();
                    }
                }
            } catch (SQLException e) {
                SsisUtil.reportWarning("Failed to collect folders", e, getEventReporter());
            }
        });
    }

    /**
     * Catalogs msdb packages, each under its folder. A new handler per package keeps connection
     * managers parsed from one package's XML invisible while another package is read. Unlike the
     * SSISDB path, localId here comes from getId rather than the unique id. The package XML is
     * parsed only when the row is not encrypted and its format value is 0, the same format filter
     * dryRun applies. Other rows keep only their header fields.
     */
    private void catalogPackageDeployedPackages(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config) {
        reportStatusInfo("Cataloging packages");
        executeMsdbQuery(config, "SELECT * FROM msdb.dbo.sysssispackages", resultSet -> {
            try {
                while (resultSet.next()) {
                    SsisProjectResourceHandler ssisProjectResourceHandler = new SsisProjectResourceHandler();
                    org.garvora.collectors.ssis.model.resultset.Package packageObj = org.garvora.collectors.ssis.model.resultset.Package.fromPackageDeployedResultSet(resultSet);
                    SsisPackage ssisPackage = getSsisPackage(generator, config, packageObj.getParentId(), packageObj.getUniqueId());
                    ssisPackage.localId(packageObj.getId());
                    ssisPackage.title(packageObj.getName());
                    ssisPackage.description(packageObj.getDescription());
                    ssisPackage.versionMajor(packageObj.getVersionMajor());
                    ssisPackage.versionMinor(packageObj.getVersionMinor());
                    ssisPackage.versionBuild(packageObj.getVersionBuild());
                    ssisPackage.versionComments(packageObj.getVersionComments());
                    ssisPackage.versionGuid(packageObj.getVersionGuid());
                    SsisFolder parentFolder = getSsisFolder(generator, config, packageObj.getFolderId());
                    parentFolder.containsSsisResource(ssisPackage).emit();
                    // Reading package xml file and cataloging the contents
                    if(!packageObj.isEncrypted() && packageObj.getPackageFormat() == 0){
                        catalogContentsInPackageDetailsString(generator, config ,packageObj, ssisPackage, ssisProjectResourceHandler);
                    }
                    // The package is added to the catalog after its XML contents are processed. A
                    // parse failure inside catalogContentsInPackageDetailsString therefore still
                    // leaves the header fields cataloged.
                    ssisPackage.addToCatalog(getCatalogResource(), getCollectorResource())
                            .emit();
                }
            } catch (SQLException e) {
                SsisUtil.reportWarning("Failed to collect packages", e, getEventReporter());
            }
        });
    }

    /**
     * Parses the package XML string held in the msdb row and catalogs its contents. Connection
     * managers go first because catalogConnectionManager fills the handler maps that the
     * executables' data-flow components look up afterwards. Reversing the two calls would leave
     * those lookups empty. A parse IOException is reported and nothing from the XML is cataloged.
     */
    private void catalogContentsInPackageDetailsString(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config,
                                                         org.garvora.collectors.ssis.model.resultset.Package ssisPackage, SsisPackage packageResource,
                                                         SsisProjectResourceHandler ssisProjectResourceHandler){
        reportStatusInfo("Reading package details " + ssisPackage.getName());
        try {
            SsisPackageDetail packageExecutable = SsisUtil.parseXmlData(ssisPackage.getPackageData(), SsisPackageDetail.class);
            PackageDetails packageDetails = new PackageDetails(ssisPackage, packageResource);
            //connection details
            catalogPackageConnectionManagers(generator, config, packageDetails.packageResource, packageExecutable.getConnectionManagers(), ssisProjectResourceHandler);
            //Other additional info
            catalogAdditionalPackageInfo(generator, config, packageDetails, packageExecutable, ssisProjectResourceHandler);
        } catch (IOException e) {
            SsisUtil.reportWarning("Failed to parse package details "+ssisPackage.getName(), e, getEventReporter());
        }
    }

    /**
     * Catalogs environments and links each to its folder, then runs the variable and reference
     * steps, which both search the list built here. The list is also returned because
     * catalogParameters resolves referenced parameters against the same environments.
     */
    private List<Environment> catalogEnvironmentsAndProjectReferences(SsisKosTerms.StatefulGenerator generator,
                                                                       SsisConfiguration config, List<Project> projects, Map<String, String> folders) {
        reportStatusInfo("Cataloging environments");
        List<Environment> environmentList = new ArrayList<>();
        executeSsisDbQuery(config, "SELECT * FROM SSISDB.catalog.environments", resultSet -> {
            try {
                while (resultSet.next()) {
                    Environment environment = Environment.fromResultSet(resultSet);
                    environmentList.add(environment);
                    SsisEnvironment ssisEnvironment = getSsisEnvironment(generator, config, environment.getFolderId(), environment.getId());
                    ssisEnvironment.localId(environment.getId());
                    ssisEnvironment.title(environment.getName());
                    ssisEnvironment.description(environment.getDescription());
                    ssisEnvironment.created(getNullableZonedDateTimeLiteral(environment.getCreatedTime()));
                    ssisEnvironment.createdBy(getAgentResource(environment.getCreatedByName(), environment.getCreatedBySid()));
                    ssisEnvironment.addToCatalog(getCatalogResource(), getCollectorResource())
                            .emit();
                    SsisFolder ssisFolder = getSsisFolder(generator, config, environment.getFolderId());
                    ssisFolder.containsSsisResource(ssisEnvironment).emit();
                }
            } catch (SQLException e) {
                SsisUtil.reportWarning("Failed to collect environments", e, getEventReporter());
            }
        });
        catalogEnvironmentVariables(generator, config, environmentList);
        catalogEnvironmentReferences(generator, config, environmentList, projects, folders);
        return environmentList;
    }

    /**
     * Catalogs environment variables and links each to its environment. The variable resource is
     * generated from the environment id and variable name, the same pair catalogParameters uses to
     * point a referenced parameter at it. A variable whose environment id is not in the list is
     * cataloged but left unlinked.
     */
    private void catalogEnvironmentVariables(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, List<Environment> environmentList) {
        reportStatusInfo("Cataloging environment variables");
        executeSsisDbQuery(config, "SELECT * FROM SSISDB.catalog.environment_variables", resultSet -> {
            try {
                while (resultSet.next()) {
                    String environmentId = resultSet.getString("environment_id");
                    String variableId = resultSet.getString("variable_id");
                    String variableName = resultSet.getString("name");
                    String variableValue = resultSet.getString("value");
                    String description = resultSet.getString("description");
                    String type =resultSet.getString("type");
                    boolean isSensitive = resultSet.getBoolean("sensitive");
                    SsisEnvironmentVariable environmentVariable = generator.generateSsisEnvironmentVariable(config.getContext(), config.getSubContext(), config.getHost(), SsisResourceType.ENVIRONMENT_VARIABLE.name(), environmentId, variableName);
                    environmentVariable.localId(variableId)
                            .title(variableName)
                            .description(description);
                    environmentVariable.sensitive(isSensitive)
                            .value(variableValue)
                            .type(type);
                    environmentVariable.addToCatalog(getCatalogResource(), getCollectorResource())
                            .emit();
                    Environment environment = environmentList.stream().filter(env-> env.getId().equals(environmentId)).findFirst().orElse(null);
                    if(environment!=null){
                        SsisEnvironment ssisEnvironment = getSsisEnvironment(generator, config, environment.getFolderId(), environment.getId());
                        ssisEnvironment.containsEnvironmentVariable(environmentVariable).emit();
                    }
                }
            } catch (SQLException e) {
                SsisUtil.reportWarning("Failed to collect environment variables", e, getEventReporter());
            }
        });
    }

    /**
     * Links projects to the environments they reference. A null folder name matches the
     * environment with that name in the project's folder. Otherwise the name and the folder must
     * both match.
     */
    private void catalogEnvironmentReferences(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, List<Environment> environmentList, List<Project> projects, Map<String, String> folders) {
        reportStatusInfo("Cataloging environment references in projects");
        executeSsisDbQuery(config, "SELECT * FROM SSISDB.catalog.environment_references", resultSet -> {
            try {
                while (resultSet.next()) {
                    // The reference carries a folder name, not an id. The folders map from
                    // catalogFolders turns the name into an id, and a null folder name means the
                    // project's own folder.
                    String projectId = resultSet.getString("project_id");
                    String environmentFolderName = resultSet.getString("environment_folder_name");
                    String environmentName = resultSet.getString("environment_name");
                    // Linking project to the respective environment
                    Project selectedProject = projects.stream().filter(p-> p.getId()
                            .equals(projectId)).findFirst().orElse(null);
                    if(selectedProject!=null) {
                        SsisProject ssisProject = getSsisProject(generator, config, selectedProject.getFolderId(), projectId);
                        if (environmentFolderName == null) {

                            Environment environment = environmentList.stream().filter(env -> env.getName().equals(environmentName) && env.getFolderId().equals(selectedProject.getFolderId())).findFirst().orElse(null);
                            if (environment != null) {
                                SsisEnvironment ssisEnvironment = getSsisEnvironment(generator, config, selectedProject.getFolderId(), environment.getId());
                                ssisProject.usesEnvironment(ssisEnvironment).emit();
                            }
                        } else {
                            // If the folder name is not in the map, folderId is null. No
                            // environment's folder id equals null, so no link is emitted.
                            String folderId = folders.get(environmentFolderName);
                            Environment environment = environmentList.stream().filter(env -> env.getName().equals(environmentName)
                                    && env.getFolderId().equals(folderId)).findFirst().orElse(null);
                            if (environment != null) {
                                SsisEnvironment ssisEnvironment = getSsisEnvironment(generator, config, folderId, environment.getId());
                                ssisProject.usesEnvironment(ssisEnvironment).emit();
                            }

                        }
                    }
                }
            } catch (SQLException e) {
                SsisUtil.reportWarning("Failed to collect environment references", e, getEventReporter());
            }
        });
    }

    /**
     * Catalogs project and package parameters, and links referenced parameters to the environment
     * variables they read.
     */
    private void catalogParameters(SsisKosTerms.StatefulGenerator ssisGenerator, SsisConfiguration config, List<org.garvora.collectors.ssis.model.resultset.Package> packages,
                                    List<Project> projects, List<Environment> environmentList, Map<String, String> folders) {
        reportStatusInfo("Cataloging parameters");
        // The first branch selects parameters with value type V and fills the environment columns
        // with NULL. The second branch joins each R parameter with every environment reference of
        // its project, so a project with two references yields two rows for one parameter. Names
        // matching CM.%.% are left out of both branches. UNION also drops rows that are identical
        // in every column.
        String parameterQuery = """
                SELECT op.parameter_id, op.project_id, NULL AS environment_name, NULL AS environment_folder_name, op.object_type,
                       op.object_name, op.parameter_name, op.data_type, op.required, op.sensitive, op.description,
                       op.design_default_value, op.value_type, op.referenced_variable_name
                FROM SSISDB.catalog.object_parameters op
                WHERE op.parameter_name NOT LIKE 'CM.%.%' AND op.value_type = 'V'
                UNION
                SELECT op.parameter_id, op.project_id, er.environment_name, er.environment_folder_name, op.object_type,
                    op.object_name, op.parameter_name, op.data_type, op.required, op.sensitive,op.description,
                    op.design_default_value, op.value_type, op.referenced_variable_name
                FROM SSISDB.catalog.object_parameters op
                    LEFT JOIN SSISDB.catalog.environment_references er on er.project_id=op.project_id
                WHERE op.parameter_name not like 'CM.%.%' AND op.value_type = 'R' AND er.environment_name is not null
                """;
        executeSsisDbQuery(config, parameterQuery, resultSet -> {
            try {
                while (resultSet.next()) {
                    Parameter parameter = Parameter.fromResultSet(resultSet);
                    // The parameter resource comes from the project id and parameter id. The
                    // several rows of one referenced parameter therefore describe the same
                    // resource, and each row adds a link to a different environment's variable.
                    SsisParameter ssisParameter = ssisGenerator.generateSsisParameter(config.getContext(), config.getSubContext(), config.getHost(), SsisResourceType.PARAMETER.name(), parameter.getProjectId(), parameter.getId());
                    ssisParameter.localId(parameter.getId())
                            .title(parameter.getName())
                            .description(parameter.getDescription());
                    ssisParameter.required(parameter.isRequired())
                            .sensitive(parameter.isSensitive())
                            .value(parameter.getDefaultValue())
                            .type(parameter.getDataType());
                    // Linking parameter to a project or package
                    if (SsisResourceType.getResourceType(parameter.getObjectType()) == SsisResourceType.PROJECT){
                        Project selectedProject = projects.stream()
                                .filter(p -> p.getId().equals(parameter.getProjectId()))
                                .findFirst().orElse(null);
                        if(selectedProject != null) {
                            SsisProject ssisProject = getSsisProject(ssisGenerator, config, selectedProject.getFolderId(), selectedProject.getId());
                            ssisProject.hasParameter(ssisParameter).emit();
                        }
                    }
                    else if (SsisResourceType.getResourceType(parameter.getObjectType()) == SsisResourceType.PACKAGE){
                        // The package is the one in the same project whose name equals
                        // object_name.
                        org.garvora.collectors.ssis.model.resultset.Package selectedPackage = packages.stream()
                                .filter(p->p.getProjectId().equals(parameter.getProjectId()) && parameter.getObjectName().equals(p.getName())).findFirst().orElse(null);
                        if(selectedPackage != null){
                            SsisPackage ssisPackage = getSsisPackage(ssisGenerator, config, selectedPackage.getParentId(), selectedPackage.getUniqueId());
                            ssisPackage.hasParameter(ssisParameter).emit();
                        }
                    }
                    //Linking parameter to environment variable
                    if(parameter.getEnvironmentName()!=null) {
                        Environment environment;
                        if (parameter.getEnvironmentFolderName() == null) {
                            Project selectedProject = projects.stream()
                                    .filter(p -> p.getId().equals(parameter.getProjectId()))
                                    .findFirst().orElse(null);
                            environment = environmentList.stream().filter(env -> env.getName().equals(parameter.getEnvironmentName())
                                    && (selectedProject != null && env.getFolderId().equals(selectedProject.getFolderId())))
                                    .findFirst().orElse(null);
                        } else {
                            String folderId = folders.get(parameter.getEnvironmentFolderName());
                            environment = environmentList.stream().filter(env -> env.getName().equals(parameter.getEnvironmentName())
                                    && env.getFolderId().equals(folderId)).findFirst().orElse(null);
                        }
                        if (environment != null) {
                            SsisEnvironmentVariable environmentVariable = ssisGenerator.generateSsisEnvironmentVariable(
                                    config.getContext(), config.getSubContext(), config.getHost(), SsisResourceType.ENVIRONMENT_VARIABLE.name(),
                                    environment.getId(), parameter.getReferencedVariableName());
                            ssisParameter.refersEnvironmentVariable(environmentVariable);
                        }
                    }
                    ssisParameter.addToCatalog(getCatalogResource(), getCollectorResource())
                            .emit();
                }
            } catch (SQLException e) {
                SsisUtil.reportWarning("Failed to collect parameters", e, getEventReporter());
            }
        });
    }

    /**
     * Catalogs each SSISDB execution with its memory, CPU and run-count figures, status, machine,
     * server, and starting and stopping agents. It then links the execution with wasAssociatedWith
     * to the project or package that ran. Projects are matched on their id and packages on their
     * unique id. An execution whose object is not found is cataloged unlinked.
     */
    private void catalogExecutions(SsisKosTerms.StatefulGenerator ssisGenerator, SsisConfiguration config, List<Project> projects, List<org.garvora.collectors.ssis.model.resultset.Package> packages){
        reportStatusInfo("Cataloging executions");
        executeSsisDbQuery(config, "SELECT * FROM SSISDB.catalog.executions", resultSet -> {
            try {
                while (resultSet.next()) {
                    Execution executionObj = Execution.fromResultSet(resultSet);
                    SsisExecution ssisExecution = ssisGenerator.generateSsisExecution(config.getContext(), config.getSubContext(),
                            config.getHost(), SsisResourceType.EXECUTION.name(), executionObj.getId());
                    ssisExecution.localId(executionObj.getId()).created(getNullableZonedDateTimeLiteral(executionObj.getCreatedTime()));
                    ssisExecution.totalPhysicalMemory(executionObj.getTotalPhysicalMemoryKb()).availablePhysicalMemory(executionObj.getAvailablePhysicalMemoryKb())
                            .totalPageMemory(executionObj.getTotalPageFileKb()).availablePageMemory(executionObj.getAvailablePageFileKb())
                            .cpuCount(executionObj.getCpuCount()).executionCount(executionObj.getExecutedCount());
                    ssisExecution.hasStatus(ProcessStatus.getResource(executionObj.getStatus()))
                            .machineName(executionObj.getMachineName()).serverName(executionObj.getServerName())
                            .startedBy(getAgentResource(executionObj.getExecutedAsName(), executionObj.getExecutedAsSid()))
                            .stoppedBy(getAgentResource(executionObj.getStoppedByName(), executionObj.getStoppedBySid()));
                    // Start and end times are written straight onto the wrapped resource as PROV
                    // startedAtTime and endedAtTime, not through the builder.
                    addNullableZonedDateTimeLiteralToModel(ssisExecution.getWrappedResource(), PROV.startedAtTime, executionObj.getStartTime());
                    addNullableZonedDateTimeLiteralToModel(ssisExecution.getWrappedResource(), PROV.endedAtTime, executionObj.getEndTime());
                    // Linking executions to project or package
                    if (SsisResourceType.getResourceType(executionObj.getObjectType()) == SsisResourceType.PROJECT){
                        Project project = projects.stream().filter(p->p.getId().equals(executionObj.getObjectId())).findFirst().orElse(null);
                        if(project!=null){
                            SsisProject ssisProject = getSsisProject(ssisGenerator, config, project.getFolderId(), project.getId());
                            catalogModel.add(ssisExecution.getWrappedResource(), PROV.wasAssociatedWith, ssisProject.getWrappedResource());
                        }
                    }
                    else if(SsisResourceType.getResourceType(executionObj.getObjectType()) == SsisResourceType.PACKAGE){
                        org.garvora.collectors.ssis.model.resultset.Package packageObj = packages.stream()
                                .filter(p-> p.getUniqueId().equals(executionObj.getObjectId())).findFirst().orElse(null);
                        if(packageObj != null){
                            SsisPackage ssisPackage = getSsisPackage(ssisGenerator, config, packageObj.getParentId(), packageObj.getUniqueId());
                            catalogModel.add(ssisExecution.getWrappedResource(), PROV.wasAssociatedWith, ssisPackage.getWrappedResource());
                        }
                    }
                    ssisExecution.addToCatalog(getCatalogResource(), getCollectorResource())
                            .emit();
                }
            } catch (SQLException e) {
                SsisUtil.reportWarning("Failed to collect executions", e, getEventReporter());
            }
        });
    }

    /**
     * Catalogs each SSISDB operation the same way as executions, adding an operation type. Here a
     * package object is matched on getId, while catalogExecutions matches packages on getUniqueId.
     * The linked resource is still built from the package's parent id and unique id.
     */
    private void catalogOperations(SsisKosTerms.StatefulGenerator ssisGenerator, SsisConfiguration config, List<Project> projects, List<org.garvora.collectors.ssis.model.resultset.Package> packages){
        reportStatusInfo("Cataloging operations");
        executeSsisDbQuery(config, "SELECT * FROM SSISDB.catalog.operations", resultSet -> {
            try {
                while (resultSet.next()) {
                    Operation operationObj = Operation.fromResultSet(resultSet);
                    SsisOperation ssisOperation = ssisGenerator.generateSsisOperation(config.getContext(), config.getSubContext(),
                            config.getHost(), SsisResourceType.OPERATION.name(), operationObj.getId());
                    ssisOperation.localId(operationObj.getId()).created(getNullableZonedDateTimeLiteral(operationObj.getCreatedTime()));
                    ssisOperation.hasOperationType(OperationType.getResource(operationObj.getType()));
                    ssisOperation.hasStatus(ProcessStatus.getResource(operationObj.getStatus()))
                            .machineName(operationObj.getMachineName()).serverName(operationObj.getServerName())
                            .startedBy(getAgentResource(operationObj.getCallerName(), operationObj.getCallerSid()))
                            .stoppedBy(getAgentResource(operationObj.getStoppedByName(), operationObj.getStoppedBySid()));
                    addNullableZonedDateTimeLiteralToModel(ssisOperation.getWrappedResource(), PROV.startedAtTime, operationObj.getStartTime());
                    addNullableZonedDateTimeLiteralToModel(ssisOperation.getWrappedResource(), PROV.endedAtTime, operationObj.getEndTime());
                    // Linking operation with project or package
                    if (SsisResourceType.getResourceType(operationObj.getObjectType()) == SsisResourceType.PROJECT){
                        Project project = projects.stream().filter(p->p.getId().equals(operationObj.getObjectId())).findFirst().orElse(null);
                        if(project != null){
                            SsisProject ssisProject = getSsisProject(ssisGenerator, config, project.getFolderId(), project.getId());
                            catalogModel.add(ssisOperation.getWrappedResource(), PROV.wasAssociatedWith, ssisProject.getWrappedResource());
                        }
                    }
                    else if (SsisResourceType.getResourceType(operationObj.getObjectType()) == SsisResourceType.PACKAGE){
                        org.garvora.collectors.ssis.model.resultset.Package packageObj = packages.stream().filter(p -> p.getId().
                                equals(operationObj.getObjectId())).findFirst().orElse(null);
                        if(packageObj != null){
                            SsisPackage ssisPackage = getSsisPackage(ssisGenerator, config, packageObj.getParentId(), packageObj.getUniqueId());
                            catalogModel.add(ssisOperation.getWrappedResource(), PROV.wasAssociatedWith, ssisPackage.getWrappedResource());
                        }
                    }
                    ssisOperation.addToCatalog(getCatalogResource(), getCollectorResource())
                            .emit();
                }
            } catch (SQLException e) {
                SsisUtil.reportWarning("Failed to collect operations", e, getEventReporter());
            }
        });
    }

    /**
     * Downloads one project's deployed archive and reads it. The stored procedure is called with
     * the project's object version LSN, id and name, and each result row's first column is
     * streamed into TMP_FILE. readProject then parses the file and cleanUp removes the directory.
     * A SQL or IO error is reported, and the cleanup in this method is skipped.
     */
    private void catalogProjectDetails(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, Project project,
                                        List<org.garvora.collectors.ssis.model.resultset.Package> ssisPackages, SsisProjectResourceHandler ssisProjectResourceHandler) {
        reportStatusInfo("Collecting details for project: " + project.getName());
        createRequiredDirectory();
        // Quotes in the project name are doubled for the SQL string literal
        String projectName = project.getName() != null ? project.getName().replace("'", "''") : null;
        String projectStreamQuery = String.format("EXEC SSISDB.internal.get_project_internal %s, %s, '%s'",
                project.getObjectVersionLsn(), project.getId(), projectName);
        executeSsisDbQuery(config, projectStreamQuery, resultSet -> {
            try {
                while (resultSet.next()) {
                    // Each row opens TMP_FILE anew and truncates it, so when several rows come
                    // back only the last row's bytes remain in the file.
                    try (FileOutputStream outputStream = new FileOutputStream(TMP_FILE);
                         InputStream binaryStream = resultSet.getBinaryStream(1)) {
                        // Copies in 1 KB chunks until read returns -1 at end of stream. Writing
                        // only bytesRead bytes keeps a short final chunk from adding leftover
                        // buffer bytes.
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = binaryStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }
                }
                // readProject runs even when no rows arrived. Opening the missing archive then
                // fails inside readProject and is reported there.
                readProject(generator, config, ssisPackages, ssisProjectResourceHandler, project);
                cleanUp();
            } catch (SQLException | IOException e) {
                SsisUtil.reportWarning("Failed to collect SSIS metadata", e, getEventReporter());
            }
        });
    }

    /**
     * Recreates the temporary directory, including missing parents, before each download; it does
     * nothing when the directory already exists. A failure is only reported, and the following
     * file write then fails on its own.
     */
    private void createRequiredDirectory(){
        try {
            Files.createDirectories(Paths.get(TMP_DIR));
        } catch (IOException e) {
            SsisUtil.reportWarning("Failed to create temporary directory", e, getEventReporter());
        }
    }

    /**
     * Deletes the temporary directory and everything in it. Files.walk includes the directory
     * itself, and sorting paths in reverse order puts each child before its parent, so each
     * directory is empty when its turn comes. A path that cannot be deleted, or a directory that
     * does not exist, is ignored without a message.
     */
    private void cleanUp() {
        reportStatusInfo("Cleaning up temporary files");
        try (Stream<Path> paths = Files.walk(Paths.get(TMP_DIR))) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.delete(path);
                } catch (IOException e) {
                }
            });
        } catch (IOException e) {}
    }

    /**
     * Reads the downloaded archive in two passes over the same entries. The first pass handles
     * every .conmgr entry, so all project-level connection managers are in the handler before the
     * second pass parses any .dtsx package that refers to them. Each entry is copied to a file in
     * the temporary directory, parsed, then deleted, so at most one extracted entry exists at a
     * time. An IO error anywhere aborts the rest of the archive and is reported.
     */
    private void readProject(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, List<org.garvora.collectors.ssis.model.resultset.Package> ssisPackages,
                                      SsisProjectResourceHandler ssisProjectResourceHandler, Project project) {
        reportStatusInfo("Reading project details for project "+project.getName());
        try (ZipFile zipFile = new ZipFile(TMP_FILE)) {
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                if (zipEntry.getName().endsWith(".conmgr")) {
                    // An entry whose resolved path would leave the temporary directory is skipped
                    // with a warning instead of being written.
                    Path conMgrPath = resolveInTempDir(zipEntry.getName());
                    if (conMgrPath == null) {
                        reportWarning("Skipping project entry outside the temporary directory: " + zipEntry.getName());
                        continue;
                    }
                    try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                        Files.copy(inputStream, conMgrPath);
                        catalogProjectConnectionManager(generator, config, conMgrPath, ssisProjectResourceHandler ,project);
                        Files.delete(conMgrPath);
                    }
                }
            }
            // entries() returns a fresh enumeration, so the second pass starts again from the
            // first entry.
            zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                if (zipEntry.getName().endsWith(".dtsx")) {
                    Path packagePath = resolveInTempDir(zipEntry.getName());
                    if (packagePath == null) {
                        reportWarning("Skipping project entry outside the temporary directory: " + zipEntry.getName());
                        continue;
                    }
                    try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                        Files.copy(inputStream, packagePath);
                        catalogContentsInPackageFile(generator, config, packagePath, ssisPackages, ssisProjectResourceHandler);
                        Files.delete(packagePath);
                    }
                }
            }
        } catch (IOException e) {
            SsisUtil.reportWarning("Failed to read project details ", e, getEventReporter());
        }
    }

    /**
     * Resolves an archive entry name against the absolute, normalized temporary directory. It
     * returns null when the result lies outside that directory or is the directory itself. For
     * example, with base /tmp/d, entry p/a.dtsx gives /tmp/d/p/a.dtsx and is kept, while ../a.dtsx
     * normalizes to /tmp/a.dtsx and returns null.
     */
    private Path resolveInTempDir(String entryName) {
        Path baseDir = Paths.get(TMP_DIR).toAbsolutePath().normalize();
        Path target = baseDir.resolve(entryName).normalize();
        return target.startsWith(baseDir) && !target.equals(baseDir) ? target : null;
    }

    /**
     * Parses one extracted package file and catalogs it only when it matches an SSISDB package
     * row; an unmatched file is skipped without a message. As in the msdb path, connection
     * managers are cataloged before executables so the handler maps are filled first.
     */
    private void catalogContentsInPackageFile(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config,
                                                Path packagePath, List<org.garvora.collectors.ssis.model.resultset.Package> ssisPackages,
                                                SsisProjectResourceHandler ssisProjectResourceHandler) {
        reportStatusInfo("Reading package details from project for package " + packagePath.getFileName());
        File file = new File(packagePath.toString());
        try {
            SsisPackageDetail packageExecutable = SsisUtil.parseXmlData(file, SsisPackageDetail.class);
            PackageDetails packageDetails = getPackageDetails(generator, config, ssisPackages, packageExecutable);
            if (packageDetails != null && packageDetails.ssisProjectPackage != null && packageDetails.packageResource != null) {
                // Connection details
                catalogPackageConnectionManagers(generator, config, packageDetails.packageResource, packageExecutable.getConnectionManagers(), ssisProjectResourceHandler);
                // Other additional info
                catalogAdditionalPackageInfo(generator, config, packageDetails, packageExecutable, ssisProjectResourceHandler);
            }
        } catch (IOException e) {
            SsisUtil.reportWarning("Failed to parse the package file " + packagePath, e, getEventReporter());
        }
    }

    /**
     * Finds the SSISDB package row whose package GUID equals the file's DTS id and whose version
     * GUID equals the file's version GUID. Both must match, and the first match wins. On a match
     * it also sets the package creator from the file, passing no id, so the agent's localId falls
     * back to the creator name. Returns null when nothing matches.
     */
    private PackageDetails getPackageDetails(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config,
                                                List<org.garvora.collectors.ssis.model.resultset.Package> ssisPackages, SsisPackageDetail ssisPackageDetail) {
        org.garvora.collectors.ssis.model.resultset.Package fetchedPackage = ssisPackages.stream()
                .filter(p -> p.getPackageGuid().equals(ssisPackageDetail.getDtsId()) &&
                        p.getVersionGuid().equals(ssisPackageDetail.getVersionGuid())).findFirst().orElse(null);
        PackageDetails packageDetails = null;
        if (fetchedPackage != null) {
            SsisPackage ssisPackage = getSsisPackage(generator, config, fetchedPackage.getParentId(), fetchedPackage.getUniqueId());
            ssisPackage.createdBy(getAgentResource(ssisPackageDetail.getCreatorName(), null));
            packageDetails = new PackageDetails(fetchedPackage, ssisPackage);
        }
        return packageDetails;
    }

    /**
     * Catalogs the package's top-level executables and, for each, its direct child executables,
     * linking every child to its container. Precedence constraints then become sourcedDataFrom
     * triples from the target executable to the source one. Both ends are regenerated from their
     * ref ids, so a constraint naming an executable not walked above still produces a resource.
     */
    private void catalogAdditionalPackageInfo(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config,
                                                 PackageDetails packageDetails, SsisPackageDetail packageExecutable,
                                                 SsisProjectResourceHandler ssisProjectResourceHandler) {
        String parentId = packageDetails.ssisProjectPackage.getParentId();
        String packageId = packageDetails.ssisProjectPackage.getUniqueId();
        packageExecutable.getExecutables().forEach(executable -> {
            SsisControlFlowExecutable containerExecutable = catalogExecutable(generator, config, packageDetails, ssisProjectResourceHandler, parentId, packageId, executable);
            // Handling executables nested in containers
            executable.getExecutables().forEach(subExecutable -> {
                SsisControlFlowExecutable childExecutable = catalogExecutable(generator, config, packageDetails, ssisProjectResourceHandler, parentId, packageId, subExecutable);
                containerExecutable.containsControlFlowExecutable(childExecutable).emit();
            });
        });
        // Handling Precedence Constraints
        packageExecutable.getPrecedenceConstraints().forEach(constraint -> {
            SsisControlFlowExecutable fromExecutable = getSsisControlFlowExecutable(generator, config, parentId, packageId, constraint.getFromExecutable());
            SsisControlFlowExecutable toExecutable = getSsisControlFlowExecutable(generator, config, parentId, packageId, constraint.getToExecutable());
            catalogModel.add(toExecutable.getWrappedResource(), KosTerms.sourcedDataFrom, fromExecutable.getWrappedResource());
        });
    }

    /**
     * Catalogs one control-flow executable and its data flow, and the order of steps matters.
     * First the handler's graph is replaced with one built from this executable's pipeline paths.
     * Next every pipeline component is cataloged so its columns are cached. Sources are then
     * resolved for all components, which needs every cache filled because a source may appear
     * later in the list. Finally destination components are linked to the external columns they
     * write, and the executable is added to the catalog and to its package.
     */
    private SsisControlFlowExecutable catalogExecutable(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config,
                                                          PackageDetails packageDetails, SsisProjectResourceHandler ssisProjectResourceHandler, String parentId,
                                                          String packageId, SsisPackageExecutable executable) {
        SsisControlFlowExecutable ssisControlFlowExecutable = getSsisControlFlowExecutable(generator, config, parentId, packageId, executable.getRefId());
        ssisControlFlowExecutable.localId(executable.getDtsId())
                .title(executable.getObjectName())
                .description(executable.getDescription());
        ssisControlFlowExecutable.refId(executable.getRefId())
                .type(executable.getCreationName());
        // Add SQL code
        ssisControlFlowExecutable.sqlStatement(executable.getSqlStatement());
        // Handling Connection Managers
        if (executable.getConnectionDtsId() != null) {
            SsisConnectionManager ssisConnectionManager = generator.generateSsisConnectionManager(config.getContext(), config.getSubContext(), config.getHost(), SsisResourceType.CONNECTION_MANAGER.name(), executable.getConnectionDtsId());
            ssisConnectionManager.localId(executable.getConnectionDtsId());
            ssisConnectionManager.addToCatalog(getCatalogResource(), getCollectorResource()).emit();
            ssisControlFlowExecutable.connectsTo(ssisConnectionManager);
        }
        // Replacing the graph discards the previous executable's paths. Methods that read
        // ssisProjectResourceHandler.dataflowGraph afterwards see only this executable's data
        // flow.
        ssisProjectResourceHandler.dataflowGraph = new DataflowGraph();
        executable.getPipelinePaths().forEach(pipelinePath -> ssisProjectResourceHandler.dataflowGraph.addEdge(pipelinePath.getStartId(), pipelinePath.getEndId()));
        // Build Data Flow Executables
        executable.getPipelineComponents().forEach(pipelineComponent -> {
            SsisDataFlowExecutable execComponent = catalogDataFlowExecutable(generator, config, ssisProjectResourceHandler, parentId, packageId, pipelineComponent);
            ssisControlFlowExecutable.containsDataFlowExecutable(execComponent).emit();
        });
        // Build Data Flow Component Sources
        executable.getPipelineComponents().forEach(pipelineComponent -> updateColumnSources(generator, config, parentId, packageId, pipelineComponent, ssisProjectResourceHandler));
        // Process destination components
        ssisProjectResourceHandler.dataflowGraph.findDestinationNodes(getEventReporter()).forEach(destinationRefId -> {
            SsisPackageExecutable.PipelineComponent componentDetails = getPipelineComponentByRefId(executable, destinationRefId);
            if (componentDetails != null) {
                List<ProjectConnectionDetails> connectionDetailsList = getConnectionDetails(ssisProjectResourceHandler, componentDetails);
                Optional<SsisPackageExecutable.Input> inputDataflowComponent = componentDetails.getInputs().stream().filter(input -> input.getRefId().equals(destinationRefId)).findFirst();
                if (inputDataflowComponent.isPresent() && connectionDetailsList != null && connectionDetailsList.size() == 1) {
                    ProjectConnectionDetails connectionDetails = connectionDetailsList.get(0);
                    Map<String, SsisColumn> ssisColumnMap = ssisProjectResourceHandler.columnResourceMapByComponentRefId.get(destinationRefId);
                    //catalog all columns of destination
                    catalogAllExternalColumns(config, componentDetails, inputDataflowComponent.get().getExternalMetadataColumnList(), connectionDetails);
                    inputDataflowComponent.get().getInputColumns().forEach(columnDetail -> {
                        // An input column is linked only when its external metadata column id
                        // matches a metadata column of the same input. The target is looked up by
                        // its externalColumnKey and cataloged on a miss. If no cached SSIS column
                        // exists for the input column, one is cataloged under the destination ref
                        // id.
                        Optional<DataflowTaskResource.ExternalMetadataColumn> metadataColumnOpt = inputDataflowComponent.get().getExternalMetadataColumnList().stream().filter(metadataColumn -> metadataColumn.getRefId().equals(columnDetail.getExternalMetadataColumnId())).findFirst();
                        if (metadataColumnOpt.isPresent()) {
                            Resource targetColumnResource = connectionDetails.columnMap.get(externalColumnKey(componentDetails, connectionDetails, metadataColumnOpt.get().getName()));
                            if(targetColumnResource == null){
                                targetColumnResource = catalogExternalColumn(config, componentDetails, connectionDetails, metadataColumnOpt.get());
                            }
                            SsisColumn ssisColumn = ssisColumnMap != null && ssisColumnMap.get(columnDetail.getRefId()) != null ?
                                    ssisColumnMap.get(columnDetail.getRefId()) : catalogSsisColumn(generator, config, parentId, packageId, destinationRefId, columnDetail);
                            if(targetColumnResource != null) {
                                catalogModel.add(targetColumnResource, KosTerms.sourcedDataFrom, ssisColumn.getWrappedResource());
                            }
                        }
                    });
                }
            }
        });
        ssisControlFlowExecutable.addToCatalog(getCatalogResource(), getCollectorResource()).emit();
        packageDetails.packageResource.containsControlFlowExecutable(ssisControlFlowExecutable).emit();
        return ssisControlFlowExecutable;
    }

    /**
     * Finds the pipeline component that owns an input path id. The pattern's group captures the
     * text before a trailing .Inputs[...] part, and that text must equal the ref id of exactly one
     * component. With none or several, a warning is reported and null is returned, which the
     * caller treats as no destination.
     */
    private SsisPackageExecutable.PipelineComponent getPipelineComponentByRefId(SsisPackageExecutable executable, String pathId) {
        String inputRefId = SsisUtil.getComponentRefId(pathId, "^(.+?)\\.Inputs\\[.+\\]$");
        if(inputRefId != null){
            List<SsisPackageExecutable.PipelineComponent> selectedComponents = executable.getPipelineComponents().stream().
                    filter(pipelineComponent -> inputRefId.equals(pipelineComponent.getRefId())).toList();
            if(selectedComponents.size()==1){
                return selectedComponents.get(0);
            }
        }
        reportWarning("Failed to find the data flow executable with path id " + pathId);
        return null;
    }

    /**
     * Catalogs one pipeline component as a data-flow executable, with components for its outputs
     * and inputs and a column for each output and input column. All columns of the component go
     * into one shared map. That map is stored in the handler under the component's ref id and
     * under each output or input ref id used, so updateColumnSources can later find any column
     * from any of those ids.
     */
    private SsisDataFlowExecutable catalogDataFlowExecutable(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, SsisProjectResourceHandler ssisProjectResourceHandler,
                                                               String parentId, String packageId,
                                                               SsisPackageExecutable.PipelineComponent pipelineComponent) {
        reportStatusInfo("Cataloging data flow executable " + pipelineComponent.getName());
        SsisDataFlowExecutable ssisDataFlowExecutable = generator.generateSsisDataFlowExecutable(config.getContext(), config.getSubContext(),
                config.getHost(), SsisResourceType.DATAFLOW_TASK.name(), parentId, packageId, pipelineComponent.getRefId());
        ssisDataFlowExecutable.localId(pipelineComponent.getRefId())
                .title(pipelineComponent.getName())
                .description(pipelineComponent.getDescription());
        ssisDataFlowExecutable.refId(pipelineComponent.getRefId())
                .type(pipelineComponent.getComponentClassID())
                .version(pipelineComponent.getVersion());
        // Handling connections for the executable. A project manager, stored under its DTS id, is
        // named "{DTSID}:external" here.
        pipelineComponent.getConnections().forEach(connection->
                ssisDataFlowExecutable.connectsTo(ssisProjectResourceHandler.connectionManagerMapByRefId.get(
                        SsisExecutableResource.removeEnclosingCurlyBraces(StringUtils.removeEnd(connection.getConnectionManagerID(), ":external")))));
        // Handle External Data Sources
        DataflowTaskResource.ComponentProperty componentProperty = pipelineComponent.getPropertyXMLData();
        if (componentProperty != null) {
            ProjectConnectionDetails dataSourceDetails = catalogFlatFileViaLocationString(config, componentProperty.getValue());
            if (dataSourceDetails != null) {
                ssisDataFlowExecutable.accessesDataFrom(dataSourceDetails.parentResource());
                ssisProjectResourceHandler.dataResourceMapByExecutableComponentRefId.put(pipelineComponent.getRefId(), List.of(dataSourceDetails));
            }
        }
        // Maps an output ref id to the input id whose rows it passes on.
        // getOutputsWithSynchronousIds reads it while inputs are handled below, so outputs must be
        // processed first.
        Map<String, SsisColumn> columnMap = new HashMap<>();
        Map<String, String> synchronousInputToOutput = new HashMap<>();
        pipelineComponent.getOutputs().forEach(output -> {
            if(output.getSynchronousInputId() != null){
                synchronousInputToOutput.put(output.getRefId(), output.getSynchronousInputId());
            }
            SsisDataFlowComponent ssisDataFlowComponent = catalogDataflowComponent(generator, config, parentId, packageId, ssisDataFlowExecutable, output);
            output.getOutputColumns().forEach(outputColumn -> {
                // Output column details are cached by ref id so updateColumnSources can follow a
                // mapped column id back to its lineage id.
                ssisProjectResourceHandler.columnDetailCache.put(outputColumn.getRefId(), outputColumn);
                catalogSsisColumnAndCacheReferences(generator, config, ssisProjectResourceHandler, parentId, packageId, columnMap, output.getRefId(), ssisDataFlowComponent, outputColumn);
            });
            ssisDataFlowComponent.addToCatalog(getCatalogResource(), getCollectorResource()).emit();
        });
        // Inputs take one of three routes. If the component starts no path in the graph, the input
        // gets its own component and columns. Otherwise, if synchronous outputs pass this input
        // through, the input columns are copied onto each such output. If neither applies, only
        // columns with an output-column lineage property are cataloged, under the output that
        // property names.
        pipelineComponent.getInputs().forEach(input -> {
            if(ssisProjectResourceHandler.dataflowGraph.isFinalDestination(input.getRefId(), getEventReporter())){
                SsisDataFlowComponent ssisDataFlowComponent = catalogDataflowComponent(generator, config, parentId, packageId, ssisDataFlowExecutable, input);
                input.getInputColumns().forEach(inputColumn ->
                        catalogSsisColumnAndCacheReferences(generator, config, ssisProjectResourceHandler, parentId, packageId, columnMap, input.getRefId(), ssisDataFlowComponent, inputColumn));
                ssisDataFlowComponent.addToCatalog(getCatalogResource(), getCollectorResource()).emit();
            }
            else{
                List<String> outputIds = getOutputsWithSynchronousIds(ssisProjectResourceHandler, synchronousInputToOutput, input);
                if(!outputIds.isEmpty()) {
                    outputIds.forEach(outputRefId -> {
                        SsisDataFlowComponent ssisDataFlowComponent = getSsisDataFlowComponent(generator, config, parentId, packageId, outputRefId);
                        input.getInputColumns().forEach(inputColumn -> {
                            ssisProjectResourceHandler.columnDetailCache.put(inputColumn.getRefId(), inputColumn);
                            // updating the input refid as the output refid because of synchronous rowset
                            SsisPackageExecutable.ColumnDetail inputColumnCopy = SsisPackageExecutable.ColumnDetail.copy(inputColumn);
                            inputColumnCopy.setRefId(SsisUtil.updateColumnRef(inputColumn.getRefId(),outputRefId));
                            catalogSsisColumnAndCacheReferences(generator, config, ssisProjectResourceHandler, parentId, packageId, columnMap, outputRefId, ssisDataFlowComponent, inputColumnCopy);
                        });
                        ssisDataFlowComponent.addToCatalog(getCatalogResource(), getCollectorResource()).emit();
                    });
                }
                else{
                    input.getInputColumns().forEach(inputColumn -> {
                        ssisProjectResourceHandler.columnDetailCache.put(inputColumn.getRefId(), inputColumn);
                        if(inputColumn.getPropertyOutputColumnLineageId() !=null){
                            String outputColumnRefId = inputColumn.getPropertyOutputColumnLineageId().getValue();
                            String outputRefId = SsisUtil.getDataflowRefId(outputColumnRefId);
                            // The original input column is changed in place to carry the output
                            // column's ref id and name. When updateColumnSources later receives
                            // the same object, that ref id finds the column in the map stored
                            // under the output.
                            inputColumn.setRefId(outputColumnRefId);
                            inputColumn.setName(SsisUtil.getColumnName(outputColumnRefId));
                            SsisDataFlowComponent ssisDataFlowComponent = getSsisDataFlowComponent(generator, config, parentId, packageId, outputRefId);
                            catalogSsisColumnAndCacheReferences(generator, config, ssisProjectResourceHandler, parentId, packageId, columnMap, outputRefId, ssisDataFlowComponent, inputColumn);
                            ssisDataFlowExecutable.containsDataFlowComponent(ssisDataFlowComponent);
                            ssisDataFlowComponent.addToCatalog(getCatalogResource(), getCollectorResource()).emit();
                        }
                    });
                }
            }
        });
        // Cache generated Columns
        ssisProjectResourceHandler.columnResourceMapByComponentRefId.put(pipelineComponent.getRefId(), columnMap);
        ssisDataFlowExecutable.addToCatalog(getCatalogResource(), getCollectorResource()).emit();
        return ssisDataFlowExecutable;
    }

    /**
     * Catalogs one column, attaches it to the component, records it in the shared map by ref id,
     * and stores the map under the given ref id. The same map object is stored each time, so all
     * of a component's columns are visible under every id it was stored under.
     */
    private void catalogSsisColumnAndCacheReferences(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, SsisProjectResourceHandler ssisProjectResourceHandler,
                                             String parentId, String packageId, Map<String, SsisColumn> columnMap,
                                           String dataflowTaskRefId, SsisDataFlowComponent ssisDataFlowComponent, SsisPackageExecutable.ColumnDetail outputColumn) {
        SsisColumn ssisColumn = catalogSsisColumn(generator, config, parentId, packageId, dataflowTaskRefId, outputColumn);
        ssisDataFlowComponent.hasColumn(ssisColumn);
        columnMap.put(outputColumn.getRefId(), ssisColumn);
        ssisProjectResourceHandler.columnResourceMapByComponentRefId.put(dataflowTaskRefId, columnMap);
    }

    /**
     * Returns the component resource for a ref id with its id, title and description set, and
     * registers it with the executable. The caller must add it to the catalog.
     */
    private SsisDataFlowComponent catalogDataflowComponent(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, String parentId, String packageId, SsisDataFlowExecutable ssisDataFlowExecutable, DataflowTaskResource dataflowComponent) {
        SsisDataFlowComponent ssisDataFlowComponent = getSsisDataFlowComponent(generator, config, parentId, packageId, dataflowComponent.getRefId());
        ssisDataFlowComponent.localId(dataflowComponent.getRefId()).title(dataflowComponent.getName()).description(dataflowComponent.getDescription());
        ssisDataFlowExecutable.containsDataFlowComponent(ssisDataFlowComponent);
        return ssisDataFlowComponent;
    }

    /**
     * Returns the output ref ids whose synchronous input id contains the input's ref id as a
     * substring and which start a path in the current graph, using an exact key match. An empty
     * list sends the caller to the lineage-property route.
     */
    private List<String> getOutputsWithSynchronousIds(SsisProjectResourceHandler ssisProjectResourceHandler,
                                                        Map<String,String> synchronousInputToOutput, SsisPackageExecutable.Input input){
        return synchronousInputToOutput.entrySet().stream().filter(entry-> entry.getValue().contains(input.getRefId())
                && ssisProjectResourceHandler.dataflowGraph.isValidSource(entry.getKey())).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * Catalogs an SSIS column under the IRI formed from parent id, package id, data-flow ref id
     * and column name; the parameter named projectId receives the parent id at every call. For
     * example, ref id Src.Outputs[Out] and name Id give localId Src.Outputs[Out]-Id.
     */
    private SsisColumn catalogSsisColumn(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config,
                                           String projectId, String packageId, String dataflowRefId, SsisPackageExecutable.ColumnDetail column) {
        SsisColumn ssisColumn = generator.generateSsisColumn(config.getContext(), config.getSubContext(), config.getHost(), SsisResourceType.COLUMN.name(), projectId, packageId, dataflowRefId, column.getName());
        ssisColumn.localId(dataflowRefId + "-" + column.getName())
                .title(column.getName())
                .description(column.getDescription());
        ssisColumn.refId(column.getRefId());
        ssisColumn.isSorted(column.isSorted())
                .hasSideEffects(column.hasSideEffects())
                .errorRowDisposition(column.getErrorRowDisposition())
                .truncationRowDisposition(column.getTruncationRowDisposition())
                .errorOrTruncationOperation(column.getErrorOrTruncationOperation());
        ssisColumn.columnMaximumLength(column.getLength())
                .columnTypeName(column.getCanonicalDatatype());
        ssisColumn.addToCatalog(getCatalogResource(), getCollectorResource()).emit();
        return ssisColumn;
    }

    /**
     * This is the second pass over a component, run after every component has been cataloged. It
     * walks outputs and inputs along the same three routes as catalogDataFlowExecutable and reads
     * the column maps that pass stored. It then fetches the graph sources feeding each output or
     * input and asks catalogColumnSource to link each column to where its data came from.
     */
    private void updateColumnSources(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, String projectId, String packageId,
                                       SsisPackageExecutable.PipelineComponent pipelineComponent, SsisProjectResourceHandler ssisProjectResourceHandler) {
        DataflowGraph dataflowGraph = ssisProjectResourceHandler.dataflowGraph;
        Map<String, String> synchronousInputToOutput = new HashMap<>();
        // Building Sources using graph data and external metadata column
        pipelineComponent.getOutputs().forEach(output -> {
            if(output.getSynchronousInputId() != null){
                synchronousInputToOutput.put(output.getRefId(), output.getSynchronousInputId());
            }
            Map<String, SsisColumn> ssisColumnMap = ssisProjectResourceHandler.columnResourceMapByComponentRefId.get(output.getRefId());
            List<String> sourceList = dataflowGraph.getSources(output.getRefId(), getEventReporter());
            output.getOutputColumns().forEach(outputColumn -> {
                // Resolve the lineage id from the mapped column or from the column property
                if(outputColumn.getMappedColumnId()!= null && ssisProjectResourceHandler.columnDetailCache.get(outputColumn.getMappedColumnId())!=null){
                    outputColumn.setLineageId(ssisProjectResourceHandler.columnDetailCache.get(outputColumn.getMappedColumnId()).getLineageId());
                }
                else if(outputColumn.getColumnLineageIdInProperty() != null){
                    outputColumn.setLineageId(outputColumn.getColumnLineageIdInProperty());
                }
                catalogColumnSource(generator, config, projectId, packageId, ssisProjectResourceHandler, ssisColumnMap, sourceList,
                        output.getExternalMetadataColumnList(), outputColumn, pipelineComponent);
            });
        });
        pipelineComponent.getInputs().forEach(input -> {
            if(ssisProjectResourceHandler.dataflowGraph.isFinalDestination(input.getRefId(), getEventReporter())) {
                Map<String, SsisColumn> ssisColumnMap = ssisProjectResourceHandler.columnResourceMapByComponentRefId.get(input.getRefId());
                List<String> sourceList = dataflowGraph.getSources(input.getRefId(),getEventReporter());
                input.getInputColumns().forEach(inputColumn ->
                catalogColumnSource(generator, config, projectId, packageId, ssisProjectResourceHandler, ssisColumnMap, sourceList,
                        input.getExternalMetadataColumnList(), inputColumn, pipelineComponent));
            }
            else{
                List<String> outputIds = getOutputsWithSynchronousIds(ssisProjectResourceHandler,synchronousInputToOutput, input);
                if(!outputIds.isEmpty()) {
                    outputIds.forEach(outputId -> {
                        Map<String, SsisColumn> ssisColumnMap = ssisProjectResourceHandler.columnResourceMapByComponentRefId.get(outputId);
                        List<String> sourceList = dataflowGraph.getSources(outputId,getEventReporter());
                        input.getInputColumns().forEach(inputColumn ->{
                            SsisPackageExecutable.ColumnDetail inputColumnDetailCopy = SsisPackageExecutable.ColumnDetail.copy(inputColumn);
                            inputColumnDetailCopy.setRefId(SsisUtil.updateColumnRef(inputColumn.getRefId(), outputId));
                            catalogColumnSource(generator, config, projectId, packageId, ssisProjectResourceHandler, ssisColumnMap, sourceList,
                                    input.getExternalMetadataColumnList(), inputColumnDetailCopy, pipelineComponent);
                        });
                    });
                }
                else{
                    input.getInputColumns().forEach(inputColumn ->{
                        if(inputColumn.getPropertyOutputColumnLineageId() != null){
                            String outputRefId = SsisUtil.getDataflowRefId(inputColumn.getPropertyOutputColumnLineageId().getValue());
                            Map<String, SsisColumn> ssisColumnMap = ssisProjectResourceHandler.columnResourceMapByComponentRefId.get(outputRefId);
                            List<String> sourceList = dataflowGraph.getSources(outputRefId,getEventReporter());
                            catalogColumnSource(generator, config, projectId, packageId, ssisProjectResourceHandler, ssisColumnMap, sourceList,
                                    input.getExternalMetadataColumnList(), inputColumn, pipelineComponent);
                        }
                    });
                }
            }
        });
    }

    /**
     * Links one column to its source. When ref id and lineage id differ, the data came from
     * upstream: the first source path whose id prefixes the lineage id is used, or every source
     * path is tried when none does. When they are equal, the column originates at this component.
     * It is then linked to external columns from the component's connection details, and any
     * missing ones are cataloged.
     */
    private void catalogColumnSource(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, String projectId, String packageId,
                                       SsisProjectResourceHandler ssisProjectResourceHandler,
                                       Map<String, SsisColumn> ssisColumnMap,
                                       List<String> sourceList, List<DataflowTaskResource.ExternalMetadataColumn> externalMetadataColumns,
                                       SsisPackageExecutable.ColumnDetail columnDetail, SsisPackageExecutable.PipelineComponent pipelineComponent){
        SsisColumn ssisColumn = ssisColumnMap.get(columnDetail.getRefId());
        List<String> selectedSourcePaths = sourceList.stream().filter(sourcePathId->columnDetail.getLineageId().startsWith(sourcePathId)).toList();
        if (!columnDetail.getRefId().equals(columnDetail.getLineageId())) {
            if (!selectedSourcePaths.isEmpty()) {
                checkAndCatalogColumnSource(generator, config, projectId, packageId,
                        ssisProjectResourceHandler, columnDetail, ssisColumn, selectedSourcePaths.get(0));
            } else {
                for (String sourcePathId : sourceList) {
                    checkAndCatalogColumnSource(generator, config, projectId, packageId,
                            ssisProjectResourceHandler, columnDetail, ssisColumn, sourcePathId);
                }
            }
        } else {
            // Data source outside the data flow
            List<ProjectConnectionDetails> connectionDetailsList = getConnectionDetails(ssisProjectResourceHandler, pipelineComponent);
            if (connectionDetailsList != null) {
                // check if the external metadata columns are empty
                if (externalMetadataColumns.isEmpty()) {
                    externalMetadataColumns = pipelineComponent.getPropertyReferenceMetadataColumns(getEventReporter());
                }
                for (ProjectConnectionDetails connectionDetails : connectionDetailsList) {
                    // catalog column for external source metadata column
                    catalogAllExternalColumns(config, pipelineComponent, externalMetadataColumns, connectionDetails);
                    // link destination with source
                    // check if the external metadata column is present else the column will be present in property value
                    Optional<DataflowTaskResource.ExternalMetadataColumn> metadataColumnOpt = externalMetadataColumns.stream()
                            .filter(metadataColumn -> metadataColumn.getRefId() != null && metadataColumn.getRefId().equals(columnDetail.getExternalMetadataColumnId()))
                            .findFirst();
                    // The column name comes from the matching external metadata column or, failing
                    // that, from the copy-from-reference-column property; a column with neither is
                    // not linked. A name missing from the map is cataloged from the metadata
                    // column, or from the reference metadata column found by that name.
                    if (metadataColumnOpt.isPresent() || columnDetail.getPropertyCopyFromReferenceColumn() != null) {
                        String columnName = metadataColumnOpt.isPresent() ? metadataColumnOpt.get().getName()
                                : columnDetail.getPropertyCopyFromReferenceColumn().getValue();
                        Resource sourceColumnResource = connectionDetails.columnMap.get(externalColumnKey(pipelineComponent, connectionDetails, columnName));
                        if(sourceColumnResource == null) {
                        DataflowTaskResource.ExternalMetadataColumn metadataColumn = metadataColumnOpt.orElseGet(()->pipelineComponent.getExternalReferenceMetadataColumnByName(columnName, getEventReporter()));
                        sourceColumnResource = catalogExternalColumn(config, pipelineComponent, connectionDetails, metadataColumn);
                    }
                        ssisColumn.sourcedDataFrom(sourceColumnResource).emit();
                    }
                }
            }
        }
    }

    /**
     * Links a column to one upstream path. If the lineage id starts with the path id, the source
     * column is read straight from that path's column map by lineage id. Otherwise every graph
     * path from the lineage's component to this column's component is walked. A column with the
     * lineage's column name is cataloged on each hop's component, and the hops are chained with
     * sourcedDataFrom from this column back towards the source.
     */
    private void checkAndCatalogColumnSource(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, String parentId, String packageId,
                                               SsisProjectResourceHandler ssisProjectResourceHandler, SsisPackageExecutable.ColumnDetail columnDetail,
                                               SsisColumn ssisColumn, String sourcePathId){
        if(columnDetail.getLineageId() != null && columnDetail.getLineageId().startsWith(sourcePathId)) {
            Map<String, SsisColumn> sourceColumnMap = ssisProjectResourceHandler.columnResourceMapByComponentRefId.get(sourcePathId);
            SsisColumn sourceColumn = sourceColumnMap.get(columnDetail.getLineageId());
            ssisColumn.sourcedDataFrom(sourceColumn).emit();
        } else {
            String sourceRefIdFromColumnLineageId = SsisUtil.getDataflowRefId(columnDetail.getLineageId());
            String destinationRefId = SsisUtil.getDataflowRefId(columnDetail.getRefId());
            List<List<String>> sourceToDestPaths = ssisProjectResourceHandler.dataflowGraph.
                    getPathFromSourceToDestination(sourceRefIdFromColumnLineageId, destinationRefId, getEventReporter());
            for(List<String> paths : sourceToDestPaths){
                Stack<SsisColumn> sourceToDestResources = new Stack<>();
                // Each hop gets a column named after the lineage column, a component for the hop
                // id and a data-flow executable for the hop's component ref id, all added to the
                // catalog. The stack keeps them in path order for the linking below.
                paths.forEach(path->{
                    String sourceComponentRefId = SsisUtil.getComponentRefId(path, getEventReporter());
                    SsisPackageExecutable.ColumnDetail sourceColumnDetail = new SsisPackageExecutable.ColumnDetail();
                    sourceColumnDetail.setName(SsisUtil.getColumnName(columnDetail.getLineageId()));
                    SsisColumn ssisColumnAddedToSourceComponent = catalogSsisColumn(generator, config, parentId, packageId, path, sourceColumnDetail);
                    SsisDataFlowExecutable ssisDataFlowExecutable = generator.generateSsisDataFlowExecutable(config.getContext(), config.getSubContext(),
                            config.getHost(), SsisResourceType.DATAFLOW_TASK.name(), parentId, packageId, sourceComponentRefId);
                    SsisDataFlowComponent ssisDataFlowComponent = getSsisDataFlowComponent(generator, config, parentId, packageId, path);
                    ssisDataFlowExecutable.containsDataFlowComponent(ssisDataFlowComponent);
                    ssisDataFlowExecutable.addToCatalog(getCatalogResource(), getCollectorResource()).emit();
                    ssisDataFlowComponent.hasColumn(ssisColumnAddedToSourceComponent);
                    ssisDataFlowComponent.addToCatalog(getCatalogResource(), getCollectorResource()).emit();
                    sourceToDestResources.push(ssisColumnAddedToSourceComponent);
                });
                // The entry pushed last belongs to the destination component itself and is
                // dropped, since ssisColumn stands for it. A path of one entry has no hop to
                // link. Example: path [S, M, D] pushes S, M, D. D is dropped, ssisColumn is
                // sourced from M, then M from S.
                sourceToDestResources.pop();
                if (sourceToDestResources.isEmpty()) {
                    continue;
                }
                SsisColumn destColumn = sourceToDestResources.pop();
                ssisColumn.sourcedDataFrom(destColumn).emit();
                while(!sourceToDestResources.isEmpty()){
                    SsisColumn sourceColumn = sourceToDestResources.pop();
                    destColumn.sourcedDataFrom(sourceColumn).emit();
                    destColumn = sourceColumn;
                }
            }
        }
    }

    /**
     * Adds the component's metadata columns to the connection's column map, keyed by the
     * component's database table and the column name, so components on other tables of the same
     * connection keep their own columns.
     */
    private void catalogAllExternalColumns(SsisConfiguration config, SsisPackageExecutable.PipelineComponent pipelineComponent, List<DataflowTaskResource.ExternalMetadataColumn> externalMetadataColumns, ProjectConnectionDetails connectionDetails) {
        // catalog column for external source metadata column
        externalMetadataColumns.forEach(metadataColumn -> connectionDetails.columnMap.computeIfAbsent(externalColumnKey(pipelineComponent, connectionDetails, metadataColumn.getName()),
                key -> catalogExternalColumn(config, pipelineComponent, connectionDetails, metadataColumn)));
    }

    /**
     * Builds the key for a connection's column map. For a database connection with a table
     * property, the key is that property value, a dot and the column name; for example
     * [dbo].[Orders] and Id give [dbo].[Orders].Id. Otherwise the key is the bare column name.
     */
    private static String externalColumnKey(SsisPackageExecutable.PipelineComponent pipelineComponent, ProjectConnectionDetails connectionDetails, String columnName) {
        DataflowTaskResource.ComponentProperty dbTableDetails = connectionDetails.isDatabaseConnection() ? pipelineComponent.getPropertyContainingTableDetails() : null;
        return (dbTableDetails == null ? "" : dbTableDetails.getValue() + ".") + columnName;
    }

    /**
     * Catalogs one external column and returns it. For a database connection, the component's
     * table property is split into schema and table, and the table and column are cataloged and
     * linked; with no table property, nothing is cataloged and null is returned. For a file
     * connection, a generic column is cataloged under the file resource using the connection's
     * table name.
     */
    private Resource catalogExternalColumn(SsisConfiguration config, SsisPackageExecutable.PipelineComponent pipelineComponent,
                                           ProjectConnectionDetails connectionDetails, DataflowTaskResource.ExternalMetadataColumn metadataColumn){
        if (connectionDetails.isDatabaseConnection()) {
            DataflowTaskResource.ComponentProperty dbTableDetails = pipelineComponent.getPropertyContainingTableDetails();
            if(dbTableDetails != null) {
                Map<String, String> databaseObjectMap = SsisUtil.getDatabaseObjects(dbTableDetails.getValue());
                Resource tableResource = catalogDatabaseTable(config, connectionDetails.parentResource(), databaseObjectMap.get("schema"), databaseObjectMap.get("table"), (DatabaseAsset) connectionDetails.projectAsset());
                Resource databaseColumn = collectDatabaseColumn(config, databaseObjectMap.get("table"), databaseObjectMap.get("schema"), (DatabaseAsset) connectionDetails.projectAsset(), metadataColumn);
                if (tableResource != null)
                    addNullableResourceToModel(tableResource, KosTerms.hasColumn, databaseColumn);
                return databaseColumn;
            }
        } else {
            return catalogGenericColumn(config, connectionDetails.tableName(), connectionDetails.projectAsset(), connectionDetails.parentResource, metadataColumn);
        }
        return null;
    }

    /**
     * Coins the table and its record and types the table. It also creates the parent schema, with
     * links from database to schema, schema to table and database to table. Returns null and adds
     * nothing when the schema, table or database asset is null.
     */
    private Resource catalogDatabaseTable(SsisConfiguration config, Resource db, String schemaName,
                                           String tableName, DatabaseAsset databaseAsset) {
        Resource tableResource = null;
        if (schemaName != null && tableName != null && databaseAsset != null) {
            JdbcIriMint mint = jdbcMintFactory.createMint(catalogModel, config.getIriBase());
            Resource tableRecordResource = mint.coinTableRecordUri(config.getCatalogName(), databaseAsset, schemaName, tableName);
            tableResource = mint.coinTableUri(databaseAsset, schemaName, tableName);
            reportStatusInfo(String.format("Cataloging table %s in schema %s", tableName, schemaName));
            createCatalogRecord(tableRecordResource, tableResource);
            catalogModel.add(tableResource, RDF.type, KosTerms.DatabaseTable);
            catalogModel.add(tableResource, KosTerms.localId, ResourceFactory.createStringLiteral(tableName));
            // Add parent schema URI
            Resource tableParentSchemaResource = mint.coinDbSchemaUri(databaseAsset, schemaName);
            catalogModel.add(tableParentSchemaResource, RDF.type, KosTerms.DatabaseSchema);
            catalogModel.add(tableParentSchemaResource, KosTerms.localId, schemaName);
            catalogModel.add(db, KosTerms.hasSchema, tableParentSchemaResource);
            catalogModel.add(tableParentSchemaResource, KosTerms.hasTable, tableResource);
            catalogModel.add(db, KosTerms.hasTable, tableResource);
        }
        return tableResource;
    }

    /**
     * Coins the column and its record under database, schema and table. It records the column's
     * name, a JDBC type derived from the canonical datatype, the type name and the maximum length.
     * Returns null and adds nothing when the column, table, schema or asset is null.
     */
    private Resource collectDatabaseColumn(SsisConfiguration config, String tableName, String schema, DatabaseAsset databaseAsset, DataflowTaskResource.ExternalMetadataColumn column) {
        Resource columnResource = null;
        if (column != null && tableName != null && schema != null && databaseAsset != null) {
            JdbcIriMint mint = jdbcMintFactory.createMint(catalogModel, config.getIriBase());
            columnResource = mint.coinColumnUri(databaseAsset, schema, tableName, column.getName());
            Resource columnRec = mint.coinColumnRecordUri(config.getCatalogName(), databaseAsset, schema, tableName, column.getName());
            reportStatusInfo("Cataloging column " + schema + "." + tableName + "." + column.getName());
            createCatalogRecord(columnRec, columnResource);
            catalogModel.add(columnResource, RDF.type, KosTerms.DatabaseColumn);
            catalogModel.add(columnResource, KosTerms.localId, ResourceFactory.createStringLiteral(column.getName()));
            addNullableResourceToModel(columnResource, KosTerms.hasJdbcType, ColumnDatatype.getJdbcColumnTypeResource(column.getCanonicalDatatype()));
            addNullableStringLiteralToModel(columnResource, KosTerms.columnTypeName, column.getCanonicalDatatype());
            addNullableIntLiteralToModel(columnResource, KosTerms.columnMaximumLength, column.getMaximumLength());
        }
        return columnResource;
    }

    /**
     * Chooses the connection details for a component. With exactly one connection, a ref id
     * beginning with Package is looked up as is. A ref id beginning with Project is looked up by
     * the part of the connection manager id before the first colon, with braces removed; for
     * example {X1}:external gives X1. Any other prefix gives null. With zero or several
     * connections, the file details stored from the component's property XML are used, if any.
     */
    private List<ProjectConnectionDetails> getConnectionDetails(SsisProjectResourceHandler ssisProjectResourceHandler,
                                                                  SsisPackageExecutable.PipelineComponent pipelineComponent){
        List<ProjectConnectionDetails> connectionDetails = null;
        String connectionRef = pipelineComponent.getConnections().size() == 1
                ? pipelineComponent.getConnections().get(0).getConnectionManagerRefId() : null;
        if (connectionRef != null) {
            if (connectionRef.startsWith("Package")) {
                connectionDetails = ssisProjectResourceHandler.connManagerConnectionDetailsMap.get(connectionRef);
            } else if (connectionRef.startsWith("Project")) {
                String connManagerId = pipelineComponent.getConnections().get(0).getConnectionManagerID();
                if (connManagerId != null) {
                    String[] connManagerIdParts = connManagerId.split(":");
                    String extractedConnManagerId = SsisExecutableResource.removeEnclosingCurlyBraces(connManagerIdParts[0]);
                    connectionDetails = ssisProjectResourceHandler.connManagerConnectionDetailsMap.get(extractedConnManagerId);
                }
            }
        } else{
            connectionDetails = ssisProjectResourceHandler.dataResourceMapByExecutableComponentRefId.get(pipelineComponent.getRefId());
        }
        return connectionDetails;
    }

    /**
     * Catalogs every connection manager of a package and links each to the package. The handler
     * maps filled here are what the package's data-flow components resolve against.
     */
    private void catalogPackageConnectionManagers(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, SsisPackage ssisPackage, List<ConnectionManager> connectionManagers, SsisProjectResourceHandler ssisProjectResourceHandler) {
        reportStatusInfo("Cataloging connection managers for package ");
        connectionManagers.forEach(connectionManager -> {
            SsisConnectionManager ssisConnectionManager = catalogConnectionManager(generator, config, ssisProjectResourceHandler, connectionManager);
            ssisPackage.connectsTo(ssisConnectionManager).emit();
        });
    }

    /**
     * Parses one extracted .conmgr file, catalogs it and links it to its project. A parse failure
     * is reported and the file is skipped.
     */
    private void catalogProjectConnectionManager(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, Path conMgrPath, SsisProjectResourceHandler ssisProjectResourceHandler, Project project) {
        reportStatusInfo("Reading connection manager details from project");
        File file = new File(conMgrPath.toString());
        try {
            ConnectionManager connectionManager = SsisUtil.parseXmlData(file, ConnectionManager.class);
            SsisConnectionManager ssisConnectionManager = catalogConnectionManager(generator, config, ssisProjectResourceHandler, connectionManager);
            SsisProject ssisProject = getSsisProject(generator, config, project.getFolderId(), project.getId());
            ssisProject.connectsTo(ssisConnectionManager).emit();
        } catch (IOException e) {
            SsisUtil.reportWarning("Error encountered while reading connection details in "+conMgrPath, e, getEventReporter());
        }
    }

    /**
     * Catalogs a connection manager keyed on its DTS id and registers it in the handler under its
     * ref id, or under its DTS id when the ref id is null. It then catalogs the data source the
     * manager connects to. The handler entry must exist before data-flow components, cataloged
     * later, look it up.
     */
    private SsisConnectionManager catalogConnectionManager(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, SsisProjectResourceHandler ssisProjectResourceHandler, ConnectionManager connectionManager) {
        reportStatusInfo("Cataloging connection manager "+connectionManager.getObjectName());
        SsisConnectionManager ssisConnectionManager = generator.generateSsisConnectionManager(config.getContext(),
                config.getSubContext(), config.getHost(), SsisResourceType.CONNECTION_MANAGER.name(), connectionManager.getDtsId());
        ssisConnectionManager.localId(connectionManager.getDtsId())
                .title(connectionManager.getObjectName())
                .description(connectionManager.getDescription());
        ssisConnectionManager.refId(connectionManager.getRefId())
                .type(connectionManager.getCreationName());
        ssisConnectionManager.connectionString(connectionManager.getConnectionString())
                .retryCount(connectionManager.getConnectRetryCount())
                .retryInterval(connectionManager.getConnectRetryInterval());
        // Handling connection string defined in property of connection manager
        if(connectionManager.getConnectionString() == null && connectionManager.getPropertyExpression() != null && "ConnectionString".equalsIgnoreCase(connectionManager.getPropertyExpression().getName())){
            ssisConnectionManager.connectionString(connectionManager.getPropertyExpression().getValue());
        }
        ssisConnectionManager.addToCatalog(getCatalogResource(), getCollectorResource()).emit();
        String connectionRefId = connectionManager.getRefId() != null ? connectionManager.getRefId() : connectionManager.getDtsId();
        ssisProjectResourceHandler.connectionManagerMapByRefId.put(connectionRefId, ssisConnectionManager);
        catalogDatasource(config, ssisConnectionManager, connectionManager, ssisProjectResourceHandler);
        return ssisConnectionManager;
    }

    /**
     * Catalogs the data source only when the parsed connection string is non-null. Flat-file and
     * Excel managers become file resources; every other kind becomes a database.
     */
    private void catalogDatasource(SsisConfiguration config, SsisConnectionManager ssisConnectionManager, ConnectionManager connectionManager, SsisProjectResourceHandler ssisProjectResourceHandler){
        if(connectionManager.getConnectionString() != null) {
            if (connectionManager.isFlatFileConnection() || connectionManager.isExcelConnection()) {
                catalogFlatFileViaConnectionManager(config, ssisConnectionManager, connectionManager, ssisProjectResourceHandler);
            } else {
                catalogDatabase(config, ssisConnectionManager, connectionManager, ssisProjectResourceHandler);
            }
        }
    }

    /**
     * Catalogs each file described by the connection string and stores the growing details list
     * under the manager's ref id or DTS id. The same list object is put again after each file, so
     * the final entry holds every file. When no file is described, nothing is stored.
     */
    private void catalogFlatFileViaConnectionManager(SsisConfiguration config, SsisConnectionManager ssisConnectionManager, ConnectionManager connectionManager, SsisProjectResourceHandler ssisProjectResourceHandler) {
        reportStatusInfo("Cataloging flat file details");
        List<ConnectionManager.FileConnectionProperties> fileInfoList = ConnectionManager.getFileDetails(connectionManager.getConnectionStringForFiles());
        List<ProjectConnectionDetails> connectionDetailsList = new ArrayList<>();
        fileInfoList.forEach(fileInfo -> {
            connectionDetailsList.add(catalogFlatFile(config, ssisConnectionManager, connectionManager, fileInfo));
            String connectionRefId = connectionManager.getRefId() != null ? connectionManager.getRefId() : connectionManager.getDtsId();
            ssisProjectResourceHandler.connManagerConnectionDetailsMap.put(connectionRefId, connectionDetailsList);
        });
    }

    /**
     * Catalogs only the first file described by a component's location string. There is no
     * connection manager, so no columns are cataloged. Returns null when the string describes no
     * file.
     */
    private ProjectConnectionDetails catalogFlatFileViaLocationString(SsisConfiguration config, String fileLocation) {
        List<ConnectionManager.FileConnectionProperties> fileInfoList = ConnectionManager.getFileDetails(fileLocation);
        ProjectConnectionDetails connectionDetails = null;
        if(!fileInfoList.isEmpty()) {
            ConnectionManager.FileConnectionProperties fileInfo = fileInfoList.get(0);
            connectionDetails = catalogFlatFile(config, null, null, fileInfo);
        }
        return connectionDetails;
    }

    /**
     * Catalogs a file as a tabular file inside a container asset built from server and directory
     * names. A directory resource is added only when there are directory names, and it then
     * carries the server name; with none, the server name goes on the file. Columns are cataloged
     * only when a connection manager is given. The returned details use the file name minus its
     * last extension as table name (orders.v2.csv gives orders.v2) and mark the connection as not
     * a database.
     */
    private ProjectConnectionDetails catalogFlatFile(SsisConfiguration config, SsisConnectionManager ssisConnectionManager, ConnectionManager connectionManager, ConnectionManager.FileConnectionProperties fileInfo) {
        FileContainerAsset fileContainerAsset = FileContainerAsset.builder()
                .location(fileInfo.getServer())
                .context(config.getContext())
                .subContext(config.getSubContext())
                .orderedPathComponents(fileInfo.getDirectoryNames())
                .build();
        CatalogIriMint mint = defaultMintFactory.createMint(catalogModel, config.getIriBase());
        Resource fileResource = mint.coinGenericTableIri(fileContainerAsset, fileInfo.getLocation());
        Resource fileRecordResource = mint.coinGenericTableRecordIri(config.getCatalogName(), fileContainerAsset, fileInfo.getFileName());
        createCatalogRecord(fileRecordResource, fileResource);
        catalogModel.add(fileResource, RDF.type, KosTerms.TabularFile);
        catalogModel.add(fileResource, KosTerms.localId, fileInfo.getFileName());
        catalogModel.add(fileResource, KosTerms.title, fileInfo.getFileName());
        if(fileInfo.getDirectoryNames().length > 0){
            Resource directoryResource = mint.coinFileContainerIri(fileContainerAsset);
            Resource directoryRecResource = mint.coinFileContainerRecordIri(config.getCatalogName(), fileContainerAsset);
            createCatalogRecord(directoryRecResource, directoryResource);
            catalogModel.add(directoryResource, RDF.type, KosTerms.FileContainer);
            catalogModel.add(directoryResource, KosTerms.title, fileInfo.getFilePath());
            catalogModel.add(directoryResource, KosTerms.localId, fileInfo.getFilePath());
            catalogModel.add(directoryResource, KosTerms.hasFile, fileResource);
            if(fileInfo.getServer()!=null)
                catalogModel.add(directoryResource, KosTerms.serverName, fileInfo.getServer());
        }
        else{
            catalogModel.add(fileResource, KosTerms.serverName, fileInfo.getServer());
        }
        if(ssisConnectionManager != null)
            ssisConnectionManager.isConnectionFor(fileResource).emit();
        String tableName = fileInfo.getFileName().lastIndexOf('.') != -1 ?
                fileInfo.getFileName().substring(0, fileInfo.getFileName().lastIndexOf('.')) : fileInfo.getFileName();
        Map<String, Resource> columnResourceMap = new HashMap<>();
        if(connectionManager!=null) {
            connectionManager.getFlatFileColumns().forEach(flatFileColumn -> {
                Resource columnResource = catalogGenericColumn(config, tableName, fileContainerAsset, fileResource, flatFileColumn);
                columnResourceMap.put(flatFileColumn.getObjectName(), columnResource);
            });
        }
        return new ProjectConnectionDetails(fileContainerAsset, tableName, fileResource, columnResourceMap, false);
    }

    /**
     * Coins a generic column and its record from the parent asset, table name and column name. It
     * records the name, type name and maximum length, and links the column to the parent resource.
     */
    private Resource catalogGenericColumn(SsisConfiguration config, String tableName, IdentifiableAsset parentAsset, Resource parentResource, SsisGenericColumn column) {
        CatalogIriMint mint = defaultMintFactory.createMint(catalogModel, config.getIriBase());
        Resource columnResource = mint.coinGenericTableColumnIri(parentAsset, tableName, column.getName());
        Resource columnRec = mint.coinGenericTableColumnRecordIri(config.getCatalogName(), parentAsset, tableName, column.getName());
        reportStatusInfo("Cataloging column " + tableName + "." + column.getName());
        createCatalogRecord(columnRec, columnResource);
        catalogModel.add(columnResource, RDF.type, KosTerms.Column);
        catalogModel.add(columnResource, KosTerms.localId, column.getName());
        catalogModel.add(columnResource, KosTerms.title, column.getName());
        addNullableStringLiteralToModel(columnResource, KosTerms.columnTypeName, column.getCanonicalDatatype());
        addNullableIntLiteralToModel(columnResource, KosTerms.columnMaximumLength, column.getMaximumLength());
        catalogModel.add(parentResource, KosTerms.hasColumn, columnResource);
        return columnResource;
    }

    /**
     * Catalogs the database named by the connection's initial catalog; without one, nothing
     * happens. The asset's id and name are both the initial catalog, with no server in them. The
     * details stored for the manager start with an empty column map, which
     * catalogAllExternalColumns fills as destination and source columns are met.
     */
    private void catalogDatabase(SsisConfiguration config, SsisConnectionManager ssisConnectionManager, ConnectionManager connectionManager, SsisProjectResourceHandler ssisProjectResourceHandler) {
        reportStatusInfo("Cataloging database details");
        ConnectionManager.ConnectionProperties connectionProperties = connectionManager.extractConnectionProperties();
        if(connectionProperties != null && connectionProperties.getInitialCatalog() != null) {
            DatabaseAsset databaseAsset = DatabaseAsset.builder().
                    context(config.getContext()).
                    subContext(config.getSubContext()).
                    id(connectionProperties.getInitialCatalog()).
                    name(connectionProperties.getInitialCatalog()).
                    build();
            JdbcIriMint mint = jdbcMintFactory.createMint(catalogModel, config.getIriBase());
            Resource dbRec = mint.coinDatabaseRecordIri(config.getCatalogName(), databaseAsset);
            Resource db = mint.coinDatabaseIri(databaseAsset);
            createCatalogRecord(dbRec, db);
            catalogModel.add(db, RDF.type, KosTerms.Database);
            addNullableStringLiteralToModel(db, KosTerms.localId, connectionProperties.getInitialCatalog());
            addNullableResourceToModel(db, KosTerms.hasDatabaseType, connectionManager.getDbResource());
            // Connection info is added only when the database resource has none yet. Only the
            // first manager to reach a given database resource sets its database name and server.
            if(!catalogModel.getGraph().contains(db.asNode(), KosTerms.hasDatabaseConnectionInfo.asNode(), Node.ANY)) {
                // Add nested info if Database Connection Info doesn't already exist for the database
                Resource databaseConnectionResource = catalogModel.createResource();
                catalogModel.add(db, KosTerms.hasDatabaseConnectionInfo, databaseConnectionResource);
                catalogModel.add(databaseConnectionResource, RDF.type, KosTerms.DatabaseConnectionInfo);
                addNullableStringLiteralToModel(databaseConnectionResource, KosTerms.databaseName, connectionProperties.getInitialCatalog());
                addNullableStringLiteralToModel(databaseConnectionResource, KosTerms.databaseServer, connectionProperties.getDataSource());
            }
            ssisConnectionManager.isConnectionFor(db).emit();
            ProjectConnectionDetails connectionDetails = new ProjectConnectionDetails(databaseAsset, null, db, new HashMap<>(), true);
            String connectionRefId = connectionManager.getRefId() != null ? connectionManager.getRefId() : connectionManager.getDtsId();
            ssisProjectResourceHandler.connManagerConnectionDetailsMap.put(connectionRefId, List.of(connectionDetails));
        }
    }

    /**
     * Creates a new anonymous node on every call, so the same agent appearing twice gives two
     * separate nodes. The localId is the id when present, otherwise the name.
     */
    private Resource getAgentResource(String name, String id) {
        Resource createdByResource = catalogModel.createResource();
        addNullableStringLiteralToModel(createdByResource, KosTerms.title, name);
        addNullableStringLiteralToModel(createdByResource, KosTerms.localId, Optional.ofNullable(id).orElse(name));
        catalogModel.add(createdByResource, RDF.type, KosTerms.Agent);
        return createdByResource;
    }

    /**
     * Each of these helpers regenerates a resource from the configuration's context, sub-context
     * and host, the resource type name, and the given ids. Callers use them to reach a resource
     * cataloged earlier without keeping a reference to it.
     */
    private SsisFolder getSsisFolder(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, String folderId) {
        return generator.generateSsisFolder(config.getContext(), config.getSubContext(), config.getHost(), SsisResourceType.FOLDER.name(), folderId);
    }

    private SsisProject getSsisProject(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, String folderId, String projectId) {
        return generator.generateSsisProject(config.getContext(), config.getSubContext(), config.getHost(),
                SsisResourceType.PROJECT.name(), folderId, projectId);
    }

    private SsisPackage getSsisPackage(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, String parentId, String packageId) {
        return generator.generateSsisPackage(config.getContext(), config.getSubContext(), config.getHost(),
                SsisResourceType.PACKAGE.name(), parentId, packageId);
    }

    private SsisEnvironment getSsisEnvironment(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, String parentId,String environmentId) {
        return generator.generateSsisEnvironment(config.getContext(), config.getSubContext(), config.getHost(), SsisResourceType.ENVIRONMENT.name(), parentId, environmentId);
    }

    private SsisControlFlowExecutable getSsisControlFlowExecutable(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, String parentId,String packageId, String executableId) {
        return generator.generateSsisControlFlowExecutable(config.getContext(), config.getSubContext(),
                config.getHost(), SsisResourceType.EXECUTABLE.name(), parentId, packageId, executableId);
    }

    private SsisDataFlowComponent getSsisDataFlowComponent(SsisKosTerms.StatefulGenerator generator, SsisConfiguration config, String parentId,String packageId, String output){
        return generator.generateSsisDataFlowComponent(config.getContext(), config.getSubContext(), config.getHost(),
                SsisResourceType.DATAFLOW_COMPONENT.name(), parentId, packageId, output);
    }

    private void executeSsisDbQuery(SsisConfiguration config, String query, Consumer<ResultSet> resultSetConsumer) {
        executeQuery(config, DATABASE_SSISDB, query, resultSetConsumer);
    }

    private void executeMsdbQuery(SsisConfiguration config, String query, Consumer<ResultSet> resultSetConsumer) {
        executeQuery(config, DATABASE_MSDB, query, resultSetConsumer);
    }

    /**
     * Opens a connection to the given database, runs one query and hands the result set to the
     * consumer. The connection and statement close when the consumer returns, which also closes
     * the result set, so the consumer must read every row first. A SQLException from connecting or
     * querying is reported, and the consumer is then never called.
     */
    private void executeQuery(SsisConfiguration config, String database, String query, Consumer<ResultSet> resultSetConsumer) {
        try (ResilientConnection connection = connect(config, database);
             Statement stmt = connection.getConnection().createStatement()) {
            resultSetConsumer.accept(stmt.executeQuery(query));
        } catch (SQLException e) {
            SsisUtil.reportWarning("Failed to collect SSIS metadata", e, getEventReporter());
        }
    }

    /**
     * Builds a SQL Server JDBC URL from the configured host, a fixed port and the database, then
     * copies the configured JDBC properties. User and password are put last, so they replace any
     * entries with the same names. The connection is opened before it is returned.
     */
    private ResilientConnection connect(SsisConfiguration config, String database) throws SQLException {
        String jdbcUrl = SqlServerUtil.makeJdbcUrl(config.getHost(),1433,database);
        Properties properties = new Properties();
        properties.putAll(config.getJdbcProperties());
        properties.put("user", config.getUsername());
        properties.put("password", config.getPassword());
        ResilientConnection resilientConnection = new ResilientConnection(connectionFactory, jdbcUrl, properties);
        resilientConnection.connect();
        return resilientConnection;
    }

    @Override
    protected String getCollectorCategory() {
        return COLLECTOR_CATEGORY;
    }

    @Override
    protected String getCollectorName() {
        return COLLECTOR_NAME;
    }

    /**
     * Checks each enabled model by connecting and listing names: project names from SSISDB, and
     * names of packages with format value 0 from msdb. Success is reported only when at least one
     * name is found. Any exception, including a failed connection, is reported as a failed dry run
     * for that model, and the other model is still checked.
     */
    @Override
    protected void dryRun(SsisConfiguration config) {
        if(!config.isDisableProjectDeployedModel()) {
            reportStatusInfo("Dry run started for project deployed model");
            try (ResilientConnection connection = connect(config, DATABASE_SSISDB);
                 Statement stmt = connection.getConnection().createStatement()) {
                reportInfo("Successfully connected to " + DATABASE_SSISDB + " database.");
                ResultSet resultSet = stmt.executeQuery("SELECT * FROM SSISDB.catalog.projects");
                List<String> projects = new ArrayList<>();
                while (resultSet.next()) {
                    projects.add(resultSet.getString("name"));
                }
                if(projects.isEmpty()){
                    reportInfo("No projects found in " + DATABASE_SSISDB + " for user " + config.getUsername());
                } else{
                    reportInfo("Projects in " + DATABASE_SSISDB + " :" + projects);
                    reportStatusInfo("Dry run completed successfully for project deployed model");
                }
            } catch (Exception e) {
                SsisUtil.reportWarning("Dry run failed for project deployed model. Failed to connect to " + DATABASE_SSISDB+".", e, getEventReporter());
            }
        }
        if(!config.isDisablePackageDeployedModel()){
            reportStatusInfo("Dry run started for package deployed model");
            try (ResilientConnection connection = connect(config, DATABASE_MSDB);
                 Statement stmt = connection.getConnection().createStatement()) {
                reportInfo("Successfully connected to " + DATABASE_MSDB + " database.");
                ResultSet resultSet = stmt.executeQuery("SELECT * FROM msdb.dbo.sysssispackages");
                List<String> packages = new ArrayList<>();
                while (resultSet.next()) {
                    if(resultSet.getInt("packageformat")==0) {
                        packages.add(resultSet.getString("name"));
                    }
                }
                if(packages.isEmpty()){
                    reportInfo("No packages found in " + DATABASE_MSDB + " for user " + config.getUsername());
                } else{
                    reportInfo("Packages in " + DATABASE_MSDB + " :" + packages);
                    reportStatusInfo("Dry run completed successfully for package deployed model");
                }
            } catch (Exception e) {
                SsisUtil.reportWarning("Dry run failed for package deployed model. Failed to connect to " + DATABASE_MSDB+".", e, getEventReporter());
            }
        }
    }
    /**
     * Holds the caches that link the steps of one project archive, or of one msdb package.
     * Connection managers and their data sources are registered while connection managers are
     * parsed; columns and graphs are registered while executables are parsed.
     */
    private static class SsisProjectResourceHandler {
        /**
         * Connection manager resources keyed by ref id, or by DTS id when there is no ref id.
         * Data-flow components look up their connections here after the :external suffix and
         * braces are removed.
         */
        private final Map<String, SsisConnectionManager> connectionManagerMapByRefId;
        /**
         * Data-source details per connection manager, keyed the same way. getConnectionDetails
         * reads this map to find the tables or files a component touches.
         */
        private final Map<String, List<ProjectConnectionDetails>> connManagerConnectionDetailsMap;
        /**
         * File details keyed by component ref id, taken from a component's own property XML. They
         * are used when a component does not have exactly one connection.
         */
        private final Map<String, List<ProjectConnectionDetails>> dataResourceMapByExecutableComponentRefId;
        /**
         * Column details keyed by ref id, so an output column's mapped column id can be followed
         * to the lineage id of the column it maps.
         */
        private final Map<String, SsisPackageExecutable.ColumnDetail> columnDetailCache;
        /**
         * Column maps keyed by component, output or input ref id. They are written in the first
         * pass over components and read when sources and destinations are linked.
         */
        private final Map<String, Map<String, SsisColumn>> columnResourceMapByComponentRefId;
        /**
         * catalogExecutable replaces this graph for each control-flow executable.
         */
        private DataflowGraph dataflowGraph;

        private SsisProjectResourceHandler() {
            this.connectionManagerMapByRefId = new HashMap<>();
            this.connManagerConnectionDetailsMap = new HashMap<>();
            this.dataResourceMapByExecutableComponentRefId = new HashMap<>();
            this.columnDetailCache = new HashMap<>();
            this.columnResourceMapByComponentRefId = new HashMap<>();
            this.dataflowGraph = new DataflowGraph();
        }
    }

    /**
     * Describes a data source reached through a connection. projectAsset coins the IRIs and is a
     * DatabaseAsset when isDatabaseConnection is true, which catalogExternalColumn relies on when
     * it casts. tableName is set for files and null for databases. parentResource is the file or
     * database resource, and columnMap is a mutable column cache keyed as externalColumnKey builds
     * keys.
     */
    private record ProjectConnectionDetails (IdentifiableAsset projectAsset, String tableName,
                                             Resource parentResource, Map<String, Resource> columnMap, boolean isDatabaseConnection) {}
    /**
     * Pairs a package row with its catalog resource so catalogAdditionalPackageInfo can read the
     * parent and unique ids.
     */
    private record PackageDetails (org.garvora.collectors.ssis.model.resultset.Package ssisProjectPackage, SsisPackage packageResource) {}
    /**
     * Directed graph of data-flow paths for one control-flow executable. Each key is a path start
     * id, and its list holds the end ids reached from it. Most queries reduce ids with
     * SsisUtil.getComponentRefId and compare the reduced ids, so an input and an output of one
     * component match.
     */
    protected static class DataflowGraph {

        /**
         * Maps each start id to its end ids, kept in insertion order. Adding the same edge twice
         * keeps both entries.
         */
        private final Map<String, List<String>> dataflowMap;

        public DataflowGraph() {
            this.dataflowMap = new HashMap<>();
        }

        /**
         * Creates the end list the first time a start id is seen.
         */
        public void addEdge(String source, String destination) {
            dataflowMap.computeIfAbsent(source, k -> new ArrayList<>()).add(destination);
        }

        /**
         * Exact key match, unlike the reduced matching used by the other queries.
         */
        public boolean isValidSource(String source) {
            return dataflowMap.containsKey(source);
        }

        /**
         * Returns every start id that has an edge whose end id reduces to the same id as the
         * destination. The list is empty when nothing feeds it.
         */
        public List<String> getSources(String destination, EventReporter eventReporter) {
            return dataflowMap.entrySet().stream()
                    .filter(entry -> entry.getValue().stream().anyMatch(dest -> SsisUtil.getComponentRefId(dest, eventReporter).equals(SsisUtil.getComponentRefId(destination, eventReporter))))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        }

        /**
         * True when no start id reduces to the same id, that is, when the component starts no
         * path in this graph.
         */
        public boolean isFinalDestination(String destination, EventReporter eventReporter){
            return dataflowMap.keySet().stream().
                    noneMatch(key -> SsisUtil.getComponentRefId(key, eventReporter).equals(SsisUtil.getComponentRefId(destination, eventReporter)));
        }

        /**
         * Returns the end ids whose component never starts a path. Example: with edges A.o -> B.i
         * and B.o -> C.i, if reduction gives sources {A, B} and ends {B, C}, only C is left, and
         * only end ids of C are returned.
         */
        public Set<String> findDestinationNodes(EventReporter eventReporter){
            Set<String> allNodes = new HashSet<>(dataflowMap.keySet());
            Set<String> destinationNodes = new HashSet<>();
            dataflowMap.values().forEach(destinationNodes::addAll);
            Set<String> modifiedSources = allNodes.stream().map(node-> SsisUtil.getComponentRefId(node, eventReporter)).collect(Collectors.toSet());
            Set<String> modifiedDestinations = destinationNodes.stream().map(node-> SsisUtil.getComponentRefId(node, eventReporter)).collect(Collectors.toSet());
            modifiedDestinations.removeAll(modifiedSources);
            return destinationNodes.stream().filter(nodeId->modifiedDestinations.contains(SsisUtil.getComponentRefId(nodeId, eventReporter))).collect(Collectors.toSet());
        }

        /**
         * Collects every path that depth-first search finds from source to any id reducing to the
         * same component as destination. Each returned list starts with source. When source itself
         * reduces to the destination's id, the result is a single one-element path, which
         * checkAndCatalogColumnSource then skips.
         */
        public List<List<String>> getPathFromSourceToDestination(String source, String destination, EventReporter eventReporter) {
            List<List<String>> paths = new ArrayList<>();
            List<String> path = new ArrayList<>();
            path.add(source);
            dfs(source, destination, path, paths, eventReporter);
            return paths;
        }

        /**
         * Reduced ids are recomputed on each call, and the set of start ids is copied each time
         * for neighbour substitution.
         */
        private void dfs(String current, String destination, List<String> path, List<List<String>> paths, EventReporter eventReporter) {
            String modifiedCurrent = SsisUtil.getComponentRefId(current, eventReporter);
            String modifiedDestination = SsisUtil.getComponentRefId(destination, eventReporter);
            Set<String> allNodes = new HashSet<>(dataflowMap.keySet());
            if (modifiedCurrent.equals(modifiedDestination)) {
                paths.add(new ArrayList<>(path));
                return;
            }

            // An id with no outgoing edges ends this branch without recording a path.
            if (!dataflowMap.containsKey(current)) {
                return;
            }

            for (String neighbor : dataflowMap.get(current)) {
                // Edges end at input ids while the keys are output ids. An end id that is not a
                // key is swapped for a key with the same reduced id, so the walk can go on
                // through that component. With one candidate it is used directly. With several,
                // getTheCorrectNeighbour picks one. With none the end id is kept, and the next
                // call stops because it has no edges.
                if(!dataflowMap.containsKey(neighbor)){
                    String modifiedNeighbor = SsisUtil.getComponentRefId(neighbor, eventReporter);
                    List<String> sourceNeighbours = allNodes.stream().filter(nodeId -> SsisUtil.getComponentRefId(nodeId, eventReporter).equals(modifiedNeighbor)).toList();
                    if(sourceNeighbours.size()==1){
                        neighbor = sourceNeighbours.get(0);
                    }
                    else if(sourceNeighbours.size()>1){
                        neighbor = getTheCorrectNeighbour(sourceNeighbours, destination, eventReporter);
                    }
                }
                // The neighbour is appended before the recursive call and removed after it, so
                // path always holds the current branch. Found paths are stored as copies and are
                // unaffected by this backtracking.
                path.add(neighbor);
                dfs(neighbor, destination, path, paths, eventReporter);
                path.remove(path.size() - 1);
            }
        }

        /**
         * Among several start ids of one component, picks the first whose edge end id begins with
         * the destination's reduced id; if none does, the first candidate is returned. For
         * example, with candidates B.o1 to X.i and B.o2 to D.i, and reduction turning destination
         * D.i into D, the result is B.o2.
         */
        private String getTheCorrectNeighbour(List<String> sourceNeighbours, String requiredDestination, EventReporter eventReporter) {
            for(int i=0; i<=sourceNeighbours.size()-1; i++){
                if(dataflowMap.containsKey(sourceNeighbours.get(i))){
                    List<String> destinations = dataflowMap.get(sourceNeighbours.get(i));
                    for(String immediateDestination: destinations){
                        if(immediateDestination.startsWith(SsisUtil.getComponentRefId(requiredDestination, eventReporter))){
                            return sourceNeighbours.get(i);
                        }
                    }
                }
            }
            return sourceNeighbours.get(0);
        }
    }
}
