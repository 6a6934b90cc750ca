/*
 * Holds a template or ISO with its display text, domain, format, source template, bootability,
 * type, zone, readiness and OS type. Identity rests on id alone: two entries for tpl-linux in
 * different zones are equal, so a HashSet keeps only one of them.
 */
package com.pelvaro.cloudplatform.model;

/**
 * A template or ISO (listTemplates / listIsos). Equal when the ids are equal.
 */
public class VMTemplate {

    private String id;
    private String name;
    private String displaytext;
    private String domain;
    private String format;
    private String sourcetemplateid;
    /**
     * bootable and isready are primitives, so both read false unless set.
     */
    private boolean bootable;
    private String templatetype;
    private String zoneid;
    private boolean isready;
    private String ostypeid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getSourcetemplateid() {
        return sourcetemplateid;
    }

    public void setSourcetemplateid(String sourcetemplateid) {
        this.sourcetemplateid = sourcetemplateid;
    }

    /**
     * Named getBootable rather than isBootable; bean tools see the property through this name.
     */
    public boolean getBootable() {
        return bootable;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    /**
     * Only the other object's id is compared; name, zone and every other field are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VMTemplate)) {
            return false;
        }
        String otherId = ((VMTemplate) obj).id;
        // Two templates that both have a null id count as equal; otherwise the id strings must
        // match exactly.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null id hashes to 0, any other to the id's own hash. Changing
        // id with setId while the object sits in a hash set or map hides it from lookups.
        return id == null ? 0 : id.hashCode();
    }
}
