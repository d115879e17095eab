/*
 * Tests the profile's benefits tab. Each test starts the back-end and logs in with stored tokens,
 * then opens the profile, picks its tab and waits until the tab's buttons exist. open clicks one
 * benefit button and starts the screen that the profile asked for. The member card's drawer is
 * driven by hand-made touches, and its barcode is read back from what it drew on a recording
 * canvas. The video screen gets its surface and video-size callbacks fired by hand, because
 * nothing else would call them here.
 */
package dk.tallazo.coop.generic.activities;

import static dk.tallazo.coop.generic.core.oauth.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.oauth.LoginTest;
import dk.tallazo.coop.generic.ui.view.MemberCardSlidingDrawer;

/** The benefits tab of the profile: member card, plus pages and the benefit video. */
@RunWith(RobolectricTestRunner.class)
public class BenefitsTest {

    private CoopProfileActivity mProfile;

    @Before
    public void setUp() {
        Host.startServer();
        mProfile = ProfileTest.openProfile(LoginTest.launchAs("anna-token", "anna-secret"));
        // Tab indices start at zero, so index 2 is the third tab.
        mProfile.getSupportActionBar().getTabAt(2).select();
        // The tab's buttons only exist once the main looper has run its work. The wait fails the
        // setup if they are still missing after five seconds.
        assertTrue(Host.runUntil(() -> mProfile.findViewById(R.id.button_benefit_video) != null, 5000));
    }

    @Test
    public void theMemberCardShowsTheMembersBarcodeAndClosesOnBack() {
        Activity card = open(R.id.button_benefit_member_card);
        MemberCardSlidingDrawer drawer = (MemberCardSlidingDrawer) card.findViewById(R.id.memberCardSlidingDrawer);
        View handle = card.findViewById(R.id.member_card_handle);
        // The handle's left and top are in its parent's coordinates, which here are the drawer's
        // own. So the tap lands on the handle's centre: a handle at left 100 with width 80 gives x
        // = 140.
        tap(drawer, handle.getLeft() + handle.getWidth() / 2, handle.getTop() + handle.getHeight() / 2);
        // Moves the main looper's clock on by two seconds, so the work the drawer posted for its
        // slide runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(drawer.isOpened());
        // A canvas without a bitmap is enough: its shadow records each text and line the barcode
        // view draws.
        Canvas canvas = new Canvas();
        card.findViewById(R.id.barcode).draw(canvas);
        ShadowCanvas barcode = shadowOf(canvas);
        String digits = "";
        // Joins every drawn text in order, so the digits printed under the bars form one string
        // for comparison with the member's barcode number.
        for (int i = 0; i < barcode.getTextHistoryCount(); i++) {
            digits += barcode.getDrawnTextEvent(i).text;
        }
        assertEquals(String.valueOf(Host.app().getMemberInfo().getBarcode()), digits);
        // Only a lower bound: more than 30 drawn lines shows that bars were drawn, without fixing
        // their exact number.
        assertTrue(barcode.getLinePaintHistoryCount() > 30);
        // Back closes the open drawer instead of leaving the screen, so the activity must not be
        // finishing afterwards.
        card.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(drawer.isOpened());
        assertFalse(card.isFinishing());
    }

    @Test
    public void thePlusPagesShowTheirTextsAndTheDealOpensItsPage() {
        assertEquals("Plus offers", text(open(R.id.button_benefit_plus_offer), R.id.text_view_title));
        assertEquals("Plus points", text(open(R.id.button_benefit_plus_point), R.id.text_view_title));
        Activity deal = open(R.id.button_benefit_plus_deal);
        deal.findViewById(R.id.button_plus_deal).performClick();
        // The deal button starts a VIEW intent, and its data must be the deal URL from the string
        // resources.
        Intent browser = shadowOf(deal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(deal.getString(R.string.coop_plus_deal_url), browser.getDataString());
    }

    @Test
    public void theVideoScreenPlaysTheVideoItWasGiven() {
        // The create listener captures the player that the video screen makes. A holder object is
        // used because the lambda cannot assign to a local variable.
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player.set(created));
        // Every source reports a length of 95000 ms and takes 500 ms to prepare. That length gives
        // 95 s, which is 1 min 35 s and reads "0:01:35".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(95000, 500));
        Activity video = open(R.id.button_benefit_video);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) video.findViewById(R.id.surface_view))
                .getFakeSurfaceHolder();
        // Loops over a copy, so a callback that adds or removes callbacks while it runs cannot
        // disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Reads the screen's size listener from the player by reflection and calls it with 640 by
        // 360, so the code that reacts to a known video size runs.
        MediaPlayer.OnVideoSizeChangedListener size = ReflectionHelpers.getField(player.get(), "mOnVideoSizeChangedListener");
        size.onVideoSizeChanged(player.get(), 640, 360);
        // One second of looper time covers the 500 ms preparation, so the player is prepared and
        // playing before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(video.getString(R.string.benefit_video_url), shadowOf(player.get()).getSourceUri().toString());
        assertTrue(player.get().isPlaying());
        assertEquals("0:01:35", text(video, R.id.text_view_video_length));
    }

    /** Starts the screen that the benefit button asks for. */
    private Activity open(int button) {
        mProfile.findViewById(button).performClick();
        return Host.follow(mProfile);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make one tap; 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
