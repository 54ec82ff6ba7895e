/*
 * Holds an account's id and name as Jackson fills them from the data part of an API answer.
 */
package org.garvora.collectors.dbt.cloud;

import lombok.Getter;

/**
 * A dbt Cloud account as the API returns it.
 */
@Getter
public class Account {
    private Integer id;
    private String name;
}
