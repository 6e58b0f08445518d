package com.norvinex.savvylevel.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norvinex.savvylevel.Attributes;
import com.norvinex.savvylevel.Dialogs;
import com.norvinex.savvylevel.MainActivity;
import com.norvinex.savvylevel.R;

/**
 * Builds and shows the span-units dialog as soon as it is constructed, letting the user pick
 * millimetres or inches.
 */
public class SpanUnitsDialog {

	public SpanUnitsDialog( Context context ) { spanUnitsDialog( context );	}

	private void spanUnitsDialog( Context context ) {
				
		// The context must be a MainActivity, or this cast throws ClassCastException.
		final MainActivity main = (MainActivity) context;
			
		// create the dialog for spanUnits
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle( R.string.span_units );
		builder.setMessage( R.string.span_message );
		builder.setIcon( R.drawable.ic_action_span );
		
		// create buttons and add to view
		RadioGroup group = new RadioGroup( context );
		group.setOrientation( RadioGroup.HORIZONTAL );
		group.setGravity( Gravity.CENTER_HORIZONTAL );
		RadioButton buttonMm = new RadioButton(context);
		buttonMm.setText( "mm    " );
		group.addView( buttonMm, 0 );
		RadioButton buttonInch = new RadioButton(context);
		buttonInch.setText( "inches" );
		group.addView( buttonInch, 1 );
		
		// A one-element array lets the anonymous listener update the choice from inside its
		// callback. MILLIMETERS is 0 and INCHES is 1, matching the child order added above.
		final char[] idx = new char[ 1 ];
		
		// Any unit value other than MILLIMETERS is shown as inches.
		if ( Attributes.getSpanUnits() == Attributes.MILLIMETERS ) {
			buttonMm.setChecked(true);
			idx[ 0 ] = Attributes.MILLIMETERS;
		}
		else { 
			buttonInch.setChecked(true);
			idx[ 0 ] = Attributes.INCHES;
		}
  
        builder.setView( group );

        // track the selected unit when the checked button changes
        group.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged( RadioGroup group, int checkedId ) {
                        // get selected radio button from radioGroup
                        int selectedId = group.indexOfChild (group.findViewById( checkedId ) );
                        // save the current radio index
                        idx[ 0 ] = (char) selectedId;
                    }
                });

        // add a cancel button
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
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
            	Attributes.setSpanUnits( idx[ 0 ] );
            	// Reads the value back from Attributes, so the fragment gets whatever setSpanUnits
            	// stored.
            	main.getFrag().setSpanUnits( Attributes.getSpanUnits() );
            	dialog.dismiss();
            }
         });

        // Runs for Ok, Cancel, back and outside taps alike, so the active flag is always cleared.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    @Override
		    public void onDismiss( DialogInterface dialog ){
		    	Dialogs.setDialogActive( false );
		    }
		});
        
    	Rect displayRectangle = new Rect();
    	main.getWindow().getDecorView().getWindowVisibleDisplayFrame( displayRectangle );
    	int rectWidth = displayRectangle.width();
        
        // Show before resizing, then copy the shown window's attributes so only the width changes.
        AlertDialog dialog = builder.show();

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom( dialog.getWindow().getAttributes() );
		
	    // For example, a visible width of 1080 with a scale of 0.9 gives 972 px. A scale of zero
	    // or less keeps the default width.
	    if ( main.xDialogScale > 0 ) params.width = ( int ) ( rectWidth * main.xDialogScale );
	    
		dialog.getWindow().setAttributes( params );
		
		main.getDialogs().setDialogDividerColor( dialog );
			    	
    	// Set after show and cleared only by the dismiss listener.
    	Dialogs.setDialogActive( true );
		
	}

}
