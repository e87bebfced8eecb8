package kr.co.cyretor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import dvr.StandInDvr;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test helper: the stand-in DVR on a free port and a DvrLiveView opened on it. */
class LiveRig {
	/** Rigs not closed yet: the decoder is one per process, so no live view may outlast its test. */
	static final java.util.List<LiveRig> running = new java.util.ArrayList<LiveRig>();
	final StandInDvr dvr;
	ActivityController<DvrLiveView> controller;
	DvrLiveView a;
	LiveView v;

	LiveRig(String... settings) throws Exception {
		this(new StandInDvr(java.util.stream.Stream.concat(java.util.stream.Stream.of("port=0"),
				java.util.Arrays.stream(settings)).toArray(String[]::new)).start());
	}

	/** A second live view on the same DVR. */
	LiveRig(StandInDvr dvr) {
		this.dvr = dvr;
		running.add(this);
	}

	/** Opens the live view with the intent that DvrClient's row tap makes for this DVR. */
	LiveRig open() {
		DvrHost h = new DvrHost();
		h.setName("Test DVR");
		h.setAddress("127.0.0.1");
		h.setPort(dvr.port());
		h.setId("remote");
		h.setPass("1111");
		controller = Robolectric.buildActivity(DvrLiveView.class, new Intent().putExtra("dvrHost", h)).setup();
		a = controller.get();
		v = a.mView;
		return this;
	}

	/** Opens the live view and waits until all 16 channels have a picture. */
	LiveRig live() {
		open();
		waitFor(() -> v.image != null && v.selChannel < 0 && count() == dvr.channels && !dialogShowing());
		return this;
	}

	/** Double taps channel ch's tile of the 16-way split and waits for its own pictures. */
	LiveRig single(int ch) {
		tap(100 + 200 * (ch % 4), 60 + 120 * (ch / 4), 2);
		waitFor(() -> v.selChannel == ch && dvr.lastStartLive[2] == 1 << ch && v.queue.isEmpty());
		return this;
	}

	int count() {
		int n = 0;
		for (int i = 0; i < 16; i++)
			n += v.image[i] != null ? 1 : 0;
		return n;
	}

	static boolean dialogShowing() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	/** Runs the main looper until cond holds, for at most 20 s. */
	void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	void click(int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps at (x, y) of the live view, twice for a double tap. */
	void tap(float x, float y, int times) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < times; i++, t += 100) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Flings across the live view from (x1, y1) to (x2, y2) in 40 ms. */
	void fling(float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
					x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void pause(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Picture of channel ch at its centre, as 0xRRGGBB. */
	int center(int ch) {
		return v.image[ch].getPixel(v.imageWidth[ch] / 2, v.imageHeight[ch] / 2) & 0xffffff;
	}

	static boolean near(int rgb, int expected) {
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((rgb >> s & 0xff) - (expected >> s & 0xff)) > 24)
				return false;
		return true;
	}

	/** Text drawn on the last posted canvas. */
	String drawn() {
		Canvas c = ((ShadowLiveSurface) Shadow.extract(v)).holder.posted;
		StringBuilder s = new StringBuilder();
		for (int i = 0; c != null && i < shadowOf(c).getTextHistoryCount(); i++)
			s.append(shadowOf(c).getDrawnTextEvent(i).text).append('|');
		return s.toString();
	}

	void close() throws Exception {
		running.remove(this);
		if (controller != null)
			controller.pause().stop().destroy();
		dvr.close();
	}

	static void closeAll() throws Exception {
		while (!running.isEmpty())
			running.get(running.size() - 1).close();
	}
}
