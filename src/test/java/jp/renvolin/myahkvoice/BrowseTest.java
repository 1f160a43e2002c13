/*
 * Drives MainActivity, RankingActivity and DetailActivity under Robolectric. taro is signed in,
 * and hanako or taro post entries to the stub server before each screen opens. Server answers
 * arrive asynchronously, so most checks poll with Backend.waitFor, reading each adapter item as a
 * JSON entry and taking its lookupWord. Opened screens are checked through the intent queued on
 * the shadow activity, menus through a RoboMenu filled by onCreateOptionsMenu, and dialogs by
 * pressing buttons on the latest AlertDialog. Some tests use reflection to reach the grid's scroll
 * listener, the detail's media player and APIManager's request executor.
 */
package jp.renvolin.myahkvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import jp.renvolin.myahkvoice.activities.DetailActivity;
import jp.renvolin.myahkvoice.activities.LoginActivity;
import jp.renvolin.myahkvoice.activities.MainActivity;
import jp.renvolin.myahkvoice.activities.RankingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Home grid, search, menu, ranking, detail, favorites and logout, with entries made on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Ids of the two users made in setUp; taro is the one signed in.
     */
    private String taro;
    private String hanako;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        taro = Backend.user("taro");
        hanako = Backend.user("hanako");
        Backend.signIn(taro);
        // Every media source gets a 1000 ms duration and a 500 ms preparation delay, which the
        // playback test's one-second idle relies on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 500));
    }

    /**
     * Collects lookupWord from each adapter item in order. An adapter that is not yet set gives an
     * empty list, so polling can begin before any data arrives.
     */
    private static List<String> words(AdapterView<?> view) {
        List<String> words = new ArrayList<String>();
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            words.add(((JSONObject) view.getAdapter().getItem(i)).optString("lookupWord"));
        }
        return words;
    }

    /**
     * Waits for exactly these words in exactly this order; a longer list or a different order
     * keeps waiting until the ten-second limit.
     */
    private static void waitForWords(AdapterView<?> view, String... expected) throws Exception {
        Backend.waitFor(() -> words(view).equals(java.util.Arrays.asList(expected)));
    }

    /** Scrolls the grid to its end until it holds count entries. */
    private static void scrollUntil(GridView grid, int count) throws Exception {
        // Each poll selects the last item, which takes the grid to its end, then checks the count;
        // it times out if the count is passed or never reached.
        Backend.waitFor(() -> {
            grid.setSelection(grid.getCount() - 1);
            return grid.getCount() == count;
        });
    }

    /**
     * Builds a fresh menu on each call, so items can be found by id and passed to
     * onOptionsItemSelected.
     */
    private static RoboMenu menu(MainActivity main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Consumes the next started intent, asserts that it targets DetailActivity, and parses the
     * entry extra, which holds JSON text.
     */
    private static String openedEntry(android.app.Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        return new JSONObject(intent.getStringExtra("entry")).getString("lookupWord");
    }

    /**
     * Waits for the three rows the other tests rely on: the word with its picture and buttons, the
     * username, and the comment.
     */
    private static ActivityController<DetailActivity> detail(JSONObject entry) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("entry", entry.toString());
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.listView);
        Backend.waitFor(() -> list.getChildCount() == 3);
        return controller;
    }

    private static TextView zumi(DetailActivity detail) {
        return (TextView) detail.findViewById(R.id.zumi_text);
    }

    /**
     * Idles so the dialog is shown, presses the button, then idles again so the click's effects
     * run.
     */
    private static void answer(int button) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeGridShowsPicturesLoadsTheNextPageAndOpensDetail() throws Exception {
        // Fifteen entries make a first page of twelve, which the wait below expects, plus three
        // more that appear after scrolling.
        for (int i = 0; i < 15; i++) {
            Backend.entry(hanako, "word" + i);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        Backend.waitFor(() -> grid.getCount() >= 12);
        // Newest first: word14 was posted last, so it heads the grid and word0 ends it.
        assertEquals("word14", words(grid).get(0));
        scrollUntil(grid, 15);
        assertEquals("word0", words(grid).get(14));

        // The first cell's picture must be loaded before the click.
        Backend.waitFor(() -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.grid_image)).getDrawable() != null);
        // Position 1 is the second entry; the word in the detail intent must match it.
        grid.performItemClick(null, 1, 1);
        assertEquals(words(grid).get(1), openedEntry(main));
    }

    /** The grid reports the end many times while the next page loads; it is asked for once, and the row shown stays. */
    @Test
    public void scrollingToTheEndLoadsOnePageAndKeepsThePlace() throws Exception {
        // 36 entries make three pages of twelve.
        for (int i = 0; i < 36; i++) {
            Backend.entry(hanako, "word" + i);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        Backend.waitFor(() -> grid.getCount() == 12 && grid.getChildCount() > 0);
        // mOnScrollListener is AbsListView's private field; calling it directly lets the test
        // report the end twice in a row.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(grid, "mOnScrollListener");
        // First visible 3 plus 9 visible makes 12 of 12, the end. It is reported twice before the
        // page arrives, yet only one page may be added.
        listener.onScroll(grid, 3, 9, 12);
        listener.onScroll(grid, 3, 9, 12);
        Backend.waitFor(() -> grid.getCount() >= 24);
        ((ExecutorService) ReflectionHelpers.getStaticField(APIManager.class, "REQUESTS")).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(24, grid.getCount());
        // Page one holds word35 down to word24, and page two holds word23 down to word12, so index
        // 23 is word12.
        assertEquals("word12", words(grid).get(23));

        listener = ReflectionHelpers.getField(grid, "mOnScrollListener");
        // 15 plus 9 reaches 24, the end of two pages. After the third page loads, the first
        // visible row must still be 15 rather than the top.
        listener.onScroll(grid, 15, 9, 24);
        Backend.waitFor(() -> grid.getCount() == 36);
        assertEquals(15, grid.getFirstVisiblePosition());
    }

    /** A page without a type, coming first, is shown as all entries. */
    @Test
    public void homeGridShowsAFirstPageWithoutAType() throws Exception {
        // The entry is made while the server is up, and the server is then stopped, so only the
        // event posted below can fill the grid.
        JSONObject entry = Backend.entry(hanako, "mizu");
        Backend.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BusProvider.getInstance().post(new GetAllEntriesEvent(new JSONObject()
                .put("pageNumber", 1).put("totalPages", 1).put("entries", new JSONArray().put(entry))));
        // The bus delivers the event before post returns, so no wait is needed.
        assertEquals(java.util.Arrays.asList("mizu"), words((GridView) main.findViewById(R.id.gridview)));
    }

    @Test
    public void searchAndMenuListsFillTheHomeGridAndRankingOpens() throws Exception {
        // Mizu and mizuumi match the query mizu despite the case, and tida does not. Twelve mine
        // entries fill the whole first page, pushing these three to the second.
        Backend.entry(hanako, "Mizu");
        Backend.entry(taro, "mizuumi");
        Backend.entry(hanako, "tida");
        for (int i = 0; i < 12; i++) {
            Backend.entry(taro, "mine" + i);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        // Both pages are loaded before the search.
        scrollUntil(grid, 15);
        RoboMenu menu = menu(main);

        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("mizu", true);
        // mizuumi comes first because it was posted after Mizu.
        waitForWords(grid, "mizuumi", "Mizu");

        // Refresh reloads all entries, so scrolling reaches fifteen again.
        main.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        scrollUntil(grid, 15);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("tida", true);
        waitForWords(grid, "tida");
        // The all item also restores the full fifteen.
        main.onOptionsItemSelected(menu.findItem(R.id.action_all));
        scrollUntil(grid, 15);

        // My voice keeps only taro's entries: twelve mine on page one, then mizuumi as the
        // thirteenth. Neither Mizu nor tida appears.
        main.onOptionsItemSelected(menu.findItem(R.id.action_myvoice));
        Backend.waitFor(() -> grid.getCount() == 12 && !words(grid).contains("tida"));
        scrollUntil(grid, 13);
        assertEquals("mizuumi", words(grid).get(12));
        assertFalse(words(grid).contains("Mizu"));

        main.onOptionsItemSelected(menu.findItem(R.id.action_ranking));
        assertEquals(RankingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rankingPutsMostZumiFirstAndOpensDetail() throws Exception {
        Backend.entry(hanako, "one");
        String two = Backend.entry(hanako, "two").getString("_id");
        String three = Backend.entry(taro, "three").getString("_id");
        // Three iine calls for two and one for three give counts 3, 1 and 0, so the order is two,
        // three, one.
        for (String id : new String[] { two, two, three, two }) {
            Backend.call("POST", "iine", "entry_id", id, "user_id", taro);
        }
        RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class).setup().get();
        ListView list = (ListView) ranking.findViewById(R.id.listView);
        waitForWords(list, "two", "three", "one");
        Backend.waitFor(() -> list.getChildCount() == 3);
        // The top row shows rank 1, count 3, and hanako as the poster.
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.rank_text)).getText().toString());
        assertEquals("3", ((TextView) list.getChildAt(0).findViewById(R.id.count_text)).getText().toString());
        assertEquals("hanako", ((TextView) list.getChildAt(0).findViewById(R.id.username_text)).getText().toString());

        // Position 1 is three, the second row.
        list.performItemClick(null, 1, 1);
        assertEquals("three", openedEntry(ranking));
    }

    @Test
    public void detailShowsTheEntryPlaysItLikesAndGivesZumi() throws Exception {
        JSONObject entry = Backend.entry(hanako, "mizu");
        DetailActivity detail = detail(entry).get();
        ListView list = (ListView) detail.findViewById(R.id.listView);
        // Row 0 holds the word, row 1 the poster's name, and row 2 the comment.
        assertEquals("mizu", ((TextView) list.getChildAt(0).findViewById(R.id.detail_lookup_word)).getText().toString());
        assertEquals("hanako", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("comment of mizu", ((TextView) list.getChildAt(2)).getText().toString());
        Backend.waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.detail_image)).getDrawable() != null);
        Backend.waitFor(() -> "0".equals(zumi(detail).getText().toString()));
        // Without prURL the PR button stays invisible.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.pr_button).getVisibility());

        // The player's source is the static_url string followed by the entry's audioUploadPath.
        String audioUrl = detail.getString(R.string.static_url) + entry.getString("audioUploadPath");
        MediaPlayer player = ReflectionHelpers.getField(detail, "_mediaPlayer");
        assertEquals(DataSource.toDataSource(audioUrl), shadowOf(player).getDataSource());
        // The server serves the uploaded audio at that URL, and its length must be three bytes.
        assertEquals(3, Backend.read(new URL(audioUrl).openStream()).length);
        View play = list.getChildAt(0).findViewById(R.id.play_button);
        // Play stays disabled until the player is prepared; idling one second passes the 500 ms
        // preparation delay.
        assertFalse(play.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(play.isEnabled());
        play.performClick();
        assertTrue(player.isPlaying());

        View like = list.getChildAt(0).findViewById(R.id.like_button);
        assertFalse(like.isSelected());
        like.performClick();
        Backend.waitFor(like::isSelected);
        // After the like, the server's entries with type user_id and query taro include mizu; a
        // second click clears the selection.
        JSONArray liked = Backend.call("GET", "entries", "type", "user_id", "query", taro).getJSONArray("entries");
        assertEquals("mizu", liked.getJSONObject(0).getString("lookupWord"));
        like.performClick();
        Backend.waitFor(() -> !like.isSelected());

        // Each press adds one, 0 to 1 to 2, even from the same user.
        detail.findViewById(R.id.zumi_button).performClick();
        Backend.waitFor(() -> "1".equals(zumi(detail).getText().toString()));
        detail.findViewById(R.id.zumi_button).performClick();
        Backend.waitFor(() -> "2".equals(zumi(detail).getText().toString()));
    }

    @Test
    public void likeStartsSelectedAndPrOpensOnlyWithPrUrl() throws Exception {
        // The extra prURL pair makes the PR button appear; taro likes the entry before the screen
        // opens.
        JSONObject entry = Backend.entry(hanako, "pr", "prURL", "http://localhost/pr");
        Backend.call("POST", "like", "entry_id", entry.getString("_id"), "user_id", taro);
        // The entry is reloaded from the server so that it carries the like.
        DetailActivity detail = detail(new JSONObject(Backend.call("GET", "entries")
                .getJSONArray("entries").getJSONObject(0).toString())).get();
        ListView list = (ListView) detail.findViewById(R.id.listView);
        assertTrue(list.getChildAt(0).findViewById(R.id.like_button).isSelected());
        View pr = detail.findViewById(R.id.pr_button);
        Backend.waitFor(() -> pr.getVisibility() == View.VISIBLE);
        pr.performClick();
        // PR opens an ACTION_VIEW intent on the prURL.
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://localhost/pr"), browser.getData());

        // An entry that no one has liked may come without likes.
        JSONObject unliked = Backend.entry(hanako, "unliked");
        // likes is removed only from the JSON, not on the server, to show that a missing field
        // leaves the like unselected.
        unliked.remove("likes");
        list = (ListView) detail(unliked).get().findViewById(R.id.listView);
        assertFalse(list.getChildAt(0).findViewById(R.id.like_button).isSelected());
    }

    @Test
    public void deleteIsOfferedToTheOwnerAndConfirmedFirst() throws Exception {
        JSONObject others = Backend.entry(hanako, "theirs");
        JSONObject mine = Backend.entry(taro, "mine");
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        GridView grid = (GridView) mainController.get().findViewById(R.id.gridview);
        waitForWords(grid, "mine", "theirs");
        // Main is paused now and resumed later, as when detail covers it and then closes.
        mainController.pause();

        RoboMenu othersMenu = new RoboMenu(RuntimeEnvironment.getApplication());
        ActivityController<DetailActivity> othersDetail = detail(others);
        othersDetail.get().onCreateOptionsMenu(othersMenu);
        // hanako's entry gives taro no menu items at all, so delete is not offered.
        assertEquals(0, othersMenu.size());
        othersDetail.pause();

        ActivityController<DetailActivity> controller = detail(mine);
        DetailActivity detail = controller.get();
        RoboMenu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        detail.onOptionsItemSelected(menu.findItem(R.id.action_delete));
        // Cancel keeps detail open and both entries on the server.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(detail.isFinishing());
        assertEquals(2, Backend.call("GET", "entries").getJSONArray("entries").length());

        detail.onOptionsItemSelected(menu.findItem(R.id.action_delete));
        // OK deletes the entry and finishes detail; once detail is destroyed and main resumes, the
        // grid shows only theirs.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        controller.pause().stop().destroy();
        mainController.resume();
        waitForWords(grid, "theirs");
        assertEquals(1, Backend.call("GET", "entries").getJSONArray("entries").length());
    }

    @Test
    public void usernameRowShowsThatUsersEntriesOnHome() throws Exception {
        JSONObject entry = Backend.entry(hanako, "tida");
        Backend.entry(taro, "mine");
        Backend.entry(hanako, "mizu");
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        GridView grid = (GridView) mainController.get().findViewById(R.id.gridview);
        waitForWords(grid, "mizu", "mine", "tida");
        mainController.pause();

        ActivityController<DetailActivity> controller = detail(entry);
        ListView list = (ListView) controller.get().findViewById(R.id.listView);
        // Row 1 is the username. Clicking it finishes detail, and main shows only hanako's entries
        // on resume.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        mainController.resume();
        waitForWords(grid, "mizu", "tida");
        // Sleeps and drains once more to check that no later full reload replaces the filtered
        // list.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("mizu", "tida"), words(grid));

        // Any other return reloads all entries.
        mainController.pause().resume();
        waitForWords(grid, "mizu", "mine", "tida");
    }

    @Test
    public void favoriteTabShowsLikedEntriesAndOpensDetail() throws Exception {
        // one is not liked; two and three are liked by taro.
        Backend.entry(hanako, "one");
        for (String word : new String[] { "two", "three" }) {
            String id = Backend.entry(hanako, word).getString("_id");
            Backend.call("POST", "like", "entry_id", id, "user_id", taro);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView home = (GridView) main.findViewById(R.id.gridview);
        waitForWords(home, "three", "two", "one");
        // Selecting tab 1 leaves the home grid's list unchanged.
        main.getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("three", "two", "one"), words(home));

        // Tab 2 lists liked entries newest first, so position 1 is two.
        main.getActionBar().setSelectedNavigationItem(2);
        GridView favorites = (GridView) main.findViewById(R.id.favorite_gridview);
        waitForWords(favorites, "three", "two");
        favorites.performItemClick(null, 1, 1);
        assertEquals("two", openedEntry(main));
    }

    @Test
    public void logoutAsksThenSignsOut() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing is started before logout is chosen.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_logout));
        // Cancel leaves user_id stored; OK removes it and starts LoginActivity.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(main.getSharedPreferences("MyahkVoicePrefs", 0).getString("user_id", null));
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_logout));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, main.getSharedPreferences("MyahkVoicePrefs", 0).getString("user_id", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
