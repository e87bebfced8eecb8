/*
 * Drives the playback search and its controls through LiveRig against a DVR set up by key=value
 * settings. Each test checks the toasts, the panel visibility, the play state and the arguments of
 * the last start-playback request the DVR recorded. search and play are the shared steps: search
 * opens the panel and waits for it, and play then confirms the picked time and waits for the first
 * playback timestamp. closeLiveViews runs after every test, so each test starts with no live views
 * left open.
 */
package kr.co.cyretor.android;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The recording window runs from 08:00:00 to 09:05:00 on 2026-01-01, written as
	 * yyyyMMddHHmmss; the first test expects the time picker to preselect 9:00.
	 */
	static final String[] DVR = {"channels=4", "from=20260101080000", "to=20260101090500"};

	@After
	public void closeLiveViews() throws Exception {
		LiveRig.closeAll();
	}

	static void search(LiveRig r) {
		r.click(R.id.btnSearch);
		// Both conditions are needed, because the panel becoming visible alone does not mean that
		// a dialog shown during the search has closed.
		r.waitFor(() -> r.a.datePickerPanel.getVisibility() == View.VISIBLE && !LiveRig.dialogShowing());
	}

	static LiveRig play(LiveRig r) {
		search(r);
		r.click(R.id.btnOkSearch);
		// A non-null timeStampPlayback is taken as the sign that playback has begun.
		r.waitFor(() -> r.v.timeStampPlayback != null);
		return r;
	}

	@Test
	public void searchShowsRecordTimesAndPlaysFromPickedTime() throws Exception {
		LiveRig r = new LiveRig(DVR).live();
		search(r);
		assertTrue(r.a.playPanel.getVisibility() == View.VISIBLE);
		assertTrue(((android.widget.TextView) r.a.findViewById(R.id.pbDataFrom)).getText().toString()
				.matches("First Record Time: .*2026.* 8:00.*"));
		assertTrue(((android.widget.TextView) r.a.findViewById(R.id.pbDataTo)).getText().toString()
				.matches("Last Record Time: .*2026.* 9:05.*"));
		android.widget.TimePicker time = r.a.findViewById(R.id.timePicker1);
		assertEquals(9, (int) time.getCurrentHour());
		assertEquals(0, (int) time.getCurrentMinute());
		assertEquals(2026, ((android.widget.DatePicker) r.a.findViewById(R.id.datePicker1)).getYear());

		r.click(R.id.btnOkSearch);
		assertTrue(LiveRig.toast().startsWith("Playback start at "));
		r.waitFor(() -> r.v.timeStampPlayback != null);
		// The first timestamp must lie in [09:00:00, 09:00:10), so playback starts at the picked
		// time and not elsewhere in the window.
		assertFalse(r.v.timeStampPlayback.before(XVideoFrame.toDate(20260101, 90000)));
		assertTrue(r.v.timeStampPlayback.before(XVideoFrame.toDate(20260101, 90010)));
		// Elements 2 to 5 are the date, the time (90000 is 09:00:00), the channel mask 0xffff and
		// the play type 16.
		assertArrayEquals(new int[] {20260101, 90000, 0xffff, 16}, java.util.Arrays.copyOfRange(r.dvr.lastStartPlayback, 2, 6));

		search(r);
		// Opening search during playback pauses it, and cancelling restores forward play.
		assertEquals(LiveView.PB_PAUSE, r.v.playType);
		r.click(R.id.btnCancelSearch);
		assertEquals("Search canceled, restore playback..", LiveRig.toast());
		assertEquals(LiveView.PB_FPLAY, r.v.playType);
		assertEquals(View.INVISIBLE, r.a.datePickerPanel.getVisibility());
	}

	@Test
	public void controlsRestartPlaybackUntilEndOfStream() throws Exception {
		LiveRig r = play(new LiveRig(DVR).live());
		r.click(R.id.btnRewind);
		assertEquals("Rewind playback..", LiveRig.toast());
		// Element 5 is the play type and element 6 the speed: rewind sends 256 at speed 0, fast
		// rewind sends 512 at speed 32, and play returns to 16.
		r.waitFor(() -> r.dvr.lastStartPlayback[5] == 256 && r.dvr.lastStartPlayback[6] == 0);
		r.click(R.id.btnFastRewind);
		r.waitFor(() -> r.dvr.lastStartPlayback[5] == 512 && r.dvr.lastStartPlayback[6] == 32);
		r.click(R.id.btnPause);
		assertEquals("Pause playback..", LiveRig.toast());
		r.click(R.id.btnPause);
		assertEquals("Unpause playback..", LiveRig.toast());
		r.click(R.id.btnPlay);
		r.waitFor(() -> r.dvr.lastStartPlayback[5] == 16);
		// The render thread is held, as if busy decoding, until the rest of the recording has come.
		synchronized (r.v.getHolder()) {
			// The thread being BLOCKED with run at the top of its stack means it is stuck on this
			// monitor in its own loop, before fast forward is clicked.
			r.waitFor(() -> r.v.thread.getState() == Thread.State.BLOCKED
					&& r.v.thread.getStackTrace()[0].getMethodName().equals("run"));
			r.click(R.id.btnFastForward);
			// A 4-byte frame of the current request whose first byte is 2 is the end marker, which
			// the DVR sends once the next step would pass the window's end.
			r.waitFor(() -> !r.v.queue.isEmpty() && r.v.queue.lastElement().size == 4
					&& r.v.queue.lastElement().reqId == r.v.reqPlaybackId
					&& r.v.queue.lastElement().data.toByteArray()[0] == 2);
		}
		// Fast forward is type 32 at speed 32, that is 32 s per step, so from 09:00 the 09:05 end
		// is passed within ten steps (300 / 32 ≈ 9.4).
		assertArrayEquals(new int[] {32, 32}, java.util.Arrays.copyOfRange(r.dvr.lastStartPlayback, 5, 7));
		r.waitFor(() -> "Playback has reached end of stream, try another date time".equals(LiveRig.toast()));
	}

	@Test
	public void doneReturnsToLiveAndSearchPlaysAgain() throws Exception {
		LiveRig r = play(new LiveRig(DVR).live());
		// The old array is kept so that a new request can be detected by identity, since the DVR
		// stores a fresh array for each request.
		int[] playback = r.dvr.lastStartPlayback;
		// Clearing lastStartLive makes the wait below see only a start-live request sent after
		// Done.
		r.dvr.lastStartLive = null;
		r.click(R.id.btnDone);
		assertEquals("Changed to live mode...", LiveRig.toast());
		assertEquals(0, r.v.isPBMode);
		r.waitFor(() -> r.dvr.lastStartLive != null);
		search(r);
		r.click(R.id.btnOkSearch);
		r.waitFor(() -> r.dvr.lastStartPlayback != playback);
	}

	@Test
	public void searchRefusedWithoutFeatureOrWhileAnotherPlays() throws Exception {
		// playback=0 clears the 0x1000 bit in the DVR's info reply, and search is then refused
		// with this toast.
		LiveRig none = new LiveRig("channels=4", "playback=0").live();
		none.click(R.id.btnSearch);
		assertEquals("Search not supported, Please upgrade DVR firmware..", LiveRig.toast());
		none.close();

		LiveRig first = play(new LiveRig(DVR).live());
		first.click(R.id.btnPause);
		// The paused first view still owns playback on the same DVR, so the record-time reply to
		// the second view ends in 1, marking another playback as running.
		LiveRig second = new LiveRig(first.dvr).live();
		second.click(R.id.btnSearch);
		second.waitFor(() -> second.v.isPBMode == 0 && !LiveRig.dialogShowing());
		assertEquals("Remote DVR is running another playback..", LiveRig.toast());
		assertEquals(View.INVISIBLE, second.a.datePickerPanel.getVisibility());
	}
}
