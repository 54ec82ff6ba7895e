/*
 * Inherits every option and getConfig from SSRSCollectorCommand and overrides only the collector
 * factory and the label. Because getConfig uses getClass, a config built here records this class
 * as its base command name.
 */
package org.garvora.collectors.ssrs;

import picocli.CommandLine;

/**
 * Same options as catalog-ssrs; runs the PBIRS collector, which adds Power BI reports and Excel
 * workbooks.
 */
@CommandLine.Command(name = "catalog-pbirs", description = "Catalog a Power BI Report Server (PBIRS).")
public class PBIRSCollectorCommand extends SSRSCollectorCommand {

    @Override
    protected SSRSCollector makeCollector() {
        return new PBIRSCollector();
    }

    @Override
    public String getCollectorLabel() {
        return "PBIRS";
    }
}
