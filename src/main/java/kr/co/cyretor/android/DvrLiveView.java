/*
 * Runs a full-screen, landscape viewer for one DVR host that arrives as the "dvrHost" Intent
 * extra, and builds its buttons, two dialogs and a message handler around a LiveView. Control
 * flows both ways. Button listeners call LiveView methods or set its public fields, such as PTZ
 * mode, split requests and the requested play time. LiveView posts message codes to the handler
 * stored in its gui_handler, and the handler updates panels, the progress dialog and toasts.
 * Connecting runs on its own thread, started by CONNECT_DVR after SHOW_PROGRESS. Entering playback
 * locks the transport and search controls until PB_INFO_REALIZED reports status 0 and sets
 * playbackInfoRealized to 1.
 */
package kr.co.cyretor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DvrLiveView extends Activity implements
		SeekBar.OnSeekBarChangeListener, Runnable
{
	/**
	 * At most one progress dialog exists at a time, and null means none is showing. Every show is
	 * guarded by a null check, and every dismiss sets the field back to null. isPlayable and the
	 * Search button treat a non-null value as busy.
	 */
	private ProgressDialog m_ProgressDialog = null;
	
	/**
	 * Runs on aThread, which CONNECT_DVR starts, so the blocking connect stays off the UI thread.
	 */
	public void run()
	{
		// host and mView are assigned in onCreate before the handler exists, so this thread only
		// starts after both are set.
		mView.connect(host);
	}
	
	LiveView	mView = null;
	View		topPanel = null;
	View		bottomPanel = null;
	View		helpPanel = null;
    View        playPanel = null; 
    View        datePickerPanel = null;
    
	/**
	 * Replaced each time CONNECT_DVR arrives; the earlier thread object is dropped, not joined.
	 */
	Thread		aThread;

	/**
	 * Comes from the launching Intent; onCreate finishes early when it is null, so every later use
	 * can assume it is set.
	 */
	DvrHost		host;
    CheckBox btnOSD;
    CheckBox btnPTZ;
    TextView editChan;
    SeekBar seekBright;
    SeekBar seekContrast;
    
    SharedPreferences mySharedPreferences;
    
    // Dialog 
	AlertDialog settingDialog;
	AlertDialog colorDialog;
	
	GestureDetector gestureScanner;
	
	Toast toast;
	
	/**
	 * Split step used when LiveView's split mode is 1; onSplit counts it down cyclically and
	 * resets it to 0 when leaving that mode.
	 */
	int split = 0;
	
	Handler handler;
	
	/**
	 * Acts only when PTZ is on. It writes 0 under "PTZMode" so the next launch also starts with
	 * PTZ off. It leaves btnMode's background alone, so every caller resets that itself.
	 */
	void cancelPTZ()
	{
        if(mView.isPTZMode != 0)
        {
        	mView.isPTZMode = 0;

        	SharedPreferences.Editor editor = mySharedPreferences.edit();
    	    editor.putInt("PTZMode", mView.isPTZMode);
    	    editor.commit();
        	
       	     showToast("PTZ Mode Canceled...");
        }
	}
    /**
     * Walks the tree depth-first and disables every TextView, including subclasses such as Button
     * and CheckBox, recursing into nested groups.
     */
    private void setDisabledTextViews(ViewGroup dp)
    {
        int n = dp.getChildCount();
        for (int x = 0; x < n; ++x) 
        {
            View v = dp.getChildAt(x);
            if (v instanceof TextView) 
            {
                v.setEnabled(false);
            } 
            else if (v instanceof ViewGroup) 
            {
                setDisabledTextViews((ViewGroup) v);
            }
        }
    }
	@Override public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView, or Android throws, so this
    	// comes first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);		
    	
    	getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
 		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.live_view);
	
		// The OSD and PTZ settings persist here between sessions.
		mySharedPreferences = getSharedPreferences("DvrClient", MODE_PRIVATE);
	    
		// One Toast is reused by showToast, so each new message replaces the text of the same
		// toast instead of queueing another.
		toast = Toast.makeText(getApplicationContext(), 
			    "Message here..", Toast.LENGTH_LONG);
		
		// Retrieve host information
		Intent myIntent= getIntent();
		host = myIntent.getParcelableExtra("dvrHost");
	    // Without a host the activity returns RESULT_CANCELED and stops here, before any view,
	    // dialog or handler is set up.
	    if(host == null)
	    {
    		showToast("Host Information Error..");
	    	
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
	    	finish();
	    	return;
	    }
	    // set text panel
		editChan = (TextView)findViewById(R.id.textCam);
		editChan.setText(host.getName());
		
		// set live view
	    mView = (LiveView) findViewById(R.id.live_view);

	    // Top, Bottom & Help panel
	    topPanel = findViewById(R.id.top_panel);
	    bottomPanel = findViewById(R.id.bottom_panel);
	    helpPanel = findViewById(R.id.imgHelp);
	    playPanel = findViewById(R.id.pb_pannel); 
	    datePickerPanel =  findViewById(R.id.search_pannel);
	    
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.osd_dialog,
		                               (ViewGroup) findViewById(R.id.layout_root));

	    btnOSD = (CheckBox)layout.findViewById(R.id.btn_osd);
	    btnPTZ = (CheckBox)layout.findViewById(R.id.btn_ptz);
		
	    // One builder serves both dialogs. create() snapshots its current settings, so the later
	    // setView/setTitle calls for the color dialog do not alter settingDialog. A null OK
	    // listener just dismisses.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setView(layout);
	    builder.setTitle("Mode");
	    builder.setPositiveButton("OK", null);
	    settingDialog = builder.create();
	    
		layout = inflater.inflate(R.layout.color_dialog,
					                (ViewGroup) findViewById(R.id.layout_root));

		seekBright = (SeekBar)layout.findViewById(R.id.seek_brightness);
		seekContrast = (SeekBar)layout.findViewById(R.id.seek_contrast);
		
		// Both seek bars share onProgressChanged, which tells them apart by identity.
		seekBright.setOnSeekBarChangeListener(this);
		seekContrast.setOnSeekBarChangeListener(this);
		
	    builder.setView(layout);
	    builder.setTitle("Color");
	    builder.setPositiveButton("OK", null);
	    colorDialog = builder.create();

	    // The default of 1 shows the OSD on first run; PTZ defaults to 0, which is off.
	    mView.showOSDFlag = mySharedPreferences.getInt("ShowOSD", 1);
        btnOSD.setChecked(mView.showOSDFlag != 0);
        
        btnOSD.setOnClickListener(new View.OnClickListener()
        {
			// The checkbox state goes to LiveView at once and is persisted with commit, which
			// writes synchronously.
			public void onClick(View v)
			{
				if(btnOSD.isChecked())
					mView.showOSDFlag = 1;
				else
					mView.showOSDFlag = 0;
		        
		    	SharedPreferences.Editor editor = mySharedPreferences.edit();
			    editor.putInt("ShowOSD", mView.showOSDFlag);
			    editor.commit();
			}
        });

	    mView.isPTZMode = mySharedPreferences.getInt("PTZMode", 0); 
        btnPTZ.setChecked(mView.isPTZMode != 0);
	    
        btnPTZ.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v)
			{
				// PTZ needs a single channel; a negative selChannel means the multi-channel view,
				// and the preference is then left unchanged.
				if(mView.selChannel < 0)
					showToast("Please change to single view for PTZ control...");
				else
				{
					if(btnPTZ.isChecked())
						mView.isPTZMode = 1;
					else
						mView.isPTZMode = 0;
	
					SharedPreferences.Editor editor = mySharedPreferences.edit();
				    editor.putInt("PTZMode", mView.isPTZMode);
				    editor.commit();
				}
			}	    	
        });
        
        Button btnColor = (Button)findViewById(R.id.btnColor);
        btnColor.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View view)
        	{
        		if(mView.selChannel < 0)
        			showToast("Please change to single view for color control...");
        		else
        		{
        			int bright = mView.getBrightness();
        			int contrast = mView.getContrast();
        			// Converts LiveView's -100..100 values into 0..100 progress, the inverse of
        			// onProgressChanged: -100 gives 0, 0 gives 50 and 100 gives 100. setProgress
        			// fires onProgressChanged, which sends the mapped value back to LiveView.
        			bright = (bright + 100) / 2;
        			contrast = (contrast + 100) / 2;
        			seekBright.setProgress(bright);
        			seekContrast.setProgress(contrast);
        			colorDialog.show();
        		}
        	} 
        	});

        Button btnMode = (Button)findViewById(R.id.btnMode);
        btnMode.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View view)
        	{
        		// Playback is checked before single view, so in playback the PTZ toast wins even
        		// in multi-view.
        		if(mView.isPBMode > 0)
        			showToast("PTZ control is not supported in Playback");
        		else if(mView.selChannel < 0)
        			showToast("Please change to single view for PTZ control...");
        		else
        		{
        			if(mView.isPTZMode == 0)
        			{
        				mView.isPTZMode = 1;
	        			// The button background mirrors the PTZ state; cancelPTZ callers reset it
	        			// to normal.
	        			btnMode.setBackgroundResource(R.drawable.btn_mode_toggled);
	        			showToast("PTZ Mode ON");
        			}
        			else
        			{
        				mView.isPTZMode = 0;
	        			btnMode.setBackgroundResource(R.drawable.btn_mode_normal);
	        			showToast("PTZ Mode OFF");
        			}
		        	SharedPreferences.Editor editor = mySharedPreferences.edit();
				    editor.putInt("PTZMode", mView.isPTZMode);
				    editor.commit();
        		}
        	}
        	});
        
        final Button btnFreeze = (Button)findViewById(R.id.btnFreeze);
        OnClickListener onFreeze = new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		// A return of 1 means the picture is now frozen; any other value is shown as
        		// unfrozen.
        		if(mView.freezeLive() == 1)
        		{
        			btnFreeze.setBackgroundResource(R.drawable.btn_freeze_toggled);
        			showToast("Freeze ON");
        		}
        		else
        		{
        			btnFreeze.setBackgroundResource(R.drawable.btn_freeze_normal);
        			showToast("Freeze OFF");
        		}
        			
        	}
        };
        btnFreeze.setOnClickListener(onFreeze);

        Button btnHelp = (Button)findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View view)
        	{
        		helpPanel.setVisibility(View.VISIBLE);
        	}
        });
        Button btnHelpExit = (Button)findViewById(R.id.btnHelpExit);
        btnHelpExit.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View view)
        	{
        		helpPanel.setVisibility(View.INVISIBLE);
        	}
        });
        
        OnClickListener onJpegExport = new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		if(isPlayable())
        		{
        			if(mView.selChannel < 0)
        				showToast("Please change to single view to export jpeg...");
        			else
        			{
			        	// The SD card must be mounted before capture is attempted.
			        	boolean mHaveSD = Environment.getExternalStorageState().equals(
			                Environment.MEDIA_MOUNTED);
			
			    		if(mHaveSD)
			    		{
			    			// A true return is reported as the file-exists error and false as
			    			// success.
			    			if(mView.captureBitmapImage(host.getName()) == true)
				    			showToast("Jpeg Export Error : File Exists");
				    		else
				    			showToast("Jpeg Export Success : /sdcard/Dvr/");
			    		}
			    		else
			    			showToast("Jpeg Export Error : SD Card Unmounted");
        			}
        		}
        	}
        };
        
        // Jpeg export
        Button btnJpegExport = (Button)findViewById(R.id.btnJpegExport);
        btnJpegExport.setOnClickListener(onJpegExport);

        // From PlayBack
        Button btnJpegExportPB = (Button)findViewById(R.id.btnJpegExportPB);
        btnJpegExportPB.setOnClickListener(onJpegExport);
        
        // Split
        OnClickListener onSplit = new View.OnClickListener() 
        {
        	public void onClick(View v)
        	{
        		if(isPlayable())
        		{
        			// Changing the split may leave single view, so PTZ is switched off first.
        			cancelPTZ();
        			btnMode.setBackgroundResource(R.drawable.btn_mode_normal);
	        		// In split mode 1 the step counts down cyclically, 0 to 2, 2 to 1, then 1 to
	        		// 0, and each step goes to setPlaySplit. In any other mode, split mode 0 and
	        		// channel -1 are requested through LiveView's fields and the counter restarts
	        		// at 0. Both paths reset the freeze button.
	        		if(mView.getSplitMode() == 1)
	        		{
	        			split--;
	        			if(split < 0)
	        				split = 2;
	        			mView.setPlaySplit(split);
	        			btnFreeze.setBackgroundResource(R.drawable.btn_freeze_normal);
	        		}
	        		else
	        		{
	        			mView.reqSplitMode = 0;
	        			mView.reqChannel = -1;
	        			split = 0;
	        			btnFreeze.setBackgroundResource(R.drawable.btn_freeze_normal);
	        		}
        		}
        	}
        };

        Button btnSplit = (Button)findViewById(R.id.btnSplit);
        btnSplit.setOnClickListener(onSplit);
        Button btnSplitPB = (Button)findViewById(R.id.btnSplitPB);
        btnSplitPB.setOnClickListener(onSplit);
        
        // Close Panel
        final Button btnDone = (Button)findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
        	{
        		// Done always drops PTZ, whether it returns to live or closes the activity.
        		cancelPTZ();
        		btnMode.setBackgroundResource(R.drawable.btn_mode_normal);
        		
        		if(mView.isPBMode > 0)		// Back to live
        		{
        			showToast("Changed to live mode...");
       				mView.changeToLive();
       				
       				// Marks playback info as not loaded, so the next search must wait for
       				// PB_INFO_REALIZED again.
       				playbackInfoRealized = -1;
       				
		        	btnDone.setBackgroundResource(R.drawable.cell_delete);
		            playPanel.setVisibility(View.INVISIBLE); 
		        	topPanel.setVisibility(View.VISIBLE);
		            bottomPanel.setVisibility(View.VISIBLE);
		            datePickerPanel.setVisibility(View.INVISIBLE);
		            mView.isDatePickerVisible = false;
        		}
        		else
        		{
	    			// In live mode, Done closes the viewer with RESULT_CANCELED.
	    			Intent intent = new Intent();
				    setResult(RESULT_CANCELED, intent);
			    	finish();
        		}
        	}
        });

        // Search Button
        Button btnSearch = (Button)findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
        	{
        		// A value of zero or less means the DVR reports no playback support.
        		if(mView.isPlaybackSupported <= 0)
        		{
        			showToast("Search not supported, Please upgrade DVR firmware..");
        		}
        		else if(m_ProgressDialog == null) 
        		{
        			if(mView.isPBMode == 0)		// Live to search
        			{
            			// The dialog is shown first so isPlayable() rejects playback buttons until
            			// PB_INFO_REALIZED (or QUIT_LIVE/HIDE_PROGRESS) dismisses it.
            			m_ProgressDialog = ProgressDialog.show(DvrLiveView.this, 
                    								"Please wait...", "Loading playback info...", true);

	        			cancelPTZ();
	        			btnMode.setBackgroundResource(R.drawable.btn_mode_normal);
        				// The order is switch to playback, pause, then request the info whose
        				// answer arrives as PB_INFO_REALIZED.
        				mView.changeToPlayback();       				
        				// OK restarts playback only from the paused state, also after an earlier playback
        				mView.pausePlayback();
        				mView.requestPlaybackInfo();
        				
		        		btnDone.setBackgroundResource(R.drawable.btn_live_selector);
		                bottomPanel.setVisibility(View.INVISIBLE);	
		                playPanel.setVisibility(View.VISIBLE);          
		                
		                mView.isDatePickerVisible = true;
        			}
        			else if(datePickerPanel.getVisibility() == View.INVISIBLE)
        			{
		        		mView.isDatePickerVisible = true;
		            	datePickerPanel.setVisibility(View.VISIBLE);
		            	mView.pausePlayback();				// while setting playback info
        			}
        			else				// to resume playback
        			{
		        		mView.isDatePickerVisible = false;
        				datePickerPanel.setVisibility(View.INVISIBLE);
           				mView.restorePlayback();
        			}
        		}
        	}
        	});

        Button btnCancelSearch = (Button)findViewById(R.id.btnCancelSearch);
        btnCancelSearch.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
        	{
        		// Cancel is refused until playback info has been realized, because restoring needs
        		// it.
        		if(playbackInfoRealized <= 0)
        			showToast("Playback info loading in progress...");
        		else
	        	{
		    		mView.isDatePickerVisible = false;
		    		datePickerPanel.setVisibility(View.INVISIBLE);
		    		mView.restorePlayback();
		    		showToast("Search canceled, restore playback..");
        		}
        	}		
        	});

        // Search
 		DatePicker aDatePicker = (DatePicker)findViewById(R.id.datePicker1);
 		TimePicker aTimePicker = (TimePicker)findViewById(R.id.timePicker1);
 		
	    aDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
	    aTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
	    
        Button btnOkSearch = (Button)findViewById(R.id.btnOkSearch);
        btnOkSearch.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
        	{
        		if(playbackInfoRealized <= 0)
        			showToast("Playback info loading in progress...");
        		else
	        	{
	        		mView.isDatePickerVisible = false;
	        		datePickerPanel.setVisibility(View.INVISIBLE);
	        		
	        		// The date packs as yyyymmdd. DatePicker months start at 0, hence the +1, so
	        		// month index 2 and day 5 give year*10000 + 305. The time packs as hhmmss with
	        		// zero seconds, so 14:30 gives 143000.
	        		int date = aDatePicker.getYear() * 10000 
	        					+ (aDatePicker.getMonth() + 1) * 100 
	        					+ aDatePicker.getDayOfMonth(); 
	        		int time = aTimePicker.getCurrentHour() * 10000 
	        					+ aTimePicker.getCurrentMinute() * 100;
	        		
	        		Date startTime = XVideoFrame.toDate(date, time);
	        		// reqPlayTime is set before restorePlaybackEx, so the restart uses the chosen
	        		// time.
	        		mView.reqPlayTime = startTime;
	        		mView.restorePlaybackEx(1);
	        		
		    		java.text.DateFormat dfDate = android.text.format.DateFormat.getLongDateFormat(DvrLiveView.this);
		    		java.text.DateFormat dfTime = android.text.format.DateFormat.getTimeFormat(DvrLiveView.this);
		    		
		    		String string = dfDate.format(startTime);
		    		string += " " + dfTime.format(startTime);
		    	   	showToast("Playback start at " + string);
	        	}
        	}		
        	});
        
        // Fast Rewind Button
        Button btnFastRewind = (Button)findViewById(R.id.btnFastRewind);
        btnFastRewind.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View view)
        	{
        		// Every transport button goes through startPlayback, so isPlayable gates each one.
        		startPlayback(LiveView.PB_FBPLAY);
        	}
        	});
        
        // Rewind Button
        Button btnRewind = (Button)findViewById(R.id.btnRewind);
        btnRewind.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View view)
        	{
        		startPlayback(LiveView.PB_BPLAY);
        	}
        	});

        // Pause Button
        Button btnPause = (Button)findViewById(R.id.btnPause);
        btnPause.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View view)
        	{
        		startPlayback(LiveView.PB_PAUSE);
        	}
        	});
        
        // Play Button
        Button btnPlay = (Button)findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View view)
        	{
        		startPlayback(LiveView.PB_FPLAY);
        	}
        	});

        // Fast Forward Button
        Button btnFastForward = (Button)findViewById(R.id.btnFastForward);
        btnFastForward.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View view)
        	{
        		startPlayback(LiveView.PB_FFPLAY);
        	}
        	});
        
        // Final so the handler's PB_INFO_REALIZED branch can fill in the record range.
        final TextView pbDataFrom = (TextView)findViewById(R.id.pbDataFrom); 
        final TextView pbDataTo = (TextView)findViewById(R.id.pbDataTo);
	        
    	// Default panel state	    
	    topPanel.setVisibility(View.VISIBLE);
	    // Only the live panels are set here; the play and search panels keep their layout
	    // visibility until playback starts.
	    bottomPanel.setVisibility(View.VISIBLE);
	    
	    // Message codes are LiveView's: SHOW_FREEZE resets the freeze button and QUIT_LIVE finishes;
	    // any other code shows bundle "msg".
	    handler = new Handler()
	    {
	    	public void handleMessage(Message msg)
	    	{
	    		// SHOW_PROGRESS reuses any dialog already showing, but always schedules a new
	    		// CONNECT_DVR.
	    		if(msg.what == LiveView.SHOW_PROGRESS)
	    		{
	    			// Show progress bar
	    			if(m_ProgressDialog == null) 
		    		{
	        			m_ProgressDialog = ProgressDialog.show(DvrLiveView.this, 
	                								"Please wait...", "Connecting to DVR...", true);
		    		}

	    			// The connect thread starts 1.2 s later through CONNECT_DVR, after the dialog
	    			// has been shown.
	    			handler.sendEmptyMessageDelayed(LiveView.CONNECT_DVR, 1200);
	    		}
	    		else if(msg.what == LiveView.PTZ_MODE_OFF)
	    		{
	    			// LiveView can force PTZ off; the button background is reset the same way as
	    			// in the listeners.
	    			cancelPTZ();
        			btnMode.setBackgroundResource(R.drawable.btn_mode_normal);
	    		}
	    		else if(msg.what == LiveView.CONNECT_DVR)
	    		{
	    			aThread = new Thread(DvrLiveView.this);
				    aThread.start();
	    		}
	    		else if(msg.what == LiveView.PB_PROGRESS)
	    		{
	    			// Shows the loading dialog if none is up, otherwise only relabels the current
	    			// one.
	    			if(m_ProgressDialog == null)
	    				m_ProgressDialog = ProgressDialog.show(DvrLiveView.this, 
            								"Please wait...", "Loading playback info...", true);
	    			else
	    				m_ProgressDialog.setMessage("Loading playback info...");
	    		}
	    		else if(msg.what == LiveView.CHANGE_LIVE)
        		{
        			// Does the Done button's return to live without its toast or PTZ cancel, and
        			// does nothing when already live.
        			if(mView.isPBMode != 0)
        			{
       					mView.changeToLive();
       					
       					playbackInfoRealized = -1;
       					
    		        	btnDone.setBackgroundResource(R.drawable.cell_delete);
    		            playPanel.setVisibility(View.INVISIBLE); 
    		        	topPanel.setVisibility(View.VISIBLE);
    		            bottomPanel.setVisibility(View.VISIBLE);
    		            datePickerPanel.setVisibility(View.INVISIBLE);
    		            mView.isDatePickerVisible = false;
        			}
        		}
	    		else if(msg.what == LiveView.MSG_PROGRESS)
	    		{
	    			// Only relabels a dialog already showing; a missing bundle or "msg" entry is
	    			// ignored.
	    			if(m_ProgressDialog != null)
	    			{
	    				Bundle bundle = msg.getData();
	    				if(bundle != null)
	    				{
	    					String aMsg = bundle.getString("msg");
		    		    	if(aMsg != null)
		    		    		m_ProgressDialog.setMessage(aMsg);
	    				}
	    			}
	    		}
	    		else if(msg.what == LiveView.TOGGLE_PANEL)
	    		{
	    			// Panels stay as they are while the search panel is open.
	    			if(datePickerPanel.getVisibility() != View.VISIBLE)		// Not showing search panel now
	    			{
		    			if(isPanelVisible() == true)
		    				hidePanel();
		    			else 	
		    				showPanel();
	    			}
	    		}
	    		else if(msg.what == LiveView.HIDE_PANEL)
	    		{
	    			if(isPanelVisible() == true)
	    				hidePanel();
	    		}
	    		else if(msg.what == LiveView.QUIT_LIVE)
	    		{
	    			// Dismisses any dialog before finishing, shows the optional message, then
	    			// returns RESULT_CANCELED.
	    			if(m_ProgressDialog != null) 
	    			{
	    				m_ProgressDialog.dismiss();
	    				m_ProgressDialog = null;
	    			}
	    			Bundle bundle = msg.getData();
	    			if(bundle != null)
	    				showToast(bundle.getString("msg"));
	    			
	    			Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
			    	finish();  				
	    		}
	    		else if(msg.what == LiveView.HIDE_PROGRESS)
	    		{
	    			if(m_ProgressDialog != null) 
	    			{
	    				m_ProgressDialog.dismiss();
	    				m_ProgressDialog = null;
	    			}
	    		}
	    		else if(msg.what == LiveView.UPDATE_MEDIA)
	    		{
			    	// Asks the media scanner to scan the exported image so that it becomes visible.
			    	Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + msg.getData().getString("msg")));
			    	sendBroadcast(intent);
	    		}
	    		else if(msg.what == LiveView.SHOW_FREEZE)
	    		{
    				btnFreeze.setBackgroundResource(R.drawable.btn_freeze_normal);
	    		}
	    		else if(msg.what == LiveView.PB_INFO_REALIZED)
	    		{
    				// The dialog is dismissed and the picker shown before the status check; a
    				// non-zero status hides the picker again below.
    				if(m_ProgressDialog != null) 
	    			{
    					m_ProgressDialog.dismiss();
    					m_ProgressDialog = null;
	    			}
	    			mView.isDatePickerVisible = true;
	            	datePickerPanel.setVisibility(View.VISIBLE);
 	        	
	            	// A second dismiss one second later closes any progress dialog shown again in
	            	// the meantime, e.g. by PB_PROGRESS.
	            	handler.sendEmptyMessageDelayed(LiveView.HIDE_PROGRESS, 1000);	            	
	            	
    		        if(mView.playbackStatus == 0)	// Playback ready
    		        {
    		    		java.text.DateFormat dfDate = android.text.format.DateFormat.getLongDateFormat(DvrLiveView.this);
    		    		java.text.DateFormat dfTime = android.text.format.DateFormat.getTimeFormat(DvrLiveView.this);
    		    		
    		    		String string = "First Record Time: " + dfDate.format(mView.minPlaybackDate);
    		    		string += " " + dfTime.format(mView.minPlaybackDate);
	    	        	pbDataFrom.setText(string);
	    	        	
    		    		string = "Last Record Time: " + dfDate.format(mView.maxPlaybackDate);
    		    		string += " " + dfTime.format(mView.maxPlaybackDate);
	    	        	pbDataTo.setText(string);
	    	        	
	    	        	// The pickers start at the last recorded day and hour with minute 0.
	    	        	// Calendar months are 0-based like DatePicker's, so no adjustment is
	    	        	// needed.
	    	        	Calendar calendar = GregorianCalendar.getInstance();
	    	        	calendar.setTime(mView.maxPlaybackDate);
	    	        	aDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	    	        	aTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
	    	        	aTimePicker.setCurrentMinute(0);
	    	        	
            			// Set last, so OK, Cancel and isPlayable unlock only after the labels and
            			// pickers are filled.
            			playbackInfoRealized = 1;
    		        }		// End of playbackStatus == 0
    		        else
    		        {
        				// A non-zero status returns to live as CHANGE_LIVE does, then reports 1 as
        				// a busy DVR, 2 as terminated and any other value as unknown.
        				mView.changeToLive();
    					
    					playbackInfoRealized = -1;
    					
    		        	btnDone.setBackgroundResource(R.drawable.cell_delete);
    		            playPanel.setVisibility(View.INVISIBLE); 
    		        	topPanel.setVisibility(View.VISIBLE);
    		            bottomPanel.setVisibility(View.VISIBLE);
    		            datePickerPanel.setVisibility(View.INVISIBLE);
    		            mView.isDatePickerVisible = false;
    		            
    		        	if(mView.playbackStatus == 1)
    		        	{
    		        		showToast("Remote DVR is running another playback..");
		        		}
			        	else if(mView.playbackStatus == 2)
			        	{
			        		showToast("Remote DVR has terminated your playback...");
			        	}
			        	else
			        	{
			        		showToast("Unknown playback error...");
			        	}
	    	            
    		        }
	    		}		// End of msg.what == LiveView.PB_INFO_REALIZED (playback info update)
	    		else					// Message
	    		{
	    			// Any other code shows its bundle's "msg"; showToast ignores a null string.
	    			Bundle bundle = msg.getData();
	    			if(bundle != null)
	    				showToast(bundle.getString("msg"));
	    		}
	    	}
	    };

	    // The handler is built on the UI thread, so messages LiveView posts from other threads are
	    // handled there. It is handed over only after every view it touches has been looked up.
	    mView.gui_handler = handler;	    	    
	}	// End of onCreate
	
	// The options menu's one item shows the OSD and PTZ settings dialog.
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_live, menu);
		return true;
	}
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the live_mode item is handled; any other item returns false.
		if(item.getItemId() == R.id.live_mode)
		{
			settingDialog.show();
			return true;
		}
		return false;
	}

	/**
	 * Returns false while playback info is loading (with a toast), while the search panel is open,
	 * or while a progress dialog is showing. Only the first case explains itself to the user.
	 */
	boolean isPlayable()
	{
		boolean play = true;
		if(mView.isPBMode > 0 && playbackInfoRealized <= 0)
		{
			play = false;
			showToast("Playback info loading in progress...");
		}
		else if(datePickerPanel.getVisibility() == View.VISIBLE)		
		{
			play = false;
		}
		else if(m_ProgressDialog != null)
			play = false;
		
		return play;
	}
	
	/**
	 * A ptype outside the five codes matches no case and does nothing.
	 */
	void startPlayback(int ptype)
	{
		if(isPlayable() == true)
		{
			switch(ptype)
			{
			case LiveView.PB_BPLAY:	// rewind
				mView.OnRewind();
				showToast("Rewind playback..");
				break;
			case LiveView.PB_FBPLAY:	// fast rewind
				mView.OnFastRewind();
				showToast("Fast rewind playback..");
				break;
			case LiveView.PB_PAUSE:	// pause toggle
				mView.OnPause();
				// OnPause toggles; PB_PAUSE after the call means playback is now paused.
				if(mView.playType == LiveView.PB_PAUSE)
					showToast("Pause playback..");
				else
					showToast("Unpause playback..");
				break;
				
			case LiveView.PB_FPLAY:	// play
				mView.OnPlay();
				showToast("Forward playback..");
				break;
			case LiveView.PB_FFPLAY:	// fast forward
				mView.OnFastForward();
				showToast("Fast forward playback..");
				break;				
			}
		}
	}
	
	/**
	 * Null is ignored, since bundle lookups can return null.
	 */
	void showToast(String string)
	{
		if(string != null)
		{
			toast.setText(string);
			toast.show();
		}
	}
	 
	/**
	 * -1 means not loaded or in live mode; 1 means PB_INFO_REALIZED reported status 0.
	 */
	int playbackInfoRealized = -1;
	
	// Panel toggle
	boolean isPanelVisible()
	{
	    // Visibility is judged by the top panel alone.
	    return topPanel.getVisibility() == View.VISIBLE;
	}	
	/**
	 * Playback shows the play panel under the top panel; live mode shows the bottom panel.
	 */
	void showPanel()
	{
		topPanel.setVisibility(View.VISIBLE);
		if(mView.isPBMode > 0)
        {
			 playPanel.setVisibility(View.VISIBLE);
        }
        else
        {
        	bottomPanel.setVisibility(View.VISIBLE);
        }
	}	
	/**
	 * In playback the panels stay up while the search panel is open; live mode always hides both.
	 */
	void hidePanel()
	{
		if(mView.isPBMode > 0)
		{
			if(datePickerPanel.getVisibility() != View.VISIBLE)		// Not showing search panel now
			{
				topPanel.setVisibility(View.INVISIBLE);
				playPanel.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			topPanel.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * Required by the listener interface; only progress changes matter here.
     */
    @Override 
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }
    @Override 
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    /**
     * Runs for user drags and for setProgress calls alike, because fromUser is not checked. For
     * example, progress 75 gives 75*2-100 = 50.
     */
    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
    {
    	// Map 0..100 progress to -100..100
    	int val = progress * 2;
    	val -= 100;
    	
    	if(seekBar == seekBright)
    		mView.setBrightness(val);
    	if(seekBar == seekContrast)
    		mView.setContrast(val);
    }
    
}
