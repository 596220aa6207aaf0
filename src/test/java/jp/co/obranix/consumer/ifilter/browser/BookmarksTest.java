/*
 * Checks the browser's bookmark storage through its content provider, and the two lists on the
 * bookmarks page: the user's own and the distributed ones. Each test registers BrowserProvider
 * under the bookmarks URI's authority, so the static Bookmarks calls reach it through the content
 * resolver. The last test has the update thread fetch distributed bookmarks from a stub server,
 * and checks that a page already open picks up the change.
 */
package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import app.core.AppConfig;
import app.core.BookmarkSettings;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.ArsTestSupport;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.ars3client.UpdateCheckThread;
import stubs.ars.ArsStubServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    private ContentResolver cr;

    @Before
    public void setUp() {
        // The provider must be registered before the resolver is used, or calls on the bookmarks
        // URI find no provider.
        Robolectric.setupContentProvider(BrowserProvider.class, AppConfig.bookmarksUri.getAuthority());
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void bookmarkIsAddedFoundAndListed() {
        // The page is visited first and then bookmarked, so it is in both the history and the
        // bookmarks. It counts as a user bookmark, not a distributed one.
        Bookmarks.updateVisitedHistory(cr, "http://a.example/", "A");
        Bookmarks.addBookmark(null, cr, "http://a.example/", "A", null, null);
        assertTrue(Bookmarks.isBookMarked(cr, "http://a.example/"));
        assertFalse(Bookmarks.isDistBookmarkUrl(cr, "http://a.example/"));

        BrowserBookmarksPage page = Robolectric.buildActivity(BrowserBookmarksPage.class).setup().get();
        // The user list has two rows with the bookmark at position 1. Position 0 is not checked
        // here.
        assertEquals(2, page.mUserAdapter.getCount());
        assertEquals("http://a.example/", page.mUserAdapter.getItem(1));

        // Removed, the visited page stays in the history only.
        Bookmarks.removeFromBookmarks(null, cr, "http://a.example/", "A");
        assertFalse(Bookmarks.isBookMarked(cr, "http://a.example/"));
        // The adapter is refreshed by hand before the rows are counted again.
        page.mUserAdapter.refresh();
        assertEquals(1, page.mUserAdapter.getCount());
    }

    @Test
    public void distributedBookmarkShowsInAdapter() {
        // Adds a distributed bookmark at position 0, which the user list does not show.
        Bookmarks.addDistBookmark(cr, "http://d.example/", "D", 0);
        assertTrue(Bookmarks.isDistBookmarkUrl(cr, "http://d.example/"));

        BrowserBookmarksPage page = Robolectric.buildActivity(BrowserBookmarksPage.class).setup().get();
        BrowserBookmarksDistAdapter adapter = page.mDistAdapter;
        assertEquals(1, adapter.getCount());
        assertEquals("http://d.example/", adapter.getUrl(0));
        // getView with no recycled view and no parent inflates a fresh row, whose label carries
        // the title.
        TextView label = adapter.getView(0, null, null).findViewById(R.id.label);
        assertEquals("D", label.getText().toString());
        // One past the last row is out of range, not a read past the cursor.
        assertEquals("", adapter.getUrl(1));
        // Distributed bookmarks are not the user's own.
        assertEquals(1, page.mUserAdapter.getCount());
    }

    @Test
    public void anOpenDistributedListShowsABookmarkTheServerAdds() throws Exception {
        ArsTestSupport.resetState();
        // The stub server is given this file. Each line written is a key and a value separated by
        // a colon.
        Path family = Files.createTempFile("family", ".txt");
        ArsStubServer server = ArsStubServer.start(0, family);
        try {
            ArsTestSupport.provision(server, "parent-pass");
            // The edition is static and is set to soho before the update runs.
            FeatureFlags.edition = "soho";
            // An entry is the data key for its index, then the URL and title separated by a tab.
            // The count key says how many entries there are.
            String first = String.format(BookmarkSettings.bookmarkDataKeyFormat, 0) + ":http://d.example/\tD";
            Files.write(family, Arrays.asList(BookmarkSettings.bookmarkCountKey + ":1", first));
            // run() is called on the test thread, so the fetch finishes before the page is built.
            new UpdateCheckThread(null, "https://news.example/").run();
            BrowserBookmarksPage page = Robolectric.buildActivity(BrowserBookmarksPage.class).setup().get();
            assertEquals(1, page.mDistAdapter.getCount());

            // The count goes to 2 and an entry for index 1 is added after the first.
            Files.write(family, Arrays.asList(BookmarkSettings.bookmarkCountKey + ":2", first,
                    String.format(BookmarkSettings.bookmarkDataKeyFormat, 1) + ":http://e.example/\tE"));
            new UpdateCheckThread(null, "https://news.example/").run();
            // The open page updates through the main looper, so the looper is idled before the
            // rows are counted.
            ShadowLooper.idleMainLooper();
            assertEquals(2, page.mDistAdapter.getCount());
            assertEquals("http://e.example/", page.mDistAdapter.getUrl(1));
        } finally {
            // The finally block stops the server, deletes the file and resets the static state
            // even when an assertion fails.
            server.stop();
            Files.delete(family);
            ArsTestSupport.resetState();
        }
    }
}
