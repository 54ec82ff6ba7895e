/*
 * Wraps one IRI-named resource of a Jena model. The constructor creates the resource, and
 * setReference and setLiteral add triples with it as subject at once. emit runs validate and then
 * adds the rdf:type triple for typeTerm. Because writes are immediate, values stay in the model
 * even when validation later fails, since emit only logs the failure. Subclasses supply the type
 * term and can override validate, collecting messages with checkDatatype for a
 * KosValidationException, and addToCatalog adds a separate record resource that points back to
 * this one.
 */
package org.garvora;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.jena.datatypes.RDFDatatype;
import org.apache.jena.datatypes.TypeMapper;
import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;

/**
 * A typed view over one resource of a catalog model. Setters write to the model at once and return
 * this view; emit() adds the rdf:type.
 */
public interface KosStatefulResourceGenerator {

    KosStatefulResourceGenerator setReference(Property property, Object reference);

    KosStatefulResourceGenerator setLiteral(Property property, Object literal);

    KosStatefulResourceGenerator validate() throws KosValidationException;

    Resource getWrappedResource();

    KosStatefulResourceGenerator addToCatalog(Resource catalog, Resource collector);

    void emit();

    @Slf4j
    abstract static class Impl implements KosStatefulResourceGenerator {

        protected final Model model;
        protected final Resource resource;
        /**
         * Written only by emit, so a view that is never emitted leaves its resource without a
         * type.
         */
        protected final Resource typeTerm;

        protected Impl(Model model, String iri, Resource typeTerm) {
            this.model = model;
            // Jena resources are equal by IRI, so two views over one IRI add triples to the same
            // subject.
            this.resource = model.createResource(iri);
            this.typeTerm = typeTerm;
        }

        /**
         * Takes a generated resource, a term enum, an RDF resource or an IRI string; null adds
         * nothing.
         */
        @Override
        public KosStatefulResourceGenerator setReference(Property property, Object reference) {
            Resource object;
            if (reference == null) {
                return this;
            } else if (reference instanceof KosStatefulResourceGenerator generator) {
                object = generator.getWrappedResource();
            } else if (reference instanceof KosTermEnum term) {
                object = term.getTerm();
            } else if (reference instanceof Resource r) {
                object = r;
            } else if (reference instanceof String iri) {
                // A string is always read as an IRI, never as a literal text value.
                object = model.createResource(iri);
            } else {
                throw new IllegalArgumentException("Cannot use " + reference.getClass().getName() + " as a reference for " + property);
            }
            // The model holds a set of triples, so repeating a value adds nothing, while a new
            // value adds a second object instead of replacing the first.
            model.add(resource, property, object);
            return this;
        }

        /**
         * A Literal is added as given, any other value as a typed literal of its Java type; null
         * adds nothing.
         */
        @Override
        public KosStatefulResourceGenerator setLiteral(Property property, Object literal) {
            if (literal != null) {
                // Jena picks the datatype from the Java class, e.g. an Integer 42 becomes
                // "42"^^xsd:int.
                model.add(resource, property, literal instanceof Literal l ? l : model.createTypedLiteral(literal));
            }
            return this;
        }

        @Override
        public KosStatefulResourceGenerator validate() throws KosValidationException {
            return this;
        }

        @Override
        public Resource getWrappedResource() {
            return resource;
        }

        /**
         * Writes a catalog record for this resource and links it to the catalog.
         */
        @Override
        public KosStatefulResourceGenerator addToCatalog(Resource catalog, Resource collector) {
            Resource record = model.createResource(resource.getURI() + "/catalog-record");
            model.add(record, RDF.type, KosTerms.CatalogRecord);
            model.add(record, KosTerms.catalogsResource, resource);
            model.add(catalog, KosTerms.hasCatalogRecord, record);
            return this;
        }

        @Override
        public void emit() {
            try {
                // A failure is logged rather than thrown, so the type below is added either way.
                validate();
            } catch (KosValidationException e) {
                log.warn("Resource {} failed validation: {}", resource.getURI(), e.getMessage());
            }
            model.add(resource, RDF.type, typeTerm);
        }

        /**
         * Checks every value of the property: for an XSD type each must be a literal valid for
         * it, otherwise each must be a resource.
         */
        protected boolean checkDatatype(String propertyIri, String expectedTypeIri, List<String> errors) {
            boolean valid = true;
            // XSDDatatype.XSD is the XML Schema namespace, so an xsd:integer IRI checks literals,
            // while a class IRI such as KosTerms.Column checks for resources.
            boolean literalType = expectedTypeIri.startsWith(XSDDatatype.XSD);
            RDFDatatype datatype = literalType ? TypeMapper.getInstance().getSafeTypeByName(expectedTypeIri) : null;
            for (RDFNode o : model.listObjectsOfProperty(resource, model.createProperty(propertyIri)).toList()) {
                // E.g. "abc" fails an xsd:integer check, and any literal fails a class check; the
                // loop goes on, so each bad value adds its own message.
                if (literalType ? !(o.isLiteral() && datatype.isValidLiteral(o.asNode().getLiteral())) : !o.isResource()) {
                    errors.add(propertyIri + " value " + o + " of " + resource.getURI() + " is not a " + expectedTypeIri);
                    valid = false;
                }
            }
            // True also when the property has no values at all.
            return valid;
        }
    }
}
