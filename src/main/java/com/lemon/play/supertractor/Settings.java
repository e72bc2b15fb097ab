/*
 * Builds the game's settings screen from a preference resource, shows it full screen, and links
 * each preference to the running game. When the game screen is alive through MainUI.instance, a
 * change is written into a gameState field and, for several entries, saved through gameState's
 * save methods. When the game is not alive, the same handlers write the value straight into the
 * game's shared preferences file. Voice and card style are first filled from gameState, and the
 * list entries keep their summaries in step with the chosen value.
 */
package com.lemon.play.supertractor;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

public class Settings extends PreferenceActivity implements OnPreferenceClickListener,OnPreferenceChangeListener{

	String voiceKey;
	String depthFrequencyKey;
	CheckBoxPreference voicePref;
	ListPreference depthPref;
	CheckBoxPreference tipPref;
	CheckBoxPreference handPref;
	CheckBoxPreference preZhuPref;
	CheckBoxPreference adPref;
	ListPreference backgroundPref;
    SwitchPreference personalizedAdPref;
	/**
	 * Hides the status and navigation bars in sticky immersive mode, so a swipe shows them only
	 * briefly. On Android P and later it also lets the window draw into the display cutout along
	 * the short edges.
	 */
	public void enterImmersiveMode() {
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These flags use plain immersive mode, but setSystemUiVisibility replaces the whole flag
		// set. The enterImmersiveMode call right after therefore leaves its sticky flags in
		// effect.
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar 
			    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar 
			    | View.SYSTEM_UI_FLAG_IMMERSIVE
			    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

			getWindow().getDecorView().setSystemUiVisibility(uiOptions);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			enterImmersiveMode();

		// The preferences must be added before the findPreference calls below. Every key used
		// there must exist in the resource with the matching preference type, or the casts or
		// listener calls fail.
		addPreferencesFromResource(R.xml.settings);
		// The layout must contain returnButton, or findViewById gives null and setOnClickListener
		// throws.
		setContentView(R.layout.main);
		Button returnButton = findViewById(R.id.returnButton);
		returnButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Settings.this.finish();
			}
		});
		voiceKey = "key_options_voice";
		depthFrequencyKey = "key_options_depth_frequency";
	
		
		voicePref = (CheckBoxPreference) findPreference(voiceKey);
		
		handPref = (CheckBoxPreference) findPreference("hand");
		depthPref = (ListPreference) findPreference(depthFrequencyKey);

        personalizedAdPref = (SwitchPreference) findPreference("pre_key");

        // Forwards the switch's new state to the ad SDK's personalized-ad setting. Returning true
        // lets the switch keep the new value.
        personalizedAdPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (personalizedAdPref.equals(preference)) {
                    if ((boolean) newValue) {
                        MiMoNewSdk.setPersonalizedAdEnabled(true);
                    } else {
                        MiMoNewSdk.setPersonalizedAdEnabled(false);
                    }
                }
                if (preference.getKey().equals("pre_key")) {

                }
                return true;
            }
        });


        // Voice and card style are synced only while a game is live. soundOpened 1 means checked,
        // and cardViewIndex becomes the list's string value, so index 2 selects the entry whose
        // value is "2" and that entry's label becomes the summary.
        if(MainUI.instance!=null){
			voicePref.setChecked(MainUI.instance.gameState.soundOpened==1);
			depthPref.setValue(Integer.toString(MainUI.instance.gameState.cardViewIndex));
			depthPref.setSummary(depthPref.getEntry());
			
		}
		// The class-level listeners serve voice and depth. A preference holds a single change
		// listener, so depth's is replaced by the one set further down.
		voicePref.setOnPreferenceClickListener(this);
		depthPref.setOnPreferenceClickListener(this);
		voicePref.setOnPreferenceChangeListener(this);
		depthPref.setOnPreferenceChangeListener(this);
		tipPref = (CheckBoxPreference) findPreference("chupaitishi");
	    backgroundPref = (ListPreference) findPreference("iBgIndex");
	    // The summary starts as the label of the stored background choice, and the change listener
	    // below keeps it current.
	    backgroundPref.setSummary(backgroundPref.getEntry());
		tipPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// With the game gone (this screen restored alone), the choice goes to the game's
				// preferences under the same key, where the game loads it when it starts.
				if(MainUI.instance==null) return getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE).edit().putBoolean(preference.getKey(), (boolean)newValue).commit();
				if((boolean)newValue){
					MainUI.instance.gameState.showHint = true;
				}else{
					MainUI.instance.gameState.showHint = false;
				}
				return true;
			}
		});
		
		handPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning commit's result means a failed write rejects the change, so the
				// checkbox keeps its old state.
				if(MainUI.instance==null) return getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE).edit().putBoolean(preference.getKey(), (boolean)newValue).commit();
				if((boolean)newValue){
					MainUI.instance.gameState.handEnabled = true;
				}else{
					MainUI.instance.gameState.handEnabled = false;
				}
				// The flag is set before saveHand so that the saved state carries the new choice.
				MainUI.instance.gameState.saveHand();
				return true;
			}
		});
		
		preZhuPref = (CheckBoxPreference) findPreference("pre_zhu");
		
		preZhuPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(MainUI.instance==null) return getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE).edit().putBoolean(preference.getKey(), (boolean)newValue).commit();
				if((boolean)newValue){
					MainUI.instance.gameState.preZhuEnabled = true;
				}else{
					MainUI.instance.gameState.preZhuEnabled = false;
				}
				// preZhuEnabled changes before saveSettings, so the stored settings include the
				// new value. The ad checkbox below follows the same order.
				MainUI.instance.gameState.saveSettings();
				return true;
			}
		});
		
		adPref = (CheckBoxPreference) findPreference("pre_keyad");
		
		adPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(MainUI.instance==null) return getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE).edit().putBoolean(preference.getKey(), (boolean)newValue).commit();
				if((boolean)newValue){
					MainUI.instance.gameState.preKeyAd = true;
				}else{
					MainUI.instance.gameState.preKeyAd = false;
				}
				MainUI.instance.gameState.saveSettings();
				return true;
			}
		});
		// Depth changes end here: values "0" to "2" get a fixed summary label, any other value
		// leaves the old summary, and returning true always accepts the value.
		depthPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String)newValue;
				if(value == "0"||value.equals("0")){
					depthPref.setSummary("大字(小屏用)");
				}else if(value == "1"||value.equals("1")){
					depthPref.setSummary("厚重");
				}else if(value == "2"||value.equals("2")){
					depthPref.setSummary("闪亮");
				}
				return true;
			}
		});
		// Maps background values "0" to "6" to fixed summary labels. An unknown value keeps the
		// previous summary, and every change is accepted.
		backgroundPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String)newValue;
				if(value == "0"||value.equals("0")){
					backgroundPref.setSummary("经典草地绿");
				}else if(value == "1"||value.equals("1")){
					backgroundPref.setSummary("科技蓝");
				}else if(value == "2"||value.equals("2")){
					backgroundPref.setSummary("木纹");
				}else if(value == "3"||value.equals("3")){
					backgroundPref.setSummary("黑布");
				}else if(value == "4"||value.equals("4")){
					backgroundPref.setSummary("蓝石纹");
				}else if(value == "5"||value.equals("5")){
					backgroundPref.setSummary("唯美绿");
				}else if(value == "6"||value.equals("6")){
					backgroundPref.setSummary("炫彩");
				}
				return true;
			}
		});
	}

	/**
	 * Only voicePref still reaches this listener, because depth's change listener was replaced. It
	 * logs the key and returns true for voice and depth and false for any other key, which makes
	 * the framework drop that change.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.v("SystemSetting", "preference is changed");
		Log.v("Key_SystemSetting",preference.getKey());
		if(preference.getKey().equals(voiceKey)){
			Log.v("SystemSetting", "checkbox preference is changed");
		}else if( preference.getKey().equals(depthFrequencyKey)){
			Log.v("SystemSetting", "list preference is changed");		
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Registered for voice and depth. It logs the clicked key and reports the click as handled
	 * only for those two keys.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Log.v("SystemSetting", "preference is clicked");
		Log.v("Key_SystemSetting",preference.getKey());
		if(preference.getKey().equals(voiceKey)){
			Log.v("SystemSetting", "checkbox preference is clicked");
		}else if(preference.getKey().equals(depthFrequencyKey)){
			Log.v("SystemSetting", "list preference is clicked");		
		} else {
			return false;
		}
		return true;
	}
}
