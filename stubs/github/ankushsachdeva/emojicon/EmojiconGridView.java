// Stand-in for the emoji library's grid: the emoji of the popup, a tap hands one to the listener.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView extends GridView {
	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	public EmojiconGridView(Context context, final String[] emoji, final EmojiconsPopup popup) {
		super(context);
		setNumColumns(6);
		setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, emoji));
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (popup.emojiconClickedListener != null) {
					popup.emojiconClickedListener.onEmojiconClicked(new Emojicon(emoji[position]));
				}
			}
		});
	}
}
