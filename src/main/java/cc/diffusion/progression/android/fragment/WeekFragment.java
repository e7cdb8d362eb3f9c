/*
 * Shows a one-week header of seven tappable dates above a day pager, and turns pager swipes and
 * arrow taps into day or week changes. The host activity, cast to CalendarFragmentManager,
 * supplies the layouts, decides whether changes are allowed and performs week changes; subclasses
 * build the day adapter and report which days have entries. Pager pages 1 to 7 map to day indexes
 * 0 to 6, while reaching page 0 or 8 moves to the previous or next week. Views exist only after
 * onCreateView, so update() does nothing before then and set() just stores values.
 */
package cc.diffusion.progression.android.fragment;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.android.utils.progressionCalendar.CustomViewPager;
import cc.diffusion.progression.android.utils.progressionCalendar.WeekDay;
import cc.diffusion.progression.android.utils.progressionCalendar.WeekPeriod;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class WeekFragment extends ProgressionFragment {
    /** Logger */
    Logger LOG = Logger.getLogger(WeekFragment.class);
    /**
     * Only the central week builds a day pager and shows a selected date; changeWeek clears this
     * flag before asking the activity to switch weeks.
     */
    private boolean isCentralWeek;
    protected WeekPeriod period;
    protected CalendarFragmentManager weekFragmentManager;
    public CustomViewPager dayPager;
    /**
     * Null until onCreateView inflates the layout, which is why update() checks it.
     */
    private ViewGroup root;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The host activity must implement CalendarFragmentManager, otherwise this cast throws
        // ClassCastException.
        weekFragmentManager = (CalendarFragmentManager) getActivity();
        root = (ViewGroup) inflater.inflate(weekFragmentManager.getWeekLayoutNumber(), container, false);

        // The left arrow moves back one week and the right arrow forward one, both opening on day
        // index 0.
        setupNavigationButton((ImageButton) root.findViewById(R.id.previous_week), -1, FontAwesomeIcons.fa_arrow_left);
        setupNavigationButton((ImageButton) root.findViewById(R.id.next_week), 1, FontAwesomeIcons.fa_arrow_right);

        dayPager = (CustomViewPager) root.findViewById(R.id.pager);
        dayPager.addOnPageChangeListener(new OnDayPageChangeListener());
        update(period, isCentralWeek);

        return root;
    }

    public void update(WeekPeriod period, boolean isCentralWeek) {
        if (root != null && period != null) {
            this.set(period, isCentralWeek);

            initWeek(this.period.getFirstDate());

            // The page index is read before the position is reset to 0, then used as the pager's
            // starting page.
            int currentPosition = this.period.getCurrentPage();
            this.period.setCurrentPosition(0);
            if (isCentralWeek) {
                // A fresh adapter is built on every central update, and the pager jumps to the
                // saved page without animation.
                FragmentStatePagerAdapter dayPagerAdapter = createDayPager(getChildFragmentManager());
                dayPager.setAdapter(dayPagerAdapter);
                dayPager.setCurrentItem(currentPosition, false);

                root.findViewById(R.id.line).setVisibility(View.GONE);
            } else {
                root.findViewById(R.id.line).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the values only; the views are refreshed when update() runs, either directly or from
     * onCreateView.
     */
    public void set(WeekPeriod period, boolean isCentralWeek) {
        this.period = period;
        this.isCentralWeek = isCentralWeek;
    }

    public abstract FragmentStatePagerAdapter createDayPager(FragmentManager fragmentManager);

    /**
     * The index runs 0 to 6 from the week's first date; the result toggles that day's dot
     * indicator.
     */
    public abstract boolean dayContainEntry(int day);

    /**
     * nb is the week offset handed to the activity and day the index to open in the new week.
     */
    private void changeWeek(int nb, int day) {
        if (weekFragmentManager.isChangeWeekAllowed()) {
            // Cleared first so the refresh below draws the current day as unselected.
            this.isCentralWeek = false;

            // Without a period nothing can be shown, so an error dialog is raised and the activity
            // is closed; each step has its own try so a failure in one is logged and does not stop
            // the other.
            if (period == null) {
                if (getActivity() != null) {
                    try {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.errorLoad)
                                .setPositiveButton(android.R.string.ok, null);
                        builder.create().show();
                    } catch (Exception e) {
                        LOG.error("Unable to show alert", e);
                    }
                    try {
                        getActivity().finish();
                    } catch (Exception e) {
                        LOG.error("Unable to finish activity", e);
                    }
                }
                return;
            }

            changeDayButtonView(period.getCurrentPosition());
            weekFragmentManager.changeWeek(nb, day);
        }
    }

    private void changeDay(int position) {
        period.setCurrentPosition(position);

        // All seven days are redrawn so the old selection is cleared and the new one marked.
        for (int i = 0; i < 7; i++) {
            changeDayButtonView(i);
        }
    }

    private void setupNavigationButton(ImageButton button, final int nb, final Icon icon) {
        button.setBackgroundColor(Color.WHITE);
        button.setImageDrawable(new IconDrawable(getActivity(), icon).color(ContextCompat.getColor(getActivity(), R.color.plive)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (weekFragmentManager.isChangeWeekAllowed()) {
                    changeWeek(nb, 0);
                }
            }
        });
    }

    /**
     * day is the week's first date; when it is null the date numbers keep their previous text, but
     * labels, listeners and indicators are still set up.
     */
    private void initWeek(Calendar day) {
        final ProgressionActivity progressionActivity = (ProgressionActivity) getActivity();

        // Returns early when detached, since the labels need the activity's strings and layout
        // size.
        if (progressionActivity == null) {
            return;
        }


        final TextView currentWeek = (TextView) root.findViewById(R.id.current_week);

        StringBuilder s = new StringBuilder();
        // A week spanning two months shows both short month names, each with its year; otherwise
        // the first date's full month name and year.
        if (period.getFirstDate().get(Calendar.MONTH) != period.getLastDate()
                .get(Calendar.MONTH)) {
            s.append(
                            StringUtils.capitalize(period.getFirstDate().getDisplayName(
                                    Calendar.MONTH, Calendar.SHORT, Locale.getDefault())))
                    .append(" ").append(period.getFirstDate().get(Calendar.YEAR));

            s.append(" - ").append(
                            StringUtils.capitalize(period.getLastDate().getDisplayName(
                                    Calendar.MONTH, Calendar.SHORT, Locale.getDefault())))
                    .append(" ").append(period.getLastDate().get(Calendar.YEAR));
        } else {
            s.append(
                            StringUtils.capitalize(period.getFirstDate().getDisplayName(
                                    Calendar.MONTH, Calendar.LONG, Locale.getDefault())))
                    .append(" ").append(period.getFirstDate().get(Calendar.YEAR));
        }
        currentWeek.setText(s.toString());

        for (int i = 0; i <= 6; i++) {
            String prefix = "";
            // Small layouts use the abbreviated day-name strings, whose resource names start with
            // abbr_.
            if (!progressionActivity.isLargeLayout()) {
                prefix = "abbr_";
            }

            // Rotates the weekday constants so label 0 is the week's first day, e.g. first day 1
            // and i 6 gives (1 + 6) % 7 = 0, wrapping to the first constant.
            int dayNumber = (period.getFirstDayOfWeek() + i) % 7;
            ((TextView) Utils.findViewById(root, "tvDay" + i)).setText(progressionActivity.getString(prefix + WeekDay.values()[dayNumber].toString().toLowerCase(Locale.FRENCH)));
            TextView tvDay = (TextView) Utils.findViewById(root, "tvDate" + i);
            if (day != null) {
                Calendar dayToSet = CalendarUtils.addDay(day, i);
                tvDay.setText(String.valueOf(dayToSet.get(Calendar.DAY_OF_MONTH)));
            }
            // The date text, its circle and its frame all select the same day index.
            tvDay.setOnClickListener(new DayClickListener(i));
            ImageView fabDate = (ImageView) Utils.findViewById(root, "fabDate" + i);
            drawCircleButton(fabDate);

            fabDate.setOnClickListener(new DayClickListener(i));

            Utils.findViewById(root, "flDate" + i).setOnClickListener(new DayClickListener(i));
            // drawCircle hides the dot; changeDayButtonView right after shows it again for days
            // with entries.
            drawCircle(i);
            changeDayButtonView(i);
        }
    }

    /**
     * Builds the 10dp filled dot that marks a day with entries, starting hidden.
     */
    private void drawCircle(final int currentDay) {
        ImageView imgRound = (ImageView) Utils.findViewById(root, "imgRound" + currentDay);
        int width = Utils.dipToPixels(getActivity(), 10);
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.setIntrinsicHeight(width);
        shapeDrawable.setIntrinsicWidth(width);
        shapeDrawable.setBounds(new Rect(0, 0, width, width));
        Paint p = shapeDrawable.getPaint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(ContextCompat.getColor(getActivity(), R.color.plive));
        Drawable[] layers = {shapeDrawable};
        imgRound.setImageDrawable(new LayerDrawable(layers));
        imgRound.setVisibility(View.GONE);
    }

    /**
     * Builds the 55dp filled circle drawn behind the selected date number.
     */
    private void drawCircleButton(final ImageView imageView) {
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        int width = Utils.dipToPixels(getActivity(), 55);
        shapeDrawable.setIntrinsicHeight(width);
        shapeDrawable.setIntrinsicWidth(width);
        shapeDrawable.setBounds(new Rect(0, 0, width, width));
        Paint p = shapeDrawable.getPaint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(ContextCompat.getColor(getActivity(), R.color.plive));
        Drawable[] layers = {shapeDrawable};
        imageView.setImageDrawable(new LayerDrawable(layers));
    }

    private void changeDayButtonView(final int currentDay) {
        final TextView tvDate = (TextView) Utils.findViewById(root, "tvDate" + currentDay);
        final ImageView fabDate = (ImageView) Utils.findViewById(root, "fabDate" + currentDay);
        // A date is drawn as selected only in the central week when its index equals the period's
        // current position: circle shown, white text.
        if (period.getCurrentPosition() == currentDay && isCentralWeek) {
            fabDate.setVisibility(View.VISIBLE);
            tvDate.setTextColor(Color.WHITE);
        } else {
            // INVISIBLE rather than GONE keeps the circle's space, so the date layout does not
            // shift when the selection moves.
            fabDate.setVisibility(View.INVISIBLE);

            tvDate.setTextColor(Color.BLACK);
            // An unselected date that falls on today is colored plive instead of black.
            if (CalendarUtils.isSameDay(Calendar.getInstance(), CalendarUtils.addDay(period.getFirstDate(), currentDay))) {
                tvDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.plive));
            }
        }
        showEntryIndicator(currentDay, dayContainEntry(currentDay));
    }

    public void showEntryIndicator(final int currentDay, final boolean containEntry) {
        if (containEntry) {
            Utils.findViewById(root, "imgRound" + currentDay).setVisibility(View.VISIBLE);
        } else {
            Utils.findViewById(root, "imgRound" + currentDay).setVisibility(View.GONE);
        }
    }

    /**
     * Needs dayPager from onCreateView; calling this earlier dereferences null.
     */
    public void enableSwipeBetweenDayPage(boolean enableSwipe) {
        dayPager.setPagingEnabled(enableSwipe);
    }



    /**
     * Maps a day index to its pager page; the resulting page selection reaches changeDay through
     * OnDayPageChangeListener.
     */
    private class DayClickListener implements View.OnClickListener {
        private int page;

        private DayClickListener(int day) {
            // Page 0 is reserved for moving to the previous week, so day index 0 is page 1 and
            // index 6 is page 7.
            this.page = day + 1;
        }

        @Override
        public void onClick(View v) {
            if (weekFragmentManager.isChangeDayAllowed()) {
                dayPager.setCurrentItem(page);
            }
        }

    }

    private class OnDayPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Page 0 opens the previous week on its last day and page 8 the next week on its
            // first; pages 1 to 7 select day index position - 1, e.g. page 3 selects index 2.
            if (position == 0) {
                changeWeek(-1, 6);
            } else if (position == 8) {
                changeWeek(1, 0);
            } else {
                changeDay(position - 1);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
