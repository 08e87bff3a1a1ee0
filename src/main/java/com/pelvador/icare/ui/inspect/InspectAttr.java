/*
 * Holds the settings of one inspection chart, plus the tables and helpers that turn a view mode
 * and page into a chart type, and that chart type into a measure, time unit and drawing style.
 * They also format axis values in metric or imperial units. Only mode, page, debug flag, scale,
 * the average and total switches and selection cross a Parcel; record lists, caches and every
 * static field stay behind. PeriodCache lazily builds day, week or month buckets keyed by period
 * index once setPeriod has chosen the unit. ChartSeries takes raw points through append, and
 * rebuild turns them into a gap-filled, averaged list sized by the static selectedIntervalIndex
 * that loadLabels sets; the metric choice, context and string lookups are inherited through
 * InspectUtils.
 */
package com.pelvador.icare.ui.inspect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.chart.ChartPoint;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.log.Logger;
import com.pelvador.utils.AppUtils;
import com.pelvador.utils.DateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressLint({"DefaultLocale"})
public class InspectAttr extends InspectUtils
  implements Parcelable
{
  // Usable chart width in dp, computed on the first spanForInterval call and then reused for the
  // rest of the process; nothing in this class clears it.
  private static Integer cachedLabelWidth;
  public static final String TAG = "com.pelvador.icare.ui.inspect.InspectAttr";
  // Packed ARGB colors as signed ints; barColors reuses the third series color at index 3.
  static final int[] seriesColors = { -307952, -277501, -6890995 };
  static final int[] barColors = { -277974, -16724231, -16740120, seriesColors[2], -4539718 };
  static final double[] yTickValues = { 1.0D, 2.0D, 4.0D, 5.0D, 10.0D, 20.0D, 40.0D, 50.0D, 100.0D, 150.0D, 200.0D, 250.0D, 300.0D, 400.0D, 500.0D, 1000.0D, 2000.0D, 3000.0D };
  // Candidate spans in seconds, from one hour (3600) through one day (86400) to thirty days
  // (2592000).
  static final double[] periodSeconds = { 3600.0D, 7200.0D, 18000.0D, 36000.0D, 72000.0D, 86400.0D, 172800.0D, 432000.0D, 864000.0D, 1728000.0D, 2592000.0D };
  // One, two, five, ten, twenty and thirty minutes, in seconds.
  static final double[] shortIntervalSeconds = { 60.0D, 120.0D, 300.0D, 600.0D, 1200.0D, 1800.0D };
  // Seconds per interval step; intervalLabels, intervalDivisors and intervalCounts line up with it
  // by position, eight entries each, so all four must keep the same order.
  static final int[] intervalSeconds = { 10, 30, 60, 600, 1800, 3600, 7200, 14400 };
  // Default English labels; loadLabels rewrites every slot with the localized unit word and keeps
  // the numbers.
  static String[] intervalLabels = { "10 sec", "30 sec", "1 min", "10 min", "30 min", "1 hour", "2 hour", "4 hour" };
  // Divides each step's seconds to give seconds per dp in intervalScale; for index 3, 600 / 20 =
  // 30.
  static final int[] intervalDivisors = { 10, 20, 20, 20, 20, 30, 40, 70 };
  static final int[] intervalCounts = { 6, 6, 5, 6, 6, 1, 1, 1 };
  // Rebuilds an instance through the Parcel constructor, which reads the fields in the order
  // writeToParcel wrote them.
  public static final Parcelable.Creator<InspectAttr> CREATOR = new Parcelable.Creator()
  {
    public InspectAttr createFromParcel(Parcel parcel)
    {
      return new InspectAttr(parcel);
    }

    public InspectAttr[] newArray(int size)
    {
      return new InspectAttr[size];
    }
  };
  // Shared by every instance; loadLabels sets it from the account's chart interval and
  // ChartSeries.rebuild reads it to pick its bucket size.
  static int selectedIntervalIndex;
  boolean debugMode;
  HistoryType attrs;
  double scale;
  boolean showAverage;
  boolean showTotal;
  int selection;

  InspectFragment dataProvider;
  List<ChartPoint> records;
  // Cleared when an instance is restored from a Parcel, since the records are not written.
  List<ChartPoint> rawRecords;
  List<DailySummary> samples;
  PageType page;

  ViewMode mode;

  List<WorkoutItem> dailyItems;
  List<WorkoutItem> workoutItems;
  DailySummary dataHolder;
  ChartSeries seriesCache;
  static boolean flagS;
  static boolean flagT;
  static boolean flagR;
  static boolean flagV;
  static boolean dialogShown;
  static boolean detailMode;
  static boolean inputLocked;
  static boolean monthsRangeChanged;
  static boolean initialRefreshDone;
  static boolean useYTickValues;
  // Distance steps in metres; formatValue gives 150, 250, 1500 and 2500 a finer format.
  static final double[] distanceTicks = { 1.0D, 2.0D, 5.0D, 10.0D, 20.0D, 50.0D, 100.0D, 150.0D, 250.0D, 500.0D, 1000.0D, 1500.0D, 2500.0D, 5000.0D };
  boolean enabled;
  long minTime;
  long maxTime;
  long rangeTime;
  long updatedAt;
  long startTime;
  long endTime;
  // periodCache is the one currentPeriodUnit reads; each cache has no period until setPeriod is
  // called on it.
  InspectAttr.PeriodCache timeCache = new InspectAttr.PeriodCache();
  InspectAttr.PeriodCache periodCache = new InspectAttr.PeriodCache();
  // Starts at -1 before any timestamp is stored.
  long cachedTimestamp = -1L;
  InspectAttr.ChartEntry currentEntry = null;

  // Returns whole hours as at least two digits and drops the remainder: 5400 seconds gives "01",
  // 100000 gives "27", and 360000 gives "100".
  static String formatClock(long seconds)
  {
    long hours = seconds / 3600L;
    return String.format("%02d", new Object[] { Long.valueOf(hours) });
  }

  // Minute formatting is left to ChartUtils with the shared context.
  static String formatDuration(long minutes)
  {
    return ChartUtils.formatMinutes(appContext, minutes);
  }

  // timeUnit does not affect the result and timeRatio is always 1.0; only valueRatio varies. Each
  // imperial ratio equals the metric one times a fixed factor: 0.001 × 2.20462262 for weight and
  // 0.01 × 3.2808399 for distance. A weight value of 70000 therefore scales to 70.0 metric or
  // about 154.32 imperial.
  public static InspectUtils.UnitScale buildUnitScale(InspectAttr.TimeUnit timeUnit, InspectAttr.MeasureKind measure)
  {
    double measureRatio;
    // The measure may be null in either mode; a null measure gives a ratio of 1.
    if (isMetric && measure != null)
    {
      switch (measure)
      {
      case Weight:
        measureRatio = 0.001D;
        break;
      case Distance:
        measureRatio = 0.01D;
        break;
      default:
        measureRatio = 1.0D;
      }
    }
    else if (measure != null)
    {
      switch (measure)
      {
      case Weight:
        measureRatio = 0.00220462262D;
        break;
      case Distance:
        measureRatio = 0.032808399D;
        break;
      default:
        measureRatio = 1.0D;
      }
    }
    else
    {
      measureRatio = 1.0D;
    }

    InspectUtils.UnitScale unitScale = new InspectUtils.UnitScale();
    unitScale.timeRatio = 1.0D;
    unitScale.valueRatio = measureRatio;
    return unitScale;
  }

  // Rounds to the nearest whole minute with Math.round, so halves go up: 89 gives 60, 90 gives
  // 120, and -90 gives -60.
  public static long roundToMinute(long seconds)
  {
    return Math.round(seconds / 60.0D) * 60L;
  }

  // Scales the raw distance with the Distance ratio, then picks the small or large unit and prints
  // at most two decimals, with grouping from the default locale. A zero distance always takes the
  // large unit. Metric example: 500 scales to 5.0 and prints "5" in the small unit, while 250000
  // scales to 2500 and, after dividing by 1000, prints "2.5" in the large unit.
  static InspectUtils.AxisLabel formatDistance(long distance, Double threshold)
  {
    DecimalFormat decimalFormat = new DecimalFormat("#,###,###.##");
    double meters = distance * buildUnitScale(null, InspectAttr.MeasureKind.Distance).valueRatio;
    int unitRes = 0;
    String valueStr = "";
    String unitStr = "";
    if (isMetric)
    {
      // The small unit is kept when the scaled value is below 10, or when a threshold below 10 is
      // given, even for a larger value; a threshold of 10 or more never forces the large unit by
      // itself.
      if (meters != 0.0D && (((threshold != null) && !(threshold.doubleValue() >= 10.0D)) || !(meters >= 10.0D)))
      {
        valueStr = decimalFormat.format(AppUtils.roundToTwoDecimals(meters));
        unitRes = 2131559678;
      }
      else
      {
        valueStr = decimalFormat.format(AppUtils.roundToTwoDecimals(meters / 1000.0D));
        unitRes = 2131559675;
      }
    }
    else
    {
      // Same rule with 52.8 as the cut: an imperial value of 1000 scales to about 32.81 and stays
      // in the small unit, while larger values are divided by 5280.
      if (meters != 0.0D && (((threshold != null) && !(threshold.doubleValue() >= 52.8D)) || !(meters >= 52.8D)))
      {
        valueStr = decimalFormat.format(AppUtils.roundToTwoDecimals(meters));
        unitRes = 2131559667;
      }
      else
      {
        valueStr = decimalFormat.format(AppUtils.roundToTwoDecimals(meters / 5280.0D));
        unitRes = 2131559679;
      }
    }
    unitStr = getString(unitRes);
    InspectUtils.AxisLabel axisLabel = new InspectUtils.AxisLabel();
    axisLabel.value = valueStr;
    axisLabel.unit = unitStr;
    return axisLabel;
  }

  // With no threshold, only the scaled value picks the unit.
  static InspectUtils.AxisLabel describeDistance(long distance)
  {
    return formatDistance(distance, null);
  }

  // Joins value and unit with one space, for example "2.5" followed by the large unit word.
  public static String formatDistanceLabel(long distance)
  {
    InspectUtils.AxisLabel axisLabel = describeDistance(distance);
    return String.format("%s %s", new Object[] { axisLabel.value, axisLabel.unit });
  }

  public static String formatWeightLabel(long weight)
  {
    InspectUtils.AxisLabel axisLabel = describeWeight(weight);
    return String.format("%s %s", new Object[] { axisLabel.value, axisLabel.unit });
  }

  // The four hour-based time charts fall through the switch to return Hour; every other type,
  // including SLEEP_VS_TIME_DEBUG and INVALID_VALUE, returns null.
  static InspectAttr.TimeUnit timeUnitOf(InspectAttr.ChartType chartType)
  {
    if (chartType == null)
      return null;
    switch (chartType)
    {
    default:
      return null;
    case CALORIE_VS_TIME:
    case SLEEP_VS_TIME:
    case STEP_VS_TIME:
    case DISTANCE_VS_TIME:
    }
    return InspectAttr.TimeUnit.Hour;
  }

  // Must run before interval labels are shown or a series is rebuilt with the saved interval. It
  // initializes InspectUtils with the context, rewrites each label as the fixed count plus the
  // localized unit word, and copies the account's chart interval into selectedIntervalIndex.
  // Math.min caps only the upper end, so a saved 12 becomes 7.
  public static void loadLabels(Context ctx)
  {
    InspectUtils.init(ctx);
    intervalLabels[0] = ("10 " + ctx.getString(2131559695));
    intervalLabels[1] = ("30 " + ctx.getString(2131559695));
    intervalLabels[2] = ("1 " + ctx.getString(2131559681));
    intervalLabels[3] = ("10 " + ctx.getString(2131559686));
    intervalLabels[4] = ("30 " + ctx.getString(2131559686));
    intervalLabels[5] = ("1 " + ctx.getString(2131559670));
    intervalLabels[6] = ("2 " + ctx.getString(2131559670));
    intervalLabels[7] = ("4 " + ctx.getString(2131559670));
    selectedIntervalIndex = Math.min(AppAccount.getInstance(ctx).getChartInterval(), -1 + intervalLabels.length);
  }

  // Returns false for every index, so spanForInterval and rebuild always take their interval-based
  // path.
  static boolean isZoomed(int intervalIndex)
  {
    return false;
  }

  // Seconds per dp for the given step: index 0 gives 10 / 10 = 1.0, index 5 gives 3600 / 30 =
  // 120.0, and index 7 gives 14400 / 70 ≈ 205.7. The double cast on the numerator avoids integer
  // division.
  static double intervalScale(int intervalIndex)
  {
    return (double) intervalSeconds[intervalIndex] / intervalDivisors[intervalIndex];
  }

  // Vertical bars for most time and summary charts, horizontal bars for period charts, blocks for
  // the sleep time chart and paired horizontal bars for sleep periods. Weight summaries and the
  // heart-rate time and first period charts get a polyline; HRATE2_VS_PERIOD, INVALID_VALUE and
  // null give null.
  static InspectAttr.ChartStyle barStyleOf(InspectAttr.ChartType chartType)
  {
    if (chartType == null)
      return null;
    switch (chartType)
    {
    default:
      return null;
    case CALORIE_VS_TIME:
    case CALORIE_VS_SUMMARY:
    case SLEEP_VS_SUMMARY:
    case DURATION_VS_SUMMARY:
    case STEP_VS_TIME:
    case STEP_VS_SUMMARY:
    case DISTANCE_VS_SUMMARY:
    case DISTANCE_VS_TIME:
    case HRATE_VS_SUMMARY:
    case SLEEP_VS_TIME_DEBUG:
      return InspectAttr.ChartStyle.VBar;
    case CALORIE_VS_PERIOD:
    case STEP_VS_PERIOD:
    case DISTANCE_VS_PERIOD:
    case WEIGHT_VS_PERIOD:
      return InspectAttr.ChartStyle.HBar;
    case SLEEP_VS_TIME:
      return InspectAttr.ChartStyle.VBlock;
    case SLEEP_VS_PERIOD:
      return InspectAttr.ChartStyle.H2Bar;
    case WEIGHT_VS_SUMMARY:
    case HRATE_VS_TIME:
    case HRATE1_VS_PERIOD:
      return InspectAttr.ChartStyle.POLY_LINE;
    case HRATE2_VS_PERIOD:
      return null;
    }
  }

  // Scales with the Weight ratio, rounds to one decimal and prints with "%.1f" in the default
  // locale, so the separator may be a comma; 70000 in metric gives "70.0".
  static InspectUtils.AxisLabel describeWeight(long weight)
  {
    String weightStr = String.format("%.1f", Double.valueOf(AppUtils.roundToOneDecimal(weight * buildUnitScale(null, InspectAttr.MeasureKind.Weight).valueRatio)));
    int unitRes = 0;
    String unitStr = "";
    if (isMetric) {
      unitRes = 2131559352;
    } else {
      unitRes = 2131559355;
    }
    unitStr = appContext.getString(unitRes);
    InspectUtils.AxisLabel axisLabel = new InspectUtils.AxisLabel();
    axisLabel.value = weightStr;
    axisLabel.unit = unitStr;
    return axisLabel;
  }

  // Gives a numeric code only for the sleep, step, distance and calorie pages; every other page
  // returns 0.
  static int pageCode(PageType pageType)
  {
    if (pageType == null)
      Logger.verbose(TAG, "DEBUG");
    switch (pageType)
    {
    case PAGE_SLEEP:
      return 107;
    case PAGE_STEP:
      return 104;
    case PAGE_DISTANCE:
      return 109;
    case PAGE_COLORIE:
      return 105;
    default:
      return 0;
    }
  }

  InspectAttr()
  {
  }

  // Reads fields in exactly the order writeToParcel writes them; the three flags arrive as
  // serialized Boolean objects and are unboxed. Everything not read here, including the record
  // lists and both period caches, starts fresh.
  protected InspectAttr(Parcel parcel)
  {
    mode = ((InspectAttr.ViewMode) parcel.readSerializable());
    page = ((PageType) parcel.readSerializable());
    debugMode = ((Boolean) parcel.readSerializable()).booleanValue();
    scale = parcel.readDouble();
    showAverage = ((Boolean) parcel.readSerializable()).booleanValue();
    showTotal = ((Boolean) parcel.readSerializable()).booleanValue();
    selection = parcel.readInt();
    rawRecords = null;
  }

  // Weight and HRate fall through to false; every other measure counts as whole-number.
  boolean isIntegerMeasure(InspectAttr.MeasureKind measure)
  {
    switch (measure)
    {
    default:
      return true;
    case Weight:
    case HRate:
    }
    return false;
  }

  boolean isCurrentIntegerMeasure()
  {
    return isIntegerMeasure(currentMeasure());
  }

  // Picks a chart type from mode and page; in TIME mode the sleep page yields the debug chart when
  // debugMode is set. Duration has only a SUMMARY chart and weight has none in TIME mode, and any
  // pair without a case, such as PAGE_MAX, yields INVALID_VALUE. The early returns give the same
  // value as the breaks, and HRATE2_VS_PERIOD is never produced here.
  InspectAttr.ChartType resolveChartType(ViewMode viewMode, PageType page) {
    InspectAttr.ChartType chartType = InspectAttr.ChartType.INVALID_VALUE;
    switch (viewMode) {
    case TIME:
      switch (page) {
      case PAGE_COLORIE:
        chartType = InspectAttr.ChartType.CALORIE_VS_TIME;
        break;
      case PAGE_SLEEP:
        chartType = (debugMode ? InspectAttr.ChartType.SLEEP_VS_TIME_DEBUG : InspectAttr.ChartType.SLEEP_VS_TIME);
        break;
      case PAGE_STEP:
        chartType = InspectAttr.ChartType.STEP_VS_TIME;
        break;
      case PAGE_DISTANCE:
        chartType = InspectAttr.ChartType.DISTANCE_VS_TIME;
        break;
      case PAGE_HRATE:
        chartType = InspectAttr.ChartType.HRATE_VS_TIME;
        return chartType;
      default: chartType = InspectAttr.ChartType.INVALID_VALUE;
      }
      return chartType;

    case PERIOD:
      switch (page) {
      case PAGE_COLORIE:
        chartType = InspectAttr.ChartType.CALORIE_VS_PERIOD;
        break;
      case PAGE_SLEEP:
        chartType = InspectAttr.ChartType.SLEEP_VS_PERIOD;
        break;
      case PAGE_STEP:
        chartType = InspectAttr.ChartType.STEP_VS_PERIOD;
        break;
      case PAGE_DISTANCE:
        chartType = InspectAttr.ChartType.DISTANCE_VS_PERIOD;
        break;
      case PAGE_HRATE:
        chartType = InspectAttr.ChartType.HRATE1_VS_PERIOD;
        break;
      case PAGE_WEIGHT:
        chartType = InspectAttr.ChartType.WEIGHT_VS_PERIOD;
        return chartType;
      default: chartType = InspectAttr.ChartType.INVALID_VALUE;
      }
      return chartType;

    case SUMMARY:
      switch (page) {
      case PAGE_COLORIE:
        chartType = InspectAttr.ChartType.CALORIE_VS_SUMMARY;
        break;
      case PAGE_SLEEP:
        chartType = InspectAttr.ChartType.SLEEP_VS_SUMMARY;
        break;
      case PAGE_STEP:
        chartType = InspectAttr.ChartType.STEP_VS_SUMMARY;
        break;
      case PAGE_DISTANCE:
        chartType = InspectAttr.ChartType.DISTANCE_VS_SUMMARY;
        break;
      case PAGE_DURATION:
        chartType = InspectAttr.ChartType.DURATION_VS_SUMMARY;
        break;
      case PAGE_WEIGHT:
        chartType = InspectAttr.ChartType.WEIGHT_VS_SUMMARY;
        break;
      case PAGE_HRATE:
        chartType = InspectAttr.ChartType.HRATE_VS_SUMMARY;
        return chartType;
      default: chartType = InspectAttr.ChartType.INVALID_VALUE;
      }
      return chartType;
    }
    chartType = InspectAttr.ChartType.INVALID_VALUE;
    return chartType;
  }

  // Groups chart types by the quantity they plot; sleep charts and the duration summary share
  // TIME, while SLEEP_VS_TIME_DEBUG, INVALID_VALUE and null give null.
  static InspectAttr.MeasureKind measureOf(InspectAttr.ChartType chartType)
  {
    if (chartType == null)
    {
      return null;
    }
    else
    {
      switch (chartType)
      {
      case HRATE2_VS_PERIOD:
      case HRATE_VS_SUMMARY:
        return InspectAttr.MeasureKind.HRateTime;
      case HRATE1_VS_PERIOD:
        return InspectAttr.MeasureKind.HRate;
      case WEIGHT_VS_SUMMARY:
      case WEIGHT_VS_PERIOD:
        return InspectAttr.MeasureKind.Weight;
      case DISTANCE_VS_SUMMARY:
      case DISTANCE_VS_TIME:
      case DISTANCE_VS_PERIOD:
        return InspectAttr.MeasureKind.Distance;
      case STEP_VS_TIME:
      case STEP_VS_PERIOD:
      case STEP_VS_SUMMARY:
        return InspectAttr.MeasureKind.Step;
      case SLEEP_VS_TIME:
      case SLEEP_VS_PERIOD:
      case SLEEP_VS_SUMMARY:
      case DURATION_VS_SUMMARY:
        return InspectAttr.MeasureKind.TIME;
      case CALORIE_VS_TIME:
      case CALORIE_VS_PERIOD:
      case CALORIE_VS_SUMMARY:
        return InspectAttr.MeasureKind.Calorie;
      default:
        return null;
      }
    }
  }

  // Uses the measure of the current chart type.
  InspectUtils.AxisLabel formatValueAuto(long value, double threshold)
  {
    return formatValue(value, threshold, currentMeasure());
  }

  // Builds the label for an axis value; threshold is the tick step and decides the scale and
  // decimals for distance and steps. Calories are divided by 1000 and truncated (2500 gives "2"),
  // TIME prints whole hours through formatClock, and HRateTime prints whole minutes from seconds
  // (150 gives "2"). Steps and unmatched measures print the raw value when the step is below 1000,
  // else truncated thousands with "K" (12345 gives "12K"); only Step gets a unit name.
  InspectUtils.AxisLabel formatValue(long value, double threshold, InspectAttr.MeasureKind measure)
  {
    String unitName = null;
    String label = null;
    switch (measure) {
    case Weight:
      unitName = appContext.getString(isMetric ? 2131559352 : 2131559355);
      label = "" + value;
      break;
    case HRate:
      label = "" + value;
      unitName = appContext.getString(2131559665);
      break;
    case Calorie:
      label = String.format(Locale.US, "%d", new Object[] { Long.valueOf(value / 1000L) });
      unitName = appContext.getString(2131559351);
      break;
    case TIME:
      label = formatClock(value);
      unitName = appContext.getString(2131559670);
      break;
    case HRateTime:
      unitName = appContext.getString(2131559681);
      label = "" + value / 60L;
      break;
    case Distance:
      if (isMetric) {
        // Steps of 1500 and 2500 skip the whole-number format because "%.0f" rounds halves up and
        // would show 1.5 as "2"; they drop to one decimal. Likewise 150 and 250 drop to two
        // decimals, so a value of 250 with step 250 prints "0.25".
        if (threshold >= 1000.0D && threshold != 1500.0D && threshold != 2500.0D) {
          label = String.format("%.0f", new Object[] { value * 0.001D });
          unitName = getString(2131559675);
        } else if (threshold >= 100.0D && threshold != 150.0D && threshold != 250.0D) {
          label = String.format("%.1f", new Object[] { value * 0.001D });
          unitName = getString(2131559675);
        } else if (threshold >= 10.0D) {
          label = String.format("%.2f", new Object[] { value * 0.001D });
          unitName = getString(2131559675);
        } else {
          label = Long.toString(value);
          unitName = getString(2131559678);
        }
      } else {
        // Integer division here truncates: a value of 7000 with a step of 5280 or more prints "1".
        // Below a step of 52.8 the raw value is shown in the small unit.
        if (threshold >= 5280.0D) {
          label = String.format("%d", new Object[] { value / 5280L });
          unitName = getString(2131559679);
        } else if (threshold >= 528.0D) {
          label = String.format("%.1f", new Object[] { value / 5280.0D });
          unitName = getString(2131559679);
        } else if (threshold >= 52.8D) {
          label = String.format("%.2f", new Object[] { value / 5280.0D });
          unitName = getString(2131559679);
        } else {
          label = Long.toString(value);
          unitName = getString(2131559667);
        }
      }
      break;
    case Step:
    default:
      unitName = (measure == InspectAttr.MeasureKind.Step) ? appContext.getString(2131559697) : null;
      if (threshold < 1000.0D) {
        label = "" + value;
      } else {
        label = String.format(Locale.US, "%dK", new Object[] { Long.valueOf(value / 1000L) });
      }
      break;
    }

    InspectUtils.AxisLabel axisLabel = new InspectUtils.AxisLabel();
    axisLabel.value = label;
    axisLabel.unit = unitName;
    return axisLabel;
  }

  // Returns the chart's drawable width in pixels. It subtracts from the screen width a left margin
  // sized for "000" plus two 5 dp paddings, and a right margin of half of "00:00" plus one
  // padding. The caller converts the result to dp.
  private static int computeLabelWidth()
  {
    float padding = dpToPx(5.0F);
    Paint paint = AbstractChartView.createTextPaint(appContext);
    int j = (int)((int)(paint.measureText("000") + padding) + padding);
    int k = (int)(paint.measureText("00:00") / 2.0F + padding);
    return screenWidth() - k - 1 - j + 1;
  }

  // Seconds the chart spans across its width: seconds per dp times width in dp. With a 300 dp
  // width and index 3 (30 seconds per dp) this is 9000 seconds.
  static double spanForInterval(int intervalIndex)
  {
    if (isZoomed(intervalIndex))
      return 86400.0D;
    if (cachedLabelWidth == null)
      cachedLabelWidth = Integer.valueOf((int)pxToDp((float)computeLabelWidth()));
    return intervalScale(intervalIndex) * cachedLabelWidth.intValue();
  }

  static boolean isIntervalZoomed()
  {
    return isZoomed(selectedIntervalIndex);
  }

  InspectAttr.MeasureKind currentMeasure()
  {
    return measureOf(currentChartType());
  }

  InspectAttr.TimeUnit currentTimeUnit()
  {
    return timeUnitOf(currentChartType());
  }

  InspectAttr.ChartStyle currentBarStyle()
  {
    return barStyleOf(currentChartType());
  }

  // Nothing here is cached: each current accessor resolves the chart type again from mode and
  // page, so a change to either shows up on the next call.
  InspectAttr.ChartType currentChartType()
  {
    return resolveChartType(mode, page);
  }

  InspectUtils.UnitScale currentUnitScale()
  {
    return buildUnitScale(currentTimeUnit(), currentMeasure());
  }

  // Returns null until setPeriod has been called on periodCache.
  PeriodUnit currentPeriodUnit()
  {
    if (this.periodCache != null)
      return this.periodCache.period;
    return null;
  }

  int currentPageCode()
  {
    return pageCode(this.page);
  }

  int currentPageIconRes()
  {
    return pageIconRes(this.page);
  }

  // Icon resource per page; PAGE_MAX and anything unlisted give 0.
  static int pageIconRes(PageType pageType)
  {
    switch (pageType)
    {
    case PAGE_DISTANCE:
      return 2131165419;
    case PAGE_COLORIE:
      return 2131165364;
    case PAGE_STEP:
      return 2131165524;
    case PAGE_HRATE:
      return 2131165367;
    case PAGE_DURATION:
      return 2131165422;
    case PAGE_WEIGHT:
      return 2131165560;
    case PAGE_SLEEP:
      return 2131165508;
    case PAGE_MAX:
    default:
      return 0;
    }
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  // Order and types must stay in step with the Parcel constructor; the flags go in as serialized
  // Boolean objects.
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeSerializable(this.mode);
    parcel.writeSerializable(this.page);
    parcel.writeSerializable(Boolean.valueOf(this.debugMode));
    parcel.writeDouble(this.scale);
    parcel.writeSerializable(Boolean.valueOf(this.showAverage));
    parcel.writeSerializable(Boolean.valueOf(this.showTotal));
    parcel.writeInt(this.selection);
  }

  // Cache of period buckets keyed by the index DateUtils gives a time for the chosen unit.
  // maxIndex is the index of baseTime, the moment the cache was made, so entryAt returns null for
  // later periods; baseTime does not move afterwards.
  static class PeriodCache
  {
    private Hashtable<Integer, InspectAttr.ChartEntry> entries = new Hashtable<>();
    long firstTime = -1L;
    long lastTime = 0L;
    long currentTime = 0L;
    private boolean dirty;
    private PeriodUnit period;
    protected long baseTime = DateUtils.toEpochSeconds(Calendar.getInstance().getTime());
    protected int maxIndex;

    /**
     * Fills label and subLabel from the entry start in the default time zone, using Calendar.MONTH
     * (0-based), DAY_OF_WEEK (1 for Sunday, hence the minus one) and DAY_OF_MONTH. Days show the
     * day number, or the month name and " 1" on the first; months add the year under January.
     * Weeks read "start-end", such as "3-9", and get the end month as subLabel only when the end
     * day is larger, so "29-4" gets none. Throws if the name tables are not loaded.
     */
    @SuppressLint({"DefaultLocale"})
    private void fillLabel(InspectAttr.ChartEntry entry)
    {
      if ((InspectUtils.monthNames == null) || (InspectUtils.weekdayNames == null))
        throw new RuntimeException("months, weekdays need initial");
      GregorianCalendar calendar = new GregorianCalendar();
      Date date = DateUtils.toDate(entry.startMillis);
      calendar.setTime(date);
      int i = 0 + calendar.get(2);
      switch (this.period)
      {
      default:
        return;
      case Days:
        int j = -1 + calendar.get(7);
        int k = calendar.get(5);
        entry.label = (k == 1 ? InspectUtils.monthNames[i] + " 1" : "" + k);
        entry.subLabel = InspectUtils.weekdayNames[j];
        return;
      case Months:
        entry.label = InspectUtils.monthNames[i];
        if (i == 0)
        {
          entry.subLabel = ("" + calendar.get(1));
        }
        return;
      case Weeks:
        int m = calendar.get(5);
        calendar.setTime(DateUtils.toDate(entry.endMillis));
        int n = calendar.get(5);
        entry.label = (m + "-" + n);
        if (n > m)
        {
          int i3 = 0 + calendar.get(2);
          entry.subLabel = InspectUtils.monthNames[i3];
        }
      }
    }

    /**
     * Maps a time to its month, week or day index through DateUtils; an unlisted unit gives 0.
     */
    private int periodIndexOf(long seconds)
    {
      if (period == null)
        Logger.verbose(TAG, "DEBUG");

      switch (period)
      {
      case Months:
        return DateUtils.monthsSince2012(seconds);
      case Weeks:
        return DateUtils.weeksSince2012(seconds);
      case Days:
        return DateUtils.daysSince2012(seconds);
      default:
        return 0;
      }
    }

    /**
     * Inverse of periodIndexOf; returns -1 when no period is set, which entryAt treats as no
     * entry.
     */
    private long startOfIndex(int index)
    {
      if (this.period == null)
        return -1;
      switch (this.period)
      {
      case Months:
        return DateUtils.monthStartSeconds(index);
      case Weeks:
        return DateUtils.weekStartAtOffset(index);
      case Days:
        return DateUtils.dayStartAt(index);
      default:
        return 0;
      }
    }

    InspectAttr.ChartEntry getEntry(int index)
    {
      return this.entries.get(Integer.valueOf(index));
    }

    /**
     * Sets the bounds of the day, week or month that contains the time, tags the entry with its
     * index and fills its labels. Despite their names, startMillis and endMillis receive values
     * from DateUtils.toEpochSeconds.
     */
    private InspectAttr.ChartEntry buildEntry(long seconds)
    {
      InspectAttr.ChartEntry entry = new InspectAttr.ChartEntry();
      Date date = DateUtils.toDate(seconds);

      switch (this.period)
      {
      case Months:
        entry.startMillis = DateUtils.toEpochSeconds(DateUtils.startOfMonth(date));
        entry.endMillis = DateUtils.toEpochSeconds(DateUtils.endOfMonth(date));
        break;
      case Weeks:
        entry.startMillis = DateUtils.toEpochSeconds(DateUtils.startOfWeek(date));
        entry.endMillis = DateUtils.toEpochSeconds(DateUtils.endOfWeek(date));
        break;
      case Days:
        entry.startMillis = DateUtils.toEpochSeconds(DateUtils.startOfDay(date));
        entry.endMillis = DateUtils.toEpochSeconds(DateUtils.endOfDay(date));
        break;
      default:
        break;
      }

      entry.setTag(Integer.valueOf(periodIndexOf(seconds)));
      fillLabel(entry);

      return entry;
    }

    /**
     * Valid indexes run from 0 to maxIndex. The first request builds the entry from the period
     * start and stores it, and later requests return that same object, so changes made to it
     * persist. Nothing here removes stored entries.
     */
    protected InspectAttr.ChartEntry entryAt(int index)
    {
      if (index < 0)
        return null;
      if (index > this.maxIndex)
        return null;
      InspectAttr.ChartEntry cached = getEntry(index);
      if (cached != null)
        return cached;
      long l = startOfIndex(index);
      if (l == -1)
        return null;
      InspectAttr.ChartEntry built = buildEntry(l);
      putEntry(Integer.valueOf(index), built);
      return built;
    }

    protected InspectAttr.ChartEntry entryAtTime(long seconds)
    {
      int i = periodIndexOf(seconds);
      return entryAt(i);
    }

    protected boolean isEmpty()
    {
      return this.entries.isEmpty();
    }

    protected Set<Integer> keys()
    {
      return this.entries.keySet();
    }

    public void markDirty()
    {
      this.dirty = true;
    }

    /**
     * Must be called before any lookup, since indexing and labels switch on the period. It
     * recomputes maxIndex from baseTime but leaves already stored entries in place under their old
     * keys.
     */
    protected void setPeriod(PeriodUnit periodUnit)
    {
      this.period = periodUnit;
      this.maxIndex = periodIndexOf(this.baseTime);
    }

    protected void putEntry(Integer index, InspectAttr.ChartEntry entry)
    {
      this.entries.put(index, entry);
    }

    /**
     * Passes the text to each stored entry's listener; entries without one are skipped.
     */
    void updateAllLabels(String description)
    {
      for (InspectAttr.ChartEntry entry : this.entries.values())
      {
        entry.notifyLabel(description);
      }
    }

    public boolean isDirty()
    {
      return this.dirty;
    }
  }

  static class LabelSet
  {
    String title;
    String subtitle;
    String unit;
    int count;
    String note;
    String source;
    String extra;
    int colorIndex;
    String secondTitle;
    String secondValue;
    String secondUnit;
    int secondColor;
  }

  public static enum MeasureKind
  {
    Step,
    Calorie,
    TIME,
    HRateTime,
    Distance,
    Weight,
    HRate,
    None;
  }

  static enum TimeUnit
  {
    Hour,
    Day,
    None;
  }

  public static enum HistoryType
  {
    WORKOUT_HISTORY,
    DAILY_HISTORY;
  }

  public static enum PeriodUnit
  {
    Days,
    Weeks,
    Months;
  }

  public static enum PageType
  {
    PAGE_STEP,
    PAGE_COLORIE,
    PAGE_SLEEP,
    PAGE_DURATION,
    PAGE_DISTANCE,
    PAGE_WEIGHT,
    PAGE_HRATE,
    PAGE_MAX;

    /**
     * Sleep and duration share slot 3, and PAGE_MAX gives -1.
     */
    public int toIndex() {
      switch (this) {
        case PAGE_STEP:
          return 0;

        case PAGE_COLORIE:
          return 1;

        case PAGE_DISTANCE:
          return 2;

        case PAGE_SLEEP:
        case PAGE_DURATION:
          return 3;

        case PAGE_HRATE:
          return 4;

        case PAGE_WEIGHT:
          return 5;
        default:
          return -1;
      }
    }

    /**
     * Reverses toIndex, choosing sleep for slot 3 only when the host browses daily history, so
     * PAGE_DURATION maps back to PAGE_SLEEP in daily mode; indexes outside 0 to 5 give null.
     */
    public static PageType pageFor(InspectFragment host, int pageIndex) {
      switch (pageIndex) {
        case 0:
          return PAGE_STEP;

        case 1:
          return PAGE_COLORIE;

        case 2:
          return PAGE_DISTANCE;
        case 3:
          if (host.getBrowseMode() == HistoryType.DAILY_HISTORY) {
            return PAGE_SLEEP;
          }
          return PAGE_DURATION;

        case 4:
          return PAGE_HRATE;

        case 5:
          return PAGE_WEIGHT;
        default:
          return null;
      }
    }
  }

  static enum ViewMode
  {
    TIME,
    PERIOD,
    SUMMARY;
  }

  static enum ChartType
  {
    STEP_VS_TIME,
    CALORIE_VS_TIME,
    SLEEP_VS_TIME,
    DISTANCE_VS_TIME,
    SLEEP_VS_TIME_DEBUG,
    HRATE_VS_TIME,
    STEP_VS_PERIOD,
    CALORIE_VS_PERIOD,
    SLEEP_VS_PERIOD,
    DISTANCE_VS_PERIOD,
    WEIGHT_VS_PERIOD,
    HRATE1_VS_PERIOD,
    HRATE2_VS_PERIOD,
    STEP_VS_SUMMARY,
    CALORIE_VS_SUMMARY,
    SLEEP_VS_SUMMARY,
    DISTANCE_VS_SUMMARY,
    WEIGHT_VS_SUMMARY,
    HRATE_VS_SUMMARY,
    DURATION_VS_SUMMARY,
    INVALID_VALUE;
  }

  static enum ChartStyle
  {
    VBar,
    VBlock,
    VZONEBAR,
    POLY_LINE,
    HBar,
    H2Bar,
    HZONEBAR;
  }

  // One bucket or bar on a chart; when PeriodCache builds it, its start and end come from
  // toEpochSeconds.
  static class ChartEntry
  {
    String label;
    String subLabel;
    long startMillis;
    long endMillis;
    long steps;
    long distance;
    long calories;
    long summaryValue;
    long total;
    long target;
    long average;
    long peak;
    boolean selected;
    PooledAnimator listener;
    private Integer tagId;

    ChartEntry()
    {
      reset();
    }

    Integer getTag()
    {
      return tagId;
    }

    void setTag(Integer tag)
    {
      tagId = tag;
    }

    void notifyLabel(String description)
    {
      if (listener != null)
        this.listener.setDescription(description);
    }

    /**
     * Notifies the current listener with "init" before dropping it; in the reverse order the
     * listener would never hear it. steps, distance, calories and summaryValue keep their values.
     */
    void reset()
    {
      subLabel = "";
      label = "";
      target = 0L;
      total = 0L;
      endMillis = 0L;
      startMillis = 0L;
      peak = 0L;
      average = 0L;
      notifyLabel("init");
      listener = null;
      selected = false;
      setTag(null);
    }
  }

  // Points arrive in pending through append, and size and isEmpty count that list; rebuild
  // replaces stored, which getAt and storedCount read. Each list is guarded by its own lock.
  static class ChartSeries
  {
    private List<InspectAttr.DataPoint> pending = new ArrayList<>();
    private List<InspectAttr.DataPoint> stored = new ArrayList<>();

    // Inserts empty points into gaps longer than the step; in mode 1 also flags runs of fewer than three values
    private List<InspectAttr.DataPoint> fillGaps(int fillMode, List<InspectAttr.DataPoint> points, int step)
    {
      if (points.isEmpty())
        return points;
      List<InspectAttr.DataPoint> result = new ArrayList<>();
      int runLength = 0;
      Long previousTime = null;
      InspectAttr.DataPoint runStart = null;
      for (InspectAttr.DataPoint point : points)
      {
        long l1 = point.time;
        Double value = point.value;
        // The first point seeds previousTime, so no gap is filled before it.
        if (previousTime == null)
          previousTime = Long.valueOf(l1);
        long gapTime = previousTime.longValue();
        // Adds a null point every step until the next real point is within one step: with step 10,
        // times 0 and 35 get nulls at 10, 20 and 30, while 0 and 10 get none.
        while (previousTime.longValue() + (long) step < l1)
        {
          gapTime += step;
          result.add(new InspectAttr.DataPoint(gapTime, null));
          previousTime = Long.valueOf(gapTime);
        }
        InspectAttr.DataPoint copy = new InspectAttr.DataPoint(l1, value);
        // A null value ends the current run, and a run that ended with fewer than three points has
        // its first point marked isolated. Nulls inserted for gaps skip this logic, so they do not
        // end a run.
        if (fillMode == 1 && value == null)
        {
          if ((runLength < 3) && (runStart != null))
            runStart.isolated = true;
          runStart = null;
        }
        if (fillMode == 1)
        {
          if (runStart == null)
          {
            if (value != null)
            {
              runLength = 0;
              runStart = copy;
            }
            else
            {
              runLength = 0;
            }
          }
          // runLength counts the points of the current run. For values 5, 6, null, 7 in mode 1,
          // the run 5, 6 has two points, so 5 is isolated, and the final run of 7 is isolated by
          // the check after the loop.
          runLength++;
        }

        result.add(copy);
        previousTime = Long.valueOf(l1);
      }
      if ((runLength < 3) && (runStart != null))
        runStart.isolated = true;
      return result;
    }

    // Averages the values of each bucket of bucketSize seconds into one point
    private List<InspectAttr.DataPoint> downsample(List<InspectAttr.DataPoint> input, int bucketSize)
    {
      Double average = null;
      List<InspectAttr.DataPoint> buckets = new ArrayList<>();
      // This checks the pending list of this series, not input; an empty input with
      // pending data would fail on get(0) below.
      if (isEmpty())
        return input;

      // Buckets are aligned to the first point's time, not to clock boundaries.
      long bucketStart = input.get(0).time;
      long lastTime = input.get(-1 + input.size()).time;
      long bucketLength = bucketSize;
      long bucketEnd = bucketStart + bucketLength;
      int i = 0;
      double d = 0.0D;

      for (InspectAttr.DataPoint point : input)
      {
        long l = point.time;
        Double value = point.value;
        // Closing a bucket records its average at its start time, or null if it held only nulls;
        // the loop then jumps over empty buckets, which get no point at all. With size 30 and
        // times 0, 10, 40, 45, 100 holding 1, 3, 5, 7, 9, this yields (0, 2.0) and (30, 6.0), then
        // (90, 9.0) after the loop.
        if (l >= bucketEnd)
        {
          if (i != 0)
            average = Double.valueOf(d / i);
          else
            average = null;
          buckets.add(new InspectAttr.DataPoint(bucketStart, average));
          // advance to the bucket that holds this point
          while (l >= bucketEnd)
          {
            bucketStart = bucketEnd;
            bucketEnd = bucketStart + bucketLength;
          }
          i = 0;
          d = 0.0D;
        }
        if (value != null)
        {
          d += value.doubleValue();
          i++;
        }
      }
      if (i != 0)
      {
        average = Double.valueOf(d / i);
        buckets.add(new InspectAttr.DataPoint(bucketStart, average));
      }
      // A closing point at the last raw time repeats the final average so the series reaches the
      // end of the input; in the trace above (100, 9.0) is added. If the last bucket held only
      // nulls, average still holds the last closed bucket's value.
      if (buckets.isEmpty() || buckets.get(-1 + buckets.size()).time != lastTime)
      {
        buckets.add(new InspectAttr.DataPoint(lastTime, average));
      }

      return buckets;
    }

    protected DataPoint getAt(int index) {
      synchronized (this.stored) {
        return this.stored.get(index);
      }
    }

    protected boolean isEmpty() {
      return size() == 0;
    }

    protected void append(DataPoint point) {
      synchronized (this.pending) {
        this.pending.add(point);
      }
    }

    protected int size() {
      synchronized (this.pending) {
        return this.pending.size();
      }
    }

    protected int storedCount()
    {
      synchronized (this.stored)
      {
        return this.stored.size();
      }
    }

    protected void rebuild()
    {
      // Bucket size is the whole part of intervalScale with a floor of 1: index 0 gives 1 and
      // index 3 gives 30.
      int i = InspectAttr.selectedIntervalIndex;
      int j;
      if (InspectAttr.isZoomed(i))
        j = 200;
      else
        j = Math.max(1, (int)InspectAttr.intervalScale(i));

      synchronized (this.pending)
      {
        // Holding the pending lock keeps append out for the whole pass. Raw points first get gaps
        // of one time unit filled with nulls (times 0 and 3600 add 3599 of them), then are
        // averaged into buckets; finally gaps of one bucket are filled and short runs flagged.
        List<InspectAttr.DataPoint> filled = fillGaps(0, this.pending, 1);
        List<InspectAttr.DataPoint> averaged = downsample(filled, j);
        this.stored = fillGaps(1, averaged, j);
      }
    }
  }

  static class WorkoutItem {
    public WorkoutItem() {}
    InspectAttr.WorkoutType type;
    long startTime;
    long endTime;
    long duration;
    long calories;
    Long distance;

    /**
     * Icon resource per workout type; an unlisted type gives 0.
     */
    int iconRes() {
      switch (type) {
        case OUTDOOR_RUNNING_WALKING:
          return 2131165496;

        case OUTDOOR_OTHERS:
          return 2131165491;

        case INDOOR_RUNNING_WALKING:
          return 2131165498;

        case INDOOR_OTHERS:
          return 2131165490;

        case INDOOR_GYM:
          return 2131165488;

        case INDOOR_YOGA:
          return 2131165489;

        case OUTDOOR_CYCLING:
          return 2131165492;

        case OUTDOOR_HIKING:
          return 2131165493;

        case OUTDOOR_MOUNTAIN_BIKING:
          return 2131165494;

        case OUTDOOR_SKATING:
          return 2131165495;
        default:
          return 0;
      }
    }
  }

  static class ZoneEntry extends InspectAttr.ChartEntry {
    ZoneEntry() {}
    /**
     * Copies the shared fields and listener of an existing entry; steps, distance, calories,
     * summaryValue and target are not copied, and zones starts null.
     */
    ZoneEntry(InspectAttr.ChartEntry entry)
    {
      label = entry.label;
      subLabel = entry.subLabel;
      startMillis = entry.startMillis;
      endMillis = entry.endMillis;
      total = entry.total;
      average = entry.average;
      peak = entry.peak;
      selected = entry.selected;
      setTag(entry.getTag());
      this.listener = entry.listener;
    }

    long[] zones;
    int zoneFrom = -1;
    int zoneTo = -1;

    /**
     * Adds slots 2 to 4 only, so zones needs at least five entries.
     */
    long zoneSum() {
      return zones[2] + zones[3] + zones[4];
    }

    /**
     * False when zones is missing or those three slots sum to zero.
     */
    boolean hasZones() {
      if (zones == null) {
        return false;
      }
      return zoneSum() != 0L;
    }

    @Override
    public String toString() {
      if (!hasZones()) {
        return "null data";
      }

      return String.format("mZone:%s", new Object[] { zones });
    }
  }

  enum WorkoutType {
    OUTDOOR_RUNNING_WALKING,
    INDOOR_RUNNING_WALKING,
    OUTDOOR_OTHERS,
    INDOOR_OTHERS,
    OUTDOOR_CYCLING,
    OUTDOOR_HIKING,
    OUTDOOR_MOUNTAIN_BIKING,
    OUTDOOR_SKATING,
    INDOOR_GYM,
    INDOOR_YOGA;
  }

  // A timestamped value where a null value marks a gap; fillGaps sets isolated on the first point
  // of a short run.
  static class DataPoint {
    long time;
    Double value;
    boolean isolated;

    void set(long pointTime, Double pointValue) {
      time = pointTime;
      value = pointValue;
    }

    DataPoint(long pointTime, int pointValue) {
      set(pointTime, Double.valueOf(pointValue));
    }

    DataPoint(long pointTime, Double pointValue) {
      set(pointTime, pointValue);
    }
  }
}
