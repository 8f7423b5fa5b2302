/*
 * Wraps a Dialog's content in a FrameLayout it owns, so the padding, minimum height and height cap
 * set through its methods apply to whatever layout is inflated. The root's onMeasure reads
 * maxDialogHeight on every pass, while the width is set on the window itself.
 */
package com.zenletia.sdk.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A Dialog whose content sits in a root view that keeps its padding and height bounds.
 */
public class BaseDialog extends Dialog {
	/**
	 * Zero or less means no cap; only onMeasure reads it.
	 */
	public int maxDialogHeight;
	public final FrameLayout contentRoot;

	public BaseDialog(Context context) {
		super(context);
		contentRoot = new FrameLayout(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// Example: the parent offers 1200 px and the cap is 800, so the root is measured
				// AT_MOST 800; if the parent offers 600, it gets AT_MOST 600, so the cap never
				// makes the dialog taller.
				if (maxDialogHeight > 0) {
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(
							Math.min(MeasureSpec.getSize(heightMeasureSpec), maxDialogHeight), MeasureSpec.AT_MOST);
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};
	}

	@Override
	public void setContentView(int layoutResID) {
		// Clearing first lets this be called again without stacking layouts. Inflating with attach
		// set to true puts the view under contentRoot, so it gets FrameLayout params and sits
		// inside the root's padding.
		contentRoot.removeAllViews();
		getLayoutInflater().inflate(layoutResID, contentRoot, true);
		super.setContentView(contentRoot);
	}

	public void setContentPadding(int left, int top, int right, int bottom) {
		contentRoot.setPadding(left, top, right, bottom);
	}

	/**
	 * Only the width is fixed here; the height wraps the content, so the root's minimum and cap
	 * decide it.
	 */
	public void setDialogWidth(int width) {
		getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setMinDialogHeight(int height) {
		contentRoot.setMinimumHeight(height);
	}

	public void setMaxDialogHeight(int height) {
		maxDialogHeight = height;
	}

	public View getContentRoot() {
		return contentRoot;
	}
}
