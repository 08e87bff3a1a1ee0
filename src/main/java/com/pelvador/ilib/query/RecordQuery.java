/*
 * Builds summed values, point lists and per-day summary lists from DatabaseManager, splitting time
 * ranges at a boundary day. When getMinXValue gives a positive time for the user, the part of a
 * range from local midnight of that day onward is read with the combined calls and the earlier
 * part with the chart calls. queryValue and queryRecords both use this split and run it under the
 * shared LOCK. Daily summaries are fetched with a day of margin on each side, then cut down to one
 * per calendar day and filtered by local date.
 */
package com.pelvador.ilib.query;

import com.pelvador.ilib.chart.ChartPoint;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DatabaseManager;
import com.pelvador.utils.AppUtils;
import com.pelvador.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class RecordQuery {
	private static final String TAG = "a";
	private static Object LOCK = new Object();
	
	public static long queryValue(long user,DatabaseManager db,long begin,long end,int type) {
		synchronized (LOCK) {
			long now = System.currentTimeMillis();
			long ret;
			long last = db.getMinXValue(user);
			if(last > 0) {
				Date d = new Date(last * 1000L);
				// Local midnight of that time through the Date getters in the default time zone: a
				// time of 14:30:15 gives last − 52215.
				long seconds = last - ((d.getHours() * 3600)+(d.getMinutes() * 60)+d.getSeconds());
				// Boundary before begin: the whole range comes from the combined sum. Boundary
				// inside the range: the chart sum over [begin, seconds−1] plus the combined sum
				// over [seconds, end]. Boundary after end: chart sum only. A boundary equal to
				// begin takes the split path with an empty chart part.
				if(seconds < begin) {
					ret = db.sumCombinedValue(user,type,begin,end);
				} else {
					if(end >= seconds) {
						ret = db.getChartSum(user,type,begin,seconds-1)+db.sumCombinedValue(user,type,seconds,end);
					} else {
						ret = db.getChartSum(user,type,begin,end);
					}
				}
			} else {
				ret = db.getChartSum(user,type,begin,end);
			}
			switch (type) {
				case 104:
					break;
				case 105:
					// round to the nearest thousand
					ret = (long) (ret / 1000.0 + 0.5) * 1000L;
					break;
				default:
					break;
			}

			return ret;
		}
	}
	
	/**
	 * Looks up summaries for the local day containing seconds, [startOfDay, startOfDay + 86399],
	 * and returns the first one after filterByDate, or null.
	 */
	public static DailySummary getFirstRecord(long user,DatabaseManager db, long seconds,long type) {
		Date d = new Date(seconds * 1000L);
		long startOfDay = seconds - ((d.getHours() * 3600)+(d.getMinutes() * 60)+d.getSeconds());
		ArrayList<DailySummary> list = queryRecordsByDay(user,db,startOfDay,startOfDay + 86399L,type);
		
		if(list == null || list.size() == 0) {
			return null;
		}
		
		return list.get(0);
	}
	
	public static ArrayList<ChartPoint> queryRecords(long user,DatabaseManager db, final int type, final long start, final long end) 
	{
		ArrayList<ChartPoint> list = null;
		synchronized (LOCK) {
			
			// Type 107 always reads chart points directly, without the boundary split.
			if (type != 107) {
				long last = db.getMinXValue(user);
				if(last > 0) {
					Date d = new Date(last * 1000L);
					long startOfDay = last - ((d.getHours() * 3600)+(d.getMinutes() * 60)+d.getSeconds());
					if(startOfDay < start) {
						list = db.queryCombinedPoints(user, type, start, end);
					} else {
						if(end >= startOfDay) {
							list = db.getChartPoints(user,type,start,startOfDay-1);
							list.addAll(db.queryCombinedPoints(user, type, startOfDay, end));
						} else {
							list = db.getChartPoints(user, type, start, end);
						}
					}
				} else {
					list = db.getChartPoints(user, type, start, end);
				}
			} else {
				list = db.getChartPoints(user, type, start, end);
			}

			if (list == null)
				list = new ArrayList<ChartPoint>();
		}
			
		// remove duplicated data
		ArrayList<ChartPoint> newList = new ArrayList<ChartPoint>();
		ChartPoint pre = null;
		for (ChartPoint p : list) {
			if (pre != null && pre.xValue == p.xValue && pre.yValue == p.yValue) {
				continue;
			}
			newList.add(p);
			pre = p;
		}
		return newList;
	}
	
	/**
	 * Query the daily summaries between beginning and ending seconds.
	 * @param user The user Id to query the records
	 * @param db The database manager
	 * @param beginning The beginning seconds after 1970
	 */
	public static ArrayList<DailySummary> queryRecordsByDay(long user,DatabaseManager db,long beginning,long ending,long type) {
		// Widens the range by 86399 s on each side so summaries whose stored time is shifted by a
		// time zone still come back; filterByDate then trims to exact local dates.
		ArrayList<DailySummary> list = db.getDailySummaries(user, type, beginning - 86399L, ending + 86399L);
		return filterByDate(list, beginning, ending);
	}
	
	/**
	 * Type 107 covers recordTime to recordTime + duration − 1; other types cover the item's date
	 * through date + 86399. A null item returns null.
	 */
	public static ArrayList<ChartPoint> queryRecordsFor(long user,DatabaseManager db,DailySummary item,int type) {
		if(item == null) {
			return null;
		}
		
		long begin = item.getRecordTime();
		long end = 0;
		
		if (type == 107) {
			end = item.getDuration();
		} else {
			begin = item.getDate();
			end = 86400L;
		}
		
		return queryRecords(user,db,type,begin,begin + end - 1);
	}
	
	/**
	 * First pass walks the list from last to first, skips items with compare flag 2, and keeps an
	 * item only when its year, month and day differ from the last kept one; only neighbours are
	 * compared, so a day that appears again later is kept again. Second pass keeps items whose
	 * date lies between local midnight of begin's day and 23:59:59 of end's day.
	 */
	private static ArrayList<DailySummary> filterByDate(ArrayList<DailySummary> list,long begin,long end) {
		long localTimeOffset = AppUtils.getTimezoneOffsetSeconds();
		// keep one summary per day
		ArrayList<DailySummary> sortedList = new ArrayList<DailySummary>();
		if(list != null && !list.isEmpty()) {
			int len = list.size();
			int lastYear = 0;
			int lastMonth = 0;
			int lastDay = 0;
			
			for(int i=len-1;i>=0;i--) {
				DailySummary item = list.get(i);
				if(item.getCompareFlag() == 2L) {
					continue;
				}
			
			    int y = item.getYear();
			    int m = item.getMonth();
			    int d = item.getDay();
			    long t = item.getDate();
			    Date temp = new Date(t * 1000L);
			    // Without a stored date, it is derived from getDate shifted by the record's zone
			    // offset minus the device offset; a record offset of +3600 on a device at 0 moves
			    // the time forward one hour.
			    if(y <= 0 || m <= 0 || d <= 0) {
	            	long recordLocalTime = item.getTimeTimeZone();
	            	temp = new Date((t + (recordLocalTime - localTimeOffset)) * 1000L);
				    y = 1900 + temp.getYear();
				    m = temp.getMonth() + 1;
				    d = temp.getDate();
	            }
			    
			    if(lastYear != y || lastMonth != m || lastDay != d) {
					lastYear = y;
					lastMonth = m;
					lastDay = d;
					sortedList.add(item);
			    }
			}
		}
		
		ArrayList<DailySummary> filteredList = new ArrayList<DailySummary>();
		if(sortedList != null && !sortedList.isEmpty()) {
			int len = sortedList.size();
	        Date temp = new Date(begin * 1000L);
		    int beginYear = 1900 + temp.getYear();
		    int beginMonth = temp.getMonth() + 1;
		    int beginDay = temp.getDate();
		    temp = new Date(end * 1000L);
		    int endYear = 1900 + temp.getYear();
		    int endMonth = temp.getMonth() + 1;
		    int endDay = temp.getDate();
		    // Both bounds are moved to local midnight of their days, and dateEnd then to the last
		    // second of its day.
		    long dateBegin = DateUtils.toEpochSeconds(new GregorianCalendar(beginYear,beginMonth-1,beginDay).getTime());
		    long dateEnd = DateUtils.toEpochSeconds(new GregorianCalendar(endYear,endMonth-1,endDay).getTime());
		    dateEnd += 86399L;
			for(int i=0;i<len;i++) {
				DailySummary item = sortedList.get(i);
				int y = item.getYear();
			    int m = item.getMonth();
			    int d = item.getDay();
			    long mili = 0;
			    
			    if(y <= 0 || m <= 0 || d <= 0) {
			    	long t = item.getDate();
			    	long recordLocalTime = item.getTimeTimeZone();
			    	// Unlike the first pass, this shift is applied only when the record offset is
			    	// within one day either way.
			    	if(-86400L < recordLocalTime && recordLocalTime < 86400L) {
			    		t += (recordLocalTime - localTimeOffset);
			    	}
				    mili = t;
			    } else {
				    mili = DateUtils.toEpochSeconds(new GregorianCalendar(y, m - 1, d).getTime());
			    }
			    
			    if(dateBegin <= mili && mili <= dateEnd) {
			    	filteredList.add(item);
			    }
			}
		}
		return filteredList;
	}
}
