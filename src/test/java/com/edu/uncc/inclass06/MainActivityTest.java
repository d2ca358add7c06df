/*
 * Robolectric tests of the news screen. Each test gets a freshly launched activity, drives it by
 * clicking views and dialog items, and checks the shown text, image widths, arrow states, toasts
 * and started intents. Article data comes over HTTPS from the local server that Host starts. Tests
 * that need fetched results poll with waitUntil, which keeps advancing the main looper until a
 * view condition holds. goOffline only changes fetches made after it is called.
 */
package com.edu.uncc.inclass06;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced before every test by launch(), so screen state never carries over between tests;
     * the server behind it is shared.
     */
    private Activity activity;

    @Before
    public void launch() throws Exception {
        activity = Host.launch();
    }

    @Test
    public void startShowsTheScreenUnderAnActionBarWithTheArrowsDisabled() {
        // The cast throws if the launcher activity is not an AppCompatActivity, and the support
        // action bar must exist for isShowing to be reached.
        assertTrue(((AppCompatActivity) activity).getSupportActionBar().isShowing());
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // getCreatedFromResId reports which resource the logo drawable was inflated from, so this
        // ties the bar's logo to the launcher mipmap.
        assertEquals(R.mipmap.ic_launcher, shadowOf(bar.getLogo()).getCreatedFromResId());
        for (int id : new int[] {R.id.textView_searchKey, R.id.newsimage, R.id.newstitletext, R.id.publishedtext,
                R.id.newsdescription, R.id.paginationview, R.id.textView_attribureNewsApi}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // Nothing is loaded yet, so neither arrow may be usable.
        assertFalse(activity.findViewById(R.id.imageButton_back).isEnabled());
        assertFalse(activity.findViewById(R.id.imageButton_next).isEnabled());
    }

    @Test
    public void attributionOpensNewsApi() {
        activity.findViewById(R.id.textView_attribureNewsApi).performClick();
        // Pops the next intent the activity started from the shadow's queue; it is null if no
        // activity was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://newsapi.org/", intent.getDataString());
    }

    @Test
    public void choosingACategoryShowsItsFirstArticle() throws Exception {
        AlertDialog categories = openCategories();
        assertEquals(activity.getString(R.string.choose_category), shadowOf(categories).getTitle());
        assertArrayEquals(new String[] {"Business", "Entertainment", "General", "Health", "Science", "Sports",
                "Technology"}, shadowOf(categories).getItems());
        // Index 5 is "Sports" in the item list asserted just above.
        shadowOf(categories).clickOnItem(5);
        // The progress dialog becomes the latest dialog; ProgressDialog extends AlertDialog, so
        // the shadow's lookup returns it.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.loadingnews), shadowOf(progress).getTitle());
        // The chosen category label is shown at once, before the fetch finishes.
        assertEquals("Sports", text(R.id.textView_searchKey));

        // The article's image arriving is the signal that loading is over, so the progress dialog
        // must be gone by then.
        waitUntil(() -> image() != null);
        assertFalse(progress.isShowing());
        // 40 is the pixel width of the first Sports article's image, which tells its bitmap apart
        // from the second article's.
        assertArticle("City wins the cup final", "A late goal settles the final.", "1 Out of 3", 40);
        assertTrue(activity.findViewById(R.id.imageButton_back).isEnabled());
        assertTrue(activity.findViewById(R.id.imageButton_next).isEnabled());

        Article justNow = new Article();
        justNow.publishedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        TimeZone zone = TimeZone.getDefault();
        // With the default zone fourteen hours ahead of UTC, any handling that read the UTC
        // timestamp as local time would be fourteen hours off, so "moments ago" appears only if
        // the zone is applied.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
        try {
            ((MainActivity) activity).updateNews(justNow);
        } finally {
            // Restored in finally so later tests in this JVM keep the original zone even if
            // updateNews throws.
            TimeZone.setDefault(zone);
        }
        assertEquals("Published moments ago", text(R.id.publishedtext));
    }

    @Test
    public void aCategoryWithoutArticlesClearsTheArticle() throws Exception {
        // Sports is loaded first so there is an article, image and enabled arrows for the empty
        // category to clear.
        choose("Sports");
        waitUntil(() -> image() != null);
        choose("Science");
        waitUntil(() -> text(R.id.newstitletext).isEmpty());
        // Concatenating the three views asserts that all of them are empty in one check.
        assertEquals("", text(R.id.publishedtext) + text(R.id.newsdescription) + text(R.id.paginationview));
        assertNull(image());
        assertFalse(activity.findViewById(R.id.imageButton_back).isEnabled());
        assertFalse(activity.findViewById(R.id.imageButton_next).isEnabled());
        assertEquals(activity.getString(R.string.nonewsfound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anArticleLackingAKeyEndsTheList() throws Exception {
        choose("Technology");
        waitUntil(() -> image() != null);
        // The pagination shows a count of one, and with a single article both arrows stay
        // disabled, unlike the three-article Sports list.
        assertArticle("New chip doubles battery life", "The maker ships it next spring.", "1 Out of 1", 50);
        assertFalse(activity.findViewById(R.id.imageButton_back).isEnabled());
        assertFalse(activity.findViewById(R.id.imageButton_next).isEnabled());
    }

    @Test
    public void offlineNothingIsFetched() {
        goOffline();
        AlertDialog categories = openCategories();
        shadowOf(categories).clickOnItem(5);
        assertEquals(activity.getString(R.string.nointernetconnection), ShadowToast.getTextOfLatestToast());
        // No progress dialog was opened, so the category dialog is still the latest one.
        assertSame(categories, ShadowAlertDialog.getLatestAlertDialog());
        // The label keeps its initial search-key text because the choice was dropped.
        assertEquals(activity.getString(R.string.search_key), text(R.id.textView_searchKey));
    }

    @Test
    public void arrowsPageThroughTheArticlesAndWrapAround() throws Exception {
        choose("Sports");
        waitUntil(() -> image() != null);
        activity.findViewById(R.id.imageButton_next).performClick();
        // The first article's 40-wide image stays until the next one loads, so the wait is for the
        // 30-wide bitmap and not just any image.
        waitUntil(() -> image() != null && image().getBitmap().getWidth() == 30);
        // The second article has no description, so the app's fallback text is expected.
        assertArticle("Marathon record falls", activity.getString(R.string.nodescriptionfound), "2 Out of 3", 30);
        activity.findViewById(R.id.imageButton_next).performClick();
        // The third article has no image (width 0), so no wait is needed.
        assertArticle("Tennis star retires", "After twenty seasons on tour.", "3 Out of 3", 0);
        // Moving forward from 3 of 3 wraps to the first article.
        activity.findViewById(R.id.imageButton_next).performClick();
        waitUntil(() -> image() != null);
        assertArticle("City wins the cup final", "A late goal settles the final.", "1 Out of 3", 40);
        // Going back from 1 of 3 wraps to the last article.
        activity.findViewById(R.id.imageButton_back).performClick();
        assertEquals("3 Out of 3", text(R.id.paginationview));

        goOffline();
        // Offline, paging is refused with a toast and the index stays at 3 of 3.
        activity.findViewById(R.id.imageButton_back).performClick();
        assertEquals(activity.getString(R.string.nointernetconnection), ShadowToast.getTextOfLatestToast());
        assertEquals("3 Out of 3", text(R.id.paginationview));
    }

    @Test
    public void theImageOpensTheArticleOnScreen() throws Exception {
        activity.findViewById(R.id.newsimage).performClick();
        // With no category loaded, tapping the image must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        choose("Sports");
        waitUntil(() -> image() != null);
        activity.findViewById(R.id.imageButton_next).performClick();
        // The image is tapped without waiting for the second article's picture, so the link must
        // follow the current index, not the loaded image.
        activity.findViewById(R.id.newsimage).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://newsapi.org/articles/marathon", intent.getDataString());
    }

    private AlertDialog openCategories() {
        activity.findViewById(R.id.textView_searchKey).performClick();
        // Runs the posted work of the click so the category dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void choose(String category) {
        AlertDialog categories = openCategories();
        // The position is looked up by label so callers need not know the list order.
        shadowOf(categories).clickOnItem(Arrays.asList(shadowOf(categories).getItems()).indexOf(category));
    }

    private void goOffline() {
        // A null active network is what the app reads as being offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private BitmapDrawable image() {
        // Gives null when no drawable is set; the cast throws if the drawable is not a
        // BitmapDrawable.
        return (BitmapDrawable) ((ImageView) activity.findViewById(R.id.newsimage)).getDrawable();
    }

    /** An imageWidth of 0 means no image. */
    private void assertArticle(String title, String description, String pagination, int imageWidth) {
        assertEquals(title, text(R.id.newstitletext));
        // Only the shape is checked because the age depends on the current clock.
        assertTrue(text(R.id.publishedtext).matches("Published .+ ago"));
        assertEquals(description, text(R.id.newsdescription));
        assertEquals(pagination, text(R.id.paginationview));
        // A missing image counts as width 0, so passing 0 asserts that no image is shown.
        assertEquals(imageWidth, image() == null ? 0 : image().getBitmap().getWidth());
    }

    /** Runs the main looper, and its clock for Picasso's batching, until done or ten seconds pass. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall time, so real network work and the looper's fake clock are both
        // bounded by ten real seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The real sleep lets server and background threads progress; idleFor then moves the
            // looper's clock 50 ms ahead and runs the tasks that fall due.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
