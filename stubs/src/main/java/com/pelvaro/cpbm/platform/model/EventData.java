// Stand-in for the portal host's event record (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.model;

import com.vmops.model.Event;
import com.vmops.model.User;

import java.util.Date;
import java.util.Map;

/**
 * One cloud event as the host stores and shows it.
 */
public class EventData {

    private String subject;
    private Date createdAt;
    private Event.Severity severity;
    private String eventId;
    private User user;
    private String category;
    private Map<String, String> attributes;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Event.Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Event.Severity severity) {
        this.severity = severity;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return "EventData[" + eventId + ", " + severity + ", " + category + ", " + subject + ", " + createdAt
                + ", user=" + (user == null ? null : user.getUsername()) + ", " + attributes + "]";
    }
}
