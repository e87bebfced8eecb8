/*
 * Robolectric tests of the DVR list activity DvrClient: launching it, adding, editing and deleting
 * hosts through DvrEdit and confirm dialogs, its options and context menus, and starting
 * DvrLiveView for a host. The helpers drive the UI as a user would by laying out the list,
 * dispatching touches and clicking dialog buttons. The tests then check both the rendered rows and
 * the dvr table in DvrClient's database, so the screen and storage are seen to agree.
 */
package kr.co.cyretor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DvrClientTest {
	/** Starts the manifest's launcher activity. */
	static DvrClient launch() {
		// The assert checks that the manifest's launcher intent targets DvrClient, so a manifest
		// change fails here before any UI check.
		Context c = RuntimeEnvironment.getApplication();
		Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		assertEquals(DvrClient.class.getName(), i.getComponent().getClassName());
		DvrClient a = Robolectric.buildActivity(DvrClient.class, i).setup().get();
		// Running the main looper to idle lets work posted during setup finish before the test
		// reads any views.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static View row(DvrClient a, int pos) {
		ListView list = a.findViewById(android.R.id.list);
		// Under Robolectric the list has no window size, so measuring and laying it out at 480x800
		// creates the row views; without this getChildAt returns null. pos is an index among
		// visible children, which matches the adapter position only while the list is unscrolled.
		list.requestLayout();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(pos);
	}

	static String text(View row) {
		return ((TextView) row.findViewById(R.id.toptext)).getText() + " "
				+ ((TextView) row.findViewById(R.id.bottomtext)).getText();
	}

	static String table(DvrClient a) {
		StringBuilder s = new StringBuilder();
		Cursor c = a.db.rawQuery("select name, address, port, id from dvr order by dvrID", null);
		while (c.moveToNext())
			s.append(c.getString(0)).append(' ').append(c.getString(1)).append(':').append(c.getInt(2))
					.append(' ').append(c.getString(3)).append(';');
		c.close();
		return s.toString();
	}

	/** Runs DvrEdit with the intent that a asked for, fills it and hands its result back. */
	static DvrEdit edit(DvrClient a, String name, String address, String port, int button) {
		// Consumes the intent DvrClient started for a result; the assert fails if the last click
		// opened some other activity.
		Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(DvrEdit.class.getName(), req.getComponent().getClassName());
		DvrEdit e = Robolectric.buildActivity(DvrEdit.class, req).setup().get();
		((TextView) e.findViewById(R.id.editName)).setText(name);
		((TextView) e.findViewById(R.id.editAddress)).setText(address);
		((TextView) e.findViewById(R.id.editPort)).setText(port);
		((TextView) e.findViewById(R.id.editId)).setText("admin");
		((TextView) e.findViewById(R.id.editPass)).setText("pw");
		// A rejected form leaves DvrEdit open, so its result is passed back only when the click
		// finished it; otherwise DvrClient receives nothing.
		e.findViewById(button).performClick();
		if (e.isFinishing())
			shadowOf(a).receiveResult(req, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		return e;
	}

	static void touch(View v, long holdMs) {
		long down = SystemClock.uptimeMillis();
		// x is the row's horizontal centre and y adds getTop, because the events go to the
		// ListView in its own coordinates.
		float x = v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
		ListView list = (ListView) v.getParent();
		// The down and up events share one downTime with holdMs of looper time between them: 1000
		// ms counts as a long press that opens the context menu, while 50 ms counts as a tap.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an item of DvrClient's options menu. */
	static void choose(DvrClient a, int id) {
		// The menu is inflated fresh through onCreateOptionsMenu, and the assert requires
		// DvrClient to report the item as handled.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertTrue(a.onOptionsItemSelected(menu.findItem(id)));
	}

	static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		// Idling runs the dialog listener's work before the test reads the table.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherListsSeededHost() {
		DvrClient a = launch();
		// A fresh database holds one seeded host, shown as the only row.
		assertEquals("Your DVR 192.168.1.1:7000", text(row(a, 0)));
		assertEquals(1, ((ListView) a.findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void addInsertsHostAndHostsSurviveRestart() {
		DvrClient a = launch();
		a.findViewById(R.id.btnAddDvr).performClick();
		DvrEdit e = edit(a, "Office", "10.0.0.5", "7001", R.id.btnOkEditDvr);
		assertEquals("Add new DVR", ((TextView) e.findViewById(R.id.editTitle)).getText().toString());
		assertEquals("Office 10.0.0.5:7001", text(row(a, 1)));
		// The seeded row has id "remote" and the new row has "admin", which edit always types.
		assertEquals("Your DVR 192.168.1.1:7000 remote;Office 10.0.0.5:7001 admin;", table(a));

		// Closing the database and launching again makes the second activity read the rows from
		// storage.
		a.db.close();
		DvrClient again = launch();
		assertEquals("Office 10.0.0.5:7001", text(row(again, 1)));
	}

	@Test
	public void addChecksFieldsAndPort() {
		DvrClient a = launch();
		choose(a, R.id.dvr_add);
		// An address of one space is rejected as incomplete, so DvrEdit stays open and an alert
		// explains why.
		DvrEdit e = edit(a, "Shop", " ", "7001", R.id.btnDone);
		assertFalse(e.isFinishing());
		assertEquals("Field incomplete, Please check inputs",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		a.findViewById(R.id.btnAddDvr).performClick();
		// A port of 99999999999 does not fit an int, and the saved row shows 7000.
		edit(a, "Shop", "10.0.0.6", "99999999999", R.id.btnDone);
		assertEquals("Shop 10.0.0.6:7000", text(row(a, 1)));

		a.findViewById(R.id.btnAddDvr).performClick();
		// Cancel returns no row, so the list keeps the seeded host and Shop.
		edit(a, "Cancelled", "10.0.0.7", "7002", R.id.btnCancelEditDvr);
		assertEquals(2, ((ListView) a.findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void arrowEditsRow() {
		DvrClient a = launch();
		row(a, 0).findViewById(R.id.disclosureBtn).performClick();
		DvrEdit e = edit(a, "Home", "10.0.0.9", "8000", R.id.btnOkEditDvr);
		assertEquals("Edit Your DVR", ((TextView) e.findViewById(R.id.editTitle)).getText().toString());
		assertEquals("Home 10.0.0.9:8000", text(row(a, 0)));
		assertEquals("Home 10.0.0.9:8000 admin;", table(a));
	}

	@Test
	public void deleteInEditModeAsksFirst() {
		DvrClient a = launch();
		a.findViewById(R.id.btnEditDvr).performClick();
		// In edit mode the button reads Done, and the row's arrow asks for a deletion instead of
		// opening DvrEdit.
		assertEquals("Done", ((TextView) a.findViewById(R.id.btnEditDvr)).getText().toString());
		row(a, 0).findViewById(R.id.disclosureBtn).performClick();
		assertEquals("Do you really want to delete?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Answering no leaves the seeded row in the table.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Your DVR 192.168.1.1:7000 remote;", table(a));

		row(a, 0).findViewById(R.id.disclosureBtn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", table(a));
		assertEquals(0, ((ListView) a.findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void contextMenuActsOnLongPressedRow() {
		DvrClient a = launch();
		a.findViewById(R.id.btnAddDvr).performClick();
		edit(a, "Office", "10.0.0.5", "7001", R.id.btnOkEditDvr);
		// The context menu is inflated directly; the preceding long press decides which row its
		// items act on.
		RoboMenu menu = new RoboMenu(a);
		a.getMenuInflater().inflate(R.menu.menu_dvr, menu);

		touch(row(a, 1), 1000);
		assertTrue(a.onContextItemSelected(menu.findItem(R.id.dvr_edit)));
		edit(a, "Office 2", "10.0.0.5", "7001", R.id.btnOkEditDvr);
		assertEquals("Office 2 10.0.0.5:7001", text(row(a, 1)));

		// Deleting row 0 removes the seeded host and leaves only the renamed Office row.
		touch(row(a, 0), 1000);
		assertTrue(a.onContextItemSelected(menu.findItem(R.id.dvr_del)));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Office 2 10.0.0.5:7001 admin;", table(a));
	}

	@Test
	public void infoShowsDialog() {
		DvrClient a = launch();
		choose(a, R.id.info);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.app_name), shadowOf(d).getTitle().toString());
		// The version text is the first child of the dialog's custom view.
		TextView version = (TextView) ((android.view.ViewGroup) shadowOf(d).getView()).getChildAt(0);
		assertEquals(a.getString(R.string.app_version), version.getText().toString());
	}

	@Test
	public void exitAndBackFinish() {
		DvrClient a = launch();
		choose(a, R.id.exit);
		assertTrue(a.isFinishing());
		// Exit clears the db field, while back leaves the field set but closed; both finish the
		// activity.
		assertNull(a.db);

		DvrClient b = launch();
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(b.isFinishing());
		assertFalse(b.db.isOpen());
	}

	@Test
	public void tapOnRowStartsLiveView() {
		DvrClient a = launch();
		// A 50 ms touch is a tap, which starts DvrLiveView with the row's host in the "dvrHost"
		// extra.
		touch(row(a, 0), 50);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(DvrLiveView.class.getName(), i.getComponent().getClassName());
		assertEquals("192.168.1.1", ((DvrHost) i.getParcelableExtra("dvrHost")).getAddress());
	}

	@Test
	public void menuShowsHostAndStartsLiveView() {
		DvrHost h = new DvrHost();
		h.setName("Shop");
		h.setAddress("10.0.0.6");
		h.setPort(7005);
		h.setId("admin");
		DvrMenu m = Robolectric.buildActivity(DvrMenu.class,
				new Intent().putExtra("dvrHost", h)).setup().get();
		assertEquals("Shop", ((TextView) m.findViewById(R.id.dvr_name)).getText().toString());
		assertEquals("10.0.0.6:7005", ((TextView) m.findViewById(R.id.dvr_addr)).getText().toString());
		assertEquals("admin", ((TextView) m.findViewById(R.id.login_id)).getText().toString());
		m.findViewById(R.id.button_live_view).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(DvrLiveView.class.getName(), i.getComponent().getClassName());
		assertEquals("Shop", ((DvrHost) i.getParcelableExtra("dvrHost")).getName());
	}
}
