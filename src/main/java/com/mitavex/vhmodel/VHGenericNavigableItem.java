/*
 * Builds a navigation item from a JSON record or from a catalogue product, working out which app
 * feature it opens and which group and product it points at. updateFromJSONObject splits a
 * relative TargetURI into "/" segments. The first segment picks the feature, catalogue targets
 * skip a pool segment, the next segment becomes groupIdentifier and a later one productIdentifier.
 * The remaining path is prefixed with the service's rootUrlPath. updateWithCatalogueProduct
 * instead reads fixed positions of the product's uri.
 */
package com.mitavex.vhmodel;

import com.mitavex.vhservice.VHNavigationActionType;
import com.mitavex.vhservice.VHNavigationItemFeature;
import com.mitavex.vhservice.VHService;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class VHGenericNavigableItem extends VHGenericContent {
	public String targetUri;
	public VHNavigationActionType actionType = VHNavigationActionType.VHNavigationDefault; 
	public VHNavigationItemFeature feature;
	public String groupIdentifier;
	public String productIdentifier;

	@Override
	public void updateFromJSONObject(JSONObject object) {
		String targetURI = object.optString("TargetURI");

		// A target starting with "http" skips the whole parse, including the superclass fields, so
		// targetUri stays null and actionType keeps its default.
		if (!targetURI.startsWith("http")) {
			super.updateFromJSONObject(object);

			// A missing key gives 1, the default action; any value other than 1 or 2 leaves
			// actionType as it was.
			int _actionType = object.optInt("NavigationActionType", 1);
			if (_actionType == 1) {
				this.actionType = VHNavigationActionType.VHNavigationDefault;
			}
			else if (_actionType == 2) {
				this.actionType = VHNavigationActionType.VHNavigationAddToOrder;
			}

			// StringTokenizer drops empty segments, so a leading or doubled "/" does not shift the
			// segment positions. An empty TargetURI picks no feature.
			StringTokenizer st = new StringTokenizer(targetURI, "/");

			String featureString = st.hasMoreTokens() ? st.nextToken() : "";
			if (featureString.equals("forecasts")) {
				this.feature = VHNavigationItemFeature.VHNavigationItemFeatureWeather;
			}
			else if (featureString.equals("maps")) {
				this.feature = VHNavigationItemFeature.VHNavigationItemFeatureMap;
			}
			else if (featureString.equals("news")) {
				this.feature = VHNavigationItemFeature.VHNavigationItemFeatureNews;
			}
			else if (featureString.equals("billretrieval")) {
				this.feature = VHNavigationItemFeature.VHNavigationItemFeatureViewMyBill;
			}
			else if (featureString.equals("messages")) {
				this.feature = VHNavigationItemFeature.VHNavigationItemFeatureMessages;
			}
			else if (featureString.equals("search")) {
				this.feature = VHNavigationItemFeature.VHNavigationItemFeatureSearch;
			}
			else if (featureString.equals("browser")) {
				this.feature = VHNavigationItemFeature.VHNavigationItemFeatureBrowser;
			}
			else if (featureString.equals("catalogues") || featureString.equals("product")) {
				this.feature = VHNavigationItemFeature.VHNavigationItemFeatureCatalogue;
				// skip the pool segment
				st.nextToken();
			}
			
			// Example: "product/pool/g1/p1" gives group g1 and product p1. "catalogues/pool/g1/p2"
			// gives group g1, cuts the target to "catalogues/pool", and the check below takes p2
			// as the product.
			if (st.countTokens() > 0) {
				this.groupIdentifier = st.nextToken();
				if (featureString.equals("catalogues")) {
					// The target keeps only the path before the group, e.g. "catalogues/pool/g1"
					// becomes "catalogues/pool"; the group is matched as a whole segment.
					String seperated[] = targetURI.split("/" + Pattern.quote(this.groupIdentifier) + "(?=/|$)");
					targetURI = seperated[0];
					VHService.log("groupIdentifier=" + this.groupIdentifier + " *********** targetURI:" + targetURI);
					VHService.log("separated:" + seperated[0]);
				}
				else if (featureString.equals("product") && st.countTokens() > 0) {
					this.productIdentifier = st.nextToken();
					VHService.log("groupIdentifier=" + this.groupIdentifier + " productIdentifier=" + this.productIdentifier);
				}
				else {
					if (this.groupIdentifier != null) {
						String seperated[] = targetURI.split("/" + Pattern.quote(this.groupIdentifier) + "(?=/|$)");
						targetURI = seperated[0];
					}
				}
			}
			
			// Takes a segment still left after the group, e.g. "maps/g1/x" gives productIdentifier
			// x; product targets have already used theirs.
			if (st.countTokens() > 0) {
				this.productIdentifier = st.nextToken();
			}
			// rootUrlPath is joined directly, so a leading "/" kept in targetURI ends up in the
			// result.
			this.targetUri = VHService.getInstance().rootUrlPath + targetURI;
			VHService.log("this.targetUri=" + this.targetUri);
		}
	}

	/**
	 * Copies id, images, uri and content, and when uri is set it needs at least five "/"-separated
	 * parts. For example "a/b/c/g1/p1" gives group g1, product p1 and target rootUrlPath +
	 * "a/b/c". A null uri leaves feature, group, product and target unchanged.
	 */
	public void updateWithCatalogueProduct(VHCatalogueProduct catalogueProduct) {
		this.id = catalogueProduct.id;
		this.images = catalogueProduct.images;
		this.uri = catalogueProduct.uri;
		this.content = catalogueProduct.content;

		if (catalogueProduct.uri != null) {
			String[] uriComponents = catalogueProduct.uri.split("/");

			this.feature = VHNavigationItemFeature.VHNavigationItemFeatureCatalogue;
			this.groupIdentifier = uriComponents[3];
			this.productIdentifier = uriComponents[4];
			this.targetUri = VHService.getInstance().rootUrlPath + uriComponents[0] +"/"+ uriComponents[1] +"/"+ uriComponents[2];
		}
	}
}
