/*
 * Shows a list of room names and lets the user pick one. A tap opens an action dialog. 'Enter
 * Room' returns the name to the calling activity as the "roomname" extra with RESULT_OK and
 * finishes, and 'Delete' rebuilds the list adapter from hist.
 */
package com.alpha.fbchat;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class HistoryListAvtivity  extends ListActivity implements AdapterView.OnItemClickListener{
	
	/**
	 * Backing list for the adapter; the position from onItemClick indexes straight into it.
	 */
	ArrayList<String> hist = new ArrayList<String>();
	AlertDialog alert;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View title = getWindow().findViewById(android.R.id.title);
		
		if (title != null) {
			((View) title.getParent()).setBackgroundResource(R.drawable.gradient);
		}
	
		setTitle("Chat Room History");
		
		ListView lv = getListView();
		lv.setOnItemClickListener(this);
		
		refreshHistList();
	}
	
	void refreshHistList () {
		// A fresh ArrayAdapter is set each time, so the view shows whatever hist holds at that
		// moment.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,hist));	
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		String room = hist.get(pos);
		showActionDlg(room);
	}
	
	void showActionDlg(final String room)
	{
		final CharSequence[] items = {"Enter Room", "Delete", "Cancel"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose An Action");
		builder.setItems(items,new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        // The chosen label is matched by its text, so renaming an entry in items also
		        // needs these branches changed; 'Cancel' matches neither and the dialog simply
		        // closes.
		        String action = (String) items[item];
		        
		        if (action.equals("Delete")) {
		        	refreshHistList();
		        } else if (action.equals("Enter Room")) {
		        	startRoom(room);
		        }
		    }
		});
		
		alert = builder.create();
		alert.show();
	}
	
	void cancel ()
	{
		alert.cancel();
	}
	
	void startRoom (String room)
	{
		Intent returnIntent = new Intent();
		returnIntent.putExtra("roomname", room);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

}
