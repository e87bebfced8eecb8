/*
 * Shows a form for one DVR host and returns the entered values to the caller through setResult. A
 * dvrHost extra means edit mode with its fields prefilled; without one the form is in add mode.
 * Save and Done share one handler that rejects the form if any of the five fields is blank, and
 * otherwise builds a new DvrHost and returns it with the unchanged selIndex under RESULT_OK.
 * Cancel returns RESULT_CANCELED.
 */
package kr.co.cyretor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DvrEdit extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.edit);

		final TextView editName 	= (TextView)findViewById(R.id.editName);
		final TextView editAddress 	= (TextView)findViewById(R.id.editAddress);
		final TextView editPort 	= (TextView)findViewById(R.id.editPort);
		final TextView editId 		= (TextView)findViewById(R.id.editId);
		final TextView editPass 	= (TextView)findViewById(R.id.editPass);
		final TextView editTitle	= (TextView)findViewById(R.id.editTitle);

		Intent data 			= getIntent();
		// selIndex is passed back untouched so the caller knows which list entry an edit replaces;
		// it falls back to 0 when absent.
		final int selIndex 		= data.getIntExtra("selIndex", 0);
		final DvrHost h 		= data.getParcelableExtra("dvrHost");
		if(h == null){
			editTitle.setText("Add new DVR");
		}else{
			editTitle.setText("Edit "+h.getName());
			
			editName.setText(h.getName());
			editAddress.setText(h.getAddress());
			editPort.setText(""+h.getPort());
			editId.setText(h.getId());
			editPass.setText(h.getPass());
		}
		
		final Button btnCancel = (Button)findViewById(R.id.btnCancelEditDvr);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent result = new Intent();
            	
        		setResult(RESULT_CANCELED, result); 
            	finish();
            }
        });
        
        View.OnClickListener onSave = new View.OnClickListener(){
            public void onClick(View extView) {
            	Intent result = new Intent();
            	
            	DvrHost host = new DvrHost();

            	final TextView [] check = {editName, editAddress, editPort, editId, editPass};

            	editName.getText();

            	int error_index = -1;
            	for(int i=0;i<check.length;i++){
            		CharSequence s = check[i].getText(); 
            		// Whitespace-only text counts as empty: with Name filled and Address holding
            		// only spaces, error_index becomes 1 and the loop stops at that first blank
            		// field.
            		if(s==null || (s!=null && s.toString().trim().equals(""))){
            			error_index = i;
            			break;
            		}
            	}

            	if(error_index > -1){
					new AlertDialog.Builder(DvrEdit.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(h==null?"DVR Add":"DVR Edit")
					.setMessage("Field incomplete, Please check inputs")
					.setPositiveButton("OK", null)
					.show();
                }else{
                	host.setName(editName.getText().toString().trim());
    				host.setAddress(editAddress.getText().toString().trim());
                	// A port that does not parse as an integer, e.g. "70a", keeps the default
                	// 7000; an empty one was already rejected by the blank check.
                	int port = 7000;
                	try{
                		port = Integer.parseInt(editPort.getText().toString().trim());
                	}catch(NumberFormatException e){
                	}
                	host.setPort(port);
    				host.setId(editId.getText().toString().trim());
    				host.setPass(editPass.getText().toString().trim());
                	// New hosts get -1, which the caller's insert leaves out; edits keep the
                	// original dvrID so the caller's UPDATE hits the same row.
                	if(h==null){
    					host.setDvrListID(-1);
                	}else{
    					host.setDvrListID(h.getDvrListID());
                	}

                	result.putExtra("selIndex", selIndex);
            		result.putExtra("dvrHost", host);

            		setResult(RESULT_OK, result); 
                	finish();                
                }
            }
        };

		final Button btnSave = (Button)findViewById(R.id.btnOkEditDvr);
        btnSave.setOnClickListener(onSave);
        
		final Button btnDone = (Button)findViewById(R.id.btnDone);
        btnDone.setOnClickListener(onSave);
	}

}
