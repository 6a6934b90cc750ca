/*
 * Resolves running and allocated VM records to their effective template. On first need it loads
 * each template's domain, uuid, source template id and format into a static map keyed by uuid.
 * Source ids are translated from database ids to uuids through idMap. Each call first empties both
 * maps if the day or the record's service instance has changed since the last load, which forces a
 * reload. TemplateUtils then picks the effective template, whose uuid goes into templateUuid, or
 * into isoUuid for ISO format.
 */
package com.pelvaro.cloudplatform.usage.impl;

import com.pelvaro.cloudplatform.model.VMTemplate;
import com.pelvaro.cloudplatform.usage.UsageType;
import com.pelvaro.cloudplatform.utils.TemplateUtils;
import com.pelvaro.cpbm.platform.model.UsageAttribute;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.vmops.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;

/**
 * filter to resolve the effective template of a virtual machine record
 * 
 * Loads all templates from the cloud database (reloaded daily or when the
 * service instance changes), replaces the templateUuid attribute with the
 * effective template and moves it to isoUuid when that template is an ISO
 * (a template that is not among the loaded ones keeps its templateUuid)
 */

public class TemplateDataFilter extends CloudDbBasedUsageCollectionFilter {

    private static final String TEMPLATES_QUERY = "SELECT vt.id id, d.name domain, vt.uuid uuid, vt.source_template_id source_template_id, vt.format format "
                                                      + "FROM vm_template vt, account a, domain d "
                                                      + "WHERE vt.account_id = a.id and a.domain_id = d.id";

    private static Date lastSaved = null;
    private static Map<String, VMTemplate> templates = new HashMap<String, VMTemplate>();
    // maps database template id to template uuid
    private Map<String, String> idMap = new HashMap<String, String>();
    private static String lastServiceInstanceUuid;

    @Override
    public void process(UsageData usage, Map<String, String> datamap) {
        // lastSaved is assigned only after a load, in the same step as lastServiceInstanceUuid, so
        // no staleness check runs before the first load.
        if (lastSaved != null) {
            if (!lastServiceInstanceUuid.equals(usage.getServiceInstanceUuid())
                    || !DateUtils.isSameDay(lastSaved, new Date())) {
                this.idMap.clear();
                TemplateDataFilter.templates.clear();
            }
        }

        if (usage.getType().equals(UsageType.RUNNING_VM.getName())
                || usage.getType().equals(UsageType.ALLOCATED_VM.getName())) {
            processTemplateData(usage);
        }
    }

    private void processTemplateData(UsageData usage) {

        UsageAttribute templateAttr = usage.getAttribute("templateUuid");
        if (templateAttr == null || templateAttr.getValue() == null) {
            return;
        }
        // An empty map triggers the query, so after the clear in process, or after a load that
        // found no rows, the next VM record with a template reloads.
        if (templates == null || templates.size() == 0) {
            try {
                class VMTemplateRowMapper implements RowMapper<VMTemplate> {
                    public VMTemplate mapRow(ResultSet rs, int rowNum) throws SQLException {
                        VMTemplate template = new VMTemplate();
                        template.setId(rs.getString("uuid"));
                        template.setDomain(rs.getString("domain"));
                        // getLong returns 0 for SQL NULL, so a template with no source is given
                        // "0".
                        template.setSourcetemplateid(Long.toString(rs.getLong("source_template_id")));
                        template.setFormat(rs.getString("format"));
                        // idMap fills as rows are read, which is why source ids are remapped in a
                        // second pass after all rows are in.
                        idMap.put(Long.toString(rs.getLong("id")), template.getId());
                        return template;
                    }
                }
                List<VMTemplate> response = getJdbcTemplate().query(TEMPLATES_QUERY, new HashMap<String, Object>(),
                        new VMTemplateRowMapper());
                for (VMTemplate template : response) {
                    String source = template.getSourcetemplateid();
                    // A source id not found among the loaded ids stays a raw database id.
                    if (source != null && idMap.containsKey(source)) {
                        template.setSourcetemplateid(idMap.get(source));
                    }
                    templates.put(template.getId(), template);
                }
                lastSaved = new Date();
                lastServiceInstanceUuid = usage.getServiceInstanceUuid();
            } catch (EmptyResultDataAccessException e) {
                return;
            }
        }
        VMTemplate effective = TemplateUtils.getEffectiveTemplate(templateAttr.getValue(), templates);
        // With no effective template, templateUuid keeps its original value.
        if (effective == null) {
            return;
        }
        // An ISO clears templateUuid and moves the effective uuid into isoUuid; any other format
        // overwrites templateUuid with the effective uuid.
        if (effective.getFormat().equals(TemplateUtils.TEMPLATE_FORMAT.ISO.name())) {
            templateAttr.setValue(null);
            usage.addAttribute("isoUuid", effective.getId());
        } else {
            templateAttr.setValue(effective.getId());
        }
    }
}
