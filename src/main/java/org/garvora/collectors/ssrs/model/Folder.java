/*
 * Folder item that carries only the common SSRS fields.
 */
package org.garvora.collectors.ssrs.model;

public class Folder extends SSRSCommonResource {
}
