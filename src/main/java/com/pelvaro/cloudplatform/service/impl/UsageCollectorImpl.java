/*
 * Pages billable rows out of the cloud usage database, turns each row into a UsageData record and
 * runs the configured filters over it. initialize must run first: it points the two pooled data
 * sources at hosts, schemas and credentials read from the service instance properties, and it
 * builds the query template on the usage source. Each collect call resets both pools and reads one
 * page starting at an offset marker. It gives the other data source to any
 * CloudDbBasedUsageCollectionFilter and returns the rows with the marker moved forward by the
 * number of rows read.
 */
package com.pelvaro.cloudplatform.service.impl;

import com.pelvaro.cloudplatform.usage.UsageCollectionFilter;
import com.pelvaro.cloudplatform.usage.UsageType;
import com.pelvaro.cloudplatform.usage.UsageUtils;
import com.pelvaro.cloudplatform.usage.impl.CloudDbBasedUsageCollectionFilter;
import com.pelvaro.cloudplatform.utils.DateTimeUtils;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceProperty;
import com.pelvaro.cpbm.platform.exception.UsageCollectionException;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.pelvaro.cpbm.platform.model.UsageResultSet;
import com.pelvaro.cpbm.platform.spi.UsageCollector;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class UsageCollectorImpl implements UsageCollector {

    /**
     * Applied in list order to every collected record; setFilters keeps only non-null entries.
     */
    private List<UsageCollectionFilter> filters = new ArrayList<UsageCollectionFilter>();

    private ServiceInstanceConfiguration serviceInstanceConfiguration;

    @NotNull
    private NamedParameterJdbcTemplate  jdbcTemplate;

    @NotNull
    private DataSource                  cuDataSource;

    @NotNull
    private DataSource                  csDataSource;

    /**
     * The marker is the LIMIT offset, so it counts rows already read under the same end date and
     * exclusions, not row ids.
     */
    private final static String         USAGE_COLLECTION_QUERY = "SELECT cu.* FROM cloud_usage AS cu WHERE cu.account_id NOT IN (:root_accounts) AND cu.end_date <= :end_date LIMIT :marker, :page_size";

    /**
     * Cached once; mapRow indexes it by the stored usage_type number, so 6 maps to VOLUME.
     */
    private static final UsageType[]    USAGE_TYPE_VALUES      = UsageType.values();

    /**
     * Account ids kept out of collection through :root_accounts.
     */
    private static final Object[]       ROOT_ACCOUNTS          = { 1, 2 };

    /**
     * Rows fetched per call, bound as the LIMIT row count.
     */
    public static long                  PAGESIZE               = 100L;

    /**
     * Both data sources must be ComboPooledDataSource instances. hardReset drops their pooled
     * connections, so this call opens fresh ones with the URL and credentials set in initialize. A
     * non-numeric marker throws NumberFormatException.
     */
    public UsageResultSet collect(String startMarker, Date endDate) throws UsageCollectionException {

        ((ComboPooledDataSource) csDataSource).hardReset();
        ((ComboPooledDataSource) cuDataSource).hardReset();

        // A missing marker starts at offset 0, the first matching row.
        if (startMarker == null) {
            startMarker = "0";
        }
        String lastMarker = startMarker;

        List<UsageData> collectedUsages = collectUsages(startMarker, endDate);
        // When rows come back, the returned marker is the start plus the rows read: marker "200"
        // with a full page of 100 gives "300", and a short page of 37 gives "237".
        if (collectedUsages == null || collectedUsages.size() == 0) {
            // No data was collected. Return the same lastMarker value as was
            // passed in
            return new UsageResultSet(lastMarker, collectedUsages);
        }
        // lastMarker is collectedUsages.size() added to the previous value of
        // startMarker
        lastMarker = String.valueOf(new Long(startMarker).longValue() + collectedUsages.size());

        // The cloud database source goes to DB-backed filters on every call, before any record is
        // processed.
        for (UsageCollectionFilter filter : getFilters()) {
            if (filter instanceof CloudDbBasedUsageCollectionFilter) {
                ((CloudDbBasedUsageCollectionFilter) filter).setDataSource(csDataSource);
            }
        }
        for (UsageData usage : collectedUsages) {
            // Each record gets a fresh map holding the instance and service UUIDs. The same map is
            // passed to every filter for that record, so entries one filter adds are visible to
            // the later ones.
            Map<String, String> datamap = new HashMap<String, String>();
            datamap.put("serviceInstanceUuid", serviceInstanceConfiguration.getInstanceUUID());
            datamap.put("serviceUuid", serviceInstanceConfiguration.getServiceUUID());
            for (UsageCollectionFilter filter : getFilters()) {
                filter.process(usage, datamap);
            }
        }

        return new UsageResultSet(lastMarker, collectedUsages);
    }

    /**
     * The end date is converted with flag true before binding, while mapRow converts stored dates
     * with false; only rows ending at or before it are read.
     */
    private List<UsageData> collectUsages(String startMarker, Date endDate) {

        endDate = DateTimeUtils.convertTzToAndFromGMT(endDate, true);
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("marker", new Long(startMarker).longValue());
        paramMap.put("page_size", PAGESIZE);
        paramMap.put("end_date", endDate);
        // a collection is expanded into one placeholder per element
        paramMap.put("root_accounts", Arrays.asList(ROOT_ACCOUNTS));

        List<UsageData> usageDataList = getJdbcTemplate().query(USAGE_COLLECTION_QUERY, paramMap,
                new UsageDataRowMapper(serviceInstanceConfiguration));
        return usageDataList;
    }

    /**
     * @return the jdbcTemplate
     */
    protected final NamedParameterJdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    /**
     * @return the cuDataSource
     */
    protected final DataSource getCuDataSource() {
        return cuDataSource;
    }

    public List<UsageCollectionFilter> getFilters() {
        return filters;
    }

    /**
     * Copies the non-null entries into the existing list, so the argument is not kept and later
     * changes to it do not reach the collector. A null argument throws NullPointerException after
     * the list is cleared.
     */
    public void setFilters(List<UsageCollectionFilter> filters) {
        this.filters.clear();
        for (UsageCollectionFilter filter : filters) {
            if (null != filter) {
                this.filters.add(filter);
            }
        }
    }

    /**
     * Turns one cloud_usage row into UsageData and stamps it with the service instance UUID.
     */
    private class UsageDataRowMapper implements RowMapper<UsageData> {

        ServiceInstanceConfiguration serviceInstanceConfiguration;

        public UsageDataRowMapper(ServiceInstanceConfiguration serviceInstanceConfiguration) {
            this.serviceInstanceConfiguration = serviceInstanceConfiguration;
        }

        @Override
        public UsageData mapRow(ResultSet rs, int rowNum) throws SQLException {

            UsageData usage = new UsageData();

            // setting start and end date
            usage.setStartDate(DateTimeUtils.convertTzToAndFromGMT(new Date(rs.getTimestamp("start_date").getTime()), false));
            usage.setEndDate(DateTimeUtils.convertTzToAndFromGMT(new Date(rs.getTimestamp("end_date").getTime()), false));

            // setting usage metadata
            usage.setRawNumber(rs.getDouble("raw_usage"));
            usage.setReferenceId(String.valueOf(rs.getLong("id")));
            // usage_type is read as an enum position; a value outside 0 to 15 throws
            // ArrayIndexOutOfBoundsException.
            usage.setType(USAGE_TYPE_VALUES[rs.getInt("usage_type")].getName());
            usage.setServiceInstanceUuid(serviceInstanceConfiguration.getInstanceUUID());

            // For these four types the raw usage is scaled by the row's size column: raw 2.0 with
            // size 1024 becomes 2048.0.
            if (usage.getType().equals(UsageType.VOLUME.getName()) || usage.getType().equals(UsageType.TEMPLATE.getName())
                    || usage.getType().equals(UsageType.ISO.getName()) || usage.getType().equals(UsageType.SNAPSHOT.getName())) {
                usage.setRawNumber(usage.getRawNumber() * rs.getLong("size"));
            }

            // setting attribute data
            UsageUtils.fetchAttribute(usage, rs, "account_id", "long");
            // Each call adds a camel-cased attribute such as offeringId, or nothing if the getter
            // call fails.
            UsageUtils.fetchAttribute(usage, rs, "offering_id", "long");
            UsageUtils.fetchAttribute(usage, rs, "template_id", "long");
            UsageUtils.fetchAttribute(usage, rs, "vm_instance_id", "long");
            UsageUtils.fetchAttribute(usage, rs, "zone_id", "long");
            UsageUtils.fetchAttribute(usage, rs, "domain_id", "long");
            UsageUtils.fetchAttribute(usage, rs, "size", "long");
            UsageUtils.fetchAttribute(usage, rs, "vm_name", "string");
            UsageUtils.fetchAttribute(usage, rs, "description", "string");
            UsageUtils.fetchAttribute(usage, rs, "usage_display", "string");
            UsageUtils.fetchAttribute(usage, rs, "network_id", "string");
            UsageUtils.fetchAttribute(usage, rs, "type", "string");
            // Unlike fetchAttribute, this adds the raw getString result, so a NULL usage_id stays
            // null rather than the text "null".
            usage.addAttribute("resourceId", rs.getString("usage_id"));

            return usage;
        }
    }

    private void prepareDataSource(ComboPooledDataSource dataSource, String jdbcUrlParam, String schemaParam, String userNameParam,
            String passwordParam) {
        Map<String, ServiceInstanceProperty> instancePropertyMap = serviceInstanceConfiguration.getInstanceProperties();
        String cloudUrl = instancePropertyMap.get(jdbcUrlParam).getValue();
        String schemaName = instancePropertyMap.get(schemaParam).getValue();

        String jdbcUrl = "jdbc:mysql://" + cloudUrl + "/" + schemaName + "?useUnicode=true&characterEncoding=utf8";

        String userName = instancePropertyMap.get(userNameParam).getValue();
        String password = instancePropertyMap.get(passwordParam).getValue();

        dataSource.setJdbcUrl(jdbcUrl);
        dataSource.setUser(userName);
        dataSource.setPassword(password);
    }

    /**
     * Must run before collect, and both data sources must be ComboPooledDataSource instances.
     */
    public void initialize(ServiceInstanceConfiguration serviceInstanceConfiguration, DataSource csDataSource, DataSource cuDataSource) {
        this.serviceInstanceConfiguration = serviceInstanceConfiguration;
        this.csDataSource = csDataSource;
        this.cuDataSource = cuDataSource;

        // Prepare CS data source for jdbc connection
        Map<String, ServiceInstanceProperty> instancePropertyMap = serviceInstanceConfiguration.getInstanceProperties();
        ServiceInstanceProperty cloudJdbcHostProperty = instancePropertyMap.get(MetadataRegistryImpl.InstanceConfigProperties.CLOUD_JDBC_HOST.getName());
        // The dedicated host property is used only when it exists and is non-blank. Otherwise the
        // public host property name is passed, so prepareDataSource reads that value instead.
        String jdbcHost = cloudJdbcHostProperty != null && StringUtils.isNotBlank(cloudJdbcHostProperty.getValue()) ? MetadataRegistryImpl.InstanceConfigProperties.CLOUD_JDBC_HOST
                .getName() : MetadataRegistryImpl.InstanceConfigProperties.PUBLIC_HOST.getName();
        prepareDataSource((ComboPooledDataSource) csDataSource, jdbcHost, MetadataRegistryImpl.InstanceConfigProperties.CLOUD_JDBC_DATABASE_SCHEMA.getName(),
                MetadataRegistryImpl.InstanceConfigProperties.CLOUD_JDBC_USERNAME.getName(),
                MetadataRegistryImpl.InstanceConfigProperties.CLOUD_JDBC_PASSWORD.getName());

        // Prepare CU data source for jdbc connection
        ServiceInstanceProperty usageJdbcHostProperty = instancePropertyMap.get(MetadataRegistryImpl.InstanceConfigProperties.CLOUD_USAGE_JDBC_HOST.getName());
        // Same fallback for the usage database host.
        String usageJdbcHost = usageJdbcHostProperty != null && StringUtils.isNotBlank(usageJdbcHostProperty.getValue()) ? MetadataRegistryImpl.InstanceConfigProperties.CLOUD_USAGE_JDBC_HOST
                .getName() : MetadataRegistryImpl.InstanceConfigProperties.PUBLIC_HOST.getName();
        prepareDataSource((ComboPooledDataSource) cuDataSource, usageJdbcHost, MetadataRegistryImpl.InstanceConfigProperties.CLOUD_USAGE_JDBC_DATABASE_SCHEMA.getName(),
                MetadataRegistryImpl.InstanceConfigProperties.CLOUD_USAGE_JDBC_USERNAME.getName(),
                MetadataRegistryImpl.InstanceConfigProperties.CLOUD_USAGE_JDBC_PASSWORD.getName());

        // Queries go only to the usage database; the cloud database is reached through filters.
        this.jdbcTemplate = new NamedParameterJdbcTemplate(cuDataSource);
    }

}
