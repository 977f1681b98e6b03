/*
 * Shows the bundled help pages in a zoomable WebView under a colored action bar whose up button
 * closes the screen. The asset folder is chosen from the device language. Analytics is initialized
 * in onCreate, then started and stopped with the visible lifecycle.
 */
package com.cyvelio.microscope.view.help;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyvelio.microscope.R;
import com.cyvelio.microscope.googleanalytisc.GoogleAnalyticsUtil;

public class HelperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper);

        // The theme must provide an action bar; getActionBar() returns null otherwise, and the
        // calls below would throw.
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#7A9800"))); //주측 색상 입힘


        getActionBar().setTitle(R.string.str_helper);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayUseLogoEnabled(false);

        WebView mwebHelper = this.findViewById(R.id.webViewHelper);
        // Wide viewport plus overview mode lay the page out at its own width and zoom out to fit;
        // zoom then works with on-screen controls.
        mwebHelper.getSettings().setUseWideViewPort(true);
        mwebHelper.getSettings().setLoadWithOverviewMode(true);
        mwebHelper.setScrollbarFadingEnabled(false);
        mwebHelper.getSettings().setSupportZoom(true);
        mwebHelper.getSettings().setBuiltInZoomControls(true);
        mwebHelper.getSettings().setDisplayZoomControls(true);
        mwebHelper.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // Only the language code is compared, so any region matches: zh_TW and zh_CN both load
        // help_zh, and every other language falls back to help.
        if(getResources().getConfiguration().locale.getLanguage().equals("ko"))
        {
            mwebHelper.loadUrl("file:///android_asset/help_ko/index.htm");
        }
        else if(getResources().getConfiguration().locale.getLanguage().equals("zh"))
        {
            mwebHelper.loadUrl("file:///android_asset/help_zh/index.htm");
        }
        else
        {
            mwebHelper.loadUrl("file:///android_asset/help/index.htm");
        }


        GoogleAnalyticsUtil.init(this, "HelperActivity");

    }


    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalyticsUtil.stop(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen, but the item still goes to super, whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
