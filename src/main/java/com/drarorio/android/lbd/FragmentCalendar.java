/*
 * Shows a bottom sheet with a month calendar and, below it, a list of the events for the selected
 * day, loaded as a JSON array from a configured URL. onCreateView reads the arguments and pulls
 * colors out of a CSS string. onViewCreated styles the calendar, hooks up day selection and starts
 * the HTTP request. Day selection, the response and onResume all lead to filterListItems, which
 * rebuilds the list, the dot decorations for days that have events, and the array returned by
 * getJSONContentArray. EventDecorator draws either a dot under event days or a circle behind
 * today.
 */
package com.drarorio.android.lbd;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.format.ArrayWeekDayFormatter;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class that represents the calendar list fragment.
 *
 */

public class FragmentCalendar extends BottomSheetDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Obtained through a ViewModelProvider bound to the MainActivity instance, so it is shared
     * with the activity; it supplies the layout config, the search flag and the progress bar.
     */
    private GlobalViewModel globalViewModel;
    private GlobalMethods globalMethods;

    /**
     * Full response from the interface. It starts empty, so filtering before the response arrives
     * lists nothing.
     */
    private JSONArray jsonContentArrayAll;
    /**
     * Events currently listed, filled in the same order as the adapter, so a list position indexes
     * into it; replaced on every filter.
     */
    private JSONArray jsonContentArray;

    private String interfaceLink;
    private String interfaceParameter;
    private String headerTitle;
    private String headerTextButtonRight;

    private ListView dateListView;
    private MaterialCalendarView calendar;

    /**
     * Color strings taken from the css argument; an empty string means none was configured and the
     * calendar default stays.
     */
    private String todayColor;
    private String selectedColor;
    private String eventsColor;
    private String arrowColor;

    private String weekdays;

    /**
     * Constructor
     */
    public FragmentCalendar() {
        // Needs MainActivity's instance to exist already when the fragment is constructed.
        globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
        globalMethods = new GlobalMethods();

        jsonContentArrayAll = new JSONArray();
        jsonContentArray = new JSONArray();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Forces the sheet to fully expanded each time it is shown; requireNonNull fails at once
        // if the design_bottom_sheet view is not found.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior.from(Objects.requireNonNull(bottomSheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    JSONArray getJSONContentArray() {
        return jsonContentArray;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // These empty defaults only hold when there is no arguments bundle; with a bundle each
        // value is read straight from it.
        interfaceLink = "";
        interfaceParameter = "";
        headerTitle = "";
        headerTextButtonRight = "";
        String css = "";
        weekdays = "";

        if (getArguments() != null) {
            interfaceLink = getArguments().getString("interface");
            interfaceParameter = getArguments().getString("interface_parameter");
            headerTitle = getArguments().getString("header_title");
            headerTextButtonRight = getArguments().getString("header_textbutton_right");
            css = getArguments().getString("css");
            weekdays = getArguments().getString("weekdays");
        }

        // Element 0 of the result is used as the matched declaration and element 1 becomes the css
        // passed to the next lookup, so the four lookups are chained in this order. Example:
        // "background-color:#ff0000" in element 0 gives todayColor "#ff0000".
        String[] returnArray = globalMethods.getCSSString("today", Objects.requireNonNull(css));
        todayColor = returnArray[0].replace("background-color:", "");
        css = returnArray[1];

        returnArray = globalMethods.getCSSString("selected", css);
        selectedColor = returnArray[0].replace("background-color:", "");
        css = returnArray[1];

        returnArray = globalMethods.getCSSString("events", css);
        // The events and arrow entries strip "color:" instead of "background-color:".
        eventsColor = returnArray[0].replace("color:", "");
        css = returnArray[1];

        returnArray = globalMethods.getCSSString("arrow", css);
        arrowColor = returnArray[0].replace("color:", "");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (getView() != null) {
            // Set background color of view to the configured layout background color
            if (globalViewModel.getJsonLayoutConfig() != null) {
                if (!globalViewModel.getJsonLayoutConfig().optString("background_color").equals("")) {
                    // Keeps the first seven characters, the "#rrggbb" form that Color.parseColor
                    // accepts, so "#112233ff" becomes "#112233".
                    String backgroundColor = globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0, 7);
                    getView().setBackgroundColor(Color.parseColor(backgroundColor));
                }
            }

            // Set header title and right button text
            globalMethods.setHeaderTitleAndButton(headerTitle, headerTextButtonRight);

            // Initialize MaterialCalendarView
            calendar = getView().findViewById(R.id.calendarView);

            calendar.setTileHeight(100);

            if (!arrowColor.equals("")) {
                calendar.setArrowColor(Color.parseColor(arrowColor));
            }
            if (!selectedColor.equals("")) {
                calendar.setSelectionColor(Color.parseColor(selectedColor));
            }
            // Labels are comma-separated, one per weekday, e.g. "Mo,Tu,We,Th,Fr,Sa,Su".
            if (!weekdays.equals("")) {
                calendar.setWeekDayFormatter(new ArrayWeekDayFormatter(weekdays.split(",")));
            }

            calendar.setOnDateChangedListener(new OnDateSelectedListener() {
                @Override
                public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                    // Clearing removes the today circle along with the dots; filterListItems adds
                    // the dots back, and the circle is added again only when another day than
                    // today is selected.
                    calendar.removeDecorators();
                    filterListItems(date);
                    if (!date.equals(CalendarDay.today())) {
                        HashSet<CalendarDay> dates = new HashSet<>();
                        dates.add(CalendarDay.today());
                        calendar.addDecorator(new EventDecorator(Color.GRAY, dates, true));
                    }
                }
            });

            // In search mode the calendar is hidden, and filterListItems lists every shown event
            // regardless of date.
            if (globalViewModel.getFragmentCalenderSearchActive()) {
                calendar.setVisibility(View.GONE);
            }

            // Initialize list
            dateListView = getView().findViewById(R.id.calendarDatesList);

            if ((!interfaceLink.equals(""))) {
                // Offline, no request is made and the list keeps whatever the last filter
                // produced.
                if (!globalMethods.isConnectedToInternet()) {
                    return;
                }

                // The URL is extended with the string built from interfaceParameter.
                interfaceLink = interfaceLink + globalMethods.getInterfaceParameterString(interfaceParameter);

                AsyncHttpClient client = new AsyncHttpClient();
                client.get(interfaceLink, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        // Once a day is selected (by the user or after 1250 ms), the list and the
                        // dots are filtered again with the response.
                        jsonContentArrayAll = response;
                        // A null context means the fragment is no longer attached, and
                        // filterListItems would fail on requireNonNull(getContext()).
                        if (getContext() != null && calendar.getSelectedDate() != null)
                            filterListItems(calendar.getSelectedDate());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        // Failure is only logged; the list and the progress bar are left as they
                        // are.
                        Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Method to filter events (list items).
     *
     * @param date the selected calendar day
     */
    private void filterListItems(@NonNull CalendarDay date) {
        // dates gathers every day covered by any event, for the dots, while the list only gets
        // events covering the selected day.
        HashSet<CalendarDay> dates = new HashSet<>();
        // The comparisons below assume this equals the midnight value obtained by parsing a
        // dd-MM-yyyy string for the same day.
        long calendarDayInMillis = date.getDate().getTime();

        jsonContentArray = new JSONArray();
        ListAdapter adapter = new ListAdapter(Objects.requireNonNull(getContext()));

        for (int i = 0; i < jsonContentArrayAll.length(); i++) {
            try {

                // Entries with showInApp "No" are neither listed nor dotted.
                if (jsonContentArrayAll.getJSONObject(i).optString("showInApp").equals("No")) {
                    continue;
                }

                if (globalViewModel.getFragmentCalenderSearchActive()) {
                    adapter.addItem(jsonContentArrayAll.getJSONObject(i));
                    jsonContentArray.put(jsonContentArrayAll.getJSONObject(i));

                } else {
                    Calendar eventDateStartCalendar = Calendar.getInstance(Locale.GERMAN);
                    // The field holds Unix seconds; appending "000" turns them into milliseconds,
                    // e.g. "1700000000" becomes 1700000000000. A missing field gives "000", i.e.
                    // 0, and non-numeric text throws NumberFormatException, which is caught below.
                    eventDateStartCalendar.setTimeInMillis(Long.parseLong(jsonContentArrayAll.getJSONObject(i).optString("event_date_start") + "000"));
                    // Formatting to a day string and parsing it back drops the time of day, so
                    // eventDateStartInMillis is midnight of the start day.
                    String eventDateStart = DateFormat.format("dd-MM-yyyy", eventDateStartCalendar).toString();

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.GERMANY);
                    long eventDateStartInMillis = Objects.requireNonNull(simpleDateFormat.parse(eventDateStart)).getTime();

                    dates.add(CalendarDay.from(eventDateStartCalendar));

                    // Without an end date the event lasts one day and is listed only when the
                    // selected day equals its start day.
                    if (jsonContentArrayAll.getJSONObject(i).optString("event_date_end").equals("")) {
                        if (calendarDayInMillis == eventDateStartInMillis) {
                            adapter.addItem(jsonContentArrayAll.getJSONObject(i));
                            jsonContentArray.put(jsonContentArrayAll.getJSONObject(i));
                        }
                    } else {
                        Calendar eventDateEndCalendar = Calendar.getInstance(Locale.GERMAN);
                        eventDateEndCalendar.setTimeInMillis(Long.parseLong(jsonContentArrayAll.getJSONObject(i).optString("event_date_end") + "000"));
                        String eventDateEnd = DateFormat.format("dd-MM-yyyy", eventDateEndCalendar).toString();
                        long eventDateEndInMillis = Objects.requireNonNull(simpleDateFormat.parse(eventDateEnd)).getTime();

                        // Walks day by day from the start, dotting each day, until the end day's
                        // string is reached or the time passes the end. Example: start on the 10th
                        // at 18:00 and end on the 12th at 09:00 adds the 11th and the 12th. The
                        // walk moves eventDateStartCalendar, but eventDateStartInMillis was taken
                        // before it.
                        while (!DateFormat.format("dd-MM-yyyy", eventDateStartCalendar).toString().equals(eventDateEnd)
                                && eventDateStartCalendar.getTimeInMillis() < eventDateEndCalendar.getTimeInMillis()) {
                            eventDateStartCalendar.add(Calendar.DATE, 1);
                            dates.add(CalendarDay.from(eventDateStartCalendar));
                        }
                        // An inclusive range on midnight values: with the example above, a
                        // selected 10th, 11th or 12th lists the event.
                        if (calendarDayInMillis >= eventDateStartInMillis && calendarDayInMillis <= eventDateEndInMillis) {
                            adapter.addItem(jsonContentArrayAll.getJSONObject(i));
                            jsonContentArray.put(jsonContentArrayAll.getJSONObject(i));
                        }
                    }
                }
            } catch (JSONException | ParseException | NumberFormatException e) {
                // A bad entry is printed and skipped; the remaining entries are still processed.
                e.printStackTrace();
            }
        }

        int color = Color.GRAY;
        if (!eventsColor.equals("")) color = Color.parseColor(eventsColor);

        // Dots are gray unless an events color was configured.
        calendar.addDecorator(new EventDecorator(color, dates, false));
        dateListView.setAdapter(adapter);
        dateListView.setOnItemClickListener(this);

        // The progress bar is hidden after every filter, whether or not anything matched.
        globalViewModel.getProgressBar().setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onViewCreated has already set calendar, so returning to the screen re-filters the
        // current selection.
        if (calendar.getSelectedDate() != null) {
            this.filterListItems(calendar.getSelectedDate());
        } else {
            // With no selected date, today is selected after 1250 ms. Whatever jsonContentArrayAll
            // holds then is what gets listed, until the response arrives.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getContext() == null) return; // the calendar was closed meanwhile
                    calendar.setDateSelected(CalendarDay.today(), true);
                    filterListItems(CalendarDay.today());
                }
            }, 1250);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is forwarded unchanged; it matches the index in jsonContentArray because
        // both were filled together.
        globalMethods.onListItemClickGlobal(position);
    }

    /**
     * Marks the days in its set, either with a colored dot or, in today mode, with an oval
     * background.
     */
    private class EventDecorator implements DayViewDecorator {

        private final int color;
        private final HashSet<CalendarDay> dates;
        private final boolean today;

        private EventDecorator(int color, Collection<CalendarDay> dates, boolean today) {
            this.color = color;
            // Works on its own copy of the given days, so later changes to the caller's set do not
            // affect it.
            this.dates = new HashSet<>(dates);
            this.today = today;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            if (today) {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.OVAL);
                // In today mode the color passed to the constructor is not used; the configured
                // today color is used, or light gray "#eeeeee" when none was set.
                gd.setColor(Color.parseColor(((!todayColor.equals("")) ? todayColor : "#eeeeee")));
                view.setBackgroundDrawable(gd);
            } else {
                // A dot of radius 7 in the event color.
                view.addSpan(new DotSpan(7, color));
            }
        }
    }
}
