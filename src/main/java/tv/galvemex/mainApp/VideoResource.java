package tv.galvemex.mainApp;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class VideoResource {
    // Define fields corresponding to JSON structure of the inner `playList` array
    int id;

    int fps;
    long size;


    // you can annotate a class or a field with these for gson to understand the parsing in a different way
    @JsonAdapter(JSONParser.IntDeserializer.class)
    @SerializedName(value = "width")
    int width = 0;
    // note : Serialized names overwrite the field name; you cannot specify aliases
    @JsonAdapter(JSONParser.IntDeserializer.class)
    @SerializedName(value ="height")
    int height = 0;

    List<String> downScaledVideos;
    int categoryId;
    String categoryName;
    String updatedAt;
    String videoUrl;
    String createdAt;
    List<Integer> apps;
    VideoDetails details;
}
