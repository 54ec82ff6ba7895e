/*
 * Webhook destinations notified on job start, success and failure.
 */
package org.garvora.collectors.databricks.model.job;

import java.util.List;

import lombok.Getter;

/**
 * Each entry names a notification destination by id.
 */
@Getter
public class WebhookNotifications {
    private List<Webhook> onStart;
    private List<Webhook> onSuccess;
    private List<Webhook> onFailure;

    @Getter
    public static class Webhook {
        private String id;
    }
}
