/*
 * Shows the license agreement page in a WebView below a toolbar whose up button returns to the
 * previous screen. The page URL is a base URL read from a system property, with a built-in
 * fallback, followed by "/agreement". The request carries an Accept-Language header taken from the
 * app's current language.
 */
package com.cynovel.videapp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cynovel.videapp.R;
import com.cynovel.videapp.tool.Utils;

import java.util.HashMap;
import java.util.Map;

public class AgreementFragment extends BaseFragment {

    public static AgreementFragment newInstance() {

        return new AgreementFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_agreement, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_add_contact);
        ((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.license_agreement));
        toolbar.setNavigationIcon(R.drawable.ic_ab_up_compat);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // init websettings
        WebView mWebView = (WebView) rootView.findViewById(R.id.webView);
        // The page loads with JavaScript and automatic image loading on. Overview mode zooms it
        // out so its width fits the screen.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        Map<String, String> extraHeaders = new HashMap<String, String>();
        String currentLocale = Utils.getLanguage();
        // The server can choose the agreement's language from this header.
        extraHeaders.put("Accept-Language", currentLocale);
        // The system property overrides the built-in base URL. The extra headers apply to this
        // first request.
        mWebView.loadUrl(System.getProperty("vide.avatar_url", "http://203.0.113.10/vide/v1.0") + "/agreement", extraHeaders);
        return rootView;
    }

    public interface AgreementCallback {
        void getAgreement(String url);
    }
}
