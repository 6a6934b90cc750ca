/*
 * Base class for agents that read from a database. Setting the data source builds a
 * named-parameter JDBC template over it, and subclasses reach both through final protected
 * getters.
 */
package com.pelvaro.cloudplatform.usage.impl;

import javax.sql.DataSource;
import javax.validation.constraints.NotNull;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

abstract public class CloudDbBasedUsageCollectionAgent {

    @NotNull
    private NamedParameterJdbcTemplate jdbcTemplate;

    @NotNull
    private DataSource dataSource;

    /**
     * Each call replaces both fields together, so the template wraps the same source that
     * getDataSource returns.
     */
    public final void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.dataSource = dataSource;
    }

    protected final NamedParameterJdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    protected final DataSource getDataSource() {
        return dataSource;
    }
}
