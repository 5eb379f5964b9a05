/*
 * Holds one notification message parsed from JSON and picks which text to show for it.
 * updateFromJSONObject fills the plain fields, the date, the attachment URLs, the numeric type and
 * the multilingual content. The display methods then switch on messageType, choosing between the
 * plain subject, body and sender and the getters of the multilingual content. Call
 * updateFromJSONObject first, since the display methods read what it sets.
 */
package com.mitavex.vhmodel;

import com.mitavex.vhservice.VHDateFormat;
import com.mitavex.vhservice.VHService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class VHNotificationMessage  {
	public String subject;
    public String body;
    public String from;
	public Date messageDate;
	public VHNotificationMessageType messageType;
	public VHMultilingualContent content;
	/**
	 * Appended to on each update and never cleared, so parsing twice into one object repeats
	 * entries.
	 */
	public ArrayList<URL> attachments = new ArrayList<URL>();
	
	public void updateFromJSONObject(JSONObject jsonObject) {
		subject = jsonObject.optString("Subject");
		body = jsonObject.optString("Body");
        from = jsonObject.optString("From");
        VHDateFormat dateFormat = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        try {
            // Control characters are stripped before parsing; on any failure the error is logged
            // and messageDate keeps its earlier value, which is null on a new object.
            messageDate = dateFormat.parse(jsonObject.optString("MessageDate").replaceAll("\\p{Cntrl}", ""));
        }
        catch (Exception ex) {
        	VHService.logE(ex);
        }

        JSONArray attachmentsArray =  jsonObject.optJSONArray("Attachments");

        if (attachmentsArray != null) {
        	for (int i=0;i<attachmentsArray.length();i++) {
	        	try {
	        		String attachmentUrlString = attachmentsArray.optString(i);
	        		attachmentUrlString.replaceAll("\\/", "/");
	        		// An empty or malformed entry throws here and is logged and skipped, while the
	        		// other entries are still added.
	        		URL attachmentUrl = new URL(attachmentUrlString);
	        		
	        		VHService.log("adding url"+attachmentUrl);
	        		attachments.add(attachmentUrl);
	        	}
	        	catch (Exception ex){
	        		VHService.logE(ex);
	        	}
	        }
        }
        
    	// A missing MessageType reads as 0, which fromInt maps to null, so the display methods
    	// then return empty strings.
    	messageType = VHNotificationMessageType.fromInt(jsonObject.optInt("MessageType"));
    	
    	content = new VHMultilingualContent(
    			jsonObject.optJSONArray("Contents"));
    	
	}
	
	
	public String titleForNotification(){
		return displaySubject();
	}
	
	public String displaySubject(){
		
        String subjectString = "";
		
		// A missing MessageType (null) matches no case.
		if (messageType == null) {
			return subjectString;
		}
		switch (messageType){
			case VHNotificationMessageTypeText:
				subjectString = subject;
			break;
			case VHNotificationMessageTypeMultilingual:
				subjectString = content.getShortDescription();
			break;
		}
		
		return subjectString;
	}
	
	public String displayBody(){
		
		String bodyString = "";
		
		if (messageType == null) {
			return bodyString;
		}
		switch (messageType){
			case VHNotificationMessageTypeText:
				bodyString = body;
			break;
			case VHNotificationMessageTypeMultilingual:
				bodyString = content.getLongDescription();
			break;
		}
		
		return bodyString;
	}
	
	public String displayFrom() {
		
		String fromString = "";
		
		if (messageType == null) {
			return fromString;
		}
		switch (messageType){
			case VHNotificationMessageTypeText:
				fromString = from;
			break;
			case VHNotificationMessageTypeMultilingual:
				fromString = content.getName();
			break;
		}
		
		return fromString;
	}
	
}
