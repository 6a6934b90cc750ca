package com.pelvaro.cloudplatform.usage.impl;

import com.pelvaro.cpbm.platform.model.UsageAttribute;
import com.pelvaro.cpbm.platform.model.UsageData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.WordUtils;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.IncorrectResultSetColumnCountException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * 
 * This filter is designed to extract oft-needed usage parameters from cloud db
 * Any type of usage records can be filtered using this filter.
 * 
 * Configurable parameters:
 * 
 * 1. required query parameters: map of <query parameter name : usage data-attribute name>
 * 2. required usage types: list<usage type names>
 * 3. filter query to fetch target values
 * 4. list of map with column names in FilterQuery result set and the name of target attribute in usage data instance.
 *    Note: all values from result set are converted to strings before placing in usage data instance. 
 *    fetch type names the ResultSet getter used to read the column (e.g. String, Long)
 * 
 */

public class GenericFilter extends CloudDbBasedUsageCollectionFilter {

    private String filterQuery;
    private List<String> usageTypes;
    private Map<String, String> queryParameters;
    private List<TargetAttributeDetails> targetAttributes;

    /**
     * One configured column. columnName is read from the result set and stored under
     * targetAttributeName, and type picks the ResultSet getter.
     */
    private class TargetAttributeDetails {
        private String columnName;
        private String targetAttributeName;
        private String type;

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String coloumnName) {
            this.columnName = coloumnName;
        }

        public String getTargetAttributeName() {
            return targetAttributeName;
        }

        public void setTargetAttributeName(String targetAttributeName) {
            this.targetAttributeName = targetAttributeName;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * @param queryParameters
     *            the map of <query parameter name : usage data-attribute name>
     */
    public void setQueryParameters(Map<String, String> queryParameters) {
        this.queryParameters = queryParameters;
    }

    /**
     * @param filterQuery
     *            the query which runs against "cloud" database to fetch out
     *            required information
     */
    public void setFilterQuery(String filterQuery) {
        this.filterQuery = filterQuery;
    }

    /**
     * Usage types this filter is applicable for
     * @param usageTypes
     */
    public void setUsageTypes(List<String> usageTypes) {
        this.usageTypes = usageTypes;
    }


    /**
     * @param targetAttributes
     *            result set columns to copy into the usage data, with their target attribute names and fetch types
     */
    public void setTargetAttributes(List<TargetAttributeDetails> targetAttributes) {
        this.targetAttributes = targetAttributes;
    }

    @Override
    public void process(UsageData usage, Map<String, String> datamap) {
        // A null or empty usageTypes list makes the filter apply to every usage type.
        if (this.usageTypes == null || this.usageTypes.isEmpty() || this.usageTypes.contains(usage.getType())) {
            process(usage);
        }

    }

    private void process(UsageData usageData) {

        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        // Every configured parameter must resolve. If one usage attribute is missing, the record
        // is left unchanged and no query is run.
        for (String queryParameter : queryParameters.keySet()) {
            String filterAttributeName = queryParameters.get(queryParameter);
            UsageAttribute attribute = usageData.getAttribute(filterAttributeName);
            if (attribute == null) {
                return;
            }
            String attributeValue = attribute.getValue();
            paramMap.addValue(queryParameter, attributeValue);
        }

        Map<String, String> targetAttributeValues = null;
        // The key combines the query text with the bound values, so records with the same values
        // are served from queryCache instead of the database.
        QueryObject query = new QueryObject(filterQuery, paramMap);
        if (queryCache.containsKey(query)) {
            targetAttributeValues = queryCache.get(query);
        } else {
            try {
                class GenericRowMapper implements RowMapper<Map<String, String>> {

                    private String fetchAttributeValue(ResultSet rs, String property, String type) {
                        String attrval = null;
                        // The type is lower-cased and then capitalized, so "long" or "LONG" gives
                        // "getLong" and "string" gives "getString".
                        String methodName = "get" + WordUtils.capitalize(type.toLowerCase());
                        try {
                            // The getter is looked up on the driver's ResultSet class and takes a
                            // single String argument, the column label.
                            Method method = rs.getClass().getMethod(methodName, String.class);
                            // A null return leaves the attribute unset. Primitive getters such as
                            // getLong return 0 for SQL NULL, so that column is stored as "0".
                            if (method.invoke(rs, property) != null) {
                                attrval = String.valueOf(method.invoke(rs, property));
                            }
                        } catch (NoSuchMethodException e) {
                            // ignore property not found
                        } catch (IllegalArgumentException e) {
                            // ignore, value stays unset
                        } catch (IllegalAccessException e) {
                            // ignore, value stays unset
                        } catch (InvocationTargetException e) {
                            // ignore, value stays unset
                        }
                        return attrval;
                    }

                    @Override
                    public Map<String, String> mapRow(ResultSet rs, int rowNum) throws SQLException {
                        Map<String, String> targetAttributeMap = new HashMap<String, String>();

                        // Only non-null values are put, so the map may hold fewer entries than
                        // targetAttributes, or none at all.
                        for (TargetAttributeDetails currentTargetAttribute : targetAttributes) {
                            String targetAttributeName = currentTargetAttribute.getTargetAttributeName();
                            String targetAttributeValue = fetchAttributeValue(rs,
                                    currentTargetAttribute.getColumnName(), currentTargetAttribute.getType());
                            if (targetAttributeValue != null) {
                                targetAttributeMap.put(targetAttributeName, targetAttributeValue);
                            }
                        }

                        return targetAttributeMap;
                    }

                }

                // queryForObject needs exactly one row. With no row, the record is left unchanged
                // and nothing is cached, so the next identical lookup queries again.
                targetAttributeValues = getJdbcTemplate().queryForObject(filterQuery, paramMap, new GenericRowMapper());
                queryCache.put(query, targetAttributeValues);
            } catch (EmptyResultDataAccessException e) {
                return;
            } catch (IncorrectResultSetColumnCountException e) {
                System.err.println(e);
            }
        }
        // Cached maps are shared by every record with the same key, so they are only read here,
        // never changed.
        for (Map.Entry<String, String> currentTargetAttribute : targetAttributeValues.entrySet()) {
            String attrName = currentTargetAttribute.getKey();
            String attrValue = currentTargetAttribute.getValue();
            usageData.addAttribute(attrName,attrValue);
        }
    }
}
