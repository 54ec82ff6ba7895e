/*
 * Power BI report item, adding the HasDataSources flag to the common fields.
 */
package org.garvora.collectors.ssrs.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PowerBIReport extends SSRSCommonResource {
    private Boolean hasDataSources;
}
