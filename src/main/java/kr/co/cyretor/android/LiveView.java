/*
 * Shows live or recorded video from a remote recorder on a SurfaceView: frames arrive on
 * XNetService callbacks, pass a channel and mode filter into a shared queue, and a separate draw
 * thread takes one frame per pass, decodes it with XDecoder into a per-channel bitmap and paints a
 * single channel or a 2x2, 3x3 or 4x4 grid with camera names and a clock. Setup is a chain of
 * callbacks in which each reply sends the next request: connection opened, login, model info,
 * camera names, PTZ info channel by channel, and then the live request. UI and gesture handlers
 * mostly write the req* fields, and the draw thread copies them into the sel* fields in
 * prepareDrawing and restarts the stream. Playback uses a request id so stale frames are dropped,
 * and flow control by asking for 100 frames or for none. Results reach the UI only as messages
 * posted to gui_handler.
 */
package kr.co.cyretor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The view is its own surface callback, draw-thread body, gesture listener and network delegate,
 * so all of these share the fields below without locking, apart from the synchronized Vector
 * queue.
 */
final class LiveView extends SurfaceView implements SurfaceHolder.Callback,
		Runnable, GestureDetector.OnGestureListener, XNetServiceDelegate {
	/**
	 * User Event Message
	 */
	public static final int SHOW_PROGRESS = 0;
	public static final int TOGGLE_PANEL = 1;
	public static final int HIDE_PANEL = 2;
	public static final int QUIT_LIVE = 3;	
	public static final int HIDE_PROGRESS = 4;
	public static final int UPDATE_MEDIA = 5;
	public static final int SHOW_FREEZE = 6;
	
	/**
	 * Codes 7 and 11 are PB_INFO_REALIZED and PB_PROGRESS, declared further down, and
	 * sendToastMessage uses code 100.
	 */
	public static final int MSG_PROGRESS= 8;
	public static final int CONNECT_DVR = 9;
	public static final int CHANGE_LIVE = 10;
	public static final int PTZ_MODE_OFF = 12;

	/**
	 * Playback types
	 */
	public static final int PB_PAUSE = 2;
	/**
	 * These values are passed as they are to requestStartPlayback. The two backward types, 256 and
	 * 512, are the only ones with bits inside 0xf00, which doDrawPlayback tests. PB_PAUSE is never
	 * sent, because requestPlayback leaves the paused state before it sends.
	 */
	public static final int PB_FPLAY = 16;
	public static final int PB_FFPLAY = 32;
	public static final int PB_BPLAY = 256;
	public static final int PB_FBPLAY = 512;
	
	Thread thread = null;
	boolean isRunning = false;
	Handler gui_handler = null;
	/**
	 * Shared decode target that XDecoder fills with ARGB ints and updateVideoFrame copies into a
	 * channel bitmap; prepareDrawing grows it to width*height.
	 */
	int[] pixel = null;
	/**
	 * Size of the pixel buffer, not of the screen; didReceiveModelInfo raises it to 1920x1080 for
	 * HD recorders.
	 */
	int width = 720;
	int height = 480;
	/**
	 * One bitmap per channel, indexed 0..15 and created lazily by checkImageChange; a null slot is
	 * drawn as a black cell.
	 */
	Bitmap image[] = null;
	int imageWidth[];
	int imageHeight[];
	/**
	 * Timestamp of the last drawn live frame; 0 means there is none yet, so the next frame is not
	 * delayed.
	 */
	int prevVsync = 0;
	/**
	 * req* values are written by UI and gesture code; prepareDrawing copies them into the matching
	 * sel* values on the draw thread, and any difference restarts the stream.
	 */
	int reqSplitMode = 0;
	int selSplitMode = 0;
	/**
	 * Bit i set means channel i is wanted; checkRequestChannels recomputes it, and
	 * didReceiveVideoFrame drops frames of channels whose bit is clear.
	 */
	int activeChanBits = 0xffff;
	int reqLeadingChannel = 0;
	int selLeadingChannel = 0;
	int reqChanBits;
	int isPBMode;

	int maxChannel = 16;
	/**
	 * -1 means a grid view; otherwise the index of the one channel shown full screen.
	 */
	int selChannel = -1;
	int reqChannel = -1;
	Rect srcRect = new Rect();
	Rect dstRect = new Rect();
	Rect tmpRect = new Rect();
	Date timeStamp = null;
	Date timeStampPlayback = null;
	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	SimpleDateFormat exportDateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
	Paint mTextPaintBig = null;
	Paint mTextPaintSmall = null;
	Paint mNullPaint = null;
	int showOSDFlag = 1;
	int isPTZMode = 0;

	XNetService netService = new XNetService(this);
	Hashtable<String, String> cameraNames = null;
	Hashtable<String, String> ptzNames = null;
	/**
	 * Hand-off between the network callback, which appends, and the draw thread, which removes
	 * from the head. surfaceDestroyed sets it to null.
	 */
	Vector<XVideoFrame> queue = new Vector<XVideoFrame>(150);
	/**
	 * Low and high marks for playback flow control in checkBufferEmpty.
	 */
	public static int MAX_BUFFER_COUNT = 100;
	public static int MIN_BUFFER_COUNT = 25;
	int dvrModelId = 0;
	int isHDVideo = 0;
	int loginOk = 0;
	boolean isDatePickerVisible = false;
	int videoFormat = 0;

	Date maxPlaybackDate = null;
	Date minPlaybackDate = null;
	int playbackStatus = -1;

	int playType = PB_PAUSE;
	int prevPlayType = PB_PAUSE;
	int playSpeed = 0;
	private AudioTrack at = null;
	/**
	 * Time in ms of the last capture, used to allow at most one capture per second.
	 */
	long jpegSavedTime = 0;



	// stop live or playback stream
	public void stopStreaming() {
		if (isPBMode > 0) {
			stopPlayback();
		} else {
			stopLive();
		}
	}

	/**
	 * At most one capture per second. Only the selected channel is written, so split view writes
	 * no file but still sends UPDATE_MEDIA, then without the path of a written file. Returns true
	 * only when a file with that name already exists.
	 */
	boolean captureBitmapImage(String dvrName) {

		long currTime = System.currentTimeMillis();
		// Example: a capture at 10.000 s followed by a call at 10.800 s returns false with nothing
		// written; a call at 11.001 s goes on.
		if ((jpegSavedTime != 0)&&(currTime - jpegSavedTime) <= 1000) return false;
		jpegSavedTime = currTime;

		// Both the channel folder and its .thumbnails subfolder are created when missing; this
		// method writes nothing into .thumbnails.
		File storePath = new File("/sdcard/Dvr/" + dvrName + "/");
		if (!storePath.exists()) {
			storePath.mkdirs();
		}
		storePath = new File("/sdcard/Dvr/" + dvrName + "/.thumbnails");
		if (!storePath.exists()) {
			storePath.mkdirs();
		}

		try {
			// The picture is named by the time of the last frame drawn: in playback the playback
			// time, or the live time while no playback frame has come yet.
			String filename = exportDateFormatter.format(isPBMode > 0 && timeStampPlayback != null
					? timeStampPlayback : timeStamp);
			String image_path = null;
			for (int i = 0; i < maxChannel; i++) {
				if (image[i] == null) {
					continue;
				}
				if (i == selChannel) {
					// The file name ends with the 1-based channel number, so index 2 gives
					// ScreenShot_<yyyyMMdd_HHmmss>_3.jpg.
					image_path = "/sdcard/Dvr/" + dvrName + "/ScreenShot_" + filename + "_" + (i + 1) + ".jpg";
					File imageFile = new File(image_path);
					if (imageFile.exists()) {
						return true;
					}
					imageFile.createNewFile();
					FileOutputStream imageout = new FileOutputStream(imageFile);
					image[i].compress(Bitmap.CompressFormat.JPEG, 100, imageout);
					imageout.close();
				}
			}
			// image_path is still null here when no channel matched, and sendMessage then posts an
			// empty UPDATE_MEDIA.
			this.sendMessage(UPDATE_MEDIA, image_path);
		} catch (IOException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Keeps image[chanId] matching the decoded size: the 16 slots are allocated on first use, and
	 * a bitmap is created, or replaced when the width or height of that channel changes, e.g. from
	 * 720x480 to 1920x1080.
	 */
	private void checkImageChange(int chanId, int width, int height) {
		if (image == null) {
			image = new Bitmap[16];
			imageWidth = new int[16];
			imageHeight = new int[16];
			int i;
			for (i = 0; i < 16; i++) {
				image[i] = null;
				imageWidth[i] = imageHeight[i] = 0;
			}
		}
		if (image[chanId] == null) {
			imageWidth[chanId] = width;
			imageHeight[chanId] = height;
			srcRect.top = 0;
			srcRect.left = 0;
			srcRect.right = width;
			srcRect.bottom = height;
			image[chanId] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		if (imageWidth[chanId] != width || imageHeight[chanId] != height) {
			imageWidth[chanId] = width;
			imageHeight[chanId] = height;
			image[chanId] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

	}

	/**
	 * Draw loop of the thread started in surfaceCreated. Each pass locks the canvas, draws one
	 * step, sleeps for the delay doDraw returns, runs buffer checks, and only then posts the
	 * canvas in finally, so the frame appears after the sleep. Posting in finally keeps the
	 * surface unlocked even when drawing throws.
	 */
	public void run() {
		Canvas c;
		long msec;
		requestLiveTime = lastUpdateTime = System.currentTimeMillis();

		while (isRunning) {
			c = null;
			SurfaceHolder holder = getHolder();
			try {
				c = holder.lockCanvas(null);

				synchronized (holder) {
					msec = doDraw(c);
				}
				// The queue-based sleeps apply only to a negative delay; a delay of 0 from doDraw
				// means no pause at all.
				if (msec >= 0) {
					Thread.sleep(msec);
				} else if (queue == null) {
					Thread.sleep(200);
				} else if (queue.isEmpty()) {
					Thread.sleep(33);
				} else {
					Thread.sleep(10);
				}
				checkBufferEmpty();
			} catch (Exception ex) {
				System.out.println("exception in run :" + ex);
				ex.printStackTrace();
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}

			// Keep-alive every 5 s; on the first pass aliveUpdateTime is 0, so it only starts the
			// timer.
			if (System.currentTimeMillis() - aliveUpdateTime > 5000) {
				if (aliveUpdateTime != 0) {
					sendAlive();
				}
				aliveUpdateTime = System.currentTimeMillis();
			}

			if (System.currentTimeMillis() - lastUpdateTime > 5000) {
				lastUpdateTime = System.currentTimeMillis();
			}

			// updateVideoFrame sets this on every decoded frame, so HIDE_PROGRESS goes out after
			// each pass that updated a bitmap. Clearing it first keeps it from being sent again on
			// passes that decode nothing.
			if (dismissProgressDialog == 1) {
				dismissProgressDialog = 0;
				sendEmptyMessage(HIDE_PROGRESS);
			}
		}
	}

	/**
	 * Creates two white fill paints once, at 12 and 20 density-independent units; at density 2.0
	 * that gives 24 px and 40 px text.
	 */
	private void allocOSDFont() {
		if (mTextPaintSmall == null) {
			mTextPaintSmall = new Paint();
			mTextPaintSmall.setAntiAlias(true);
			mTextPaintSmall.setARGB(255, 255, 255, 255);
			mTextPaintSmall.setStyle(Paint.Style.FILL);
			mTextPaintSmall.setColor(Color.argb(255, 255, 255, 255));
			float scale = getResources().getDisplayMetrics().density;
			mTextPaintSmall.setTextSize(12 * scale);
		}
		if (mTextPaintBig == null) {
			mTextPaintBig = new Paint();
			mTextPaintBig.setAntiAlias(true);
			mTextPaintBig.setARGB(255, 255, 255, 255);
			mTextPaintBig.setStyle(Paint.Style.FILL);
			mTextPaintBig.setColor(Color.argb(255, 255, 255, 255));
			float scale = getResources().getDisplayMetrics().density;
			mTextPaintBig.setTextSize(20 * scale);
		}
	}

	/**
	 * Draws the camera name looked up by the channel number as a decimal string, with the PTZ
	 * model in brackets unless it is "NONE". Large text gets a second, black stroke pass as an
	 * outline, so style and color are set again on every call because the paints are shared and
	 * left in stroke/black state.
	 */
	private void drawOSD(Canvas canvas, int xPos, int yPos, int chanId, int isSmall) {
		if (showOSDFlag <= 0) {
			return;
		}
		allocOSDFont();
		Paint mTextPaint;
		if (isSmall == 1) {
			mTextPaint = mTextPaintSmall;
		} else {
			mTextPaint = mTextPaintBig;
		}

		if (cameraNames != null) {
			String cameraName = cameraNames.get("" + chanId);

			if (cameraName != null) {

				if (this.ptzNames != null) {
					String ptzInfo = ptzNames.get("" + chanId);
					if (ptzInfo != null && !ptzInfo.equalsIgnoreCase("NONE"))
						cameraName = cameraName + " [" + ptzInfo + "]";
				}

				mTextPaint.setStyle(Paint.Style.FILL);
				mTextPaint.setColor(Color.argb(255, 255, 255, 255));
				canvas.drawText(cameraName, xPos, yPos, mTextPaint);
				if (isSmall == 0) {
					mTextPaint.setStyle(Paint.Style.STROKE);
					mTextPaint.setStrokeWidth(1);
					mTextPaint.setColor(Color.argb(255, 0, 0, 0));
					canvas.drawText(cameraName, xPos, yPos, mTextPaint);
				}
			}// if
		}// if
	}
	
	/**
	 * Fills whatever tmpRect the caller has just set; the paint is created once.
	 */
	private void drawBlack(Canvas canvas) {
		if(mNullPaint == null){
			mNullPaint = new Paint();
			mNullPaint.setARGB(255,0,0,0);
			mNullPaint.setStyle(Paint.Style.STROKE);
			mNullPaint.setStyle(Paint.Style.FILL);		
		}				
		canvas.drawRect(tmpRect, mNullPaint);
	}

	/**
	 * In a grid, cells are taken from selLeadingChannel and wrap past 15 to 0. For example, 2x2
	 * with leading channel 14 shows 14, 15, 0, 1. With an 800x600 area, each cell is 400x300, and
	 * cell j=3 has its left edge at 400 and its top at 300. The row index j/rows equals j/cols
	 * because every grid is square.
	 */
	private void drawFrames(Canvas canvas) {
		int i, j, startIdx, endIdx, cols, rows;
		if (selChannel < 0) {
			if (selSplitMode == 1) {
				startIdx = selLeadingChannel;
				endIdx = startIdx + 4;
				cols = 2;
				rows = 2;
			} else if (selSplitMode == 2) {
				startIdx = selLeadingChannel;
				endIdx = startIdx + 9;
				cols = 3;
				rows = 3;
			} else {
				startIdx = 0;
				endIdx = 16;
				cols = 4;
				rows = 4;
			}
			for (i = startIdx, j = 0; j < endIdx - startIdx; i++, j++) {
				if (i >= 16) {
					i = 0;
				}
				tmpRect.left = (dstRect.width() / cols) * (j % cols);
				tmpRect.right = tmpRect.left + (dstRect.width() / cols);
				tmpRect.top = (dstRect.height() / rows) * (j / rows);
				tmpRect.bottom = tmpRect.top
						+ (dstRect.height() / rows);

				if (image == null||image[i] == null) {							
					drawBlack(canvas);
				} else {
					srcRect.top = 0;
					srcRect.left = 0;
					srcRect.right = imageWidth[i];
					srcRect.bottom = imageHeight[i];
					canvas.drawBitmap(image[i], srcRect, tmpRect, null);
					// The name baseline sits 14 px below the top of the cell.
					drawOSD(canvas, tmpRect.left, tmpRect.top + 14, i, 1);
				}
			}
		} else {
			if (image == null||image[selChannel] == null) {
				tmpRect.left = 0;
				tmpRect.right = dstRect.width();
				tmpRect.top = 0;
				tmpRect.bottom = dstRect.height();
				drawBlack(canvas);
			}else {
				int xPos = 20;
				int yPos = 40;
				srcRect.top = 0;
				srcRect.left = 0;
				srcRect.right = imageWidth[selChannel];
				srcRect.bottom = imageHeight[selChannel];
				canvas.drawBitmap(image[selChannel], srcRect, dstRect, null);
				drawOSD(canvas, xPos, yPos, selChannel, 0);
			}
		}
	}

	/**
	 * Centres the formatted time 20 px above the bottom: with a width of 800 and text 200 px wide,
	 * it starts at x=300. Playback shows the time of the last mark frame, live the newest frame
	 * time.
	 */
	private void drawDisplayTime(Canvas canvas) {
		if (showOSDFlag <= 0) {
			return;
		}
		allocOSDFont();
		Paint mTextPaint;
		Date showTime;
		mTextPaint = mTextPaintBig;
		
		if (isPBMode > 0) {
			showTime = timeStampPlayback;
		} else {
			showTime = timeStamp;
		}
		
		if(showTime != null){
			String str = dateFormatter.format(showTime);
			int textWidth = (int) mTextPaint.measureText(str);
			mTextPaint.setStyle(Paint.Style.FILL);
			mTextPaint.setColor(Color.argb(255, 255, 255, 255));				
			canvas.drawText(str, (dstRect.width() - textWidth) / 2, dstRect.height() - 20, mTextPaint);
			mTextPaint.setStyle(Paint.Style.STROKE);
			mTextPaint.setStrokeWidth(1);
			mTextPaint.setColor(Color.argb(255, 0, 0, 0));
			canvas.drawText(str, (dstRect.width() - textWidth) / 2, dstRect.height() - 20, mTextPaint);
		}
	}

	/***********************************************************************************************************************
	 * Live/Playback routine 
	 **********************************************************************************************************************/
	long lastUpdateTime = 0;
	long aliveUpdateTime = 0;
	long requestLiveTime = 0;
	int isFlushing = 0;
	int freezeFlag = 0;
	int requestBufferCount = 0;
	int dismissProgressDialog = 0;
	int isPlaybackSupported = 0;

	/**
	 * Restarts live video for the current view. With flush=1 the running stream is stopped and
	 * isFlushing makes prepareDrawing drop queued frames. Every grid asks for 1 fps. A single
	 * channel asks for 7 fps for HD or H.264 and 15 otherwise; for models 22 and 23 a single
	 * channel follows the same rule. Mode is always 0, and the stream type is 3 for HD and 1
	 * otherwise.
	 */
	void requestLiveEx(int flush) {
		if (netService == null) {
			return;
		}
		if (flush == 1) {
			stopLive();
			isFlushing++;
		}
		int mode, fps;
		mode = 0;
		if (dvrModelId == 22 || dvrModelId == 23) {
			if (selChannel < 0) {
				fps = 1;
			} else if (isHDVideo == 1) {
				fps = 7;
			} else {
				if (isH264Model == 1)
					fps = 7;
				else
					fps = 15;
			}
		} else {
			if (selChannel >= 0) {
				if (isHDVideo == 1)
					fps = 7;
				else if (isH264Model == 1)
					fps = 7;
				else
					fps = 15;
			} else {
				if (selSplitMode == 1)
					fps = 1;
				else if (selSplitMode == 2)
					fps = 1;
				else
					fps = 1;
			}
		}
		// Must run before startLive so that activeChanBits matches the selected view.
		checkRequestChannels();
		reqMode = mode;
		startLive(mode, isHDVideo == 1 ? 3 : 1, activeChanBits,
				fps);
		// Clears a freeze so that doDrawLive consumes the queue again.
		freezeFlag = 0;
	}

	int reqMode;

	private void startLive(int mode, int type, int chanBits, int fps) {
		try {
			netService.requestStartLive(mode, type, chanBits, fps);
		} catch (Exception ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}
	}

	private void stopLive() {
		try {
			// The 0xffff mask covers all 16 channels.
			netService.requestStopLive(0xffff);
		} catch (Exception ex) {
			System.out.println("STOP LIVE:" + ex);
			ex.printStackTrace();
		}
	}

	int reqPlaybackId = 0;
	int reqPlaybackChanged = 0;

	void requestLive() {
		requestLiveEx(1);
	}

	void startStreaming() {
		if (isPBMode > 0)
			requestPlayback();
		else
			requestLive();
	}

	/**
	 * If the request cannot be sent, PB_INFO_REALIZED is still posted, so the handler gets it in
	 * both cases.
	 */
	public void requestPlaybackInfo() {
		try {
			netService.requestPlaybackInfo();
		} catch (Exception ex) {
			System.out.println("PB INFO:" + ex);
			ex.printStackTrace();
			sendEmptyMessage(PB_INFO_REALIZED);
		}
	}

	Date reqPlayTime = null;

	/**
	 * The start time is reqPlayTime when set, which is then consumed, else the last playback time,
	 * else the oldest recorded date; with none of these a toast is shown instead. Date and time go
	 * out as decimal ints, so "093015" becomes 93015. The request asks at once for
	 * MAX_BUFFER_COUNT frames.
	 */
	void requestPlayback() {
		try {
			Date startTime;
			if (reqPlayTime == null) {
				startTime = timeStampPlayback;
			} else {
				startTime = reqPlayTime;
			}
			reqPlayTime = null;

			if (startTime == null) {
				startTime = minPlaybackDate;
			}

			if (startTime != null) {
				SimpleDateFormat simpleDateformat = new SimpleDateFormat(
						"yyyyMMdd");
				String strDate = simpleDateformat.format(startTime);
				simpleDateformat = new SimpleDateFormat("HHmmss");
				String strTime = simpleDateformat.format(startTime);

				checkRequestChannels();
				// The id stays within 0..126. Bumping reqPlaybackChanged makes prepareDrawing
				// drop older requests' frames and clear the pacing state before new frames are drawn.
				reqPlaybackId++;
				if (reqPlaybackId >= 127)
					reqPlaybackId = 0;
				if (playType == PB_PAUSE)
					restorePlayback();
				reqPlaybackChanged++;
				netService.requestStartPlayback(reqPlaybackId,
						2,
						Integer.parseInt(strDate, 10),
						Integer.parseInt(strTime, 10), activeChanBits,
						playType, playSpeed);
				requestBufferCount = MAX_BUFFER_COUNT;
				requestPlaybackData();
			} else {
				this.sendToastMessage("Playback start error, try another date/time...");
			}
		} catch (Exception ex) {
			System.out.println("REQ PB:" + ex);
			ex.printStackTrace();
		}
	}

	private void requestPlaybackData() {
		try {
			netService.requestPlaybackData(requestBufferCount);
		} catch (Exception ex) {
			System.out.println("REQ PB DATA:" + ex);
			ex.printStackTrace();
		}
	}

	private void stopPlayback() {
		try {
			netService.requestStopPlayback();
		} catch (Exception ex) {
			System.out.println("STOP PB:" + ex);
			ex.printStackTrace();
		}
	}


	/**
	 * In playback, a hysteresis: when nothing is requested and fewer than 25 frames are queued,
	 * 100 more are asked for; once 100 are requested and 100 or more are queued, a request for 0
	 * is sent. In live mode the block only acts while reqMode is 1, re-requesting live after 3 s
	 * with an empty queue and no freeze.
	 */
	private void checkBufferEmpty() {
		if (isPBMode > 0) {
			if (requestBufferCount == 0 && queue.size() < MIN_BUFFER_COUNT) {
				requestBufferCount = MAX_BUFFER_COUNT;
				requestPlaybackData();
			}
			if (requestBufferCount == MAX_BUFFER_COUNT
					&& queue.size() >= MAX_BUFFER_COUNT) {
				requestBufferCount = 0;
				requestPlaybackData();
			}
		} else {
			if (reqMode == 1) {
				if ((freezeFlag != 1)&&(queue != null && queue.isEmpty())) {
					if (System.currentTimeMillis() - requestLiveTime >= 3000) {
						requestLiveTime = System.currentTimeMillis();
						requestLiveEx(0);
					}
				} else {
					requestLiveTime = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * Keep-alives are sent only after didReceiveSvcLevel has counted a login.
	 */
	private void sendAlive() {
		if (loginOk != 0) {
			try {
				netService.sendAlive();
			} catch (Exception ex) {
				System.out.println("ALIVE:" + ex);
				ex.printStackTrace();
			}
		}
	}

	/***********************************************************************************************************************
	 * Network routine 
	 **********************************************************************************************************************/
	// start decode time
	private long start_dec_time = 0;
	// acceleration of decoded time 누적 가속되는 디코딩 시간
	private long accDecTime = 0;
	/**
	 * markFlag holds the int read from the last 4-byte mark frame in playback and is reset to 0 by
	 * each arriving or drawn frame; receivedMarkTime is when that happened, and the two drive the
	 * end-of-stream toast.
	 */
	private long receivedMarkTime = 0;
	private int markFlag = 0;

	/**
	 * First step of the setup chain. Counting the open in isConnected stops connect() from opening
	 * a second connection.
	 */
	@Override
    public void hasConnectionOpened(XNetService svc) {
		this.isConnected ++;
		try {
			this.sendMessage(MSG_PROGRESS, "Login on DVR...");
			netService.requestLogin(dvrHost.getId(), dvrHost.getPass());
		} catch (Exception ex) {
			System.out.println("OPEN:" + ex);
			ex.printStackTrace();
		}
    }
	
	@Override
    public void hasConnectionClosed(XNetService svc, String localizedMessage) {
    	// Clearing loginOk stops keep-alives; both branches end the live screen with QUIT_LIVE.
    	loginOk = 0;
		if (localizedMessage != null) {
        	sendToastMessage("Connection Lost:" + localizedMessage);
        	sendEmptyMessage(QUIT_LIVE);
		} else {
			sendToastMessage("Connection Lost: Unknown Error...");
			sendEmptyMessage(QUIT_LIVE);
		}
    }
	
	@Override
    public void didReceivePacket(XNetService svc, int size) {
    }
	
	/**
	 * The login was accepted; the channel masks passed in are ignored, and the chain goes on to
	 * model info.
	 */
	@Override
    public void didReceiveSvcLevel(XNetService svc, int liveChanBits, int ptzChanBits) {
    	loginOk++;
		try {
			this.sendMessage(MSG_PROGRESS, "Loading DVR model info...");
			netService.requestModelInfo();
		} catch (Exception ex) {
			System.out.println("SVC LEVEL:" + ex);
			ex.printStackTrace();
		}
    }
	
	@Override
    public void didReceiveAvailChannel(XNetService svc, int availChanBits) {    	
    }
	
	@Override
    public void didReceiveCameraInfo(XNetService svc, Hashtable<String, String> names) {
    	// Names are keyed by channel number as a string, as drawOSD reads them; the PTZ queries
    	// start at channel 0.
    	cameraNames = names;
		try {
			this.sendMessage(MSG_PROGRESS, "Loading PTZ camera info...");
			netService.requestPtzInfo(0);
		} catch (Exception ex) {
			System.out.println("CAM INFO:" + ex);
			ex.printStackTrace();
		}
    }
	
	/**
	 * Each reply asks for the next channel until a reply for a channel equal to or above
	 * maxChannel arrives, which starts live video. With maxChannel 4, channels 0 to 4 are queried
	 * and the reply for 4 calls requestLive.
	 */
	@Override
    public void didReceivePtzInfo(XNetService svc, int chanId, String ptzModel) {
		if (ptzNames == null) {
			ptzNames = new Hashtable<String, String>(16);
		}
		ptzNames.put("" + chanId, ptzModel);
		if (chanId < maxChannel) {
			try {
				netService.requestPtzInfo(chanId + 1);
			} catch (Exception ex) {
				System.out.println("PTZ INFO:" + ex);
				ex.printStackTrace();
			}
		} else {
			this.sendMessage(MSG_PROGRESS, "Loading video...");
			requestLive();
		}    	
    }
	
	@Override
    public void didReceiveModelInfo(XNetService svc, int modelId, int maxChannel, int vFormat, int dwFeature) {
		dvrModelId = modelId;
		this.maxChannel = maxChannel;
		// Feature bit 0x1000 marks playback support and 0x40 marks HD video.
		if ((dwFeature & 0x1000) != 0) {
			isPlaybackSupported = 1;
		} else {
			isPlaybackSupported = 0;
		}
		if ((dwFeature & 0x40) != 0) {
			isHDVideo = 1;
			// HD frames are larger than 720x480, so the pixel buffer grows to hold 1920x1080.
			width = 1920;
			height = 1080;
		} else {
			isHDVideo = 0;
		}
		this.videoFormat = vFormat;
		// Models whose bits 4..7 are not 0xA0 stop the setup and close the screen.
		if((dvrModelId & 0x00F0) != 0xA0){
			this.sendMessage(MSG_PROGRESS, "Not supported DVR, Aborting progress...");
			this.sendToastMessage("Not supported DVR...");
			this.sendEmptyMessage(QUIT_LIVE);			
		}
		else {

			// Runs once per view: it marks the decoder as H.264 and sets playback speed 1.
			if(this.isDecInited == 0){
				this.isDecInited ++;
				this.isH264Model = 1;
				playSpeed = 1;
			}
			// Request camera name
			try {
				this.sendMessage(MSG_PROGRESS, "Loading camera info...");
				netService.requestCameraInfo();
			} catch (Exception ex) {
				System.out.println("MODEL INFO:" + ex);
				ex.printStackTrace();
			}
		}
    }
	
	
	/**
	 * Runs on the network thread and only filters and queues. Frames of 4 bytes or fewer skip the
	 * channel checks. Example: with selChannel 3, a 1000-byte frame from channel 5 is dropped.
	 * Live mode drops playback frames; playback drops live frames and frames from any request id
	 * other than the current one.
	 */
	@Override
    public void didReceiveVideoFrame(XNetService svc, XVideoFrame vFrame) {
		receivedMarkTime = System.currentTimeMillis();
    	markFlag = 0;
    	
    	if (vFrame.size > 4 &&
	        ((selChannel >= 0 && vFrame.chanId != selChannel) ||
	        (activeChanBits & (1 << vFrame.chanId)) == 0)) {
	        return;
    	}
    	
    	// 0x8000 marks a playback frame
    	if (isPBMode <= 0) {
			if((vFrame.types & 0x8000) != 0) {
				return;
			}
		} else {
			if((vFrame.types & 0x8000) == 0 ||
				vFrame.reqId != reqPlaybackId) {
				return;
			}
		}    	
		queue.add(vFrame);
    }
	
	@Override
    public void didDetectOldIDEModel(XNetService svc) {
		System.out.println("OLD IDE MODEL------------");
    }
	
	@Override
    public void didReceivePlaybackInfo(XNetService svc, Date minDate, Date maxDate, int status) {
		// A status of 2 or more means the recorder refused playback, so the view returns to live.
		if (status >= 2) {
			this.sendToastMessage("Remote DVR has terminated your playback, Please try later..");
			sendEmptyMessage(CHANGE_LIVE);
		} else {
			maxPlaybackDate = maxDate;
			minPlaybackDate = minDate;
			playbackStatus = status;
			sendEmptyMessage(PB_INFO_REALIZED);
		}
    }
	
	/**
	 * The previous type is kept so that resuming from pause can return to it.
	 */
	private void setPlayback(int ptype, int speed) {
		prevPlayType = playType;
		playType = ptype;
		playSpeed = speed;
	}
	
	
	/**
	 * H.264 recorders get speed 0, others speed 1; the stream is re-requested with the new type.
	 */
	public void OnPlay() {
		setPlayback(PB_FPLAY, isH264Model != 0 ? 0 : 1);
		startStreaming();
	}

	public void OnRewind() {
		setPlayback(PB_BPLAY, isH264Model != 0 ? 0 : 1);
		startStreaming();
	}

	/**
	 * Toggles pause without any network request: paused, doDrawPlayback stops taking frames, so
	 * they stay queued and resume where they left off.
	 */
	public void OnPause() {
		if (playType == PB_PAUSE) {
			restorePlayback();
		} else {
			setPlayback(PB_PAUSE, this.playSpeed);
		}
	}

	public void OnFastForward() {
		setPlayback(PB_FFPLAY, 32);
		startStreaming();
	}

	public void OnFastRewind() {
		setPlayback(PB_FBPLAY, 32);
		startStreaming();
	}

	/**
	 * Leaves pause for the type used before it, or forward play when that was also a pause; the
	 * stream is re-requested only when restart is above 0.
	 */
	public void restorePlaybackEx(int restart) {
		if (playType == PB_PAUSE) {
			if (prevPlayType == PB_PAUSE) {
				setPlayback(PB_FPLAY, isH264Model != 0 ? 0 : 1);
			} else {
				setPlayback(prevPlayType, this.playSpeed);
			}
			if (restart > 0) {
				startStreaming();
			}
		}
	}

	public void restorePlayback() {
		restorePlaybackEx(0);
	}

	public void pausePlayback() {
		if (playType != PB_PAUSE) {// 아닌경우
			setPlayback(PB_PAUSE, this.playSpeed);
		}
	}

	/**
	 * Only stops live; no playback request is sent here.
	 */
	public void changeToPlayback() {
		if (isPBMode <= 0) {
			isPBMode = 1;
			stopLive();
		}
	}

	public void changeToLive() {
		if (isPBMode != 0) {
			isPBMode = 0;
			stopPlayback();
			requestLive();
		}
	}

	/**
	 * Only the stream is stopped. prepareDrawing restarts it once it picks up the new split, so
	 * the split already asked for changes nothing.
	 */
	public void setPlaySplit(int value) {
		if (value == reqSplitMode)
			return;
		reqSplitMode = value;
		stopStreaming();
		// Makes prepareDrawing drop frames queued for the old layout.
		isFlushing++;
	}

	/**
	 * Opens an 8 kHz mono 8-bit PCM streaming track using the smallest buffer the platform allows.
	 */
	private void openAudioTrack() {
		int intSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_8BIT);
		at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_8BIT, intSize,
				AudioTrack.MODE_STREAM);
		if (at == null) {
			System.out.println("TCAudio audio track is not initialised");
			Log.d("TCAudio", "audio track is not initialised ");
		}
	}

	/**
	 * Nulling the track makes a second close a no-op.
	 */
	private void closeAudioTrack() {
		if (at != null) {
			at.stop();
			at.release();
			at = null;
		}
	}

	/***********************************************************************************************************************
	 * Decoder routine 
	 **********************************************************************************************************************/
	int isDecInited = 0;
	int isH264Model = 1;
	public static final int PB_INFO_REALIZED = 7;
	public static final int PB_PROGRESS= 11;
	
	/**
	 * Runs at the start of every draw pass on the draw thread. A flush or new playback request
	 * empties the queue from the tail so that removals do not shift indices still to be visited,
	 * and resets playback pacing. A pending view change is then applied: the sel* fields are set
	 * before startStreaming, so checkRequestChannels builds the channel mask for the new view.
	 */
	private void prepareDrawing(){
		if (pixel == null || pixel.length < width * height) {
			pixel = new int[width * height];
		}
		if ((isFlushing > 0)||(reqPlaybackChanged != 0)) {
			// Frames of the current playback request may already be queued, and stay.
			for (int i = queue.size() - 1; i >= 0; i--)
				if (isFlushing > 0 || queue.get(i).reqId != reqPlaybackId)
					queue.remove(i);
			isFlushing = 0;
			reqPlaybackChanged = 0;
			accDecTime = 0;
			start_dec_time = 0;
		}
		if (selChannel != reqChannel || selLeadingChannel != reqLeadingChannel
				|| selSplitMode != reqSplitMode) {
			selSplitMode = reqSplitMode;
			selLeadingChannel = reqLeadingChannel;
			selChannel = reqChannel;
			closeAudioTrack();
			openAudioTrack();
			startStreaming();
			prevVsync = 0;
			accDecTime = 0;
			start_dec_time = 0;
			lastUpdateTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Returns the decoded size packed as width*1000+height, or 0 when nothing was decoded. In a
	 * single view, frames of other channels are skipped and also return 0.
	 */
	private int decodeFrame(XVideoFrame vFrame){
		int resol = 0;
		if (selChannel < 0) {// split view
			if (isH264Model == 1) {
				resol = XDecoder.decode_h264(vFrame.chanId,vFrame.data.toByteArray(), vFrame.size, pixel, 1);
			} else {
				resol = XDecoder.decode(vFrame.chanId, vFrame.data.toByteArray(), vFrame.size, pixel, 1);
			}
		} else {
			if (selChannel == vFrame.chanId) {
				if (isH264Model == 1) {
					resol = XDecoder.decode_h264(vFrame.chanId,vFrame.data.toByteArray(), vFrame.size, pixel, 0);
				} else {
					resol = XDecoder.decode(vFrame.chanId,vFrame.data.toByteArray(), vFrame.size, pixel, 0);
				}
			}
		}
		return resol;
	}
	
	/**
	 * Example: resol 720480 gives 720x480. The pixel buffer is read with a row stride equal to the
	 * image width.
	 */
	private void updateVideoFrame(Canvas canvas, int chanId,int resol){
		int width = resol / 1000;//영상의 가로 크기
		int height = resol % 1000;//영상의 세로 크기
		dismissProgressDialog = 1;
		checkImageChange(chanId, width, height);
		image[chanId].setPixels(pixel, 0, imageWidth[chanId], 0, 0,
								imageWidth[chanId], imageHeight[chanId]);
	}
	
	/**
	 * Takes at most one live frame per pass. With an empty queue or a freeze it redraws the last
	 * bitmaps; a freeze waits 200 ms. Otherwise the frame is decoded and the delay before the next
	 * one comes from the gap between frame timestamps, minus the time spent drawing.
	 */
	private long doDrawLive(Canvas canvas) {
		int resol;
		int vsyncDiff = 33;
		int  bufferCount;
		long msec;
		long start = System.currentTimeMillis();//락 걸린 시작시간
		XVideoFrame vFrame;

		receivedMarkTime = System.currentTimeMillis();
		markFlag = 0;
		
		prepareDrawing();

		if (queue.isEmpty() || freezeFlag != 0) {
			drawFrames(canvas);
			drawDisplayTime(canvas);
			accDecTime = 0;
			if (freezeFlag == 1) {
				msec = 200;
				prevVsync = 0;
				return msec;
			}
			start = System.currentTimeMillis() - start;
			if (start > vsyncDiff) {
				msec = 1;
			} else {
				msec = vsyncDiff - start;
			}
			// Grids ignore pacing: 1 ms for H.264, 10 ms otherwise. A single view caps a computed
			// delay above 1000 ms to 100 ms.
			if (selChannel < 0) {
				if (isH264Model != 0) {
					msec = 1;
				} else {
					msec = 10;
				}
			} else if (msec > 1000) {
				msec = 100;
			}
			return msec;
		}

		vFrame = queue.remove(0);
		if (vFrame == null) {
			drawFrames(canvas);
			drawDisplayTime(canvas);
			return 0;
		}

		// A playback frame in live mode is discarded after a redraw.
		if ((vFrame.types & 0x8000) != 0) {
			drawFrames(canvas);
			drawDisplayTime(canvas);
			return 1;
		}

		// keep the latest timestamp
		Date firstTime = vFrame.getTimeStamp();

		// The shown time only moves forward, so a late, older frame does not turn the clock back.
		if (timeStamp == null) {
			timeStamp = firstTime;
		} else {
			if (timeStamp.before(firstTime)) {
				timeStamp = firstTime;
			}
		}
		
		//decode
		resol = decodeFrame(vFrame);
		
		// Frees the frame buffer as soon as it is decoded.
		vFrame.data.reset();
		vFrame.data = null;
		bufferCount = queue.size();
		if (resol > 0) {
			updateVideoFrame(canvas, vFrame.chanId,resol);
		}
		drawFrames(canvas);
		drawDisplayTime(canvas);
		// A frame that failed to decode waits 10 ms and leaves prevVsync unchanged.
		if (resol == 0) {
			return 10;
		} else if (prevVsync == 0) {
			vsyncDiff = 0;
		} else {
			// For H.264 the raw timestamp gap is used. Otherwise the gap wraps at 32767 (previous
			// 32760, now 5, gives 12) and is scaled by 1000/(queue size rounded down to tens +
			// 60). A gap of 2 with 25 queued gives 2000/80 = 25 ms, and with 40 queued 2000/100 =
			// 20 ms, so a longer queue drains faster.
			if (isH264Model == 1) {
				vsyncDiff = vFrame.timestamp - prevVsync;
			} else {
				if (prevVsync > vFrame.timestamp) {
					vsyncDiff = 32767 - prevVsync + vFrame.timestamp;
				} else {
					vsyncDiff = vFrame.timestamp - prevVsync;
				}
				vsyncDiff = vsyncDiff
						* 1000
						/ (bufferCount / 10 * 10 + 60);
			}
		}
		prevVsync = vFrame.timestamp;
		accDecTime = 0;
		
		
		start = System.currentTimeMillis() - start;//락걸린 현재 시간 - 락이 걸린 시작시간

		if (start > vsyncDiff) {
			msec = 1;
		} else {
			msec = vsyncDiff - start;
		}
		if (selChannel < 0) {// 4분할때
			if (isH264Model != 0) {
				msec = 1;
			} else {
				msec = 10;
			}
		} else if (msec > 1000) {
			msec = 100;
		}
		return msec;
	}

		
	/**
	 * Takes at most one playback frame per pass. Frames of exactly 4 bytes are marks carrying a
	 * little-endian int and the time of a group; pacing happens only at marks, aiming at 33 ms per
	 * group. Pause leaves frames queued.
	 */
	private long doDrawPlayback(Canvas canvas) {
		XVideoFrame vFrame;
		int resol;
		long msec;
		
		msec = 0;		
		prepareDrawing();
		// When the last mark held a value above 1 and the queue has run dry, an end-of-stream
		// toast is shown once, because markFlag is reset.
		if (markFlag > 1 && queue.isEmpty()
				&& (System.currentTimeMillis() - receivedMarkTime) > 3) {
			receivedMarkTime = System.currentTimeMillis();
			markFlag = 0;
			this.sendToastMessage("Playback has reached end of stream, try another date time");
		}
		if (queue.isEmpty() || playType == PB_PAUSE) {
			drawFrames(canvas);
			drawDisplayTime(canvas);
			prevVsync = 0;
			return msec;
		}
		vFrame = queue.remove(0);
		resol = -1;
		markFlag = 0;
		if (vFrame == null) {
			drawFrames(canvas);
			drawDisplayTime(canvas);
			return msec;
		}

		if ((vFrame.types & 0x8000) == 0) {
			drawFrames(canvas);
			drawDisplayTime(canvas);
			return 1;
		}

		if (start_dec_time == 0) {
			start_dec_time = System.currentTimeMillis();
		}

		if (vFrame.size > 4) {// decoding
			resol = decodeFrame(vFrame);
		} else if (vFrame.size == 4) {
			byte[] b = vFrame.data.toByteArray();
			markFlag = (b[0] & 0xff);
			markFlag |= ((b[1] & 0xff) << 8);
			markFlag |= ((b[2] & 0xff) << 16);
			markFlag |= ((b[3] & 0xff) << 24);
			receivedMarkTime = System.currentTimeMillis();
		}
		vFrame.data.reset();
		vFrame.data = null;
		
		// if resol == 0, it means decode error
		if (resol > 0) {
			// Backward play types draw only frames whose flags are 0; forward types draw every
			// decoded frame.
			if ((playType & 0xf00) == 0 || vFrame.flags == 0) {
				updateVideoFrame(canvas, vFrame.chanId,resol);
			}
		}
		drawFrames(canvas);
		drawDisplayTime(canvas);
		if (vFrame.size == 4) {
			long dec_end_time = System.currentTimeMillis();
			long time_diff = (dec_end_time - start_dec_time);
			// accDecTime carries any overrun into later groups. A 50 ms group gives -17, so
			// accDecTime becomes 17 and there is no wait. If the next group takes 10 ms, 23 - 17
			// leaves a 6 ms wait; if it takes 25 ms, the wait is 1 ms and 9 ms are still owed.
			msec = 33 - time_diff;
			if (msec > 0) {
				// delayed
				if (accDecTime > 0) {// 지연되서 디코딩값보다 지연값이 더 크다면
					accDecTime = accDecTime - msec;
					if (accDecTime >= 0) {
						msec = 1;
					} else {
						msec = -accDecTime;
						accDecTime = 0;
					}
				}
			} else {
				accDecTime = -msec;
				msec = 0;
			}
			timeStampPlayback = vFrame.getTimeStamp();
			
			start_dec_time = 0;
			drawDisplayTime(canvas);
		} else {
			if (resol == 0) {
				msec = 10;
			}
		}
		prevVsync = 0;
		return msec;
	}
	
	/**
	 * In XDecoder, a last argument of 0 sets a value and 1 reads it back, as the getters use it;
	 * grids change nothing.
	 */
	void setBrightness(int value){
		if (selChannel >= 0){
			XDecoder.setBrightness(selChannel, value, 0);
		}
	}
	
	void setContrast(int value){
		if (selChannel >= 0){
			XDecoder.setContrast(selChannel, value, 0);
		}
	}

	int getBrightness(){
		if (selChannel >= 0){
			return XDecoder.setBrightness(selChannel, 0, 1);
		} else {
			// Grid views report the default 50 without asking the decoder.
			return 50;
		}
	}
	
	int getContrast(){
		if (selChannel >= 0){
			return XDecoder.setContrast(selChannel, 0, 1);
		} else {
			return 50;
		}
	}

	/**
	 * PTZ commands go only to the channel shown full screen.
	 */
	void controlPtz(int type, int sub){
		if (selChannel >= 0){
			try {
				netService.requestPtzControl(selChannel, type, sub);
			} catch (Exception ex) {
			    System.out.println(ex);
			    ex.printStackTrace();
			}
		}
	}
	
	
	
	
	/**
	 * A null canvas means the surface could not be locked, so the loop goes round again with no
	 * pause.
	 */
	private long doDraw(Canvas canvas) {
		if (canvas == null) {
			return 0;
		} else if (isPBMode > 0) {
			return doDrawPlayback(canvas);
		} else {
			return doDrawLive(canvas);
		}
	}

	public void surfaceChanged(SurfaceHolder _holder, int format, int width,
			int height) {
		// dstRect is the whole drawing area, used for grid cells and text placement.
		dstRect.top = 0;
		dstRect.left = 0;
		dstRect.right = width;
		dstRect.bottom = height;
	}

	void sendMessage(int code, String str) {
		if (gui_handler == null) {
			System.out.println("sendMessage failed");
		} else {
			// A null text posts an empty message; otherwise the text travels in the Bundle under
			// "msg".
			if (str == null) {
				gui_handler.sendEmptyMessage(code);
			} else {
				Message msg = gui_handler.obtainMessage();
				msg.what = code;
				Bundle bundle = new Bundle();
				bundle.putString("msg", str);
				msg.setData(bundle);
				gui_handler.sendMessage(msg);
			}
		}
	}

	void sendEmptyMessage(int code) {
		if (gui_handler != null) {
			gui_handler.sendEmptyMessage(code);
		} else {
			System.out.println("sendEmptyMessage failed");
		}
	}

	private void sendToastMessage(String str) {
		this.sendMessage(100, str);
	}

	/**
	 * Starts the draw thread and shows progress until the first frame is decoded.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		isRunning = true;
		thread = new Thread(this);
		thread.start();
		dismissProgressDialog = 0;
		sendEmptyMessage(SHOW_PROGRESS);
	}

	/**
	 * Order matters: isRunning stops the draw loop, the delegate is cleared so no more frames
	 * arrive, and the stream is stopped and flushed before the connection closes. retry is cleared
	 * on both paths, so the block runs once. netService and queue are then nulled, which
	 * requestLiveEx, connect and the draw loop check for.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;

		isRunning = false;
		while (retry) {
			try {
				if(netService != null) {
					netService.delegate = null;
					this.stopStreaming();
					isFlushing ++;
					sendAlive();
					netService.closeConnection();
				}
				thread.join();
				thread.stop();
				retry = false;
			} catch (Exception ex) {
				System.out.println("surfaceDestroyed:" + ex);
				ex.printStackTrace();
				retry = false;
			}
		}
		
		queue.removeAllElements();
		closeAudioTrack();
		
		netService = null;
		queue = null;
		XDecoder.clean();
		this.sendEmptyMessage(QUIT_LIVE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent message) {
		lastUpdateTime = System.currentTimeMillis();
		return super.onKeyDown(keyCode, message);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		lastUpdateTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * Builds the channel mask for the current view. Example: a 3x3 grid from channel 12 covers
	 * 12..15 and 0..4, giving 0xF01F; a single channel 5 gives 0x20.
	 */
	void checkRequestChannels() {
		int startIdx, endIdx, i, j;
		int reqBits;
		if (selChannel < 0) {
			if (selSplitMode == 1) {
				startIdx = selLeadingChannel;
				endIdx = startIdx + 4;
			} else if (selSplitMode == 2) {
				startIdx = selLeadingChannel;
				endIdx = startIdx + 9;
			} else {
				startIdx = 0;
				endIdx = 16;
			}
			reqBits = 0;
			for (i = startIdx, j = 0; j < endIdx - startIdx; i++, j++) {
				if (i >= 16) {
					i = 0;
				}
				reqBits |= (1 << i);
			}
			activeChanBits = reqBits;
		} else {
			activeChanBits = 1 << selChannel;
		}
	}

	/**
	 * dir 0 moves forward and any other value backward. A single view wraps within maxChannel; 2x2
	 * and 3x3 grids move the first channel by 4 or 9 modulo 16, so 12 + 4 gives 0. The full 4x4
	 * grid does not change. The returned reqChannel is unchanged for grids.
	 */
	int changeChannel(int dir) {
		if (maxChannel <= 0)
			return selChannel;
		int i;
		this.sendEmptyMessage(PTZ_MODE_OFF);
		if (selSplitMode == 0) {
			if (selChannel >= 0) {
				i = selChannel;
				if (dir == 0) {
					i++;
					if (i >= maxChannel)
						i = 0;
				} else {
					i--;
					if (i < 0)
						i = maxChannel - 1;
				}
				reqChannel = i;
			}
		} else if (selSplitMode == 1) {
			reqLeadingChannel = (selLeadingChannel + 4) % 16;
		} else if (selSplitMode == 2) {
			reqLeadingChannel = (selLeadingChannel + 9) % 16;
		}else{
			System.out.println("do nothing!!");
		}
		return reqChannel;
	}

	/**
	 * Any grid reports 1, a single channel 0.
	 */
	int getSplitMode() {
		if (selChannel < 0) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Toggles the freeze: freezing stops live and flushes the queue, and unfreezing requests live
	 * again without a flush.
	 */
	int freezeLive() {
		if (freezeFlag == 1) {// 정지 되었다면
			requestLiveEx(0);
			freezeFlag = 0;
		} else {// 작동중이면
			stopLive();
			isFlushing++;
			freezeFlag = 1;
		}
		return freezeFlag;
	}

	DvrHost dvrHost = null;
	int isConnected = 0;
	/**
	 * Returns -1 after surfaceDestroyed; the connection is opened only when no open has been
	 * reported yet.
	 */
	int connect(DvrHost host) {
		this.dvrHost = host;
		if (netService == null) {
			return -1;
		}
		
		if(this.isConnected == 0){
			netService.openConnection(host.getAddress(), host.getPort());
		}
		return 0;
	}

	GestureDetector gestureScanner;

	/**
	 * The touch listener feeds the gesture detector and returns false, so the view's own
	 * onTouchEvent still runs.
	 */
	public LiveView(Context context, AttributeSet as) {
		super(context, as);
		// Register our interest in hearing about changes to our surface
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		gestureScanner = new GestureDetector(this);
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				gestureScanner.onTouchEvent(event);
				return false;
			}
		});
		gestureScanner
				.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
					@Override
					public boolean onDoubleTap(MotionEvent tapEvent) {
						if (isDatePickerVisible)
							return true;
						sendEmptyMessage(PTZ_MODE_OFF);
						if (selChannel < 0) {
							int width, height, i;
							float tapX, tapY;
							int x, y;
							int cols, rows;
							tapX = tapEvent.getX();
							tapY = tapEvent.getY();

							if (selSplitMode == 1) {
								i = selLeadingChannel;
								cols = 2;
								rows = 2;
							} else if (selSplitMode == 2) {
								i = selLeadingChannel;
								cols = 3;
								rows = 3;
							} else {
								i = 0;
								cols = 4;
								rows = 4;
							}

							width = dstRect.width() / cols;
							height = dstRect.height() / rows;
							x = (int) (tapX / width);
							y = (int) (tapY / height);
							reqChannel = (x + (y * cols) + i) % 16;
							reqSplitMode = 0;
							prevVsync = 0;
						} else {
							reqChannel = -1;
						}
						sendEmptyMessage(SHOW_FREEZE);
						return true;
					}

					@Override
					public boolean onDoubleTapEvent(MotionEvent tapEvent) {
						return false;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent tapEvent) {
						if (isDatePickerVisible)
							return true;

						// Taps within 44 px of the top or bottom edge do not toggle the panel.
						if ((tapEvent.getY() > 44)
								&& (tapEvent.getY() < (dstRect.height() - 44))) {
							sendEmptyMessage(TOGGLE_PANEL);
						}
						return true;
					}
				});

		setFocusable(true);
	}

	/**
	 * Maps fling speed in px/s to PTZ speed 1..6; 800 gives 3.
	 */
	private int getPtzSpeed(float val) {
		if (val < 400) {
			return 1;
		} else if (val < 600) {
			return 2;
		} else if (val < 1000) {
			return 3;
		} else if (val < 1500) {
			return 4;
		} else if (val < 2000) {
			return 5;
		}
		return 6;
	}

	@Override
	public boolean onDown(MotionEvent downEvent) {
		lastUpdateTime = System.currentTimeMillis();
		return false;
	}

	/**
	 * A fling counts only when its larger movement is over 100 px and the velocity on that axis
	 * dominates. In PTZ mode it sends codes 4 and 5 for horizontal flings or 2 and 3 for vertical
	 * ones; otherwise rightward and downward flings go back a channel and the others forward.
	 */
	@Override
	public boolean onFling(MotionEvent startEvent, MotionEvent endEvent,
			float velocityX, float velocityY) {
		boolean result = false;
		lastUpdateTime = System.currentTimeMillis();
		if (isDatePickerVisible)
			return true;

		int x = (int) (endEvent.getX() - startEvent.getX());
		int y = (int) (endEvent.getY() - startEvent.getY());

		if (Math.abs(x) > Math.abs(y)) {
			if (Math.abs(x) > 100 && Math.abs(velocityX) > Math.abs(velocityY)) {
				if (velocityX > 0) {
					if (isPTZMode == 1) {
						this.sendToastMessage("PTZ Move Left");
						this.controlPtz(4,
								getPtzSpeed(Math.abs(velocityX)));
						System.out.println("move Left:"
								+ (int) Math.abs(velocityX));
					} else
						changeChannel(-1);
				}
				else {
					if (isPTZMode == 1) {
						this.sendToastMessage("PTZ Move Right");
						this.controlPtz(5,
								getPtzSpeed(Math.abs(velocityX)));
						System.out.println("move Right:"
								+ (int) Math.abs(velocityX));
					} else
						changeChannel(0);
				}
				result = true;
			}
		} else {
			if (Math.abs(y) > 100 && Math.abs(velocityY) > Math.abs(velocityX)) {
				if (velocityY > 0) {
					// Top to Bottom
					if (isPTZMode == 1) {
						this.sendToastMessage("PTZ Move Up");
						this.controlPtz(2,
								getPtzSpeed(Math.abs(velocityY)));
						System.out.println("move Up:"
								+ (int) Math.abs(velocityY));
					} else
						changeChannel(-1);
				}
				// Bottom to Top
				else {
					if (isPTZMode == 1) {
						this.sendToastMessage("PTZ Move Down");
						this.controlPtz(3,
								getPtzSpeed(Math.abs(velocityY)));
						System.out.println("move Down:"
								+ (int) Math.abs(velocityY));
					} else
						changeChannel(0);
				}
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onLongPress(MotionEvent pressEvent) {
		lastUpdateTime = System.currentTimeMillis();
	}

	@Override
	public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX,
			float distanceY) {
		lastUpdateTime = System.currentTimeMillis();
		return false;
	}

	@Override
	public void onShowPress(MotionEvent pressEvent) {
		lastUpdateTime = System.currentTimeMillis();
	}

	@Override
	public boolean onSingleTapUp(MotionEvent tapEvent) {
		lastUpdateTime = System.currentTimeMillis();
		return false;
	}
}
