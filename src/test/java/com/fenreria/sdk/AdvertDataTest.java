/*
 * Tests that GsonParser turns ad JSON into AdvertData whose ad object is chosen by styleid, and
 * that availability follows the chosen ad object. They also check that both Gson serialization and
 * Parcel round trips keep every field. Inputs come from a lenient template that fixes every field
 * except style, type and native assets, so output can be compared with input as whole JSON trees.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertDataTest {
    /**
     * Asset snippets in lenient JSON with unquoted keys and single quotes, which
     * JsonParser.parseString accepts; id 4 carries images and id 6 a video.
     */
    private static final String IMG = "{id:4,data:{images:[{url:'http://i/1',w:640,h:320}]}}";
    private static final String VIDEO = "{id:6,data:{url:'http://v/1.mp4',duration:15,cover:'http://i/c'}}";

    /**
     * Builds one complete ad around the given styleid, type and comma-separated asset list.
     */
    private static JsonObject json(String style, String type, String assets) {
        return JsonParser.parseString("{impid:'imp1',styleid:'" + style + "',type:'" + type + "',order_id:'o1',"
                + "sid:'s1',crid:'c1',click_id:'k1',source:'src',bill_type:'cpm',landing_page_version:7,extra:{a:1},"
                + "imptrackers:[{imp_min_rate:0.5,imp_min_time:2,imp_dup_time:3,urls:['http://t/i']}],"
                + "clicktrackers:['http://t/c'],config:{show_time:5},app_ext:{bundle:'b.app',app_name:'App',"
                + "icon:'http://i/ic'},entry_stat:{entry_play:'p'},admnative:{assets:[" + assets + "]}}").getAsJsonObject();
    }

    private static AdvertData parse(JsonElement json) {
        return new GsonParser<>(AdvertData.class).parse(json);
    }

    private static JsonObject ser(AdvertData ad) {
        return GsonParser.gson.toJsonTree(ad, AdvertData.class).getAsJsonObject();
    }

    private static <T> T parcel(AdvertData ad, Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        ad.writeToParcel(p, 0);
        // Rewinds to the start so the creator reads what writeToParcel just wrote.
        p.setDataPosition(0);
        T r = creator.createFromParcel(p);
        p.recycle();
        return r;
    }

    private static void assertFails(GsonParser<?> parser, JsonElement json) {
        try {
            parser.parse(json);
            fail();
        } catch (JsonParseException expected) {
        }
    }

    @Test
    public void parsesSspAdIntoItsStyleAdObjectAndSerializesBack() {
        // Style 1001 with assets id 4 for images, id 1 for the title, id 3 for the button and id
        // 21 for ad choices.
        JsonObject in = json("1001", "ssp", IMG + ",{id:1,data:{text:'T',color:'#fff'}},"
                + "{id:3,data:{text:'Go',color:'#000',stroke:'#111'}},{id:21,data:{text:'ad',img:'http://i/a',url:'http://a'}}");
        AdvertData ad = parse(in);
        // For type ssp the parser returns the ParcelableAdObject subclass.
        assertTrue(ad instanceof ParcelableAdObject);
        ImageAdObject o = (ImageAdObject) ad.getAdObject();
        assertEquals(640, o.getImages().getImages()[0].getWidth());
        assertEquals("T", o.getTitle().getText());
        assertEquals("#111", o.getButton().getStroke());
        assertEquals("http://a", o.getAdChoices().getUrl());
        assertTrue(ad.isAvailable());

        JsonObject out = ser(ad);
        // Assets round trip unchanged, and serialization adds a button object built from asset 3.
        // With admnative removed from both sides, the remaining fields must match exactly.
        JsonObject adm = out.remove("admnative").getAsJsonObject();
        assertEquals(in.remove("admnative").getAsJsonObject().get("assets"), adm.get("assets"));
        assertEquals("Go", adm.getAsJsonObject("button").get("text").getAsString());
        assertEquals(in, out);
    }

    @Test
    public void availabilityFollowsTheAdObjectsOwnCheck() {
        String img = "{url:'http://i/x'}";
        // Style 1002 maps to FlowImageAdObject and is available with three images.
        AdvertData three = parse(json("1002", "ssp", "{id:4,data:{images:[" + img + "," + img + "," + img + "]}}"));
        assertEquals(3, ((FlowImageAdObject) three.getAdObject()).getImages().getImages().length);
        assertTrue(three.isAvailable());
        AdvertData video = parse(json("1003", "ssp", VIDEO));
        assertEquals(15, ((FlowVideoAdObject) video.getAdObject()).getVideo().getDuration());
        assertTrue(video.isAvailable());

        // Unavailable cases: 1002 with a single image, 1001 with an empty image URL, 1001 with no
        // assets, and 1003 with a cover but no video URL.
        assertFalse(parse(json("1002", "ssp", IMG)).isAvailable());
        assertFalse(parse(json("1001", "ssp", "{id:4,data:{images:[{url:''}]}}")).isAvailable());
        assertFalse(parse(json("1001", "ssp", "")).isAvailable());
        assertFalse(parse(json("1003", "ssp", "{id:6,data:{cover:'http://i/c'}}")).isAvailable());
        // An unknown style parses without error but leaves no ad object, so the ad is unavailable.
        AdvertData unknown = parse(json("9999", "ssp", IMG));
        assertNull(unknown.getAdObject());
        assertFalse(unknown.isAvailable());
    }

    @Test
    public void parcelKeepsEveryFieldAndTheAdObject() {
        JsonObject in = json("1003", "ssp", VIDEO + ",{id:1,data:{text:'T'}}");
        AdvertData ad = parse(in);
        // Parceled through ParcelableAdObject.CREATOR, the ad keeps both its plain fields and its
        // ad object.
        ParcelableAdObject back = parcel(ad, ParcelableAdObject.CREATOR);
        assertEquals(ser(ad), ser(back));
        assertEquals("http://v/1.mp4", ((FlowVideoAdObject) back.getAdObject()).getVideo().getUrl());
        assertTrue(back.isAvailable());

        // A plain AdvertData from an unconfigured Gson gets its ad object set by hand. Its own
        // CREATOR then rebuilds exactly AdvertData, not the subclass.
        AdvertData plain = new Gson().fromJson(in, AdvertData.class);
        plain.setAdObject(ad.getAdObject());
        AdvertData plainBack = parcel(plain, AdvertData.CREATOR);
        assertEquals(AdvertData.class, plainBack.getClass());
        assertEquals(ser(ad), ser(plainBack));
    }

    @Test
    public void gsonParserRejectsUnknownTypeAndJsonWithoutObject() {
        GsonParser<AdvertData> parser = new GsonParser<>(AdvertData.class);
        // A type other than ssp, and a JSON null, both raise JsonParseException.
        assertFails(parser, json("1001", "rtb", IMG));
        assertFails(parser, JsonNull.INSTANCE);

        // Extra names form a path to the ad object: a missing step fails, and once data.ad exists
        // the ad parses normally.
        GsonParser<AdvertData> nested = new GsonParser<>(AdvertData.class, "data", "ad");
        JsonObject wrapped = JsonParser.parseString("{data:{}}").getAsJsonObject();
        assertFails(nested, wrapped);
        wrapped.getAsJsonObject("data").add("ad", json("1003", "ssp", VIDEO));
        assertTrue(nested.parse(wrapped).isAvailable());
    }
}
