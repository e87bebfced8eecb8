/*
 * Tests DvrLiveView's controls against the DVR that LiveRig serves: freeze, colour bars, PTZ
 * fling, the settings dialog, JPEG export, panel taps and help. Every test starts from live(),
 * with all 16 channels showing. A control that needs one channel is first tried in the split view
 * to check its refusal toast, then used after single(ch). The After method closes every rig so
 * that no live view outlasts its test.
 */
package kr.co.cyretor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveControlsTest {
	@After
	public void closeLiveViews() throws Exception {
		LiveRig.closeAll();
	}

	@Test
	public void freezeHoldsPicturesAndResumes() throws Exception {
		LiveRig r = new LiveRig().live();
		r.click(R.id.btnFreeze);
		assertEquals("Freeze ON", LiveRig.toast());
		r.waitFor(() -> r.dvr.liveStops == 1);
		// The 300 ms pause lets frames already in flight land; after that, an unchanged timestamp
		// across 1.5 s shows that no new picture is taken.
		r.pause(300);
		Date held = r.v.timeStamp;
		r.pause(1500);
		assertEquals(held, r.v.timeStamp);
		r.click(R.id.btnFreeze);
		assertEquals("Freeze OFF", LiveRig.toast());
		r.waitFor(() -> r.v.timeStamp.after(held));
	}

	static int luma(int rgb) {
		// Weights the channels by 299, 587 and 114 per thousand; white 0xffffff gives
		// (299+587+114)*255/1000 = 255.
		return (299 * (rgb >> 16) + 587 * (rgb >> 8 & 0xff) + 114 * (rgb & 0xff)) / 1000;
	}

	@Test
	public void colourBarsChangeSelectedChannel() throws Exception {
		LiveRig r = new LiveRig().live();
		r.click(R.id.btnColor);
		assertEquals("Please change to single view for color control...", LiveRig.toast());
		r.single(0);
		int before = luma(r.center(0));
		r.click(R.id.btnColor);
		assertTrue(r.a.colorDialog.isShowing());
		// 50 is the neutral setting: brightness 100 lifts the centre by more than 50 luma, and
		// contrast 100 with brightness reset darkens it by more than 10.
		assertEquals(50, r.a.seekBright.getProgress());
		r.a.seekBright.setProgress(100);
		r.waitFor(() -> luma(r.center(0)) > before + 50);
		r.a.seekBright.setProgress(50);
		r.a.seekContrast.setProgress(100);
		r.waitFor(() -> luma(r.center(0)) < before - 10);
		r.a.colorDialog.dismiss();
		r.click(R.id.btnColor);
		// The contrast value survives closing and reopening the dialog, so it is set back to 50 at
		// the end.
		assertEquals(100, r.a.seekContrast.getProgress());
		r.a.seekContrast.setProgress(50);
	}

	@Test
	public void ptzModeSendsFlingMoves() throws Exception {
		LiveRig r = new LiveRig().live();
		r.click(R.id.btnMode);
		assertEquals("Please change to single view for PTZ control...", LiveRig.toast());
		r.single(5);
		r.click(R.id.btnMode);
		assertEquals("PTZ Mode ON", LiveRig.toast());
		assertEquals(1, r.a.getSharedPreferences("DvrClient", 0).getInt("PTZMode", 0));
		// A left-to-right fling on single channel 5 must reach the DVR as a PTZ control of chan 5,
		// type 4, speed 6.
		r.fling(100, 240, 500, 240);
		r.waitFor(() -> r.dvr.lastPtz != null);
		assertArrayEquals(new int[] {5, 4, 6}, r.dvr.lastPtz);
		// After the search button switches to playback, PTZ mode is refused.
		r.click(R.id.btnSearch);
		r.click(R.id.btnMode);
		assertEquals("PTZ control is not supported in Playback", LiveRig.toast());
	}

	@Test
	public void settingsDialogSwitchesOsdAndPersists() throws Exception {
		LiveRig r = new LiveRig().live();
		RoboMenu menu = new RoboMenu(r.a);
		assertTrue(r.a.onCreateOptionsMenu(menu));
		assertTrue(r.a.onOptionsItemSelected(menu.findItem(R.id.live_mode)));
		assertTrue(r.a.settingDialog.isShowing());
		// The OSD text starts with CAM1; the first toggle clears all drawn text and the second
		// restores it. The third leaves it off so the next rig can check the saved settings.
		r.waitFor(() -> r.drawn().startsWith("CAM1|"));
		r.a.btnOSD.performClick();
		r.waitFor(() -> r.drawn().isEmpty());
		r.a.btnOSD.performClick();
		r.waitFor(() -> r.drawn().startsWith("CAM1|"));
		r.a.btnOSD.performClick();
		r.single(5);
		r.a.btnPTZ.performClick();
		assertEquals(1, r.v.isPTZMode);
		r.close();

		// A new view on a new DVR reads the saved settings: OSD off and PTZ on.
		LiveRig again = new LiveRig().open();
		assertFalse(again.a.btnOSD.isChecked());
		assertTrue(again.a.btnPTZ.isChecked());
		assertEquals(0, again.v.showOSDFlag);
	}

	@Test
	public void exportWritesJpegOfSelectedChannel() throws Exception {
		LiveRig r = new LiveRig().live();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		r.click(R.id.btnJpegExport);
		assertEquals("Please change to single view to export jpeg...", LiveRig.toast());
		r.single(5);
		r.click(R.id.btnFreeze);
		r.pause(300);
		// Freezing first keeps the timestamp fixed, so the expected name can be built in advance;
		// the file suffix is 1-based, so channel 5 gives _6.
		File dir = new File("/sdcard/Dvr/Test DVR");
		File jpeg = new File(dir, "ScreenShot_" + r.v.exportDateFormatter.format(r.v.timeStamp) + "_6.jpg");
		File shot = jpeg;
		try {
			r.click(R.id.btnJpegExport);
			assertEquals("Jpeg Export Success : /sdcard/Dvr/", LiveRig.toast());
			assertTrue(jpeg.length() > 0);
			Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
			assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
			assertEquals(jpeg.getPath(), scan.getData().getPath());
			// Because the picture is still frozen, a second export one second later targets the
			// same name and is refused as existing.
			r.pause(1100);
			r.click(R.id.btnJpegExport);
			assertEquals("Jpeg Export Error : File Exists", LiveRig.toast());
			// In playback the picture is named by the playback time.
			PlaybackTest.play(r);
			r.pause(1100);
			r.click(R.id.btnJpegExportPB);
			assertEquals("Jpeg Export Success : /sdcard/Dvr/", LiveRig.toast());
			java.util.List<Intent> scans = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			// The playback picture's name comes from the playback time, so it is read back from
			// the last scan broadcast.
			shot = new File(scans.get(scans.size() - 1).getData().getPath());
			assertTrue(shot.length() > 0);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			r.click(R.id.btnJpegExport);
			assertEquals("Jpeg Export Error : SD Card Unmounted", LiveRig.toast());
		} finally {
			jpeg.delete();
			shot.delete();
			new File(dir, ".thumbnails").delete();
			dir.delete();
			dir.getParentFile().delete();
			dir.getParentFile().getParentFile().delete();
		}
	}

	@Test
	public void tapTogglesPanelsAndHelpShows() throws Exception {
		LiveRig r = new LiveRig().live();
		// One tap hides both panels and the next shows them again.
		r.tap(400, 240, 1);
		assertEquals(View.INVISIBLE, r.a.topPanel.getVisibility());
		assertEquals(View.INVISIBLE, r.a.bottomPanel.getVisibility());
		r.tap(400, 240, 1);
		assertEquals(View.VISIBLE, r.a.topPanel.getVisibility());
		assertEquals(View.VISIBLE, r.a.bottomPanel.getVisibility());
		r.click(R.id.btnHelp);
		assertEquals(View.VISIBLE, r.a.helpPanel.getVisibility());
		r.click(R.id.btnHelpExit);
		assertEquals(View.INVISIBLE, r.a.helpPanel.getVisibility());
	}
}
