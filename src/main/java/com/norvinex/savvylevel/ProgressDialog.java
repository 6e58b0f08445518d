/*
 * Shows an indeterminate spinner in a dialog themed with R.style.ProgressDialog. The shorter show
 * overloads fill in defaults of style 0, not cancelable and no cancel listener, then call the
 * four-argument form. That form builds the dialog, shows it and returns it for the caller to
 * dismiss.
 */
package com.norvinex.savvylevel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Progress dialog of your choice
 * Output a progress dialog of your favorite style
 *
 */
public class ProgressDialog extends Dialog {

	public static final int STYLE0 = 0;
	public static final int STYLE1 = 1;
	public static final int STYLE2 = 2;
	
	public ProgressDialog(Context context) {
		super(context, R.style.ProgressDialog);
	}

	public static ProgressDialog show(Context context) {
		return show(context, STYLE0);
	}
	
	public static ProgressDialog show(Context context, int style) {
		return show(context, style, false);
	}
	
	public static ProgressDialog show(Context context, int style, boolean cancelable) {
		return show(context, style, cancelable, null );
	}
	
	public static ProgressDialog show(Context context, int style,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		ProgressDialog dialog = new ProgressDialog (context);
		dialog.setTitle( null );
		dialog.setCancelable(cancelable);
		// One flag controls both back-key cancelling and cancelling on an outside touch.
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.setOnCancelListener(cancelListener);
		ProgressBar progressBar = new ProgressBar(context);
		// The style0 drawable is the default; STYLE1 or STYLE2 replaces it, and any other style
		// keeps style0.
		Drawable drawable = context.getApplicationContext().getResources().getDrawable(R.drawable.progressbar_style0);
		progressBar.setIndeterminateDrawable(drawable);
		if (style == STYLE1) 
			drawable = context.getApplicationContext().getResources().getDrawable(R.drawable.progressbar_style1);
		else if (style == STYLE2) 
			drawable = context.getApplicationContext().getResources().getDrawable(R.drawable.progressbar_style2);
		progressBar.setIndeterminateDrawable(drawable);
		// The spinner is added at its own size as the dialog's only content.
		dialog.addContentView( progressBar , new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.show();
		return dialog;
	}
}
