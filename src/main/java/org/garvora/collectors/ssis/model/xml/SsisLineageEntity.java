/*
 * Gives a data-flow element's column details and its external metadata columns as two separate
 * lists, typed with nested classes of SsisPackageExecutable and DataflowTaskResource.
 */
package org.garvora.collectors.ssis.model.xml;

import java.util.List;

/**
 * A data-flow input or output with its columns and the external metadata columns they map to.
 */
public interface SsisLineageEntity {

    List<SsisPackageExecutable.ColumnDetail> getLineageColumnList();

    List<DataflowTaskResource.ExternalMetadataColumn> getExternalMetadataColumnList();
}
