/*
 * Builds and shows a dialog for editing the wheel span when the object is constructed, in the same
 * way the tow span dialog handles the tow value. The label joins a leading string resource, the
 * current unit word and a closing resource, and the text box is prefilled with the stored wheel
 * span. Ok hands the text to Attributes and updates the main activity's fragment from the stored
 * value. The Dialogs active flag is set after showing and cleared by the dismiss listener.
 */
package com.norvinex.savvylevel.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvinex.savvylevel.Attributes;
import com.norvinex.savvylevel.Dialogs;
import com.norvinex.savvylevel.MainActivity;
import com.norvinex.savvylevel.R;

public class WheelSpanDialog {

	public WheelSpanDialog( Context context ) { wheelSpanDialog( context ); }

	private void wheelSpanDialog( Context context ) {
				
		// The cast means only a MainActivity can open this dialog.
		final MainActivity main = (MainActivity) context;

		// create the dialog for wheel span
		final AlertDialog.Builder builder = new AlertDialog.Builder( context );
		builder.setTitle( R.string.wheel_span );
		
		String wheelText = "";
		
		// MILLIMETERS is labelled millimetres and any other unit code inches, matching
		// SpanUnitsDialog.
		if ( Attributes.getSpanUnits() == Attributes.MILLIMETERS ) {
			
			wheelText = " millimeters";
			
		} else {
			
			wheelText = " inches";
			
		}

		builder.setIcon( R.drawable.ic_action_span );

		// inflate the xml file for this view
  		LayoutInflater inflater = main.getLayoutInflater();
		View wheelView = inflater.inflate( R.layout.span_wheel, null );
		
		String sMessage = main.getString(R.string.span_message1);
		// This closing text differs from the one the tow dialog uses, so the two labels share
		// their opening part only.
		String eMessage = main.getString(R.string.span_message2);
		
		TextView textView = ( TextView ) wheelView.findViewById( R.id.wheelTextView );		
		textView.setText( sMessage + wheelText + eMessage );

		final EditText et = ( EditText ) wheelView.findViewById( R.id.edit_wheelspan );
		et.setText( String.valueOf( Attributes.getSpanWheel() ) );
		et.setSelection( et.getText().length() );
		
		final ImageView wheelImageView = ( ImageView ) wheelView.findViewById( R.id.wheelImageView );
		
		// add the views to the dialog		
		builder.setView( wheelView );

        // add a cancel button
		builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
            	dialog.dismiss();
            }
         });
        
        // add an ok button
		builder.setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
            	// apply the selection and set text
            	Attributes.setSpanWheel( et.getText().toString() );
            	// The fragment gets the value as Attributes stored it after parsing the typed
            	// string, not the text exactly as typed.
            	main.getFrag().setWheelSpan( Attributes.getSpanWheel() );
            	dialog.dismiss();
            }
         });

		builder.setOnDismissListener( new DialogInterface.OnDismissListener() {
		    @Override
		    public void onDismiss( DialogInterface dialog ){
		    	// Every dismissal path ends here, including both buttons, since each of them calls
		    	// dismiss().
		    	Dialogs.setDialogActive( false );
		    }
		});

    	Rect displayRectangle = new Rect();
    	main.getWindow().getDecorView().getWindowVisibleDisplayFrame( displayRectangle );
    	int rectWidth = displayRectangle.width();
    	// The visible height limits the picture and, when yDialogScale is positive, sets the
    	// dialog height; for example, 1920 pixels gives an image no taller than 576.
    	int rectHeight = displayRectangle.height();

    	// limit the image height to 30% of the visible screen
		wheelImageView.setMaxHeight( ( int ) ( 0.3 * rectHeight) );
		
        AlertDialog dialog = builder.show();

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom( dialog.getWindow().getAttributes() );
		
	    if ( main.xDialogScale > 0 ) params.width = ( int ) ( rectWidth * main.xDialogScale );
		// A positive yDialogScale of 0.5 on a visible height of 1920 gives a dialog height of 960;
		// zero or below keeps the height already in the copied attributes.
		if ( main.yDialogScale > 0 ) params.height = ( int ) ( rectHeight * main.yDialogScale );
	    
		dialog.getWindow().setAttributes( params );
		
		main.getDialogs().setDialogDividerColor( dialog );

    	Dialogs.setDialogActive( true );
    	
	}
	
}
