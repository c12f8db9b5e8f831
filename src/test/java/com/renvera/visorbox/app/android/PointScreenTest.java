/*
 * Robolectric tests of the point screen and the screens it leads to: VisorBoxActivity with a
 * point's details and language menu, the detect button that asks a nearby box to play its sounds,
 * BoxObjectActivity with its link rows, and VideoViewActivity. Every test that needs a point gets
 * it from DataCache through museumPoint, which waits first for the organisation list and then for
 * the museum's point list; ScanTest reuses museumPoint and museum. Tests that need a box describe
 * it through boxes(...), start the app and run the phone for 2000 ms before the point screen is
 * opened.
 */
package com.renvera.visorbox.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Vibrator;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.renvera.visorbox.app.android.ui.activity.BoxObjectActivity;
import com.renvera.visorbox.app.android.ui.activity.VideoViewActivity;
import com.renvera.visorbox.app.android.ui.activity.VisorBoxActivity;
import com.renvera.visorbox.app.android.ui.link.AudioPlayerLayout;
import com.renvera.visorbox.app.android.ui.link.VideoPlayerLayout;
import com.renvera.visorbox.app.android.ui.link.WebsiteLayout;
import com.renvera.visorbox.detector.android.cache.DataCache;
import com.renvera.visorbox.detector.android.point.Organisation;
import com.renvera.visorbox.detector.android.point.Point;
import com.renvera.visorbox.detector.android.util.VBDetectorSettings;
import com.renvera.visorbox.detector.android.visorbox.bt.worker.VisorBoxWorkManager;
import com.renvera.visorbox.stub.VisorBoxStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class PointScreenTest extends AppTest {

    /** The museum's point, as the cache holds it once the organisation screen has asked for it. */
    static Point museumPoint(String id) {
        // The cache fills asynchronously, so both steps poll with Phone.runUntil. Both waits
        // assume the test data holds exactly five organisations and five museum points; with any
        // other count the condition is never met.
        DataCache cache = DataCache.getInstance();
        Phone.runUntil(() -> cache.getOrganisationList().size() == 5);
        // The point query is issued only after the organisation list is present, because museum()
        // looks the organisation up in that list.
        cache.queryPointListForOrganisation("org-museum");
        Phone.runUntil(() -> cache.getPointList(museum()).size() == 5);
        // This is a linear search by id. A point that is not among the five ends the test with an
        // AssertionError whose message is the id that was asked for.
        for (Point point : cache.getPointList(museum())) {
            if (point.getId().equals(id)) {
                return point;
            }
        }
        throw new AssertionError(id);
    }

    static Organisation museum() {
        // Optional.get throws NoSuchElementException when no organisation has this id, so callers
        // must wait for the organisation list first, as museumPoint does.
        return DataCache.getInstance().getOrganisationList().stream().filter(o -> o.getId().equals("org-museum")).findFirst().get();
    }

    private VisorBoxActivity pointScreen(Point point) {
        // The point reaches the activity only as the KEY_POINT extra of the launching intent.
        return launch(VisorBoxActivity.class, new Intent(app, VisorBoxActivity.class).putExtra(VisorBoxActivity.KEY_POINT, point)).get();
    }

    /** Job 9: the point's details; the language menu re-renders and is remembered. */
    @Test
    public void job9_pointScreenAndLanguage() {
        // As the expected text shows, the device-name label joins the point's name and its
        // subtitle with a newline.
        VisorBoxActivity activity = pointScreen(museumPoint("vB1765000001"));
        View screen = activity.getWindow().getDecorView();
        assertEquals("Entrance hall\nTickets and cloakroom", text(screen, R.id.labelDeviceName));
        assertEquals("The great hall with the ticket desk.", text(screen, R.id.labelDescription));
        assertEquals("Floor: ground floor", text(screen, R.id.labelFloor));
        assertEquals("Website: https://museum.example/en/hall", text(screen, R.id.labelURL));
        assertEquals("Straight on through the revolving door.", text(screen, R.id.labelNavigationContent));
        assertEquals("1 object", text(screen, R.id.labelBoxObjectListHeading));
        // No box advertises in this test, so the detect button stays hidden; in job15 a box at -60
        // makes it visible.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonDetectVisorBox).getVisibility());

        // The language choices sit in a submenu of a toolbar item, and the test data gives exactly
        // two of them, English first.
        SubMenu languages = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuItemLanguageSelection).getSubMenu();
        assertEquals(2, languages.size());
        assertEquals("English", languages.getItem(0).getTitle().toString());
        assertEquals("German", languages.getItem(1).getTitle().toString());
        // Choosing German re-renders the heading and the object list's rows on the same activity.
        // The choice is stored in VBDetectorSettings as a list with one element.
        shadowOf(activity).clickMenuItem(languages.getItem(1).getItemId());
        assertEquals("Eingangshalle\nKasse und Garderobe", text(screen, R.id.labelDeviceName));
        assertEquals("Stadtmodell", ((TextView) ((ListView) activity.findViewById(R.id.listViewBoxObject)).getAdapter()
                .getView(0, null, null).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(Collections.singletonList(new Locale("de")), VBDetectorSettings.getInstance().getLanguageListSelectedByUser());

        // A second point screen opened afterwards still shows German, so the choice outlives the
        // first screen. This outdoor point shows "Outside" where the others show the "Floor:"
        // prefix.
        VisorBoxActivity outdoor = pointScreen(museumPoint("vB1765000005"));
        assertEquals("Skulpturengarten", text(outdoor.getWindow().getDecorView(), R.id.labelDeviceName));
        assertEquals("Outside", text(outdoor.getWindow().getDecorView(), R.id.labelFloor));
    }

    /** Job 9 and 15: in range the detect button plays the box's sounds; a failed request is reported. */
    @Test
    public void job15_detectButtonPlaysSounds() throws Exception {
        // The returned VisorBoxStandIn keeps every write its box receives, so the end of the test
        // can compare them.
        VisorBoxStandIn stand = boxes("[" + OrganisationScreenTest.box("vB1765000001", "C0:FF:EE:00:00:01", -60) + "]");
        startApp();
        Phone.run(2000);
        VisorBoxActivity activity = pointScreen(museumPoint("vB1765000001"));
        Button detect = activity.findViewById(R.id.buttonDetectVisorBox);
        assertEquals(View.VISIBLE, detect.getVisibility());

        // The first click vibrates for 50 ms and sends the request. The second click comes while
        // that request is still pending and only raises the busy toast; the two writes checked at
        // the end show that no second request ran.
        detect.performClick();
        assertEquals(50L, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        detect.performClick();
        assertEquals("The VisorBox is busy, please wait.", ShadowToast.getTextOfLatestToast());
        // Three seconds let the connection, the READY notification and both sound writes finish.
        // The replace turns any newline inside a write into "|", so a write that carries a line
        // break cannot match the expected list.
        Phone.run(3000);
        // version 18 with volume denominator 5: the volume command first, then the combined command
        assertEquals(Arrays.asList("5z", "o").toString(), written(stand.boxes.get(0)).toString().replace("\n","|"));
    }

    /**
     * Each write becomes one string, in arrival order, decoded with the platform's default
     * charset.
     */
    static java.util.List<String> written(VisorBoxStandIn.Box box) {
        java.util.List<String> written = new java.util.ArrayList<>();
        for (byte[] bytes : box.received) {
            written.add(new String(bytes));
        }
        return written;
    }

    /** Job 9: a finished request whose sound commands failed shows the message. */
    @Test
    public void job9_failedDetectionIsReported() throws Exception {
        // Because failConnect is set, every connection attempt to this box is answered with status
        // 133 and STATE_DISCONNECTED, so no sound command ever reaches it.
        boxes("[{\"name\": \"vB1765000003\", \"address\": \"C0:FF:EE:00:00:03\", \"rssi\": -60, \"digitalVersion\": 15,"
                + " \"header\": {}, \"body\": {}, \"failConnect\": true}]");
        startApp();
        Phone.run(2000);
        VisorBoxActivity activity = pointScreen(museumPoint("vB1765000003"));
        activity.findViewById(R.id.buttonDetectVisorBox).performClick();
        // The failure is reported only once the request has finished, so the test runs the phone
        // for ten seconds and then waits for any toast at all.
        Phone.run(10000);
        Phone.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The VisorBox could not play its sounds.", ShadowToast.getTextOfLatestToast());
    }

    /** Job 15: out of range the request is refused with a message. */
    @Test
    public void job15_outOfRangeIsRefused() {
        // No box advertises vB1765000002 in this test. The static enqueue call therefore returns
        // false and shows the toast itself, without any activity being open.
        assertTrue(!VisorBoxWorkManager.enqueuePlaySoundsRequest(museumPoint("vB1765000002")));
        assertEquals("The VisorBox is no longer in range.", ShadowToast.getTextOfLatestToast());
    }

    /** Job 10 and 12: the box object's links sorted by type; the video row opens the video screen. */
    @Test
    public void job10_boxObjectLinks_job12_video() {
        VisorBoxActivity point = pointScreen(museumPoint("vB1765000001"));
        ListView objects = point.findViewById(R.id.listViewBoxObject);
        // Clicking the first row starts BoxObjectActivity from the point screen, and launchStarted
        // picks up that started activity.
        objects.performItemClick(objects.getAdapter().getView(0, null, objects), 0, 0);
        BoxObjectActivity activity = launchStarted(point, BoxObjectActivity.class).get();

        assertEquals("City model", text(activity.getWindow().getDecorView(), R.id.labelName));
        assertEquals("The city around 1900 at a scale of 1:500.", text(activity.getWindow().getDecorView(), R.id.labelDescription));
        LinearLayout links = activity.findViewById(R.id.layoutUrls);
        // This object has three links, and they come out as exactly three rows in the order
        // website, audio, video.
        assertEquals(3, links.getChildCount());
        assertTrue(links.getChildAt(0) instanceof WebsiteLayout);
        assertTrue(links.getChildAt(1) instanceof AudioPlayerLayout);
        assertTrue(links.getChildAt(2) instanceof VideoPlayerLayout);
        TextView website = links.getChildAt(0).findViewById(R.id.labelTitle);
        assertEquals("Read more", website.getText().toString());
        // The title carries a URL span, so the visible text "Read more" and the link target
        // differ.
        assertEquals("https://museum.example/en/model", website.getUrls()[0].getURL());

        // Pressing play opens VideoViewActivity, titled with the link's title and pointed at the
        // English video.
        links.getChildAt(2).findViewById(R.id.buttonStartVideo).performClick();
        VideoViewActivity video = launchStarted(activity, VideoViewActivity.class).get();
        assertEquals("Film", video.getSupportActionBar().getTitle().toString());
        VideoView videoView = video.findViewById(R.id.videoView);
        assertEquals("https://museum.example/video/model-en.mp4", shadowOf(videoView).getVideoURIString());
        // The shadow lets the test fire the VideoView's error listener directly, with what=1 and
        // extra=0.
        shadowOf(videoView).getOnErrorListener().onError(null, 1, 0);
        assertEquals("The video could not be started.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job10_boxObjectWithoutItsExtrasShowsTheLoadError() {
        // The only extra is an unrelated one, so the activity finds no object. It writes the load
        // error into the name label and hides the link layout instead of failing.
        BoxObjectActivity activity = launch(BoxObjectActivity.class, new Intent(app, BoxObjectActivity.class).putExtra("other", 1)).get();
        assertEquals("The object could not be loaded.", text(activity.getWindow().getDecorView(), R.id.labelName));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutUrls).getVisibility());
    }
}
