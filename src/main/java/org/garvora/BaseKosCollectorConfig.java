/*
 * Holds the immutable settings shared by all collector configs; subclasses add their own fields
 * through the same Lombok builder.
 */
package org.garvora;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Settings every collector takes from its command. subContext is never set by a command, so it
 * stays null and IRIs coined from it match across collectors.
 */
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
public abstract class BaseKosCollectorConfig {
    private final String context;
    private final String subContext;
    private final String catalogName;
    private final String iriBase;
    private final String baseCommandName;
    /**
     * May be null, and collect checks for that before iterating; entries are "name=value" strings.
     */
    private final List<String> collectorMetadata;
    private final boolean dryRun;
}
