/*
 * Fluent setters for an S3 bucket resource: each stores one statement through setLiteral or
 * setReference and returns the result cast to S3Bucket, so calls can be chained.
 */
package org.garvora.aws.s3;

import org.garvora.AWSS3KosTerms;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

public interface S3Bucket extends KosStatefulResourceGenerator, Resource {
	public default S3Bucket amazonResourceNumber(String literal){
		return (S3Bucket) this.setLiteral(AWSS3KosTerms.amazonResourceNumber, literal);
	}

	public default S3Bucket hasObject(S3Object reference){
		return (S3Bucket) this.setReference(AWSS3KosTerms.hasObject, reference);
	}
}
