/*
 * Hosts the Cordova web app: after standard activity setup it loads the configured launch URL.
 */
package com.ralberio.Phoenix;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set by <content src> in config.xml
        loadUrl(launchUrl);
    }
}
