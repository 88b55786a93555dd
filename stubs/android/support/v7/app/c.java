package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog under the obfuscated name the screens call
 * (no served artifact has it): an android.app.AlertDialog, made by its builder c.a with the
 * members the screens use. The two buttons say OK and Cancel.
 */
public class c extends AlertDialog {

	c(Context context) {
		super(context);
	}

	/** The builder: b(message), a(positive) and b(negative) buttons, a(cancel), a(view), b() creates. */
	public static class a {
		private final Context context;
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positive;
		private DialogInterface.OnClickListener negative;
		private DialogInterface.OnCancelListener cancel;

		public a(Context context) {
			this.context = context;
		}

		/** The setter whose argument the callers no longer pass; it changes nothing. */
		public a a() {
			return this;
		}

		public a b(String message) {
			this.message = message;
			return this;
		}

		public a a(View view) {
			this.view = view;
			return this;
		}

		public a a(DialogInterface.OnClickListener listener) {
			positive = listener;
			return this;
		}

		public a b(DialogInterface.OnClickListener listener) {
			negative = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			cancel = listener;
			return this;
		}

		public c b() {
			c dialog = new c(context);
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positive != null) {
				dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), positive);
			}
			if (negative != null) {
				dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negative);
			}
			dialog.setOnCancelListener(cancel);
			return dialog;
		}
	}
}
