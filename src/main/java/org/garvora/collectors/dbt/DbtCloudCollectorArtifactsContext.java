/*
 * Builder-made, read-only record of the dbt Cloud account, project, environment, job and run that
 * locate one set of fetched artifacts.
 */
package org.garvora.collectors.dbt;

import lombok.Builder;
import lombok.Getter;

import org.garvora.collectors.dbt.cloud.Account;
import org.garvora.collectors.dbt.cloud.Environment;
import org.garvora.collectors.dbt.cloud.Job;
import org.garvora.collectors.dbt.cloud.Project;
import org.garvora.collectors.dbt.cloud.Run;

/**
 * Where in dbt Cloud the artifacts came from; any part may be null.
 */
@Builder
@Getter
public class DbtCloudCollectorArtifactsContext {
    private final Account account;
    private final Project project;
    private final Environment environment;
    private final Job job;
    private final Run run;
}
