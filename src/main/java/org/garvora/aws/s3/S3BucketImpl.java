/*
 * Binds an S3 bucket to an IRI in a Jena model, typed as AWSS3KosTerms.S3Bucket, and on validate
 * checks that its hasObject values are S3 objects.
 */
package org.garvora.aws.s3;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.garvora.AWSS3KosTerms;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosValidationException;

public class S3BucketImpl extends KosStatefulResourceGenerator.Impl implements S3Bucket {

	public S3BucketImpl(Model model, String iri) {
		super(model, iri, AWSS3KosTerms.S3Bucket);
	}

	@Override
	public S3Bucket validate() throws KosValidationException {
		boolean valid = true;
		List<String> errors = new ArrayList<>();
		// Messages go into errors; the chain of && lets more checks be added, and each check after
		// a failing one is skipped.
		valid = valid && checkDatatype("https://open-kos.org/ext/kos-aws-s3/hasObject", "https://open-kos.org/ext/kos-aws-s3/S3Object", errors);
		if (!valid){
			throw new KosValidationException(errors);
		}
		return this;
	}

}
