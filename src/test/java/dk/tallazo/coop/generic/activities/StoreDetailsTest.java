/*
 * Opens the details of the fourth store in the nearest-stores list, with StandInServer's clock
 * fixed at 10:00 on a chosen day. It then checks the header texts, the opening hours and their
 * exceptions, the dial and hygiene-report intents, and the more-details screen. Each test sets the
 * clock before opening the stores screen. tearDown returns the clock to the system clock in ZONE,
 * so later tests see real time. The list, text and zone helpers come from StoresTest.
 */
package dk.tallazo.coop.generic.activities;

import static dk.tallazo.coop.generic.activities.StoresTest.ZONE;
import static dk.tallazo.coop.generic.activities.StoresTest.list;
import static dk.tallazo.coop.generic.activities.StoresTest.openStores;
import static dk.tallazo.coop.generic.activities.StoresTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Clock;
import java.time.ZonedDateTime;
import java.util.List;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.server.StandInServer;
import dk.tallazo.coop.generic.ui.fragment.StoresFragment;

/**
 * Store details. The app compares exception dates with its own clock (the real one), so the
 * stand-in's clock is set in a week whose holidays are all after it, or all before it.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailsTest {

    @After
    public void tearDown() {
        // Resetting here keeps a fixed clock from leaking into tests that run later in the same
        // process.
        StandInServer.setClock(Clock.system(ZONE));
    }

    /** The details of the fourth nearest store, with the stand-in's clock at 10:00 on the given day. */
    private static StoreDetailsActivity openDetails(int year, int month, int day) {
        // The server's clock is frozen at 10:00 in ZONE on the given date, so it answers as if
        // that moment were now.
        StandInServer.setClock(Clock.fixed(ZonedDateTime.of(year, month, day, 10, 0, 0, 0, ZONE).toInstant(), ZONE));
        StoresActivity stores = openStores(true);
        ListView all = list(stores, StoresFragment.class);
        // Position 3 is the fourth row, and 3 is also passed as its id.
        all.performItemClick(all.getChildAt(3), 3, 3);
        return Host.follow(stores);
    }

    /**
     * Texts of the opening-hours container from the second on, so the container needs at least one
     * text.
     */
    private static List<String> hours(StoreDetailsActivity details) {
        List<String> hours = texts(details.findViewById(R.id.store_open_hours_container));
        // Without the first title, whose week number is the device's.
        return hours.subList(1, hours.size());
    }

    @Test
    public void theDetailsShowHoursDistanceCallHygieneReportAndDepartments() {
        // With the clock in March 2099, the server's holidays fall in late 2099 and early 2100.
        // All of them are after the app's real clock, so every exception is listed.
        StoreDetailsActivity details = openDetails(2099, 3, 2);
        // The first seven texts are name, address, postcode and town, distance (dot-grouped
        // metres), today's status, today's hours and phone number.
        assertEquals(List.of("City Market Østerbro", "Østerbrogade 98", "2100 København Ø", "2.029 m", "Open today",
                "07:00 - 22:00", "+45 3300 0002"), texts(details.findViewById(android.R.id.content)).subList(0, 7));
        // Every weekday shares 07:00 - 22:00, so the week reads as one Monday - Sunday row.
        // Exceptions show their date as dd.MM.yy, and closed days read "Lukket".
        assertEquals(List.of("Monday - Sunday", "07:00 - 22:00", "Special opening hours",
                "Thursday 24.12.99", "09:00 - 14:00", "Friday 25.12.99", "Lukket", "Saturday 26.12.99", "10:00 - 16:00",
                "Thursday 31.12.99", "08:00 - 15:00", "Friday 01.01.00", "Lukket",
                "Usual opening hours", "Monday - Sunday", "07:00 - 22:00"), hours(details));

        details.findViewById(R.id.bu_store_phone_details).performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tel: URI carries the number as displayed, spaces included.
        assertEquals("tel:+45 3300 0002", dial.getDataString());
        details.findViewById(R.id.image_view_smiley).performClick();
        Intent report = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        // The report link points at the test server on Host.port().
        assertEquals("http://127.0.0.1:" + Host.port() + "/hygiene/2", report.getDataString());

        details.findViewById(R.id.bu_detailed_view_more).performClick();
        StoreMoreDetailsActivity more = Host.follow(details);
        // The more-details screen lists the manager, then each department with its own grouped
        // hours.
        assertEquals(List.of("Store manager", "Peter Bak", "Departments", "Bakery", "Monday - Friday", "06:30 - 18:00",
                "Saturday", "07:00 - 16:00", "Sunday", "07:00 - 14:00"),
                texts(more.findViewById(android.R.id.content)));
    }

    @Test
    public void aWeekWithHolidaysShowsTheirHoursButNoPastExceptions() {
        // 21 December 2020 is a Monday. Its week's holidays are all before the real clock, so they
        // count only as that week's hours: Thursday the 24th reads 09:00 - 14:00.
        StoreDetailsActivity details = openDetails(2020, 12, 21);
        List<String> hours = hours(details);
        assertEquals(List.of("Monday - Wednesday", "07:00 - 22:00", "Thursday", "09:00 - 14:00"), hours.subList(0, 4));
        // Exceptions dated before the app's real clock are dropped, so the special-hours section
        // is left out.
        assertFalse(hours.contains("Special opening hours"));
        assertTrue(hours.contains("Usual opening hours"));
    }
}
