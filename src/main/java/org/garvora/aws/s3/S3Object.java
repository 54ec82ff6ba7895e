/*
 * Fluent setter that stores an S3 object's resource number as a literal and returns the object for
 * chaining.
 */
package org.garvora.aws.s3;

import org.garvora.AWSS3KosTerms;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

public interface S3Object extends KosStatefulResourceGenerator, Resource {
	public default S3Object amazonResourceNumber(String literal){
		return (S3Object) this.setLiteral(AWSS3KosTerms.amazonResourceNumber, literal);
	}
}
