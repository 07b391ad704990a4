/*
 * Hosts one WebView that loads the URL in the fragment's "url" argument and keeps followed links
 * inside itself, reporting each to the host MainActivity. goBack returns true after stepping back
 * through page history, or false when there is none, so the caller can handle back itself.
 */
package net.velsatro.jw;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BrowserFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = (WebView) inflater.inflate(R.layout.fragment_browser, container, false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each followed link counts towards the next interstitial; the page opens here.
                ((MainActivity) getActivity()).enqueueClick();
                // false makes the WebView load the link in place.
                return false;
            }
        });
        // The fragment needs a "url" argument before it is shown, since getArguments() is read
        // here.
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }

    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
