/*
 * Forwards the url extra of its launching intent unchanged to MainActivity, then finishes itself.
 */
package com.brarinor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class RedirectActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String url = getIntent().getStringExtra("url");
        Log.d("PUSH_TAP", "RedirectActivity url=" + url);
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("url", url);
        // A running MainActivity is reused and receives the extra through onNewIntent.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
