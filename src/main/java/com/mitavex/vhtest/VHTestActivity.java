/*
 * An Activity that only shows the product option detail layout on top of the base VHActivity
 * setup.
 */
package com.mitavex.vhtest;

import android.os.Bundle;

import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.VHActivity;

public class VHTestActivity extends VHActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_option_fragment_detail);
	}

}
