/*
 * Declares the kos-aws-s3 vocabulary, two classes and two predicates built from NS, and a
 * generator that coins bucket and object IRIs from an ARN together with the context and
 * subContext. The generator returns S3BucketImpl and S3ObjectImpl instances built on its model and
 * the coined IRI. It comes from statefulGenerator and keeps its model and IRI base for life.
 */
package org.garvora;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.garvora.aws.s3.S3Bucket;
import org.garvora.aws.s3.S3BucketImpl;
import org.garvora.aws.s3.S3Object;
import org.garvora.aws.s3.S3ObjectImpl;

/**
 * Terms of the kos-aws-s3 ontology: buckets, objects and their Amazon resource names.
 */
public class AWSS3KosTerms {

    public static final String NS = "https://open-kos.org/ext/kos-aws-s3/";

    public static final Map<String, String> CANONICAL_NS_MAP = ImmutableMap.<String, String>builder()
        .put("kos-codegen", "https://open-kos.org/codegen/")
        .put("kos-aws-s3", NS)
        .put("owl", "http://www.w3.org/2002/07/owl#")
        .put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
        .put("xml", "http://www.w3.org/XML/1998/namespace")
        .put("xsd", "http://www.w3.org/2001/XMLSchema#")
        .put("rdfs", "http://www.w3.org/2000/01/rdf-schema#")
        .put("prov", "http://www.w3.org/ns/prov#")
        .put("kos", "https://open-kos.org/schema/")
        .build();

    /**
     * The fields S3Bucket and S3Object have the same simple names as the imported interfaces.
     * Where a name could be either a variable or a type, Java picks the field, so code in this
     * class that needs the type in an expression must qualify it.
     */
    public static final Resource S3Bucket = ResourceFactory.createResource(NS + "S3Bucket");
    public static final Resource S3Object = ResourceFactory.createResource(NS + "S3Object");
    public static final Property amazonResourceNumber = ResourceFactory.createProperty(NS + "amazonResourceNumber");
    public static final Property hasObject = ResourceFactory.createProperty(NS + "hasObject");

    public static StatefulGenerator statefulGenerator(Model model, String iriBase) {
        return new StatefulGenerator(model, iriBase);
    }

    /**
     * Coins bucket and object IRIs from their ARNs under one base and wraps them in one model.
     */
    public static class StatefulGenerator extends KosOntologyGeneratorBase {

        private final Model model;
        private final String iriBase;

        StatefulGenerator(Model model, String iriBase) {
            this.model = model;
            this.iriBase = iriBase;
        }

        /**
         * Buckets and objects use different labels, "s3-bucket" and "s3-object", each passed twice
         * to coinIriFromHash, so one ARN given to both methods is coined from different arguments.
         */
        public String coinS3BucketIri(String context, String subContext, String arn) {
            return coinIriFromHash(iriBase, "s3-bucket", context, subContext, "s3-bucket", arn);
        }

        public S3Bucket generateS3Bucket(String context, String subContext, String arn) {
            return new S3BucketImpl(model, coinS3BucketIri(context, subContext, arn));
        }

        public String coinS3ObjectIri(String context, String subContext, String arn) {
            return coinIriFromHash(iriBase, "s3-object", context, subContext, "s3-object", arn);
        }

        public S3Object generateS3Object(String context, String subContext, String arn) {
            return new S3ObjectImpl(model, coinS3ObjectIri(context, subContext, arn));
        }
    }
}
