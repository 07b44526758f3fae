/*
 * Shows the bundled help page from res/raw in a WebView, with an up button that returns to Main.
 */
package org.syvivia.radartrap;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class Help extends AppCompatActivity {
	
	WebView mWebView;	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        // Needs a theme with an action bar, since the result is used without a null check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mWebView = findViewById(R.id.webview);
		
		String url = "file:///android_res/raw/help.html";
		mWebView.loadUrl(url);		         
    }
            
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	        case android.R.id.home:
	        	// go back to the main activity
				Intent intent = new Intent(this, Main.class);
        		// CLEAR_TOP brings back an existing Main by dropping the activities above it
        		// instead of stacking a new copy; finish then removes this screen.
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            finish();
	            return true;
    	}
        // Other items are left unhandled.
        return false;
    }
    
}
