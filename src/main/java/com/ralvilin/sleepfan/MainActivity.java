/*
 * Runs a sleep-fan screen with four mode buttons (Off, Lo, Med, Hi) and an optional off timer.
 * Each mode button updates the selection highlight, spins the blade image at a matching speed, and
 * asks the application's sound service to start or stop the fan. The mode, the timer state and the
 * timer's expiry time are kept on the application singleton, so onResume can rebuild the screen
 * from them. A one-second timer started in onCreate calls updateTimer on the UI thread.
 * updateTimer shows the countdown in the action bar and calls off when the timer runs out. The
 * options menu item either opens a picker dialog to set the timer or clears a running one.
 */
package com.ralvilin.sleepfan;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.ralvilin.sleepfan.application.AndroidApplication;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import im.delight.apprater.AppRater;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
		
	public ImageView blades=null;
	public ImageButton imageButtonOff;
	public ImageButton imageButtonLo;
	public ImageButton imageButtonMed;
	public ImageButton imageButtonHi;
	/**
	 * Wall-clock moment when the fan should switch off; null whenever no timer is set.
	 */
	public Calendar expireTime=null;
	public Timer timer=null;
	/**
	 * Mirrors the application's off-timer state; updateTimer and the menu title both read it.
	 */
	public boolean offTimerRunning = false;
	float slowDownRate = 0.2f;
	public float angle = 0;
	RotateAnimation animRotate = null;
	AnimationSet animSet;
	/**
	 * Null until onCreateOptionsMenu runs, so updateMenuTitles does nothing before then.
	 */
	private Menu menu;
	InterstitialAd mInterstitialAd;
	
	@Override
	protected void onResume()
	{
	    // An expiry of 0 means no timer, since clearTimer stores 0. Any positive value is turned
	    // back into a Calendar so the countdown carries on after the activity returns.
	    long ltime = AndroidApplication.getInstance().getExpireTime();
		if (ltime > 0)
		{
			expireTime = Calendar.getInstance();
			expireTime.setTimeInMillis(ltime);
		}
		else
		{		
		    expireTime = null; 
		}
		
		offTimerRunning = AndroidApplication.getInstance().getOffTimerState();
		updateMenuTitles();

	    // Rebuilds the button highlight and blade animation from the stored mode, because the fan
	    // can keep running while this screen is away. Each branch clears the old animation before
	    // starting the new one, so speeds never stack.
	    if (AndroidApplication.getInstance().fanMode == AndroidApplication.FanMode.FAN_MODE_OFF)
	    {
	        blades.setAnimation(null);
	        imageButtonLo.setSelected(false);
	        imageButtonMed.setSelected(false);
	        imageButtonHi.setSelected(false);
	        imageButtonOff.setSelected(true);
	    }
	    else if (AndroidApplication.getInstance().fanMode == AndroidApplication.FanMode.FAN_MODE_LO)
	    {
	        blades.setAnimation(null);
	        blades.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.fan_rotate));
	        imageButtonLo.setSelected(true);
	        imageButtonMed.setSelected(false);
	        imageButtonHi.setSelected(false);
	        imageButtonOff.setSelected(false);
	   }   
	    else if (AndroidApplication.getInstance().fanMode == AndroidApplication.FanMode.FAN_MODE_MED)
	    {
	        blades.setAnimation(null);
	        blades.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.fan_rotate_med));
	        imageButtonLo.setSelected(false);
	        imageButtonMed.setSelected(true);
	        imageButtonHi.setSelected(false);
	        imageButtonOff.setSelected(false);
	   }   
	    else if (AndroidApplication.getInstance().fanMode == AndroidApplication.FanMode.FAN_MODE_HI)
	    {
	        blades.setAnimation(null);
	        blades.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.fan_rotate_hi));
	        imageButtonLo.setSelected(false);
	        imageButtonMed.setSelected(false);
	        imageButtonHi.setSelected(true);
	        imageButtonOff.setSelected(false);
	   }   
	    
	    super.onResume();
	    // Marks the activity visible only after the views are restored; off checks this flag
	    // before touching the blade animation.
	    AndroidApplication.activityResumed();
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    
	    AndroidApplication.activityPaused();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		

	}
	
	/**
	 * Resets the timer both here and in the application, so a later onResume does not bring back
	 * an old countdown. It also puts back the default action bar title that updateTimer had
	 * replaced with the countdown.
	 */
	private void clearTimer()
	{
    	offTimerRunning = false;
		expireTime = null;
		AndroidApplication.getInstance().setOffTimerState(offTimerRunning);
		AndroidApplication.getInstance().setExpireTime(0);
		getActionBar().setTitle("Sleep Fan");
		updateMenuTitles();	
	}

	
	
	private void off(View button)
	{
	    // Does nothing at all while the sound service is not bound, not even clearing the timer.
	    if (AndroidApplication.getInstance().mServer != null)
	    {
	        AndroidApplication.getInstance().fanMode=AndroidApplication.FanMode.FAN_MODE_OFF;
	        imageButtonLo.setSelected(false);
	        imageButtonMed.setSelected(false);
	        imageButtonHi.setSelected(false);
	        // The selection state is read before being forced on, so pressing Off when it is
	        // already selected only clicks and clears the timer.
	        boolean bSelected = button.isSelected();
    	    button.setSelected(true);
    	    AndroidApplication.getInstance().mServer.playclick();
    	    
	        if (bSelected == false)
	        {
	        	// Changes the running spin in place rather than removing it. The blades decelerate
	        	// through one last 1.5-second turn and hold the final frame, so they look like
	        	// they are coasting to a stop.
	        	if (AndroidApplication.isActivityVisible())
	        	{
	        		Animation bladesAnimation = blades.getAnimation();
	        		bladesAnimation.setInterpolator(new DecelerateInterpolator());
	        		bladesAnimation.setFillAfter(true);
	        		bladesAnimation.setFillEnabled(true);
	        		bladesAnimation.setRepeatCount(0);
	        		bladesAnimation.setDuration(1500);
	        	}
	            AndroidApplication.getInstance().mServer.stopFan();	        		        	
	        }		 
	        // Runs on every Off press, whether it came from the user or from the timer expiring,
	        // so any pending timer is dropped.
	        clearTimer();
	    }

	}		       	
	
	/**
	 * Called once a second from the Timer in onCreate and once right after the dialog's OK. Both
	 * callers are on the UI thread, so it can change views and call off directly.
	 */
	private void updateTimer()
	{
		if ((expireTime != null) && offTimerRunning)
		{
			Calendar timeNow = Calendar.getInstance();
			Date d1 = expireTime.getTime();
			Date d2 = timeNow.getTime();
			long diff = Math.round(d1.getTime() - d2.getTime());

			// Anything within one second of the expiry counts as expired, because the tick is one
			// second apart and a later tick could show 00:00:00 or a negative value. A zero-length
			// timer set in the dialog therefore switches off at once.
			if (diff <= 1000)
			{
				off(imageButtonOff);
			}
			else
			{
				// Worked example: diff = 3,723,000 ms gives 3723 s % 60 = 3 seconds, 62 min % 60 =
				// 2 minutes and 1 hour, shown as "01:02:03".
				long diffSeconds = diff / 1000 % 60;
				long diffMinutes = diff / (60 * 1000) % 60;
				// Whole hours are shown, so a timer set to 24 hrs shows 24:mm:ss; the day count
				// is worked out but never shown.
				long diffHours = diff / (60 * 60 * 1000);
				long diffDays = diff / (24 * 60 * 60 * 1000);
				
		        String timeString = String.format("%02d:%02d:%02d", diffHours, diffMinutes, diffSeconds);
		        ActionBar ab = MainActivity.this.getActionBar();

		        ab.setTitle(timeString);
			}
		}
		 // Runs on every tick, even with no timer, so the menu title catches up within a second of
		 // the menu being created.
		 updateMenuTitles();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Prepare the Interstitial Ad
	    mInterstitialAd = new InterstitialAd(MainActivity.this);

	    // Insert the Ad Unit ID
	    mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

	    // Loads a fresh interstitial after each one is closed, so one is usually ready the next
	    // time the fan is switched on from Off.
	    mInterstitialAd.setAdListener(new AdListener() {
	        public void onAdLoaded() {
	  
	        }
	        @Override
	        public void onAdClosed() {
	            requestNewInterstitial();
	        }
	    });

	    // Load ads into Interstitial Ads
	    requestNewInterstitial();

	        
		
		final Context context = getApplicationContext();
		blades = (ImageView) findViewById(R.id.fanBladesImage);
		imageButtonOff = (ImageButton) findViewById(R.id.imageButtonOff);
		imageButtonLo = (ImageButton) findViewById(R.id.imageButtonLow);
		imageButtonMed = (ImageButton) findViewById(R.id.imageButtonMed);
		imageButtonHi = (ImageButton) findViewById(R.id.imageButtonHi);
		imageButtonOff.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.off_toggle));
		imageButtonLo.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.lo_toggle));
		imageButtonMed.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.med_toggle));
		imageButtonHi.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.hi_toggle));
		// Platform click sounds are turned off because each handler plays its own click through
		// the sound service.
		imageButtonOff.setSoundEffectsEnabled(false);
		imageButtonLo.setSoundEffectsEnabled(false);
		imageButtonMed.setSoundEffectsEnabled(false);
		imageButtonHi.setSoundEffectsEnabled(false);
		
		// Starts with Off highlighted; onResume then sets the highlight again from the stored
		// mode.
		imageButtonOff.setSelected(true);
		
		imageButtonOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				off(button);
			    }
			});

		imageButtonLo.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View button) {
	    		 imageButtonOff.setSelected(false);
	    		 imageButtonMed.setSelected(false);
	    		 imageButtonHi.setSelected(false);
	    		 boolean bSelected = button.isSelected();
	    	     button.setSelected(true);
	    	     AndroidApplication.getInstance().mServer.playclick();
	    	     
	    	     // The mode is checked before it is changed below, so the ad shows only when
	    	     // switching on from Off and not when moving between speeds. Moving this check
	    	     // after the mode assignment would stop ads from ever showing.
	    	     if (AndroidApplication.getInstance().fanMode == AndroidApplication.FanMode.FAN_MODE_OFF)
	    	     {
	    	    	 if (mInterstitialAd.isLoaded()) {
	    	    		 mInterstitialAd.show();
	    			    }
	    	     	    				
	    	     }	    	     	     
	     	     // Pressing the speed that is already selected only clicks; it does not restart
	     	     // the animation or the sound.
	     	     if (bSelected == false)
	     	     {
	     	         blades.setAnimation(null);
	     	    	 blades.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fan_rotate));
	     	    	 AndroidApplication.getInstance().fanMode=AndroidApplication.FanMode.FAN_MODE_LO;
	     	    	 AndroidApplication.getInstance().mServer.startFan(BackgroundSoundService.FanMode.FAN_MODE_LO);
	     	    	 
	     	     }
	    	    }
	    	});
	    
		imageButtonMed.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View button) {
		    		 imageButtonOff.setSelected(false);
		    		 imageButtonLo.setSelected(false);
		    		 imageButtonHi.setSelected(false);	    		 
		    		 boolean bSelected = button.isSelected();
		    	     button.setSelected(true);
		    	     AndroidApplication.getInstance().mServer.playclick();
		    	     
		    	     // Same ordering as the Lo handler: the Off check must run before fanMode is
		    	     // overwritten.
		    	     if (AndroidApplication.getInstance().fanMode == AndroidApplication.FanMode.FAN_MODE_OFF)
		    	     {
		    	    	 if (mInterstitialAd.isLoaded()) {
		    	    		 mInterstitialAd.show();
		    			    }
		    	     	    				
		    	     }
		     	     
		     	     // Restarts the blades at medium speed and switches the service's sound only
		     	     // when the button was not already selected.
		     	     if (bSelected == false)
		     	     {
		     	         blades.setAnimation(null);
		     	    	 blades.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fan_rotate_med));
		      	    	 AndroidApplication.getInstance().fanMode=AndroidApplication.FanMode.FAN_MODE_MED;
		     	    	 AndroidApplication.getInstance().mServer.startFan(BackgroundSoundService.FanMode.FAN_MODE_MED);
		     		    
		     	     } 	     	   
		    	    }
		    	});

		
		imageButtonHi.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View button) {
			    		 imageButtonOff.setSelected(false);
			    		 imageButtonLo.setSelected(false);
			    		 imageButtonMed.setSelected(false);	
			    		 boolean bSelected = button.isSelected();
			    	     button.setSelected(true);
			    	     AndroidApplication.getInstance().mServer.playclick();
			    	     
			    	     // Same ordering as the other speed handlers: the ad check reads the old
			    	     // mode.
			    	     if (AndroidApplication.getInstance().fanMode == AndroidApplication.FanMode.FAN_MODE_OFF)
			    	     {
			    	    	 if (mInterstitialAd.isLoaded()) {
			    	    		 mInterstitialAd.show();
			    			    }
			    	     	    				
			    	     }	     	   
			     	     // Switches to the fastest spin and the high-speed sound only on a real
			     	     // change of mode.
			     	     if (bSelected == false)
			     	     {
			     	         blades.setAnimation(null);
			     	    	 blades.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fan_rotate_hi));
			     	    	 AndroidApplication.getInstance().fanMode=AndroidApplication.FanMode.FAN_MODE_HI;
			     	    	 AndroidApplication.getInstance().mServer.startFan(BackgroundSoundService.FanMode.FAN_MODE_HI);

			     	     }
			    	    }
			    	});
		// TimerTask runs on a background thread, so each tick is posted to the UI thread before
		// updateTimer touches the action bar or buttons. Ticks start at once (delay 0) and repeat
		// every 1000 ms.
		Timer t = new Timer();
		t.scheduleAtFixedRate(
		    new TimerTask()
		    {
		        public void run() {
		        	MainActivity.this.runOnUiThread(
		            new Runnable() {
		        	      public void run() {
		        	        updateTimer();
		        	      }
		        	    }
		        	 );
		        }
		    },0,1000);
		
		AdView mAdView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	    
	    // Asks for a rating only after at least 2 days and 5 launches; the five phrases are the
	    // dialog title, message and three button labels.
	    AppRater appRater = new AppRater(MainActivity.this);
	    appRater.setDaysBeforePrompt(2);
	    appRater.setLaunchesBeforePrompt(5);
	    appRater.setPhrases("Rate this app", "If you enjoy using Sleep Fan, would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!", "Rate Now", "Later", "No Thanks");
	    appRater.show();

	}
	  private void requestNewInterstitial() {
	        AdRequest adRequest = new AdRequest.Builder().build();
	        mInterstitialAd.loadAd(adRequest);
	    }

	/**
	 * Keeps the single menu item's label in step with offTimerRunning, so the same item works as
	 * both set and clear.
	 */
	private void updateMenuTitles()
	{
	    if (menu != null)
	    {
	        MenuItem timerMenuItem = menu.findItem(R.id.action_settimer);
	        if(offTimerRunning)
	        {
	            timerMenuItem.setTitle("Clear Timer");
	        }
	        else
	        {
	            timerMenuItem.setTitle("Set Timer");
	        }
	    }
	}  
	    
	    
	    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    	getMenuInflater().inflate(R.menu.main, menu);
		    // Kept so updateMenuTitles can relabel the timer item later.
		    this.menu = menu;
	        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			boolean retVal = true;
	        int id = item.getItemId();
	        if (id == R.id.action_settimer) {
	        	
	        	// The same item toggles: with a timer running it clears it, otherwise it opens the
	        	// picker dialog.
	        	if(offTimerRunning)
	        	{
	        		clearTimer();	        		
	        	}
	        	else
	        	{
					LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View npView = li.inflate(R.layout.dialog_time_picker, null);
					final NumberPicker hoursPicker = (NumberPicker) npView.findViewById(R.id.hoursPicker);
					// Blocking focus on the pickers' inner text fields stops keyboard editing, so
					// values can only be chosen by scrolling.
					hoursPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
					final NumberPicker minutesPicker = (NumberPicker) npView.findViewById(R.id.minutesPicker);
					minutesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
					final NumberPicker secondsPicker = (NumberPicker) npView.findViewById(R.id.secondsPicker);
					secondsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	      
					// NumberPicker needs at least max - min + 1 displayed labels: 25 here for 0 to
					// 24, and 60 for each of the minute and second pickers.
					hoursPicker.setMaxValue(24);
					hoursPicker.setMinValue(0);
					String[] hrsArray = new String[]{"0 hrs", "1 hrs", "2 hrs", "3 hrs", "4 hrs", "5 hrs",  "6 hrs",  "7 hrs", 
						                             "8 hrs", "9 hrs", "10 hrs", "11 hrs", "12 hrs", "13 hrs",  "14 hrs",  "15 hrs",
						                             "16 hrs", "17 hrs", "18 hrs", "19 hrs", "20 hrs", "21 hrs",  "22 hrs",  "23 hrs", "24 hrs"};
					hoursPicker.setDisplayedValues(hrsArray);

					String[] minsArray = new String[]{"0 mins", "1 mins", "2 mins", "3 mins", "4 mins", "5 mins",  "6 mins",  "7 mins", 
	                             "8 mins", "9 mins", "10 mins", "11 mins", "12 mins", "13 mins",  "14 mins",  "15 mins",
	                             "16 mins", "17 mins", "18 mins", "19 mins", "20 mins", "21 mins",  "22 mins",  "23 mins", "24 mins", "25 mins",
	                             "26 mins", "27 mins", "28 mins", "29 mins", "30 mins", "31 mins", "32 mins", "33 mins", "34 mins",  
	                             "35 mins",  "36 mins", "37 mins", "38 mins", "39 mins", "40 mins",  "41 mins",  "42 mins", "43 mins", "44 mins",
	                             "45 mins", 	"46 mins", "47 mins", "48 mins", "49 mins", "50 mins",  "51 mins",  "52 mins", "53 mins", "54 mins",
	                             "55 mins", "56 mins", "57 mins", "58 mins", "59 mins"
	                             };
	      
					minutesPicker.setMaxValue(59);
					minutesPicker.setMinValue(0);
					minutesPicker.setDisplayedValues(minsArray);
				
	      
					String[] secsArray = new String[]{"0 secs", "1 secs", "2 secs", "3 secs", "4 secs", "5 secs",  "6 secs",  "7 secs", 
	                             "8 secs", "9 secs", "10 secs", "11 secs", "12 secs", "13 secs",  "14 secs",  "15 secs",
	                             "16 secs", "17 secs", "18 secs", "19 secs", "20 secs", "21 secs",  "22 secs",  "23 secs", "24 secs", "25 secs",
	                             "26 secs", "27 secs", "28 secs", "29 secs", "30 secs", "31 secs", "32 secs", "33 secs", "34 secs",  
	                             "35 secs",  "36 secs", "37 secs", "38 secs", "39 secs", "40 secs",  "41 secs",  "42 secs", "43 secs", "44 secs",
	                             "45 secs", 	"46 secs", "47 secs", "48 secs", "49 secs", "50 secs",  "51 secs",  "52 secs", "53 secs", "54 secs",
	                             "55 secs", "56 secs", "57 secs", "58 secs", "59 secs"
	                             };
					secondsPicker.setMaxValue(59);
					secondsPicker.setMinValue(0);
					secondsPicker.setDisplayedValues(secsArray);
	      
					AlertDialog dlg = new AlertDialog.Builder(this)
						.setTitle("Set Off Timer")
						.setView(npView)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
			      
								int hours = hoursPicker.getValue();
								int minutes = minutesPicker.getValue();
								int seconds = secondsPicker.getValue();
			      			      
								// Example: 1 hr, 30 mins, 15 secs gives 3600 + 1800 + 15 = 5415
								// seconds from now.
								int totalseconds = hours*3600 + minutes*60 + seconds;
								
								expireTime = Calendar.getInstance();
								expireTime.add(Calendar.SECOND,totalseconds);
								offTimerRunning = true;
								// Both values are saved to the application so onResume can restore
								// the countdown after the activity is rebuilt.
								AndroidApplication.getInstance().setOffTimerState(offTimerRunning);    			
								AndroidApplication.getInstance().setExpireTime(expireTime.getTimeInMillis());

								// Updates the title at once instead of waiting up to a second for
								// the next tick. An all-zero choice switches the fan off right
								// here.
								updateTimer();
			      
						}  
			          
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
			                // Do nothing.
							}
						}
			       ).create();
			    dlg.show();
				
	        	}
				
			} 
	        else
	        	       retVal = super.onOptionsItemSelected(item);
			
	        return retVal;
	}
	
}
