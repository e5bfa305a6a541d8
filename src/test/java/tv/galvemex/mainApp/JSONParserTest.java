/*
 * Plain JUnit tests of JSONParser and VideoDetailsWrap. They cover typed parsing into
 * VideoResource and JsAppInfo, dynamic parsing that accepts objects only, nested property lookup,
 * the by-hand reading of carousel clicks, and building the RequiredVideoMeta playlist. Categories
 * for that playlist come either from a map on the wrap or from the JsAppInfo singleton. The
 * after-hook clears that singleton, because one test sets it and makeRequiredMediaPlaylist
 * consults it.
 */
package tv.galvemex.mainApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import tv.galvemex.exoplayer.RequiredVideoMeta;

public class JSONParserTest {

    @After
    public void forgetTheAppInfo() {
        // Clears the static set by the playlist test so it cannot change the category lookup of
        // other tests.
        JsAppInfo.instance = null;
    }

    @Test
    public void parseGivesNullForBadJson() {
        // Both a truncated document and one whose "apps" value does not fit VideoResource give
        // null.
        assertNull(JSONParser.parse("{\"id\":", VideoResource.class));
        assertNull(JSONParser.parse("{\"apps\":\"all\"}", VideoResource.class));
    }

    @Test
    public void tryParseDynamicAcceptsObjectsOnly() {
        // Only a JSON object is returned; an array, the literal null, null input and truncated
        // text all give null.
        assertEquals(1, JSONParser.tryParseDynamic("{\"a\":1}").get("a").getAsInt());
        assertNull(JSONParser.tryParseDynamic("[1,2]"));
        assertNull(JSONParser.tryParseDynamic("null"));
        assertNull(JSONParser.tryParseDynamic(null));
        assertNull(JSONParser.tryParseDynamic("{"));
    }

    @Test
    public void nestedPropertyIsNullWhenMissingOrBehindANonObject() {
        String json = "{\"a\":{\"b\":{\"c\":\"x\"}},\"n\":5}";
        // The path walks object keys; a missing key, a number in the middle, a non-object root, a
        // path ending on an object and a JSON null all give null.
        assertEquals("x", JSONParser.getNestedProperty(json, new String[]{"a", "b", "c"}));
        assertNull(JSONParser.getNestedProperty(json, new String[]{"a", "z"}));
        assertNull(JSONParser.getNestedProperty(json, new String[]{"n", "b"}));
        assertNull(JSONParser.getNestedProperty("[]", new String[]{"a"}));
        assertNull(JSONParser.getNestedProperty(json, new String[]{"a", "b"}));
        assertNull(JSONParser.getNestedProperty("{\"a\":null}", new String[]{"a"}));
    }

    @Test
    public void intsTruncateDecimals() {
        // Decimal values in int fields are cut toward zero: 7.9 gives 7 and -2.5 gives -2.
        VideoResource resource = JSONParser.parse("{\"id\":3.0,\"width\":7.9,\"height\":-2.5}", VideoResource.class);
        assertEquals(3, resource.id);
        assertEquals(7, resource.width);
        assertEquals(-2, resource.height);
    }

    @Test
    public void videoDetailsReadByHandDefaultTheMissingAppIdAndIndex() {
        // With "apps":"all" the click is read by hand: the missing appId becomes -1, the missing
        // index becomes 0, the category id keeps its text "12.0", and there is no playlist.
        VideoDetailsWrap details = JSONParser.convertJsonToVideoDetails(
                "{\"resource\":{\"videoUrl\":\"file:///v\",\"details\":{\"name\":\"V\"}},\"parentCategory\":{\"id\":12.0,\"apps\":\"all\"}}");
        assertEquals("file:///v", details.videoUrl);
        assertEquals("V", details.title);
        assertEquals(-1, details.appId);
        assertEquals(0, details.currentIndexToPlay);
        assertEquals("12.0", details.categoryId);
        assertNull(details.playlist);

        details = JSONParser.convertJsonToVideoDetails(
                "{\"resource\":{\"videoUrl\":\"file:///v\",\"details\":{\"name\":\"V\"}},\"appId\":4,\"parentCategory\":{\"id\":12.0}}");
        // Without the "apps" value the same category id comes out as "12".
        assertEquals(4, details.appId);
        assertEquals("12", details.categoryId);

        // a well-formed click without its category is read by hand too
        details = JSONParser.convertJsonToVideoDetails("{\"resource\":{\"videoUrl\":\"file:///v\",\"details\":{\"name\":\"V\"}},\"appId\":4}");
        assertEquals("file:///v", details.videoUrl);
        assertEquals(4, details.appId);
        assertNull(details.playlist);
    }

    /**
     * Two resources with ids 1 and 2 and the same length, MPAA and IAB, parsed through the typed
     * path.
     */
    private static VideoDetailsWrap twoVideos() {
        VideoDetailsWrap wrap = new VideoDetailsWrap();
        wrap.playlist = new ArrayList<>();
        for (int id = 1; id <= 2; id++) {
            wrap.playlist.add(JSONParser.parse("{\"id\":" + id + ",\"videoUrl\":\"file:///v" + id + "\",\"details\":"
                    + "{\"name\":\"V" + id + "\",\"length\":900,\"mpaa\":\"PG\",\"iabCat\":\"IAB2\",\"description\":\"d\"}}", VideoResource.class));
        }
        return wrap;
    }

    @Test
    public void playlistTakesTheCategoryFromTheMapOrTheAppInfo() {
        // A wrap with no playlist yields an empty list rather than null.
        assertTrue(new VideoDetailsWrap().makeRequiredMediaPlaylist().isEmpty());

        VideoDetailsWrap wrap = twoVideos();
        List<RequiredVideoMeta> withoutMap = wrap.makeRequiredMediaPlaylist();
        // With neither a map nor app info, the category id is 0 and the name null, while title,
        // length and IAB come from the resource.
        assertEquals(0, withoutMap.get(0).getCategoryId());
        assertNull(withoutMap.get(0).getCategoryName());
        assertEquals("V1", withoutMap.get(0).getVideoTitle());
        assertEquals(900, withoutMap.get(0).getVideoLength());
        assertEquals("IAB2", withoutMap.get(0).getIabCat());

        // The map is keyed by the content id as text, so only video 1 ("1") gets category 5 and
        // video 2 stays at 0.
        wrap.categoryResourceMap = JSONParser.parse("{\"contentIdToContentResource\":{\"1\":{\"categoryId\":5,\"categoryName\":\"Drama\"}}}",
                JsAppInfo.class).contentIdToContentResource;
        List<RequiredVideoMeta> withMap = wrap.makeRequiredMediaPlaylist();
        assertEquals(5, withMap.get(0).getCategoryId());
        assertEquals("Drama", withMap.get(0).getCategoryName());
        assertEquals(0, withMap.get(1).getCategoryId());

        // The wrap still holds the Drama map, yet video 1 gets 8 "News", so JsAppInfo.instance
        // takes precedence over the wrap's own map.
        JsAppInfo.instance = JSONParser.parse("{\"contentIdToContentResource\":{\"1\":{\"categoryId\":8,\"categoryName\":\"News\"}}}", JsAppInfo.class);
        List<RequiredVideoMeta> withAppInfo = wrap.makeRequiredMediaPlaylist();
        assertEquals(8, withAppInfo.get(0).getCategoryId());
        assertEquals("News", withAppInfo.get(0).getCategoryName());
        assertEquals(0, withAppInfo.get(1).getCategoryId());
    }
}
