/*
 * Shows a fixed subtitle site in an in-app WebView, keeping link navigation inside it and showing
 * a progress bar from each navigation start until the page finishes. Downloads started by the page
 * are handed to another app through a view intent. The back key walks the WebView history before
 * closing the screen, and the shared visibility flag follows onResume and onPause.
 */
package app.com;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import unnamed.ActivityVisibility;

public class DownloadSubtitle extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_subtitle);

        progressBar = findViewById(R.id.loader);
        findViewById(R.id.close).setOnClickListener(new CloseListener());

        webView = findViewById(R.id.webView);
        // The client shows the loader as soon as it is created, so the bar is visible while the
        // first page loads.
        webView.setWebViewClient(new ProgressWebViewClient(progressBar));
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl("http://sub.example/");
        webView.setDownloadListener(new DownloadHandler());
    }

    public class ProgressWebViewClient extends WebViewClient {

        private ProgressBar progressBar;

        public ProgressWebViewClient(ProgressBar progressBar) {
            this.progressBar = progressBar;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            progressBar.setVisibility(View.VISIBLE);
            view.loadUrl(url);

            return true;
        }
    }

    class DownloadHandler implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent i = new Intent(Intent.ACTION_VIEW);

            i.setData(Uri.parse(url));
            DownloadSubtitle.this.startActivity(i);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back goes to the previous WebView page when there is one; with no history it
                // closes the screen with the fade-out animation, and the key is consumed either
                // way.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(webView.canGoBack())
                        webView.goBack();

                    else {
                        finish();
                        DownloadSubtitle.this.overridePendingTransition(R.anim.acthold, R.anim.fadeout);
                    }

                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    class CloseListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            finish();
            DownloadSubtitle.this.overridePendingTransition(R.anim.acthold, R.anim.fadeout);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityVisibility.activityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityVisibility.activityVisible = true;
    }
}
