/*
 * Git source of a job's code; the provider parses into an enum that maps to a vocabulary resource.
 */
package org.garvora.collectors.databricks.model.job;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.jena.rdf.model.Resource;
import org.garvora.DatabricksKosTerms;

/**
 * The repository a job's tasks take their code from.
 */
@Getter
public class GitSource {
    private String gitUrl;
    private String gitBranch;
    /**
     * A provider string with no matching constant reads as null under the API mapper's
     * unknown-enum setting.
     */
    private GitProvider gitProvider;

    /**
     * Named as the API spells the providers.
     */
    @Getter
    @RequiredArgsConstructor
    public enum GitProvider {
        /**
         * Jackson matches these constant names exactly against the JSON strings, so renaming
         * gitHub to GITHUB would make those values read as null.
         */
        gitHub(DatabricksKosTerms.DATABRICKS_GIT_PROVIDER_GITHUB),
        bitbucketCloud(DatabricksKosTerms.DATABRICKS_GIT_PROVIDER_BITBUCKET_CLOUD),
        azureDevOpsServices(DatabricksKosTerms.DATABRICKS_GIT_PROVIDER_AZURE_DEVOPS_SERVICES),
        gitHubEnterprise(DatabricksKosTerms.DATABRICKS_GIT_PROVIDER_GITHUB_ENTERPRISE),
        bitbucketServer(DatabricksKosTerms.DATABRICKS_GIT_PROVIDER_BITBUCKET_SERVER),
        gitLab(DatabricksKosTerms.DATABRICKS_GIT_PROVIDER_GITLAB),
        gitLabEnterpriseEdition(DatabricksKosTerms.DATABRICKS_GIT_PROVIDER_GITLAB_ENTERPRISE_EDITION),
        awsCodeCommit(DatabricksKosTerms.DATABRICKS_GIT_PROVIDER_AWS_CODE_COMMIT);

        private final Resource resource;
    }
}
