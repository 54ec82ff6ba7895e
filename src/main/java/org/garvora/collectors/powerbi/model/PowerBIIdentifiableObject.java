/*
 * Id, name and kind accessors shared by Power BI objects of several kinds.
 */
package org.garvora.collectors.powerbi.model;

public interface PowerBIIdentifiableObject {

    String getId();

    String getName();

    PowerBIObjectType getType();
}
