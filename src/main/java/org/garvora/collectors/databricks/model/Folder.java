/*
 * Directory entry of a workspace listing, chosen when object_type is DIRECTORY.
 */
package org.garvora.collectors.databricks.model;

public class Folder extends AbstractWorkSpaceObject {
}
