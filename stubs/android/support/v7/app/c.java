/*
 * Stand-in for the support library's alert dialog and its builder, under the member names this
 * app calls; the platform AlertDialog does the work.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog
{
	protected c(Context context)
	{
		super(context);
	}

	/** The builder's parameters. */
	public static class Params
	{
		public Context a;
		public CharSequence f;
		public CharSequence g;
		public View h;
		public DialogInterface.OnClickListener i;
		public DialogInterface.OnCancelListener j;
		public CharSequence k;
		public DialogInterface.OnClickListener l;
	}

	public static class a
	{
		public final Params a = new Params();

		public a(Context context)
		{
			a.a = context;
		}

		/** The message. */
		public a b(CharSequence message)
		{
			a.g = message;
			return this;
		}

		/** The content view. */
		public a a(View view)
		{
			a.h = view;
			return this;
		}

		/** The positive (OK) button. */
		public a a(DialogInterface.OnClickListener listener)
		{
			a.i = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener)
		{
			a.j = listener;
			return this;
		}

		/** Creates the dialog. */
		public c a()
		{
			c dialog = new c(a.a);
			if (a.f != null)
				dialog.setTitle(a.f);
			if (a.g != null)
				dialog.setMessage(a.g);
			if (a.h != null)
				dialog.setView(a.h);
			dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.i);
			if (a.k != null)
				dialog.setButton(BUTTON_NEGATIVE, a.k, a.l);
			dialog.setOnCancelListener(a.j);
			return dialog;
		}
	}
}
