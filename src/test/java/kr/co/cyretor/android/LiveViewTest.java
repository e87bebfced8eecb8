/*
 * Tests DvrLiveView's connection and channel layout against the DVR that LiveRig starts:
 * per-channel pictures and names, the split and paging controls, double-tap single view, refused
 * connections and models, closing, and alive messages. lastStartLive[2] is the chanBits of the
 * last start-live request, so 0xffff means all 16 channels and 1 << ch means one channel.
 */
package kr.co.cyretor.android;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;

import dvr.StandInDvr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	@After
	public void closeLiveViews() throws Exception {
		LiveRig.closeAll();
	}

	@Test
	public void connectsAndShowsEachChannel() throws Exception {
		// Names cover channels 0 and 1 and PTZ models channels 0 and 1, so the OSD shows "Gate",
		// "Hall [PTZ-1]" and then CAM3.
		LiveRig r = new LiveRig("names=Gate,Hall", "ptz=NONE,PTZ-1").live();
		for (int i = 0; i < 16; i++)
			assertTrue("channel " + i, LiveRig.near(r.center(i), StandInDvr.color(i)));
		assertEquals(0xffff, r.dvr.lastStartLive[2]);
		r.waitFor(() -> r.drawn().contains("Gate|Hall [PTZ-1]|CAM3|"));
		r.close();
		// An HD DVR's frames are larger than 720x480.
		LiveRig hd = new LiveRig("hd=1", "channels=1").live();
		assertEquals(1280, hd.v.imageWidth[0]);
	}

	@Test
	public void doubleTapShowsOneChannelAndBack() throws Exception {
		LiveRig r = new LiveRig().live();
		// With 200x120 tiles in the 4x4 split, (300, 180) lies in column 1, row 1, which is
		// channel 5.
		r.tap(300, 180, 2);
		r.waitFor(() -> r.v.selChannel == 5 && r.dvr.lastStartLive[2] == 1 << 5);
		r.tap(300, 180, 2);
		r.waitFor(() -> r.v.selChannel == -1 && r.dvr.lastStartLive[2] == 0xffff);
	}

	@Test
	public void splitButtonAndFlingPageChannels() throws Exception {
		LiveRig r = new LiveRig().live();
		r.click(R.id.btnSplit);
		// Each split tap steps down the layouts: 9 channels (0x1ff), then 4 (0xf); a leftward
		// fling pages on to channels 4 to 7 (0xf0).
		r.waitFor(() -> r.dvr.lastStartLive[2] == 0x1ff);
		r.click(R.id.btnSplit);
		r.waitFor(() -> r.dvr.lastStartLive[2] == 0xf);
		r.fling(500, 240, 100, 240);
		r.waitFor(() -> r.dvr.lastStartLive[2] == 0xf0);
		// Channel 4 and back by double taps gives the 16-way split, which the next split tap asks for.
		r.tap(100, 60, 2);
		r.waitFor(() -> r.v.selChannel == 4);
		r.tap(100, 60, 2);
		r.waitFor(() -> r.v.selChannel == -1 && r.dvr.lastStartLive[2] == 0xffff);
		r.click(R.id.btnSplit);
		long t = r.v.timeStamp.getTime();
		r.waitFor(() -> r.v.timeStamp.getTime() >= t + 2000);
		r.single(5);
		r.fling(500, 240, 100, 240);
		// In single view a leftward fling moves to the next channel, here from 5 to 6.
		r.waitFor(() -> r.v.selChannel == 6 && r.dvr.lastStartLive[2] == 1 << 6);
		r.click(R.id.btnSplit);
		r.waitFor(() -> r.v.selChannel == -1 && r.dvr.lastStartLive[2] == 0xffff);
	}

	@Test
	public void refusalsEndTheView() throws Exception {
		// Without a dvrHost extra the view shows a toast and finishes at once.
		DvrLiveView none = Robolectric.buildActivity(DvrLiveView.class, new Intent()).setup().get();
		assertEquals("Host Information Error..", LiveRig.toast());
		assertTrue(none.isFinishing());

		// A wrong password, a DVR that is already closed and an unsupported model each end the
		// view, each with its own toast.
		LiveRig r = new LiveRig("pass=9999").open();
		r.waitFor(() -> r.a.isFinishing());
		assertTrue(LiveRig.toast().startsWith("Connection Lost:"));

		LiveRig closed = new LiveRig();
		closed.dvr.close();
		closed.open().waitFor(() -> closed.a.isFinishing());
		assertTrue(LiveRig.toast().startsWith("Connection Lost:"));

		LiveRig model = new LiveRig("model=0x51").open();
		model.waitFor(() -> model.a.isFinishing());
		assertEquals("Not supported DVR...", LiveRig.toast());
	}

	@Test
	public void doneClosesConnection() throws Exception {
		LiveRig r = new LiveRig().live();
		r.click(R.id.btnDone);
		assertTrue(r.a.isFinishing());
		r.close();
		// Closing the rig also closes the DVR end, which counts exactly one closed connection.
		r.waitFor(() -> r.dvr.closedConnections == 1);

		LiveRig back = new LiveRig().live();
		back.v.requestFocus();
		back.a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back.a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(back.a.isFinishing());
	}

	@Test
	public void aliveReachesDvr() throws Exception {
		LiveRig r = new LiveRig().live();
		r.waitFor(() -> r.dvr.alives > 0);
	}
}
