// Stand-in for the portal host's user model (plain: the members the connector calls).
package com.vmops.model;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.springframework.security.core.GrantedAuthority;

/**
 * A portal user: its tenant, names, time zone, roles and handles on service instances.
 */
public class User {

    private Long id;
    private String uuid;
    private String username;
    private Tenant tenant;
    private String firstName;
    private String lastName;
    private String email;
    private String timeZone;
    private Collection<? extends GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
    private final List<UserHandle> handles = new ArrayList<UserHandle>();
    /** Secret of this user; the authorization tokens are derived from it. */
    private final String secret = UUID.randomUUID().toString();

    /**
     * Returns the user's authorization token number <code>sequence</code>: 40 hex characters
     * derived from the user's secret, the same for the same sequence.
     */
    public String getAuthorization(long sequence) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                    (secret + ":" + sequence).getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Offset of the user's time zone from GMT now, in hours (e.g. "5.5"); GMT when none is set.
     */
    public String getTimeZoneOffset() {
        TimeZone zone = TimeZone.getTimeZone(timeZone == null ? "GMT" : timeZone);
        return String.valueOf(zone.getOffset(System.currentTimeMillis()) / 3600000.0);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Collection<? extends GrantedAuthority> getAuthorities() {
        return authorities;
    }

    public void setAuthorities(Collection<? extends GrantedAuthority> authorities) {
        this.authorities = authorities;
    }

    public List<UserHandle> getHandles() {
        return handles;
    }

    /** The host keeps a handle once, however often it is added. */
    public void addHandle(UserHandle handle) {
        if (!handles.contains(handle)) {
            handles.add(handle);
        }
    }

    @Override
    public String toString() {
        return username;
    }
}
