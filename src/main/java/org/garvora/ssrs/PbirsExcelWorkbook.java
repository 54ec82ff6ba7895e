/*
 * Declares a workbook type that extends SsrsResource; it adds no setters of its own.
 */
package org.garvora.ssrs;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

public interface PbirsExcelWorkbook extends KosStatefulResourceGenerator, SsrsResource, Resource {
}
