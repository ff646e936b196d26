/*
 * Shows one offer's survey page. onCreate reads the address and placement from the Intent that
 * TapResearch.open builds and styles the action bar from TapResearch's settings. It then loads the
 * page in a JavaScript-enabled WebView and tells both listeners the survey opened. onDestroy tells
 * them it closed, then lets TapResearch ask the server for rewards and a fresh session. Each
 * listener is fetched from its manager at that moment, so one set while the screen is open hears
 * of the close.
 */
package com.fenlania.sdk;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlania.internal.PlacementsListenerManager;
import com.fenlania.internal.SurveyListenerManager;

/**
 * The survey screen: the survey address of an offer in a WebView, under an action bar with the
 * text and colours set through TapResearch. Opening and closing it reach the listeners.
 */
public class SurveyActivity extends Activity {
    /**
     * TapResearch.open puts the offer's survey address and placement id under these extra keys.
     */
    static final String EXTRA_URL = "survey_url";
    static final String EXTRA_PLACEMENT = "placement_identifier";
    /**
     * Kept from onCreate so onDestroy reports the close for the same placement.
     */
    private String placementIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        placementIdentifier = getIntent().getStringExtra(EXTRA_PLACEMENT);
        TapResearch tapResearch = TapResearch.getInstance();
        // getActionBar returns null when the theme has no action bar, and then no styling applies.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Custom text replaces the Activity title, and a text colour, if set, spans the whole
            // title.
            SpannableString title = new SpannableString(tapResearch.getActionBarText() != null ? tapResearch.getActionBarText() : getTitle());
            if (tapResearch.getActionBarTextColor() != null) {
                title.setSpan(new ForegroundColorSpan(tapResearch.getActionBarTextColor()), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            actionBar.setTitle(title);
            if (tapResearch.getActionBarColor() != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(tapResearch.getActionBarColor()));
            }
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
        setContentView(webView);

        TapResearchSurveyListener surveyListener = SurveyListenerManager.getInstance().getListener();
        TapResearchPlacementsListener placementsListener = PlacementsListenerManager.getInstance().getListener();
        if (surveyListener != null) {
            surveyListener.onSurveyModalOpened();
        }
        if (placementsListener != null) {
            placementsListener.onSurveyModalOpened(placementIdentifier);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TapResearchSurveyListener surveyListener = SurveyListenerManager.getInstance().getListener();
        TapResearchPlacementsListener placementsListener = PlacementsListenerManager.getInstance().getListener();
        if (surveyListener != null) {
            surveyListener.onSurveyModalClosed();
        }
        if (placementsListener != null) {
            placementsListener.onSurveyModalClosed(placementIdentifier);
        }
        // Runs after both listeners are told, so the rewards and session requests are queued last.
        TapResearch.getInstance().onSurveyClosed();
    }
}
