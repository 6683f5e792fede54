package com.gp.android.shippingcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.UspsRateServer;

/** The app's jobs, from MainActivity's form through ResultActivity's rate list, against the stand-in rate service. */
@RunWith(RobolectricTestRunner.class)
public class ShippingCostTest {
    private static HttpServer rateServer;

    @BeforeClass
    public static void startRateServer() throws Exception {
        rateServer = UspsRateServer.start(0);
    }

    @AfterClass
    public static void stopRateServer() {
        rateServer.stop(0);
    }

    @Before
    public void pointAppAtRateServer() {
        System.setProperty("usps.api.url", "http://127.0.0.1:" + rateServer.getAddress().getPort() + "/ShippingAPI.dll");
    }

    @Test
    public void startShowsDomesticForm() {
        Activity form = form().get();

        assertTrue(((CheckBox) form.findViewById(R.id.shipTypeCheckBox)).isChecked());
        assertRouteShown(form, true);
    }

    @Test
    public void uncheckingDomesticShowsCountriesAndCheckingRestoresZips() {
        Activity form = form().get();
        Spinner countries = form.findViewById(R.id.countrySpinner);

        form.findViewById(R.id.shipTypeCheckBox).performClick();
        assertRouteShown(form, false);
        assertEquals("Canada", countries.getItemAtPosition(0));
        assertTrue(countries.getCount() > 1);

        form.findViewById(R.id.shipTypeCheckBox).performClick();
        assertRouteShown(form, true);
    }

    @Test
    public void invalidFormShowsErrorsAndStartsNothing() {
        Activity form = form().get();
        String zipMessage = form.getString(R.string.zip_validation_message);
        String weightMessage = form.getString(R.string.package_weight_validation_message);

        type(form, R.id.fromZipEditText, "1234");
        type(form, R.id.toZipEditText, "94105");
        type(form, R.id.weightLbsEditText, "2");
        assertNull(submit(form));
        assertEquals(zipMessage, ((EditText) form.findViewById(R.id.fromZipEditText)).getError().toString());
        assertNull(((EditText) form.findViewById(R.id.toZipEditText)).getError());
        assertEquals(zipMessage, ShadowToast.getTextOfLatestToast());

        type(form, R.id.fromZipEditText, "10001");
        type(form, R.id.weightLbsEditText, "");
        assertNull(submit(form));
        assertEquals(weightMessage, ((EditText) form.findViewById(R.id.weightLbsEditText)).getError().toString());
        assertEquals(weightMessage, ((EditText) form.findViewById(R.id.weighOzEditText)).getError().toString());
        assertEquals(form.getString(R.string.package_weight_validation_toast_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void submitStartsResultsWithDefaultsFilledAcrossAParcel() {
        Activity form = form().get();
        type(form, R.id.packageLength, "12");
        type(form, R.id.packageHeight, "5");
        Intent started = domestic(form, "10001", "94105", "", "8");
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());

        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        received.setExtrasClassLoader(SearchCriteria.class.getClassLoader());
        SearchCriteria criteria = received.getParcelableExtra(Constants.SearchCriteria);

        assertTrue(criteria.IsDomestic);
        assertEquals("10001", criteria.FromZip);
        assertEquals("94105", criteria.ToZip);
        assertEquals(0, criteria.Lb);
        assertEquals(8, criteria.Oz);
        assertEquals(12, criteria.Length);
        assertEquals(1, criteria.Width);
        assertEquals(5, criteria.Height);
        assertEquals("Canada", criteria.Country);
    }

    @Test
    public void formSurvivesRecreateInInternationalMode() {
        ActivityController<MainActivity> controller = form();
        Activity form = controller.get();
        form.findViewById(R.id.shipTypeCheckBox).performClick();
        ((Spinner) form.findViewById(R.id.countrySpinner)).setSelection(8);
        type(form, R.id.weightLbsEditText, "3");
        type(form, R.id.weighOzEditText, "4");
        type(form, R.id.packageLength, "12");
        type(form, R.id.packageWidth, "9");
        type(form, R.id.packageHeight, "5");

        Activity again = controller.recreate().get();

        assertFalse(((CheckBox) again.findViewById(R.id.shipTypeCheckBox)).isChecked());
        assertRouteShown(again, false);
        assertEquals("Japan", ((Spinner) again.findViewById(R.id.countrySpinner)).getSelectedItem());
        assertEquals("3", text(again, R.id.weightLbsEditText));
        assertEquals("4", text(again, R.id.weighOzEditText));
        assertEquals("12", text(again, R.id.packageLength));
        assertEquals("9", text(again, R.id.packageWidth));
        assertEquals("5", text(again, R.id.packageHeight));
    }

    @Test
    public void resultSummaryShowsRouteWeightAndDimensions() {
        Activity domestic = results(domestic("10001", "94105", "2", "3"));
        assertEquals("From: 10001 To: 94105", text(domestic, R.id.packageFromAndToTextView));
        assertEquals("Package Weight: 2 Lb(s) 3 Oz", text(domestic, R.id.packageWeightTextView));
        assertEquals("Package Dimesions: 1(L)x1(W)x1(H)\n", text(domestic, R.id.packageDimensionsTextView));

        Activity international = results(international(8, "5"));
        assertEquals("From: USA To: Japan", text(international, R.id.packageFromAndToTextView));
        assertEquals("Package Weight: 5 Lb(s) 0 Oz", text(international, R.id.packageWeightTextView));
    }

    @Test
    public void domesticRatesAreListedCheapestFirst() {
        List<String[]> rows = rows(results(domestic("10001", "94105", "2", "3")));

        assertTrue(rows.size() >= 4);
        assertOrderedUspsRows(rows);
        assertTrue(names(rows).contains("Media Mail Parcel"));
        assertTrue(names(rows).contains("Priority Mail 2-Day™"));
    }

    @Test
    public void internationalRatesAreListedCheapestFirst() {
        List<String[]> rows = rows(results(international(8, "3")));

        assertTrue(rows.size() >= 3);
        assertOrderedUspsRows(rows);
        assertTrue(names(rows).contains("Priority Mail International®"));
        assertTrue(names(rows).contains("Global Express Guaranteed® (GXG)"));
    }

    @Test
    public void rateServiceRefusingOrDownLeavesListEmptyAndDialogGone() throws Exception {
        // The service refuses a package of no weight with an Error element.
        assertTrue(rows(results(domestic("10001", "94105", "0", ""))).isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("usps.api.url", "http://127.0.0.1:" + closedPort + "/ShippingAPI.dll");
        assertTrue(rows(results(domestic("10001", "94105", "2", ""))).isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static ActivityController<MainActivity> form() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static Intent domestic(String fromZip, String toZip, String lbs, String oz) {
        return domestic(form().get(), fromZip, toZip, lbs, oz);
    }

    private static Intent domestic(Activity form, String fromZip, String toZip, String lbs, String oz) {
        type(form, R.id.fromZipEditText, fromZip);
        type(form, R.id.toZipEditText, toZip);
        type(form, R.id.weightLbsEditText, lbs);
        type(form, R.id.weighOzEditText, oz);
        return submit(form);
    }

    private static Intent international(int country, String lbs) {
        Activity form = form().get();
        form.findViewById(R.id.shipTypeCheckBox).performClick();
        ((Spinner) form.findViewById(R.id.countrySpinner)).setSelection(country);
        type(form, R.id.weightLbsEditText, lbs);
        return submit(form);
    }

    private static Intent submit(Activity form) {
        form.findViewById(R.id.estimateShippingCostButton).performClick();
        return shadowOf(form).getNextStartedActivity();
    }

    /** Starts ResultActivity from the form's intent and runs the main looper until its rate request ends. */
    private static Activity results(Intent intent) {
        Activity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        long deadline = System.currentTimeMillis() + 30_000;
        while (ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return activity;
    }

    /** Price, service name and provider of each row as the list's adapter shows them. */
    private static List<String[]> rows(Activity results) {
        ListView list = results.findViewById(R.id.listViewShippingCost);
        ListAdapter adapter = list.getAdapter();
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(new String[] {text(row, R.id.priceTextView), text(row, R.id.shippingTypeTextView), text(row, R.id.shippingProviderTextView)});
        }
        return rows;
    }

    private static void assertOrderedUspsRows(List<String[]> rows) {
        double previous = 0;
        for (String[] row : rows) {
            assertTrue(row[0], row[0].matches("\\d{0,3}\\.\\d\\d"));
            assertTrue(Double.parseDouble(row[0]) > previous);
            previous = Double.parseDouble(row[0]);
            assertFalse(row[1], row[1].contains("<") || row[1].contains("&"));
            assertEquals("USPS", row[2]);
        }
    }

    private static List<String> names(List<String[]> rows) {
        List<String> names = new ArrayList<>();
        for (String[] row : rows)
            names.add(row[1]);
        return names;
    }

    /** Domestic shows both zip fields and hides the country spinner; international the reverse. */
    private static void assertRouteShown(Activity form, boolean domestic) {
        int zips = domestic ? View.VISIBLE : View.INVISIBLE;
        assertEquals(zips, form.findViewById(R.id.fromZipEditText).getVisibility());
        assertEquals(zips, form.findViewById(R.id.toZipEditText).getVisibility());
        assertEquals(domestic ? View.INVISIBLE : View.VISIBLE, form.findViewById(R.id.countrySpinner).getVisibility());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
