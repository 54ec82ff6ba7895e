/*
 * Gives collectors writers for catalogModel that add one statement when the value is present and
 * do nothing otherwise, so callers can pass optional fields straight through.
 */
package org.garvora;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;

/**
 * Adds the helpers that write a statement only when its value is not null.
 */
public abstract class AbstractCoreKosCollector<T extends BaseKosCollectorConfig> extends AbstractBaseKosCollector<T> {

    protected AbstractCoreKosCollector() {
        super();
    }

    protected AbstractCoreKosCollector(CatalogIriMint.Factory mintFactory) {
        super(mintFactory);
    }

    /**
     * A null value is skipped silently, unlike the four-argument string form.
     */
    protected void addNullableResourceToModel(Resource subject, Property property, Resource value) {
        if (value != null) {
            catalogModel.add(subject, property, value);
        }
    }

    protected void addNullableStringLiteralToModel(Resource subject, Property property, String value) {
        if (value != null) {
            catalogModel.add(subject, property, value);
        }
    }

    /**
     * As the 3-argument form, but a null value is reported as a warning with the given message.
     */
    protected void addNullableStringLiteralToModel(Resource subject, Property property, String value, String warningIfNull) {
        // The warning comes first and the delegate then skips the null, so a missing value yields
        // a warning and no statement.
        if (value == null) {
            reportWarning(warningIfNull);
        }
        addNullableStringLiteralToModel(subject, property, value);
    }

    protected void addNullableIntLiteralToModel(Resource subject, Property property, Integer value) {
        if (value != null) {
            // createTypedLiteral infers the datatype from the boxed type, so Integer becomes
            // xsd:int, Long becomes xsd:long and Boolean becomes xsd:boolean.
            catalogModel.addLiteral(subject, property, catalogModel.createTypedLiteral(value));
        }
    }

    protected void addNullableLongLiteralToModel(Resource subject, Property property, Long value) {
        if (value != null) {
            catalogModel.addLiteral(subject, property, catalogModel.createTypedLiteral(value));
        }
    }

    protected void addNullableBooleanLiteralToModel(Resource subject, Property property, Boolean value) {
        if (value != null) {
            catalogModel.addLiteral(subject, property, catalogModel.createTypedLiteral(value));
        }
    }

    protected void addNullableZonedDateTimeLiteralToModel(Resource subject, Property property, ZonedDateTime value) {
        if (value != null) {
            catalogModel.add(subject, property, getNullableZonedDateTimeLiteral(value));
        }
    }

    /**
     * An xsd:dateTime literal with the value's offset, or null for a null value.
     */
    protected Literal getNullableZonedDateTimeLiteral(ZonedDateTime value) {
        // The text keeps only the offset, so a zone given as a region ID is written as its offset
        // at that instant and the region ID is lost.
        return value == null ? null : catalogModel.createTypedLiteral(
                value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), XSDDatatype.XSDdateTime);
    }
}
