/*
 * Abstract full-screen PopupWindow that subclasses fill with a content view. It sizes itself to
 * the display, dismisses on touches in the subclass's empty-space layout and calls the onShow and
 * onPostShow hooks around showing. Subclasses must assign mLayoutEmptySpace before calling
 * setContentView, which attaches the dismissing touch listener to it.
 */
package com.beltania.sdk.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

abstract class IGPopupMenu extends PopupWindow {

	protected Context 		mContext = null;
	protected View 			mMainView = null;
	protected WindowManager mWindowManager = null;	
	protected FrameLayout   mLayoutEmptySpace = null;	
	
	public IGPopupMenu(Context pContext) {
		super(pContext);				
		
		mContext = pContext;
		
		setBackgroundDrawable(new BitmapDrawable());
		setTouchable(true);
		setFocusable(true);
		setOutsideTouchable(true);
	}

	@Override
	public void setContentView(View pContentView) {
		mMainView = pContentView;		

		mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		
		// Returning false lets the touch go on to other handlers after the dismiss.
		mLayoutEmptySpace.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});
		
		super.setContentView(mMainView);
		
	}
	
	public boolean show(View pView) {

		setTouchable(true);
		setFocusable(true);
		setOutsideTouchable(true);		
		
		onShow();
		
		// onShow runs before the popup is sized and shown; onPostShow runs after it is on screen.
		setWidth(mWindowManager.getDefaultDisplay().getWidth());
		setHeight(mWindowManager.getDefaultDisplay().getHeight());
		
		this.showAtLocation(pView, Gravity.NO_GRAVITY, 0, 0);
		
		onPostShow();
		
		return true;
	}

	@Override
	public void dismiss() {
		
		super.dismiss();		
	}

	public void invalidate() {
	
		// refresh the layout 
		if(super.isShowing()) {		
			// Resizes a visible popup to the current display size, e.g. after a rotation; does
			// nothing while hidden.
			super.update(
					mWindowManager.getDefaultDisplay().getWidth(), 
					mWindowManager.getDefaultDisplay().getHeight());
		}		
	}

	abstract void onShow();
	abstract void onPostShow();

}
