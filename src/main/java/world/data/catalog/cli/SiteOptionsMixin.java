/*
 * Picocli options for the agent account and site host. Both stay null when not given; makeBaseUri
 * then uses the default site, and the upload code uses the default site in its logged address.
 */
package world.data.catalog.cli;

import lombok.Data;

import org.garvora.annotations.KosCliMixin;

import picocli.CommandLine.Option;

/**
 * The organization account and site the catalog belongs to; they give the default IRI base and
 * the owner of the upload location.
 */
@KosCliMixin
@Data
public class SiteOptionsMixin {

    @Option(names = "--agent",
            description = "The organization account that owns the catalog. Used in the IRIs of the catalog (unless --base is given) and as the account of the upload location.")
    private String agent;

    @Option(names = "--site",
            description = "The host name of the catalog site (default: localhost).")
    private String site;
}
