/*
 * Holds one user's per-day activity, sleep and heart-rate summary and derives values from it.
 * create builds a record for a day window from account and store data. toJson and fromJson map the
 * fields to short JSON keys and back, and the rating, BMI and sleep-breakdown methods compute
 * results from the stored fields. The compare steps, calories and distance fields act as a cache:
 * -1 means not yet fetched, and the getters that take a DataStore fill each one once and save the
 * record back. isGoalReached builds on that cache and keeps its own result in compareStatus.
 */
package com.pelvador.ilib.chart;

import android.content.Context;

import com.pelvador.ilib.AppAccount;
import com.pelvador.utils.AppUtils;
import com.pelvador.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class DailySummary {
    private static final String TAG = "h";

    /**
     * Minute-based sleep breakdown built by getTimeSummary; as a non-static inner class, each
     * instance is tied to the DailySummary that created it.
     */
    public class TimeSummary {
        public long totalMinutes;
        public long deepMinutes;
        public long liteMinutes;
        public long remMinutes;
        public long awakeMinutes;
        public long qualityPercent;
    }

    /**
     * Keys every store lookup and save made by this class; create sets it directly rather than
     * through a setter.
     */
    long	userId = 0;														// User ID
    long	importedId;														// Record ID in the export file it was imported from
    private long	recordId;														// Record ID
    /**
     * create sets this to the start of the day window in seconds, and the compare getters derive
     * their day bounds from it.
     */
    private long	date;															// Date is represented in mktime() value at beginning of day
    /**
     * getYmdDate uses these only when all three are positive; create resets them to -1 so that the
     * date field is used instead.
     */
    private int		year = -1, month = -1, day = -1;								// value -1 means invalid
    private long	recordTime;														// Record time
    private long	duration;														// Record duration
    private long	calories;														// Calorie value
    private long	steps;															// How many total steps
    private long	deepSleepTime;													// Deep sleep duration
    private long	liteSleepTime;													// Lite sleep duration
    private long	insomniaTime;													// Insomnia time
    private long	totalTime;                                                  // total sleep time
    private long	sleepQuality;                                               // Sleep quality
    private long	activityLevel;													// Activity level
    private int		sex;															// Sex 0 = female 1 = male
    private int		age;															// Age

    private float	height;															// Height
    private float	weight;															// Weight
    private double	distance;														// Total distance
	private long	moveTime;                                                       // Movement time.
	private long	remSleepTime;													// Rem Sleep duration
    private double	moveDistance;												// Movement distance.
    private long    activeTime;                                                     // Activity time.
    private double	activeDistance;													// Activity distance.
    private long	maxSpeed;														// Max speed.
    private long	avgSpeed;														// Avg speed.
    private long	avgMoveSpeed;													// Avg moving speed.
    private long	minPace;														// Min pace.
    private long	avgPace;														// Avg pace.
    private float	stepLength;														// Step length.
    private long    jumps;                                                          // Total jumps.
	private long	avgCadence;                                                     // Avg Cadence (Tempo).
    private long	maxCadence;
    private long    jumpAvgHeight;                                                  // Jump avg height.
    private long    cadenceCount;													// Counted cadence
    private long    headDegree;														// Average degree of the position of head when the user is walking or running.
    private long    fatBurnTime;													// Time of the fat burning
    /**
     * 16711680L is 0xFF0000; isGoalReached treats a compareStatus equal to this value or to 0 as
     * "not yet evaluated".
     */
    private long	compareFlag = 16711680L;										// Default 0xFF0000
    private long	compareStatus;													// Compare result
    /**
     * Stays -1 until fetched: getCompareSteps(store) fills it once and saves the record. A value
     * of 0 or more, including one loaded by fromJson, is never fetched again.
     */
    private long	compareSteps = -1;												// this day's steps
    private long	compareCalories = -1;											// this day's calories
    /**
     * Same -1 cache rule as compareSteps; getCompareDistance stores the store value divided by
     * 100.
     */
    private double	compareDistance = -1;											// this day's distance
    private long    dateId = -1;                                                    // date ID AYYYYMMDD
    private long    timeZone = -100000;                                             // time zone
    private long    dataSource;														// Data source
    private short	usrMaxHr = -1;													// User settings maximum of heart rate
    private String  country;														// Reserved user country code
 	private float	restHrValue = -1;												// Resting heart rate
	private long	restHrBegin = -1;												// Resting heart rate begin time
	private long	restHrEnd = -1;													// Resting heart rate end time
    private int		restHrType = -1;												// Resting heart rate type
    /**
     * Zone times stay at -1 until set and are written to JSON as they are.
     */
    private int		zone0Time = -1;
    private int		zone1Time = -1;
    private int		zone2Time = -1;
    private int		zone3Time = -1;
    private int		zone4Time = -1;
    private int		zone5Time = -1;
    private int		zone6Time = -1;
    private float	slpdpminhr = -1;												// Sleep deep min heart rate

    public long getMaxCadence() {
        return maxCadence;
    }

    public void setSleepQuality(long value) {this.sleepQuality = value;}

    public long getJumpAvgHeight() {
        return jumpAvgHeight;
    }

    public void setFatBurnTime(long value) {this.fatBurnTime = value;}

    public long getCadenceCount() {
        return cadenceCount;
    }

    public void setDateId(long value) {this.dateId = value;}

    public long getHeadDegree() {
        return headDegree;
    }

    public void setTimeZone(long value) {this.timeZone = value;}

    public long getTotalTime() {
        return totalTime;
    }

    public void setRestHrBegin(long value) {this.restHrBegin = value;}

    public long getRecordTime() {
        return this.recordTime;
    }

    public void setRestHrEnd(long value) {this.restHrEnd = value;}

    public long getCompareFlag() {
        return compareFlag;
    }

    public void setDataSource(long value) {this.dataSource = value;}

    public long getInsomniaTime() {
        return this.insomniaTime;
    }

    public void setCompareSteps(long value) {this.compareSteps = value;}

    public long getSleepQuality() {
        return this.sleepQuality;
    }

    public void setCompareCalories(long value) {this.compareCalories = value;}

    public long getFatBurnTime() {
        return this.fatBurnTime;
    }

    public void setCompareStatus(long value) {this.compareStatus = value;}

    public long getDateId() {
        return dateId;
    }

    public long getTimeTimeZone() {return  this.timeZone;}

    /**
     * Never returns null, so toJson always writes a string under cnty.
     */
    public String getCountry() {
		if(country==null) {
			return "";
		} else {
			return country;
		}
	}

    public short getUserMaxHr(){
		return usrMaxHr;
	}

    public int getYear() {
		return year;
	}

    public int getMonth(){
		return month;
	}

    public int getDay(){
		return day;
	}

    public float getRestHrValue(){
		return restHrValue;
	}

    public long getRestHrBegin(){
		return restHrBegin;
	}

    public long getRestHrEnd(){
		return restHrEnd;
	}

    public int getRestHrType(){
        return restHrType;
    }

    public int getZone0Time(){return zone0Time;}

    public int getZone1Time(){return zone1Time;}

    public int getZone2Time(){return zone2Time;}

    public int getZone3Time(){return zone3Time;}

    public int getZone4Time(){return zone4Time;}

    public int getZone5Time(){return zone5Time;}

    public int getZone6Time(){return zone6Time;}

    public float getSleepDeepMinHr(){return slpdpminhr;}

    public long getDate() {
        return date;
    }

    // Grading sleep samples with date
    public long rateSleep(long gravityValue, long min_sec, long curr_time, long start_time) {
        long retVal = 0; // 0=status of no record, 1=NG, 2=OK

        int rateSleepYellowLimit = 60;
        int rateSleepRedLimit = 90;


        long total_count = min_sec;
        SimpleDateFormat hourMiniSec = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        Calendar currCal = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();

        double total_min = total_count / 60.0;

        // Non-positive input returns 2 before any bound is computed.
        if (gravityValue <= 0) {
            retVal = 2;
            return retVal;
        }

        // Bounds scale with the window. min_sec 600 gives total_min 10, so the lower bound is 600
        // and the upper 900. A gravityValue of 500 returns 2, 700 returns 1 because the upper
        // bound is inclusive, and 1000 returns 0.
        double rate_sleep_lowerLimit = total_min * rateSleepYellowLimit;
        double rate_sleep_upperLimit = total_min * rateSleepRedLimit;

        if (gravityValue < rate_sleep_lowerLimit) {
            retVal = 2;
        } else if(gravityValue <= rate_sleep_upperLimit) {
            retVal = 1;
        } else {
            retVal = 0;
        }
        return retVal;
    }

    // Grading calories with date and weight & height
    public long rateCalories(long calValue, long min_sec, long curr_time, long start_time) {
        long retVal = 0; // 0=status of no record, 1=NG, 2=OK
        float weight = this.getWeight();
        float height = this.getHeight();
        // Any sex value other than 0 counts as male here.
        boolean isMale = (this.getSex() == 0) ? false : true;
        int age = this.getAge();
        double bmr = AppUtils.estimateRemainingDays(isMale, weight, height, age); // kcal

        int rateCalYellowLimit = 1;
        int rateCalRedLimit = 2;


        long total_count = min_sec;
        SimpleDateFormat hourMiniSec = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        Calendar currCal = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();

        double total_min = total_count / 60.0;
        // Expected consumption is bmr*2*60 per minute of the window, and the bounds are that
        // amount and twice it. With a bmr of 0.01 and min_sec 600, calConsume is 0.01*2*60*10 =
        // 12. Then 11 returns 2, 12 through 23 return 1, and 24 returns 0, because the upper
        // comparison is strict.
        double calConsume = bmr*2*60*total_min;

        if (calValue <= 0) {
            retVal = 2;
            return retVal;
        }

        double rate_calories_lowerLimit = calConsume * rateCalYellowLimit;
        double rate_calories_upperLimit = calConsume * rateCalRedLimit;

        if (calValue < rate_calories_lowerLimit) {
            retVal = 2;
        } else if(calValue < rate_calories_upperLimit) {
            retVal = 1;
        } else {
            retVal = 0;
        }
        return retVal;
    }


    // Grading steps with date
    public long rateSteps(long inSteps, long min_sec, long curr_time, long start_time) {
        long retVal = 0; // 0=status of no record, 1=NG, 2=OK

        int rateStpYellowLimitNew = 60;
        int rateStpRedLimitNew = 90;

		long total_count = min_sec;
	  	SimpleDateFormat hourMiniSec = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        Calendar currCal = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();

        double total_min = total_count / 60.0;

        if (inSteps <= 0) {
            retVal = 2;
            return retVal;
        }

        // The bounds are per-minute rates of 90 and 60 times stepLength over 100. With stepLength
        // 70 and min_sec 600 (10 minutes) they are 630 and 420, so 400 steps returns 2, 500
        // returns 1 and 700 returns 0. A stepLength of 0 makes both bounds 0, so any positive
        // count returns 0.
        double rate_stp_UpperLimit = (total_min * rateStpRedLimitNew * this.getStepLength()) / 100;
        double rate_stp_LowerLimit = (total_min * rateStpYellowLimitNew * this.getStepLength()) / 100;

        if (inSteps < rate_stp_LowerLimit) {
            retVal = 2;
        } else if(inSteps <= rate_stp_UpperLimit) {
            retVal = 1;
        } else {
            retVal = 0;
        }
		return retVal;
    }

    public DailySummary() {
    }

    public TimeSummary getTimeSummary() {
        TimeSummary timeSummary = new TimeSummary();
        // Stage minutes truncate: 1799 seconds of deep sleep gives 29.
        timeSummary.deepMinutes = getDeepSleepTime() / 60;
        timeSummary.liteMinutes = getLiteSleepTime() / 60;
        timeSummary.remMinutes = getRemSleepTime() / 60;
        // 2up, for rounding mode
        timeSummary.totalMinutes = (getTotalTime() + 30) / 60;
        // Awake time is whatever the truncated stage minutes leave of the rounded total. It also
        // absorbs rounding differences, and it goes negative when the stage times add up to more
        // than totalTime.
        timeSummary.awakeMinutes = timeSummary.totalMinutes - (timeSummary.deepMinutes + timeSummary.liteMinutes + timeSummary.remMinutes);

        // Guards the division; the rounded total is 0 whenever totalTime is under 30 seconds.
        if (timeSummary.totalMinutes == 0) {
            timeSummary.qualityPercent = 0;
        } else {
            // deep + rem
            timeSummary.qualityPercent = (long)(((double)(timeSummary.deepMinutes + timeSummary.remMinutes)/(double)(timeSummary.totalMinutes)) * 100);
        }
        return timeSummary;
    }

	public void setMoveDistance(double moveDistance) { this.moveDistance = moveDistance; }
	public double getMoveDistance() { return moveDistance; }
    public void setWeight(float weight) { this.weight = weight; }
    public float getWeight() { return weight; }
    public void setAge(int age) { this.age = age; }
    public int getAge() { return age; }
    public void setCalories(long calories) { this.calories = calories; }
    /**
     * With inKcal, the cast applies before the multiply, so calories round to the nearest
     * thousand: 2499 gives 2000 and 2500 gives 3000.
     */
    public long getCalories(boolean inKcal) {
    	if(inKcal)
    		return (long)((calories/1000.0)+0.5)*1000;
    	else
    		return calories;
    }
    /**
     * With a null store, or once the cache is 0 or more, this returns the cached value without
     * store access, so it can return -1. Otherwise it queries the corrected value for type 104
     * over the day containing date, then saves the whole record so the cache persists.
     */
    public long getCompareSteps(DataStore store) {
    	if(store!= null && compareSteps < 0) {
    		long start = DateUtils.startOfDaySeconds(getDate());
    		long end = DateUtils.endOfDaySeconds(getDate());
    		compareSteps = store.getCorrectedValue(userId, start, end, 104);
    		store.saveRecord(userId, this);
    	}
		return compareSteps;
	}
    /**
     * Same lazy fetch-and-save as getCompareSteps, using type 105.
     */
    public long getCompareCalories(DataStore store) {
    	if(store != null && compareCalories <0) {
	   		long start = DateUtils.startOfDaySeconds(getDate());
    		long end = DateUtils.endOfDaySeconds(getDate());
    		compareCalories = store.getCorrectedValue(userId, start, end, 105);
    		store.saveRecord(userId, this);
    	}
		return compareCalories;
	}

    // Checks the day's steps and calories against the user's goals; the result is cached in compareStatus
    public boolean isGoalReached(Context context, DataStore store) {
        // Evaluation runs only while the status still holds the unset marker or 0; after that the
        // cached bits answer the question without any store access.
        if (compareStatus == 16711680L || compareStatus == 0) {
            // These calls fill and save the compare caches on first use, so the goal check reads
            // the day's corrected totals.
            long calories = getCompareCalories(store);
            long steps = getCompareSteps(store);
            AppAccount acc = AppAccount.getInstance(context);
            int calorieGoal = acc.getCalorieGoal(userId);
            int stepGoal = acc.getStepGoal(userId);
            // When neither goal is met, compareStatus is left unchanged, so the next call
            // evaluates again, this time from the cached totals.
            if (calories < calorieGoal && steps < stepGoal) {
                return false;
            }
            // Clearing to 0 drops the unset marker before the goal bits are ORed in. The save
            // afterwards persists them, so later calls take the cached path.
            compareStatus = 0;
            if (steps >= stepGoal) {
                compareStatus |= 1; // step goal reached
            }
            if (calories >= calorieGoal) {
                compareStatus |= 2; // calorie goal reached
            }
            store.saveRecord(userId, this);
            return true;
        }
        // Cached path: true when either goal bit is set.
        return (compareStatus & 1) != 0 || (compareStatus & 2) != 0;
    }

    /**
     * Any nonzero value counts, including the -1 that an unfetched cache returns with a null
     * store.
     */
    public boolean hasCompareCalories(DataStore store) {
        return getCompareCalories(store) != 0;
    }

    public void setActiveDistance(double activeDistance) { this.activeDistance = activeDistance; }
    public void setStepLength(float stepLength) { this.stepLength = stepLength; }
    public void setYear(int year) { this.year = year;	}
    public long getDeepSleepTime() {
        return deepSleepTime;
    }
    public void setDeepSleepTime(long sleepTime) { this.deepSleepTime = sleepTime;}
    public long getLiteSleepTime() {
        return liteSleepTime;
    }
    /**
     * Same lazy rule, using type 109. The store value is divided by 100, so 12345 becomes 123.45.
     */
    public double getCompareDistance(DataStore store) {
    	if(store != null && compareDistance < 0) {
	   		long start = DateUtils.startOfDaySeconds(getDate());
    		long end = DateUtils.endOfDaySeconds(getDate());
    		compareDistance = store.getCorrectedValue(userId, start, end, 109)/100.0;
    		store.saveRecord(userId, this);
    	}
		return compareDistance;
	}
    public void setCompareDistance(double dis) {this.compareDistance = dis;}
    public void setRestHrValue(float value) { this.restHrValue = value; }
    public void setMonth(int value) { this.month = value; }
    public void setLiteSleepTime(long sleepTime) {
        this.liteSleepTime = sleepTime;
    }
    public long getRemSleepTime() {
        return remSleepTime;
    }
    public void setSleepDeepMinHr(float value){this.slpdpminhr = value;}
    public void setDay(int value) { this.day = value; }
    public void setRemSleepTime(long sleepTime) {
            this.remSleepTime = sleepTime;
    }
    public long getSteps() {return steps; }
    public void setRestHrType(int value) { this.restHrType = value; }
    public void setSteps(long steps) {this.steps = steps;}
    public long getActivityLevel() { return this.activityLevel; }
    public void setZone0Time(int value) { this.zone0Time = value; }
    public void setActivityLevel(long level) {this.activityLevel = level;}
    public long getRecordId() { return this.recordId; }
    public void setZone1Time(int value) { this.zone1Time = value; }
    public void setRecordId(long rid) {this.recordId = rid;}
    public long getDuration() {return this.duration; }
    public void setZone2Time(int value) { this.zone2Time = value; }
    public void setDuration(long duration) {this.duration = duration;}
    public int getSex() {return this.sex; }
    public void setZone3Time(int value) { this.zone3Time = value; }
    public void setMoveTime(long value) { this.moveTime = value; }
    public void setZone4Time(int value) { this.zone4Time = value; }
    public void setActiveTime(long value){ this.activeTime = value; }
    public float getHeight() {return this.height;}
    public void setZone5Time(int value) { this.zone5Time = value; }
    public void setMaxSpeed(long value){ this.maxSpeed = value; }
    public void setZone6Time(int value) { this.zone6Time = value; }
    public void setAvgSpeed(long value){ this.avgSpeed= value; }
    public double getDistance() {return this.distance;}
    public void setAvgMoveSpeed(long value){ this.avgMoveSpeed = value; }
    public long getMoveTime(){ return this.moveTime;}
    public void setMinPace(long value){ this.minPace = value; }
    public void setAvgPace(long value){ this.avgPace= value; }
    public long getActiveTime(){ return this.activeTime;}
    public void setJumps(long value){ this.jumps = value; }
    public double getActiveDistance(){ return this.activeDistance;}
    public void setAvgCadence(long value){ this.avgCadence = value; }
    public long getMaxSpeed(){ return this.maxSpeed;}
    public void setMaxCadence(long value){ this.maxCadence = value; }
    public long getAvgSpeed(){ return this.avgSpeed;}
    public void setJumpAvgHeight(long value){ this.jumpAvgHeight = value; }
    public long getAvgMoveSpeed(){ return this.avgMoveSpeed;}
    public void setCadenceCount(long value){ this.cadenceCount = value; }
    public long getMinPace(){ return this.minPace;}
    public void setHeadDegree(long value){ this.headDegree = value; }
    public long getAvgPace(){ return this.avgPace;}
    public void setTotalTime(long value){ this.totalTime = value; }
    public float getStepLength(){ return this.stepLength;}
    public void setRecordTime(long value){ this.recordTime = value; }
    public long getJumps(){ return this.jumps;}
    public void setCompareFlag(long value){ this.compareFlag = value; }
    public long getAvgCadence(){ return this.avgCadence;}
    public void setInsomniaTime(long value){ this.insomniaTime = value; }

    public void setDate(long time) {
        this.date = time;
    }
    public void setHeight(float val) {
        height = val;
    }
    public void setSex(int val) {
        sex = val;
    }
    public void setDistance(double val) {
    	distance = val;
    }
    public void setCountry(String val) {
        country = val;
    }
    public void setUserMaxHr(short val) {
        usrMaxHr = val;
    }

    @Override
    public String toString() {
        return "ID:" + this.recordId + "Date:" + this.date + "Calories:" + this.calories + "DeepSleep:" + this.deepSleepTime + "LiteSleep" + this.liteSleepTime +
                "Steps: " + this.steps + "Level: " + this.activityLevel;
    }

    public long getDataSource() {
        return dataSource;
    }

    public long getCompareStatus() {
        return compareStatus;
    }

    // New Device database structure
    public static DailySummary create(long inUserId, Context context, DataStore dataStore, long startTimeIn, long endTimeIn) {
        DailySummary summary = new DailySummary();
        AppAccount acc = AppAccount.getInstance(context);
        long startTime;
        long endTime;
        // A zero start selects the current day's bounds and ignores endTimeIn.
        if(startTimeIn==0) {
            startTime = DateUtils.startOfDaySeconds(DateUtils.toEpochSeconds(Calendar.getInstance().getTime()));
            endTime = DateUtils.endOfDaySeconds(startTime);
        } else {
            startTime = startTimeIn;
            endTime = endTimeIn;
        }
        long durationSeconds = endTime - startTime;
        summary.userId = inUserId;
        summary.setDate(startTime);  // M7 is using year, month, day fields for giving date
        // Year, month and day are set to -1 so that getYmdDate falls back to date.
        summary.setYear(-1);
        summary.setMonth(-1);
        summary.setDay(-1);
        summary.setRecordTime(startTime);  // M7 is using the date as time
        summary.setDuration(durationSeconds);
        // Only the exact string male maps to 1; anything else stores 0.
        summary.setSex((acc.getGender(inUserId).equals("male")) ? 1 : 0);
        summary.setAge(acc.getAge(inUserId));
        DataStore store;
        // Uses the caller's store when one is given; otherwise it opens a new DataStore for this
        // call.
        if(dataStore==null) {
            store = new DataStore(context);
        } else {
            store = dataStore;
        }
        int weightVal = store.getValueForTime(inUserId, startTime);
        // Weight arrives in thousandths: 72500 becomes 72.5, and -1 stays -1 so that getBmi can
        // detect it.
        float weight = ((weightVal != -1) ? (weightVal / 1000f) : -1);
        DateUtils.toDate(startTime);

        // Height is taken from the record that getFirstRecord returns for the range 1 to endTime,
        // or -1 when there is none.
        DailySummary record = store.getFirstRecord(inUserId, 1L, endTime);
        float height = ((record != null) ? record.getHeight() : -1);

        summary.setWeight(weight);
        summary.setHeight(height);
    	
        return summary;
    }
    

    /**
     * Writes each listed field under a short key; cmpflg carries compareFlag, while comflg carries
     * compareStatus. The compare getters are called with a null store, so they write cached
     * values, including -1, without store access. Any exception during put, such as the
     * JSONException that org.json throws for a NaN or infinite double, turns the whole result into
     * an empty string.
     */
    public static String toJson(Context mContext, DailySummary summary) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("OS", "Android");
            jobj.put("ver", 1);
            jobj.put("id", summary.getRecordId());
            jobj.put("dt", summary.getDate());
            jobj.put("rectm", summary.getRecordTime());
            jobj.put("dur", summary.getDuration());
            jobj.put("cal", summary.getCalories(false));
            jobj.put("stp", summary.getSteps());
            jobj.put("deeptm", summary.getDeepSleepTime());
            jobj.put("litetm", summary.getLiteSleepTime());
            jobj.put("remtm", summary.getRemSleepTime());
            jobj.put("insotm", summary.getInsomniaTime());
            jobj.put("totaltm", summary.getTotalTime());
            jobj.put("slpqlty", summary.getSleepQuality());
            jobj.put("actlvl", summary.getActivityLevel());
            jobj.put("sex", summary.getSex());
            jobj.put("age", summary.getAge());
            jobj.put("ht", summary.getHeight());
            jobj.put("wt", summary.getWeight());
            jobj.put("dis", summary.getDistance());
            jobj.put("motm", summary.getMoveTime());
            jobj.put("modis", summary.getMoveDistance());
            jobj.put("acttm", summary.getActiveTime());
            jobj.put("actdis", summary.getActiveDistance());
            jobj.put("maxspd", summary.getMaxSpeed());
            jobj.put("avgspd", summary.getAvgSpeed());
            jobj.put("avgmospd", summary.getAvgMoveSpeed());
            jobj.put("minpa", summary.getMinPace());
            jobj.put("avgpa", summary.getAvgPace());
            jobj.put("stplen", summary.getStepLength());
            jobj.put("jmp", summary.getJumps());
            jobj.put("stpavgcad", summary.getAvgCadence());
            jobj.put("stpmaxcad", summary.getMaxCadence());
            jobj.put("jmpavght", summary.getJumpAvgHeight());
            jobj.put("stpcadcnt", summary.getCadenceCount());
            jobj.put("hddeg", summary.getHeadDegree());
            jobj.put("fatburn", summary.getFatBurnTime());
            jobj.put("cmpflg", summary.getCompareFlag());
            jobj.put("comstp", summary.getCompareSteps(null));
            jobj.put("comcal", summary.getCompareCalories(null));
            jobj.put("comdis", summary.getCompareDistance(null));
            jobj.put("comflg", summary.getCompareStatus());
            jobj.put("dtid", summary.getDateId());
            jobj.put("tmzo", summary.getTimeTimeZone());

            jobj.put("cnty", summary.getCountry());
            jobj.put("usrmaxhr", summary.getUserMaxHr());

            jobj.put("yyyy", summary.getYear());
            jobj.put("mm", summary.getMonth());
            jobj.put("dd", summary.getDay());
            jobj.put("rhrval", summary.getRestHrValue());
            jobj.put("rhrbgn", summary.getRestHrBegin());
            jobj.put("rhrend", summary.getRestHrEnd());
            jobj.put("rhrtyp", summary.getRestHrType());
            jobj.put("zo0tm", summary.getZone0Time());
            jobj.put("zo1tm", summary.getZone1Time());
            jobj.put("zo2tm", summary.getZone2Time());
            jobj.put("zo3tm", summary.getZone3Time());
            jobj.put("zo4tm", summary.getZone4Time());
            jobj.put("zo5tm", summary.getZone5Time());
            jobj.put("zo6tm", summary.getZone6Time());
            jobj.put("slpdpminhr", summary.getSleepDeepMinHr());

        } catch (Exception e) {
            return "";
        }
        return jobj.toString();
    }

    /**
     * Reads keys with opt getters, so a missing key sets 0 for longs and ints, NaN for doubles and
     * floats, and an empty string for cnty. These replace defaults such as the -1 markers. Only
     * input that is not a JSON object returns false, leaving the summary untouched. A loaded
     * compare value of 0 blocks later store fetches, since those run only below 0.
     */
    public static boolean fromJson(DailySummary summary, String jsonString) {
        try {
            JSONObject jobj = new JSONObject(jsonString);
            // A missing OS key is swallowed here, so it never fails the parse.
            try {
                String OS = jobj.getString("OS");
            } catch (Exception e) {}
            String usr = jobj.optString("usr");   //Temporary reserved
            int ver = jobj.optInt("ver");   //Version number
            long rid = jobj.optLong("id");
            summary.setDate(jobj.optLong("dt"));
            summary.setRecordTime(jobj.optLong("rectm"));
            summary.setDuration(jobj.optLong("dur"));
            summary.setCalories(jobj.optLong("cal"));
            summary.setSteps(jobj.optLong("stp"));
            summary.setDeepSleepTime(jobj.optLong("deeptm"));
            summary.setLiteSleepTime(jobj.optLong("litetm"));
            summary.setRemSleepTime(jobj.optLong("remtm"));
            summary.setInsomniaTime(jobj.optLong("insotm"));
            summary.setTotalTime(jobj.optLong("totaltm"));
            summary.setSleepQuality(jobj.optLong("slpqlty"));
            summary.setActivityLevel(jobj.optLong("actlvl"));
            summary.setSex(jobj.optInt("sex"));
            summary.setAge(jobj.optInt("age"));
            summary.setHeight((float) jobj.optDouble("ht"));
            summary.setWeight((float) jobj.optDouble("wt"));
            summary.setDistance(jobj.optDouble("dis"));
            summary.setMoveTime(jobj.optLong("motm"));
            summary.setMoveDistance(jobj.optDouble("modis"));
            summary.setActiveTime(jobj.optLong("acttm"));
            summary.setActiveDistance(jobj.optDouble("actdis"));
            summary.setMaxSpeed(jobj.optLong("maxspd"));
            summary.setAvgSpeed(jobj.optLong("avgspd"));
            summary.setAvgMoveSpeed(jobj.optLong("avgmospd"));
            summary.setMinPace(jobj.optLong("minpa"));
            summary.setAvgPace(jobj.optLong("avgpa"));
            summary.setStepLength((float) jobj.optDouble("stplen"));
            summary.setJumps(jobj.optLong("jmp"));
            summary.setAvgCadence(jobj.optLong("stpavgcad"));
            summary.setMaxCadence(jobj.optLong("stpmaxcad"));
            summary.setJumpAvgHeight(jobj.optLong("jmpavght"));
            summary.setCadenceCount(jobj.optLong("stpcadcnt"));
            summary.setHeadDegree(jobj.optLong("hddeg"));
            summary.setFatBurnTime(jobj.optLong("fatburn"));
            summary.setCompareFlag(jobj.optLong("cmpflg"));
            summary.setCompareSteps(jobj.optLong("comstp"));
            summary.setCompareCalories(jobj.optLong("comcal"));
            summary.setCompareDistance(jobj.optDouble("comdis"));
            summary.setCompareStatus(jobj.optLong("comflg"));
            summary.setDateId(jobj.optLong("dtid"));
            summary.setTimeZone(jobj.optLong("tmzo"));

            summary.setCountry(jobj.optString("cnty"));
            summary.setUserMaxHr((short) (jobj.optInt("usrmaxhr")));

            summary.setYear(jobj.optInt("yyyy"));
            summary.setMonth(jobj.optInt("mm"));
            summary.setDay(jobj.optInt("dd"));
            summary.setRestHrValue((float) jobj.optDouble("rhrval"));
            summary.setRestHrBegin(jobj.optLong("rhrbgn"));
            summary.setRestHrEnd(jobj.optLong("rhrend"));
            summary.setRestHrType(jobj.optInt("rhrtyp"));
            summary.setZone0Time(jobj.optInt("zo0tm"));
            summary.setZone1Time(jobj.optInt("zo1tm"));
            summary.setZone2Time(jobj.optInt("zo2tm"));
            summary.setZone3Time(jobj.optInt("zo3tm"));
            summary.setZone4Time(jobj.optInt("zo4tm"));
            summary.setZone5Time(jobj.optInt("zo5tm"));
            summary.setZone6Time(jobj.optInt("zo6tm"));
            summary.setSleepDeepMinHr((float) jobj.optDouble("slpdpminhr"));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public float getBmi() {
        float w = getWeight();
        float h = getHeight();
        // Height is in centimetres: 70 kg at 175 cm gives 70 / (1.75 * 1.75), about 22.86.
        float hMeter = h / 100; // in meter
        // -1, as set by create, marks an unknown weight or height and is passed on as the result.
        if(w == -1 || h == -1) {
            return -1;
        } else {
            return w / (hMeter * hMeter);
        }
    }

    public int getBmiCategory() {
        float bmi = (float)AppUtils.roundToOneDecimal(this.getBmi());
        int category = 0;
        if(bmi < 19) {
            category = 1; // underweight
        } else if (bmi <= 24.9) {
            category = 2; // Normal
        } else if (bmi <= 29.9) {
            category = 3; // Overweight
        } else {
            category = 4; // Obese
        }
        return category;
    }


    public double getBmr() {
        float weight = this.getWeight();
        float height = this.getHeight();
        // Only sex 1 counts as male here, whereas rateCalories treats every nonzero value as male.
        boolean isMale = this.getSex() == 1;
        int age = this.getAge();
        return AppUtils.estimateRemainingDays(isMale, weight, height, age); // kcal
    }

    public long getYmdDate() {
        // A year, month or day of -1 or 0 means the fields are unset, so the date field is returned
        // as it stands.
        if (this.getYear() <= 0 || this.getMonth() <= 0 || this.getDay() <= 0) { // no ymd
            return this.getDate();
        } else {
            // When all three fields are set, DateUtils.dateToSeconds converts them, and the result
            // takes priority over date.
            long ymdDate = DateUtils.dateToSeconds(this.getYear(), this.getMonth(),
                    this.getDay());
            return ymdDate;
        }
    }
}
