/*
 * Unit tests that pin the model's parsing, labelling and ordering rules. MultiLangData, Point,
 * Organisation and BoxObject are built from literal JSON, round-tripped where they offer toJson,
 * and checked for the fall-backs applied to empty, missing or malformed fields. Floor, Point and
 * the search-term matcher are checked for labels, sort order and matching. VBDetectorSettings is
 * checked for its recent-language list, and VisorBoxCommand and VisorBoxResponse for chunking,
 * JSON round trips and byte classification. The settings test works on the shared singleton, and
 * the command test passes the inherited app to returnCodeToString.
 */
package com.renvera.visorbox.app.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvera.visorbox.detector.android.point.BoxObject;
import com.renvera.visorbox.detector.android.point.Floor;
import com.renvera.visorbox.detector.android.point.Organisation;
import com.renvera.visorbox.detector.android.point.Point;
import com.renvera.visorbox.detector.android.point.multi_lang.MultiLangData;
import com.renvera.visorbox.detector.android.point.multi_lang.objects.Link;
import com.renvera.visorbox.detector.android.ui.adapter.BaseExpandableListAdapterWithGroupView;
import com.renvera.visorbox.detector.android.util.VBDetectorSettings;
import com.renvera.visorbox.detector.android.visorbox.bt.VisorBoxCommand;
import com.renvera.visorbox.detector.android.visorbox.bt.VisorBoxResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The rules the jobs rest on: parsing and its fall-backs, labels, orders, commands. */
public class ModelRulesTest extends AppTest {

    /**
     * Parses one JSON literal; a malformed literal throws JSONException, which fails the calling
     * test because every test declares throws Exception.
     */
    private static JSONObject json(String text) throws JSONException {
        return new JSONObject(text);
    }

    @Test
    public void multiLangDataParsing() throws Exception {
        // The input mixes a plain label (en), an empty label (de) and a link object (fr), so one
        // object exercises all three value forms.
        MultiLangData data = new MultiLangData(json("{\"en\": \"Hall\", \"de\": \"\", \"fr\": {\"label\": \"Site\", \"type\": \"web\", \"url\": \"https://x.example\"}}"));
        // The empty de label is left out of the language list entirely, while en and fr keep their
        // order.
        assertEquals(Arrays.asList(new Locale("en"), new Locale("fr")), data.getLanguageList());
        assertEquals("Hall", data.getObjectLabelFor(new Locale("en")));
        assertNull(data.getObjectLabelFor(new Locale("de")));
        Link link = (Link) data.getObjectFor(new Locale("fr"));
        // The lower-case "web" type still maps to Link.Type.WEBSITE.
        assertEquals(Link.Type.WEBSITE, link.getType());
        // Equality after toJson and re-parsing shows that the serialised form carries every parsed
        // language.
        assertEquals(data, new MultiLangData(data.toJson()));
        // Each input lacks a usable language: no key at all, only an empty label, or a link
        // without a url. fail(invalid) names the input that was wrongly accepted.
        for (String invalid : new String[]{"{}", "{\"en\": \"\"}", "{\"en\": {\"label\": \"no url\", \"type\": \"Web\"}}"}) {
            try {
                new MultiLangData(json(invalid));
                fail(invalid);
            } catch (JSONException expected) {
                // no usable language
            }
        }
    }

    @Test
    public void pointParsingAndFallBacks() throws Exception {
        // The point has a floor but no indoor flag. The second box object has no names and is
        // dropped, leaving one, instead of failing the whole point.
        Point onlyFloor = new Point(json("{\"id\": \"vB1\", \"names\": {\"en\": \"A\"}, \"floor\": 2, \"boxObjects\": [{\"names\": {\"en\": \"ok\"}}, {\"bad\": 1}]}"));
        assertTrue(onlyFloor.isIndoors());
        assertEquals(new Floor(2), onlyFloor.getFloor());
        assertEquals(1, onlyFloor.getBoxObjectList().size());
        assertNull(onlyFloor.getDescription());
        // With no organisation in the JSON, the point falls back to the unclaimed-points
        // organisation.
        assertEquals(Organisation.ID_UNCLAIMED_POINTS, onlyFloor.getOrganisation().getId());

        // Neither floor nor indoor flag is given, so the point is outdoors on floor 0 and its text
        // ends in "Outdoors".
        Point nothing = new Point(json("{\"id\": \"vB2\", \"names\": {\"en\": \"B\"}}"));
        assertFalse(nothing.isIndoors());
        assertEquals(new Floor(0), nothing.getFloor());
        assertEquals("B\nOutdoors", nothing.toString());

        // The indoor flag without a floor gives floor 0. The text is then name, subheading and
        // "Floor: ground floor", one per line.
        Point flagOnly = new Point(json("{\"id\": \"vB3\", \"names\": {\"en\": \"C\"}, \"indoor\": true, \"subheadings\": {\"en\": \"sub\"}}"));
        assertEquals(new Floor(0), flagOnly.getFloor());
        assertEquals("C\nsub\nFloor: ground floor", flagOnly.toString());
        try {
            // An id alone is not enough; names are required.
            new Point(json("{\"id\": \"vB4\"}"));
            fail("a point needs names");
        } catch (JSONException expected) {
            // required
        }
    }

    @Test
    public void organisationAndBoxObjectParsing() throws Exception {
        // An empty city becomes null, just as an empty label does, while the e-mail is kept as
        // given.
        Organisation organisation = new Organisation(json("{\"id\": \"o\", \"names\": {\"en\": \"O\"}, \"city\": \"\", \"email\": \"a@b.example\"}"));
        assertNull(organisation.getCity());
        assertEquals("a@b.example", organisation.getEmailAddress());
        assertNull(organisation.getDescription());

        // The urls list holds a video, two audio links whose type differs only in case, a podcast,
        // a plain-text entry and a link that exists only in de.
        BoxObject object = new BoxObject(json("{\"names\": {\"en\": \"Model\"}, \"urls\": ["
                + "{\"en\": {\"label\": \"Zz video\", \"type\": \"Video\", \"url\": \"v\"}},"
                + "{\"en\": {\"label\": \"B audio\", \"type\": \"Audio\", \"url\": \"b\"}},"
                + "{\"en\": {\"label\": \"A audio\", \"type\": \"audio\", \"url\": \"a\"}},"
                + "{\"en\": {\"label\": \"Podcast\", \"type\": \"Podcast\", \"url\": \"p\"}},"
                + "{\"en\": \"plain text\"}, {\"de\": {\"label\": \"Web\", \"type\": \"Web\", \"url\": \"w\"}}]}"));
        List<String> labels = new ArrayList<>();
        for (Link link : object.getLinkListFor(new Locale("en"))) {
            labels.add(link.getLabel());
        }
        // For en, only the four link entries come back, ordered audio, video, podcast. The two
        // audio links are sorted by label, so "A audio" precedes "B audio" despite the input
        // order.
        assertEquals(Arrays.asList("A audio", "B audio", "Zz video", "Podcast"), labels);
        assertNull(object.getDescriptionFor(new Locale("en")));
        assertEquals(object, new BoxObject(object.toJson()));
    }

    @Test
    public void floorLabelsAndOrder() {
        // Worked cases: -2 gives "2. basement" and 1 gives "1. upper storey". Half floors count
        // upward, so -0.5 gives "1. half basement", -1.5 gives "2. half basement" and 1.5 gives
        // "2. half storey". 0.25 is neither a whole nor a half floor and prints as the bare
        // number.
        String[][] labels = {{"-2", "2. basement"}, {"-1.5", "2. half basement"}, {"-0.5", "1. half basement"}, {"0", "ground floor"},
                {"1", "1. upper storey"}, {"1.5", "2. half storey"}, {"0.25", "0.25"}};
        for (String[] label : labels) {
            assertEquals(label[1], new Floor(Double.parseDouble(label[0])).toString());
        }
        // The abbreviated form of floor 1 is "1. US".
        assertEquals("1. US", new Floor(1).formatNumber(true));
        // Sorting follows the numeric value, so -1, 0.5, 1 results from the input 1, -1, 0.5.
        List<Floor> floors = new ArrayList<>(Arrays.asList(new Floor(1), new Floor(-1), new Floor(0.5)));
        Collections.sort(floors);
        assertEquals(Arrays.asList(new Floor(-1), new Floor(0.5), new Floor(1)), floors);
    }

    @Test
    public void pointOrder() throws Exception {
        // Points with an ordinalNumber come first in ascending order. Points with only lastEdited
        // follow, older before newer. The list starts reversed so that a no-op sort would fail.
        Point second = new Point(json("{\"id\": \"a\", \"names\": {\"en\": \"A\"}, \"ordinalNumber\": 2}"));
        Point first = new Point(json("{\"id\": \"b\", \"names\": {\"en\": \"B\"}, \"ordinalNumber\": 1}"));
        Point older = new Point(json("{\"id\": \"c\", \"names\": {\"en\": \"C\"}, \"lastEdited\": 1}"));
        Point newer = new Point(json("{\"id\": \"d\", \"names\": {\"en\": \"D\"}, \"lastEdited\": 2}"));
        List<Point> points = new ArrayList<>(Arrays.asList(newer, older, second, first));
        Collections.sort(points);
        assertEquals(Arrays.asList(first, second, older, newer), points);
    }

    @Test
    public void searchTermRule() {
        // Every word of the term must occur in the text, in any order and ignoring case. "st" is
        // found inside "Street" but nowhere in "Main Road".
        assertTrue(BaseExpandableListAdapterWithGroupView.textMatchesSearchTerm("Main Street", "st MAIN"));
        assertFalse(BaseExpandableListAdapterWithGroupView.textMatchesSearchTerm("Main Road", "st main"));
        // The term here is "STR", which matches the "Str" at the start of "Straße".
        assertTrue(BaseExpandableListAdapterWithGroupView.textMatchesSearchTerm("Straße", "STRASSE".substring(0, 3)));
        // A dot in the term matches only a literal dot, so "ab" does not match.
        assertTrue(BaseExpandableListAdapterWithGroupView.textMatchesSearchTerm("a.b", "."));
        assertFalse(BaseExpandableListAdapterWithGroupView.textMatchesSearchTerm("ab", "."));
        // A null term matches any non-empty text but not the empty string.
        assertTrue(BaseExpandableListAdapterWithGroupView.textMatchesSearchTerm("x", null));
        assertFalse(BaseExpandableListAdapterWithGroupView.textMatchesSearchTerm("", null));
    }

    @Test
    public void twoMostRecentLanguages() {
        // The singleton keeps its state between calls, so the assertions depend on the order of
        // the adds below.
        VBDetectorSettings settings = VBDetectorSettings.getInstance();
        settings.addSelectedLanguage(new Locale("en"));
        settings.addSelectedLanguage(new Locale("de"));
        // Re-adding en moves it back to the front without creating a duplicate.
        settings.addSelectedLanguage(new Locale("en"));
        assertEquals(Arrays.asList(new Locale("en"), new Locale("de")), settings.getLanguageListSelectedByUser());
        // After fr, only the two most recent languages remain (fr, en) and de drops out. Adding
        // null leaves the list unchanged.
        settings.addSelectedLanguage(new Locale("fr"));
        settings.addSelectedLanguage(null);
        assertEquals(Arrays.asList(new Locale("fr"), new Locale("en")), settings.getLanguageListSelectedByUser());
    }

    @Test
    public void commandChunksAndJson() throws Exception {
        // A 140-byte body of 'x'.
        byte[] data = new byte[140];
        Arrays.fill(data, (byte) 'x');
        VisorBoxCommand command = VisorBoxCommand.setBody(new String(data));
        assertTrue(command.isAuthorizationRequired());
        assertTrue(command.isAtFirstChunkOfExtraData());
        List<Integer> sizes = new ArrayList<>();
        byte[] last = null;
        byte[] fifth = null;
        // Collects the size of every chunk, keeping the fifth and the last so that their framing
        // bytes can be checked.
        while (command.hasNextChunkOfExtraData()) {
            last = command.getNextChunkOfExtraData();
            sizes.add(last.length);
            if (sizes.size() == 5) {
                fifth = last;
            }
        }
        // 142 framed bytes split as 4 × 32 = 128 body bytes, then 14 = 1 + 12 + 1, giving 128 + 12
        // = 140 body bytes in total.
        assertEquals(Arrays.asList(32, 32, 32, 32, 14), sizes); // 0xDE, the last 12 bytes, 0x03
        assertEquals((byte) 0xDE, fifth[0]);
        assertEquals(0x03, last[last.length - 1]);
        // An empty header still produces one chunk, holding only the end byte.
        assertArrayEquals(new byte[]{0x03}, VisorBoxCommand.setHeader("").getNextChunkOfExtraData());

        VisorBoxCommand volume = VisorBoxCommand.adjustPlaybackVolume(12);
        assertArrayEquals(new byte[]{'1', 'z'}, volume.getControlCode());
        // A return code and two response appends are set so that the JSON round trip below has
        // state to carry.
        volume.updateReturnCode(VisorBoxCommand.RC_WRONG_PASSWORD);
        volume.appendResponse(new byte[]{1});
        volume.appendResponse(new byte[]{2});
        VisorBoxCommand copy = VisorBoxCommand.fromString(volume.toJson().toString());
        assertEquals(VisorBoxCommand.RC_WRONG_PASSWORD, copy.getReturnCode());
        // The two appended responses come back concatenated in order.
        assertArrayEquals(new byte[]{1, 2}, copy.getResponse());
        assertArrayEquals(volume.getControlCode(), copy.getControlCode());
        // An unknown command id yields null rather than an exception.
        assertNull(VisorBoxCommand.fromString("{\"id\": 99, \"controlCode\": \"dA==\", \"authorizationRequired\": false}"));
        // A return code with no message of its own is shown as "Unknown error" followed by the
        // number.
        assertEquals("Unknown error (7)", VisorBoxCommand.returnCodeToString(app, 7));
    }

    @Test
    public void responseStates() {
        // fromBytes classifies a reply by its bytes. 0x0D or 0x17 alone means sending is in
        // progress. 0x03 after '{' means terminated, but 0x03 before '}' means NONE, so position
        // matters. An empty reply is NONE.
        assertEquals(VisorBoxResponse.READY, VisorBoxResponse.fromBytes(new byte[]{0x03, 0x01}));
        assertEquals(VisorBoxResponse.SENDING_IN_PROGRESS, VisorBoxResponse.fromBytes(new byte[]{0x0D}));
        assertEquals(VisorBoxResponse.SENDING_IN_PROGRESS, VisorBoxResponse.fromBytes(new byte[]{0x17}));
        assertEquals(VisorBoxResponse.TERMINATED, VisorBoxResponse.fromBytes(new byte[]{'{', 0x03}));
        assertEquals(VisorBoxResponse.NONE, VisorBoxResponse.fromBytes(new byte[]{0x03, '}'}));
        assertEquals(VisorBoxResponse.NONE, VisorBoxResponse.fromBytes(new byte[0]));
    }
}
