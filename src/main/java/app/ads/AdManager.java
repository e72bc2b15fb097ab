/*
 * Keeps ad-display rules in the SharedPreferences file named by prefName: a per-day click count,
 * an in-memory per-session click count, a no-ad deadline and a set of tip flags. A singleton holds
 * the last Activity and preference name passed to getInstance, and every read and write goes
 * through them, so getInstance must run before any other method. canShowAd and resetSession first
 * call loadAdData, which resets the counts when the stored day differs from today, and recordClick
 * then raises both counts. setNoAdMinutes writes the deadline that canShowAd and getAdState
 * compare against the current time.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class AdManager {

    /**
     * Single shared instance; activity and prefName are static and replaced on every getInstance
     * call, so all callers use whichever values were passed last.
     */
    static AdManager instance;
    public static Activity activity;
    public static String prefName;
    /**
     * Clicks counted today, stored under gg_adcount and restored by loadAdData only when gg_date
     * is today.
     */
    public int dailyClicks;
    /**
     * Clicks since the last resetSession; it is kept in memory and never written to preferences.
     */
    public int sessionClicks;
    /**
     * Ad-free deadline as yyyy-MM-dd HH:mm:ss, read from NoGGDate_Add; empty means no deadline was
     * stored.
     */
    public String noAdUntil = "";
    public String lastAdDate;
    public int maxDailyClicks = 10;
    public int maxSessionClicks = 3;
    public String rewardPrompt = "播放激励视频可以免除一小时插屏广告可在“菜单-关于”中查看结果，请问您是否免除插屏广告？";
    public String rewardMessage = "等视频倒计时完成后,您将得到1小时无插屏广告！";
    public int rewardHours = 1;

    // 提示记录结构体
    TipState tipState = new TipState();

    /**
     * The instance is created only on the first call, but the static activity and preference name
     * are overwritten on each call.
     */
    public static AdManager getInstance(Activity act, String prefName1) {
        activity = act;
        prefName = prefName1;
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }
    /**
     * 记录一次广告点击
     */
    public void recordClick() {
        // Both counters rise together; saveClickCount writes only the daily one and leaves gg_date
        // untouched.
        dailyClicks++;
        sessionClicks++;
        saveClickCount();
    }

    /**
     * 重置当次点击计数
     */
    public void resetSession() {
        // Loading first applies the day rollover, so on a new day dailyClicks is also cleared
        // before the session count is zeroed.
        loadAdData();
        sessionClicks = 0;
        saveClickCount();
    }

    /**
     * 获取广告展示状态：<br>
     * - 0: 可以正常展示广告<br>
     * - 1: 当日点击已达上限<br>
     * - 2: 广告免除期内<br>
     */
    public int getAdState() {
        // Uses the in-memory dailyClicks without reloading, so it reflects the last loadAdData or
        // recordClick; the session limit is not checked here.
        if (dailyClicks >= maxDailyClicks) {
            return 1;
        }

        SharedPreferences sp = activity.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        noAdUntil = sp.getString("NoGGDate_Add", "");
        int savedCount = sp.getInt("gg_adcount", 0);
        System.out.println("====gg_adcount====" + savedCount);
        // 免广告期内
        if (noAdUntil != "" || !"".equals(noAdUntil)) {
            Date dt2 = new Date();
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(dt2);

            // Both strings use the fixed-width yyyy-MM-dd HH:mm:ss pattern, so comparing them as
            // text orders them by time; a negative result means now is still before the deadline.
            int compareTo = dateStr.compareTo(noAdUntil);
            System.out.println("====GetGGState====" + compareTo);
            if (compareTo < 0) {
                return 2;
            }
        }

        return 0;
    }

    /**
     * Copies the five tip flags from preferences into tipState; a missing key reads as 0, meaning
     * not yet shown.
     */
    public void loadTipState() {
        SharedPreferences sp = activity.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        tipState.tipOne=sp.getInt("record.bTipone", 0);
        tipState.tipTwo=sp.getInt("record.bTiptwo", 0);
        tipState.tipThree=sp.getInt("record.bTipthree", 0);
        tipState.tipFour=sp.getInt("record.bTipfour", 0);
        tipState.tipFive=sp.getInt("record.bTipfive", 0);
    }
    public  String getNoAdText()
    {
        System.out.println("noGGDate="+noAdUntil);
        if(!("".equals(noAdUntil)))
        {
            if(noAdUntil!="") {
                // Turns yyyy-MM-dd HH:mm:ss into yyyy/MM/dd HH:mm: characters 0 to 9 are the date
                // with dashes replaced, 11 to 15 the hour and minute.
                String time=noAdUntil.substring(0, 10).replace("-", "/")+" "+ noAdUntil.substring(11, 16);
                return "广告状态：免至" +time;
            }
        }
        return "";
    }
    public boolean isAutoVideoAd()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean autoVideoAd =settings.getBoolean("pre_keyad", false);// 自动播放视频
        System.out.println("IsAutoVideoAd=="+autoVideoAd);
        if(autoVideoAd)
            return  true;
        return false;
    }
    /**
     * Acts only on the first flag still at 0: tip one shows for certain, tip two with chance 1 in
     * 10, tip three 1 in 50, tip four 1 in 100. Each success marks that tip and all earlier ones
     * as shown and saves them, and once tips one to four are set it always returns false.
     */
    public boolean tryShowTip()
    {
        loadTipState();
        // 0：尚未显示 1：已显示的
        if (tipState.tipOne == 0) {
            tipState.tipOne = 1;
            saveTipState();
            return true;
        } else if (tipState.tipTwo == 0) {
            // nextInt(10) + 1 yields 1 to 10, so matching 1 happens one time in ten.
            int showrandomTip = new Random().nextInt(10) + 1;
            if (1 == showrandomTip) {
                tipState.tipOne = 1;
                tipState.tipTwo = 1;
                saveTipState();
                return true;
            }
        } else if (tipState.tipThree == 0) {
            int showrandomTip = new Random().nextInt(50) + 1;
            if (1 == showrandomTip) {
                tipState.tipOne = 1;
                tipState.tipTwo = 1;
                tipState.tipThree = 1;
                saveTipState();
                return true;
            }
        } else if (tipState.tipFour == 0) {
            int showrandomTip = new Random().nextInt(100) + 1;
            if (1 == showrandomTip) {
                tipState.tipOne = 1;
                tipState.tipTwo = 1;
                tipState.tipThree = 1;
                tipState.tipFour = 1;
                saveTipState();
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the stored count only when gg_date is today; a new day or a missing date zeroes both
     * counters, saves today's date with a zero count and returns 0.
     */
    public int loadAdData() {
        SharedPreferences sp = activity.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        lastAdDate = sp.getString("gg_date", "");
        noAdUntil = sp.getString("NoGGDate_Add", "");
        int savedCount = sp.getInt("gg_adcount", 0);
        System.out.println("LoadProectDatas=========" + savedCount);

        if (lastAdDate != "" && !"".equals(lastAdDate)) {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = sdf.parse(lastAdDate);
                // Both dates pass through the same yyyy-MM-dd pattern, so only the calendar day is
                // compared.
                String curDateFormat = sdf.format(new Date());
                String lastDateFormat = sdf.format(date);
                boolean isToday = curDateFormat.equals(lastDateFormat);
                System.out
                        .println("LoadProectDatas=========isToday========="
                                + isToday);

                // 不是同一天
                if (!isToday) {
                    dailyClicks = 0;
                    sessionClicks = 0;
                    saveDailyData();
                    return 0;
                }
                // 同一天
                else if (isToday) {
                    if (savedCount != 0) {
                        dailyClicks = savedCount;
                    } else
                        dailyClicks = 0;
                }
            } catch (Exception e) {

            }
            // Also reached when parsing gg_date throws, in which case the counters keep their
            // previous values.
            return savedCount;
        } else {
            // 从未保存过日期
            dailyClicks = 0;
            sessionClicks = 0;
            saveDailyData();
        }
        return 0;
    }

    // 保存每日数据
    public void saveDailyData() {
        SharedPreferences sp = activity.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("gg_adcount", dailyClicks);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        editor.putString("gg_date", sdf.format(new Date()));
        editor.apply();
        SharedPreferences sp1 = activity.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        int savedCount = sp1.getInt("gg_adcount", 0);
        System.out.println("SaveNowAnadClickDatas存的点击数=" + savedCount);
    }

    /**
     * Writes the count without touching gg_date, so the count stays tied to the day already
     * stored.
     */
    public void saveClickCount() {
        SharedPreferences sp = activity.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("gg_adcount", dailyClicks);
        editor.apply();

        SharedPreferences sp1 = activity.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        int savedCount = sp1.getInt("gg_adcount", 0);
        System.out.println("SaveOnlyClickData存的点击数=" + savedCount);
    }

    public void setNoAdMinutes(int minutes) {
        // For 60 minutes this adds 60 * 60 * 1000 = 3,600,000 ms to now, stored in the same text
        // pattern the checks compare against.
        long time = System.currentTimeMillis() + (minutes * 60 * 1000);
        Date dt = new Date(time);
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(dt);
        SharedPreferences sp = activity.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("NoGGDate_Add", dateStr);
        editor.apply();
    }
    /**
     * Marks tip one unshown and tips two to five shown, so the next tryShowTip returns true once
     * and later calls return false until the flags change.
     */
    public void resetTipState() {
        tipState.tipOne=0;tipState.tipTwo=1;tipState.tipThree=1;tipState.tipFour=1;tipState.tipFive=1;
        saveTipState();
    }
    /**
     * Writes all five flags, including tipFive, which tryShowTip never changes.
     */
    public void saveTipState()
    {
        SharedPreferences sp = activity.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("record.bTipone", tipState.tipOne);
        editor.putInt("record.bTiptwo", tipState.tipTwo);
        editor.putInt("record.bTipthree", tipState.tipThree);
        editor.putInt("record.bTipfour", tipState.tipFour);
        editor.putInt("record.bTipfive", tipState.tipFive);
        editor.apply();
    }

    /**
     * Reloads first so the day rollover and the current deadline apply, then refuses when today's
     * clicks reach maxDailyClicks (10), session clicks reach maxSessionClicks (3), or the ad-free
     * deadline lies ahead.
     */
    public boolean canShowAd() {

        loadAdData();
        if (dailyClicks >= maxDailyClicks) {
            return false;
        }
        if (sessionClicks >= maxSessionClicks) {

            return false;
        }
        if (noAdUntil != "" || !"".equals(noAdUntil)) {
            Date dt2 = new Date();
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(dt2);

            int compareTo = dateStr.compareTo(noAdUntil);
            if (compareTo < 0) {
                return false;
            }
        }
        return true;
    }

    // 提示记录结构体
    class TipState{
        /**
         * 0 means the tip has not been shown yet and 1 means it has; all start at 0 until
         * loadTipState reads the stored values.
         */
        public int tipOne=0;
        public int tipTwo=0;
        public int tipThree=0;
        public int tipFour=0;
        public int tipFive=0;
    }

}
