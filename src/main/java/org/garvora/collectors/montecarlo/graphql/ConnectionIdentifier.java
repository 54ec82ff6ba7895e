/*
 * A single key and value pair for one identifier of a connection, with getters, a builder and
 * constructors from Lombok.
 */
package org.garvora.collectors.montecarlo.graphql;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ConnectionIdentifier {
    private String key;
    private String value;
}
