package org.garvora.collectors.mysql;

import org.garvora.collectors.jdbc.AbstractJdbcCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "catalog-mysql", description = "Catalog a MySQL database.")
public class MySqlCommand extends AbstractJdbcCommand<MySqlCollector> {

    @Override
    public String getCollectorLabel() {
        return MySqlCollector.COLLECTOR_NAME;
    }

    @Override
    protected MySqlCollector makeCollectorWithConnectionFactory() {
        return new MySqlCollector(getConnectionFactory(), getMetrics());
    }
}
