/*
 * Shows a screen whose WebView loads the Licenses.html page bundled in the app's assets, set up
 * once in onCreate.
 */
package de.bralevel.dashface;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import de.infonova.ifas.R;

public class OpenSourceLicenseActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.open_source_licenses);
    
    WebView view = (WebView) findViewById(R.id.webview);
    view.loadUrl("file:///android_asset/Licenses.html");
  }
}
