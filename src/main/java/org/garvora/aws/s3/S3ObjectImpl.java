/*
 * Binds an S3 object to an IRI in a Jena model, typed as AWSS3KosTerms.S3Object.
 */
package org.garvora.aws.s3;

import org.apache.jena.rdf.model.Model;
import org.garvora.AWSS3KosTerms;
import org.garvora.KosStatefulResourceGenerator;

public class S3ObjectImpl extends KosStatefulResourceGenerator.Impl implements S3Object {

	public S3ObjectImpl(Model model, String iri) {
		super(model, iri, AWSS3KosTerms.S3Object);
	}

}
