package tv.galvemex.mainApp;

/**
 * What the web app sends when a carousel item is pressed, read by Gson in
 * {@link JSONParser#convertJsonToVideoDetails(String)}.
 */
class CarouselClickJson {
    VideoResource resource;
    int appId;
    ParentCategory parentCategory;
    int indexInParentCategory;
    String vast;
}
