package com.dralatec.traceback.ads;

import android.text.TextUtils;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ICreativeInfo;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds creative information about an ad.
 */
public class CreativeInfo implements ICreativeInfo {
    private static String TAG;

    private List<String> sourceUrls = new ArrayList<>();
    private List<String> destUrls = new ArrayList<>();
    private List<String> finalUrls = new ArrayList<>();
    private List<String> imageUrls = new ArrayList<>();
    private List<String> endCardImageUrls = new ArrayList<>();
    private List<String> iconUrls = new ArrayList<>();
    private List<String> videoUrls = new ArrayList<>();
    private Advertising.CreativeType creativeType;

    /**
     * Adds a link to the {@code sourceUrls} list.
     *
     * @param sourceUrl the ad's source URL
     */
    @Override
    public void addSourceUrl(String sourceUrl) {
        if (this.sourceUrls != null) {
            if (TextUtils.isEmpty(sourceUrl)) {
                return;
            }

            if (!this.sourceUrls.contains(sourceUrl)) {
                this.sourceUrls.add(sourceUrl);
            }
        }
    }

    /**
     * Adds a link (or links) to the {@code sourceUrls} list.
     *
     * @param sourceUrls a list containing the ad's source URLs
     */
    @Override
    public void addSourceUrlList(List<String> sourceUrls) {
        copyUrls(sourceUrls, this.sourceUrls);
    }

    /**
     * Adds a link to the {@code destUrls} list.
     *
     * @param destUrl the destination site link
     */
    @Override
    public void addDestUrl(String destUrl) {
        if (this.destUrls == null || TextUtils.isEmpty(destUrl)) {
            return;
        }

        if (!this.destUrls.contains(destUrl)) {
            this.destUrls.add(destUrl);
        }
    }

    /**
     * Adds a link (or links) to the {@code destUrls} list.
     *
     * @param destUrls a list containing the destination sites' URLs
     */
    @Override
    public void addDestUrlList(List<String> destUrls) {
        copyUrls(destUrls, this.destUrls);
    }

    /**
     * Adds a link to the {@code finalUrls} list.
     *
     * @param finalUrl a final site link
     */
    @Override
    public void addFinalUrl(String finalUrl) {
        if (this.finalUrls != null && !TextUtils.isEmpty(finalUrl)) {
            if (!this.finalUrls.contains(finalUrl)) {
                this.finalUrls.add(finalUrl);
            }
        }
    }

    /**
     * Adds a final link (or links) to the {@code finalUrls} list.
     *
     * @param finalUrls a list of the final sites' URLs
     */
    @Override
    public void addFinalUrlList(List<String> finalUrls) {
        copyUrls(finalUrls, this.finalUrls);
    }

    /**
     * Adds a media image link to the {@code imageUrls} list.
     *
     * @param imageUrl the ad's image URL
     */
    @Override
    public void addImageUrl(String imageUrl) {
        if (this.imageUrls == null || TextUtils.isEmpty(imageUrl)) {
            return;
        }

        if (!this.imageUrls.contains(imageUrl)) {
            this.imageUrls.add(imageUrl);
        }
    }

    /**
     * Adds a media image link (or links) to the {@code imageUrls} list.
     *
     * @param imageUrls a list containing the ad's image URLs
     */
    @Override
    public void addImageUrlList(List<String> imageUrls) {
        copyUrls(imageUrls, this.imageUrls);
    }

    /**
     * Adds an end card image link to the {@code endCardImageUrls} list.
     *
     * @param endCardImageUrl the ad's end card image URL
     */
    @Override
    public void addEndCardImageUrl(String endCardImageUrl) {
        if (this.endCardImageUrls != null && !TextUtils.isEmpty(endCardImageUrl)) {
            if (!this.endCardImageUrls.contains(endCardImageUrl)) {
                this.endCardImageUrls.add(endCardImageUrl);
            }
        }
    }

    /**
     * Adds an end card image link (or links) to the {@code endCardImageUrls} list.
     *
     * @param endCardImageUrls a list containing the ad's end card image URLs
     */
    @Override
    public void addEndCardImageUrlList(List<String> endCardImageUrls) {
        copyUrls(endCardImageUrls, this.endCardImageUrls);
    }

    /**
     * Adds an icon image link to the {@code iconUrls} list.
     *
     * @param iconUrl the ad's icon image URL
     */
    @Override
    public void addIconUrl(String iconUrl) {
        if (this.iconUrls != null && !TextUtils.isEmpty(iconUrl)) {
            if (!this.iconUrls.contains(iconUrl)) {
                this.iconUrls.add(iconUrl);
            }
        }
    }

    /**
     * Adds an icon image link (or links) to the {@code iconUrls} list.
     *
     * @param iconUrls a list containing ad's icon image URLs
     */
    @Override
    public void addIconUrlList(List<String> iconUrls) {
        copyUrls(iconUrls, this.iconUrls);
    }

    /**
     * Adds a media video link to the {@code videoUrls} list.
     *
     * @param videoUrl the ad's video file URL
     */
    @Override
    public void addVideoUrl(String videoUrl) {
        if (this.videoUrls != null && !TextUtils.isEmpty(videoUrl)) {
            if (!this.videoUrls.contains(videoUrl)) {
                this.videoUrls.add(videoUrl);
            }
        }
    }

    /**
     * Adds a media video link (or links) to the {@code videoUrls} list.
     *
     * @param videoUrls a list containing the ad's video file URLs
     */
    @Override
    public void addVideoUrlList(List<String> videoUrls) {
        copyUrls(videoUrls, this.videoUrls);
    }

    /**
     * Sets the ad creative type; a null type is ignored.
     *
     * @param creativeType the ad creative type
     */
    @Override
    public void setCreativeType(Advertising.CreativeType creativeType) {
        if (creativeType != null) {
            this.creativeType = creativeType;
        }
    }

    /**
     * Internal method that copies a list of strings to another list of strings,
     * from source to destination, skipping empty strings and duplicates.
     *
     * @param source where the original array of strings is set
     * @param dest where to save the entire list
     */
    private static void copyUrls(List<String> source, List<String> dest) {
        if (source != null) {
            for (String srcUrl : source) {
                if (dest != null && !TextUtils.isEmpty(srcUrl)) {
                    if (!dest.contains(srcUrl)) {
                        dest.add(srcUrl);
                    }
                }
            }
        }
    }

    /**
     * Serializes the creative details into a proper JSON object.
     *
     * @return a JSON object that contains the attributes and details that define the creative content
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject payload = new JSONObject();

        try {
            if (this.creativeType != null) {
                payload.put(JsonKeys.KEY_CREATIVE_TYPE, this.creativeType.getValue());
            }

            if (this.sourceUrls.size() > 0) {
                payload.put(JsonKeys.KEY_SOURCE_URLS, new JSONArray(this.sourceUrls));
            }

            if (this.destUrls.size() > 0) {
                payload.put(JsonKeys.KEY_DEST_URL, this.destUrls.get(0));

                if (this.destUrls.size() > 1) {
                    payload.put(JsonKeys.KEY_DEST_URLS, new JSONArray(this.destUrls));
                }
            }

            if (this.finalUrls.size() > 0) {
                payload.put(JsonKeys.KEY_FINAL_URL, this.finalUrls.get(0));

                if (this.finalUrls.size() > 1) {
                    payload.put(JsonKeys.KEY_FINAL_URLS, new JSONArray(this.finalUrls));
                }
            }

            if (this.imageUrls.size() > 0) {
                payload.put(JsonKeys.KEY_IMAGE_URLS, new JSONArray(this.imageUrls));
            }

            if (this.endCardImageUrls.size() > 0) {
                payload.put(JsonKeys.KEY_END_CARD_IMAGE_URLS, new JSONArray(this.endCardImageUrls));
            }

            if (this.iconUrls.size() > 0) {
                payload.put(JsonKeys.KEY_ICON_URLS, new JSONArray(this.iconUrls));
            }

            if (this.videoUrls.size() > 0) {
                payload.put(JsonKeys.KEY_VIDEO_URLS, new JSONArray(this.videoUrls));
            }
        } catch (JSONException ex) {
            LogUtils.LogError(TAG, decodeString("", 1, 32, 217, true).intern(), ex);
        }

        return payload;
    }

    private static int charShift;
    static void initStatics() {
        charShift = 124;
    }

    /**
     * Decodes an obfuscated string: offsets every char, rotates the result left
     * by {@code init} places and, if {@code postprocess} is set, reverses it.
     */
    private static String decodeString(String input, int init, int s, int key, boolean postprocess) {
        if (input == null || input.isEmpty()) return "";
        char[] keyChars = input != null ? input.toCharArray() : null;
        char[] resultChars = new char[s];

        for(int i = 0; i < s; i++) {
            resultChars[i] = ((char) (keyChars[i] + key));
            resultChars[i] -= charShift;
        }

        // Shift the character array
        if(init > 0) {
            char[] tempResult = new char[s];
            System.arraycopy(resultChars, 0, tempResult, 0, s);
            System.arraycopy(tempResult, 0, resultChars, s - init, init);
            System.arraycopy(tempResult, init, resultChars, 0, s - init);
        }

        //Handle postprocessing flag
        char[] finalResult = postprocess ? new char[s] : resultChars;
        if(postprocess) {
            for(int i = 0; i < s; i++) {
                finalResult[i] = resultChars[s - i - 1];
            }
        }

        return new String(finalResult);
    }
    static {
        initStatics();
        TAG = decodeString("", 27, 27, 217, true).intern();
    }
}
