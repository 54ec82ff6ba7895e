/*
 * Holds one connection record as Jackson reads it from a GraphQL response; JSON properties with no
 * matching field are skipped, and Lombok generates the getters, the builder and both constructors.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Connection {
    private String id;
    private String uuid;
    /**
     * The custom deserializer maps any type string outside the enum to UNKNOWN, so one
     * unrecognized type does not fail the whole parse.
     */
    @JsonDeserialize(using = ConnectionModelType.ConnectionModelTypeDeserializer.class)
    private ConnectionModelType type;
    private String subtype;
    private String name;
    @Deprecated
    private ConnectionIdentifier connectionIdentifier;
    private List<ConnectionIdentifier> connectionIdentifiers;
}
