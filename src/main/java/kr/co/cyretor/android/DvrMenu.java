/*
 * Shows the name, address:port and login id of the host passed in the dvrHost extra, and its
 * button opens DvrLiveView for that same host with request code 2. The extra is read without a
 * null check, so the activity must be started with it.
 */
package kr.co.cyretor.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public final class DvrMenu extends Activity {
	DvrHost host;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.menu);
		
		Intent data = getIntent();
		host = data.getParcelableExtra("dvrHost");
		
		final TextView editName 	= (TextView)findViewById(R.id.dvr_name);
		editName.setText(host.getName());
		final TextView editAddr 	= (TextView)findViewById(R.id.dvr_addr);
		editAddr.setText(host.getAddress()+":"+host.getPort());
		final TextView editId 		= (TextView)findViewById(R.id.login_id);
		editId.setText(host.getId());
		
		Button button = (Button) findViewById(R.id.button_live_view);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(v.getContext(), DvrLiveView.class);
				myIntent.putExtra("dvrHost", host);
				startActivityForResult(myIntent, 2);
			}

		});
	}
}
