/*
 * Builds one row per CBMessage showing the contact's display name, cached avatar or a placeholder,
 * the message date and text, and an unread badge. Any exception while filling a row is printed,
 * and the partly filled row is still returned.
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

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class ChatListAdapter  extends ArrayAdapter<String> {
	private final Context context;

	ArrayList<CBMessage> users;

	public ChatListAdapter(Context cc, ArrayList<CBMessage> cha) {
		// No backing array is passed; getCount reads users instead, so this must be the list the
		// caller updates.
		super(cc, R.layout.chat);
		context = cc;
		users = cha;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		rowView = inflater.inflate(R.layout.chat_list, parent, false);
		TextView tv= (TextView) rowView.findViewById(R.id.uname);
		try{
			String user= users.get(position).getUser();
		tv.setText(CBApplication.getDsName(user));
		ImageView imageView = (ImageView) rowView
				.findViewById(R.id.UserAvatar);
		Bitmap bm=CacheData.avaters.get(user);
		if(bm==null){
			imageView.setImageResource(R.drawable.empty_avatar);
		}else{
		imageView.setImageBitmap(bm);
		}
		
		CBMessage cm=users.get(position);
		if(cm!=null){
			TextView tvDate = (TextView) rowView
					.findViewById(R.id.date);
			tvDate.setText(cm.getDateString());
			EmojiconTextView etv=(EmojiconTextView) rowView
					.findViewById(R.id.lastMsg);
			etv.setText(cm.getMsg());
			
			// The badge appears only when CBApplication reports unread messages for this user, but
			// its number comes from the message's own getUnreadCount.
			if(CBApplication.getUnreadForUser(user)>0){
				BadgeView badge = new BadgeView(context, imageView);
				badge.setText(cm.getUnreadCount()+"");
				badge.show();
			}
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return rowView;
	}

}
