/*
 * Picocli subcommand that reuses the JDBC command base and only says how to create the Denodo
 * collector from the connection factory and metrics the base provides.
 */
package org.garvora.collectors.denodo;

import org.garvora.collectors.jdbc.AbstractJdbcCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "catalog-denodo", description = "Catalog Denodo Virtual DataPort databases.")
public class DenodoCommand extends AbstractJdbcCommand<DenodoCollector> {

    /**
     * The connection factory and metrics come from the base command.
     */
    @Override
    protected DenodoCollector makeCollectorWithConnectionFactory() {
        return new DenodoCollector(getConnectionFactory(), getMetrics());
    }
}
