/*
 * Base model extended by the catalogue, group, option, item, product and currency classes. It
 * reads an id, multilingual contents, an image list and a URI from JSON, and answers URL lookups
 * by image type. The images are ordered by type once, at read time, and every lookup walks that
 * ordered list from the end. mediaUrls combines those lookups into one ordered list: video, menu,
 * map and content image URLs, then the gallery URLs.
 */
package com.mitavex.vhmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class VHGenericContent implements VHDeserializable {

    public ArrayList<VHImage> images;
    public VHMultilingualContent content;
    public String id;
    public String uri;

    // Constructor
    public VHGenericContent() {

    }

    // Methods
    @Override
    public void updateFromJSONObject(JSONObject json) {
        this.id = json.optString("Id");
        this.content = new VHMultilingualContent(json.optJSONArray("Contents"));
        // The image list is recreated on every update, so it never keeps entries from an earlier
        // call.
        this.images = new ArrayList<VHImage>();
        JSONArray imagesJSONArray = json.optJSONArray("Images");
        if (imagesJSONArray != null) {
            for (int i = 0; i < imagesJSONArray.length(); i++) {
                JSONObject item = imagesJSONArray.optJSONObject(i);
                VHImage image = new VHImage(item);
                this.images.add(image);
            }
        }
        // content images first, then gallery images, then the rest
        Collections.sort(this.images, new Comparator<VHImage>() {
            @Override
            public int compare(VHImage image1, VHImage image2) {
                // Tracing the comparator: content against gallery gives -1, gallery against
                // another type gives -1, another type against content gives 1, and equal types
                // give 0 through the final check. Two different types that are neither content nor
                // gallery also compare as 0, so they keep their input order, because
                // Collections.sort is stable.
                int sort = 1;
                if (image2.imageType != VHImageType.VHImageTypeContentImage) {
                    if (image1.imageType == VHImageType.VHImageTypeContentImage) sort = -1;
                    else if (image2.imageType != VHImageType.VHImageTypeContentImageGallery) {
                        if (image1.imageType == VHImageType.VHImageTypeContentImageGallery)
                            sort = -1;
                        else sort = 0;
                    }
                }
                if (image1.imageType == image2.imageType) sort = 0;

                return sort;
            }
        });
        this.uri = json.optString("URI");
    }

    public String getName() {
        String name = "";

        try {
            // Any exception, such as content still being null before an update, yields an empty
            // name; the other content getters have no such guard.
            name = content.getName();
        } catch (Exception e) {
        }
        return name;
    }

    public String getLongDescription() {
        return content.getLongDescription();
    }

    public String getShortDescription() {
        return content.getShortDescription();
    }


    private String urlForImageType(VHImageType imageType) {
        // The walk starts from the end, so when several images share a type the last one in sorted
        // order wins. A type with no image gives empty text.
        for (int i = this.images.size() - 1; i >= 0; i--) {
            VHImage image = this.images.get(i);
            if (image.imageType == imageType) {
                return image.imageURL;
            }
        }
        return "";
    }

    public String thumbnailUrl() {

        return urlForImageType(VHImageType.VHImageTypeThumbnail);
    }

    public String mapImageUrl() {
        return urlForImageType(VHImageType.VHImageTypeMap);
    }

    public String contentImageUrl() {
        return urlForImageType(VHImageType.VHImageTypeContentImage);
    }

    public String iconImageUrl() {
        return urlForImageType(VHImageType.VHImageTypeIcon);
    }

    public String videoUrl() {
        return urlForImageType(VHImageType.VHImageTypeContentVideo);
    }

    public String menuUrl() {
        return urlForImageType(VHImageType.VHImageTypeMenu);
    }

    public ArrayList<String> photoURLs() {
        ArrayList<String> photoURLs = new ArrayList<String>();

        // Walking backwards returns the gallery URLs in reverse of their sorted, and therefore
        // input, order.
        for (int i = this.images.size() - 1; i >= 0; i--) {
            VHImage image = this.images.get(i);
            if (image.imageType == VHImageType.VHImageTypeContentImageGallery) {
                photoURLs.add(image.imageURL);
            }
        }

        return photoURLs;
    }

    public ArrayList<String> mediaUrls (){

        ArrayList<String> mediaURLs = new ArrayList<String>();

        String tempMediaUrl;
        tempMediaUrl = videoUrl();
        // urlForImageType returns "" for an absent type, which is not added.
        if (tempMediaUrl != null && tempMediaUrl.length() > 0){
            mediaURLs.add(tempMediaUrl);
        }
        tempMediaUrl = menuUrl();
        if (tempMediaUrl != null && tempMediaUrl.length() > 0){
            mediaURLs.add(tempMediaUrl);
        }
        tempMediaUrl= mapImageUrl();
        if (tempMediaUrl != null && tempMediaUrl.length() > 0){
            mediaURLs.add(tempMediaUrl);
        }
        tempMediaUrl = contentImageUrl();
        if (tempMediaUrl != null && tempMediaUrl.length() > 0){
            mediaURLs.add(tempMediaUrl);
        }
        ArrayList<String> photoUrls = photoURLs();

        // Gallery photos always follow the single-type URLs; for example, with no menu and no
        // content image the result is video, then map, then the gallery photos.
        for (int i=0; i<photoUrls.size(); i++){
            String url = photoUrls.get(i);
            mediaURLs.add(url);
        }

        return mediaURLs;
    }
}
