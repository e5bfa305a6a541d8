package tv.galvemex.mainApp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Parse JSON using Gson, return null if it fails. You can then try to manually retrieve values using tryParseDynamic.<br>
 * You can also use getNestedProperty that relies on tryParseDynamic. <br>
 * Note: Use gson to parse dedicated classes. It's faster and simpler.
 */
public class JSONParser{

    /**
     * Shared instance so every parse and stringify uses the same int handling; Gson instances can
     * be reused across threads.
     */
    private static final Gson gson;

    static {
        // Registered for both int and Integer so primitive fields and boxed fields alike accept
        // decimal input such as 3.0.
        gson = new GsonBuilder().registerTypeAdapter(int.class, new IntDeserializer()).registerTypeAdapter(Integer.class, new IntDeserializer()).create();
    }


    /**
     * Parse using Gson. Will return null if something goes wrong, default values of fields that can't be parsed = null<br>
     * @param json the json string
     * @param clazz call <br> ClassName.class
     * @return Parsed json in type of clazz, or null if it couldn't be parsed
     */
    public static <T> T parse(String json, Class<T> clazz) throws JsonSyntaxException {
        // Only JsonSyntaxException is caught here, so other runtime failures from Gson still reach
        // the caller despite the null-on-failure contract.
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            Logger.getAnonymousLogger().warning("GSON failed to parse json using dedicated class");
            return null;
        }
    }

    /**
     * Parse but without relying on a dedicated class, make sure to properly catch exceptions that could happen using this method<br>
     * Returned object is basicly a tree structure you can walk to retrieve values.
     * @param json the json string
     * @return Parsed json in type of JsonObject, or null if it couldn't be parsed
     */
    public static JsonObject tryParseDynamic(String json) {
        // Any exception, including a null json, ends in a logged warning and a null result rather
        // than a throw.
        try {
            final JsonElement root = JsonParser.parseString(json);
            // Arrays and primitives at the top level are logged and rejected, so callers can
            // assume an object or null.
            if (root.isJsonObject()) {
                return root.getAsJsonObject();
            }
            Logger.getAnonymousLogger().warning("Received JSON is not an object: " + root.toString());
        } catch (Exception e) {
            Logger.getAnonymousLogger().warning("Failed to parse JSON: " + e.getMessage());
            return null;
        }
        return null;
    }


    /**
     * Retrieves a nested property from a JSON string, returns null if something isnt found (ie typed wrong property name)
     * @param json the json string
     * @param properties typed array of values by order of nesting you want to retrieve, ex: {"root", "nested", "value"}
     * @return property you are looking for or null if not found or not a primitive type valeu
     */
    public static String getNestedProperty(String json, String[] properties) {
        // A null result from tryParseDynamic makes the loop return null at its first property.
        JsonElement current = tryParseDynamic(json);
        for (String property : properties) {
            // A JSON null value comes back as JsonNull, not Java null; the check below turns it
            // into null.
            if (current == null) return null;
            if (current.isJsonObject()) {
                JsonObject jsonObject = current.getAsJsonObject();
                if (jsonObject.has(property)) {
                    current = jsonObject.get(property);
                } else {
                    return null;
                }
            } else {
                // Reached when an intermediate value is a primitive or array, for example asking
                // for "a","b" when "a" is 5.
                return null;
            }
        }
        // A JSON null, an object or an array at the end of the path, or the whole object when the
        // properties array is empty, gives null.
        return current != null && current.isJsonPrimitive() ? current.getAsString() : null;
    }

    /**
     * Falls back to truncating a decimal: "7.9" gives 7 and "-2.5" gives -2. Non-numeric text
     * throws from getAsDouble.
     */
    static class IntDeserializer implements JsonDeserializer<Integer> {
        @Override
        public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                return json.getAsInt();
            } catch (NumberFormatException e) {
                // The cast saturates, so values beyond the int range become Integer.MAX_VALUE or
                // MIN_VALUE.
                return (int) json.getAsDouble();
            }
        }
    }


    public static String stringify(Object object) {
        return gson.toJson(object);
    }

    /**
     * Converts a JSON string into a {@link VideoDetailsWrap} object, with a manual extraction fallback when the JSON can't be parsed into a dedicated class
     * @param json JSON string
     * @return VideoDetailsWrap object
     */
    static VideoDetailsWrap convertJsonToVideoDetails(String json) {
        VideoDetailsWrap out = new VideoDetailsWrap();
        // Debug printing is switched on only for this conversion and back off before returning.
        TimerUtils.setActiveDebugPrint(true);
        // A null label starts a measurement; the next call with a label reports the time since
        // that start.
        TimerUtils.measureTime(null);
        CarouselClickJson carouselClickJson = JSONParser.parse(json, CarouselClickJson.class);//TODO check json structure integrity
        TimerUtils.measureTime("JSONParser.parse(json, CarouselClickJson.class)");
        TimerUtils.measureTime(null);

        // A null result means the structured parse failed, and Gson leaves missing objects null;
        // either way the slower field-by-field extraction fills out instead.
        if (carouselClickJson == null || carouselClickJson.resource == null
                || carouselClickJson.resource.details == null || carouselClickJson.parentCategory == null) {
            extractJsonManually(json, out);
        } else {
            initVideoDetailsUsingCarouselJson(out, carouselClickJson);
        }
        TimerUtils.measureTime("applying videoDetails");
        TimerUtils.setActiveDebugPrint(false);
        return out;
    }

    private static void initVideoDetailsUsingCarouselJson(VideoDetailsWrap out, CarouselClickJson carouselClickJson) {
        // Reached only when resource, its details and parentCategory were all in the JSON.
        out.video = carouselClickJson.resource;
        out.videoUrl = out.video.videoUrl;
        out.title = out.video.details.name;
        out.appId = carouselClickJson.appId;
        out.playlist = carouselClickJson.parentCategory.contentResourceIds;
        out.currentIndexToPlay = carouselClickJson.indexInParentCategory;

        out.vast = carouselClickJson.vast;
        out.mpaa = carouselClickJson.parentCategory.mpaa;
        out.iab = carouselClickJson.parentCategory.iabCat;
        out.categoryName = carouselClickJson.parentCategory.name;
        out.categoryId = String.valueOf(carouselClickJson.parentCategory.id);
        out.coppa = carouselClickJson.parentCategory.coppa;
        out.categoryResourceMap = carouselClickJson.parentCategory.contentResourceIdsToCategory;
    }

    /**
     * Manually extracts the needed values from the JSON
     * @param json the json string
     * @param out object receiving the extracted values
     */
    private static void extractJsonManually(String json, VideoDetailsWrap out) {
        // The JSON is reparsed once here and once more for each getNestedProperty call below.
        JsonObject root = tryParseDynamic(json);
        out.videoUrl = JSONParser.getNestedProperty(json, new String[]{"resource", "videoUrl"});
        out.title = JSONParser.getNestedProperty(json, new String[]{"resource", "details", "name"});
        String appIdStr = JSONParser.getNestedProperty(json, new String[]{"appId"});
        // A missing or empty appId becomes -1, which callers treat as "no app id". A non-numeric
        // value still throws NumberFormatException.
        out.appId = Integer.parseInt((appIdStr==null||appIdStr.isEmpty()) ? "-1" : appIdStr);
        out.vast = JSONParser.getNestedProperty(json, new String[]{"vast"});
        out.iab = JSONParser.getNestedProperty(json, new String[]{"parentCategory", "iabCat"});
        out.mpaa = JSONParser.getNestedProperty(json, new String[]{"parentCategory", "mpaa"});
        // The category id stays as text, for example "12" or, when the value was 12.0, "12.0".
        out.categoryId = JSONParser.getNestedProperty(json, new String[]{"parentCategory", "id"});
        out.categoryName = JSONParser.getNestedProperty(json, new String[]{"parentCategory", "name"});
        String indexToGet = JSONParser.getNestedProperty(json, new String[]{"indexInParentCategory"});
        try {
            // A missing index gives a null here, which parseInt rejects, so playback starts at
            // index 0.
            out.currentIndexToPlay = Integer.parseInt(indexToGet);
        } catch (Exception  ignored){
            out.currentIndexToPlay = 0;
        }

        // The scalar fields above are filled even when root is null; only the playlist needs the
        // tree.
        if (root == null) return;
        JsonArray jsonArray = null;

        JsonObject parentCategory;
        if (root.has("parentCategory")) {
            // getAsJsonObject throws IllegalStateException if parentCategory is not an object.
            parentCategory = root.get("parentCategory").getAsJsonObject();
            if (parentCategory.has("contentResourceIds")) {
                jsonArray = parentCategory.get("contentResourceIds").getAsJsonArray();
            }
        }
        if (jsonArray != null) {
            out.playlist = new ArrayList<>();
            jsonArray.forEach(jsonElement -> {
                try {
                    // Each entry is parsed on its own, so a malformed entry becomes null or is
                    // skipped without dropping the rest.
                    VideoResource videoResource = JSONParser.parse(jsonElement.toString(), VideoResource.class);
                    out.playlist.add(videoResource);
                } catch (Exception e) {
                    Logger.getAnonymousLogger().warning("failed to add " + jsonElement.getAsString() + " to playlist");
                }
            });
        }
    }
}
