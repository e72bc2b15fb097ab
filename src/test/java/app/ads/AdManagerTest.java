/*
 * Tests AdManager's daily and per-session click limits, its no-ad period and its staged tips. Each
 * test reads and writes the same "ads" SharedPreferences that the manager uses, then checks what
 * the manager reports. setUp gets the shared instance through getInstance and resets its session
 * before every test.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private SharedPreferences prefs;
    private AdManager ads;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        prefs = activity.getSharedPreferences("ads", 0);
        ads = AdManager.getInstance(activity, "ads");
        ads.resetSession();
    }

    @Test
    public void aNewDayClearsTheClickCounts() {
        // A stored date that is not today, with a count of 7, should make loadAdData return 0,
        // clear dailyClicks and store today's date in yyyy-MM-dd form.
        prefs.edit().putString("gg_date", "2000-01-01").putInt("gg_adcount", 7).commit();
        assertEquals(0, ads.loadAdData());
        assertEquals(0, ads.dailyClicks);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), prefs.getString("gg_date", ""));
        // Once the stored date is today, a count written afterwards is kept as it is.
        prefs.edit().putInt("gg_adcount", 7).commit();
        assertEquals(7, ads.loadAdData());
        assertEquals(7, ads.dailyClicks);
    }

    @Test
    public void sessionAndDailyClickLimits() {
        // Each of the first maxSessionClicks checks should pass. The check after them should fail
        // with state 0.
        for (int i = 0; i < ads.maxSessionClicks; i++) {
            assertTrue(ads.canShowAd());
            ads.recordClick();
        }
        assertFalse(ads.canShowAd());
        assertEquals(0, ads.getAdState());
        ads.resetSession();
        assertTrue(ads.canShowAd());
        // The daily count is read from preferences, so the daily limit blocks ads even right after
        // a session reset. This gives state 1.
        prefs.edit().putInt("gg_adcount", ads.maxDailyClicks).commit();
        assertFalse(ads.canShowAd());
        assertEquals(1, ads.getAdState());
    }

    @Test
    public void noAdPeriod() {
        AdManager.instance = null;  // a fresh instance has loaded no end time yet
        assertEquals("", AdManager.getInstance(AdManager.activity, "ads").getNoAdText());
        ads = AdManager.instance;
        // Sixty minutes without ads should block ads with state 2, and the text should start with
        // the no-ad prefix. Passing -1 ends the period.
        ads.setNoAdMinutes(60);
        assertFalse(ads.canShowAd());
        assertEquals(2, ads.getAdState());
        assertTrue(ads.getNoAdText().startsWith("广告状态：免至"));
        ads.setNoAdMinutes(-1);
        assertTrue(ads.canShowAd());
        assertEquals(0, ads.getAdState());
    }

    @Test
    public void tipStages() {
        // The first tip shows and stores record.bTipone as 1.
        assertTrue(ads.tryShowTip());
        assertEquals(1, prefs.getInt("record.bTipone", 0));
        // With the other stages marked as done, 50 more tries all fail. After resetTipState,
        // exactly one more tip shows.
        prefs.edit().putInt("record.bTiptwo", 1).putInt("record.bTipthree", 1).putInt("record.bTipfour", 1).commit();
        for (int i = 0; i < 50; i++) {
            assertFalse(ads.tryShowTip());
        }
        ads.resetTipState();
        assertTrue(ads.tryShowTip());
        assertFalse(ads.tryShowTip());
    }
}
