/*
 * Common accessors for a column's name, canonical datatype and maximum length; the length is
 * boxed, so it may be null.
 */
package org.garvora.collectors.ssis.model.xml;

/**
 * A column of an outside data resource, such as a flat file column or an external metadata column.
 */
public interface SsisGenericColumn {

    String getName();

    String getCanonicalDatatype();

    Integer getMaximumLength();
}
