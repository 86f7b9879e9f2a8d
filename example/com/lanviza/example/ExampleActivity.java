package com.lanviza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanviza.LanviZa;

import java.util.HashMap;
import java.util.Map;

/**
 * An app's activity that records its session with LanviZa. The server's endpoint is a setting:
 * the lanviza.endpoint system property, by default the server stand-in on this machine.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Hello from the LanviZa example");
        setContentView(text);

        LanviZa.setServerEndpoint(System.getProperty("lanviza.endpoint", "http://localhost:8947/services/"));
        LanviZa.begin(this, "EXAMPLE-TOKEN");

        Map traits = new HashMap();
        traits.put(LanviZa.IDENTITY_TRAIT_EMAIL_ADDRESS, "jane@example.com");
        LanviZa.identify("jane", traits);
        LanviZa.setScreenName("Welcome");
        LanviZa.addEvent("example-opened");
    }
}
