/*
 * Checks the connector's usage collector against two live databases. start seeds the cloud schema
 * once with a domain, account 10, four templates, a VM, two volumes and two pool tags. Each test
 * then inserts its own rows into cloud_usage, calls collect and inspects the UsageData records it
 * gets back. The connections, the seeded rows and the portal user are shared by every test, and
 * clearUsage empties cloud_usage before each one so no test sees another's rows.
 */
package com.pelvaro.cloudplatform.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvaro.cloudplatform.ConnectorTestBase;
import com.pelvaro.cloudplatform.service.impl.UsageCollectorImpl;
import com.pelvaro.cloudplatform.utils.TemplateUtils;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceProperty;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.pelvaro.cpbm.platform.model.UsageResultSet;
import com.pelvaro.stubs.host.Host;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.UserHandle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * Usage collection through the connector as the stand-in host joins it, over the stand-in cloud databases
 * (stubs/cloud-db.sh must have set MariaDB up).
 */
public class UsageCollectorTest extends ConnectorTestBase {

    /**
     * The portal user that records collected for account 10 must name; tests compare its user and
     * tenant ids with the results.
     */
    private static User user;
    /**
     * Opened once in start, used by every test and closed in stop: cloud holds the seeded
     * resources and cloudUsage the per-test usage rows.
     */
    private static Connection cloud;
    private static Connection cloudUsage;

    @BeforeClass
    public static void start() throws Exception {
        cloud = connect("cloud.jdbc");
        cloudUsage = connect("cloud.usage.jdbc");

        // the portal user the host registered for cloud account 10
        Tenant tenant = services.addTenant("usage-tenant", "Retail");
        user = services.addUser("usage-user", tenant, "ROLE_USER");
        // The handle value acc-10 must equal the uuid given to account 10 below, since the
        // assertions expect that account's rows to resolve to this user and tenant.
        UserHandle handle = new UserHandle(user, Host.INSTANCE_UUID, new HashMap<String, String>(), null);
        handle.setHandle("acc-10");
        user.addHandle(handle);

        // Emptied first so rows left by an earlier run cannot clash with the fixed ids inserted
        // below.
        for (String table : new String[] {"vm_template", "vm_instance", "disk_offering", "volumes",
                "storage_pool_details", "networks"}) {
            execute(cloud, "DELETE FROM " + table);
        }
        // Accounts 1 and 2 and domain 1 are kept; the root accounts test inserts usage for
        // accounts 1 and 2 and expects none of it back.
        execute(cloud, "DELETE FROM account WHERE id > ?", 2);
        execute(cloud, "DELETE FROM domain WHERE id > ?", 1);
        execute(cloud, "INSERT INTO domain (id, name) VALUES (?, ?)", 2, "usage-tenant");
        execute(cloud, "INSERT INTO account (id, uuid, domain_id) VALUES (?, ?, ?)", 10, "acc-10", 2);
        // 200 a system template (ROOT domain), 201 made from it by account 10, 202 made by account 10 from a
        // template that is gone, 203 a system ISO
        execute(cloud, "INSERT INTO vm_template (id, uuid, source_template_id, format, account_id) VALUES (?, ?, ?, ?, ?)",
                200, "tpl-system", null, "VHD", 1);
        execute(cloud, "INSERT INTO vm_template (id, uuid, source_template_id, format, account_id) VALUES (?, ?, ?, ?, ?)",
                201, "tpl-user", 200, "VHD", 10);
        execute(cloud, "INSERT INTO vm_template (id, uuid, source_template_id, format, account_id) VALUES (?, ?, ?, ?, ?)",
                202, "tpl-orphan", 299, "VHD", 10);
        execute(cloud, "INSERT INTO vm_template (id, uuid, source_template_id, format, account_id) VALUES (?, ?, ?, ?, ?)",
                203, "iso-system", null, "ISO", 1);
        // vm-300 is the resource handle the VM records are expected to carry.
        execute(cloud, "INSERT INTO vm_instance (id, uuid) VALUES (?, ?)", 300, "vm-300");
        execute(cloud, "INSERT INTO disk_offering (id, uuid) VALUES (?, ?)", 400, "do-400");
        // Both volumes sit on pool 600 and share disk offering 400, so the ROOT and DATADISK cases
        // differ only in which attribute is expected to name the offering.
        execute(cloud, "INSERT INTO volumes (id, uuid, pool_id, volume_type, disk_offering_id) VALUES (?, ?, ?, ?, ?)",
                500, "vol-root", 600, "ROOT", 400);
        execute(cloud, "INSERT INTO volumes (id, uuid, pool_id, volume_type, disk_offering_id) VALUES (?, ?, ?, ?, ?)",
                501, "vol-data", 600, "DATADISK", 400);
        // The two tags of pool 600, which the data volume test expects as "ssd,fast", in this
        // insertion order.
        execute(cloud, "INSERT INTO storage_pool_details (pool_id, name) VALUES (?, ?)", 600, "ssd");
        execute(cloud, "INSERT INTO storage_pool_details (pool_id, name) VALUES (?, ?)", 600, "fast");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Removes the usage rows so none outlive the class; the seeded cloud rows stay until the
        // next start clears them.
        execute(cloudUsage, "DELETE FROM cloud_usage");
        cloud.close();
        cloudUsage.close();
    }

    @Before
    public void clearUsage() throws Exception {
        // Runs before each test, so the expected record counts and markers depend only on the rows
        // that test inserts itself.
        execute(cloudUsage, "DELETE FROM cloud_usage");
    }

    private static Connection connect(String prefix) throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        for (String name : new String[] {"host", "database.schemaname", "username", "password"}) {
            settings.put(name, host.getConfiguration().getInstanceProperties().get(prefix + "." + name).getValue());
        }
        return DriverManager.getConnection("jdbc:mysql://" + settings.get("host") + "/"
                + settings.get("database.schemaname"), settings.get("username"), settings.get("password"));
    }

    /**
     * Binds the values to the placeholders in order, with JDBC indexes starting at 1, so the
     * number of values must match the number of question marks; the statement is closed in finally
     * even when binding or executing fails.
     */
    private static void execute(Connection connection, String sql, Object... values) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    /** A usage row of a past hour; usageId is the volume id for volumes. */
    private static void usage(long accountId, UsageType type, double raw, Long usageId, Long size, Long vmId,
            Long templateId) throws Exception {
        // The usage type is stored as the enum constant's ordinal, so the stored code depends on
        // the order of UsageType's constants. Zone 1, domain 2 and offering 1 are fixed, and the
        // display text is derived from the amount, e.g. raw 1.5 gives "1.5 Hrs".
        execute(cloudUsage, "INSERT INTO cloud_usage (zone_id, account_id, domain_id, description, usage_display, "
                + "usage_type, raw_usage, vm_instance_id, offering_id, template_id, usage_id, size, start_date, end_date) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 1, accountId, 2, type.getName() + " usage",
                raw + " Hrs", type.ordinal(), raw, vmId, 1, templateId, usageId, size,
                Timestamp.valueOf("2024-01-01 10:00:00"), Timestamp.valueOf("2024-01-01 11:00:00"));
    }

    /**
     * A null marker asks for the first page; the current time is passed as the end bound and lies
     * after the fixed one-hour period that usage writes.
     */
    private static UsageResultSet collect(String marker) throws Exception {
        return connector.getUsageCollector().collect(marker, new Date());
    }

    /**
     * Gives null both when the record lacks the attribute and when its value is null, so
     * assertNull covers either case.
     */
    private static String attribute(UsageData usage, String name) {
        return usage.getAttribute(name) == null ? null : usage.getAttribute(name).getValue();
    }

    @Test
    public void collectsTheCloudUsageForTheAccountsPortalUser() throws Exception {
        usage(10, UsageType.RUNNING_VM, 1.5, 300L, null, 300L, 201L);
        usage(10, UsageType.VOLUME, 2.0, 501L, 10L, null, null);

        UsageResultSet result = collect(null);

        // Two records collected give the marker "2", and the records are expected in the order
        // their rows were inserted.
        assertEquals("2", result.getMarker());
        List<UsageData> usages = result.getUsages();
        assertEquals(2, usages.size());
        UsageData vm = usages.get(0);
        assertEquals(user.getTenant().getId(), vm.getTenantId());
        assertEquals(user.getId(), vm.getUserId());
        assertEquals("VirtualMachine", vm.getResourceType());
        assertEquals("vm-300", vm.getResourceHandle());
        assertEquals(1.5, vm.getRawNumber(), 0);
        UsageData volume = usages.get(1);
        assertEquals(user.getId(), volume.getUserId());
        assertEquals("Volume", volume.getResourceType());
        assertEquals("vol-data", volume.getResourceHandle());
        // The expected 20.0 is the volume row's raw 2.0 times its size 10, while the VM record
        // keeps its raw 1.5 unchanged.
        assertEquals(20.0, volume.getRawNumber(), 0);
    }

    @Test
    public void volumesGetTheirTypeTagsAndOfferings() throws Exception {
        usage(10, UsageType.VOLUME, 1, 500L, 5L, null, null);
        usage(10, UsageType.VOLUME, 1, 501L, 5L, null, null);

        List<UsageData> usages = collect(null).getUsages();

        UsageData root = usages.get(0);
        // The type follows volume_type: ROOT gives ROOT_VOLUME and DATADISK gives VOLUME.
        assertEquals("ROOT_VOLUME", root.getType());
        // A root volume reports offering 400 as its service offering and leaves diskOfferingUuid
        // unset; the data volume does the reverse.
        assertEquals("do-400", attribute(root, "serviceOfferingUuid"));
        assertNull(attribute(root, "diskOfferingUuid"));
        assertEquals("vol-root", root.getResourceHandle());
        UsageData data = usages.get(1);
        assertEquals("VOLUME", data.getType());
        assertEquals("do-400", attribute(data, "diskOfferingUuid"));
        assertNull(attribute(data, "serviceOfferingUuid"));
        assertEquals("ssd,fast", attribute(data, "volumeTags"));
    }

    @Test
    public void vmUsageNamesTheEffectiveTemplateOrTheIso() throws Exception {
        usage(10, UsageType.RUNNING_VM, 1, 300L, null, 300L, 201L);
        usage(10, UsageType.ALLOCATED_VM, 1, 300L, null, 300L, 203L);
        usage(10, UsageType.RUNNING_VM, 1, 300L, null, 300L, 202L);

        List<UsageData> usages = collect(null).getUsages();

        // Template 201 was made from system template 200, so the record names the source
        // tpl-system rather than tpl-user, and no isoUuid is set.
        assertEquals("tpl-system", attribute(usages.get(0), "templateUuid"));
        assertNull(attribute(usages.get(0), "isoUuid"));
        assertNull(attribute(usages.get(1), "templateUuid"));
        // Template 203 has format ISO, so this record names it under isoUuid instead of
        // templateUuid.
        assertEquals("iso-system", attribute(usages.get(1), "isoUuid"));
        // Template 202 points to source 299, which is not in vm_template, so the record falls back
        // to the root id constant.
        assertEquals(TemplateUtils.USER_DEFINED_TEMPLATE_ROOT_ID, attribute(usages.get(2), "templateUuid"));
    }

    @Test
    public void databasesWithoutAHostSettingAreReadOnThePublicHost() throws Exception {
        // The test edits the host's settings in place; the finally block restores both entries so
        // tests that run afterwards see them again.
        Map<String, ServiceInstanceProperty> settings = host.getConfiguration().getInstanceProperties();
        ServiceInstanceProperty cloudHost = settings.remove("cloud.jdbc.host");
        ServiceInstanceProperty usageHost = settings.remove("cloud.usage.jdbc.host");
        try {
            ApplicationContext context = host.getConnectorContext();
            UsageCollectorImpl collector = (UsageCollectorImpl) context.getBean("usageCollector");
            // The collector bean is initialized again from the edited configuration and both data
            // sources, and is still expected to collect account 10's row.
            collector.initialize(host.getConfiguration(), (DataSource) context.getBean("csDataSource"),
                    (DataSource) context.getBean("cuDataSource"));
            usage(10, UsageType.VOLUME, 1, 501L, 5L, null, null);
            assertEquals("acc-10", attribute(collector.collect(null, new Date()).getUsages().get(0), "accountUuid"));
        } finally {
            settings.put("cloud.jdbc.host", cloudHost);
            settings.put("cloud.usage.jdbc.host", usageHost);
        }
    }

    @Test
    public void rootAccountsAreNeverCollectedAndAnEmptyPageKeepsTheMarker() throws Exception {
        // Accounts 1 and 2 are the ones start keeps; their rows must be skipped, leaving only
        // account 10's row and the marker "1".
        usage(1, UsageType.VOLUME, 1, 500L, 5L, null, null);
        usage(2, UsageType.VOLUME, 1, 500L, 5L, null, null);
        usage(10, UsageType.VOLUME, 1, 501L, 5L, null, null);

        UsageResultSet first = collect(null);
        assertEquals(1, first.getUsages().size());
        assertEquals("acc-10", attribute(first.getUsages().get(0), "accountUuid"));
        assertEquals("1", first.getMarker());

        // Resuming from "1" finds nothing new, and the marker is expected to stay "1" rather than
        // reset, so the next pass starts from the same place.
        UsageResultSet next = collect("1");
        assertEquals(0, next.getUsages().size());
        assertEquals("1", next.getMarker());
    }
}
