/*
 * Groups a video request with its playlist and category data, and turns the playlist into
 * RequiredVideoMeta entries for the player.
 */
package tv.galvemex.mainApp;

import java.util.ArrayList;
import java.util.HashMap;

import tv.galvemex.exoplayer.RequiredVideoMeta;
import tv.galvemex.mainApp.JsAppInfo.CategoryResource;

class VideoDetailsWrap {
    int appId;
    String vast;
    int coppa;
    String iab;
    String videoUrl;
    String mpaa;
    String title;
    VideoResource video = null;
    ArrayList<VideoResource> playlist;
    String categoryId;
    HashMap<String, CategoryResource> categoryResourceMap;
    String  categoryName;
    int currentIndexToPlay = 0;
    int videoLength = 0;

    /**
     * Returns an empty list when playlist is null. For each video, the category name and ID come
     * from the JsAppInfo lookups when those are non-empty; otherwise they come from the
     * categoryResourceMap entry or a new CategoryResource.
     */
    public ArrayList<RequiredVideoMeta> makeRequiredMediaPlaylist() {
        if(playlist==null) return new ArrayList<>();
        ArrayList<RequiredVideoMeta> requiredVideoMetaArrayList = new ArrayList<>();
        for (VideoResource video : playlist) {
            CategoryResource category;
            try{
                // A null map throws here, and the catch falls back to an empty CategoryResource.
                category = categoryResourceMap.getOrDefault(String.valueOf(video.id), new CategoryResource());
            }catch (Exception ignored) {
                category = new CategoryResource();
            }
        String jsCategoryId =null;
        String jsCategoryName =null;
          JsAppInfo jsAppInfo = JsAppInfo.getInstance();
          if(jsAppInfo!=null) {
              jsCategoryName = jsAppInfo.getCategoryNameByVideoId(String.valueOf(video.id));
              jsCategoryId = jsAppInfo.getCategoryIdByVideoId(String.valueOf(video.id));
          }
          if(jsCategoryName == null||jsCategoryName.isEmpty()) jsCategoryName = category.categoryName;
          // The fallback turns the numeric ID into text, for example 7 becomes "7", and it is
          // parsed back to a number further down.
          if(jsCategoryId == null||jsCategoryId.isEmpty()) jsCategoryId = String.valueOf(category.categoryId);

            // video.details must be non-null, since its fields are read right away.
            RequiredVideoMeta videoMeta = new RequiredVideoMeta(video.videoUrl, video.details.name, video.id);
            videoMeta.setVideoDescription(video.details.description);
            videoMeta.setMpaa(video.details.mpaa);
            videoMeta.setIabCat(video.details.iabCat);
            videoMeta.setVideoLength(video.details.length);
            // A non-numeric category ID from JsAppInfo throws NumberFormatException, which stops
            // the whole list from being built.
            videoMeta.setCategoryId(Integer.parseInt(jsCategoryId));
            videoMeta.setCategoryName(jsCategoryName);
            requiredVideoMetaArrayList.add(videoMeta);
        }
        return requiredVideoMetaArrayList;
    }
}
