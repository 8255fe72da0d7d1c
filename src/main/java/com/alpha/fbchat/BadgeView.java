/*
 * Draws a red oval with white centered text that stays hidden until show() is called. The first
 * show() takes the target out of its parent and puts a new FrameLayout at the same child index,
 * using the target's old layout params. The target goes into the frame, with the bubble at the
 * frame's top right. Later calls only make the bubble visible again, since by then it has a
 * parent.
 */
package com.alpha.fbchat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A count bubble over the top right corner of a target view. show() wraps the target in a frame
 * that holds the bubble too.
 */
public class BadgeView extends TextView {
	View target;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.OVAL);
		bg.setColor(Color.RED);
		setBackground(bg);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		// Four density-independent pixels of side padding: on a screen of density 2.0 this is 8
		// pixels.
		int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, 0, pad, 0);
		setVisibility(View.GONE);
	}

	public void show() {
		if (getParent() == null) {
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout frame = new FrameLayout(getContext());
			frame.addView(target, new FrameLayout.LayoutParams(lp.width, lp.height));
			frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			parent.addView(frame, index, lp);
		}
		setVisibility(View.VISIBLE);
	}
}
