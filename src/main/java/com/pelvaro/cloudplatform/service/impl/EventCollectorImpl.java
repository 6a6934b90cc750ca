package com.pelvaro.cloudplatform.service.impl;

import com.pelvaro.cloudplatform.client.CloudManagementService;
import com.pelvaro.cloudplatform.model.Event;
import com.pelvaro.cloudplatform.utils.DateTimeUtils;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.exception.EventCollectionException;
import com.pelvaro.cpbm.platform.model.EventData;
import com.pelvaro.cpbm.platform.model.EventResultSet;
import com.pelvaro.cpbm.platform.spi.EventCollector;
import com.vmops.model.User;
import com.vmops.service.UserService;
import com.vmops.utils.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Collects CloudStack events and converts them into portal event data.
 */
public class EventCollectorImpl implements EventCollector {

    private Logger              logger = Logger.getLogger(EventCollectorImpl.class);
    CloudManagementService      cloudManagementService;
    UserService                 userService;
    String                      serviceInstanceUuid;

    
    public void setCloudManagementService(CloudManagementService cloudManagementService) {
        this.cloudManagementService = cloudManagementService;
    }

    
    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvaro.cpbm.platform.spi.EventCollector#listEvents(java.lang.String, java.util.Date)
     */
    public EventResultSet listEvents(String startMarker, Date endDate) throws EventCollectionException {

        // endDate is shifted by convertTzToAndFromGMT before anything else. The default start and
        // the returned marker are both built from the shifted value.
        endDate = DateTimeUtils.convertTzToAndFromGMT(endDate, true);

        Date startDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (startMarker == null) {
            // With no marker, the window covers the day before endDate.
            startMarker = sdf.format(DateUtils.minusOneDay(endDate));
        }

        try {
            startDate = sdf.parse(startMarker);
            // Formatting and reparsing drops milliseconds. This lets a start parsed from a
            // previous marker compare equal to the end.
            endDate = sdf.parse(sdf.format(endDate));

        } catch (ParseException e) {
            logger.error("Error while parsing start date from the marker or truncating end date to seconds precision",
                         e);
        }

        // Equal start and end dates: return an empty event list without querying CloudStack.
        if (startDate.equals(endDate)) {
            // The unchanged marker is returned, so the next call resumes from the same start.
            return new EventResultSet(startMarker, new ArrayList<EventData>());
        }

        
        List<Event> csEventList = this.cloudManagementService.listEvents(null, null, startDate, endDate);
        // The next marker is this window's end, so the next call continues where this one stopped.
        startMarker = sdf.format(endDate);

        List<EventData> adapterEventList = this.getAdaptorEventList(csEventList);
        return new EventResultSet(startMarker, adapterEventList);
    }

    private List<EventData> getAdaptorEventList(List<Event> cloudStackEvents) {

        // Parses CloudStack creation times that carry a zone designator, for example
        // "...T10:15:00GMT". A fixed English locale keeps zone names parseable.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", new Locale("en"));

        List<EventData> adaptorEventList = new ArrayList<EventData>();

        // Each event is converted on its own. Any exception drops only that event and is logged at
        // debug level.
        for (Event e : cloudStackEvents) {
            try {
                EventData eventData = new EventData();
                eventData.setSubject(e.getDescription());
                eventData.setCreatedAt(dateFormat.parse(e.getCreated()));
                // Levels other than ERROR, WARN and INFO leave the severity unset.
                if ("ERROR".equals(e.getLevel())) {
                    eventData.setSeverity(com.vmops.model.Event.Severity.CRITICAL);
                } else if (   "WARN".equals(e.getLevel())) {
                    eventData.setSeverity(com.vmops.model.Event.Severity.ALERT);
                } else if (   "INFO".equals(e.getLevel())) {
                    eventData.setSeverity(com.vmops.model.Event.Severity.INFORMATION);
                }
                eventData.setEventId(e.getId());

                Map<String, String> attributes = new HashMap<String, String>();
                attributes.put("STATE", e.getState());

                String username = e.getUsername();
                if (username == null) {
                    username = e.getAccount();
                }

                // If the username ends with the service instance uuid, strip the uuid and its separator.
                if (username != null && username.endsWith(serviceInstanceUuid)) {

                    // The extra 1 removes the separator before the uuid. For example, "bob_abcd"
                    // with uuid "abcd" gives 8 - 4 - 1 = 3, which yields "bob".
                    int cpUserNameLength = username.length() - serviceInstanceUuid.length() - 1;
                    username = username.substring(0, cpUserNameLength);

                }

                // System and admin events in CloudStack are attributed to the root system user.
                if (username.equalsIgnoreCase("system") || username.equalsIgnoreCase("admin")) {
                    username = userService.getSystemUser(UserService.Handle.ROOT).getUsername();
                }

                try {
                    // EVENT_TYPE is added only when the lookup succeeds. On failure the event is
                    // still returned, but with no user.
                    User user = userService.getUserByParam("username", username, false);
                    attributes.put("EVENT_TYPE", e.getType());
                    eventData.setUser(user);
                } catch (Exception e1) {
                    logger.debug("Unable to locate user:" + username + " ,will not persist associated notification:"
                            + e.getDescription());
                    eventData.setUser(null);
                }
               
                // RESOURCE_ID is "0" when no id can be parsed from the description.
                attributes.put("RESOURCE_ID", Long.toString(parseCsReferenceIdInternal(e.getDescription())));
                attributes.put("RESOURCE_TYPE", determineCsReferenceType(e.getType()));
                eventData.setCategory(determineCsReferenceType(e.getType()));
                eventData.setAttributes(attributes);
                adaptorEventList.add(eventData);

            } catch (Exception e2) {
                logger.debug("Failure in persistToDbAndPublishToJmsQueue()", e2);
            }
        }

        return adaptorEventList;

    }

    /**
     * Internal helper method to parse out the reference id in the description field. The id is taken from the last
     * token of the description, or from the part of that token after its last colon.
     * 
     * @param description the CloudStack event description
     * @return the parsed reference id, or 0 if none could be parsed
     */
    private long parseCsReferenceIdInternal(String description) {
        // For example, "Deleted volume 42" gives 42, "id:42" gives 42 through the colon fallback,
        // and "id:abc" gives 0.
        String[] tokenizedDescStr = description.split(" ");

        String parsedRefIdStr = tokenizedDescStr[tokenizedDescStr.length - 1]; // take the last token
        try {
            return Long.parseLong(parsedRefIdStr);

        } catch (NumberFormatException e) {

            String[] tokenizedLastToken = parsedRefIdStr.split(":"); // fall back to the part after the last colon

            String newParseRefIdStr = tokenizedLastToken[tokenizedLastToken.length - 1]; // take the last token
            try {
                return Long.parseLong(newParseRefIdStr);

            } catch (NumberFormatException e1) {
                logger.warn("Failed to parse cs reference id:" + parsedRefIdStr);
                return new Long("0");
            }

        }
    }

    /**
     * Internal helper method to determine the cs reference type key field based on the cs event type. This in turn will
     * be used for categorization of notifications.
     * 
     * @param csEventType the CloudStack event type
     * @return the reference type, or the event type itself if it is not a known one
     */
    private String determineCsReferenceType(String csEventType) {
        // Matching ignores case, and create and delete events share one type. Unknown types such
        // as "VM.START" are returned unchanged.
        String refType = "";

        if (csEventType.equalsIgnoreCase("NET.IPASSIGN") || csEventType.equalsIgnoreCase("NET.IPRELEASE")) {
            refType = "IP ADDRESS";
        } else if (csEventType.equalsIgnoreCase("NET.RULEADD") || csEventType.equalsIgnoreCase("NET.RULEDELETE")) {
            refType = "PORT FORWARDING RULE";
        } else if (csEventType.equalsIgnoreCase("VOLUME.CREATE") || csEventType.equalsIgnoreCase("VOLUME.DELETE")) {
            refType = "VOLUME";
        } else if (csEventType.equalsIgnoreCase("SNAPSHOT.CREATE") || csEventType.equalsIgnoreCase("SNAPSHOT.DELETE")) {
            refType = "SNAPSHOT";
        } else if (csEventType.equalsIgnoreCase("TEMPLATE.CREATE") || csEventType.equalsIgnoreCase("TEMPLATE.DELETE")) {
            refType = "TEMPLATE";
        } else {
            refType = csEventType;
        }

        return refType;
    }


    /**
     * Must run before listEvents. The uuid it stores is used to strip instance suffixes from
     * usernames. userService is injected separately.
     */
    public void initialize(CloudManagementService cloudManagementService,
                           ServiceInstanceConfiguration serviceInstanceConfiguration) {

        setCloudManagementService(cloudManagementService);
        serviceInstanceUuid = serviceInstanceConfiguration.getInstanceUUID();
    }
}
