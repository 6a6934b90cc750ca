/*
 * Adds a volumeTags attribute to volume usage records. It takes the record's resourceId as the
 * volume id, reads the storage pool detail names for the pool that volume sits in, and joins them
 * with commas. The shared query cache is not consulted, so every volume record runs the query.
 */
package com.pelvaro.cloudplatform.usage.impl;

import com.pelvaro.cloudplatform.usage.UsageType;
import com.pelvaro.cpbm.platform.model.UsageData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Filter to scan volume tags based on pool id
 * Volume id is taken from the resourceId attribute of the usage record
 */
public class VolumeTagsFilter extends CloudDbBasedUsageCollectionFilter {

    private static final String VOLUME_TAG_QUERY = "SELECT spd.name tags " +
                    "FROM volumes v, storage_pool_details spd " +
                    "WHERE spd.pool_id = v.pool_id AND v.id =  :volume_id";

    @Override
    public void process(UsageData usage, Map<String, String> datamap) {
        if (usage.getType().equals(UsageType.VOLUME.getName())) {
            processVolumeTags(usage);
        }
    }

    private void processVolumeTags(UsageData usage) {
        // Requires a resourceId attribute on every volume record; only a null value, not a missing
        // attribute, ends processing early.
        String volumeId = usage.getAttribute("resourceId").getValue();
        if (volumeId == null) {
            return;
        }
        SqlParameterSource paramMap = new MapSqlParameterSource(
                "volume_id",
                volumeId);
        List<String> tags = new ArrayList<String>();
        try {
            class VolumeTagRowMapper implements RowMapper<String> {
                public String mapRow(ResultSet rs, int rowNum)
                        throws SQLException {
                    return rs.getString("tags");
                }
            }
            // A volume with no matching pool details yields an empty list, so volumeTags becomes
            // the empty string. For example, names "ssd" and "fast" give "ssd,fast".
            tags = getJdbcTemplate().query(VOLUME_TAG_QUERY,
                    paramMap,
                    new VolumeTagRowMapper());
        } catch (EmptyResultDataAccessException e) {
            return;
        }
        usage.addAttribute("volumeTags",
                StringUtils.join(tags.toArray(), ","));
    }
}
