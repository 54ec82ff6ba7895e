/*
 * Maps one job run from the API; the two timestamp setters take the raw text and parse it, so the
 * time fields hold zoned date-times.
 */
package org.garvora.collectors.dbt.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;

import lombok.Getter;

/**
 * A dbt Cloud job run as the API returns it.
 */
@Getter
public class Run {
    private Integer id;
    private Integer environmentId;
    private Integer projectId;
    /**
     * The API calls the job job_definition_id.
     */
    @JsonProperty("job_definition_id")
    private Integer jobId;
    private ZonedDateTime startedAt;
    private ZonedDateTime finishedAt;

    /**
     * Takes the raw string so the API's time format can be reshaped before parsing.
     */
    void setStartedAt(String value) {
        startedAt = parseTime(value);
    }

    void setFinishedAt(String value) {
        finishedAt = parseTime(value);
    }

    /**
     * dbt Cloud writes times as "2024-01-02 03:04:05.123456+00:00".
     */
    private static ZonedDateTime parseTime(String value) {
        // The space between date and time becomes "T" so ZonedDateTime.parse accepts the ISO-8601
        // form; the offset stays as written, and null stays null.
        return value == null ? null : ZonedDateTime.parse(value.replace(' ', 'T'));
    }
}
