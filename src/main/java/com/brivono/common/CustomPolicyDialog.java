/*
 * Builds a modal dialog with a title, a message and up to two buttons, set up through a chained
 * Builder and put together in create(). The Builder setters only store values. create() inflates
 * the layout, applies each value or its fallback, and hooks each button to its stored listener,
 * passing the dialog itself as the DialogInterface argument. When no message is given, the body
 * becomes a fixed sentence whose two bracketed document names are blue links that open
 * WebviewActivity with a title and a URL from NetConstants. The buttons never dismiss the dialog
 * themselves; that is left to the listeners.
 */
package com.brivono.common;

import com.brivono.net.NetConstants;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bjxz.srhy.R;
import com.symetor.szeasybankone.activity.WebviewActivity;

/**
 * Plain Dialog subclass; all of its setup happens in Builder.create(), which uses the themed
 * constructor.
 */
public class CustomPolicyDialog extends Dialog {

	public CustomPolicyDialog(Context context) {
		super(context);
	}

	public CustomPolicyDialog(Context context, int theme) {
		super(context, theme);
	}

	public interface ClickItemCallback {
		void onClick(String itemName);
	}

	/**
	 * Collects dialog settings. Every setter returns this so calls can be chained. Nothing is
	 * built until create() runs, and the dialog it returns still has to be shown by the caller.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String content_message;
		private String positiveBtnText;
		private String negativeBtnText;
		private DialogInterface.OnClickListener positiveBtnClickListener;
		private DialogInterface.OnClickListener negativeBtnClickListener;

		/**
		 * Title shown when no title was set, or when the title set was null or empty.
		 */
		private final static String TITLE = "服务协议和隐私政策";

		/**
		 * Default body text, used when no message was set. setContent marks fixed character ranges
		 * inside it, so those offsets must be updated whenever this text changes.
		 */
		private final static String CONTENT = "我们将通过《服务协议》和《隐私政策》帮助您了解我们收集、使用、存储和共享个人信息的情况，以及您所享有的相关权利。";

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * The resource must hold unstyled text. getText returns a CharSequence, and the cast only
		 * succeeds when that CharSequence is a String.
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setContentMessage(String content_message) {
			this.content_message = content_message;
			return this;
		}

		public Builder setContentMessage(int content_message) {
			this.content_message = (String) context
					.getText(content_message);
			return this;
		}

		/**
		 * A null or empty label hides this button in create(). A null listener leaves the button
		 * visible but with no click handler.
		 */
		public Builder setPositiveBtn(String positiveBtnText,
									  DialogInterface.OnClickListener listener) {
			this.positiveBtnText = positiveBtnText;
			this.positiveBtnClickListener = listener;
			return this;
		}

		public Builder setPositiveBtn(int positiveBtnText,
									  DialogInterface.OnClickListener listener) {
			this.positiveBtnText = (String) context
					.getText(positiveBtnText);
			this.positiveBtnClickListener = listener;
			return this;
		}

		/**
		 * Same rules as the positive button. create() also copes with a layout that has no
		 * negative button.
		 */
		public Builder setNegativeBtn(String negativeBtnText,
									  DialogInterface.OnClickListener listener) {
			this.negativeBtnText = negativeBtnText;
			this.negativeBtnClickListener = listener;
			return this;
		}

		public Builder setNegativeBtn(int negativeBtnText,
									  DialogInterface.OnClickListener listener) {
			this.negativeBtnText = (String) context
					.getText(negativeBtnText);
			this.negativeBtnClickListener = listener;
			return this;
		}

		/**
		 * Returns a new dialog that is not yet shown, or null if a resource field lookup throws
		 * NoSuchFieldError, so callers must check for null. The layout is inflated with no parent,
		 * which is what the lint suppression covers.
		 */
		@SuppressLint("InflateParams")
		public CustomPolicyDialog create() {
			LayoutInflater inflater = LayoutInflater.from(context);
			// instantiate the extendable dialog theme
			try {
				// Uses the Dialog style resource as the window theme.
				final CustomPolicyDialog dialog = new CustomPolicyDialog(
						context, R.style.Dialog);
				// inflate and adjust layout
				View layout = inflater.inflate(R.layout.custom_policy_dialog_layout,
						null);
				dialog.addContentView(layout, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				TextView titleView = layout
						.findViewById(R.id.confirm_dialog_title);
				// TextUtils.isEmpty is true for both null and empty text, so either case falls
				// back to TITLE; the title view is made visible on both branches.
				if (TextUtils.isEmpty(title)) {
					titleView.setText(TITLE);
					titleView.setVisibility(View.VISIBLE);
				} else {
					titleView.setVisibility(View.VISIBLE);
					titleView.setText(title);
				}

				if (!TextUtils.isEmpty(positiveBtnText)) {
					((Button) layout.findViewById(R.id.positiveButton))
							.setText(positiveBtnText);
					// With no listener, no click handler is attached, so tapping the button
					// neither runs anything nor dismisses the dialog.
					if (positiveBtnClickListener != null) {
						((Button) layout.findViewById(R.id.positiveButton))
								.setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// The listener receives the built dialog and
												// BUTTON_POSITIVE, following the
												// DialogInterface.OnClickListener contract.
												positiveBtnClickListener.onClick(
														dialog,
														DialogInterface.BUTTON_POSITIVE);
											}
										});
					}
				} else {
					layout.findViewById(R.id.positiveButton).setVisibility(
							View.GONE);
				}

				if (!TextUtils.isEmpty(negativeBtnText)) {
					((Button) layout.findViewById(R.id.negativeButton))
							.setText(negativeBtnText);
					if (negativeBtnClickListener != null) {
						((Button) layout.findViewById(R.id.negativeButton))
								.setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												negativeBtnClickListener.onClick(
														dialog,
														DialogInterface.BUTTON_NEGATIVE);
											}
										});
					}
				} else {
					// The null check lets layouts without a negative button work. The positive
					// button lookup has no such check.
					if (layout.findViewById(R.id.negativeButton) != null) {
						layout.findViewById(R.id.negativeButton).setVisibility(
								View.GONE);
					}
				}

				TextView contentTextView = layout
						.findViewById(R.id.content_message);

				// Only an empty message produces the linked default text. A custom message is
				// shown as plain text with no links.
				if (TextUtils.isEmpty(content_message)) {
					setContent(contentTextView);
				} else {
					contentTextView.setText(content_message);
					contentTextView.setVisibility(View.VISIBLE);
				}

				dialog.setContentView(layout);

				return dialog;
			} catch (NoSuchFieldError e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Marks two ranges of CONTENT as clickable and blue, with exclusive end offsets. CONTENT
		 * starts with five characters before the first bracket, so [5,11) covers 《服务协议》. The 和 at
		 * index 11 is skipped, and [12,18) covers 《隐私政策》.
		 */
		private void setContent(TextView tvTest) {
			SpannableString spannableString = new SpannableString(CONTENT);
			ClickableSpan userServingSpan = new ClickableSpan() {

				public void onClick(View view) {
					// Each tap builds a fresh intent carrying the title and url extras for
					// WebviewActivity.
					Intent intent = new Intent(context, WebviewActivity.class);
					intent.putExtra("title", "用户服务");
					intent.putExtra("url", NetConstants.UserServingURL);
					context.startActivity(intent);
				}

			};
			spannableString.setSpan(userServingSpan, 5, 11,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


			ClickableSpan privacySpan = new ClickableSpan() {

				public void onClick(View view) {
					Intent intent = new Intent(context, WebviewActivity.class);
					intent.putExtra("title", "隐私保护");
					intent.putExtra("url", NetConstants.PrivacyURL);
					context.startActivity(intent);
				}

			};
			spannableString.setSpan(privacySpan, 12, 18,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


			// Two separate span objects are needed, because a span instance holds only one range
			// in a Spannable; setting the same object again would move it.
			ForegroundColorSpan blueColorSpan1 = new ForegroundColorSpan(context.getResources().getColor(R.color.bg_blue));
			ForegroundColorSpan blueColorSpan2 = new ForegroundColorSpan(context.getResources().getColor(R.color.bg_blue));

			spannableString.setSpan(blueColorSpan1, 5, 11,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			spannableString.setSpan(blueColorSpan2, 12, 18,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

			tvTest.setText(spannableString);
			// Without LinkMovementMethod the TextView does not pass touches to the ClickableSpans,
			// so the links would not respond.
			tvTest.setMovementMethod(LinkMovementMethod.getInstance());

		}

		private void test(TextView tvTest) {
			SpannableString ss = new SpannableString("打电话，发短信，发邮件，百度一下");
			URLSpan phoneSpan = new URLSpan("tel:10000000000");
			ss.setSpan(phoneSpan, 0, 3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			URLSpan smsSpan = new URLSpan("smsto:10000000000");
			ss.setSpan(smsSpan, 4, 7,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			URLSpan emailSpan = new URLSpan("mailto:someone@mail.example");
			ss.setSpan(emailSpan, 8, 11,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			URLSpan urlSpan = new URLSpan("http://www.baidu.com");
			ss.setSpan(urlSpan, 12, 16,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			tvTest.setText(ss);
			tvTest.setMovementMethod(LinkMovementMethod.getInstance());

			// replace the URL spans with clickable ones
			CharSequence text = tvTest.getText();

			if (text instanceof Spannable) {
				int end = text.length();
				Spannable sp = (Spannable) tvTest.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				style.clearSpans();// should clear old spans
				for (URLSpan url : urls) {
					CustomClickUrlSpan myURLSpan = new CustomClickUrlSpan(
							url.getURL(), new CustomClickUrlSpan.OnLinkClickListener() {
						@Override
						public void onLinkClick(View view) {
							Toast.makeText(context, "跳转", Toast.LENGTH_SHORT).show();
						}
					});
					style.setSpan(myURLSpan, sp.getSpanStart(url),
							sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				tvTest.setText(style);
			}

		}

	}
}
