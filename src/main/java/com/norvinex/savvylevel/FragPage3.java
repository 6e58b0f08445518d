/*
 * Uses all of FragPage1's behaviour but inflates frag_page3; createViews then looks up the same
 * view ids, so that layout must provide each one.
 */
package com.norvinex.savvylevel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * FragPage3 establishes Page 3 fragment's UI
 *
 */
public class FragPage3 extends FragPage1 {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the view.
		View view = inflater.inflate(R.layout.frag_page3, container, false);
		createViews(view);
		return view;
	}
	
}
