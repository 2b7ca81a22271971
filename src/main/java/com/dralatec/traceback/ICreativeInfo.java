/*
 * Collects the URLs of one ad creative by role (source, destination, final, image, end card image,
 * icon and video), either one at a time or as lists. It also holds the creative type and renders
 * all of it as a JSONObject.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

import java.util.List;

/**
 * The URLs and creative type of an ad's creative.
 */
public interface ICreativeInfo {
    void addSourceUrl(String sourceUrl);

    void addSourceUrlList(List<String> sourceUrls);

    void addDestUrl(String destUrl);

    void addDestUrlList(List<String> destUrls);

    void addFinalUrl(String finalUrl);

    void addFinalUrlList(List<String> finalUrls);

    void addImageUrl(String imageUrl);

    void addImageUrlList(List<String> imageUrls);

    void addEndCardImageUrl(String endCardImageUrl);

    void addEndCardImageUrlList(List<String> endCardImageUrls);

    void addIconUrl(String iconUrl);

    void addIconUrlList(List<String> iconUrls);

    void addVideoUrl(String videoUrl);

    void addVideoUrlList(List<String> videoUrls);

    void setCreativeType(Advertising.CreativeType creativeType);

    JSONObject toJSONObject();
}
