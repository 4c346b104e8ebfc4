// Stand-in for the Tooltip of it.sephiroth.android.library.targettooltip (no version is served on Maven Central): the members the app calls, a popup with the text at the anchor.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip
{
	public enum Gravity
	{
		/**
		 * Only placements above and below the anchor exist here, whereas the library also places
		 * tooltips left, right and centred.
		 */
		TOP, BOTTOM
	}

	public interface TooltipView
	{
		/**
		 * This is the only action here, whereas the library's TooltipView can also hide and remove
		 * a shown tooltip.
		 */
		void show();
	}

	public static TooltipView make(Context context, Builder builder)
	{
		return new TooltipPopup(context, builder);
	}

	/**
	 * What a touch inside or outside the tooltip does: close it, and whether the touch is consumed.
	 */
	public static final class ClosePolicy
	{
		boolean insideClose;
		boolean insideConsume;
		boolean outsideClose;
		boolean outsideConsume;

		public ClosePolicy insidePolicy(boolean close, boolean consume)
		{
			insideClose = close;
			insideConsume = consume;
			return this;
		}

		public ClosePolicy outsidePolicy(boolean close, boolean consume)
		{
			outsideClose = close;
			outsideConsume = consume;
			return this;
		}
	}

	/**
	 * The floating animation: this stand-in shows the tooltip still.
	 */
	public static final class AnimationBuilder
	{
		public static final AnimationBuilder DEFAULT = new AnimationBuilder();
	}

	public static final class Builder
	{
		final int id;
		View anchor;
		Gravity gravity = Gravity.BOTTOM;
		ClosePolicy closePolicy = new ClosePolicy();
		long showDuration;
		long activateDelay;
		long showDelay;
		Typeface typeface;
		CharSequence text = "";
		int maxWidth;
		boolean arrow;
		boolean overlay;

		public Builder(int id)
		{
			this.id = id;
		}

		public Builder anchor(View view, Gravity gravity)
		{
			this.anchor = view;
			this.gravity = gravity;
			return this;
		}

		/**
		 * @param showDuration the tooltip closes by itself after this many ms (0 = never)
		 */
		public Builder closePolicy(ClosePolicy policy, long showDuration)
		{
			this.closePolicy = policy;
			this.showDuration = showDuration;
			return this;
		}

		/**
		 * Touches are ignored for this many ms after the tooltip appears.
		 */
		public Builder activateDelay(long ms)
		{
			this.activateDelay = ms;
			return this;
		}

		public Builder showDelay(long ms)
		{
			this.showDelay = ms;
			return this;
		}

		public Builder typeface(Typeface typeface)
		{
			this.typeface = typeface;
			return this;
		}

		public Builder text(CharSequence text)
		{
			this.text = text;
			return this;
		}

		public Builder maxWidth(int maxWidth)
		{
			this.maxWidth = maxWidth;
			return this;
		}

		public Builder withArrow(boolean arrow)
		{
			this.arrow = arrow;
			return this;
		}

		/**
		 * Dims the screen behind the tooltip while it is shown.
		 */
		public Builder withOverlay(boolean overlay)
		{
			this.overlay = overlay;
			return this;
		}

		public Builder floatingAnimation(AnimationBuilder animation)
		{
			return this;
		}

		public Builder build()
		{
			return this;
		}
	}

	private static final class TooltipPopup implements TooltipView
	{
		private final Builder builder;
		private final TextView content;
		private final PopupWindow popup;
		private final Handler handler = new Handler(Looper.getMainLooper());
		private long shownAt;

		TooltipPopup(Context context, Builder builder)
		{
			this.builder = builder;

			content = new TextView(context);
			content.setId(builder.id);
			content.setTextColor(Color.WHITE);
			content.setBackgroundColor(Color.argb(230, 33, 33, 33));
			content.setPadding(24, 16, 24, 16);
			if (builder.typeface != null)
				content.setTypeface(builder.typeface);
			if (builder.maxWidth > 0)
				content.setMaxWidth(builder.maxWidth);
			// The arrow points at the anchor: above the text when shown below it, and below when above.
			CharSequence arrow = builder.gravity == Gravity.BOTTOM ? "\u25B2\n" : "\n\u25BC";
			content.setText(builder.arrow ? (builder.gravity == Gravity.BOTTOM ? arrow + builder.text.toString() : builder.text + arrow.toString()) : builder.text);
			content.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

			popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popup.setOutsideTouchable(true);
			popup.setTouchInterceptor(this::onTouch);
		}

		@Override
		public void show()
		{
			handler.postDelayed(this::showNow, builder.showDelay);
		}

		private void showNow()
		{
			View anchor = builder.anchor;
			if (anchor == null || anchor.getWindowToken() == null)
				return;

			content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
			int y = builder.gravity == Gravity.BOTTOM ? 0 : -(anchor.getHeight() + content.getMeasuredHeight());
			popup.showAsDropDown(anchor, x, y);
			shownAt = SystemClock.uptimeMillis();

			if (builder.overlay)
				dimBehind();
			if (builder.showDuration > 0)
				handler.postDelayed(popup::dismiss, builder.showDuration);
		}

		private void dimBehind()
		{
			View root = popup.getContentView().getRootView();
			if (root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams)
			{
				android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) root.getLayoutParams();
				params.flags |= android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				params.dimAmount = 0.3f;
				((android.view.WindowManager) content.getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(root, params);
			}
		}

		private boolean onTouch(View view, MotionEvent event)
		{
			if (SystemClock.uptimeMillis() - shownAt < builder.activateDelay)
				return false;

			boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
			if (!outside && event.getAction() != MotionEvent.ACTION_DOWN)
				return false;

			boolean close = outside ? builder.closePolicy.outsideClose : builder.closePolicy.insideClose;
			if (close)
				popup.dismiss();

			return outside ? builder.closePolicy.outsideConsume : builder.closePolicy.insideConsume;
		}
	}
}
