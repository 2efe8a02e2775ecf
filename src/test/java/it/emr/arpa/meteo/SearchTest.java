/*
 * Robolectric tests of place search and of removing saved places, driven through the search field,
 * the result list and each page's remove button. searchFor types a query and presses Enter, and
 * row turns an adapter position into "name / region" text so results can be compared. Picking a
 * result either adds a page to the forecast pager and a row to the preferences database, or moves
 * to the page that already exists. Removal goes through a confirmation alert handled by
 * removePage. The tests check the pager count, the current item and the database after each step.
 */
package it.emr.arpa.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.Controllers.SearchController;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;

public class SearchTest extends AppHarness {

    /**
     * Sends Enter as a key down followed by a key up on the search field, then lets the search
     * run. The same results ListView is returned each time, so earlier references to it still show
     * the latest results.
     */
    ListView searchFor(MainActivity main, String text) {
        main.findViewById(R.id.bsearch).performClick();
        host.run(500);
        EditText form = (EditText) main.findViewById(R.id.search_form);
        form.setText(text);
        form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        host.run(800);
        return (ListView) main.findViewById(R.id.search_results);
    }

    static String row(ListView results, int position) {
        // Asks the adapter for a fresh view (null convertView), so the row's text can be read
        // without the list being laid out.
        View row = results.getAdapter().getView(position, null, results);
        return text(row, R.id.item_name) + " / " + text(row, R.id.item_region);
    }

    @Test
    public void searchListsDeduplicatedPlacesAndATapSavesOneAsAPage() {
        MainActivity main = launch(MODENA);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager_content);
        ListView results = searchFor(main, "villa");
        // Rows are gathered in a set, so the check does not depend on the order of the results.
        Set<String> rows = new HashSet<String>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            rows.add(row(results, i));
        }
        assertEquals(Set.of("Villanova / Castenaso (BO)", "Villanova / Bagnacavallo (RA)"), rows);

        // Finds the Bagnacavallo (RA) row whichever order the two rows come in.
        int ra = row(results, 0).endsWith("(RA)") ? 0 : 1;
        shadowOf(results).performItemClick(ra);
        host.run(300);
        // The two pages from launch plus the new place make 3, and the pager moves to the new last
        // page, index 2.
        assertEquals(3, forecast().pagerAdapter.count);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(host.until(() -> page(2) != null && page(2).getView() != null
                && text(page(2).getView(), R.id.forecast_day).length() > 0, 5000));
        assertEquals("Villanova", text(page(2).getView(), R.id.detail_location));
        // The database is opened before it is read here.
        main.getDb().open();
        assertEquals(44.4253, main.getDb().getPref("Villanova").getLat(), 1e-6);

        // a place already saved is not added again: the pager goes to its page
        pager.setCurrentItem(1);
        host.run(300);
        results = searchFor(main, "villa");
        shadowOf(results).performItemClick(row(results, 0).endsWith("(RA)") ? 0 : 1);
        host.run(300);
        assertEquals(3, forecast().pagerAdapter.count);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void searchingTheSavedCurrentPlaceGoesToItsPage() {
        MainActivity main = launch(MODENA);
        // The remove click only opens the confirmation alert, which is left unanswered here, so
        // the Modena page stays. The search must then move to that page, index 1, and not add a
        // third page.
        page(1).getView().findViewById(R.id.detail_remove).performClick();
        ListView results = searchFor(main, "Modena");
        assertEquals("Modena / Modena (MO)", row(results, 0));
        shadowOf(results).performItemClick(0);
        host.run(300);
        assertEquals(2, forecast().pagerAdapter.count);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager_content)).getCurrentItem());
    }

    @Test
    public void shortSearchSendsNothingAndAnUnknownPlaceShowsNoResults() throws Exception {
        MainActivity main = launch(MODENA);
        // A two-letter query shows neither the loading indicator nor the no-results text, and
        // lists nothing.
        ListView results = searchFor(main, "bo");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.loading).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.search_no_results).getVisibility());
        assertEquals(0, results.getAdapter().getCount());

        // A query with no match keeps the list empty and shows the no-results text.
        searchFor(main, "Zzzz");
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_no_results).getVisibility());
        assertEquals(0, results.getAdapter().getCount());

        // a result that does not parse is skipped, and the others are listed
        for (Fragment screen : main.getSupportFragmentManager().getFragments()) {
            // Feeds the results straight to the controller: the first entry's lat "?" cannot be
            // parsed, and only the second entry is listed.
            if (screen instanceof SearchController) {
                ((SearchController) screen)._showAddresses(new JSONArray("[{\"locality\":\"Carpi\",\"lat\":\"?\"},"
                        + "{\"locality\":\"Carpi\",\"lat\":\"44.78\",\"lon\":\"10.88\",\"municipality\":\"Carpi\",\"province\":\"MO\"}]"));
            }
        }
        assertEquals("Carpi / Carpi (MO)", row(results, 0));
    }

    @Test
    public void removingSavedPlacesDeletesTheirRowsAndPagesAndCompactsThePager() {
        // The first launch creates the app's database, so the three places can be written before
        // the launch at MODENA. That launch then shows 2 + 3 = 5 pages.
        host.launch();
        host.until(() -> host.front() instanceof MainActivity, 3000);
        PrefsData prefs = new PrefsData(App.context());
        prefs.open();
        prefs.createPref("Parma", "44.8015", "10.3279");
        prefs.createPref("Ferrara", "44.8381", "11.6198");
        prefs.createPref("Rimini", "44.0678", "12.5695");
        MainActivity main = launch(MODENA);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager_content);
        assertEquals(5, forecast().pagerAdapter.count);
        // Cancelling leaves both the page and the row. Confirming deletes both, and the later
        // pages move down one place, so Rimini goes from index 4 to index 3.
        removePage(main, pager, 2, "Parma", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(5, forecast().pagerAdapter.count);
        assertNotNull(main.getDb().getPref("Parma"));

        removePage(main, pager, 2, "Parma", AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, forecast().pagerAdapter.count);
        assertNull(main.getDb().getPref("Parma"));
        assertTrue(host.until(() -> page(3) != null && page(3).getView() != null, 5000));
        assertEquals("Rimini", page(3).location);

        // After Ferrara is also removed, only Rimini is left in the database, and its page moves
        // to index 2.
        removePage(main, pager, 2, "Ferrara", AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, forecast().pagerAdapter.count);
        main.getDb().open();
        assertEquals(1, main.getDb().getAllPrefs().size());
        assertNotNull(main.getDb().getPref("Rimini"));
        pager.setCurrentItem(2);
        assertTrue(host.until(() -> page(2) != null && page(2).getView() != null, 5000));
        assertEquals("Rimini", page(2).location);
    }

    void removePage(MainActivity main, ViewPager pager, int position, String place, int button) {
        pager.setCurrentItem(position);
        // Waits until the page at that position shows the expected place before pressing remove,
        // so the test never removes a page that has not finished loading or a different place.
        assertTrue(host.until(() -> page(position) != null && page(position).getView() != null
                && text(page(position).getView(), R.id.detail_location).equals(place), 5000));
        page(position).getView().findViewById(R.id.detail_remove).performClick();
        assertEquals(main.getString(R.string.conferma_rimozione), alertMessage());
        pressAlert(button);
        host.run(300);
    }
}
