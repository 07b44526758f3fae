package org.syvivia.radartrap;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen that only shows the add_radar_form layout, with the action bar's up button enabled.
 */
public class AddRadarForm extends AppCompatActivity {

    /**
     * onCreate method
     * 
     *  @param savedInstanceState Bundle, our saved instance state
     *  @return void
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_radar_form);
		
		// set home button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
