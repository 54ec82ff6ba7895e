/*
 * Registers the catalog-redshift command, which builds its Redshift collector from the connection
 * factory and metrics held by the schema-aware JDBC command base.
 */
package org.garvora.collectors.redshift;

import org.garvora.collectors.jdbc.AbstractSchemaAwareJdbcCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "catalog-redshift", description = "Catalog a Redshift database.")
public class RedshiftCommand extends AbstractSchemaAwareJdbcCommand<RedshiftCollector> {

    @Override
    protected RedshiftCollector makeCollectorWithConnectionFactory() {
        return new RedshiftCollector(getConnectionFactory(), getMetrics());
    }
}
