/*
 * Hosts one app widget in its own window and adds two modes. In the long-press drag mode, touches
 * are intercepted after a held press and dragEndCallback is told when the drag ends. In resizing,
 * beginDrag swaps the widget for a NavBarView overlay. Resizing and restoring run as runnables
 * posted 50, 100 and 150 ms apart, while a bitmap snapshot in a separate window covers the widget
 * as its window is hidden, resized and shown again. windowManager and windowParams must be set
 * before these paths run.
 */
package com.rallebex.customnavbar;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.rallebex.utilities.DebugLog;

public class NavWidgetHostView extends AppWidgetHostView {
	static final String TAG = NavWidgetHostView.class.getName();

	protected Context context;
	private int touchSlop; // distance finger is allowed to move for a tap
	/**
	 * Set once LongPressRunnable's long click is handled; onInterceptTouchEvent then takes over
	 * the gesture.
	 */
	boolean longPressed;
	private float downX;
	private float downY;
	/**
	 * Widget's inner view, set in prepareView and null until then; it is laid out at widget size
	 * times scale and drawn at 1/scale.
	 */
	protected View content;
	/**
	 * Latest copy of content made by captureBitmap; it stays null until a drawing cache was
	 * available.
	 */
	private Bitmap bitmap;
	WindowManager windowManager;
	WindowManager.LayoutParams windowParams;
	/**
	 * Snapshot window params: full width, anchored bottom-left, and neither focusable nor
	 * touchable, so the snapshot never takes input.
	 */
	private WindowManager.LayoutParams overlayParams;
	/**
	 * Taken off by DragStartRunnable and put back by endDrag or RestoreWidgetRunnable.
	 */
	Drawable savedBackground;
	/**
	 * True from beginDrag until finishDrag; while it is set, every touch is meant for the resize
	 * overlay.
	 */
	private boolean sizing;

	/**
	 * Widget offset along the bar: the window x or y in the normal state, and the content offset
	 * while the window is expanded.
	 */
	int posX;
	int posY;
	int widgetWidth;
	int widgetHeight;
	/**
	 * Content is laid out at widget size times scale and drawn at 1/scale; a value of zero or
	 * below makes updateWidgetSize do nothing.
	 */
	private double scale = 1;
	private ImageView imageView;
	private RelativeLayout layout;
	private ResizeCallback resizeCallback;
	private DragEndCallback dragEndCallback;
	private Runnable longPressRunnable = new LongPressRunnable(this);
	/**
	 * Resize and restore steps posted with delays; cancelPendingRunnables removes all six so a new
	 * begin or finish never overlaps an old sequence.
	 */
	private Runnable hideRunnable = new HideViewRunnable(this);
	private Runnable dragStartRunnable = new DragStartRunnable(this);
	private Runnable overlayRunnable = new ResizeOverlayRunnable(this);
	private Runnable restoreHideRunnable = new HideWidgetRunnable(this);
	private Runnable restoreRunnable = new RestoreWidgetRunnable(this);
	private Runnable showRunnable = new ShowWidgetRunnable(this);
	/**
	 * Created anew by each beginDrag and added as a child by ResizeOverlayRunnable.
	 */
	NavBarView resizeOverlay;
	/**
	 * Params for adding resizeOverlay; beginDrag copies the current widget size into them.
	 */
	FrameLayout.LayoutParams layoutParams;

	public NavWidgetHostView(final Context context) {
		super(context);
		this.context = context;
		this.layout = new RelativeLayout(getContext());
		this.imageView = new ImageView(getContext());
		this.layout.addView(this.imageView);
		// TYPE_SYSTEM_ERROR places the snapshot in a high window layer, and NOT_TOUCHABLE lets
		// touches reach the widget window beneath it.
		this.overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 0, 0,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);
		this.overlayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		this.overlayParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		// Created while widgetWidth and widgetHeight are still 0; beginDrag fills in the real size
		// before these params are used.
		this.layoutParams = new FrameLayout.LayoutParams(this.widgetWidth, this.widgetHeight);
		this.touchSlop = ViewConfiguration.get(this.context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		final int action = event.getAction();
		// While sizing, every event is intercepted so this view's touch listener receives it;
		// NavBarTouchListener passes it on to handleOverlayTouch.
		if (this.sizing) return true;

		// pass touch events through to the children
		final NavigationPanelService instance = NavigationPanelService.getInstance();
		// When cancelHighlight() returns true, the event skips all the long-press tracking below.
		if (instance != null && instance.cancelHighlight()) return false;

		// intercept all touch events after a long press occurred
		if (this.longPressed) {
			// long press cancelled?
			if (action == MotionEvent.ACTION_CANCEL) this.cancelLongPress();
			// long press ended?
			else if (action == MotionEvent.ACTION_UP) this.endLongPress(true);
			// touch sequence is over
			this.longPressed = false;
			// Returning true makes the framework send the rest of the gesture to this view's own
			// touch handling and send a cancel to the children, so longPressed can be reset for
			// the next gesture.
			return true;
		}

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// remember where touch started
				this.downX = event.getX();
				this.downY = event.getY();

				// wait for a long press
				this.removeCallbacks(this.longPressRunnable);
				// Removing the old callback first keeps only one long press pending.
				// LongPressRunnable fires after the system timeout unless a move past the slop, a
				// cancel or an up removes it.
				this.postDelayed(this.longPressRunnable, ViewConfiguration.getLongPressTimeout());

				break;

			case MotionEvent.ACTION_MOVE: {
				// calculate move distance
				final float xDiff = Math.abs(event.getX() - this.downX);
				// Each axis is compared on its own. With a slop of 16, a move of 12 right and 12
				// down, about 17 diagonally, keeps the long press pending.
				final float yDiff = Math.abs(event.getY() - this.downY);

				// if finger moved beyond the touch slop, cancel long press
				if (xDiff > this.touchSlop || yDiff > this.touchSlop) this.removeCallbacks(this.longPressRunnable);

				break;
			}

			case MotionEvent.ACTION_CANCEL:
				// touch canceled
				this.removeCallbacks(this.longPressRunnable);
				break;

			case MotionEvent.ACTION_UP:
				// cancel a pending long press
				this.removeCallbacks(this.longPressRunnable);

				// make the window focusable so the inner views can receive the click
				if (this.windowManager != null && this.windowParams != null) {
					try {
						// The window is normally not focusable. Clearing the flag makes it
						// focusable only for this tap, and FocusableRunnable sets the flag back.
						this.windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
						this.windowManager.updateViewLayout(this, this.windowParams);
					} catch (Exception e) {
						DebugLog.error(TAG, "onInterceptTouchEvent: can't make window focusable:");
						DebugLog.error(TAG, e);
					}

					// The up is handed directly to the first child once the window is focusable,
					// which requires a child to exist.
					this.getChildAt(0).dispatchTouchEvent(event);

					// make panel not focusable again
					this.postDelayed(new FocusableRunnable(this), 100);
				}

				break;
		}

		return false;
	}

	@Override
	public void cancelLongPress() {
		// Overrides the framework cancel so that every cancel also ends a drag with changeConfig
		// false.
		this.endLongPress(false);
	}

	private void endLongPress(final boolean changeConfig) {
		// This calls super rather than this.cancelLongPress, which would loop back into
		// endLongPress.
		super.cancelLongPress();

		// changeConfig is true only when an up ends a long press; every cancel passes false.
		if (dragEndCallback != null) dragEndCallback.onDragEnd(changeConfig);

		this.longPressed = false;
		this.removeCallbacks(this.longPressRunnable);
	}

	@Override
	protected void prepareView(final View view) {
		super.prepareView(view);
		this.content = view;
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.content.getLayoutParams();
		// Pinning the content top-left with pivot 0,0 makes the scaling in updateWidgetSize shrink
		// it toward that corner, so it stays aligned with the window origin.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		this.content.setLayoutParams(params);
		this.content.setPivotX(0);
		this.content.setPivotY(0);
		updateWidgetSize();
	}

	private void updateWidgetSize() {
		// Size setters called before prepareView only store their values; prepareView applies them
		// once content exists.
		if (this.content == null) return;
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.content.getLayoutParams();

		// Example: a 200×48 px widget at scale 1.5 lays its content out at 300×72 and draws it at
		// 0.667, filling the 200×48 slot.
		if (this.scale > 0) {
			params.width = (int)(this.widgetWidth * this.scale);
			params.height = (int)(this.widgetHeight * this.scale);
			this.content.setScaleX((float)(1 / this.scale));
			this.content.setScaleY((float)(1 / this.scale));
			this.content.setLayoutParams(params);
			// updateAppWidgetSize expects dp, so pixels are divided by density, and the same size
			// is given as minimum and maximum. At density 2, 300×72 px becomes 150×36 dp.
			final int minWidth = (int)(params.width / getResources().getDisplayMetrics().density);
			final int minHeight = (int)(params.height / getResources().getDisplayMetrics().density);
			this.updateAppWidgetSize(null, minWidth, minHeight, minWidth, minHeight);
		}
	}

	/**
	 * longPressRunnable is not removed here; the touch paths and endLongPress clear it.
	 */
	private synchronized void cancelPendingRunnables() {
		this.removeCallbacks(this.hideRunnable);
		this.removeCallbacks(this.dragStartRunnable);
		this.removeCallbacks(this.overlayRunnable);
		this.removeCallbacks(this.restoreHideRunnable);
		this.removeCallbacks(this.restoreRunnable);
		this.removeCallbacks(this.showRunnable);
	}

	public final void beginDrag(final int minBound, final int maxBound, final int minWidth, final int minHeight) {
		// The snapshot overlay is shown first, and the hide, expand and add-overlay steps follow
		// at 50, 100 and 150 ms, so the snapshot covers the widget while its window changes.
		this.cancelPendingRunnables();
		// sizing is set before anything is posted, so touches go to the overlay at once.
		this.sizing = true;
		this.resizeOverlay = new NavBarView(getContext(), this, minBound, maxBound, minWidth, minHeight);
		// The overlay sits at the widget's offset because the expanded window starts at 0.
		this.resizeOverlay.setX(posX);
		this.resizeOverlay.setY(posY);

		// prepare for hiding widget
		this.layoutParams.width = this.widgetWidth;
		this.layoutParams.height = this.widgetHeight;
		this.showOverlay();

		// hide original window
		this.postDelayed(this.hideRunnable, 50);

		// expand original window for resizing
		this.postDelayed(this.dragStartRunnable, 100);

		// add config overlay
		this.postDelayed(this.overlayRunnable, 150);
	}

	public final void endDrag(final boolean horizontal) {
		// finishDrag(true) dismisses the config dialog and removes the overlay, but it does not
		// run the timed restore steps, which are replaced by the direct reset below.
		this.finishDrag(true);
		this.setBackground(this.savedBackground);

		// horizontal picks the axis to shrink back, which mirrors the isPhoneLayout choice in
		// DragStartRunnable.
		if (horizontal) {
			this.windowParams.width = widgetWidth;
			this.windowParams.x = posX;
			this.content.setX(0);
		} else {
			this.windowParams.height = widgetHeight;
			this.windowParams.y = posY;
			this.content.setY(0);
		}

		// resizeCallback is called without a null check here, so it must be set before endDrag.
		this.resizeCallback.onResize(this);
	}

	public final void cancelDrag() {
		this.finishDrag(false);
	}

	private void finishDrag(final boolean confirmed) {
		// Without an overlay, no beginDrag is in progress and only sizing is cleared.
		if (this.resizeOverlay != null) {
			if (confirmed) this.resizeOverlay.dismissConfigDialog();

			if (this.resizeOverlay != null) {
				// Cancelling the pending steps first means an overlay that ResizeOverlayRunnable
				// has not yet added will never be added.
				this.cancelPendingRunnables();

				if (this.resizeOverlay.isShown()) removeView(this.resizeOverlay);

				// restore widget
				if (!confirmed) {
					// notify listener of new widget size
					if (this.resizeCallback != null) this.resizeCallback.onResize(this);

					this.showOverlay();

					// hide original window
					this.postDelayed(this.restoreHideRunnable, 50);
					this.postDelayed(this.restoreRunnable, 100);
					this.postDelayed(this.showRunnable, 150);
				}
			}
		}

		// sizing is cleared even when there was no overlay, so a stray finish just returns touches
		// to normal handling.
		this.sizing = false;
	}

	private synchronized void showOverlay() {
		// re-layout overlay
		if (NavigationPanelService.isPhoneLayout(this.context)) {
			this.overlayParams.x = 0;
			this.overlayParams.y = 0 - this.widgetHeight;
			this.imageView.setX(this.posX);
		} else {
			this.overlayParams.x = 0 - this.widgetWidth;
			this.overlayParams.y = 0;
			this.imageView.setY(this.posY);
		}

		// A fresh snapshot is taken on every call, so captureBitmap needs content to be set.
		this.captureBitmap();

		// Without any snapshot yet there is nothing to cover the changes with.
		if (this.windowManager != null && this.bitmap != null) {
			final Matrix m = new Matrix();
			m.postScale((float)(1 / this.scale), (float)(1 / this.scale));
			// The snapshot is trimmed by 2 px on the right and bottom and scaled by 1/scale. At
			// scale 2 a 300×72 capture becomes 298×70, drawn at 149×35.
			final Bitmap orig = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth() - 2, this.bitmap.getHeight() - 2, m, false);
			this.imageView.setPadding(0, 0, 0, 1);
			this.imageView.setImageBitmap(orig);
			// Removing any earlier overlay first stops the window manager from rejecting the same
			// layout being added twice.
			removeOverlay();
			this.windowManager.addView(this.layout, this.overlayParams);
		}
	}

	final synchronized void removeOverlay() {
		if (this.windowManager != null && this.layout != null) {
			try {
				// Errors from removing a layout that is not attached are swallowed, so
				// ResizeOverlayRunnable and ShowWidgetRunnable can call this whether or not a
				// snapshot is showing.
				this.windowManager.removeView(this.layout);
			} catch (Exception e) {
			}
		}
	}

	public final float getDownX() {
		return this.downX;
	}

	public final void setDownX(final float downX) {
		this.downX = downX;
	}

	public final float getDownY() {
		return this.downY;
	}

	public final void setDownY(final float downY) {
		this.downY = downY;
	}

	public final void setWindowManager(final WindowManager windowManager) {
		this.windowManager = windowManager;
	}

	public final void setWindowParams(final WindowManager.LayoutParams windowParams) {
		this.windowParams = windowParams;
	}

	public final int getPosX() {
		return this.posX;
	}

	public final void setPosX(final int posX) {
		this.posX = posX;
	}

	public final int getPosY() {
		return this.posY;
	}

	public final void setPosY(final int posY) {
		this.posY = posY;
	}

	public final int getWidgetWidth() {
		return this.widgetWidth;
	}

	public final void setWidgetWidth(final int widgetWidth) {
		this.widgetWidth = widgetWidth;
		this.updateWidgetSize();
	}

	public final int getWidgetHeight() {
		return this.widgetHeight;
	}

	public final void setWidgetHeight(final int widgetHeight) {
		this.widgetHeight = widgetHeight;
		this.updateWidgetSize();
	}

	public final double getScale() {
		return this.scale;
	}

	public final void setScale(final double scale) {
		this.scale = scale;
		// Unlike the width and height setters, this also notifies resizeCallback so the new scale
		// can be stored.
		this.updateWidgetSize();
		if (this.resizeCallback != null) this.resizeCallback.onResize(this);
	}

	public final View getContentView() {
		return this.content;
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

	public final void captureBitmap() {
		this.content.setDrawingCacheEnabled(true);
		final Bitmap cache = this.content.getDrawingCache();
		// The cache is copied because it is released when caching is switched off below; when no
		// cache is produced, the previous bitmap is kept.
		if (cache != null) this.bitmap = Bitmap.createBitmap(cache);
		this.content.setDrawingCacheEnabled(false);
	}

	public final boolean isSizing() {
		return sizing;
	}

	public final void setDragEndCallback(final DragEndCallback dragEndCallback) {
		this.dragEndCallback = dragEndCallback;
	}

	public final void setResizeCallback(final ResizeCallback resizeCallback) {
		this.resizeCallback = resizeCallback;
	}

	public final boolean handleOverlayTouch(final MotionEvent event) {
		// Every path returns true, so while sizing the touch is always consumed.
		if (this.resizeOverlay == null) return true;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Coordinates are rounded to the nearest pixel. A down must fall in [posX,
				// posX+width) and [posY, posY+height) to reach the overlay; for example, posX 100
				// and width 200 accept x from 100 to 299.
				final int x = (int)(event.getX() + 0.5f);
				final int y = (int)(event.getY() + 0.5f);
				boolean handled = x >= this.posX;
				handled = handled && x < this.posX + this.widgetWidth;
				handled = handled && y >= this.posY;
				handled = handled && y < this.posY + this.widgetHeight;

				if (handled) {
					this.resizeOverlay.handleTouch(event);
					return true;
				}

				// touch started outside the widget
				this.finishDrag(false);
				break;
			}

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				this.resizeOverlay.handleTouch(event);
				break;

			case MotionEvent.ACTION_OUTSIDE:
				this.finishDrag(false);
				break;

			case MotionEvent.ACTION_MOVE:
				this.resizeOverlay.handleTouch(event);
				break;
		}

		return true;
	}
}
