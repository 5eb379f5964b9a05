/*
 * Builds the hotel map from JSON: groups first, then locations linked to their group and
 * directions data, then homes. Groups must be read before locations because groupWithId searches
 * mapGroups. Both lists are sorted by getName, which depends on the current language. Calling
 * updateFromJSONObject again appends to the existing lists rather than replacing them.
 */
package com.mitavex.vhmodel;

import com.mitavex.vhservice.VHService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class VHMap {
	public ArrayList<VHMapGroup> mapGroups = new ArrayList<VHMapGroup>();
	public ArrayList<VHMapLocation> mapLocations = new ArrayList<VHMapLocation>();
	public ArrayList<VHMapHome> mapHomes = new ArrayList<VHMapHome>();
	
	public void updateFromJSONObject(JSONObject object) {
		JSONArray groupsArray = object.optJSONArray("MapGroups");
		for (int i = 0; groupsArray !=null && i < groupsArray.length(); i++) {
			JSONObject groupObject = groupsArray.optJSONObject(i);
			VHMapGroup group = new VHMapGroup();
			group.updateFromJSONObject(groupObject);
			this.mapGroups.add(group);
		}
		
		JSONArray locationsArray = object.optJSONArray("MapLocations");
		for (int i = 0; locationsArray !=null && i < locationsArray.length(); i++) {
			JSONObject locationObject = locationsArray.optJSONObject(i);
			VHMapLocation location = new VHMapLocation();
			location.updateFromJSONObject(locationObject);
			// The group is null when no group id matches; such a location is left out, as the
			// map's screens show each location under its group.
			location.group = this.groupWithId(location.groupId);
			
			// Directions are looked up by the location's name in the current language, and a null
			// result keeps whatever directionsData held.
			VHDirectionsData directionsData = VHService.getDirectionsData(location.getName());
			if (directionsData != null) {
				location.directionsData = directionsData;
			}
			
			if (location.group != null) {
				this.mapLocations.add(location);
			}
		}
		
		Collections.sort(this.mapGroups, new Comparator<VHMapGroup>() {

			@Override
			public int compare(VHMapGroup left, VHMapGroup right) {
				return left.getName().compareTo(right.getName());
			}
		});
		// Locations are sorted by their group's name, not their own. Collections.sort is stable,
		// so locations within one group keep their JSON order.
		Collections.sort(this.mapLocations, new Comparator<VHMapLocation>() {

			@Override
			public int compare(VHMapLocation left, VHMapLocation right) {
				return left.group.getName().compareTo(right.group.getName());
			}
		});
		
		JSONArray homesArray = object.optJSONArray("MapHomes");
		for (int i = 0; homesArray !=null && i < homesArray.length(); i++) {
			JSONObject homeObject = homesArray.optJSONObject(i);
			VHMapHome home = new VHMapHome();
			home.updateFromJSONObject(homeObject);
			this.mapHomes.add(home);
		}		
	}

	/**
	 * Matches ids without regard to case, returns the first match, and returns null when none
	 * matches.
	 */
	private VHMapGroup groupWithId(String groupid) {
        for (VHMapGroup g: this.mapGroups) {
            if (g.id.equalsIgnoreCase(groupid))
                return g;
        }
        return null;
    }
}
