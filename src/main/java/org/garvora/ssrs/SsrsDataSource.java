/*
 * Describes a report data source with chainable setters: its type, enabled flag, connection
 * string, override flag, credential retrieval mode, reference flag and a category link. Each
 * setter calls setLiteral or setReference and casts the result to SsrsDataSource.
 */
package org.garvora.ssrs;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;
import org.garvora.kos.Resource;

public interface SsrsDataSource extends KosStatefulResourceGenerator, SsrsResource, Resource {
	public default SsrsDataSource dataSourceType(String literal){
		return (SsrsDataSource) this.setLiteral(SSRSKosTerms.dataSourceType, literal);
	}

	public default SsrsDataSource isEnabled(Boolean literal){
		return (SsrsDataSource) this.setLiteral(SSRSKosTerms.isEnabled, literal);
	}

	public default SsrsDataSource connectionString(String literal){
		return (SsrsDataSource) this.setLiteral(SSRSKosTerms.connectionString, literal);
	}

	/**
	 * isConnectionStringOverridden is recorded independently of connectionString; nothing here
	 * ties the two values together.
	 */
	public default SsrsDataSource isConnectionStringOverridden(Boolean literal){
		return (SsrsDataSource) this.setLiteral(SSRSKosTerms.isConnectionStringOverridden, literal);
	}

	public default SsrsDataSource credentialRetrieval(String literal){
		return (SsrsDataSource) this.setLiteral(SSRSKosTerms.credentialRetrieval, literal);
	}

	/**
	 * isReference is only a Boolean literal. The link to an actual data source is modelled
	 * separately, by SsrsReferenceDataSource.
	 */
	public default SsrsDataSource isReference(Boolean literal){
		return (SsrsDataSource) this.setLiteral(SSRSKosTerms.isReference, literal);
	}

	/**
	 * The category is a link to any Jena resource rather than a string.
	 */
	public default SsrsDataSource hasDataSourceCategory(org.apache.jena.rdf.model.Resource reference){
		return (SsrsDataSource) this.setReference(SSRSKosTerms.hasDataSourceCategory, reference);
	}
}
