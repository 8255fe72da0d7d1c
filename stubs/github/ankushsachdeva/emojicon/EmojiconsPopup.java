// Stand-in for the emoji library's popup: a grid of emoji and a backspace key over the bottom of
// the root view, where the soft keyboard sits. It watches the root view's layout to tell whether
// the soft keyboard is open.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class EmojiconsPopup extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	static final String[] EMOJI = { "\uD83D\uDE0A", "\uD83D\uDE03", "\uD83D\uDE09", "\uD83D\uDE1B",
			"\uD83D\uDE1E", "\uD83D\uDE22", "\uD83D\uDE2E", "\uD83D\uDE18", "\u2764",
			"\uD83D\uDC4D", "\uD83D\uDE02", "\uD83D\uDE0E" };

	final View rootView;
	EmojiconGridView.OnEmojiconClickedListener emojiconClickedListener;
	OnEmojiconBackspaceClickedListener backspaceListener;
	OnSoftKeyboardOpenCloseListener keyboardListener;
	boolean keyboardOpen = false;

	public EmojiconsPopup(View rootView, Context context) {
		super(context);
		this.rootView = rootView;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.LTGRAY);
		layout.addView(new EmojiconGridView(context, EMOJI, this), new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		Button backspace = new Button(context);
		backspace.setText("\u232B");
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backspaceListener != null) {
					backspaceListener.onEmojiconBackspaceClicked(v);
				}
			}
		});
		layout.addView(backspace);
		setContentView(layout);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight((int) (250 * context.getResources().getDisplayMetrics().density));
	}

	/** The popup takes the soft keyboard's height whenever the keyboard opens. */
	public void setSizeForSoftKeyboard() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		int keyboardHeight = rootView.getRootView().getHeight() - r.bottom;
		boolean open = keyboardHeight > 100;
		if (open) {
			setHeight(keyboardHeight);
		}
		if (open != keyboardOpen && keyboardListener != null) {
			if (open) {
				keyboardListener.onKeyboardOpen(keyboardHeight);
			} else {
				keyboardListener.onKeyboardClose();
			}
		}
		keyboardOpen = open;
	}

	public boolean isKeyBoardOpen() {
		return keyboardOpen;
	}

	public void showAtBottom() {
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	/** The popup has a height of its own, so it need not wait for the keyboard to open. */
	public void showAtBottomPending() {
		showAtBottom();
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		emojiconClickedListener = listener;
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		backspaceListener = listener;
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		keyboardListener = listener;
	}
}
