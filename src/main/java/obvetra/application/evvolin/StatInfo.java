/*
 * Aggregates baby-care activity records read from a database cursor into totals, counts and
 * averages per category, and formats them as display strings. Every statistic has an int id from 0
 * to 40. getData maps an id to a field, the title and unit arrays are indexed by the same id, and
 * the two string methods format the value or the difference between two instances.
 * initStatInfoByCursor fills the feeding, diaper, pumping, snack, milk and water fields, while
 * initStatInfoByCursorForSleep resets and fills the sleep fields with optional date-range
 * clipping. Both loops read rows only while the public isValid flag is true, so a caller must set
 * it before loading; the public fields are the state that getData later reads.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.Date;

import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

/**
 * Each instance holds one set of aggregates. Two instances built for different periods can be
 * compared with getDiffDataString, which subtracts the argument's values from this instance's
 * values.
 */
public class StatInfo {

    private static final String TAG = "StatInfo";

    /**
     * Ids run consecutively from 0 to 40. They select the case in getData and in both formatters,
     * and they are used directly as indexes into STAT_TITLE_RES_ID and both unit arrays, so
     * renumbering an id means reordering all three arrays to match.
     */
    public static final int TOTAL_LEFT_MOTHER_MILK_TIME                 = 0;
    public static final int TOTAL_RIGHT_MOTHER_MILK_TIME                = 1;
    public static final int TOTAL_MOTHER_MILK_TIME                      = 2;
    public static final int TOTAL_MOTHER_MILK_COUNT                     = 3;
    public static final int AVG_MOTHER_MILK_TIME                        = 4;
    public static final int TOTAL_PUMPED_MILK_AMOUNT                    = 5;
    public static final int TOTAL_PUMPED_MILK_COUNT                     = 6;
    public static final int AVG_PUMPED_MILK_AMOUNT                      = 7;
    public static final int TOTAL_DRY_MILK_AMOUNT                       = 8;
    public static final int TOTAL_DRY_MILK_COUNT                        = 9;
    public static final int AVG_DRY_MILK_AMOUNT                         = 10;
    public static final int TOTAL_FOOD_AMOUNT                           = 11;
    public static final int TOTAL_FOOD_COUNT                            = 12;
    public static final int AVG_FOOD_AMOUNT                             = 13;
    public static final int TOTAL_DIAPER_SWAP_COUNT                     = 14;
    /**
     * Counts diapers recorded as "pee" plus those recorded as "both". FECES_SWAP likewise counts
     * "poo" plus "both".
     */
    public static final int URINE_SWAP                                  = 15;
    public static final int FECES_SWAP                                  = 16;
    public static final int TOTAL_DAY_SLEEP_TIME                        = 17;
    public static final int DAY_SLEEP_COUNT                             = 18;
    public static final int AVG_DAY_SLEEP_TIME                          = 19;
    public static final int TOTAL_NIGHT_SLEEP_TIME                      = 20;
    public static final int NIGHT_SLEEP_COUNT                           = 21;
    public static final int AVG_NIGHT_SLEEP_TIME                        = 22;
    /**
     * TOTAL_SLEEP_TIME and TOTAL_SLEEP_COUNT have no field of their own. getData derives them by
     * adding the day and night values.
     */
    public static final int TOTAL_SLEEP_TIME                            = 23;
    public static final int TOTAL_SLEEP_COUNT                           = 24;
    /**
     * Ids 25 to 31 are filled from rows of type "pumping", while ids 5 to 7 come from rows of type
     * "pumped_milk". The two groups are accumulated separately.
     */
    public static final int TOTAL_LEFT_MOTHER_MILK_PUMP_TIME            = 25;
    public static final int TOTAL_RIGHT_MOTHER_MILK_PUMP_TIME           = 26;
    public static final int TOTAL_MOTHER_MILK_PUMP_TIME                 = 27;
    public static final int TOTAL_MOTHER_MILK_PUMP_COUNT                = 28;
    public static final int AVG_MOTHER_MILK_PUMP_TIME                   = 29;
    public static final int TOTAL_MOTHER_MILK_PUMP_AMOUNT               = 30;
    public static final int AVG_MOTHER_MILK_PUMP_AMOUNT                 = 31;

    public static final int TOTAL_SNACK_AMOUNT                          = 32;
    public static final int TOTAL_SNACK_COUNT                           = 33;
    public static final int AVG_SNACK_AMOUNT                            = 34;

    public static final int TOTAL_MILK_AMOUNT                           = 35;
    public static final int TOTAL_MILK_COUNT                            = 36;
    public static final int AVG_MILK_AMOUNT                             = 37;

    public static final int TOTAL_WATER_AMOUNT                          = 38;
    public static final int TOTAL_WATER_COUNT                           = 39;
    public static final int AVG_WATER_AMOUNT                            = 40;

    /**
     * Inclusive bounds of the id range. The arrays hold TYPE_MAX + 1 = 41 entries, so TYPE_MAX
     * must move together with any id added at the end.
     */
    public static final int TYPE_MIN                                    = TOTAL_LEFT_MOTHER_MILK_TIME;
    public static final int TYPE_MAX                                    = AVG_WATER_AMOUNT;

    /**
     * Each START/END pair is an inclusive id range for one category, for example
     * DIAPER_START..DIAPER_END covers 14, 15 and 16, and SLEEP_START..SLEEP_END covers 17 through
     * 24.
     */
    public static final int BREAST_FEEDING_START                        = TOTAL_LEFT_MOTHER_MILK_TIME;
    public static final int BREAST_FEEDING_END                          = AVG_MOTHER_MILK_TIME;

    public static final int PUMPED_MILK_START                           = TOTAL_PUMPED_MILK_AMOUNT;
    public static final int PUMPED_MILK_END                             = AVG_PUMPED_MILK_AMOUNT;

    public static final int DRY_MILK_START                              = TOTAL_DRY_MILK_AMOUNT;
    public static final int DRY_MILK_END                                = AVG_DRY_MILK_AMOUNT;

    public static final int BABY_FOOD_START                             = TOTAL_FOOD_AMOUNT;
    public static final int BABY_FOOD_END                               = AVG_FOOD_AMOUNT;

    public static final int DIAPER_START                                = TOTAL_DIAPER_SWAP_COUNT;
    public static final int DIAPER_END                                  = FECES_SWAP;

    public static final int SLEEP_START                                 = TOTAL_DAY_SLEEP_TIME;
    public static final int SLEEP_END                                   = TOTAL_SLEEP_COUNT;

    public static final int PUMPING_START                               = TOTAL_LEFT_MOTHER_MILK_PUMP_TIME;
    public static final int PUMPING_END                                 = AVG_MOTHER_MILK_PUMP_AMOUNT;

    public static final int SNACK_START                                 = TOTAL_SNACK_AMOUNT;
    public static final int SNACK_END                                   = AVG_SNACK_AMOUNT;


    public static final int MILK_START                                  = TOTAL_MILK_AMOUNT;
    public static final int MILK_END                                    = AVG_MILK_AMOUNT;

    public static final int WATER_START                                 = TOTAL_WATER_AMOUNT;
    public static final int WATER_END                                   = AVG_WATER_AMOUNT;

    /**
     * Used for string resources and passed to UnitUtils and SettingsUtil. Every formatting method
     * dereferences it, so the constructor argument must not be null.
     */
    private Context mContext;

    // 모유 총 시간 (왼쪽)                  0
    // 모유 총 시간 (오른쪽)                1
    // 모유 총 시간 (좌우)                  2
    // 모유 빈도                            3
    // 모유 평균 시간                       4
    public long MMTotalLeftTime;
    public long MMTotalRightTime;
    /**
     * Adds spent_time and spent_time2 for every breast-feeding row whatever its position, so it
     * can exceed left plus right when the position is none of the recognised codes.
     */
    public long MMTotalTime;
    public long MMCount;
    /**
     * Recomputed after each row by long division of the total by the count, so fractions of a unit
     * are dropped.
     */
    public long MMAvgTime;


    // 유축 총    용량                     5
    // 유축 모유 빈도                       6
    // 유축 모유 평균 용량                  7
    public float MMBTotalAmount;
    /**
     * A long count divided into a float total gives a float average.
     */
    public long  MMBCount;
    public float MMBAvgAmount;


    // 분유    총 용량                      8
    // 분유    빈도                         9
    // 분유    평균 용량                   10
    public float DMTotalAmount;
    public long DMCount;
    public float DMAvgAmount;

    // 이유식  총 용량                     11
    // 이유식  빈도                        12
    // 이유식  평균 용량                   13
    public float FDTotalAmount;
    public long FDCount;
    public float FDAvgAmount;


    // 기저귀 교체 총 횟수                 14 (for 기저귀)
    // 소변                                15 (작은거)
    // 대변                                16 (큰거)
    public long DPTotalCount;
    public long DPSmallCount;
    public long DPLargeCount;
    /**
     * Counts "both" diapers, which were added to both the small and the large counts. It is
     * subtracted once so that DPTotalCount counts each change once.
     */
    public long DPLargeAndSmallCount;

    // 낮잠 총 시간                        17
    // 낮잠 횟수                           18
    // 낮잠 평균 시간                      19
    // 밤잠 총 시간                        20
    // 밤잠 횟수                           21
    // 밤잠 평균 시간                      22
    // 전체 (낮잠 + 밤잠)  총 시간         23
    // 전체 (낮잠 + 밤잠)  총 횟수         24
    public long SLTotalNapTime;
    /**
     * The Nap fields hold day sleep ("day" sleep_type) and the Sleep fields hold night sleep. Only
     * initStatInfoByCursorForSleep writes them, and it zeroes all six first.
     */
    public long SLNapCount;
    public long SLAvgNapTime;
    public long SLTotalSleepTime;
    public long SLSleepCount;
    public long SLAvgSleepTime;

    // 유축 총 시간 (왼쪽)                  25
    // 유축 총 시간 (오른쪽)                26
    // 유축 총 시간 (좌우)                  27
    // 유축 빈도                            28
    // 유축 평균 시간                       29
    public long    MMPTotalLeftTime;
    public long    MMPTotalRightTime;
    public long    MMPTotalTime;
    public long    MMPCount;
    public long    MMPAvgTime;

    // 유축 총    용량                      30
    // 유축 평균 용량                       31
    public float   MMPTotalAmount;
    /**
     * Divided by MMPCount, which counts every pumping row, including rows whose amount was zero or
     * clamped to zero.
     */
    public float   MMPAvgAmount;

    // 간식   총 용량                       32
    // 간식   빈도                          33
    // 간식   평균 용량                     34
    public float SNTotalAmount;
    public long SNCount;
    public float SNAvgAmount;

    // 우유 총 용량                         35
    // 우유 빈도                            36
    // 우유 평균 용량                       37
    public float MKTotalAmount;
    public long MKCount;
    public float MKAvgAmount;

    // 식수 총 용량                         38
    // 식수 빈도                            39
    // 식수 평균 용량                       40
    public float WTTotalAmount;
    public long WTCount;
    public float WTAvgAmount;

    /**
     * Starts false like any uninitialised boolean field. Both cursor loops test it before every
     * row, so nothing is read unless a caller sets it to true, and clearing it stops a load.
     */
    public boolean isValid;

    /**
     * Title string resources in id order. The entry at index i must describe id i, because
     * getInfoTitle indexes this array with the id directly.
     */
    private static final int []STAT_TITLE_RES_ID =              {  R.string.total_left_mother_milk_time,                   // 모유 총 시간 (왼쪽)
                                                                    R.string.total_right_mother_milk_time,                  // 모유 총 시간 (오른쪽)
                                                                    R.string.total_mother_milk_time,                        // 모유 총 시간 (좌우)
                                                                    R.string.total_mother_milk_count,                       // 모유 빈도
                                                                    R.string.avg_mother_milk_time,                          // 모유 평균 시간
                                                                    R.string.total_pumped_milk_amount,                      // 유축 총    용량
                                                                    R.string.total_pumped_milk_count,                       // 유축 모유 빈도
                                                                    R.string.avg_pumped_milk_amount,                        // 유축 모유 평균 용량
                                                                    R.string.total_dry_milk_amount,                         // 분유    총 용량
                                                                    R.string.total_dry_milk_count,                          // 분유    빈도
                                                                    R.string.avg_dry_milk_amount,                           // 분유    평균 용량
                                                                    R.string.total_food_amount,                             // 이유식  총 용량
                                                                    R.string.total_food_count,                              // 이유식  빈도
                                                                    R.string.avg_food_amount,                               // 이유식  평균 용량

                                                                    R.string.total_diaper_swap_count,                       // 기저귀 교체 총 횟수(for 기저귀)

                                                                    R.string.urine_swap,                                    // 소변
                                                                    R.string.feces_swap,                                    // 대변

                                                                    R.string.total_day_sleep_time,                          // 낮잠 총 시간
                                                                    R.string.day_sleep_count,                               // 낮잠 횟수
                                                                    R.string.avg_day_sleep_time,                            // 낮잠 평균 시간

                                                                    R.string.total_night_sleep_time,                        // 밤잠 총 시간
                                                                    R.string.night_sleep_count,                             // 밤잠 횟수
                                                                    R.string.avg_night_sleep_time,                          // 밤잠 평균 시간

                                                                    R.string.total_sleep_time,                              // 전체 (낮잠 + 밤잠)  총 시간
                                                                    R.string.total_sleep_count,                             // 전체 (낮잠 + 밤잠)  총 횟수

                                                                    R.string.total_left_mother_milk_pump_time,              // 유축 총 시간 (왼쪽)
                                                                    R.string.total_right_mother_milk_pump_time,             // 유축 총 시간 (오른쪽)
                                                                    R.string.total_mother_milk_pump_time,                   // 유축 총 시간 (좌우)
                                                                    R.string.total_mother_milk_pump_count,                  // 유축 빈도
                                                                    R.string.avg_mother_milk_pump_time,                     // 유축 평균 시간
                                                                    R.string.total_mother_milk_pump_amount,                 // 유축 총    용량
                                                                    R.string.avg_mother_milk_pump_amount,                   // 유축 평균 용량

                                                                    R.string.total_snack_amount,                            // 간식   총  용량
                                                                    R.string.total_snack_count,                             // 간식   빈도
                                                                    R.string.avg_snack_amount,                              // 간식   평균 용량

                                                                    R.string.total_milk_amount,                             // 우유 총 용량
                                                                    R.string.total_milk_count,                              // 우유 빈도
                                                                    R.string.avg_milk_amount,                               // 우유 평균 용량

                                                                    R.string.total_water_amount,                            // 식수 총 용량
                                                                    R.string.total_water_count,                             // 식수 빈도
                                                                    R.string.avg_water_amount
                                                                  };

    /**
     * Unit resources in id order for the standard-unit setting, read by the default branch of
     * getDataStringWithUnit. It uses mL where the USA table uses fl oz.
     */
    private static final int []STAT_STANDARD_UNIT_RES_ID =      {  R.string.unit_minute,       // 0                    모유 총 시간 (왼쪽)
                                                                    R.string.unit_minute,       // 1                    모유 총 시간 (오른쪽)
                                                                    R.string.unit_minute,       // 2                    모유 총 시간 (좌우)
                                                                    R.string.unit_times,        // 3                    모유 빈도
                                                                    R.string.unit_minute,       // 4                    모유 평균 시간
                                                                    R.string.unit_ml,           // 5                    유축 총    용량
                                                                    R.string.unit_times,        // 6                    유축 모유 빈도
                                                                    R.string.unit_ml,           // 7                    유축 모유 평균 용량
                                                                    R.string.unit_ml,           // 8                    분유    총 용량
                                                                    R.string.unit_times,        // 9                    분유    빈도
                                                                    R.string.unit_ml,           // 10                   분유    평균 용량
                                                                    R.string.unit_ml,           // 11                   이유식  총 용량
                                                                    R.string.unit_times,        // 12                   이유식  빈도
                                                                    R.string.unit_ml,           // 13                   이유식  평균 용량
                                                                    R.string.unit_times,        // 14                   기저귀 교체 총 횟수(for 기저귀)
                                                                    R.string.unit_times,        // 15                   소변
                                                                    R.string.unit_times,        // 16                   대변
                                                                    R.string.unit_hour,         // 17                   낮잠 총 시간
                                                                    R.string.unit_times,        // 18                   낮잠 횟수
                                                                    R.string.unit_hour,         // 19                   낮잠 평균 시간
                                                                    R.string.unit_hour,         // 20                   밤잠 총 시간
                                                                    R.string.unit_times,        // 21                   밤잠 횟수
                                                                    R.string.unit_times,        // 22                   밤잠 평균 시간
                                                                    R.string.unit_hour,         // 23                   전체 (낮잠 + 밤잠)  총 시간
                                                                    R.string.unit_times,        // 24                   전체 (낮잠 + 밤잠)  총 횟수
                                                                    R.string.unit_minute,          // 25                   유축 총 시간 (왼쪽)
                                                                    R.string.unit_minute,          // 26                   유축 총 시간 (오른쪽)
                                                                    R.string.unit_minute,          // 27                   유축 총 시간 (좌우)
                                                                    R.string.unit_times,           // 28                   유축 빈도
                                                                    R.string.unit_minute,          // 29                   유축 평균 시간
                                                                    R.string.unit_ml,              // 30                   유축 총    용량
                                                                    R.string.unit_ml,              // 31                   유축 평균 용량
                                                                    R.string.unit_ml,              // 32                   간식  총 용량
                                                                    R.string.unit_times,           // 33                   간식  빈도
                                                                    R.string.unit_ml,              // 34                   간식  평균 용량
                                                                    R.string.unit_ml,              // 35                   우유  총 용량
                                                                    R.string.unit_times,           // 36                   우유  빈도
                                                                    R.string.unit_ml,              // 37                   우유  평균 용량
                                                                    R.string.unit_ml,              // 38                   식수  총 용량
                                                                    R.string.unit_times,           // 39                   식수  빈도
                                                                    R.string.unit_ml               // 40                   식수  평균 용량
                                                                    };

    /**
     * Unit resources in id order for the non-standard setting. It differs from the standard table
     * only at volume entries, where it names fl oz.
     */
    private static final int []STAT_USA_UNIT_RES_ID =           {  R.string.unit_minute,       // 0                    모유 총 시간 (왼쪽)
                                                                    R.string.unit_minute,       // 1                    모유 총 시간 (오른쪽)
                                                                    R.string.unit_minute,       // 2                    모유 총 시간 (좌우)
                                                                    R.string.unit_times,        // 3                    모유 빈도
                                                                    R.string.unit_minute,       // 4                    모유 평균 시간
                                                                    R.string.unit_fl_oz,        // 5                    유축 총    용량
                                                                    R.string.unit_times,        // 6                    유축 모유 빈도
                                                                    R.string.unit_fl_oz,        // 7                    유축 모유 평균 용량
                                                                    R.string.unit_fl_oz,        // 8                    분유    총 용량
                                                                    R.string.unit_times,        // 9                    분유    빈도
                                                                    R.string.unit_fl_oz,        // 10                   분유    평균 용량
                                                                    R.string.unit_fl_oz,        // 11                   이유식  총 용량
                                                                    R.string.unit_times,        // 12                   이유식  빈도
                                                                    R.string.unit_fl_oz,        // 13                   이유식  평균 용량
                                                                    R.string.unit_times,        // 14                   기저귀 교체 총 횟수(for 기저귀)
                                                                    R.string.unit_times,        // 15                   소변
                                                                    R.string.unit_times,        // 16                   대변
                                                                    R.string.unit_hour,         // 17                   낮잠 총 시간
                                                                    R.string.unit_times,        // 18                   낮잠 횟수
                                                                    R.string.unit_hour,         // 19                   낮잠 평균 시간
                                                                    R.string.unit_hour,         // 20                   밤잠 총 시간
                                                                    R.string.unit_times,        // 21                   밤잠 횟수
                                                                    R.string.unit_times,        // 22                   밤잠 평균 시간
                                                                    R.string.unit_hour,         // 23                   전체 (낮잠 + 밤잠)  총 시간
                                                                    R.string.unit_times,        // 24                   전체 (낮잠 + 밤잠)  총 횟수
                                                                    R.string.unit_minute,          // 25                   유축 총 시간 (왼쪽)
                                                                    R.string.unit_minute,          // 26                   유축 총 시간 (오른쪽)
                                                                    R.string.unit_minute,          // 27                   유축 총 시간 (좌우)
                                                                    R.string.unit_times,           // 28                   유축 빈도
                                                                    R.string.unit_minute,          // 29                   유축 평균 시간
                                                                    R.string.unit_fl_oz,           // 30                   유축 총    용량
                                                                    R.string.unit_fl_oz,           // 31                   유축 평균 용량
                                                                    R.string.unit_fl_oz,           // 32                   간식  총 용량
                                                                    R.string.unit_times,           // 33                   간식  빈도
                                                                    R.string.unit_fl_oz,           // 34                   간식  평균 용량
                                                                    R.string.unit_fl_oz,           // 35                   우유  총 용량
                                                                    R.string.unit_times,           // 36                   우유  빈도
                                                                    R.string.unit_fl_oz,           // 37                   우유  평균 용량
                                                                    R.string.unit_fl_oz,           // 38                   식수  총 용량
                                                                    R.string.unit_times,           // 39                   식수  빈도
                                                                    R.string.unit_fl_oz            // 40                   식수  평균 용량
                                                                   };

    /**
     * Initialises SettingsUtil so that SettingsUtil.getInstance in getDataStringWithUnit has an
     * instance. All numeric fields start at zero and isValid starts false.
     */
    public StatInfo(Context context) {
        mContext = context;
        SettingsUtil.initializeInstance(context);
    }

    /**
     * Returns the stored or derived value for an id as a float, widening long fields. Any id
     * outside 0..40 falls through the switch and yields 0.
     */
    public float getData(int statType) {
        switch (statType) {
            case TOTAL_LEFT_MOTHER_MILK_TIME:
                return MMTotalLeftTime;

            case TOTAL_RIGHT_MOTHER_MILK_TIME:
                return MMTotalRightTime;

            case TOTAL_MOTHER_MILK_TIME:
                return MMTotalTime;

            case TOTAL_MOTHER_MILK_COUNT:
                return MMCount;

            case AVG_MOTHER_MILK_TIME:
                return MMAvgTime;

            case TOTAL_PUMPED_MILK_AMOUNT:
                return MMBTotalAmount;

            case TOTAL_PUMPED_MILK_COUNT:
                return MMBCount;

            case AVG_PUMPED_MILK_AMOUNT:
                return MMBAvgAmount;

            case TOTAL_DRY_MILK_AMOUNT:
                return DMTotalAmount;

            case TOTAL_DRY_MILK_COUNT:
                return DMCount;

            case AVG_DRY_MILK_AMOUNT:
                return DMAvgAmount;

            case TOTAL_FOOD_AMOUNT:
                return FDTotalAmount;

            case TOTAL_FOOD_COUNT:
                return FDCount;

            case AVG_FOOD_AMOUNT:
                return FDAvgAmount;

            case TOTAL_DIAPER_SWAP_COUNT:
                return DPTotalCount;

            case URINE_SWAP:
                return DPSmallCount;

            case FECES_SWAP:
                return DPLargeCount;

            case TOTAL_DAY_SLEEP_TIME :
                return SLTotalNapTime ;

            case DAY_SLEEP_COUNT:
                return SLNapCount;

            case AVG_DAY_SLEEP_TIME:
                return SLAvgNapTime;

            case TOTAL_NIGHT_SLEEP_TIME:
                return SLTotalSleepTime;

            case NIGHT_SLEEP_COUNT:
                return SLSleepCount;

            case AVG_NIGHT_SLEEP_TIME:
                return SLAvgSleepTime;

            // Derived rather than stored. For example, 90 minutes of naps and 600 minutes of night
            // sleep give 690.
            case TOTAL_SLEEP_TIME:
                return SLTotalNapTime + SLTotalSleepTime;

            case TOTAL_SLEEP_COUNT:
                return SLNapCount + SLSleepCount;

            case TOTAL_LEFT_MOTHER_MILK_PUMP_TIME:
                return MMPTotalLeftTime;

            case TOTAL_RIGHT_MOTHER_MILK_PUMP_TIME:
                return MMPTotalRightTime;

            case TOTAL_MOTHER_MILK_PUMP_TIME:
                return MMPTotalTime;

            case TOTAL_MOTHER_MILK_PUMP_COUNT:
                return MMPCount;

            case AVG_MOTHER_MILK_PUMP_TIME:
                return MMPAvgTime;

            case TOTAL_MOTHER_MILK_PUMP_AMOUNT:
                return MMPTotalAmount;

            case AVG_MOTHER_MILK_PUMP_AMOUNT:
                return MMPAvgAmount;

            case TOTAL_SNACK_AMOUNT:
                return SNTotalAmount;

            case TOTAL_SNACK_COUNT:
                return SNCount;

            case AVG_SNACK_AMOUNT:
                return SNAvgAmount;

            case TOTAL_MILK_AMOUNT:
                return MKTotalAmount;

            case TOTAL_MILK_COUNT:
                return MKCount;

            case AVG_MILK_AMOUNT:
                return MKAvgAmount;

            case TOTAL_WATER_AMOUNT:
                return WTTotalAmount;

            case TOTAL_WATER_COUNT:
                return WTCount;

            case AVG_WATER_AMOUNT:
                return WTAvgAmount;
        }

        // Reached only for ids that match no case.
        return 0;
    }

    /**
     * Looks the title up by id without a range check. Any id outside 0..40 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getInfoTitle(int statType) {
        return mContext.getResources().getString(STAT_TITLE_RES_ID[statType]);
    }

    /**
     * Formats this instance's own value for the id, using the same rules as the two-argument
     * overload.
     */
    public String getDataStringWithUnit(int statType) {
        float data = getData(statType);
        return getDataStringWithUnit(statType, data);
    }

    /**
     * Chooses a format by id: a weaning unit for food and snack amounts, hours and minutes for
     * sleep durations, a volume unit for milk, pumped, water and formula amounts, and a plain
     * value plus a table-chosen unit for everything else, such as counts and minutes.
     */
    public String getDataStringWithUnit(int statType, float data) {
        String dataString = "";
        switch (statType) {

            case TOTAL_FOOD_AMOUNT:
            case AVG_FOOD_AMOUNT:
            case TOTAL_SNACK_AMOUNT:
            case AVG_SNACK_AMOUNT:
                // Food and snack amounts were converted with the weaning-unit conversion when
                // loaded, so they are formatted with the matching weaning unit string.
                String weaningUnitString = UnitUtils.getWeaningUnit(mContext);
                dataString = UnitUtils.getStringOfValueOfWeaning(data) + weaningUnitString;
                break;

            case TOTAL_DAY_SLEEP_TIME :
            case AVG_DAY_SLEEP_TIME:
            case TOTAL_NIGHT_SLEEP_TIME:
            case AVG_NIGHT_SLEEP_TIME:
            case TOTAL_SLEEP_TIME :
                // The value is in minutes and is split into whole hours and leftover minutes. For
                // example, 135 gives (int)(135/60)=2 and (int)(135%60)=15.
                dataString = String.format(mContext.getResources().getString(R.string.n_hours_and_n_minutes),
                        (int)(data / 60), (int)(data % 60));
                break;

            case AVG_DRY_MILK_AMOUNT:
            case TOTAL_PUMPED_MILK_AMOUNT:
            case AVG_PUMPED_MILK_AMOUNT:
            case TOTAL_DRY_MILK_AMOUNT:
            case TOTAL_MOTHER_MILK_PUMP_AMOUNT:
            case AVG_MOTHER_MILK_PUMP_AMOUNT:
            case TOTAL_MILK_AMOUNT:
            case AVG_MILK_AMOUNT:
            case TOTAL_WATER_AMOUNT:
            case AVG_WATER_AMOUNT:
                // Volume amounts were converted with convertVolumeUnitValue when loaded, so they
                // are shown with the volume unit from UnitUtils.
                String volumeUnitString = UnitUtils.getVolumeUnit(mContext);
                dataString = UnitUtils.getStringOfValueOfVolume(data) + volumeUnitString;
                break;

            default:
                // Initialises SettingsUtil again before reading the unit setting, so this branch
                // can read the setting even on a path that bypassed the constructor's call. A true
                // result selects the standard table, otherwise the USA table.
                SettingsUtil.initializeInstance(mContext);
                boolean standardUnitUsed = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
                int unit_id = standardUnitUsed? STAT_STANDARD_UNIT_RES_ID[statType] : STAT_USA_UNIT_RES_ID[statType];
                // The id indexes the chosen unit table directly, so only ids 0..40 work here.
                dataString = UnitUtils.getStandardValueString(data) + mContext.getResources().getString(unit_id);
                break;
        }

        return dataString;
    }

    /**
     * Builds a signed difference string of this instance minus childStat for one id. The number is
     * formatted as in getDataStringWithUnit, but no unit text is appended to amounts or plain
     * values. An exactly equal value returns just "-".
     */
    public String getDiffDataString(int statType, StatInfo childStat) {
        String diffDataString = "-";
        float diffData ;

        // Both values pass through getData, so derived ids such as TOTAL_SLEEP_TIME are compared
        // as sums.
        diffData = getData(statType) - childStat.getData(statType);
        if (diffData > 0) {
            diffDataString = "+";
        } else if (diffData < 0) {
            diffDataString = "-";
        } else {
            // Zero difference skips formatting entirely and returns the initial "-".
            return diffDataString;
        }


        switch (statType) {
            case TOTAL_FOOD_AMOUNT:
            case AVG_FOOD_AMOUNT:
            case AVG_SNACK_AMOUNT:
            case TOTAL_SNACK_AMOUNT:
                diffDataString += UnitUtils.getStringOfValueOfWeaning(Math.abs(diffData));
                break;

            case AVG_DAY_SLEEP_TIME:
            case TOTAL_NIGHT_SLEEP_TIME:
            case AVG_NIGHT_SLEEP_TIME:
            case TOTAL_SLEEP_TIME:
            case TOTAL_DAY_SLEEP_TIME:
                // The sign is already in the prefix, so the magnitudes are formatted. A diff of
                // -90 gives |(-90/60)|=1.5, cast to 1, and |(-90%60)|=30, producing "-" followed
                // by the formatted 1 hour 30 minutes.
                diffDataString += String.format(mContext.getResources().getString(R.string.digit_n_hours_and_n_minutes),
                        (int)Math.abs(diffData / 60), (int)Math.abs(diffData % 60));
                break;

            case TOTAL_PUMPED_MILK_AMOUNT:
            case AVG_PUMPED_MILK_AMOUNT:
            case TOTAL_DRY_MILK_AMOUNT:
            case AVG_DRY_MILK_AMOUNT:
            case TOTAL_MOTHER_MILK_PUMP_AMOUNT:
            case AVG_MOTHER_MILK_PUMP_AMOUNT:
            case AVG_MILK_AMOUNT:
            case TOTAL_MILK_AMOUNT:
            case AVG_WATER_AMOUNT:
            case TOTAL_WATER_AMOUNT:
                // Formats the absolute volume difference with the same helper used for displayed
                // volume values.
                diffDataString += UnitUtils.getStringOfValueOfVolume(Math.abs(diffData));
                break;

            default:
                // Counts, diapers and breast-feeding or pumping minutes are formatted as a plain
                // number with the sign prefix.
                diffDataString += UnitUtils.getStandardValueString(Math.abs(diffData));
                break;

        }

        return diffDataString;
    }

    /**
     * Adds every row from the cursor's current position to the end onto the existing fields
     * without zeroing them first, so loading the same cursor twice doubles totals and counts. The
     * caller positions the cursor (for example with moveToFirst) and sets isValid. The loop leaves
     * the cursor after the last row, or at the row where isValid became false.
     */
    public void initStatInfoByCursor(Cursor cursor) {

        int spentTime;
        int spentTime2;
        String secondInfo;
        float amount;
        String type = "";
        String position = "";
        String diaper_type;
        String unitString = "";
        String sleep_type = "";

        // Reads from the cursor's current position onwards
        for ( ; cursor.isAfterLast() != true && this.isValid == true; cursor.moveToNext()) {
            // Each row must supply the type, second_info, spent_time, spent_time2, position,
            // amount, diaper_type, sleep_type and amount_unit columns. type must be non-null
            // because equals is called on it.
            type        = cursor.getString(cursor.getColumnIndex("type"));
            secondInfo  = cursor.getString(cursor.getColumnIndex("second_info")) ;
            spentTime   = cursor.getInt(cursor.getColumnIndex("spent_time"));
            spentTime2   = cursor.getInt(cursor.getColumnIndex("spent_time2"));
            position    = cursor.getString(cursor.getColumnIndex("position"));
            amount      = cursor.getFloat(cursor.getColumnIndex("amount"));
            diaper_type = cursor.getString(cursor.getColumnIndex("diaper_type"));
            sleep_type  = cursor.getString(cursor.getColumnIndex("sleep_type"));
            unitString  = cursor.getString(cursor.getColumnIndex("amount_unit"));
            // Pumping of both sides keeps its amount per side (amount is then 0).
            if (type.equals("pumping") == true) {
                // For pumping rows, the left and right side amounts are added to amount. With a
                // both-sides entry stored as amount 0, left 40 and right 50, the row contributes
                // 90.
                amount += cursor.getFloat(cursor.getColumnIndex("left_amount")) + cursor.getFloat(cursor.getColumnIndex("right_amount"));
            }

            // Weaning and snack rows use the weaning conversion and every other type uses the
            // volume conversion, each from the row's own amount_unit. Totals therefore mix rows
            // recorded in different units on one scale.
            float convertedAmount = 0;
            if((type.equals("weaning") == true) || (type.equals("snack") == true) ) {
                convertedAmount = UnitUtils.convertWeaningUnitValue(amount, unitString);
            } else {
                convertedAmount = UnitUtils.convertVolumeUnitValue(amount, unitString);
            }

            // Breast-feeding rows add time and count but no amount.
            if (type.equals("breast_feeding") == true) {
                MMTotalTime += spentTime + spentTime2;
                MMCount++;
                // The average is a long division. Rows of 25 and 40 minutes give a total of 65, a
                // count of 2 and an average of 32.
                MMAvgTime = MMTotalTime / MMCount;
                // An "L" row adds only spent_time to the left total and an "R" row adds only
                // spent_time2 to the right total. The four two-sided codes add both, and any other
                // position affects only the overall total and count.
                if ("L".equals(position)) {
                    MMTotalLeftTime += spentTime;
                } else if ("R".equals(position)) {
                    MMTotalRightTime += spentTime2;
                } else if ("B".equals(position) || "LTR".equals(position) || "RTL".equals(position) || "BL=R".equals(position)) {
                    MMTotalLeftTime += spentTime;
                    MMTotalRightTime += spentTime2;
                }

            } else if (type.equals("pumped_milk") == true) {
                // Negative converted amounts are clamped to zero, but the row is still counted,
                // which lowers the average. For example, 100 followed by -20 gives a total of 100,
                // a count of 2 and an average of 50.
                if (convertedAmount < 0) {
                    convertedAmount = 0;
                }
                MMBTotalAmount += convertedAmount;
                MMBCount++;
                MMBAvgAmount = MMBTotalAmount / MMBCount;
            } else if (type.equals("dried_milk") == true) {
                if (convertedAmount < 0) {
                    convertedAmount = 0;
                }
                DMTotalAmount += convertedAmount;
                DMCount++;
                DMAvgAmount = DMTotalAmount / DMCount;
            } else if (type.equals("weaning") == true) {
                if (convertedAmount < 0) {
                    convertedAmount = 0;
                }
                FDTotalAmount += convertedAmount;
                FDCount++;
                FDAvgAmount = FDTotalAmount / FDCount;
            } else if (type.equals("diaper") == true) {
                // diaper_type must be non-null on diaper rows because equals is called on it. An
                // unrecognised value is logged and counted nowhere, yet DPTotalCount is still
                // recomputed.
                if (diaper_type.equals("pee") == true) {
                    DPSmallCount++;
                } else if (diaper_type.equals("poo") == true) {
                    DPLargeCount ++;
                } else    if (diaper_type.equals("both") == true) {
                    DPSmallCount++;
                    DPLargeCount++;
                    DPLargeAndSmallCount++;
                } else {
                    Log.e(TAG, "Unknown waste type");
                }
                // The union of pee and poo rows. Two "pee", one "poo" and one "both" give small 3,
                // large 2 and both 1, so the total is 3+2-1=4, one per diaper row.
                DPTotalCount = DPSmallCount + DPLargeCount - DPLargeAndSmallCount;
            } else if (type.equals("pumping") == true) {
                // Pumping time follows the same left, right and both rules as breast feeding, but
                // in the separate MMP fields.
                MMPTotalTime += spentTime + spentTime2;
                MMPCount++;
                MMPAvgTime = MMPTotalTime / MMPCount;
                if ("L".equals(position)) {
                    MMPTotalLeftTime += spentTime;
                } else if ("R".equals(position)) {
                    MMPTotalRightTime += spentTime2;
                } else if ("B".equals(position) || "LTR".equals(position) || "RTL".equals(position) || "BL=R".equals(position)) {
                    MMPTotalLeftTime += spentTime;
                    MMPTotalRightTime += spentTime2;
                }

                if (convertedAmount < 0) {
                    convertedAmount = 0;
                }
                MMPTotalAmount += convertedAmount;
                // The amount average shares MMPCount with the time average, because pumping rows
                // increment the count only once.
                MMPAvgAmount = MMPTotalAmount / MMPCount;

            } else if (type.equals("snack") == true) {
                if(convertedAmount < 0) {
                    convertedAmount = 0;
                }
                SNTotalAmount += convertedAmount;
                SNCount++;
                SNAvgAmount = SNTotalAmount / SNCount;
            } else if (type.equals("milk") == true) {
                if(convertedAmount < 0) {
                    convertedAmount = 0;
                }
                MKTotalAmount += convertedAmount;
                MKCount++;
                MKAvgAmount = MKTotalAmount / MKCount;
            } else if (type.equals("water") == true) {
                if(convertedAmount < 0) {
                    convertedAmount = 0;
                }
                WTTotalAmount += convertedAmount;
                WTCount++;
                WTAvgAmount = WTTotalAmount / WTCount;
            }  else if (type.equals("etc") == true) {
                // 'etc' records are not counted
            } else {
                // A row of any other type is logged and skipped without touching any field.
                Log.e(TAG, "Unknown Type!");
            }
        }
    }
    /**
     * Zeroes the six sleep fields and then adds "sleep" rows from the cursor's current position
     * while isValid is true. With withDateRange true, rows are clipped to [startDate, endDate] in
     * epoch milliseconds. Otherwise, with isSleepActivityDayStatus true, each row is kept only
     * when its target date or midpoint falls in that range. With both flags false, every sleep row
     * counts with its stored spent_time.
     */
    public void initStatInfoByCursorForSleep(Cursor cursor, final long startDate, final long endDate, boolean withDateRange, boolean isSleepActivityDayStatus) {

        int spentTime;
        long startMillis;
        long endMillis;
        String targetDate = null;
        long targetDateMillis = 0L;
        String secondInfo;
        String sleep_type;
        String type = "";

        // These are reset here, unlike the fields in initStatInfoByCursor, so each call replaces
        // the previous sleep statistics rather than adding to them.
        SLTotalNapTime = 0L;
        SLNapCount = 0L;
        SLAvgNapTime = 0L;

        SLTotalSleepTime = 0L;
        SLSleepCount = 0L;
        SLAvgSleepTime = 0L;

        // A null cursor leaves all sleep values at zero.
        if (cursor == null) {
            return ;
        }

        ActivityRecordDatabaseHelper.getInstance(mContext);

        // Reads from the cursor's current position onwards
        for ( ; cursor.isAfterLast() != true && this.isValid == true; cursor.moveToNext()) {
            type        = cursor.getString(cursor.getColumnIndex("type"));
            secondInfo  = cursor.getString(cursor.getColumnIndex("second_info"));
            spentTime   = cursor.getInt(cursor.getColumnIndex("spent_time"));
            sleep_type  = cursor.getString(cursor.getColumnIndex("sleep_type"));
            // Start and end of the sleep period in epoch milliseconds. Only the date-range and
            // day-status paths use them.
            startMillis = cursor.getLong(cursor.getColumnIndex("millis"));
            endMillis   = cursor.getLong(cursor.getColumnIndex("end_millis"));
            targetDate  = cursor.getString(cursor.getColumnIndex("target_date"));

            // Rows of other types are ignored silently, so this cursor may also hold rows of other
            // activities.
            if (type.equals("sleep") == true) {
                boolean exceedToday = false;
                boolean isValidTargetDate = false;
                if(withDateRange == true) {
                    // Drops rows lying wholly outside the window. A continue in this for loop
                    // still runs cursor.moveToNext, so skipping cannot stall the loop. A row
                    // ending exactly at startDate passes this test.
                    if((endMillis < startDate) || (startMillis > endDate)) {
                        continue;
                    }
                    // A sleep that began before the window keeps only the minutes from startDate
                    // to its end. For example, a start 60 minutes before the window and an end 30
                    // minutes into it give 1,800,000 / 60000 = 30. exceedToday then routes the row
                    // to night sleep whatever its sleep_type.
                    if((startMillis < startDate) && (endMillis >= startDate)){
                        spentTime = (int)(endMillis - startDate) / 60000;
                        exceedToday = true;
                    }

                    // A sleep that runs past endDate keeps only the minutes up to endDate. For
                    // example, a start 30 minutes before endDate gives 30. When a row spans the
                    // whole window, this overrides the first clip with the full window length, and
                    // exceedToday stays true.
                    if((startMillis < endDate) && (endMillis >= endDate)){
                        spentTime = (int)(endDate - Math.max(startMillis, startDate)) / 60000;
                    }
                } else if(isSleepActivityDayStatus == true) {
                    // A target_date longer than one character is parsed as ISO 8601 by
                    // BackendUtil. A null parse result is treated as if no target date were given.
                    if(targetDate != null && targetDate.length() > 1) {
                        isValidTargetDate = true;
                        Date recordDate = BackendUtil.getDateFromISO8601String(targetDate);
                        if(recordDate != null) {
                            targetDateMillis = recordDate.getTime();
                        } else {
                            isValidTargetDate = false;
                        }
                    }

                    // For example, a sleep starting at 22:00 and lasting 8 hours has its midpoint
                    // at 02:00, so it is counted only if 02:00 lies within the window.
                    if(isValidTargetDate == false) {
                        // Without a target date, the middle of the sleep period decides the day
                        targetDateMillis = startMillis + (int)((endMillis - startMillis) / 2);
                    }

                    // Both bounds are inclusive. Unlike the date-range path, this path does not
                    // clip spent_time, so a kept row counts in full.
                    if((targetDateMillis > endDate) || (targetDateMillis < startDate)) {
                        continue;
                    }
                }

                // sleep_type must be non-null on sleep rows because equals is called on it. A
                // "day" row counts as a nap only if it was not clipped at the window start.
                if(sleep_type.equals("day") == true && exceedToday == false) {
                    SLTotalNapTime += spentTime;
                    SLNapCount++;
                    SLAvgNapTime = SLTotalNapTime / SLNapCount;

                } else if((sleep_type.equals("night") == true) || (exceedToday == true)) {
                    // Night rows and rows clipped at the window start share these totals. The
                    // average is a long division, so a total of 125 minutes over 2 rows gives 62.
                    SLTotalSleepTime += spentTime;
                    SLSleepCount++;
                    SLAvgSleepTime = SLTotalSleepTime / SLSleepCount;
                } else {
                    // A sleep row that is neither "day" nor "night" and was not clipped at the
                    // window start is logged and left out of every total.
                    Log.e(TAG, "Unknown sleep type");
                }
            }
        }
    }

}
