/*
 * Holds a video's descriptive metadata. VideoDetailsWrap copies name, description, length, mpaa
 * and iabCat from it into RequiredVideoMeta.
 */
package tv.galvemex.mainApp;

import java.util.List;

class VideoDetails {
    String name;
    String description;
    int length;
    String mpaa;
    String type;

    String iabCat;
    String thumbnailUrl;
    String genre;
    String releaseDate;


    boolean descriptionTrimmed;
    int thumbnailHeight;
    int thumbnailWidth;

    private  List<Object> blockedCountries;
    private List<Object> blockedPlayers;
    private List<String> directors;



    private String language;
    private String expireDate;

    HighestImageRes highestImageRes;
    private List<String> actors;

    /**
     * ParentCategory uses the same nested type for its image resolution data.
     */
    static class HighestImageRes {
        String maxRes;
        boolean originalsFolder;
    }
}
