/*
 * Data holder mirroring a parent category JSON object: its ID, names, timestamps, ratings,
 * thumbnail data, contained videos, and a map from video ID strings to CategoryResource entries.
 */
package tv.galvemex.mainApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.galvemex.mainApp.JsAppInfo.CategoryResource;
import tv.galvemex.mainApp.VideoDetails.HighestImageRes;

class ParentCategory {
    // Define fields corresponding to JSON structure
    int id;
    String name;
    String type;
    int createdBy;

    ArrayList<VideoResource> contentResourceIds;
    String createdAt;
    String updatedAt;
    int coppa;
    List<Integer> apps;
    HighestImageRes highestImageRes;
    String thumbnailUrl;
    String liveThumbnailUrl;
    String iabCat;
    String mpaa;
    HashMap<String, CategoryResource> contentResourceIdsToCategory;
    int thumbnailHeight;
    int thumbnailWidth;
}
