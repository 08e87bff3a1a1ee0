/*
 * Loads a user's data from a DataStore into an InspectAttr, and passes attribute changes on to
 * this page's child fragments. For a single day, loadAttrData fills attr.rawRecords: gaps are
 * padded with -10000 "no value" points and the result is bucketed into 600-unit slots.
 * loadSleepSegments builds the workout and sleep segment lists. For week and month periods,
 * buildChart fills a PeriodCache with one ChartEntry per day index. loadEntryOnce fills a single
 * entry, and resolveSelectedEntry then picks attr.currentEntry. The instance methods look up child
 * fragments by container id and forward each call only when isAvailable accepts the fragment.
 */
package com.pelvador.icare.ui.inspect;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvador.icare.R;
import com.pelvador.icare.ui.inspect.InspectAttr.ChartEntry;
import com.pelvador.icare.ui.inspect.InspectAttr.PageType;
import com.pelvador.icare.ui.inspect.InspectAttr.PeriodCache;
import com.pelvador.icare.ui.inspect.InspectAttr.PeriodUnit;
import com.pelvador.icare.ui.inspect.InspectAttr.WorkoutItem;
import com.pelvador.icare.ui.inspect.InspectAttr.WorkoutType;
import com.pelvador.icare.ui.inspect.InspectAttr.ZoneEntry;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.chart.ChartPoint;
import com.pelvador.ilib.chart.CountLimit;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.chart.WorkoutRecord;
import com.pelvador.utils.DateUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressLint("DefaultLocale")
public class InspectPageFragment extends InspectBaseFragment implements View.OnLayoutChangeListener {
	private static final String TAG = InspectPageFragment.class.getName();

	/**
	 * Set by onAttrChanged from the page type; it is null for the sleep page.
	 */
	String title;
	double progress;
	int pageIndex;

	// region layout
	protected ViewGroup rootView;
	protected ViewGroup chartContainer;
	protected ViewGroup summaryContainer;
	protected ViewGroup detailContainer;
	protected ViewGroup daysContainer;
	double pixelPerY;
	int extraCount;
	// endregion

	protected WeakReference<InspectBaseFragment> currentFragmentRef;

	/**
	 * 取出指定記錄的取樣間隔, 沒有資料時為5
	 */
	static private int countAt(DataStore dataStore, long indexOfEntry) {
		// Falls back to 5 when the store has no summary row for this record.
		int interval = 5;
		CountLimit c = dataStore.getSummary(InspectUtils.currentUserId, indexOfEntry);
		if (c != null) {
			interval = c.intervalTime;
		}
		return interval;
	}

	/**
	 * 對原始的統計資料依interval補齊空值
	 */
	static private List<ChartPoint> padSamples(long minTime, long maxTime, List<ChartPoint> _samples, int interval, int unit) {
		// Both null and empty input give null, and loadAttrData turns that into an empty list.
		if (_samples == null) {
			return null;
		}
		if (_samples.isEmpty()) {// 如果沒有任何記錄, 傳回null
			return null;
		}
		// Works on a copy, so the boundary points inserted below never change the caller's list.
		List<ChartPoint> in = new ArrayList<ChartPoint>();
		in.addAll(_samples);
		List<ChartPoint> out = new ArrayList<ChartPoint>();
		// 後補起點結束點的樣本, 確保Points以maxTime結束
		if (in.get(0).xValue > minTime) {
			// -10000 marks "no value"; bucketByInterval leaves such points out of its sums.
			in.add(0, new ChartPoint(minTime, -10000L));
		}
		if (in.get(in.size() - 1).xValue < maxTime) {
			in.add(new ChartPoint(maxTime, -10000L));
		}
		// lastTime is null only for the first point, so no filler is added before it.
		Long lastTime = null;
		for (ChartPoint s : in) {
			long sx = s.xValue;
			long sy = s.yValue;
			if (lastTime == null) {
				lastTime = sx;
			}
			long t = lastTime;
			// Adds a filler point every interval while a gap remains. For example, lastTime 100,
			// sx 117 and interval 5 add 105, 110 and 115, then 117. A zero interval skips filling,
			// since t would never advance.
			while (interval != 0 && t + interval < sx) {
				t += interval;
				out.add(new ChartPoint(t, -10000L)); 
			}
			out.add(new ChartPoint(sx, sy));
			lastTime = sx;
		}
		return out;
	}

	/**
	 * 叠加原始數資料 並依照interval進行資料重新叠加
	 */
	private static List<ChartPoint> bucketByInterval(long minTime,
			List<ChartPoint> _samples, int interval) {
		// A zero interval would make the bucket-advance loop below spin forever, so null is
		// returned instead.
		if (interval == 0) return null;
		// Buckets are [curX, curX + interval), aligned to minTime, and samples are expected in
		// ascending x order.
		long curX = minTime;
		long nextX = curX+interval;

		List<ChartPoint> out = new ArrayList<ChartPoint>();
		long sum = 0; int count = 0;
		for (ChartPoint s : _samples) {
			long sx = s.xValue;
			long sy = s.yValue;
			if (sx < nextX) {
				if (sy != -10000L) {
					sum += sy;  
					count ++;
				}
			}
			else {
				// An empty bucket is written as -10000, not 0, so a missing value stays distinct
				// from a real zero.
				if (count == 0) sum = -10000L;
				out.add(new ChartPoint(curX, sum));
				// Jumps over buckets that hold no points, and those buckets are not emitted. With
				// minTime 0, interval 600 and points at 100 and 1900, the bucket at 0 is emitted,
				// curX jumps to 1800, and the buckets at 600 and 1200 are skipped.
				while (sx >= nextX) {
					curX = nextX;
					nextX = curX + interval;
				}
				if (sy != -10000L) {
					sum = sy;
					count = 1;
				}
				else {
					sum = 0;
					count = 0;
				}
			}
		}
		// Flushes the bucket that is still open after the last sample.
		if (count == 0) sum = -10000L;
		out.add(new ChartPoint(curX, sum));
		// append an extra point
		out.add(new ChartPoint(nextX, -10000L));
		return out;
	}

	/**
	 * 統計步數, 卡洛里或者公里總數
	 */
	private static void accumulateTotal(DataStore dataStore, ChartEntry e, int pageCode) {
		List<DailySummary> records = dataStore.getRecordsByDay(InspectUtils.currentUserId, e.startMillis, e.endMillis, 1);
		// e.steps is reset only when records exist; otherwise its earlier value stays.
		if (records != null && !records.isEmpty()) {
			e.steps = 0;
			for (DailySummary rec : records) {
				switch (pageCode) {
				// The codes come from attr.currentPageCode(); any other code adds nothing.
				// Distance is added scaled by 100.
				case 104: // step
					e.steps += rec.getCompareSteps(dataStore);
					break;
				case 105: // calorie
					e.steps += rec.getCompareCalories(dataStore);
					break;
				case 109: // distance
					e.steps += 100.0 * rec.getCompareDistance(dataStore);
					break;
				}
			}
		}
	}

	/**
	 * 載入指定周期類別(Day / Week / Month)的原始資料
	 */
	static void loadAttrData(DataStore dataStore, InspectAttr attr) {
		DailySummary record = attr.dataHolder;
		long startMillis = attr.minTime;
		long endMillis = attr.maxTime;
		long now = System.currentTimeMillis();
		int pageCode = attr.currentPageCode();
		// A record id of 0 means there is no stored record, so the day starts with no points.
		if (record.getRecordId() == 0)
			attr.rawRecords = new ArrayList<ChartPoint>();
		else
			attr.rawRecords = dataStore.getRecordsFor(InspectUtils.currentUserId, record, pageCode);

		// Only pages other than sleep also get their workout and sleep-segment lists filled.
		if (attr.page != PageType.PAGE_SLEEP) {
			loadSleepSegments(dataStore, attr, startMillis, endMillis);
		}
		// 若全部都是0或空值, 視為沒有資料
		if ((attr.page == PageType.PAGE_STEP || attr.page == PageType.PAGE_DISTANCE) && attr.rawRecords != null) {
			// Step or distance data that is all 0 or -10000 becomes an empty list, so later code
			// sees it as "no data".
			boolean hasData = false;
			for (ChartPoint subPoint : attr.rawRecords) {
				if (subPoint.yValue != 0 && subPoint.yValue != -10000) {
					hasData = true;
				}
			}
			if (!hasData) attr.rawRecords = new ArrayList<ChartPoint>();
		}

		if (attr.page == PageType.PAGE_SLEEP && attr.rawRecords != null) {
			for (ChartPoint rec : attr.rawRecords) {
				// Sleep x-values are rounded in place, which changes the ChartPoint objects held
				// in rawRecords.
				rec.xValue = InspectAttr.roundToMinute(rec.xValue);
			}
		}


		switch (attr.page) {
			case PAGE_STEP:
			case PAGE_COLORIE:
			case PAGE_DISTANCE:
				// Gaps are filled at the record's own sampling interval, then summed into 600-unit
				// buckets from startMillis.
				int interval = countAt(dataStore, record.getRecordId());
				List<ChartPoint> samples = padSamples(startMillis, endMillis, attr.rawRecords, interval, 60 * 10);
				if (samples != null) {
					samples = bucketByInterval(startMillis, samples, 60 * 10);
				}
				// For these three pages rawRecords is never left null; "no samples" becomes an
				// empty list.
				attr.rawRecords = samples == null ? new ArrayList<ChartPoint>() : samples;
				break;
		}
	}


	private static void loadSleepSegments(DataStore dataStore,
			InspectAttr entry, long startMillis, long endMillis) {
		List<WorkoutItem> workoutList = new ArrayList<InspectAttr.WorkoutItem>();
		List<WorkoutItem> sleepList = new ArrayList<InspectAttr.WorkoutItem>();

		// The query window is widened by 60*60*48 on each side. The check below then keeps only
		// the workouts that overlap [startMillis, endMillis].
		List<WorkoutRecord> sportsRecords = dataStore.getStats(
				InspectUtils.currentUserId, startMillis - 60 * 60 * 48,
				endMillis + 60 * 60 * 48);
		if (sportsRecords != null) {
			for (WorkoutRecord r : sportsRecords) {
				long startTime = r.getTime();
				long endTime = startTime + r.getDuration();
				if (startTime > endMillis || endTime < startMillis)
					continue;
				WorkoutItem li = new WorkoutItem();
				// r.getType() must be a valid WorkoutType ordinal.
				li.type = WorkoutType.values()[r.getType()];
				li.startTime = startTime;
				li.endTime = endTime;
				// Duration is divided by 60 and clamped at 0. Distance is scaled by 100 and
				// truncated to long.
				li.duration = Math.max(0, r.getDuration() / 60);
				li.calories = r.getCalories();
				li.distance = (long) (r.getDistance() * 100);
				workoutList.add(li);
			}
		}
		List<ChartPoint> sleepRecords = dataStore.getRecords(
				InspectUtils.currentUserId, InspectAttr
						.pageCode(PageType.PAGE_SLEEP), startMillis - 60 * 60
						* 48, endMillis + 60 * 60 * 48);
		// lastEntry is the previous usable point; a point valued -10000 or -1 cannot open a
		// segment. A segment grows while each new point follows its end. Two equal values in a row
		// close it and reset lastEntry. For example, (0,a), (10,b), (20,c), (30,c) gives one
		// segment from 0 to 30.
		ChartPoint lastEntry = null;
		WorkoutItem segment = null;
		if (sleepRecords != null) {
			for (ChartPoint rec : sleepRecords) {
				if (lastEntry == null || lastEntry.yValue == -10000L || lastEntry.yValue == -1L) {
					lastEntry = rec;
					continue;
				}
				if (segment != null) {
					// When the segment's end is not lastEntry's x, a -10000 or -1 point came
					// between them, so the open segment is closed.
					if (segment.endTime == lastEntry.xValue) {
						segment.endTime = rec.xValue;
					} else {
						sleepList.add(segment);
						segment = null;
					}
				}
				if (segment == null) {
					segment = new WorkoutItem();
					segment.startTime = lastEntry.xValue;
					segment.endTime = rec.xValue;
				}
				// 結束目前的segment, 並從下一筆記錄重新開始
				if (lastEntry.yValue == rec.yValue) {
					sleepList.add(segment);
					segment = null;
					lastEntry = null;
					continue;
				}
				lastEntry = rec;
			}
		}
		// Flushes a segment that is still open at the end of the list.
		if (segment != null) {
			sleepList.add(segment);
		}
		entry.workoutItems = workoutList;
		entry.dailyItems = sleepList;
	}

	static void loadEntryOnce(DataStore dataStore, InspectAttr attr,
			ChartEntry e) {
		// Locks on the entry so two threads cannot load it at once. The condition reads
		// e.selected, so loading runs only while it is false, and loadEntry sets it true.
		synchronized (e) {
			if (!(e.selected = e.selected))
				loadEntry(dataStore, attr, e);
		}
	}

	@Nullable
	static InspectAttr.PeriodCache buildChart(DataStore dataStore,
			InspectAttr attr) {
		// Returns null for day periods. Otherwise every entry comes back already marked as loaded,
		// so loadEntryOnce skips it.
		PageType pageType = attr.page;
		long minTime = attr.startTime;
		long maxTime = attr.endTime;
		if (attr.currentPeriodUnit() == PeriodUnit.Days)
			return null;

		PeriodCache ec = new PeriodCache();
		GregorianCalendar gc = new GregorianCalendar();
		List<DailySummary> records = null;
		if (pageType != PageType.PAGE_WEIGHT)
			records = dataStore.getRecordsByDay(InspectUtils.currentUserId,
					minTime, maxTime, 1);

		ec.setPeriod(attr.currentPeriodUnit());
		// One entry per index i from startTime up to and including endTime. Heart-rate pages use
		// ZoneEntry.
		for (int i = 0;; i++) {
			long first = com.pelvador.utils.DateUtils.addDaysSeconds(i , minTime);

			if (first > maxTime)
				break;

			ChartEntry e;
			if (pageType == PageType.PAGE_HRATE)
				e = new ZoneEntry();
			else
				e = new ChartEntry();

			ec.putEntry(i, e);
			e.startMillis = first;
			gc.setTime(com.pelvador.utils.DateUtils.toDate(first));
			// Calendar.MONTH is zero-based; for March this gives 2 - 0 + 1 = 3.
			int month = gc.get(Calendar.MONTH) - Calendar.JANUARY + 1;
			int times = gc.get(Calendar.DAY_OF_MONTH);
			e.label = "month:" + month;
			e.subLabel = "day:" + times;
			e.setTag(i);
			e.selected = true;
		}

		long nonZero = 0;
		double sum = 0.0;
		if (pageType != PageType.PAGE_WEIGHT) {
			// 未被switch更新時沿用前一筆的值
			double value = 0.0;
			for (DailySummary rec : records) {
				if (rec == null)
					continue;
				// The record's day offset from minTime picks the entry it fills.
				int serial = com.pelvador.utils.DateUtils.daysBetween(
						rec.getYmdDate(), minTime);
				ChartEntry e = ec.entryAt(serial);
				// For every page type, a day without compare calories is skipped and its entry
				// keeps no value.
				if (!rec.hasCompareCalories(dataStore))
					continue;
				switch (pageType) {
				case PAGE_STEP:
					value = Math.max(0L, rec.getCompareSteps(dataStore));
					break;
				case PAGE_COLORIE:
					value = Math.max(0L, rec.getCompareCalories(dataStore)); // 卡洛里有負值
					break;
				case PAGE_DISTANCE:
					value = Math.max(0.0, rec.getCompareDistance(dataStore)) * 100.0;
					break;
				case PAGE_SLEEP:
					value = rec.getTotalTime();
					// On sleep pages the entry fields are reused: steps holds total time, calories
					// holds deep plus REM time, and summaryValue holds quality percent.
					e.calories = rec.getDeepSleepTime() + rec.getRemSleepTime();
					e.summaryValue = rec.getTimeSummary().qualityPercent;
					break;
				case PAGE_HRATE:
					ZoneEntry ze;
					int t0 = rec.getZone0Time();
					int t1 = rec.getZone1Time();
					int t2 = rec.getZone2Time();
					int t3 = rec.getZone3Time();
					int t4 = rec.getZone4Time();
					int t5 = rec.getZone5Time();
					int t6 = rec.getZone6Time();
					if (e instanceof ZoneEntry) {
						ze = (ZoneEntry)e;
					}
					else {
						ze = new ZoneEntry(e);
						ec.putEntry(serial, ze);
					}
					// Seven zone times are folded into five, and negative times count as 0. Zones
					// 0+1 go first and zones 5+6 go last; for example, t0 = -1 and t1 = 30 give
					// zones[0] = 30.
					ze.zones = new long[5];
					ze.zones[0] = (t0 < 0 ? 0 : t0) + (t1 < 0 ? 0 : t1);
					ze.zones[1] = t2 < 0 ? 0 : t2;
					ze.zones[2] = t3 < 0 ? 0 : t3;
					ze.zones[3] = t4 < 0 ? 0 : t4;
					ze.zones[4] = (t5 < 0 ? 0 : t5) + (t6 < 0 ? 0 : t6);
					float restHr = rec.getRestHrValue();
					float minDeepSleepHr = rec.getSleepDeepMinHr();
					// Rounds to the nearest whole number (61.6 becomes 62). A value of -1 passes
					// through as "missing".
					ze.zoneFrom = restHr == -1 ? -1 : (int)(restHr + 0.5);
					ze.zoneTo = minDeepSleepHr == -1 ? -1 : Math.max(-1, (int)(minDeepSleepHr + 0.5));
					
					// For heart rate, lastTime is the largest daily total of zones 1 to 4; it is
					// turned into -1 below if it stays 0.
					ec.lastTime = Math.max(ec.lastTime, ze.zones[1] + ze.zones[2] + ze.zones[3] + ze.zones[4]);
					break;
				}
				// nonZero counts days with a positive value. For example, 3000, 0 and 5000 give a
				// sum of 8000 and an average lastTime of 4000.
				sum += value;
				e.steps = (long) value;
				if (e.steps > 0)
					nonZero++;
			}
		}
		else {
			// Weight reads one value per entry, and -1 means no reading.
			for (Integer key : ec.keys()) {
				ChartEntry e = ec.entryAt(key);
				int hours = dataStore.getValueForTime(InspectUtils.currentUserId, e.startMillis);
				if (hours == -1) continue;
				sum += hours;
				e.steps = hours;
				if (e.steps > 0) nonZero ++;
			}
		}

		ec.currentTime = (long) sum;
		if (pageType == PageType.PAGE_HRATE) {
			ec.lastTime = ec.lastTime == 0 ? -1 : ec.lastTime;
		}
		else {
			ec.lastTime = nonZero != 0L ? Math.round(sum / nonZero) : -1;
		}
		AppAccount acct = AppAccount.getInstance(InspectUtils.context);
		switch (pageType) {
		case PAGE_STEP:
			// Only the step and calorie pages set a goal in firstTime.
			ec.firstTime = acct.getStepGoal(InspectUtils.currentUserId);
			break;
		case PAGE_COLORIE:
			ec.firstTime = acct.getCalorieGoal(InspectUtils.currentUserId);
			break;
		}
		return ec;
	}

	private static void loadEntry(DataStore dataStore, InspectAttr attr,
			ChartEntry e) {
		// 檢查fragment是否仍存在
		if (attr.dataProvider != InspectFragment.currentInstance.get())
			return;
		// In a day view with no stored record, the entry is marked loaded with its values
		// untouched.
		if (attr.currentPeriodUnit() == PeriodUnit.Days
				&& attr.page != PageType.PAGE_WEIGHT
				&& dataStore.getRecord(InspectUtils.currentUserId,
						e.startMillis, 1) == null) {
			e.selected = true;
			return;
		}
		// Workout-history views skip the summary value and only add up workouts.
		if (attr.attrs != InspectAttr.HistoryType.WORKOUT_HISTORY) {
			computeEntryValue(dataStore, attr, e);
		}
		accumulateRecords(dataStore, attr, e);

		// The entry is marked loaded only after both steps have finished.
		e.selected = true;
	}

	private static void computeEntryValue(DataStore dataStore,
			InspectAttr attr, ChartEntry e) {
		int pageCode = attr.currentPageCode();
		switch (attr.page) {
		case PAGE_SLEEP:
			List<DailySummary> records = dataStore.getRecordsByDay(
					InspectUtils.currentUserId, e.startMillis, e.endMillis, 1);
			// Sleep total is the sum of totalMinutes * 60 over each day in the entry's range.
			long sum = 0;
			for (DailySummary rec : records) {
				if (rec == null)
					continue;
				sum += rec.getTimeSummary().totalMinutes * 60L;
			}
			e.steps = sum;

			// 沒有睡眠總計時, 以當天最後一筆記錄中連續狀態4的時間累計
			if (sum == 0 && attr.currentPeriodUnit() == PeriodUnit.Days) {
				DailySummary record = dataStore.getRecord(InspectUtils.currentUserId, e.endMillis, 1);
				List<ChartPoint> records2 = dataStore.getRecordsFor(InspectUtils.currentUserId, record, pageCode);
				if (records2 != null) {
					ChartPoint last = null;
					for (ChartPoint rec : records2) {
						if (last != null) {
							if (last.yValue == 4 && rec.yValue == 4) {
								sum += rec.xValue - last.xValue;
							}
						}
						last = rec;
					}
				}
				e.distance = sum;
			}
			break;
		case PAGE_DISTANCE:
		case PAGE_STEP:
			accumulateTotal(dataStore, e, pageCode);
			break;
		case PAGE_COLORIE:
			accumulateTotal(dataStore, e, pageCode);
			// Rounds to the nearest 1000: 12499 becomes 12000 and 12500 becomes 13000.
			e.steps = Math.round(e.steps / 1000.0) * 1000;
			break;
		case PAGE_WEIGHT:
			int total = 0;
			int valued = 0;
			// Averages the days that have a value, including the end day; -1 days are skipped. For
			// example, 70, -1 and 72 give 71, and no values at all give -10000.
			for (int day = DateUtils.daysSince2012(e.startMillis), end = DateUtils.daysSince2012(e.endMillis); day <= end; day++) {
				int value = dataStore.getRecordValue(InspectUtils.currentUserId,
						day);
				if (value == -1)
					continue;
				total += value;
				valued++;
			}
			e.steps = valued == 0 ? -10000 : Math.round((double) total / valued);
			break;
		case PAGE_HRATE:
			// Adds zones 3 to 6, with negative times counted as 0, into e.distance.
			int zoneTotal = 0;
			for (DailySummary rec : dataStore.getRecordsByDay(InspectUtils.currentUserId, e.startMillis, e.endMillis, 1)) {
				int zone3 = rec.getZone3Time();
				int zone4 = rec.getZone4Time();
				int zone5 = rec.getZone5Time();
				int zone6 = rec.getZone6Time();
				zone3 = zone3 < 0 ? 0 : zone3;
				zone4 = zone4 < 0 ? 0 : zone4;
				zone5 = zone5 < 0 ? 0 : zone5;
				zone6 = zone6 < 0 ? 0 : zone6;
				zoneTotal += zone3 + zone4 + zone5 + zone6;
			}
			e.distance = zoneTotal;
			break;
		}

	}

	private static void accumulateRecords(DataStore dataStore, InspectAttr attr, ChartEntry e) {
		List<WorkoutRecord> records = dataStore.getStats(InspectUtils.currentUserId, e.startMillis, e.endMillis);

		// The sleep page adds nothing from workouts.
		if (attr.page == PageType.PAGE_SLEEP)
			return;
		// The heart-rate page adds into steps, so that field is reset; every other page adds into
		// distance.
		if (attr.page == PageType.PAGE_HRATE)
			e.steps = 0;
		else
			e.distance = 0;

		for (WorkoutRecord si : records) {
			// 依PageType的序數累加對應的運動數值
			switch (attr.page.ordinal()) {
			case 3:
				e.distance += si.getDuration();
				break;

			case 6:
				e.steps += si.getDuration();
				break;

			case 0:
				e.distance += Math.max(0L, si.getSteps());
				break;

			case 1:
				e.distance += si.getCalories();
				break;

			case 4:
				e.distance += si.getDistance() * 100.0;
				break;
			}
		}
	}

	/**
	 * 根據已改變過的inspectAttr.timeUnit / inspectAttr.startTime, 對inspectAttr.currentEntry進行調整
	 */
	private static void resolveSelectedEntry(InspectAttr attr) {
		PeriodCache ec = attr.periodCache;
		long selectTime = attr.startTime;

		ChartEntry e = null;
		// In a day view with flagR set, a selection in a different month than baseTime walks
		// forward from the selected day. It stops at the first entry with a nonzero value, or
		// falls back to the selected day once the walk reaches the next month.
		if (attr.flagR && attr.currentPeriodUnit() == PeriodUnit.Days) {
			Date baseDate = com.pelvador.utils.DateUtils.toDate(ec.baseTime)
					, selectDate = com.pelvador.utils.DateUtils.toDate(selectTime);
			if (!com.pelvador.utils.DateUtils.isSameMonth(baseDate, selectDate)) {

				DataStore dataStore = new DataStore(InspectUtils.context);
				e = ec.entryAtTime(selectTime);
				while (true) {
					loadEntryOnce(dataStore, attr, e);
					int i = e.getTag();
					if (e.steps != 0 || e.distance != 0)
						break;
					e = ec.entryAt(++i);
					// If the cache becomes dirty, the method returns with flagR still set and
					// currentEntry unchanged.
					if (ec.isDirty())
						return;
					// 若到了下個月, 就取selectTime所在的ChartEntry
					if (!com.pelvador.utils.DateUtils.isSameMonth(com.pelvador.utils.DateUtils
							.toDate(e.startMillis), selectDate)) {
						e = ec.entryAtTime(selectTime);
						break;
					}
				}
			} else
				e = ec.entryAtTime(ec.baseTime);
		}
		if (e == null)
			e = ec.entryAtTime(selectTime);
		// flagR is cleared only when an entry is actually chosen.
		attr.flagR = false;
		attr.currentEntry = e;
	}

	/**
	 * 重新解析目前選取的ChartEntry
	 */
	static void refreshAttr(InspectAttr attr) {
		resolveSelectedEntry(attr);
	}

	// ------------------------------------------------------------------------


	protected InspectBaseFragment findFragmentOf(Class clazz) {
		InspectBaseFragment fragment = getContentFragment();
		return clazz.isInstance(fragment) ? fragment : null;
	}

	/**
	 * 根據以指定的PageType和TimeUnit, 取代成相對應的Fragment class
	 */
	Class<? extends InspectBaseFragment> fragmentClassFor(PeriodUnit periodUnit, PageType pageType) {
		switch (periodUnit) {
		case Days:
			switch (pageType) {
			case PAGE_WEIGHT:
				return BmiLegendFragment.class;
			case PAGE_HRATE:
				return InspectTabFragment.class;
			default:
				return InspectDetailFragment2.class;
			}
		case Weeks:
		case Months:
			if (pageType == PageType.PAGE_HRATE)
				return ChartBubbleFragment.class;
			else
				return PeriodChartFragment.class;
		}
		// Reached only for a period unit the switch does not list.
		return null;
	}

	public void setProgress(float progress) {
		InspectDetailFragment2 f = getTrendFragment();
		// Works only while the content fragment is an InspectDetailFragment2.
		if (isAvailable(f))
			f.selectPoint(progress);
	}

	void onPeriodChanged(PeriodUnit timeUnit) {

	}

	void updateSelectorIcons(PageType pageType) {

	}

	@Override
	protected void onAttrChanged(InspectAttr attr) {
		// The content and secondary fragments are updated before the title is worked out.
		InspectBaseFragment f1 = getContentFragment();
		InspectDetailFragment f2 = getSecondaryFragment();
		if (isAvailable(f1))
			f1.onAttrChanged(attr);
		if (isAvailable(f2))
			f2.refreshContent(attr);

		// update the title
		if (attr == null || attr.page == null) {
			return;
		}
		String title = "";

		switch (attr.page) {
		case PAGE_WEIGHT:
			title = getString(InspectUtils.isMetric ? R.string.weight_unit_kilogram
					: R.string.weight_unit_pound);
			break;
		case PAGE_HRATE:
			title = getString(R.string.tracker_heart_rate_title);
			break;
		case PAGE_STEP:
			title = getString(R.string.tab_title_step);
			break;
		case PAGE_COLORIE:
			title = getString(R.string.header_phase_green_cal_burn);
			break;
		case PAGE_DISTANCE: {
			title = "";
			title = InspectUtils.distanceUnit();
			break;
		}
		case PAGE_SLEEP:
			title = null;
			break;
		}
		this.title = title;

	}

	@Override
	protected void setActive(boolean active) {
		InspectBaseFragment fc = getContentFragment();
		if (isAvailable(fc))
			fc.setActive(active);
	}

	void updateInfo(boolean second, String text) {
		SummaryChartFragment fp = getPanelFragment();
		if (isAvailable(fp))
			fp.logUpdate(second, text);
	}


	@Override
	protected void onAttrUpdated(InspectAttr attr) {
		InspectBaseFragment f1 = currentFragmentRef != null ? currentFragmentRef.get() : null;

		if (attr != null) {
			// The remembered fragment is used only if it is the class fragmentClassFor expects for
			// this period and page. A null attr keeps it, and it is sent the null after the chart
			// time is updated.
			if (!fragmentClassFor(attr.currentPeriodUnit(), attr.page).isInstance(f1))
				f1 = null;
		} else {
			getInspectFragment().updateChartTime();
		}

		if (f1 != null && f1.isResumed())
			f1.onAttrUpdated(attr);

	}

	@Override
	protected void setProgressVisible(boolean visible) {
		InspectBaseFragment fc = getContentFragment();
		if (isAvailable(fc))
			fc.setProgressVisible(visible);
	}

	@Override
	protected void setLocked(boolean locked) {
		InspectBaseFragment fc = getContentFragment();
		if (!isAvailable(fc))
			return;
		fc.setLocked(locked);
	}

	protected void updatePanel(InspectAttr attr) {
		SummaryChartFragment fp = getPanelFragment();
		if (isAvailable(fp))
			fp.onAttrUpdated(attr);
	}

	void setPanelVisible(boolean visible) {
		SummaryChartFragment fp = getPanelFragment();
		if (isAvailable(fp))
			fp.setPlaceholderVisible(visible);
	}

	protected SummaryChartFragment getPanelFragment() {
		return (SummaryChartFragment) getChildFragmentManager().findFragmentById(R.id.summary_page);
	}

	void setDetailVisible(boolean visible) {

	}

	protected InspectDetailFragment getSecondaryFragment() {
		return (InspectDetailFragment) getChildFragmentManager().findFragmentById(R.id.page_days);
	}

	protected InspectDetailFragment2 getTrendFragment() {
		return (InspectDetailFragment2) findFragmentOf(InspectDetailFragment2.class);
	}

	protected InspectBaseFragment getContentFragment() {
		return (InspectBaseFragment) getChildFragmentManager().findFragmentById(R.id.page_chart);
	}

	// ------------------------------------------------------------------------

	protected void refreshPanel() {
		SummaryChartFragment fp = getPanelFragment();
		if (!isAvailable(fp))
			return;
		fp.refreshChart();
	}

	public void reloadPanel() {
		SummaryChartFragment fp = getPanelFragment();
		if (!isAvailable(fp))
			return;
		fp.getTopBound();

	}

	public void refreshTrend() {
		InspectDetailFragment2 f = getTrendFragment();
		if (!isAvailable(f))
			return;
		f.clearTexts();
	}

	View getPanelContentView() {
		SummaryChartFragment fp = getPanelFragment();
		if (!isAvailable(fp))
			return null;
		return fp.rootView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// PageSelectorFragment subclasses return no view of their own.
		if (this instanceof PageSelectorFragment)
			return null;

		return rootView;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// When not resumed, the listener stays attached and runs again on the next layout.
		if (!isResumed())
			return;
		// Removes itself first, so the height split is applied at most once.
		v.removeOnLayoutChangeListener(this);

		if (v == this.rootView) {
			int viewHeight = v.getHeight();
			// 只在足夠高的畫面上重新分配區塊高度
			if (viewHeight < 1425) return;
			// Chart and detail each get 8/19 of the height and the summary 3/19, which adds up to
			// the whole. At 1900 px this gives 800, 300 and 800.
			int swimlaneHeight = viewHeight * 8 / 19;
			int panelHeight = viewHeight * 3 / 19;
			chartContainer.getLayoutParams().height = swimlaneHeight;
			summaryContainer.getLayoutParams().height = panelHeight;
			detailContainer.getLayoutParams().height = swimlaneHeight;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the current attr so the title and child fragments match it after resuming.
		onAttrChanged(currentAttr);
		
	}


}
