package org.garvora.collectors.powerbi;

import picocli.CommandLine;

/**
 * Catalogs Power BI in the US Government community cloud (GCC); only the API and resource hosts
 * differ from catalog-powerbi.
 */
@CommandLine.Command(name = "catalog-powerbi-gov", description = "Catalog Power BI for US Government (GCC) workspaces, apps, reports, dashboards, datasets and dataflows.")
public class PowerBiGovCommand extends PowerBiCommand {

    @Override
    protected PowerBiCollector makeCollector() {
        return new PowerBiCollector("https://api.powerbigov.us", "https://analysis.usgovcloudapi.net", getConnectionFactory());
    }
}
