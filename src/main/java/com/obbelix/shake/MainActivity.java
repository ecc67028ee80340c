/*
 * Control screen for the shake services. It shows the saved threshold and switches, writes each
 * change straight to the REX_SHAKE preferences, and keeps a three-state status saved under STAUTS
 * (0 open, 1 paused, 2 closed). Open starts LockService and ScreenStatusService once device admin
 * is active and at least one switch is on; Pause and Close stop both and then replace or cancel
 * the shared notification. Settings changes reach a running LockService by starting it again,
 * which makes it reread preferences. BootCompletedIntentReceiver reads the same keys after a
 * reboot.
 */
package com.obbelix.shake;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.shack.jiesuo.clmbc;

public class MainActivity extends Activity {
	private DevicePolicyManager manager;
	private ComponentName adminComponent;	
	private TextView seekBarTextView;
	private SeekBar seekBar;
	private CheckBox lockcheckBox;
	private Button openButton ;
	private Button closeButton ;
	private Button pauseButton;
	/**
	 * Mirrors STAUTS: 0 open, 1 paused, 2 closed. Each button handler commits the new value before
	 * it changes the buttons or the services.
	 */
	private int status = 2;
	private int shakeDegree;
	private boolean lockable;
	private boolean wakeupable;
	private CheckBox wakeUpcheckBox;
	private ScreenStatusReceiver screenStatReceiver;
	/**
	 * Shared with LockService, so the running notification, the pause notification and Close's
	 * cancel all address one notification slot.
	 */
	public static final int NOTIFICATION_ID = 5132 ;
	private AdView adView;
	private static final String TAG = MainActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clmbc.l(this);
		setContentView(R.layout.activity_main);
		initAllView(); 
		adminComponent = new ComponentName(this,LockReceiver.class);
		manager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);		
		// This only prompts. onCreate carries on either way, and Open prompts again if admin is
		// still inactive.
		if (!manager.isAdminActive(adminComponent)) getDeviceAdmin(); 		
		openAdmob();	
		/*讀取defaults*/		
		SharedPreferences settings;
		settings = getSharedPreferences("REX_SHAKE", MODE_PRIVATE);
		shakeDegree = settings.getInt("SEEK_BAR_DEGREE",12);
		lockable  = settings.getBoolean("LOCK", true);
		wakeupable = settings.getBoolean("WAKE_UP", false);
		status = settings.getInt("STAUTS", 2);
		/*初始化設定*/
		seekBar.setProgress(shakeDegree-10);
		seekBarTextView.setText(String.valueOf(shakeDegree-10));
		lockcheckBox.setChecked(lockable);
		wakeUpcheckBox.setChecked(wakeupable);
		buttonBackground(status);	
		openButton.setOnClickListener(new View.OnClickListener() {	 			
	          @Override
	            public void onClick(View v) {
				// Without active admin the press only asks for it, and the user has to press Open
				// again afterwards.
				if (!manager.isAdminActive(adminComponent)) getDeviceAdmin();	
				else{
					// With both switches off the service would react to nothing, so a dialog is
					// shown instead and status stays unchanged.
					if(!lockcheckBox.isChecked()&&!wakeUpcheckBox.isChecked()){
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage(getString(R.string.dialog_warning));
						builder.setPositiveButton(getString(R.string.dialog_success),
								new DialogInterface.OnClickListener(){ 
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();								
							}														
						});
						builder.create().show();	
					}else{
						// Pressing Open while already open does nothing. Otherwise status 0 is
						// committed before the services start, which is the value the boot
						// receiver checks.
						if(status!=0){
							/*照順序:改變狀態與按鈕顏色->開啟service*/								
							status = 0 ;						
							SharedPreferences settings= getSharedPreferences("REX_SHAKE", MODE_PRIVATE);
							SharedPreferences.Editor PE = settings.edit();
							PE.putInt("STAUTS", status);
							PE.commit();	
							buttonBackground(status);
							/*打開service*/							
							Intent LockIntent = new Intent(MainActivity.this, LockService.class);
							startService(LockIntent);
							Intent screenIntent = new Intent(MainActivity.this, ScreenStatusService.class);
							startService(screenIntent);
						}
					}					
				}
	            }
	     });
		
		closeButton.setOnClickListener(new View.OnClickListener() {	 			
	          @Override
	            public void onClick(View v) {
	        	// Pressing Close while already closed does nothing.
	        	if(status!=2){		    		
	        		/*照順序:改變狀態與按鈕顏色->關閉service->撤銷notification*/
		    		status = 2 ;		    		
		    		SharedPreferences settings= getSharedPreferences("REX_SHAKE", MODE_PRIVATE);
					SharedPreferences.Editor PE = settings.edit();
					PE.putInt("STAUTS", status);
					PE.commit();
					buttonBackground(status);
					/*關閉service*/
		    		Intent LockIntent = new Intent(MainActivity.this, LockService.class);
		    		stopService(LockIntent);
		    		Intent screenIntent = new Intent(MainActivity.this, ScreenStatusService.class);
		    		stopService(screenIntent);
					/*關閉nootification*/
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);		    	
					// stopService leaves the ongoing notification that LockService posted in
					// onCreate, so it is cancelled here.
					mNotificationManager.cancel(MainActivity.NOTIFICATION_ID);
						
		    	}				    	
	            }
	        });
		
		pauseButton.setOnClickListener(new View.OnClickListener() {	 			
	          @Override
	            public void onClick(View v) {
	        	if(status!=1){
	        		status = 1 ;
	        		SharedPreferences settings= getSharedPreferences("REX_SHAKE", MODE_PRIVATE);
					SharedPreferences.Editor PE = settings.edit();
					PE.putInt("STAUTS", status);
					PE.commit();
					buttonBackground(status);
					/*喚醒service讓設定值更新*/
					resetServiceParam();
					pauseButton.setBackgroundResource(R.drawable.button_pressed);
					//關閉服務程式
					Intent LockIntent = new Intent(MainActivity.this, LockService.class);
		    		stopService(LockIntent);
		    		Intent screenIntent = new Intent(MainActivity.this, ScreenStatusService.class);
		    		stopService(screenIntent);
		    		//送通知
					Intent notificationIntent = new Intent(MainActivity.this, MainActivity.class);
					PendingIntent contentIntent =PendingIntent.getActivity(MainActivity.this, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationManager mNotificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);		    	
				    NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(MainActivity.this)
					.setSmallIcon(R.drawable.pause)
					.setContentTitle(getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.pause)))
					.setOngoing(true)					
					.setContentText(getString(R.string.pause));
			    	mBuilder.setAutoCancel(false);
				    mBuilder.setContentIntent(contentIntent);
				    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
					
	        	} 
	            }
	        });
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				seekBarTextView.setText(String.valueOf(progress));
				// Progress 0 maps to threshold 10. For example, progress 5 saves 15, so a shake
				// must then reach 15 m/s² on x or y.
				int currentProgress = progress+10 ;
				/*儲存搖晃度到defaults*/
				SharedPreferences settings= getSharedPreferences("REX_SHAKE", MODE_PRIVATE);
				SharedPreferences.Editor PE = settings.edit();
				PE.putInt("SEEK_BAR_DEGREE", currentProgress);
				PE.commit();
				// Each progress step commits and restarts a running service, so a drag causes one
				// write and one restart for every value it passes.
				resetServiceParam();
				
			}			
		});
		
		lockcheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences settings= getSharedPreferences("REX_SHAKE", MODE_PRIVATE);
				SharedPreferences.Editor PE = settings.edit();
				PE.putBoolean("LOCK", isChecked);
				PE.commit();
				// Unchecking both boxes while open does not stop the services; they reread LOCK
				// and WAKE_UP and then ignore shakes.
				resetServiceParam();
			}
		});
		
		wakeUpcheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences settings= getSharedPreferences("REX_SHAKE", MODE_PRIVATE);
				SharedPreferences.Editor PE = settings.edit();
				PE.putBoolean("WAKE_UP", isChecked);
				PE.commit();
				resetServiceParam();
			}
		});

		
	}
	/*admob open app part*/	    
	private void openAdmob(){
		// The banner is built in code and added to the admobLayout container, so the layout must
		// provide that LinearLayout.
		adView = new AdView(this);
	    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"); 
	    adView.setAdSize(AdSize.SMART_BANNER);
	       // 找到廣告視圖
	    LinearLayout layout = (LinearLayout)findViewById(R.id.admobLayout);
	       // 將 AdView添加到佈局
	    layout.addView(adView);
	        // 發出廣告請求
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    
	}
	/*request device part*/
	private void getDeviceAdmin(){   
    	// Opens the system screen that asks the user to activate LockReceiver, with the uninstall
    	// string as the explanation. Admin state is checked again on each Open press rather than
    	// taken from the result.
    	Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);   
    	intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);   
    	intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.uninstall));   
    	startActivityForResult(intent, 1);   
	}
	
	/*to change status*/
    private void buttonBackground(int status){
    	// Exactly one of the three buttons gets the pressed drawable; a status outside 0 to 2
    	// leaves all backgrounds as they were.
    	switch(status){
	    	case 0:
	    		openButton.setBackgroundResource(R.drawable.button_pressed);
	    		pauseButton.setBackgroundResource(R.drawable.button_normal);
				closeButton.setBackgroundResource(R.drawable.button_normal);
				break;
	    	case 1:
	    		pauseButton.setBackgroundResource(R.drawable.button_pressed);
	    		openButton.setBackgroundResource(R.drawable.button_normal);
				closeButton.setBackgroundResource(R.drawable.button_normal);
				break;
	    	case 2:
	    		closeButton.setBackgroundResource(R.drawable.button_pressed);
	    		pauseButton.setBackgroundResource(R.drawable.button_normal);
				openButton.setBackgroundResource(R.drawable.button_normal);
				break;    			
    	} 
    }
    
    private void initAllView(){
		openButton = (Button) findViewById(R.id.open);
		closeButton = (Button) findViewById(R.id.close);
		pauseButton = (Button) findViewById(R.id.pause);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBarTextView = (TextView) findViewById(R.id.seekBarTextView);
		lockcheckBox = (CheckBox) findViewById(R.id.lockcheckBox);
		wakeUpcheckBox = (CheckBox) findViewById(R.id.wakeUpcheckBox);
	}
    /**
     * Only a LockService that is already running gets restarted, so changing settings while paused
     * or closed never starts it. ScreenStatusService is not restarted here.
     */
    private void resetServiceParam(){
    	if(isMyServiceRunning(LockService.class)){
			Intent LockIntent = new Intent(MainActivity.this, LockService.class);	
			startService(LockIntent);
		}
    }
    private boolean isMyServiceRunning(Class<?> serviceClass) {   
        ActivityManager manager =(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the fully qualified class name and returns false when no running service
        // matches.
        for (ActivityManager.RunningServiceInfo service :manager.getRunningServices(Integer.MAX_VALUE)) {   
            if (serviceClass.getName().equals(service.service.getClassName())){   
                return true;   
           }   
        }   
          return false;   
    }
  
    @Override
    protected void onStart() {
        super.onStart();		
        // A screen view is sent on every onStart, so each return to the activity counts as a new
        // view.
        googleAnalytics();
    }
        
	protected void googleAnalytics(){
		// The cast requires the application class to be RootApplication.
		Tracker t = ((RootApplication) getApplication())
				.getTracker(RootApplication.TrackerName.APP_TRACKER);
		t.setScreenName(TAG);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
}
