/*
 * Addresses notified on start, success and failure; an absent list stays null.
 */
package org.garvora.collectors.databricks.model.job;

import java.util.List;

import lombok.Getter;

@Getter
public class EmailNotifications {
    private List<String> onStart;
    private List<String> onSuccess;
    private List<String> onFailure;
}
