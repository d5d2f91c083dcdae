/*
 * Parses, formats and describes dates. It parses "MM-dd-yyyy" strings, formats a date in the
 * device's short date format, and uses Joda-Time to split the time from a date until now into
 * years, months and days. It then builds a localized phrase from those three numbers. The array
 * from getPeriodWithCurrentDate is ordered days, months, years, which is the order
 * getLocalizedPeriod reads. Every method returns null when its input is null.
 */
package com.belnovik.ssavp.sclib.ui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.belnovik.ssavp.sclib.R;
import com.belnovik.ssavp.sclib.log.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.Period;
import org.joda.time.PeriodType;

public class DateFormatter
{
    private static final String TAG = DateFormatter.class.getSimpleName();

    public static String getLocalizedDate(Context context, Date date)
    {
        String localizedDate = null;

        if (date != null)
        {
            java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
            localizedDate = dateFormat.format(date);
        }

        return localizedDate;
    }

    public static Date getDate(String formatedDate)
    {
        Date date = null;

        if (formatedDate != null)
        {
            // SimpleDateFormat is lenient by default and uses the default time zone, so a month of
            // 13 rolls into the next year instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");

            try
            {
                date = sdf.parse(formatedDate);
            }
            catch (ParseException e)
            {
                // A parse failure is only logged, and the method returns null.
                LogUtils.e(TAG, "getDate(" + formatedDate + ") - failed to parse the date! => " + e);
            }
        }

        return date;
    }

    public static int[] getPeriodWithCurrentDate(Date date)
    {
        int[] period = null;

        if (date != null)
        {
            try
            {
                period = new int[3];
                // yearMonthDay has no weeks or time fields, so the days count can exceed six. If
                // the date lies in the future, the fields come out negative.
                Period p = new Period(date.getTime(), System.currentTimeMillis(), PeriodType.yearMonthDay());

                period[0] = p.getDays();
                period[1] = p.getMonths();
                period[2] = p.getYears();

                LogUtils.e(TAG, "getDifferenceWithCurrentDate() - days=" + period[0] + ", months=" + period[1] + ", years=" + period[2]);
            }
            catch (Exception e)
            {
                LogUtils.e(TAG, "getDifferenceWithCurrentDate() - failed to calculate the difference! => " + e);
                // Clears the partly filled array so that callers get null on any failure.
                period = null;
            }
        }

        return period;
    }

    public static String getLocalizedPeriod(Context context, int[] period)
    {
        String periodStr = null;

        if (period != null)
        {
            // usedElements counts the positive fields, and it picks the separator after the years
            // part. With all three present, the years part is followed by a comma. With exactly
            // two present, it is followed by "and". For 2 years, 0 months and 5 days, usedElements
            // is 2, giving years + and + days.
            int usedElements = 0;
            for (int elm : period)
            {
                if (elm > 0)
                {
                    usedElements++;
                }
            }

            Resources resources = context.getResources();
            StringBuilder sb = new StringBuilder();
            // Needs at least three elements in days, months, years order. A shorter array throws
            // ArrayIndexOutOfBoundsException.
            int periodDays = period[0];
            int periodMonths = period[1];
            int periodYears = period[2];

            if (periodYears > 0)
            {
                if (periodYears == 1)
                {
                    sb.append(resources.getString(R.string.elapsed_time_year));
                }
                else
                {
                    // The singular uses a fixed string, while plurals pass the count to a format
                    // resource under the default locale.
                    sb.append(String.format(resources.getString(R.string.elapsed_time_years), periodYears));
                }

                if (usedElements == 3)
                {
                    sb.append(resources.getString(R.string.elapsed_time_comma));
                }
                else if (usedElements == 2)
                {
                    sb.append(resources.getString(R.string.elapsed_time_and));
                }
            }

            if (periodMonths > 0)
            {
                if (periodMonths == 1)
                {
                    sb.append(resources.getString(R.string.elapsed_time_month));
                }
                else
                {
                    sb.append(String.format(resources.getString(R.string.elapsed_time_months), periodMonths));
                }

                if (periodDays > 0)
                {
                    sb.append(resources.getString(R.string.elapsed_time_and));
                }
            }

            if (periodDays > 0)
            {
                if (periodDays == 1)
                {
                    sb.append(resources.getString(R.string.elapsed_time_day));
                }
                else
                {
                    sb.append(String.format(resources.getString(R.string.elapsed_time_days), periodDays));
                }
            }

            // If no field is positive, the result is an empty string rather than null.
            periodStr = sb.toString();
        }

        return periodStr;
    }
}
