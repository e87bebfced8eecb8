/*
 * Shows the saved DVR hosts in a list backed by a SQLite table and lets the user add, edit, delete
 * and open them. m_dvrList is the one in-memory copy: DvrDBHelper.onOpen fills it when the
 * database opens, the adapter renders it, and each change is written to the table first and then
 * mirrored in the list. Add and edit go through DvrEdit via startActivityForResult with request
 * codes 0 and 1, and onActivityResult applies the returned host; a tap opens DvrLiveView with code
 * 2. Long presses, taps and the row icons drive selection through currSelectIndex, which the
 * context menu and the delete dialog read.
 */
package kr.co.cyretor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DvrClient extends Activity implements GestureDetector.OnGestureListener 
{
	/**
	 * Single list shared with the adapter and filled by DvrDBHelper.onOpen; its positions match
	 * ListView positions, so list indexes double as row indexes in selection, edit and delete.
	 */
	private ArrayList<DvrHost> m_dvrList = null;
	private DvrHostAdaptor m_adapter;
	/**
	 * Position of the long-pressed row, or -1 for none; set by onLongPress, read by the context
	 * menu and the delete dialog, and reset after most actions.
	 */
	private int currSelectIndex = -1;
	private GestureDetector gestureScanner;
	private ListView myList;
	SQLiteDatabase db = null;
	DvrDBHelper mHelper;
	
	/**
	 * Toggled by the Edit/Done button; getView reads it to choose the row icon and whether tapping
	 * that icon deletes or edits.
	 */
	boolean isEditMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		
		final Button btnEditDvr = (Button)findViewById(R.id.btnEditDvr);
		btnEditDvr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	isEditMode = !isEditMode;
            	if(isEditMode)
                	btnEditDvr.setText("Done");
            	else
                	btnEditDvr.setText("Edit");
            	// Redraws every visible row so getView swaps the icons for the new mode.
            	m_adapter.notifyDataSetChanged();
            }
        });

		final Button btnAddDvr = (Button)findViewById(R.id.btnAddDvr);
		btnAddDvr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	OnAddDvr();
            }
        });
		
		myList = (ListView)findViewById(android.R.id.list);
		registerForContextMenu(myList);

		gestureScanner = new GestureDetector(this);
		
		// The list must exist before getWritableDatabase below, because opening the database runs
		// DvrDBHelper.onOpen, which appends every stored row to m_dvrList.
		m_dvrList = new ArrayList<DvrHost>();
		this.m_adapter = new DvrHostAdaptor(this, R.layout.row, m_dvrList);
		
		myList.setAdapter(this.m_adapter);
		myList.setDivider(new ColorDrawable(getResources().getColor(R.color.listLineColor)));
		myList.setDividerHeight(1);
		// Returning false lets the ListView keep handling the event, such as scrolling and the
		// long-press context menu, while the gesture detector only watches it; the detector's own
		// return value is discarded, so the true returned by onFling and onScroll has no effect
		// here.
		myList.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				gestureScanner.onTouchEvent(motionEvent);
				return false;
			}
		});

		mHelper		= new DvrDBHelper(this);
		// On first run this creates the table and its sample row via DvrDBHelper.onCreate, then
		// onOpen loads the rows into the list.
		db 			= mHelper.getWritableDatabase();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Only the first Back event, not auto-repeats, closes the database and finishes; this
		// branch always reports the key as handled.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if(db != null){
				db.close();
			}
			super.finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		// Back and Exit close the database before finishing; any other end closes it here.
		if(db != null && db.isOpen())
			db.close();
		super.onDestroy();
	}

	/**
	 * Appends every row, ordered by dvrID, to m_dvrList without clearing it, so a caller must
	 * clear the list first or the entries appear twice.
	 */
	private void updateDBData(){
		String[] columns = {"dvrID", "name", "address", "port", "id", "pass", "email", "phone"};
		Cursor cursor = db.query("dvr", columns, null, null, null, null, "dvrID");
		
		cursor.getCount();
		int dvrIDCol = cursor.getColumnIndex("dvrID");
		int nameCol = cursor.getColumnIndex("name");
		int addressCol = cursor.getColumnIndex("address");
		int portCol = cursor.getColumnIndex("port");
		int idCol = cursor.getColumnIndex("id");
		int passCol = cursor.getColumnIndex("pass");
		int emailCol = cursor.getColumnIndex("email");
		int phoneCol = cursor.getColumnIndex("phone");
		while(cursor.moveToNext()){
			DvrHost dvr = new DvrHost();
			dvr.dvrListID = cursor.getInt(dvrIDCol);
			dvr.name = cursor.getString(nameCol);
			dvr.address = cursor.getString(addressCol);
			dvr.port = cursor.getInt(portCol);
			dvr.id = cursor.getString(idCol);
			dvr.pass = cursor.getString(passCol);
			dvr.email = cursor.getString(emailCol);
			dvr.cellphone = cursor.getString(phoneCol);

			System.out.println("SQLiteDatabase.initDatabase2222");

			m_dvrList.add(dvr);
		}
		cursor.close();
	}
	/**
	 * If the statement throws, the success flag is never set and endTransaction rolls the insert
	 * back; the exception goes no further than the empty catch.
	 */
	private void insertDBData(DvrHost dvr){
		db.beginTransaction();
		try{
			// dvrID is left out, so the autoincrement key assigns it. The dvrListID of dvr is not
			// used.
			db.execSQL("insert into dvr(name,address,port,id,pass,email,phone)"+
					"values(?,?,?,?,?,?,?);",
					new Object[]{dvr.name, dvr.address, dvr.port, dvr.id, dvr.pass, dvr.email, dvr.cellphone});	

			db.setTransactionSuccessful();
		}catch(Exception e){

		}finally{
			db.endTransaction();
		}
	}
	private void modifyDBData(DvrHost dvr){
		db.beginTransaction();
		try{
			// Values are bound as arguments while the row is picked by dvrListID; for a host with
			// dvrListID 3 this rewrites the row whose dvrID is 3, and an id with no matching row
			// changes nothing.
			db.execSQL("UPDATE dvr SET name=?, address=?, port=?, id=?, pass=?, email=?, phone=?"+
					" WHERE dvrID="+dvr.dvrListID+";",
					new Object[]{dvr.name, dvr.address, dvr.port, dvr.id, dvr.pass, dvr.email, dvr.cellphone});	
			System.out.println("UPDATE dvr SET name='"+dvr.name+"', address='"+dvr.address+"', port="+dvr.port+
					", id='"+dvr.id+"', email='"+dvr.email+"', phone='"+dvr.cellphone+
					"' WHERE dvrID="+dvr.dvrListID+";");
			db.setTransactionSuccessful();
		}catch(Exception e){

		}finally{
			db.endTransaction();
		}
	}
	private void deleteDBData(DvrHost dvr){
		db.beginTransaction();
		try{
			// Rows are matched on dvrListID alone, so the host must carry the id loaded from the
			// table, not the -1 that DvrEdit gives new hosts.
			db.execSQL("DELETE FROM dvr WHERE dvrID="+dvr.dvrListID+";");	

			db.setTransactionSuccessful();
		}catch(Exception e){

		}finally{
			db.endTransaction();
		}
	}

	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// AdapterView returns null for a negative position, so unless a long press landed on a row
		// (leaving currSelectIndex at -1) no menu items are inflated.
		DvrHost host = (DvrHost)myList.getItemAtPosition(currSelectIndex);
		
		if(host == null){
		}else{
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.menu_dvr, menu); 

			menu.setHeaderTitle(host.getName()); 
		}
	}

	void OnAddDvr(){
		currSelectIndex = -1;
		m_adapter.notifyDataSetChanged();

		Intent myIntent = new Intent(getBaseContext(), DvrEdit.class);
		// No dvrHost extra is sent, which DvrEdit treats as add mode; selIndex is the list size,
		// the index the new entry would take, though the add branch of onActivityResult reloads
		// the list instead of using it.
		myIntent.putExtra("selIndex", m_dvrList.size());
		this.startActivityForResult(myIntent, 0);
	}
	void OnEditDvr(final DvrHost host){
		System.out.println("edit this : " + currSelectIndex );

		Intent myIntent = new Intent(getBaseContext(), DvrEdit.class);
		// The index travels in the intent and comes back in the result, so clearing
		// currSelectIndex right after the non-blocking start does not affect which entry the edit
		// replaces.
		myIntent.putExtra("selIndex", currSelectIndex);
		myIntent.putExtra("dvrHost", host);
		this.startActivityForResult(myIntent, 1);

		currSelectIndex = -1;

		m_adapter.notifyDataSetChanged();
	}
	void OnDeleteDvr(final DvrHost host){
		System.out.println("delete this : " + currSelectIndex );

		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("DVR List")
		.setMessage("Do you really want to delete?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			// Runs only when Yes is pressed: deletes the table row by the host's dvrID, then the
			// list entry at the selection index as it stands at that moment.
			public void onClick(DialogInterface dialog, int which) {
				deleteDBData(host);
				m_dvrList.remove(currSelectIndex);
				currSelectIndex = -1;
				m_adapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton("No", null)
		.show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The host is looked up again from the index set by the long press rather than from
		// menuInfo.
		final DvrHost host = (DvrHost)myList.getItemAtPosition(currSelectIndex);

		if(host == null)
			return false;
		
		switch (item.getItemId()){
			case R.id.dvr_edit:
				OnEditDvr(host);
				return true;
			case R.id.dvr_del:
				OnDeleteDvr(host);
				return true;
		}
		return false;
	}	

	@Override
	public boolean onCreateOptionsMenu (Menu menu){
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu); 
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case R.id.dvr_add:
			OnAddDvr();
			return true;
		case R.id.info:
			LayoutInflater factory = getLayoutInflater();
			View info_v = factory.inflate(R.layout.info_dialog, null); 
			AlertDialog dialog = new AlertDialog.Builder(this) 
			.setIcon(R.drawable.icon) 
			.setTitle(getString(R.string.app_name)) 
			.setPositiveButton("OK", null) 
			.setView(info_v)
			.show();
			return true;
		case R.id.exit:
			db.close();
			db = null;
			super.finish();
			return true;
		}
		return false;
	}    


	@Override 
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);  
		DvrHost h=null;
		if(resultCode==RESULT_OK){
			// Request 1 is an edit: the row is updated, then the entry at the index DvrEdit echoed
			// back is replaced in place; no reload is needed because the dvrID does not change.
			if(requestCode == 1){
				h = data.getParcelableExtra("dvrHost");
				int idx = data.getIntExtra("selIndex", m_dvrList.size());
				modifyDBData(h);
				m_dvrList.set(idx,h);
				m_adapter.notifyDataSetChanged();
			}else if(requestCode == 0){
				h = data.getParcelableExtra("dvrHost");
				insertDBData(h);
				m_dvrList.clear();
				updateDBData();
				m_adapter.notifyDataSetChanged();
			}
		} 
	}


	/**
	 * Opens Dvr.db at schema version 1; onUpgrade does nothing, so the table and the sample row
	 * from onCreate are made only when the database is new.
	 */
	class DvrDBHelper extends SQLiteOpenHelper {
		public DvrDBHelper(Context context) {
			super(context, "Dvr.db", null, 1);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists dvr (dvrID integer PRIMARY KEY autoincrement,name text,address text,port integer,id text,pass text,email text,phone text);");
			db.execSQL("insert into dvr(name,address,port,id,pass,email,phone)"+
					"values('Your DVR','192.168.1.1','7000','remote','1111','admin@vendor.example','00000000000');");        	
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		// Fills the host list from the table whenever the database is opened
		@Override
		public void onOpen(SQLiteDatabase db) {
			String[] columns = {"dvrID", "name", "address", "port", "id", "pass", "email", "phone"};
			// Same query and mapping as updateDBData; rows are appended to m_dvrList, which the
			// activity creates just before opening the database.
			Cursor cursor = db.query("dvr", columns, null, null, null, null, "dvrID");

			cursor.getCount();
			int dvrIDCol = cursor.getColumnIndex("dvrID");
			int nameCol = cursor.getColumnIndex("name");
			int addressCol = cursor.getColumnIndex("address");
			int portCol = cursor.getColumnIndex("port");
			int idCol = cursor.getColumnIndex("id");
			int passCol = cursor.getColumnIndex("pass");
			int emailCol = cursor.getColumnIndex("email");
			int phoneCol = cursor.getColumnIndex("phone");
			while(cursor.moveToNext()){
				DvrHost dvr = new DvrHost();
				dvr.dvrListID = cursor.getInt(dvrIDCol);
				dvr.name = cursor.getString(nameCol);
				dvr.address = cursor.getString(addressCol);
				dvr.port = cursor.getInt(portCol);
				dvr.id = cursor.getString(idCol);
				dvr.pass = cursor.getString(passCol);
				dvr.email = cursor.getString(emailCol);
				dvr.cellphone = cursor.getString(phoneCol);

				m_dvrList.add(dvr);
			}
			cursor.close();
		}
	}

	@Override
	public boolean onDown(MotionEvent evt) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent evt1, MotionEvent evt2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent evt) {
		// pointToPosition returns -1 when the press is not on a row, which leaves no selection.
		int x = (int) evt.getX();
		int y = (int) evt.getY();

		int position = myList.pointToPosition(x, y);
		
		currSelectIndex = position;
		
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onScroll(MotionEvent evt, MotionEvent evt1, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent evt) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent evt) {
		// Any tap clears a pending long-press selection before deciding whether to open a host.
		currSelectIndex = -1;
		m_adapter.notifyDataSetChanged();

		int x = (int) evt.getX();
		int y = (int) evt.getY();

		int position = myList.pointToPosition(x, y);

		// A tap on a gap gives position -1 and a null host, so nothing opens; otherwise the host
		// goes to DvrLiveView with request code 2, whose result onActivityResult ignores.
		final DvrHost host = (DvrHost)myList.getItemAtPosition(position);
		if(host == null)
			return false;
		
		Intent myIntent = new Intent(getBaseContext(), DvrLiveView.class);
		myIntent.putExtra("dvrHost", host);
		this.startActivityForResult(myIntent, 2);
		
		return false;
	}



	/**
	 * Renders the same list object as m_dvrList, so changes to m_dvrList show up after
	 * notifyDataSetChanged.
	 */
	private class DvrHostAdaptor extends ArrayAdapter<DvrHost> {
		private ArrayList<DvrHost> items;
		public DvrHostAdaptor(Context context, int textViewResourceId, ArrayList<DvrHost> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflates a fresh row only when no recycled view is offered.
				v = vi.inflate(R.layout.row, null);
			}

			// Recycled views get a new click listener on every getView call.
			final DvrHost item = items.get(position);

			if (item != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				final ImageView iv = (ImageView) v.findViewById(R.id.disclosureBtn);
				if(isEditMode){
					iv.setImageResource(R.drawable.icon_delete_normal);
				}else{
					iv.setImageResource(R.drawable.icon_arrow_selector);
				}

				if (tt != null) {
					tt.setText(item.getName());
				}
				if(bt != null){
					bt.setText(item.getAddress()+":"+item.getPort());
				}

				iv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// position and item are the ones captured when the row was last bound; in
						// edit mode the icon confirms and deletes that host, otherwise it opens
						// DvrEdit with request code 1, the same result path as the context-menu
						// edit.
						if(isEditMode){
							System.out.println("delete this : " + position );

							new AlertDialog.Builder(DvrClient.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("DVR List")
							.setMessage("Do you really want to delete?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									deleteDBData(item);
									// Removes by the bound position, which matches the list index
									// because the adapter shows m_dvrList in order.
									m_dvrList.remove(position);
									currSelectIndex = -1;

									m_adapter.notifyDataSetChanged();
								}
							})
							.setNegativeButton("No", null)
							.show();
						}else{
							Intent myIntent = new Intent(getBaseContext(), DvrEdit.class);
							myIntent.putExtra("selIndex", position);
							myIntent.putExtra("dvrHost", item);
							startActivityForResult(myIntent, 1);
							
							currSelectIndex = -1;
						}
					}
				});
			}
			return v;
		}
	}
}
