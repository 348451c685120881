/*
 * Launcher activity: CordovaActivity sets itself up in super.onCreate, and then launchUrl, the
 * start page that setup reads, is loaded.
 */
package io.lorlatia.ydw;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity: the Cordova page that loads the plugins declared in res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
