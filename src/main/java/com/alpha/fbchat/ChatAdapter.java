/*
 * Turns each CBMessage in a shared list into a chat row, choosing the layout from the sender named
 * in the message's display text. getCount and getView read the caller's own list, so after
 * changing it the caller only needs notifyDataSetChanged.
 */
package com.alpha.fbchat;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class ChatAdapter extends ArrayAdapter<String> {
	private final Context context;

	ArrayList<CBMessage> chats;
	boolean isRoom = false;

	public ChatAdapter(Context cc, ArrayList<CBMessage> cha, boolean isRoom) {
		// The String array passed up only satisfies the ArrayAdapter constructor; getCount and
		// getView read chats instead.
		super(cc, R.layout.chat, new String[cha.size()]);
		context = cc;
		chats = cha;
		this.isRoom = isRoom;
	}

	@Override
	public int getCount() {
		return chats.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CBMessage cm = chats.get(position);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		// Display text of the form sender:body, with at least one character before the colon and
		// not a room status, gets a sender row. For "bob:hi" the sender is bob and the body is hi.
		// Any other text, including text that starts with ':', gets the message-only layout.
		if (cm.getDisplayMsg().indexOf(':') > 0&& !cm.isRoomChatStatus()) {
			String from = cm.getDisplayMsg().substring(0,
					cm.getDisplayMsg().indexOf(':'));
			boolean isMe = from.equals(CBApplication.USER);
			if (isMe) {
				// The user's own messages get the chat_me layout with a delivery status icon,
				// which is hidden in room chats.
				rowView = inflater.inflate(R.layout.chat_me, parent, false);
				ImageView iv = (ImageView) rowView
						.findViewById(R.id.ivMsgStatus);
				if (isRoom) {
					iv.setVisibility(ImageView.INVISIBLE);
				} else {
					iv.setImageResource(cm.getStatusDrawable());
				}
			} else {
				rowView = inflater.inflate(R.layout.chat, parent, false);
			}
			EmojiconTextView tv = (EmojiconTextView) rowView
					.findViewById(R.id.tvChatContent);
			tv.setText(cm.getDisplayMsg().substring(from.length() + 1));
			Linkify.addLinks(tv, Linkify.ALL);
			TextView tvDate = (TextView) rowView.findViewById(R.id.tvTime);
			tvDate.setText(chats.get(position).getDateString());
			ImageView imageView = (ImageView) rowView.findViewById(R.id.avatar);
			imageView.setImageBitmap(CacheData.getCachedAvatar(from));
		} else {
			rowView = inflater.inflate(R.layout.chat_msg_only, parent, false);
			TextView tv = (TextView) rowView.findViewById(R.id.tv_msg_only);
			tv.setText(chats.get(position).getMsg());
		}

		return rowView;
	}
}
