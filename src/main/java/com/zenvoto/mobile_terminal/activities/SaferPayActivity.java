/*
 * Shows a payment page in a WebView and turns its navigation into an activity result. onCreate
 * sets orientation from the stored device-type preference, loads the redirect_url extra, and
 * checks each page start: a URL ending in /success finishes with a success status, and one ending
 * in /fail or /abort cancels. The back key and the close button both open the same confirmation
 * dialog, and its yes button also cancels. Cancelling aborts the transaction through a FillingApi
 * and returns payment_status "cancel".
 */
package com.zenvoto.mobile_terminal.activities;

import app.api.FillingApi;

import res.AnimRes;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import app.cardselect.PumpSelectionFragment;

import app.helpers.DialogFactory;
import app.helpers.PrefsUtils;

public class SaferPayActivity extends androidx.appcompat.app.AppCompatActivity {

    private static final String TAG = "SaferPayActivity";
    /**
     * Built by setupDialog, the last step of onCreate. The back press and the close button both
     * show it.
     */
    private AlertDialog dialog;
    /**
     * Created on first use in finishWithCancel; nothing else in this class assigns it.
     */
    private FillingApi fillingApi;
    private boolean isMobileDevice;

    /**
     * Aborts the transaction before returning the result, then closes with the configured
     * animations. The FillingApi is built on first use with a null first argument.
     */
    private void finishWithCancel() {
        if (fillingApi == null) {
            fillingApi = new FillingApi(null, this);
        }
        fillingApi.abortTransaction();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("payment_status", "cancel");
        setResult(RESULT_CANCELED, resultIntent);
        finish();
        // Calling this right after finish applies the given enter and exit animations to this
        // closing transition.
        overridePendingTransition(AnimRes.enterAnim, AnimRes.exitAnim);
    }

    /**
     * Unlike the cancel path it does not call abortTransaction. Only the payment_status value
     * "success" sets this result apart from the cancel result.
     */
    private void finishWithSuccess(){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("payment_status", "success");
        setResult(RESULT_CANCELED, resultIntent);
        finish();
        overridePendingTransition(AnimRes.enterAnim, AnimRes.exitAnim);
    }

    private void setupDialog() {
        dialog = DialogFactory.createDialogWithTwoButtons(this,
                getResources().getString(StringIds.cancelPaymentTitle),
                getResources().getString(StringIds.cancelPaymentMessage),
                getResources().getString(StringIds.cancelPaymentYes),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finishWithCancel();
                        // The static flag is reset only when the stored preference says this is
                        // not a mobile device; otherwise it is left unchanged.
                        if (!isMobileDevice) PumpSelectionFragment.paymentDone = false;
                    }
                },
                getResources().getString(StringIds.cancelPaymentNo),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
    }

    public void showConfirmDialog() {
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        showConfirmDialog();
    }

    @SuppressLint({"SetJavaScriptEnabled", "SourceLockedOrientationActivity"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the value that SplashScreenActivity stores at start-up.
        isMobileDevice = PrefsUtils.getBooleanPref(this, "is_mobile_device_key");
        if (isMobileDevice) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(LayoutIds.activitySaferPay);

        // Without extras no page is loaded, and only the close button and back press remain
        // usable.
        if (getIntent() != null) {
            Bundle data = getIntent().getExtras();
            if (data != null) {
                String redirectUrl = data.getString("redirect_url");
                WebView webView = findViewById(ViewIds.webView);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.d(TAG, "OnPageFinished " + url);
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        Log.d(TAG, "OnPageStarted " + url);
                        // Matching on the suffix at page start stops loading before the result
                        // page renders. For example, .../payment/success finishes with success and
                        // .../abort cancels; any other URL loads normally.
                        if (url.endsWith("/success")) {
                            view.stopLoading();
                            finishWithSuccess();
                        } else if (url.endsWith("/fail") || url.endsWith("/abort")) {
                            view.stopLoading();
                            finishWithCancel();
                        }
                        super.onPageStarted(view, url, favicon);
                    }
                });
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(redirectUrl);
            }
        }

        ImageButton closeButton = findViewById(ViewIds.closeButton);
        // The null check allows layouts that have no close button; the back press still reaches
        // the dialog.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmDialog();
                }
            });
        }

        // The dialog's yes listener reads isMobileDevice, which is set earlier in this method.
        setupDialog();
    }
}
