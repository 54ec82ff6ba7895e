/*
 * Holds the optional arguments of a warehouse tables query: an offset, cursor paging through
 * before/after with first/last, and a fullTableId filter. Built through the Lombok builder, it is
 * turned into GraphQL argument text by toString.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLParametrizedInput;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLRequestSerializer;

import java.util.StringJoiner;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class WarehouseTablesParametrizedInput implements GraphQLParametrizedInput {

    private Integer offset;
    private String before;
    private String after;
    private Integer first;
    private Integer last;
    private String fullTableId;

    /**
     * GraphQLResponseField puts this text after the field name, so it renders the set values as the
     * field's arguments, and nothing when none is set.
     */
    @Override
    public String toString() {
        // Arguments come out in the fixed order of the checks below, not the order they were set.
        // With after set to c1 and first set to 50, the text is (after: ..., first: 50), each
        // value formatted by getEntry. Unset fields are skipped, and the empty value keeps a bare
        // () from appearing.
        StringJoiner joiner = new StringJoiner(", ", "(", ")").setEmptyValue("");
        if (offset != null) {
            joiner.add("offset: " + GraphQLRequestSerializer.getEntry(offset));
        }
        if (before != null) {
            joiner.add("before: " + GraphQLRequestSerializer.getEntry(before));
        }
        if (after != null) {
            joiner.add("after: " + GraphQLRequestSerializer.getEntry(after));
        }
        if (first != null) {
            joiner.add("first: " + GraphQLRequestSerializer.getEntry(first));
        }
        if (last != null) {
            joiner.add("last: " + GraphQLRequestSerializer.getEntry(last));
        }
        if (fullTableId != null) {
            joiner.add("fullTableId: " + GraphQLRequestSerializer.getEntry(fullTableId));
        }
        return joiner.toString();
    }

}
