/*
 * Declares the kos-databricks vocabulary as constants: classes, predicates that describe and link
 * resources, and individuals grouped by a shared prefix. Every IRI is NS plus a local name made
 * with ResourceFactory, so the constants belong to no model and work with any model's add methods.
 * Unlike the AWS term classes, this class holds no generator and coins no instance IRIs. The
 * namespace map is what a model needs to write these terms with the kos-databricks prefix.
 */
package org.garvora;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * Terms of the kos-databricks ontology: workspace objects, jobs and their parts, clusters, storage
 * credentials and external locations, and the individuals the Databricks model enums map to.
 */
public class DatabricksKosTerms {

    /**
     * Ends with a slash so that appending a local name gives a full IRI; for example, NS +
     * "DatabricksJob" gives {NS}DatabricksJob. Without the slash, the name would be joined onto
     * the last path segment.
     */
    public static final String NS = "https://open-kos.org/ext/kos-databricks/";

    /**
     * Has the same entries as the other term classes except the vocabulary's own prefix, which
     * maps kos-databricks to NS. Passing the map to setNsPrefixes lets written output use
     * kos-databricks:DatabricksJob. The Guava builder throws during class loading if a prefix is
     * added twice, and the built map keeps insertion order and refuses changes.
     */
    public static final Map<String, String> CANONICAL_NS_MAP = ImmutableMap.<String, String>builder()
        .put("kos-codegen", "https://open-kos.org/codegen/")
        .put("kos-databricks", NS)
        .put("owl", "http://www.w3.org/2002/07/owl#")
        .put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
        .put("xml", "http://www.w3.org/XML/1998/namespace")
        .put("xsd", "http://www.w3.org/2001/XMLSchema#")
        .put("rdfs", "http://www.w3.org/2000/01/rdf-schema#")
        .put("prov", "http://www.w3.org/ns/prov#")
        .put("kos", "https://open-kos.org/schema/")
        .build();

    /**
     * Classes are plain Resources, used as the object of rdf:type or passed as the type to
     * Model.createResource, which then adds the type statement.
     */
    public static final Resource ClusterAwsAttributes = ResourceFactory.createResource(NS + "ClusterAwsAttributes");
    public static final Resource DatabricksComputeCluster = ResourceFactory.createResource(NS + "DatabricksComputeCluster");
    public static final Resource DatabricksExternalLocation = ResourceFactory.createResource(NS + "DatabricksExternalLocation");
    public static final Resource DatabricksFolder = ResourceFactory.createResource(NS + "DatabricksFolder");
    public static final Resource DatabricksJob = ResourceFactory.createResource(NS + "DatabricksJob");
    public static final Resource DatabricksJobSchedule = ResourceFactory.createResource(NS + "DatabricksJobSchedule");
    public static final Resource DatabricksNotebook = ResourceFactory.createResource(NS + "DatabricksNotebook");
    public static final Resource DatabricksNotification = ResourceFactory.createResource(NS + "DatabricksNotification");
    public static final Resource DatabricksStorageCredential = ResourceFactory.createResource(NS + "DatabricksStorageCredential");
    public static final Resource DatabricksTask = ResourceFactory.createResource(NS + "DatabricksTask");
    public static final Resource DatabricksTaskLibrary = ResourceFactory.createResource(NS + "DatabricksTaskLibrary");
    public static final Resource DatabricksTaskSource = ResourceFactory.createResource(NS + "DatabricksTaskSource");
    /**
     * GitSource carries no Databricks prefix in its local name, unlike the other classes, but its
     * IRI is still in NS.
     */
    public static final Resource GitSource = ResourceFactory.createResource(NS + "GitSource");

    /**
     * Predicates are made with createProperty so they fit the predicate slot of Model.add and the
     * AbstractCoreKosCollector helpers. They are ordered alphabetically by field name, which is
     * also the local name, so a new term should keep both spellings identical.
     */
    public static final Property alertId = ResourceFactory.createProperty(NS + "alertId");
    public static final Property autoscaleMaxWorkers = ResourceFactory.createProperty(NS + "autoscaleMaxWorkers");
    public static final Property autoscaleMinWorkers = ResourceFactory.createProperty(NS + "autoscaleMinWorkers");
    public static final Property availability = ResourceFactory.createProperty(NS + "availability");
    /**
     * catalog, format and schema are short local names, but because they sit in NS they are IRIs
     * distinct from any term with the same name in the kos namespace or elsewhere.
     */
    public static final Property catalog = ResourceFactory.createProperty(NS + "catalog");
    public static final Property clusterDockerImageUrl = ResourceFactory.createProperty(NS + "clusterDockerImageUrl");
    public static final Property clusterDriverNodeTypeId = ResourceFactory.createProperty(NS + "clusterDriverNodeTypeId");
    public static final Property clusterNodeTypeId = ResourceFactory.createProperty(NS + "clusterNodeTypeId");
    public static final Property clusterNumWorkers = ResourceFactory.createProperty(NS + "clusterNumWorkers");
    public static final Property clusterSparkConfig = ResourceFactory.createProperty(NS + "clusterSparkConfig");
    public static final Property clusterSparkVersion = ResourceFactory.createProperty(NS + "clusterSparkVersion");
    public static final Property commands = ResourceFactory.createProperty(NS + "commands");
    public static final Property connectsToDatasource = ResourceFactory.createProperty(NS + "connectsToDatasource");
    public static final Property containsCluster = ResourceFactory.createProperty(NS + "containsCluster");
    public static final Property containsDatabricksResource = ResourceFactory.createProperty(NS + "containsDatabricksResource");
    public static final Property containsTask = ResourceFactory.createProperty(NS + "containsTask");
    public static final Property credential = ResourceFactory.createProperty(NS + "credential");
    public static final Property dashboardId = ResourceFactory.createProperty(NS + "dashboardId");
    /**
     * The databricksTable predicates are the only table terms here, and this class declares no
     * table class for them.
     */
    public static final Property databricksTableFileCount = ResourceFactory.createProperty(NS + "databricksTableFileCount");
    public static final Property databricksTableLocation = ResourceFactory.createProperty(NS + "databricksTableLocation");
    public static final Property databricksTablePartitionColumns = ResourceFactory.createProperty(NS + "databricksTablePartitionColumns");
    public static final Property databricksTableProvider = ResourceFactory.createProperty(NS + "databricksTableProvider");
    public static final Property databricksTableSize = ResourceFactory.createProperty(NS + "databricksTableSize");
    public static final Property databricksTableType = ResourceFactory.createProperty(NS + "databricksTableType");
    public static final Property databricksTableVersion = ResourceFactory.createProperty(NS + "databricksTableVersion");
    public static final Property dependsOn = ResourceFactory.createProperty(NS + "dependsOn");
    /**
     * Five ebsVolume predicates, one per setting, rather than one predicate with a structured
     * value.
     */
    public static final Property ebsVolumeCount = ResourceFactory.createProperty(NS + "ebsVolumeCount");
    public static final Property ebsVolumeIops = ResourceFactory.createProperty(NS + "ebsVolumeIops");
    public static final Property ebsVolumeSize = ResourceFactory.createProperty(NS + "ebsVolumeSize");
    public static final Property ebsVolumeThroughput = ResourceFactory.createProperty(NS + "ebsVolumeThroughput");
    public static final Property ebsVolumeType = ResourceFactory.createProperty(NS + "ebsVolumeType");
    public static final Property entryPoint = ResourceFactory.createProperty(NS + "entryPoint");
    public static final Property filePath = ResourceFactory.createProperty(NS + "filePath");
    public static final Property firstOnDemand = ResourceFactory.createProperty(NS + "firstOnDemand");
    public static final Property format = ResourceFactory.createProperty(NS + "format");
    public static final Property fullRefresh = ResourceFactory.createProperty(NS + "fullRefresh");
    public static final Property gitBranch = ResourceFactory.createProperty(NS + "gitBranch");
    public static final Property gitUrl = ResourceFactory.createProperty(NS + "gitUrl");
    /**
     * hasType, hasTaskType, hasTaskSourceType, hasLibraryType and hasNotificationType are separate
     * predicates, so a query for one never matches statements made with another.
     */
    public static final Property hasAwsAttributes = ResourceFactory.createProperty(NS + "hasAwsAttributes");
    public static final Property hasDatabricksTag = ResourceFactory.createProperty(NS + "hasDatabricksTag");
    public static final Property hasGitProvider = ResourceFactory.createProperty(NS + "hasGitProvider");
    public static final Property hasGitSource = ResourceFactory.createProperty(NS + "hasGitSource");
    public static final Property hasJobSchedule = ResourceFactory.createProperty(NS + "hasJobSchedule");
    public static final Property hasLanguage = ResourceFactory.createProperty(NS + "hasLanguage");
    public static final Property hasLibrary = ResourceFactory.createProperty(NS + "hasLibrary");
    public static final Property hasLibraryType = ResourceFactory.createProperty(NS + "hasLibraryType");
    public static final Property hasNotification = ResourceFactory.createProperty(NS + "hasNotification");
    public static final Property hasNotificationType = ResourceFactory.createProperty(NS + "hasNotificationType");
    public static final Property hasSource = ResourceFactory.createProperty(NS + "hasSource");
    public static final Property hasTaskSourceType = ResourceFactory.createProperty(NS + "hasTaskSourceType");
    public static final Property hasTaskType = ResourceFactory.createProperty(NS + "hasTaskType");
    public static final Property hasType = ResourceFactory.createProperty(NS + "hasType");
    public static final Property jobCreatedBy = ResourceFactory.createProperty(NS + "jobCreatedBy");
    public static final Property jobRunAs = ResourceFactory.createProperty(NS + "jobRunAs");
    public static final Property jobScheduleCronExpression = ResourceFactory.createProperty(NS + "jobScheduleCronExpression");
    public static final Property jobSchedulePauseStatus = ResourceFactory.createProperty(NS + "jobSchedulePauseStatus");
    public static final Property jobScheduleTimeZone = ResourceFactory.createProperty(NS + "jobScheduleTimeZone");
    public static final Property jobTimeout = ResourceFactory.createProperty(NS + "jobTimeout");
    public static final Property mainClassName = ResourceFactory.createProperty(NS + "mainClassName");
    public static final Property maxConcurrentRuns = ResourceFactory.createProperty(NS + "maxConcurrentRuns");
    public static final Property notificationOnFailure = ResourceFactory.createProperty(NS + "notificationOnFailure");
    public static final Property notificationOnStart = ResourceFactory.createProperty(NS + "notificationOnStart");
    public static final Property notificationOnSuccess = ResourceFactory.createProperty(NS + "notificationOnSuccess");
    public static final Property packageName = ResourceFactory.createProperty(NS + "packageName");
    public static final Property parameters = ResourceFactory.createProperty(NS + "parameters");
    public static final Property pipelineId = ResourceFactory.createProperty(NS + "pipelineId");
    public static final Property profilesDirectory = ResourceFactory.createProperty(NS + "profilesDirectory");
    public static final Property projectDirectory = ResourceFactory.createProperty(NS + "projectDirectory");
    public static final Property queryId = ResourceFactory.createProperty(NS + "queryId");
    public static final Property schema = ResourceFactory.createProperty(NS + "schema");
    public static final Property spotBidPricePercent = ResourceFactory.createProperty(NS + "spotBidPricePercent");
    public static final Property taskLibraryUri = ResourceFactory.createProperty(NS + "taskLibraryUri");
    /**
     * taskRetry, taskMaxRetries and taskRetryInterval are distinct terms; IRIs compare as whole
     * strings, so taskRetry does not match the longer names.
     */
    public static final Property taskMaxRetries = ResourceFactory.createProperty(NS + "taskMaxRetries");
    public static final Property taskRetry = ResourceFactory.createProperty(NS + "taskRetry");
    public static final Property taskRetryInterval = ResourceFactory.createProperty(NS + "taskRetryInterval");
    public static final Property taskTimeout = ResourceFactory.createProperty(NS + "taskTimeout");
    /**
     * url, gitUrl and taskLibraryUri are separate predicates. The last ends in Uri, not Url, and a
     * field name must match that spelling exactly.
     */
    public static final Property url = ResourceFactory.createProperty(NS + "url");
    public static final Property usesCluster = ResourceFactory.createProperty(NS + "usesCluster");
    public static final Property usesStorageCredential = ResourceFactory.createProperty(NS + "usesStorageCredential");
    public static final Property warehouse = ResourceFactory.createProperty(NS + "warehouse");
    public static final Property zoneId = ResourceFactory.createProperty(NS + "zoneId");

    /**
     * Individuals are named by group and then value; for example, DATABRICKS_TASK_TYPE_ plus SQL
     * gives DATABRICKS_TASK_TYPE_SQL. A value with no constant here has no individual to point to.
     */
    public static final Resource DATABRICKS_EXTERNAL_LOCATION_TYPE_ADLS = ResourceFactory.createResource(NS + "DATABRICKS_EXTERNAL_LOCATION_TYPE_ADLS");
    public static final Resource DATABRICKS_EXTERNAL_LOCATION_TYPE_S3 = ResourceFactory.createResource(NS + "DATABRICKS_EXTERNAL_LOCATION_TYPE_S3");
    public static final Resource DATABRICKS_NOTIFICATION_TYPE_EMAIL = ResourceFactory.createResource(NS + "DATABRICKS_NOTIFICATION_TYPE_EMAIL");
    public static final Resource DATABRICKS_NOTIFICATION_TYPE_WEBHOOK = ResourceFactory.createResource(NS + "DATABRICKS_NOTIFICATION_TYPE_WEBHOOK");
    /**
     * The task source group has no _TYPE_ in its prefix, unlike the other groups, so its IRIs read
     * DATABRICKS_TASK_SOURCE_GIT rather than DATABRICKS_TASK_SOURCE_TYPE_GIT.
     */
    public static final Resource DATABRICKS_TASK_SOURCE_DBFS_S3 = ResourceFactory.createResource(NS + "DATABRICKS_TASK_SOURCE_DBFS_S3");
    public static final Resource DATABRICKS_TASK_SOURCE_GIT = ResourceFactory.createResource(NS + "DATABRICKS_TASK_SOURCE_GIT");
    public static final Resource DATABRICKS_TASK_SOURCE_WORKSPACE = ResourceFactory.createResource(NS + "DATABRICKS_TASK_SOURCE_WORKSPACE");
    /**
     * Four language individuals. Nothing in this class ties them to hasLanguage or any other
     * predicate, so the code that writes a statement chooses which predicate takes them.
     */
    public static final Resource DATABRICKS_NOTEBOOK_LANGUAGE_PYTHON = ResourceFactory.createResource(NS + "DATABRICKS_NOTEBOOK_LANGUAGE_PYTHON");
    public static final Resource DATABRICKS_NOTEBOOK_LANGUAGE_SCALA = ResourceFactory.createResource(NS + "DATABRICKS_NOTEBOOK_LANGUAGE_SCALA");
    public static final Resource DATABRICKS_NOTEBOOK_LANGUAGE_SQL = ResourceFactory.createResource(NS + "DATABRICKS_NOTEBOOK_LANGUAGE_SQL");
    public static final Resource DATABRICKS_NOTEBOOK_LANGUAGE_R = ResourceFactory.createResource(NS + "DATABRICKS_NOTEBOOK_LANGUAGE_R");
    /**
     * Eight Git provider individuals. Several differ only by a suffix such as _ENTERPRISE or
     * _ENTERPRISE_EDITION, yet each is a separate IRI, so GITHUB and GITHUB_ENTERPRISE never
     * compare equal.
     */
    public static final Resource DATABRICKS_GIT_PROVIDER_GITHUB = ResourceFactory.createResource(NS + "DATABRICKS_GIT_PROVIDER_GITHUB");
    public static final Resource DATABRICKS_GIT_PROVIDER_BITBUCKET_CLOUD = ResourceFactory.createResource(NS + "DATABRICKS_GIT_PROVIDER_BITBUCKET_CLOUD");
    public static final Resource DATABRICKS_GIT_PROVIDER_AZURE_DEVOPS_SERVICES = ResourceFactory.createResource(NS + "DATABRICKS_GIT_PROVIDER_AZURE_DEVOPS_SERVICES");
    public static final Resource DATABRICKS_GIT_PROVIDER_GITHUB_ENTERPRISE = ResourceFactory.createResource(NS + "DATABRICKS_GIT_PROVIDER_GITHUB_ENTERPRISE");
    public static final Resource DATABRICKS_GIT_PROVIDER_BITBUCKET_SERVER = ResourceFactory.createResource(NS + "DATABRICKS_GIT_PROVIDER_BITBUCKET_SERVER");
    public static final Resource DATABRICKS_GIT_PROVIDER_GITLAB = ResourceFactory.createResource(NS + "DATABRICKS_GIT_PROVIDER_GITLAB");
    public static final Resource DATABRICKS_GIT_PROVIDER_GITLAB_ENTERPRISE_EDITION = ResourceFactory.createResource(NS + "DATABRICKS_GIT_PROVIDER_GITLAB_ENTERPRISE_EDITION");
    public static final Resource DATABRICKS_GIT_PROVIDER_AWS_CODE_COMMIT = ResourceFactory.createResource(NS + "DATABRICKS_GIT_PROVIDER_AWS_CODE_COMMIT");
    /**
     * Eight task type individuals. Jena resources compare by IRI, so a resource built elsewhere
     * from NS plus the same local name equals these constants.
     */
    public static final Resource DATABRICKS_TASK_TYPE_NOTEBOOK = ResourceFactory.createResource(NS + "DATABRICKS_TASK_TYPE_NOTEBOOK");
    public static final Resource DATABRICKS_TASK_TYPE_SPARK_JAR = ResourceFactory.createResource(NS + "DATABRICKS_TASK_TYPE_SPARK_JAR");
    public static final Resource DATABRICKS_TASK_TYPE_PYTHON_SCRIPT = ResourceFactory.createResource(NS + "DATABRICKS_TASK_TYPE_PYTHON_SCRIPT");
    public static final Resource DATABRICKS_TASK_TYPE_SPARK_SUBMIT = ResourceFactory.createResource(NS + "DATABRICKS_TASK_TYPE_SPARK_SUBMIT");
    public static final Resource DATABRICKS_TASK_TYPE_PIPELINE = ResourceFactory.createResource(NS + "DATABRICKS_TASK_TYPE_PIPELINE");
    public static final Resource DATABRICKS_TASK_TYPE_PYTHON_WHEEL = ResourceFactory.createResource(NS + "DATABRICKS_TASK_TYPE_PYTHON_WHEEL");
    public static final Resource DATABRICKS_TASK_TYPE_SQL = ResourceFactory.createResource(NS + "DATABRICKS_TASK_TYPE_SQL");
    public static final Resource DATABRICKS_TASK_TYPE_DBT = ResourceFactory.createResource(NS + "DATABRICKS_TASK_TYPE_DBT");
    /**
     * Seven library type individuals; a new value means a new constant built from NS, the
     * DATABRICKS_LIBRARY_TYPE_ prefix and the value.
     */
    public static final Resource DATABRICKS_LIBRARY_TYPE_JAR = ResourceFactory.createResource(NS + "DATABRICKS_LIBRARY_TYPE_JAR");
    public static final Resource DATABRICKS_LIBRARY_TYPE_EGG = ResourceFactory.createResource(NS + "DATABRICKS_LIBRARY_TYPE_EGG");
    public static final Resource DATABRICKS_LIBRARY_TYPE_WHL = ResourceFactory.createResource(NS + "DATABRICKS_LIBRARY_TYPE_WHL");
    public static final Resource DATABRICKS_LIBRARY_TYPE_PYPI = ResourceFactory.createResource(NS + "DATABRICKS_LIBRARY_TYPE_PYPI");
    public static final Resource DATABRICKS_LIBRARY_TYPE_MAVEN = ResourceFactory.createResource(NS + "DATABRICKS_LIBRARY_TYPE_MAVEN");
    public static final Resource DATABRICKS_LIBRARY_TYPE_CRAN = ResourceFactory.createResource(NS + "DATABRICKS_LIBRARY_TYPE_CRAN");
    public static final Resource DATABRICKS_LIBRARY_TYPE_REQUIREMENTS = ResourceFactory.createResource(NS + "DATABRICKS_LIBRARY_TYPE_REQUIREMENTS");
}
