/*
 * Default setters for the KOS core properties: plain values go through setLiteral and links to
 * other nodes through setReference. Subtypes inherit these setters, but the return type stays
 * Resource, so chaining into a subtype's own setters needs a cast.
 */
package org.garvora.kos;

import org.apache.jena.datatypes.xsd.XSDDateTime;
import org.apache.jena.rdf.model.Literal;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosTerms;

/**
 * The KOS core properties every catalogued resource can carry; each setter returns this resource
 * for chaining.
 */
public interface Resource extends KosStatefulResourceGenerator {
	public default Resource localId(String literal){
		return (Resource) this.setLiteral(KosTerms.localId, literal);
	}

	public default Resource title(String literal){
		return (Resource) this.setLiteral(KosTerms.title, literal);
	}

	public default Resource description(String literal){
		return (Resource) this.setLiteral(KosTerms.description, literal);
	}

	public default Resource created(XSDDateTime literal){
		return (Resource) this.setLiteral(KosTerms.created, literal);
	}

	/**
	 * The Literal overload lets a caller pass a prebuilt typed literal instead of an XSDDateTime;
	 * lastModified has no such overload.
	 */
	public default Resource created(Literal literal){
		return (Resource) this.setLiteral(KosTerms.created, literal);
	}

	public default Resource lastModified(XSDDateTime literal){
		return (Resource) this.setLiteral(KosTerms.lastModified, literal);
	}

	/**
	 * Written fully qualified because the simple name Resource in this file refers to this
	 * interface, not to Jena's.
	 */
	public default Resource createdBy(org.apache.jena.rdf.model.Resource reference){
		return (Resource) this.setReference(KosTerms.createdBy, reference);
	}

	public default Resource lastModifiedBy(org.apache.jena.rdf.model.Resource reference){
		return (Resource) this.setReference(KosTerms.lastModifiedBy, reference);
	}
}
