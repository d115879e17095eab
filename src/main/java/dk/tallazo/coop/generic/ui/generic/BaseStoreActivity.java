/*
 * Turns a store's per-day opening hours into display rows. mergeDaysToRanges walks the week from
 * day 1 to day 7 and folds consecutive days with equal from and to times into OpeningHoursDayRange
 * objects, each carrying a ready-made day label and hours text. makeViewForOpeningHours then
 * inflates one timetable row plus a divider per range into a caller-supplied section.
 */
package dk.tallazo.coop.generic.ui.generic;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.data.store.BaseOpeningHours;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Grundklasse for aktiviteter, der viser butikkers åbningstider.
 *
 */
public class BaseStoreActivity extends BaseActivity {

    public static final int NUMBER_OF_DAYS_IN_WEEK = 7;

    /**
     * One timetable row: a run of weekdays, or one dated day, with its times and the two display
     * strings built once in the constructor.
     */
    public static class OpeningHoursDayRange {

        private Date date = null;
        private String label;

        private int startDay;
        private int endDay;
        private String fromTime;
        private String toTime;
        private String hours;

        /**
         * Date(0, 0, n) is day n of January 1900, and 1 January 1900 was a Monday; day 0 rolls
         * back to Sunday 31 December 1899. So 0 labels Sunday, 1 Monday and 6 Saturday, named
         * through DateFormat pattern EEEE in the device locale.
         */
        private String makeLabelForDayNumbers(final int startDay, final int endDay) {
            String s;
            Date dateStart = new Date(0, 0, startDay);
            Date dateEnd = new Date(0, 0, endDay);
            CharSequence itemPresentation = DateFormat.format("EEEE", dateStart);
            // A run such as 1 to 5 gives Monday - Friday and a single day gives just its name;
            // both go through Util.fixCaseStartFromUpperOthersLower.
            if (startDay != endDay) {
                CharSequence itemPresentation1 = DateFormat.format("EEEE", dateEnd);
                String format = String.format("%s - %s", itemPresentation, itemPresentation1);
                s = Util.fixCaseStartFromUpperOthersLower(format);
            } else {
                String format = String.format("%s", itemPresentation);
                s = Util.fixCaseStartFromUpperOthersLower(format);
            }
            return s;
        }

        /**
         * "Lukket" as the opening time is shown alone; otherwise 08:00 and 20:00 become 08:00 -
         * 20:00.
         */
        private String makeLabelForHours(final String fromHour, final String tillHour) {
            String s;
            if (!"Lukket".equals(fromHour)) {
                s = String.format("%s - %s", fromHour, tillHour);
            } else {
                s = String.format("%s", fromHour);
            }
            return s;
        }

        /**
         * Both days are reduced modulo 7 before labelling, so a range ending on day 7 is labelled
         * with Sunday.
         */
        public OpeningHoursDayRange(final int startDay, final int endDay, final String fromHour, final String tillHour) {
            this.endDay = endDay % NUMBER_OF_DAYS_IN_WEEK;
            this.startDay = startDay % NUMBER_OF_DAYS_IN_WEEK;
            this.fromTime = fromHour;
            this.toTime = tillHour;
            this.label = makeLabelForDayNumbers(this.startDay, this.endDay);
            this.hours = makeLabelForHours(fromTime, toTime);
        }

        public OpeningHoursDayRange(final int dayNumber, final Date date, final String fromHour, final String tillHour) {
            this.date = date;
            this.endDay = dayNumber % NUMBER_OF_DAYS_IN_WEEK;
            this.startDay = dayNumber % NUMBER_OF_DAYS_IN_WEEK;
            this.fromTime = fromHour;
            this.toTime = tillHour;
            this.label = makeLabelForException(startDay, this.date);
            this.hours = makeLabelForHours(fromTime, toTime);
        }

        /**
         * Weekday name followed by the date as dd.MM.yy; unlike range labels, this is not passed
         * through the case helper.
         */
        private String makeLabelForException(final int dayNumber, final Date date) {
            Date dateDay = new Date(0, 0, dayNumber);
            CharSequence itemPresentation = DateFormat.format("EEEE", dateDay);
            CharSequence datePresentation = DateFormat.format("dd.MM.yy", date);
            return String.format("%s %s", itemPresentation, datePresentation);
        }

        /**
         * Shifts day numbers down by one with wraparound: 1 gives 0, 2 gives 1, 7 gives 6. Adding
         * 7 first makes 0 give 6 instead of -1.
         */
        public static int convertAndroidDayNumberToApplication(final Integer dagnummer) {
            return ((dagnummer - 1) + NUMBER_OF_DAYS_IN_WEEK) % NUMBER_OF_DAYS_IN_WEEK;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(final Date date) {
            this.date = date;
        }

        public int getStartDay() {
            return startDay;
        }

        /**
         * None of the setters rebuild label or hours; those keep the text computed in the
         * constructor.
         */
        public void setStartDay(final int startDay) {
            this.startDay = startDay;
        }

        public int getEndDay() {
            return endDay;
        }

        public void setEndDay(final int endDay) {
            this.endDay = endDay;
        }

        public String getFromTime() {
            return fromTime;
        }

        public void setFromTime(final String fromTime) {
            this.fromTime = fromTime;
        }

        public String getToTime() {
            return toTime;
        }

        public void setToTime(final String toTime) {
            this.toTime = toTime;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(final String label) {
            this.label = label;
        }

        public String getHours() {
            return hours;
        }

        public void setHours(final String hours) {
            this.hours = hours;
        }
    }

    /**
     * Returns an empty list for null or empty input. Each entry needs a day number from 0 to 7 and
     * non-null times, or the lookups below throw.
     */
    protected List<OpeningHoursDayRange> mergeDaysToRanges(final BaseOpeningHours[] daysArray) {
        List<OpeningHoursDayRange> rangesList = new ArrayList<OpeningHoursDayRange>(NUMBER_OF_DAYS_IN_WEEK);

        if (daysArray != null && daysArray.length > 0) {
            // Building an array with dayNumber as index, so we can traverse the weeks in order.
            int index = 0;
            // Slot n holds the daysArray position of the entry with day number n; day numbers
            // missing from the input keep the default 0 and so read daysArray[0].
            int[] dayNumberToIndex = new int[NUMBER_OF_DAYS_IN_WEEK + 1];
            for (BaseOpeningHours day : daysArray) {
                int dayNumber = day.getDayNumber();
                dayNumberToIndex[dayNumber] = index;
                index++;
            }
            // Cheat to make the indexes wrap to the first element.
            dayNumberToIndex[dayNumberToIndex.length - 1] = 0;

            // After the wrap step, slot 7 always reads daysArray[0]. currentRange is the first day
            // of the open run, and -1 means no run is open.
            int currentRange = -1;
            int currentEnd = -1;
            // Example: days 1 to 5 open 08:00-20:00, day 6 open 09:00-18:00, and daysArray[0] is
            // day 1. Days 1 to 5 extend one run, and day 6 closes it as (1,5) and starts a new
            // run. Day 7 reads daysArray[0] and closes (6,6), then starts the final run, which is
            // added after the loop.
            for (int i = 1; i < NUMBER_OF_DAYS_IN_WEEK + 1; i++) {
                if (currentRange == -1) {
                    currentRange = i;
                    currentEnd = i;
                }

                // A day joins the run only when both its times equal those of the run's first day.
                // The i-- rerun cannot repeat forever, because i then becomes the new start and is
                // compared with itself.
                if ((daysArray[dayNumberToIndex[currentRange]].getFromTime().equals(daysArray[dayNumberToIndex[i]].getFromTime()))
                        && (daysArray[dayNumberToIndex[currentRange]].getToTime().equals(daysArray[dayNumberToIndex[i]].getToTime()))) {
                    currentEnd = i;
                } else {
                    // Store current range, and start new one.
                    rangesList.add(new OpeningHoursDayRange(currentRange, currentEnd, daysArray[dayNumberToIndex[currentRange]]
                            .getFromTime(), daysArray[dayNumberToIndex[currentRange]].getToTime()));
                    // Reset values
                    currentRange = -1;
                    // Run last iteration again to make sure we do not miss a range.
                    i--;
                }
            }

            // Skal tilføje sidste element.
            if (currentRange != -1) {
                rangesList.add(new OpeningHoursDayRange(currentRange, currentEnd, daysArray[dayNumberToIndex[currentRange]].getFromTime(),
                        daysArray[dayNumberToIndex[currentRange]].getToTime()));
            }
        }

        return rangesList;
    }

    /**
     * Adds nothing, not even the header, for a null or empty list. Each row is inflated unattached
     * so its texts and font are set before addView, and every row, including the last, is followed
     * by a divider.
     */
    protected void makeViewForOpeningHours(final ViewGroup openHoursSection, final String title,
            final List<OpeningHoursDayRange> rangesList) {
        if (rangesList != null && rangesList.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (title != null && title.length() > 0) {
                createTimetableHeader(openHoursSection, title, inflater);
            }
            Typeface font = FontManager.MAIN.getTypeface();
            for (OpeningHoursDayRange range : rangesList) {
                ViewGroup rangeLayout = (ViewGroup) inflater.inflate(R.layout.store_timetable, openHoursSection, false);
                TextView days = (TextView) rangeLayout.findViewById(R.id.days);
                TextView hours = (TextView) rangeLayout.findViewById(R.id.hours);
                hours.setTypeface(font);
                days.setTypeface(font);

                days.setText(range.getLabel());
                hours.setText(range.getHours());

                openHoursSection.addView(rangeLayout);
                View divider = createDivider();
                openHoursSection.addView(divider);
            }
        }
    }

    protected void makeViewForOpeningHours(final ViewGroup openHoursSection, final List<OpeningHoursDayRange> rangesList) {
        this.makeViewForOpeningHours(openHoursSection, null, rangesList);

    }

    protected void createTimetableHeader(final ViewGroup openHoursSection, final String title, final LayoutInflater inflater) {
        TextView titleView = (TextView) inflater.inflate(R.layout.store_timetable_header, openHoursSection, false);
        titleView.setText(title);
        titleView.setTypeface(FontManager.MAIN.getTypeface());
        openHoursSection.addView(titleView);
    }

    protected View createDivider() {
        View divider = new View(this);
        divider.setBackgroundResource(R.drawable.line_horizontal);
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        return divider;
    }

}
