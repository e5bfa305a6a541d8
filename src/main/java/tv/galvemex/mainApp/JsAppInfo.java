package tv.galvemex.mainApp;

import java.util.HashMap;

/**
 * <pre>
 * We could support the following APP level macros:
 * {coppa=0, iabCat=IAB3, mpaa=G, ppid=xxx, dnt=1}
 *
 * Java native class to define/retrieve some app level metadata<br>
 * </pre>
 */
public class JsAppInfo {
    /**
     * Never assigned in this class; getInstance returns null until something sets it.
     */
    protected static JsAppInfo instance;

    /**
     * Keys are video ids as strings; filled by Gson from the JS app info.
     */
    HashMap<String, CategoryResource> contentIdToContentResource;

    class AppLevelMacros {
        String coppa;
        String iabCat;
        String mpaa;
        String ppid;
        /**
         * Kept as text, so callers compare it with "1" rather than a number.
         */
        String dnt;//if dnt == 1 ==> no ad call for this app
    }

    /**
     * Container Java-JavaScript level macro
     */
    AppLevelMacros appLevelMacros;

    /**
     * Static, so ParentCategory and VideoDetailsWrap use and create it too.
     */
    static class CategoryResource {
        int categoryId;
        String categoryName;
    }


    public static JsAppInfo getInstance(){
        return instance;
    }

    /**
     * Return the category id associated to videoId<br>
     *
     * @param videoId id of the video
     * @return category ID associated to videoId or "" if none
     */
    public String getCategoryIdByVideoId(String videoId) {
        if (videoId == null) return "";
        // Throws NullPointerException if the JSON had no contentIdToContentResource map.
        CategoryResource categoryResource = contentIdToContentResource.get(videoId);
        return (categoryResource != null) ? String.valueOf(categoryResource.categoryId) : "";
    }

    /**
     * Return application level Coppa metadata as String
     *
     * @return coppa or null
     */
    public String getCoppa() {
        // This and the other macro getters throw NullPointerException when appLevelMacros was
        // absent from the JSON.
        return appLevelMacros.coppa;
    }

    /**
     * Return the category name associated to videoId<br>
     *
     * @param videoId id of the video
     * @return category name associated to videoId or "" if none
     */
    public String getCategoryNameByVideoId(String videoId) {
        if (videoId == null) return "";
        CategoryResource categoryResource = contentIdToContentResource.get(videoId);
        return (categoryResource != null) ? categoryResource.categoryName : "";
    }

    /**
     * Return application level Iab category metadata as String
     *
     * @return iabCategory or null
     */
    public String getIabCat() {
        return appLevelMacros.iabCat;
    }

    /**
     * Return application level mpaa ratings metadata as String
     *
     * @return mpaaRatings or null
     */
    public String getMpaa() {
        return appLevelMacros.mpaa;
    }

    /**
     * Return application level dnt = 1 if no add can be requested ever
     *
     * @return dnt or null
     */
    public String getDnt() {
        return appLevelMacros.dnt;
    }

    /**
     * Return application level ppid metadata as String
     *
     * @return ppid or null
     */
    public String getPpid() {
        return appLevelMacros.ppid;
    }


}
