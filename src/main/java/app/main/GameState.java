/*
 * Holds the game's user settings and sounds, and saves them with a few date and consent flags in
 * the SharedPreferences file named MainUI.prefsName. loadSettings reads the stored values and
 * fills first-run defaults. When the "ysxy" flag is unset, it opens showPrivacyDialog with this
 * object as the AdCallback. The dialog's buttons and its two 《》 links call back into onAdShown,
 * onAdClosed, onAdRewarded and onAdFailed, which here mean agree, disagree, open the user
 * agreement and open the privacy policy. Most methods go through the static MainUI.instance, so
 * that activity must exist before they are called, and loadSounds must run before playSound.
 */
package app.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ads.AdCallback;

import com.lemon.play.supertractor.MMUApplication;
import com.lemon.play.supertractor.MainUI;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.oauth.jar.R;

import java.util.Calendar;
import java.util.HashMap;

import permissiondialog.RuleActivity;

public class GameState implements AdCallback {
    /**
     * Created by loadSounds; playSound uses it, so loadSounds has to run first.
     */
    public SoundPool soundPool;
    /**
     * Maps local keys 1 to 6 to the sample IDs returned by SoundPool.load.
     */
    private HashMap<Integer, Integer> soundIds;
    /**
     * Sound switch saved as SoundOpened: any value above 0 lets playSound play, and it defaults to
     * 1 (on).
     */
    public int soundOpened;
    public int bgIndex;
    /**
     * Card view size 0, 1 or 2 chosen from the screen height; -1 means it was never saved and
     * makes loadSettings apply first-run defaults.
     */
    public int cardViewIndex;
    final int maxCount = 7;
    final boolean enabled = true;
    public boolean showHint = false, handEnabled = false, preKeyAd = false, preZhuEnabled = false;
    /**
     * Copy of the "ysxy" preference read in loadSettings; true once the privacy terms were
     * accepted.
     */
    public boolean agreed = false;
    /** The table shown now: bgIndex during a game, -1 on the start menu. */
    public int backgroundIndex = -1;

    /**
     * Built by showPrivacyDialog and cancelled by onAdShown and onAdClosed, so those two need the
     * dialog to exist already.
     */
    public Dialog privacyDialog;

    public View rootView;
    public TextView titleTextView;
    public TextView subtitleTextView;
    public TextView bodyTextView;
    public Button confirmButton;
    /**
     * Shown when showPrivacyDialog gets needLookOnPrivacy true; disagreeButtonsLayout is shown
     * otherwise.
     */
    public LinearLayout agreeButtonsLayout;
    public LinearLayout disagreeButtonsLayout;
    public Button revokeButton;
    public Button closeButton;

    /**
     * 用户确定同意隐私政策
     */
    @Override
    public void onAdShown() {
        // commit writes ysxy=true before any start-up step below, so the next loadSettings skips
        // the dialog even if a later step throws.
        SharedPreferences settings = MainUI.instance.getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("ysxy", true);
        editor.commit();

        privacyDialog.cancel();
        // Application and SDK start-up, MiCommplatform's agreement notice, login and ad setup are
        // reached from here once the user agrees.
        MMUApplication.getInstance().onCreate();
        MiCommplatform.getInstance().onUserAgreed(MainUI.instance);
        MiCommplatform.getInstance().miLogin(MainUI.instance, MainUI.instance);
        MainUI.instance.initMiAds();
    }

    /**
     * 用户不同意隐私政策
     */
    @Override
    public void onAdClosed() {
        // Saves the refusal, then closes the activity and kills the process, so the app does not
        // keep running after a refusal.
        SharedPreferences settings = MainUI.instance.getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("ysxy", false);
        editor.commit();

        privacyDialog.cancel();
        MainUI.instance.finish();
        Process.killProcess(Process.myPid());
    }

    /**
     * 查看用户协议
     */
    @Override
    public void onAdRewarded() {
        // Bound to the first 《》 link in the dialog body; opens RuleActivity with privateRule false
        // and the user-agreement page address.
        Intent intent = new Intent(MainUI.instance, RuleActivity.class);
        intent.putExtra("privateRule",false);
        intent.putExtra("url","http://www.rules.example/update/Protocolm/muserRules.html");
        MainUI.instance.startActivity(intent);
    }

    /**
     * 查看隐私政策
     */
    @Override
    public void onAdFailed() {
        // Bound to the second 《》 link; like onAdRewarded but with privateRule true and the
        // privacy-policy page.
        Intent intent = new Intent(MainUI.instance, RuleActivity.class);
        intent.putExtra("privateRule",true);
        intent.putExtra("url","http://www.rules.example/update/Protocolm/privateRulesupertractor.html");
        MainUI.instance.startActivity(intent);
    }

    /**
     * Does no work; settings and sounds come from loadSettings and loadSounds, which need
     * MainUI.instance set.
     */
    public GameState() {

    }

    /** Shows the chosen table when a game starts. */
    public void prepareGame() {
        backgroundIndex = bgIndex;
    }

    /** Called when a new game starts: sets the score shown as 积分. */
    public void reset(int score) {
        MainUI.instance.selfScore = score;
    }

    /**
     * 读取应用签名并创建警告对话框
     */
    public void checkSignature(int nActionID) {
        try {
            PackageInfo packageInfo = MainUI.instance.getPackageManager().getPackageInfo(
                    MainUI.instance.getPackageName(), PackageManager.GET_SIGNATURES);

            // Takes only the first signing certificate; the dialog built next is stored in
            // m_dialog and not shown here.
            MainUI.instance.m_playid = packageInfo.signatures[0];
            MainUI.instance.m_dialog = new AlertDialog.Builder(MainUI.instance)
                    .setTitle("严重警告")
                    .setNegativeButton("确定",
                            new DialogInterface.OnClickListener() {
                                // The empty listener is enough because AlertDialog buttons dismiss
                                // the dialog on their own.
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).setMessage("Error！").create();

        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, only the trace is logged and m_playid and m_dialog keep
            // their old values.
            e.printStackTrace();
        }
    }

    /**
     * Returns true when today equals the first-launch date stored by saveFirstDay. On the first
     * call FirstYear is still 0, so it saves today and returns true. Later calls on that same day
     * return true, and calls on any other day return false.
     */
    public boolean isFirstDayToday() {
        SharedPreferences settings = MainUI.instance.getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE);
        int iFirstYear = settings.getInt("FirstYear", 0);
        if (0 == iFirstYear) {
            saveFirstDay();
            return true;
        }
        int FirstYear_Save = settings.getInt("FirstYear", 0);
        int FirstMonth_Save = settings.getInt("FirstMonth", 0);
        int FirstDay_Save = settings.getInt("FirstDay", 0);
        Calendar c = Calendar.getInstance();
        int FirstYear_beCompare = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so +1 gives the 1 to 12 month that saveFirstDay stores;
        // both sides must add it or the dates never match.
        int FirstMonth_beCompare = c.get(Calendar.MONTH) + 1;
        int FirstDay_beCompare = c.get(Calendar.DAY_OF_MONTH);
        Log.v("onCreate", "datecompare:" + FirstYear_Save + "," + FirstYear_beCompare + ","
                + FirstMonth_Save + "," + FirstMonth_beCompare + "," + FirstDay_Save + ","
                + FirstDay_beCompare);
        // All three fields must match, so the same day and month in a different year gives false.
        return (FirstYear_Save == FirstYear_beCompare
                && FirstMonth_Save == FirstMonth_beCompare && FirstDay_Save == FirstDay_beCompare);
    }

    /**
     * Same check as isFirstDayToday but on its own FirstGG keys, so the two first-day records are
     * set and compared separately.
     */
    public boolean isFirstGGDayToday() {
        SharedPreferences settings = MainUI.instance.getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE);
        int iFirstYear = settings.getInt("FirstGGYear", 0);
        if (0 == iFirstYear) {
            saveFirstGGDay();
            return true;
        }
        int FirstGGYear_Save = settings.getInt("FirstGGYear", 0);
        int FirstGGMonth_Save = settings.getInt("FirstGGMonth", 0);
        int FirstGGDay_Save = settings.getInt("FirstGGDay", 0);
        Calendar c = Calendar.getInstance();
        int FirstGGYear_beCompare = c.get(Calendar.YEAR);
        int FirstGGMonth_beCompare = c.get(Calendar.MONTH) + 1;
        int FirstGGDay_beCompare = c.get(Calendar.DAY_OF_MONTH);
        Log.v("onCreate", "datecompare:" + FirstGGYear_Save + "," + FirstGGYear_beCompare + ","
                + FirstGGMonth_Save + "," + FirstGGMonth_beCompare + "," + FirstGGDay_Save + ","
                + FirstGGDay_beCompare);
        return (FirstGGYear_Save == FirstGGYear_beCompare
                && FirstGGMonth_Save == FirstGGMonth_beCompare && FirstGGDay_Save == FirstGGDay_beCompare);
    }

    public String softUpdateText = "";

    /**
     * Returns "" until saveSoftUpdate has stored a value.
     */
    public String getSoftUpdate() {
        SharedPreferences settings = MainUI.instance.getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE);
        return settings.getString("softupdate", "");
    }

    public void loadSounds() {
        // Up to 4 sounds at once on the music stream; the quality argument is ignored by SoundPool.
        this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        // SoundPool loads these six samples asynchronously, so a sample played before it finishes
        // loading may stay silent.
        this.soundIds = new HashMap<>();
        this.soundIds.put(1, this.soundPool.load(
                MainUI.instance, R.raw.snd_button, 1));
        this.soundIds.put(2, this.soundPool.load(
                MainUI.instance, R.raw.snd_deal_a, 1));
        this.soundIds.put(3, this.soundPool.load(
                MainUI.instance, R.raw.snd_select, 1));
        this.soundIds.put(4, this.soundPool.load(
                MainUI.instance, R.raw.snd_error, 1));
        this.soundIds.put(5, this.soundPool.load(
                MainUI.instance, R.raw.snd_card, 1));
        this.soundIds.put(6, this.soundPool.load(
                MainUI.instance, R.raw.snd_deal_b, 1));
    }

    /**
     * Has the same first-call side effect as isFirstDayToday: when no date is saved, it stores
     * today and returns false.
     */
    public boolean isNotFirstDayToday() {
        return !isFirstDayToday();
    }

    public void loadSettings() {
        SharedPreferences settings = MainUI.instance.getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE);
        // Defaults apply to keys never written; iViewCardIndex defaulting to -1 is what marks a
        // first run.
        this.soundOpened = settings.getInt("SoundOpened", 1);
        this.cardViewIndex = settings.getInt("iViewCardIndex", -1);
        this.bgIndex = settings.getInt("iBgIndex", 0);
        this.showHint = settings.getBoolean("chupaitishi", false);
        // hand is saved by saveHand, not by saveSettings.
        this.handEnabled = settings.getBoolean("hand", true);
        this.preKeyAd = settings.getBoolean("pre_keyad", false);
        this.preZhuEnabled = settings.getBoolean("pre_zhu", true);

        if (-1 == this.cardViewIndex) {
            // Math.random() is in [0,1), so the cast gives table index 0 to 3, each equally
            // likely.
            this.bgIndex = (int) (Math.random() * 4);

            // Example: a screenHeight of 600 fails the 720 test, passes 480 and gets card view 1.
            if (MainUI.instance.screenHeight >= 720) {
                this.cardViewIndex = 2;
            } else if (MainUI.instance.screenHeight >= 480)
                this.cardViewIndex = 1;
            else {
                this.cardViewIndex = 0;
            }
            // Saving a non-negative cardViewIndex means this first-run block does not run again.
            saveSettings();
        }
        this.agreed = settings.getBoolean("ysxy", false);
        // Passing agreed, which is false here, makes the dialog impossible to cancel and shows
        // disagreeButtonsLayout, so the user must answer with its buttons.
        if (!this.agreed)
            showPrivacyDialog(this.agreed, MainUI.instance, "用户协议和隐私政策概要",
                    this.agreementText, R.color.privacy_link, this);
    }

    /**
     * dwID is passed straight to SoundPool.play as the sample ID, at full left and right volume,
     * priority 0, no loop and normal rate; nothing plays unless sound is on and the app is in the
     * foreground.
     */
    public void playSound(int dwID) {
        if (this.soundOpened > 0) {
            if (MainUI.instance.isAppForeground())
                this.soundPool.play(dwID, 1.0F, 1.0F, 0, 0, 1.0F);
        }
    }

    /**
     * 保存软件首次加载的日期
     */
    public void saveFirstDay() {
        Log.v("Main", "SaveFirstDay");
        SharedPreferences settings = MainUI.instance.getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Calendar c = Calendar.getInstance();
        int iYear = c.get(Calendar.YEAR);
        // Adds 1 to the month as the readers in isFirstDayToday do.
        int iMonth = c.get(Calendar.MONTH) + 1;
        int iDay = c.get(Calendar.DAY_OF_MONTH);

        editor.putInt("FirstYear", iYear);
        editor.putInt("FirstMonth", iMonth);
        editor.putInt("FirstDay", iDay);
        editor.commit();
    }

    /**
     * Stores today under the FirstGG keys that isFirstGGDayToday reads; it is called from there
     * while FirstGGYear is still 0.
     */
    public void saveFirstGGDay() {
        Log.v("Main", "SaveFirstGGDay");
        SharedPreferences settings = MainUI.instance.getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Calendar c = Calendar.getInstance();
        int iYear = c.get(Calendar.YEAR);
        int iMonth = c.get(Calendar.MONTH) + 1;
        int iDay = c.get(Calendar.DAY_OF_MONTH);

        editor.putInt("FirstGGYear", iYear);
        editor.putInt("FirstGGMonth", iMonth);
        editor.putInt("FirstGGDay", iDay);
        editor.commit();
    }

    public void saveSettings() {
        SharedPreferences settings = MainUI.instance.getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Writes every setting except hand, which saveHand stores.
        editor.putInt("SoundOpened", this.soundOpened);
        editor.putInt("iViewCardIndex", this.cardViewIndex);
        editor.putInt("iBgIndex", this.bgIndex);
        editor.putBoolean("chupaitishi", this.showHint);
        editor.putBoolean("pre_keyad", this.preKeyAd);
        editor.putBoolean("pre_zhu", this.preZhuEnabled);
        editor.commit();
        // bgIndex is also written as a String into the default preferences, a separate file from
        // prefsName, so code reading it there must parse it.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainUI.instance).edit();

        edit.putString("iBgIndex", this.bgIndex + "");
        edit.commit();
    }

    public void saveHand() {
        SharedPreferences settings = MainUI.instance.getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Reads the flag from MainUI.instance.gameState rather than from this, so it saves the
        // value held by that shared instance.
        editor.putBoolean("hand", MainUI.instance.gameState.handEnabled);
        editor.commit();
    }

    /**
     * The text stored here is what getSoftUpdate returns.
     */
    public void saveSoftUpdate(String soft) {
        SharedPreferences settings = MainUI.instance.getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("softupdate", soft);
        editor.commit();
    }

    /**
     * 检测当前手机网络是否可用
     */
    public boolean isNetworkAvailable(Context context) {
        // Returns false for a null context, or when getActiveNetworkInfo returns null because
        // there is no default network.
        if (null != context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (null != networkInfo) {
                return networkInfo.isAvailable(); // 判断网络是否可用
            }
        }
        return false;
    }

    /**
     * Body for showPrivacyDialog: its first 《》 pair becomes the user-agreement link and its second
     * the privacy-policy link, so edits must keep both pairs in that order.
     */
    public String agreementText = "欢迎使用经典单机麻将游戏，本游戏适用于18+年龄使用，如果您已满18+，请您仔细查看\n" +
            "•此游戏采取单机AI模式，严禁任何形式赌博或辅助赌博等违法行为\n" +
            "•《用户协议》和《隐私政策》帮助您了解我们收集、使用、存储个人信息的情况，以及您所享有的相关权利。\n\n" +
            "•为了向您提供游戏数据文件生成存储、用户登录功能服务，我们需要使用您的一些存储权限，获取设备信息权限及信息。\n\n" +
            "•我们会采用业界领先的安全技术保护好您的个人信息。\n\n" +
            "您可以通过阅读完整版用户隐私政策，了解个人信息类型与用途的对应关系等更加详尽的个人信息处理规则。\n\n" +
            "如您同意，请点击“同意”开始接受我们的服务。";


    /**
     * needLookOnPrivacy true makes a cancelable dialog showing agreeButtonsLayout; false makes one
     * that cannot be cancelled and shows disagreeButtonsLayout. body must contain 《 and a later 》,
     * because otherwise setSpan gets -1 or an end before its start and throws.
     */
    public void showPrivacyDialog(boolean needLookOnPrivacy, final Context context,
                                  String promptText, String body, int textColor, AdCallback callback) {

        privacyDialog = new Dialog(context, R.style.PrivacyDialog);
        privacyDialog.setCanceledOnTouchOutside(needLookOnPrivacy);
        privacyDialog.setCancelable(needLookOnPrivacy);
        privacyDialog.setContentView(R.layout.dialog_privacy);
        DisplayMetrics dm = MainUI.instance.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        WindowManager.LayoutParams params = privacyDialog.getWindow().getAttributes();
        // Example: a 1080 by 1920 display gives a 594 by 1344 dialog window.
        params.width = (int) (screenWidth * 0.55);
        params.height = (int) (screenHeight * 0.7);
        privacyDialog.getWindow().setAttributes(params);
        privacyDialog.show();
        TextView agreedTextView = privacyDialog.findViewById(R.id.confirm_btn);
        TextView disagreeTextView = privacyDialog.findViewById(R.id.cancel_btn);
        TextView promptTextView = privacyDialog.findViewById(R.id.tv_title);
        TextView agreementView = privacyDialog.findViewById(R.id.tv_detail);
        promptTextView.setText(promptText);

        agreeButtonsLayout = privacyDialog.findViewById(R.id.agree_buttons_layout);
        disagreeButtonsLayout = privacyDialog.findViewById(R.id.disagree_buttons_layout);
        revokeButton = privacyDialog.findViewById(R.id.dialog_disagree_button);
        closeButton = privacyDialog.findViewById(R.id.dialog_learn_more_button);

        if ( needLookOnPrivacy )  {
             agreeButtonsLayout.setVisibility(View.VISIBLE);
             disagreeButtonsLayout.setVisibility(View.GONE);
        } else {
            agreeButtonsLayout.setVisibility(View.GONE);
            disagreeButtonsLayout.setVisibility(View.VISIBLE);
        }
        int boldStart = body.indexOf("《");
        // The +1 puts the span end after 》 so the closing bracket is part of the link; the second
        // 《 is searched for from just past the first one.
        int boldEnd = body.indexOf("》") + 1;
        int secondBoldStart = body.indexOf("《", boldStart + 1);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(body);
        // Tapping the first link calls onAdRewarded on the callback, if one was given.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (callback != null)
                    callback.onAdRewarded();
            }
        }, boldStart, boldEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // setText is repeated after each new span so the view picks up the spans added since the
        // last call; LinkMovementMethod is what sends taps to the ClickableSpans.
        agreementView.setText(spannableStringBuilder);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(textColor)),
                boldStart, boldEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
        agreementView.setText(spannableStringBuilder);
        // The second link is optional and runs from the second 《 to the last 》, so a body with
        // more than two pairs would also link the text between them.
        if (secondBoldStart != -1) {
            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (callback != null)
                        callback.onAdFailed();
                }
            }, secondBoldStart, body.lastIndexOf("》") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            agreementView.setText(spannableStringBuilder);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(textColor)),
                    secondBoldStart, body.lastIndexOf("》") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            agreementView.setMovementMethod(LinkMovementMethod.getInstance());
            agreementView.setText(spannableStringBuilder);
        }

        // Agree and disagree both dismiss the dialog before calling back, so onAdShown and
        // onAdClosed run with it already closed.
        agreedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyDialog.dismiss();
                if (callback != null)
                    callback.onAdShown();
            }
        });

        disagreeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyDialog.dismiss();
                if (callback != null)
                    callback.onAdClosed();
            }
        });

        // Revoke asks for confirmation first; only the positive button changes anything.
        revokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("友情提示").setMessage("您的隐私协议撤销后会造成部分功能受限，APP运行将受到影响，你确定撤销隐私协议并退出当前APP？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences settings = MainUI.instance.getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("ysxy", false);
                                // Clears both ysxy and ysxyQX, so the next loadSettings shows the
                                // agreement dialog again.
                                editor.putBoolean("ysxyQX", false);
                                editor.commit();
                                dialog.cancel();
                                // The process is killed 1000 ms later on the main thread, after
                                // this confirmation dialog has been cancelled.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Process.killProcess(Process.myPid());
                                    }
                                }, 1000);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });
        // Closes the dialog without changing the saved consent.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyDialog.dismiss();
            }
        });
    }
}
