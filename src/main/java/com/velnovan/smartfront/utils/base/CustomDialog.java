/*
 * Builds a simple dialog in code. The Builder collects a title, a message and one positive button
 * with its listener. create lays out the message above the button in a vertical LinearLayout.
 * Tapping the button passes the dialog and BUTTON_POSITIVE to the listener; the dialog does not
 * dismiss itself, so the listener decides. Each create call builds a new dialog from the same
 * settings.
 */
package com.velnovan.smartfront.utils.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Must be called with a non-null listener before the button can be tapped, since the click
		 * handler calls it directly.
		 */
		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveButtonText = text;
			positiveButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			// final so the click handler can pass this dialog to the listener.
			final CustomDialog dialog = new CustomDialog(context);
			// Fields that were not set stay null, giving an empty title or text.
			dialog.setTitle(title);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			// Padding values are raw pixels, not density-independent units.
			layout.setPadding(32, 16, 32, 16);
			TextView messageView = new TextView(context);
			messageView.setText(message);
			layout.addView(messageView);
			Button positive = new Button(context);
			positive.setText(positiveButtonText);
			positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is given BUTTON_POSITIVE, as for a platform dialog's positive
					// button.
					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			layout.addView(positive);
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
