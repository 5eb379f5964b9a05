/*
 * A user notification parsed from JSON: its type, an absolute URI, a last-updated date read as
 * UTC, a read flag, an id, and a type-specific message or request from which the short and
 * description texts come. Failures parsing the date or reading Id are logged rather than thrown,
 * and those fields keep their earlier values. The text fields are filled only for message and
 * request types.
 */
package com.mitavex.vhmodel;

import com.mitavex.vhservice.VHDateFormat;
import com.mitavex.vhservice.VHService;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class VHNotification {
    public String id;
    public String uri;
    public VHNotificationType type;
    public String descText;
    public String shortText;
    public Date dateLastUpdated;
    public boolean isRead;
    //property for the "type" of notification --
    public VHNotificationMessage notificationMessage;
    public VHNotificationRequest notificationRequest;

    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void updateFromJSONObject(JSONObject object) {
        type = VHNotificationType.fromInt(object.optInt("Type"));
        uri = object.optString("URI");
        // A relative URI is made absolute by joining rootUrl's string form, "/" and the URI, which
        // needs the hotel definition to be loaded. An empty URI stays empty.
        if (uri.length() > 0) {
            uri = VHService.getInstance().hotelDefinition.rootUrl + "/" + uri;
        }
        
        // The pattern treats Z as a literal character, so it carries no zone information by
        // itself.
        VHDateFormat sdf = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        try {
        	Date date = new Date();
            String tzNameToUse = "";

            // Picks the short display name of Europe/London's zone at this moment, which depends
            // on daylight time and the platform ("BST" is Bangladesh's ID), so it is not used as
            // the zone: the dates are UTC (Z).
            String[] availableTimeZoneIDs = TimeZone.getAvailableIDs();
            String givenTimezone = "Europe/London";
            for (int i = 0; i < availableTimeZoneIDs.length; i++) {
            	TimeZone timeZone = TimeZone.getTimeZone(availableTimeZoneIDs[i]);
            	String timeZoneName = timeZone.getDisplayName(timeZone.inDaylightTime(date), TimeZone.SHORT);
             	if (givenTimezone.equals(availableTimeZoneIDs[i])) {
             		tzNameToUse = timeZoneName;
             		break;
             	}
            }
            
            // Because the Z is not parsed as a zone, setting UTC here is what makes the parsed
            // instant correct.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String stringDate = object.optString("Date");

            //removing control characters
            stringDate = stringDate.replaceAll("\\p{Cntrl}", "");

            // A parse failure jumps to the catch and leaves dateLastUpdated unchanged.
            date = sdf.parse(stringDate);
            this.dateLastUpdated = date;

        } catch (Exception ex) {
        	VHService.logE(ex);
        }

        this.isRead = object.optBoolean("IsRead");
        try {
			// getString throws when Id is absent; the error is logged and id keeps its earlier
			// value.
			this.id = object.getString("Id");
		} catch (JSONException e) {
        	VHService.logE(e);
		}

        // Any other type leaves shortText and descText unset.
        switch (type) {
            case VHNotificationTypeMessage:
                notificationMessage = new VHNotificationMessage();
                notificationMessage.updateFromJSONObject(object.optJSONObject("Notification"));
                shortText = notificationMessage.titleForNotification();
                descText = notificationMessage.displayBody();
                break;
            case VHNotificationTypeRequest:
                notificationRequest = new VHNotificationRequest();
                notificationRequest.updateFromJSONObject(object.optJSONObject("Notification"));
                shortText = notificationRequest.titleForNotification();
                descText = notificationRequest.comments;
                // For requests the comments are preferred as the description, and null or empty
                // comments fall back to the status text.
                if (descText == null) {
                	descText = notificationRequest.stringForDescriptionStatus();
				} else {
					if (descText.length() <= 0) {
						descText = notificationRequest.stringForDescriptionStatus();
					}
				}
                break;
            default:
                break;
        }
    }
}
