/*
 * Resolves a VM template to its effective template by following source-template ids through a map
 * supplied by the caller. The walk ends at a template in the ROOT domain, or else at one of two
 * shared user-defined placeholders chosen by format. Results are kept in a static map keyed by
 * template id. Every template visited on a walk is stored there, so later lookups of any of them
 * return at once. The stored results last across calls with different maps until clearCache is
 * called.
 */
package com.pelvaro.cloudplatform.utils;

import com.pelvaro.cloudplatform.model.VMTemplate;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TemplateUtils {
    public static enum TEMPLATE_FORMAT {
        QCOW2, RAW, VHD, ISO, OVA, BAREMETAL;

        public String getName() {return name();}
    }

    private static Map<String,VMTemplate> effectiveTemplateCache = new LinkedHashMap<String,VMTemplate>();
    public static final String USER_DEFINED_TEMPLATE_ROOT_ID = "N12212914292949226570880576733896687";
    public static final String USER_DEFINED_TEMPLATE_NAME = "User Defined Template";
    public static final String USER_DEFINED_ISO_NAME = "User Defined ISO";
    public static VMTemplate USER_DEFINED_TEMPLATE = null;
    public static VMTemplate USER_DEFINED_ISO = null;
    public static final String USER_DEFINED = "User Defined";

    static {
        // The two placeholders share id and name and differ only in format (VHD or ISO), which
        // lets callers tell a user-defined ISO from any other user-defined template.
        USER_DEFINED_TEMPLATE = new VMTemplate();
        USER_DEFINED_TEMPLATE.setId(USER_DEFINED_TEMPLATE_ROOT_ID);
        USER_DEFINED_TEMPLATE.setName(USER_DEFINED);
        USER_DEFINED_TEMPLATE.setFormat(TEMPLATE_FORMAT.VHD.name());

        USER_DEFINED_ISO = new VMTemplate();
        USER_DEFINED_ISO.setId(USER_DEFINED_TEMPLATE_ROOT_ID);
        USER_DEFINED_ISO.setName(USER_DEFINED);
        USER_DEFINED_ISO.setFormat(TEMPLATE_FORMAT.ISO.name());
    }

    public static void clearCache(){
        effectiveTemplateCache.clear();
    }

    private static boolean isSystemTemplate(VMTemplate template) {
        return template.getDomain().equals("ROOT");
    }

    private static void addToCache(Set<VMTemplate> templates,VMTemplate effective) {
        for(VMTemplate template : templates) {
            effectiveTemplateCache.put(template.getId(),effective);
        }
    }

    public static VMTemplate getEffectiveTemplate(String templateUuid, Map<String,VMTemplate> templates)
    {
        if(templates == null || templates.size() == 0 || !templates.containsKey(templateUuid))
        {
            return null;
        }

        VMTemplate currentTemplate = null;
        Set<VMTemplate> templatesAffected = new HashSet<VMTemplate>();
        while(true)
        {
            currentTemplate = templates.get(templateUuid);
            String sourceTemplateId = currentTemplate.getSourcetemplateid();

            // A cached id ends the walk, and its cached result is also stored for every template
            // visited so far, so each id on the chain resolves directly next time.
            if(effectiveTemplateCache.containsKey(templateUuid)){
                addToCache(templatesAffected,effectiveTemplateCache.get(templateUuid));
                return effectiveTemplateCache.get(templateUuid);
            }
            templatesAffected.add(currentTemplate);
            if(isSystemTemplate(currentTemplate)) {
                addToCache(templatesAffected,currentTemplate);
                return currentTemplate;
            }
            
            // The walk stops when there is no source id, the id is "0", or the id points outside
            // the map. For example, with A sourced from B and B sourced from "0" and not ROOT, the
            // walk ends on B, and B's format picks the placeholder.
            if(sourceTemplateId == null || sourceTemplateId.equals("0") || !templates.containsKey(sourceTemplateId))
            {
                break;
            }

            templateUuid = sourceTemplateId;
        }

        if(currentTemplate.getFormat().equalsIgnoreCase(TEMPLATE_FORMAT.ISO.getName())) {
            addToCache(templatesAffected,USER_DEFINED_ISO);
            return USER_DEFINED_ISO;
        } else {
        	addToCache(templatesAffected,USER_DEFINED_TEMPLATE);
            return USER_DEFINED_TEMPLATE;
        }
    }
}
