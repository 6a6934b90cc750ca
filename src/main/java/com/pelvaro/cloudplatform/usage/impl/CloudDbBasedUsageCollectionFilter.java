/*
 * Gives database-backed filters a result cache keyed by query text plus bound parameter values.
 * The cache is a static map sized by cacheSize, so every instance of every subclass shares it.
 * QueryObject is an inner class, so each key also carries the filter instance that built it. Its
 * hashCode and equals compare that instance, then the parameter names and values in sorted name
 * order, then the query string. A subclass such as GenericFilter builds a QueryObject before
 * running a query and stores the mapped result under it.
 */
package com.pelvaro.cloudplatform.usage.impl;

import com.pelvaro.cloudplatform.usage.UsageCollectionFilter;
import com.vmops.utils.LRUCache;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Usage Collection filter implementation defining a base class for Usage Collection filters that require data from
 * CloudStack database
 */

abstract public class CloudDbBasedUsageCollectionFilter extends CloudDbBasedUsageCollectionAgent implements
        UsageCollectionFilter {

    static private int cacheSize = 100;
    protected static Map<QueryObject, Map<String, String>> queryCache;

    static {
        // Built once when the class loads and shared by all subclasses, so entries from different
        // filters sit side by side in one map.
        queryCache = new LRUCache<QueryObject, Map<String, String>>(cacheSize);
    }

    protected class QueryObject {

        private String query;
        private MapSqlParameterSource parameters;

        public QueryObject(String query, MapSqlParameterSource parameters) {
            super();
            this.query = query;
            this.parameters = parameters;
        }

        /**
         * Copying the parameter values into a TreeMap orders them by name, so two sources that
         * bound the same names in a different order give the same hash. For example, {b=2, a=1}
         * and {a=1, b=2} both hash keys [a, b] and values [1, 2].
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Folding in the enclosing filter makes keys from two filters differ unless those
            // filters are equal, even when the query and parameters match.
            result = prime * result + getOuterType().hashCode();
            TreeMap<String, Object> orderedParamMap = new TreeMap<String, Object>(parameters.getValues());
            String[] paramKey = orderedParamMap.keySet()
                    .toArray(new String[orderedParamMap.keySet().size()]);
            String[] paramVal = orderedParamMap.values()
                    .toArray(new String[orderedParamMap.values().size()]);
            result = prime * result + ((paramKey == null) ? 0 : Arrays.hashCode(paramKey));
            result = prime * result + ((paramVal == null) ? 0 : Arrays.hashCode(paramVal));
            result = prime * result + ((query == null) ? 0 : query.hashCode());
            return result;
        }

        /**
         * Mirrors hashCode field for field. It requires the same concrete class, equal enclosing
         * filters, equal sorted name sets, equal values in name order and equal query text. A null
         * query matches only another null query.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }

            QueryObject other = (QueryObject) obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            TreeMap<String, Object> orderedParamMap = new TreeMap<String, Object>(parameters.getValues());
            Set<String> paramKey = orderedParamMap.keySet();
            String[] paramVal = orderedParamMap.values()
                    .toArray(new String[orderedParamMap.values().size()]);
            TreeMap<String, Object> otherOrderedParamMap = new TreeMap<String, Object>(other.parameters.getValues());
            Set<String> otherParamKey = otherOrderedParamMap.keySet();
            String[] otherParamVal = otherOrderedParamMap.values()
                    .toArray(new String[otherOrderedParamMap.values().size()]);

            if (paramKey == null) {
                if (otherParamKey != null) {
                    return false;
                }
            } else if (!paramKey.equals(otherParamKey)) {
                return false;
            }
            if (paramVal == null) {
                if (otherParamVal != null) {
                    return false;
                }
            } else if (!Arrays.equals(paramVal, otherParamVal)) {
                return false;
            }
            if (query == null) {
                if (other.query != null) {
                    return false;
                }
            } else if (!query.equals(other.query)) {
                return false;
            }
            return true;
        }

        private CloudDbBasedUsageCollectionFilter getOuterType() {
            return CloudDbBasedUsageCollectionFilter.this;
        }

    }

}
