/*
 * Shows a post-call survey in a WebView and closes itself shortly after the user submits the form.
 * start launches it only while the "present_post_call" preference is true (true when unset),
 * passing the survey URL and call id as extras. loadSurveyUrl appends query parameters taken from
 * the signed-in client and session. Submission is detected by watching WebView requests whose URL
 * contains "form/submit": on Lollipop and later only POST requests count, through the request
 * overload, and on older releases any request counts, through the string overload.
 */
package io.pristine.eyesight.presentation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.pristine.eyesight.R;
import io.pristine.eyesight.databinding.ActivityPostCallSurveyBinding;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Session;
import io.pristine.eyesight.api.presentation.BaseAppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PostCallSurveyActivity extends BaseAppCompatActivity {

    public static void start(final Context context, final String surveyUrl, final String callId) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("present_post_call", true)) {
            final Intent intent = new Intent(context, PostCallSurveyActivity.class);
            intent.putExtra("URL", surveyUrl);
            intent.putExtra("CALL ID", callId);
            // NEW_TASK lets a non-activity context start the survey.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            FileLogger.info("[PCSA]", "Not creating post call survey, disabled in settings");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActivityPostCallSurveyBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_post_call_survey);
        {
            setSupportActionBar(binding.toolbar);
            final WebView webview = binding.webView;

            getIntent().getStringExtra("URL");
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
                    final WebResourceResponse response;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        response = super.shouldInterceptRequest(view, url);
                    } else {
                        if (url.contains("form/submit")) {
                            FileLogger.debug("[PCSA]", "User submitted survey");
                            finishAfterSubmit();
                        }
                        response = super.shouldInterceptRequest(view, url);
                    }
                    return response;
                }

                @SuppressLint("NewApi")
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final String method = request.getMethod();
                        final String url = request.getUrl().toString();
                        if (method.equals("POST") && url.contains("form/submit")) {
                            FileLogger.debug("[PCSA]", "User submitted survey");
                            finishAfterSubmit();
                        }
                    }
                    // Always returns super's response, so every request still loads normally;
                    // interception here only observes.
                    return super.shouldInterceptRequest(view, request);
                }
            });
            // disable cache
            webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webview.getSettings().setJavaScriptEnabled(true);
            setTitle("Survey");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.close);
            loadSurveyUrl(webview);
            webview.setBackgroundColor(Color.BLACK);
        }
    }

    private void loadSurveyUrl(final WebView webview) {
        final Intent intent = getIntent();
        String url = intent.getStringExtra("URL");
        final Client client = apiService.getLiveClient().getSelfClient().get();
        final Session session = apiService.getLiveClient().getSelfSession().get();
        try {

            url += "?domainname=" + URLEncoder.encode(client.domain.get().getName(), "UTF-8");
            url += "&displayname=" + URLEncoder.encode(client.name.get(), "UTF-8");
            url += "&role=" + URLEncoder.encode(client.role.get(), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            FileLogger.error("[PCSA]", "Failed to encode UTF-8", e);
        }
        // Create Personalized Typeform URL
        url += "&domainid=" + client.domain.get().domainId.get();
        url += "&callid=" + intent.getStringExtra("CALL ID");
        url += "&sessionid=" + session.sessionId;


        FileLogger.verbose("[PCSA]", "Display Typeform URL:" + url);
        // Load the URL in a webview to display the form to the user
        webview.loadUrl(url);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The close icon in the toolbar finishes the survey without submitting it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts to a Handler on the main looper because the intercept callbacks that call this run on
     * another thread; each detected submit posts its own delayed finish.
     */
    private void finishAfterSubmit() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish(); // This will close the view 200 milliseconds after the form is submitted
            }
        }, 200);
    }
}
