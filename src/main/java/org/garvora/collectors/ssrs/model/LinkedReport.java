/*
 * Linked report item; besides the common fields it carries only link.
 */
package org.garvora.collectors.ssrs.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class LinkedReport extends SSRSCommonResource {
    /**
     * Path of the report this linked report is made from.
     */
    private String link;
}
