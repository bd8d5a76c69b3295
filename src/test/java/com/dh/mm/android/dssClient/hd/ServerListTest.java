/*
 * Drives the server list end to end under Robolectric. From the login screen it opens the list and
 * adds servers through a detail screen, so that each validation message appears in turn. It then
 * edits one server, deletes another after a confirmation dialog, and picks the one left from the
 * login screen's picker. The helpers must run in order. open turns the intent the list last
 * started into a live detail activity. The first save types into FIELDS and reads back the first
 * field error. The second save checks the finished result and toast, then feeds RESULT_OK back to
 * the list.
 */
package com.dh.mm.android.dssClient.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
	/**
	 * The order matches the five columns of each entries row: name, address, port, user name,
	 * password. save pairs them by index.
	 */
	private static final int[] FIELDS = {R.id.server_edit_name, R.id.server_edit_address, R.id.server_edit_port,
			R.id.server_edit_user_name, R.id.server_edit_password};

	@Test
	public void addEditDeleteAndPickASavedServer() {
		// setup() runs create, start and resume, so the login views and their click handlers exist
		// before config_button is clicked.
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = screen.get();
		login.findViewById(R.id.config_button).performClick();
		// The login screen is paused, as a switch to another activity would do. It is resumed only
		// after the list closes, just before its picker is used.
		screen.pause();
		// getNextStartedActivity takes the intent that the config button started, so the list is
		// built with the same intent the app would give it.
		ServerList list = Robolectric.buildActivity(ServerList.class, shadowOf(login).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.server_manager);

		// add, through each check in turn
		String[][] entries = {{"", "", "", "", ""}, {"home", "", "", "", ""}, {"home", "127.0.0.1", "", "", ""},
				{"home", "127.0.0.1", "0", "", ""}, {"home", "127.0.0.1", "99999999999", "", ""}, {"home", "127.0.0.1", "9000", "", ""}, {"home", "127.0.0.1", "9000", "admin", "admin123"}};
		// errors[i] is the message expected for entries[i]: empty name, empty address, empty port,
		// port "0", port "99999999999" (past the int range), then a missing user name.
		int[] errors = {R.string.server_name_null, R.string.server_ip_null, R.string.server_port_null,
				R.string.login_port_error, R.string.login_port_error, R.string.login_username_null};
		// The same detail instance takes every attempt, because a rejected save leaves it open.
		ServerDetailActivity detail = open(list, R.id.title_right);
		// entries has seven rows and errors six. For i = 6 the test 6 < 6 is false, so the
		// complete admin entry must give no error, and that save goes through.
		for (int i = 0; i < entries.length; i++)
			assertEquals(i < errors.length ? list.getString(errors[i]) : null, save(detail, entries[i]));
		// The loop already submitted the valid entry, so detail is finishing. This save does not
		// click again; it only checks the result and the toast.
		save(list, detail, R.string.add_success);
		detail = open(list, R.id.title_right);
		// A second server named home is refused with name_repeat although every other field
		// differs, so names must be unique.
		assertEquals(list.getString(R.string.name_repeat), save(detail, new String[] {"home", "10.0.0.1", "9001", "op", ""}));
		// The error returned here is ignored. The next line proves the screen closed with
		// add_success.
		save(detail, new String[] {"office", "10.0.0.1", "9001", "op", "op123"});
		save(list, detail, R.string.add_success);
		assertEquals(2, rows.getAdapter().getCount());

		// edit the second: the fields hold it, the row shows the change
		rows.performItemClick(null, 1, rows.getAdapter().getItemId(1));
		// Clicking row 1 already started the detail screen, so id 0 skips a click and only builds
		// the activity from that intent.
		detail = open(list, 0);
		// The edit screen opens with the fields of the chosen row filled in.
		assertEquals("10.0.0.1", ((EditText) detail.findViewById(R.id.server_edit_address)).getText().toString());
		((EditText) detail.findViewById(R.id.server_edit_address)).setText("10.0.0.2");
		// The screen is still open, so save clicks add, and this time expects edit_success.
		save(list, detail, R.string.edit_success);
		// getView with a null convertView inflates a new row from the adapter's current data, so
		// it shows what the list holds after the result.
		TextView address = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.server_address);
		assertEquals("10.0.0.2", address.getText().toString());

		// delete the first after the question
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.server_delete).performClick();
		// The delete button shows a confirmation dialog; getLatestAlertDialog returns the one
		// shown last.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.delete_server), shadowOf(question).getMessage());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the positive button before the toast and
		// the row count are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		// Deleting home leaves only office, whose address is now 10.0.0.2.
		assertEquals(1, rows.getAdapter().getCount());

		// back on the login screen, the picker fills the four fields
		list.findViewById(R.id.title_left).performClick();
		screen.resume();
		login.findViewById(R.id.select_server).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// With one server saved, the picker offers exactly one item.
		assertEquals(1, picker.getListView().getCount());
		shadowOf(picker).clickOnItem(0);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The values expected are office's edited address and its port, user and password. The
		// server name fills no login field.
		String[] filled = {"10.0.0.2", "9001", "op", "op123"};
		int[] loginFields = {R.id.edit_ip, R.id.edit_port, R.id.username_edit, R.id.password_edit};
		for (int i = 0; i < filled.length; i++)
			assertEquals(filled[i], ((EditText) login.findViewById(loginFields[i])).getText().toString());
	}

	/** Clicks the view (0: none) and opens the detail screen the list started. */
	private static ServerDetailActivity open(ServerList list, int id) {
		// An id of 0 means the caller's own click already started the detail screen.
		if (id != 0)
			list.findViewById(id).performClick();
		// peekNextStartedActivity leaves the intent queued. The result-passing save can then take
		// the same intent with getNextStartedActivity and hand it to receiveResult.
		Intent intent = shadowOf(list).peekNextStartedActivity();
		return Robolectric.buildActivity(ServerDetailActivity.class, intent).setup().get();
	}

	/** Types the fields and saves; gives the error shown, null when none. */
	private static CharSequence save(ServerDetailActivity detail, String[] values) {
		// Old errors are cleared before the click, so a message left from the previous attempt is
		// not read back as this one's.
		for (int i = 0; i < values.length; i++) {
			((EditText) detail.findViewById(FIELDS[i])).setText(values[i]);
			((EditText) detail.findViewById(FIELDS[i])).setError(null);
		}
		detail.findViewById(R.id.add).performClick();
		// Fields are checked in FIELDS order, so the first field with an error gives the result.
		for (int field : FIELDS)
			if (((EditText) detail.findViewById(field)).getError() != null)
				return ((EditText) detail.findViewById(field)).getError().toString();
		return null;
	}

	/** The saved screen closed with its toast and OK; the list takes the result. */
	private static void save(ServerList list, ServerDetailActivity detail, int toast) {
		// The helper clicks add only while the screen is open; an entry already accepted leaves it
		// finishing.
		if (!detail.isFinishing())
			detail.findViewById(R.id.add).performClick();
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals(detail.getString(toast), ShadowToast.getTextOfLatestToast());
		// This takes the intent that open only peeked, and delivers RESULT_OK to the list for that
		// request, as the framework would when the detail screen closes.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, null);
	}
}
