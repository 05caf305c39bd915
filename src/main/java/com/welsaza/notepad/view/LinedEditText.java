/*
 * Extends EditText with ruled lines and link handling. onDraw paints grey lines under each text
 * line before the text itself is drawn. Each text change schedules a Linkify pass, which turns web
 * addresses, email addresses and phone numbers into URLSpans. Touch-downs and D-pad centre presses
 * record the URLSpan under the cursor, if any, and onCreateContextMenu turns that span into an
 * Open, Email or Call item that fires the span's click.
 */
package com.welsaza.notepad.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Layout;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.widget.EditText;

public class LinedEditText extends EditText {
	private Boolean mLinesVisible = true;
	private Boolean mLinkifyEnabled = true;
	/**
	 * Refreshed on each touch-down and each D-pad centre press, null when no URLSpan is there;
	 * read when the context menu is built.
	 */
	private URLSpan urlSpanTouched;

	private Runnable linkifyRunnable = new Runnable() {
		public void run() {
			Linkify.addLinks(LinedEditText.this, Linkify.ALL);
			// Linkify can switch the view to link-click movement; this restores arrow-key movement
			// so the caret and keys work as in a plain editor.
			LinedEditText.this.setMovementMethod(ArrowKeyMovementMethod.getInstance());
		}
	};

	public LinedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinedEditText(Context context) {
		super(context);
	}

	public void setLinesVisible(Boolean b) {
		mLinesVisible = b;
	}

	public void setLinkifyEnabled(Boolean b) {
		mLinkifyEnabled = b;
		linkify(0);
	}

	public void linkify(int delay) {
		// Cancelling any pending pass first means rapid typing keeps pushing the pass back, so it
		// runs once typing pauses.
		removeCallbacks(linkifyRunnable);
		if (mLinkifyEnabled != null && mLinkifyEnabled) {
			// A delay below 1 runs on the next UI loop; any positive delay waits a fixed 1000 ms,
			// whatever value is given.
			if (delay < 1) {
				post(linkifyRunnable);
			} else {
				postDelayed(linkifyRunnable, 1000);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw lines across page
		if (mLinesVisible) {
			Paint paint = new Paint();
			paint.setColor(0xFFDDDDDD);
			int x1 = 0, y1, x2 = this.getWidth();
	
			// Taking the larger of the text height and the view height rules the empty area below
			// short text too.
			int maxHeight = Math.max(this.getLayout().getHeight(), this.getHeight());
			int incrementer = this.getLineHeight();
	
			// Starts at the first line's baseline and steps by one line height, drawing 1px lower;
			// baseline 30, line height 40 and maxHeight 200 give lines at 31, 71, 111, 151 and
			// 191.
			for (y1 = this.getLineBounds(0, null); y1 < maxHeight; y1 += incrementer) {
				canvas.drawLine(x1, y1 + 1, x2, y1 + 1, paint);
			}
		}

		super.onDraw(canvas);
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		if (urlSpanTouched != null) {
			Uri uri = Uri.parse(urlSpanTouched.getURL());
			String scheme = uri.getScheme();
			int prefixLength = 0;
			String menuLabel = "Open ";

			// "mailto:x" becomes "Email x" and "tel:123" becomes "Call 123"; any other scheme
			// shows "Open " followed by the whole URL.
			if (scheme.equals("mailto")) {
				prefixLength = "mailto:".length();
				menuLabel = "Email ";
			} else if (scheme.equals("tel")) {
				prefixLength = "tel:".length();
				menuLabel = "Call ";
			}

			menuLabel += urlSpanTouched.getURL().substring(prefixLength);
			menu.add(Menu.NONE, Menu.NONE, Menu.NONE, menuLabel).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						urlSpanTouched.onClick(LinedEditText.this);
						return true;
					}
				});
		}
		super.onCreateContextMenu(menu);
	}

	/**
	 * Check if the user has touched a link and set 'urlSpanTouched' accordingly.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// super handles the touch first, and its result is returned unchanged.
		boolean result = super.onTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// Converts view coordinates to layout coordinates by removing padding and adding
			// scroll, so the offset lookup finds the text under the finger.
			x -= this.getTotalPaddingLeft();
			y -= this.getTotalPaddingTop();
			x += this.getScrollX();
			y += this.getScrollY();

			Layout layout = this.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);
			getUrlSpanAtPosition(off);
		}

		return result;
	}

	/**
	 * Check if the pressed key was a click and set 'urlSpanTouched' accordingly.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			getUrlSpanAtPosition(getSelectionEnd());
		}        
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Check if there is a link at the given position and save for future actions.
	 */
	protected void getUrlSpanAtPosition(int offset) {
		ClickableSpan[] link = getText().getSpans(offset, offset, ClickableSpan.class);
		// Only the first clickable span at the offset is checked; a clickable span that is not a
		// URLSpan clears the record.
		if (link.length == 0 || (!(link[0] instanceof URLSpan))) {
			urlSpanTouched = null;
		} else {
			urlSpanTouched = (URLSpan) link[0];
		}
	}

	/**
	 * Linkify text with a 1 second wait.
	 */
	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Every edit restarts the one-second wait, so links are refreshed once typing stops.
		linkify(1000);
	}
}
