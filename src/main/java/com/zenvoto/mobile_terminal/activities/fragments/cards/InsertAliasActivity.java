package com.zenvoto.mobile_terminal.activities.fragments.cards;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import res.LayoutIds;
import res.ViewIds;

/**
 * The payment page on which a card is added: it loads the RedirectUrl that the backend's
 * AliasInsert gave and ends when the page goes to its success, fail or abort address. Success
 * answers RESULT_OK with insert_status "success" and the token; anything else, the back key or the
 * close button, answers RESULT_CANCELED with insert_status "cancel".
 */
public class InsertAliasActivity extends androidx.appcompat.app.AppCompatActivity {

    private String token;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityInsertAlias);
        // Read once here. Every result, success or cancel, carries the token back.
        token = getIntent().getStringExtra("token");

        WebView webView = findViewById(ViewIds.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.endsWith("/success")) {
                    // Stops the result address from loading while the activity finishes.
                    view.stopLoading();
                    finishWith(RESULT_OK, "success");
                } else if (url.endsWith("/fail") || url.endsWith("/abort")) {
                    view.stopLoading();
                    finishWith(RESULT_CANCELED, "cancel");
                }
                super.onPageStarted(view, url, favicon);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        String redirectUrl = getIntent().getStringExtra("redirect_url");
        // Without a redirect URL the page stays blank, and only close or back end the screen.
        if (redirectUrl != null) {
            webView.loadUrl(redirectUrl);
        }

        findViewById(ViewIds.closeButton).setOnClickListener(view -> finishWith(RESULT_CANCELED, "cancel"));
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELED, "cancel");
    }

    private void finishWith(int resultCode, String status) {
        // The page, the close button and the back key can all fire. Only the first result counts.
        if (isFinishing()) {
            return;
        }
        Intent result = new Intent();
        result.putExtra("insert_status", status);
        result.putExtra("token", token);
        setResult(resultCode, result);
        finish();
    }
}
