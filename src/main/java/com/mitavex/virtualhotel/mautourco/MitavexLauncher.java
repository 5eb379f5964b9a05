/*
 * The launcher entry point, which reuses VHMainActivity unchanged.
 */
package com.mitavex.virtualhotel.mautourco;

import android.os.Bundle;

import com.mitavex.vhactivity.VHMainActivity;

public class MitavexLauncher extends VHMainActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
