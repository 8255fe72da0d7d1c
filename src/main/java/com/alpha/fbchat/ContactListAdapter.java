/*
 * Fills one contact row per CBRoster with avatar, display name and presence icon, inflating a
 * fresh row for each call.
 */
package com.alpha.fbchat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends ArrayAdapter<String> {

	private List<CBRoster> contactList = new ArrayList<CBRoster>();
	private LayoutInflater mInflater;
	Context c;

	public ContactListAdapter(Context context, ArrayList<CBRoster> cl) {
		super(context, R.layout.contactlistcontact);
		contactList = cl;
		c = context;
		mInflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return contactList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		rowView = mInflater.inflate(R.layout.contactlistcontact, parent, false);
		ImageView iv = (ImageView) rowView.findViewById(R.id.avatar);
		TextView tv = (TextView) rowView.findViewById(R.id.tvContName);
		ImageView pr = (ImageView) rowView.findViewById(R.id.ivStatus);
		try {
			String user = contactList.get(position).getUser();
			// The avatar cache is keyed by the part before '@', so name@domain becomes name. An id
			// that has no '@', or that starts with one, is used whole.
			if (user.indexOf('@') > 0) {
				user = user.substring(0, user.indexOf('@'));
			}
			Bitmap bm = CacheData.avaters.get(user);
			// With no cached bitmap, the avatar image from the layout stays.
			if (bm != null) {
				iv.setImageBitmap(bm);
			}
			tv.setText(contactList.get(position).getDisplayMame());
			pr.setImageResource(contactList.get(position).getStatusDrawableId());
		} catch (Exception e) {
			tv.setText("Unknown User");
		}

		return rowView;
	}

}
