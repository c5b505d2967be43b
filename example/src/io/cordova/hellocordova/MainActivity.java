package io.cordova.hellocordova;

import android.os.Bundle;
import org.apache.cordova.*;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        // Extras are null when the launching intent carries none. Without the flag, the activity
        // stays in front.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            // This sends the whole task back and does not finish it, so onCreate still goes on to
            // load the page.
            moveTaskToBack(true);
        }

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
