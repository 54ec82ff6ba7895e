/*
 * Contract that collector commands fulfil for the CLI mixins; C is the config type that getConfig
 * returns.
 */
package org.garvora.command;

import org.apache.jena.rdf.model.Model;

/**
 * A collector command as seen by the CLI mixins: they read its label and catalog name to name the
 * output file, and its catalog model to upload it.
 */
public interface KosCollectorCommand<C> {

    String getCollectorLabel();

    String getCatalogName();

    Model getCatalogModel();

    C getConfig();
}
