/*
 * Resize overlay for the floating panel host. It shows handles on the edges that may be dragged,
 * and handleTouch turns one touch gesture into a resize of the host. On down it swaps the live
 * content for a bitmap snapshot and picks an edge. Moves change this view's layout params and
 * position within minBound and maxBound. Up or cancel writes the new geometry back to the host,
 * restores the content, and schedules a fresh capture. A tap that drags no edge opens a dialog
 * whose seek bar and buttons change the host's scale.
 */
package com.rallebex.customnavbar;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallebex.customnavbar.demo.R;

import java.text.DecimalFormat;

public class NavBarView extends FrameLayout {
	@SuppressWarnings("unused")
	private final static String TAG = NavBarView.class.getName();

	/**
	 * Drag modes are chosen on each down; DRAGMODE_NONE marks a press away from every enabled
	 * edge, and such a gesture ends as a tap.
	 */
	private final static int DRAGMODE_TOP = 0;
	private final static int DRAGMODE_LEFT = 1;
	private final static int DRAGMODE_RIGHT = 2;
	private final static int DRAGMODE_BOTTOM = 3;
	private final static int DRAGMODE_NONE = 4;

	/**
	 * Which edges may be dragged, set once in the constructor from the layout type and used both
	 * for handle visibility and for the edge hit tests.
	 */
	private boolean topHandleEnabled;
	private boolean leftHandleEnabled;
	private boolean rightHandleEnabled;
	private boolean bottomHandleEnabled;
	private boolean settingsVisible;

	/**
	 * Pixel limits applied on both axes: the left and top edges stop at minBound, and the right
	 * and bottom edges stop at maxBound.
	 */
	private int minBound;
	private int maxBound;

	private Context context;
	private ImageView topHandle;
	private ImageView leftHandle;
	private ImageView rightHandle;
	private ImageView bottomHandle;
	private ImageView settingsIcon;
	private int minWidth;
	private int minHeight;
	private int dragMode;
	/**
	 * True from a down until the matching up or cancel; events outside that window are ignored.
	 */
	private boolean dragging;
	/**
	 * A private copy of the down event, because the system may reuse the original after dispatch.
	 * It is recycled when the gesture ends.
	 */
	private MotionEvent down;
	NavWidgetHostView host;

	/**
	 * Host geometry captured at down; every move works from these values plus the total offset
	 * from the down point, not from the previous move.
	 */
	private int startLeft;
	private int startTop;
	private int startWidth;
	private int startHeight;

	private int currentLeft;
	private int currentTop;
	private int currentWidth;
	private int currentHeight;

	/**
	 * Width of the edge zones in pixels: a third of the host's width on phone layouts, otherwise a
	 * third of its height.
	 */
	private float edgeSize;

	private AlertDialog dialog;

	public NavBarView(Context context, NavWidgetHostView host, int minBound,
			int maxBound, int navbarMinWidth, int navbarMinHeight) {
		super(context);

		this.context = context;
		this.minWidth = navbarMinWidth;
		this.minHeight = navbarMinHeight;
		this.host = host;
		this.minBound = minBound;
		this.maxBound = maxBound;

		dragMode = -1;
		dragging = false;

		// Phone layouts resize from the left and right edges, other layouts from the top and
		// bottom; the settings icon shows in both cases.
		if (NavigationPanelService.isPhoneLayout(context)) {
			leftHandleEnabled = true;
			topHandleEnabled = false;
			rightHandleEnabled = true;
			bottomHandleEnabled = false;

			settingsVisible = true;
		} else {
			leftHandleEnabled = false;
			topHandleEnabled = true;
			rightHandleEnabled = false;
			bottomHandleEnabled = true;

			settingsVisible = true;
		}

		setPadding(0, 0, 0, 0);

		FrameLayout.LayoutParams params;

		// Handle thickness and icon height in dp, scaled by display density below; at density 2.0
		// the handles are 28 px thick and the icon is 56 px tall.
		int shadowW = 14;
		int shadowH = 28;

		settingsIcon = new ImageView(context);
		settingsIcon.setImageResource(R.drawable.ic_settings_blue);
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int)(shadowH * getResources().getDisplayMetrics().density), Gravity.CENTER);
		addView(settingsIcon, params);

		leftHandle = new ImageView(context);
		leftHandle.setImageResource(R.drawable.handle_blue);
		// One handle image is rotated to face each edge: 90 for left, 270 for right, 180 for top,
		// and no rotation for bottom.
		leftHandle.setRotation(90);
		params = new FrameLayout.LayoutParams((int)(shadowW * getResources().getDisplayMetrics().density), LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL);
		addView(leftHandle, params);

		rightHandle = new ImageView(context);
		rightHandle.setImageResource(R.drawable.handle_blue);
		rightHandle.setRotation(270);
		params = new FrameLayout.LayoutParams((int)(shadowW * getResources().getDisplayMetrics().density), LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
		addView(rightHandle, params);

		topHandle = new ImageView(context);
		topHandle.setImageResource(R.drawable.handle_blue);
		topHandle.setRotation(180);
		params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(shadowW * getResources().getDisplayMetrics().density), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		addView(topHandle, params);

		bottomHandle = new ImageView(context);
		bottomHandle.setImageResource(R.drawable.handle_blue);
		params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(shadowW * getResources().getDisplayMetrics().density), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		addView(bottomHandle, params);

		if (leftHandle != null) {
			leftHandle.setVisibility(leftHandleEnabled ? View.VISIBLE : View.GONE);
		}

		if (topHandle != null) {
			topHandle.setVisibility(topHandleEnabled ? View.VISIBLE : View.GONE);
		}

		if (rightHandle != null) {
			rightHandle.setVisibility(rightHandleEnabled ? View.VISIBLE : View.GONE);
		}

		if (bottomHandle != null) {
			bottomHandle.setVisibility(bottomHandleEnabled ? View.VISIBLE : View.GONE);
		}

		if (settingsIcon != null) {
			settingsIcon.setVisibility(settingsVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Handles one resize gesture. Events must arrive as down, then moves, then up or cancel.
	 * Anything that arrives while no gesture is active is dropped, and a null event is ignored.
	 */
	public final void handleTouch(MotionEvent event) {
		if (event == null) {
			return;
		}

		final int action = event.getAction();

		// This is the same params object the layout holds, so changing its width or height takes
		// effect at requestLayout.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
		// dragging - already started dragging or just pressed down
		if (dragging || action == MotionEvent.ACTION_DOWN) {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					down = MotionEvent.obtain(event);
					startLeft = host.getPosX();
					startTop = host.getPosY();
					startWidth = host.getWidgetWidth();
					startHeight = host.getWidgetHeight();

					currentLeft = startLeft;
					currentTop = startTop;
					currentWidth = startWidth;
					currentHeight = startHeight;

					// Shows a snapshot of the host as this view's background and hides the live
					// content, so the drag resizes a picture rather than the real widget.
					setBackground(new BitmapDrawable(getResources(), host.getBitmap()));

					host.getContentView().setVisibility(View.INVISIBLE);

					// Uses integer division: a phone panel 300 px wide gets 100 px edge zones.
					if (NavigationPanelService.isPhoneLayout(context)) {
						edgeSize = startWidth / 3;
					} else {
						edgeSize = startHeight / 3;
					}

					if (down != null) {
						float x = down.getX();
						float y = down.getY();

						// Edges are tested in the order left, right, top, bottom, and the first
						// match wins. Down coordinates are compared directly with the host's
						// position, so they must share its coordinate space. Example: posX 100,
						// width 300, edge zone 100: x 150 picks left, x 350 picks right (past
						// 300), and x 250 picks none.
						if (leftHandleEnabled && x < host.getPosX() + edgeSize) {
							dragMode = DRAGMODE_LEFT;
						}
						else if (rightHandleEnabled && x > host.getPosX() + host.getWidgetWidth() - edgeSize) {
							dragMode = DRAGMODE_RIGHT;
						}
						else if (topHandleEnabled && y < host.getPosY() + edgeSize) {
							dragMode = DRAGMODE_TOP;
						}
						else if (bottomHandleEnabled && y > host.getPosY() + host.getWidgetHeight() - edgeSize) {
							dragMode = DRAGMODE_BOTTOM;
						}
						else {
							dragMode = DRAGMODE_NONE;
						}
					}

					dragging = true;
					break;
				case MotionEvent.ACTION_MOVE:
					if (down != null) {
						// Offsets are measured from the down point for the whole gesture and
						// truncated to whole pixels.
						int mdx = (int)(event.getX() - down.getX());
						int mdy = (int)(event.getY() - down.getY());

						switch (dragMode) {
							case DRAGMODE_TOP:
								// The top is kept at or below minBound first, and the height is
								// then kept at minHeight or more. The height clamp runs last, so
								// it wins when the two limits conflict.
								if (host.getPosY() + mdy < minBound) {
									mdy = minBound - host.getPosY();
								}
								if (startHeight - mdy < minHeight) {
									mdy = startHeight - minHeight;
								}
								// Dragging the top moves the origin and shrinks the height by the
								// same offset, so the bottom edge stays in place; the content view
								// moves with it.
								currentTop = startTop + mdy;
								currentHeight = startHeight - mdy;
								params.height = currentHeight;
								setY(currentTop);
		    					host.getContentView().setY(currentTop);
		    					break;
							case DRAGMODE_LEFT:
								// Example: minBound 0, posX 50, startWidth 200, mdx -80. The
								// offset is clamped to -50, which gives left 0 and width 250.
								if (host.getPosX() + mdx < minBound) {
									mdx = minBound - host.getPosX();
								}
								if (startWidth - mdx < minWidth) {
									mdx = startWidth - minWidth;
								}
								currentLeft = startLeft + mdx;
								currentWidth = startWidth - mdx;
								params.width = currentWidth;
								setX(currentLeft);
		    					host.getContentView().setX(currentLeft);
								break;
							case DRAGMODE_RIGHT:
								// The right edge changes only the width. Example: maxBound 1080,
								// posX 100, startWidth 800, mdx 300. Since 1200 exceeds 1080, mdx
								// becomes 180 and the width becomes 980.
								if (host.getPosX() + startWidth + mdx > maxBound) {
									mdx = maxBound - (host.getPosX() + startWidth);
								}
								if (startWidth + mdx < minWidth) {
									mdx = minWidth - startWidth;
								}
								currentWidth = startWidth + mdx;
								params.width = currentWidth;
								break;
							case DRAGMODE_BOTTOM:
								// The bottom edge mirrors the right edge on the vertical axis: it
								// is capped at maxBound and never goes below minHeight.
								if (host.getPosY() + startHeight + mdy > maxBound) {
									mdy = maxBound - (host.getPosY() + startHeight);
								}
								if (startHeight + mdy < minHeight) {
									mdy = minHeight - startHeight;
								}
								currentHeight = startHeight + mdy;
								params.height = currentHeight;
								break;
						}

						requestLayout();
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// A tap (no edge dragged) opens the configuration dialog
					if (action == MotionEvent.ACTION_UP && dragMode == DRAGMODE_NONE) {
						// getHitRect gives this view's bounds in its parent's coordinates, and the
						// up point is tested against them.
						Rect hitRect = new Rect();
						getHitRect(hitRect);

						host.cancelDrag();

						// Only an up that ends inside the view opens the dialog; host.cancelDrag
						// has already run in either case.
						if (hitRect.contains((int)event.getX(), (int)event.getY())) {
							LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View ll = inflater.inflate(R.layout.config_dialog, null);
							TextView textViewScale = (TextView)ll.findViewById(R.id.textViewScale);
							final DecimalFormat df = new DecimalFormat("0.00");
							SeekBar seekBarScale = (SeekBar)ll.findViewById(R.id.seekBarScaleDialog);
							// Progress 0..990 maps to a scale of progress/100 + 0.10, which covers
							// 0.10 to 10.00; a scale of 1.00 starts at progress 90.
							seekBarScale.setMax(990);
							seekBarScale.setProgress((int)(100.0 * host.getScale() - 10.0));
							textViewScale.setText(df.format(host.getScale()));
							Button btnDec = (Button)ll.findViewById(R.id.buttonDec);
							// The hold buttons step progress by 5, which is 0.05 of scale, every
							// 250 ms; ScaleSeekListener turns each progress change into the host's
							// scale.
							btnDec.setOnTouchListener(new DecrementTouchListener(this, seekBarScale));
							Button btnInc = (Button)ll.findViewById(R.id.buttonInc);
							btnInc.setOnTouchListener(new IncrementTouchListener(this, seekBarScale));
							seekBarScale.setOnSeekBarChangeListener(new ScaleSeekListener(this, textViewScale, df));
							AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
							alt_bld.setView(ll);
							alt_bld.setTitle(R.string.title_configuration);
							alt_bld.setPositiveButton(android.R.string.ok, new EmptyDialogClickListener(this));
							dialog = alt_bld.create();
							// The system alert window type lets the dialog open from this view's
							// context rather than from an activity, and appear above other apps.
							dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
							dialog.show();
						}
					}

					// Commits the dragged geometry; after a tap the current values still equal the
					// start values.
					host.setPosX(currentLeft);
					host.setPosY(currentTop);
					host.setWidgetWidth(currentWidth);
					host.setWidgetHeight(currentHeight);

					setBackground(null);

					host.getContentView().setVisibility(View.VISIBLE);
					
					// Captures a fresh bitmap 50 ms later, which gives the relayout time to run
					// first.
					postDelayed(new CaptureBitmapRunnable(this), 50);

					if (down != null) {
						down.recycle();
						down = null;
					}

					// The gesture is over; moves and ups wait for the next down.
					dragging = false;
					break;
			}
		}
	}

	/**
	 * Cancels the most recently built config dialog, if there is one.
	 */
	public final void dismissConfigDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
	}
}
