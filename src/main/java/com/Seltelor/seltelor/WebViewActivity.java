/*
 * onCreate picks one of two load paths from the "type" extra: a plain loadUrl, or a background
 * request through JSONParser. For the request path, requestContent posts the raw reply to the
 * drawView handler, which parses it on the main thread and renders the chosen field with
 * loadDataWithBaseURL. content_kr is chosen only for a Korean locale and only when that key is
 * present and not null; otherwise content_en is read. A reply that is not valid JSON loads
 * nothing.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a web page under a title bar. Type "direct" loads the "url" extra as it is. Type "help"
 * fetches the FAQ entry whose idx is the "url" extra (faq/detail.json); any other type posts to
 * the server path in "url" (company/terms.json, company/privacy.json). Both answer
 * {content_en, content_kr}, shown as HTML.
 */
public class WebViewActivity extends Activity {
	/**
	 * Created in onCreate before the worker thread starts, which is what requestContent relies on.
	 */
	JSONParser parser;
	WebView webView;

	/**
	 * Runs on a worker thread; only the raw reply is sent on to drawView.
	 */
	private Runnable requestContent = new Runnable() {
		@Override
		public void run() {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = getIntent().getStringExtra("url");
			// For help the "url" extra holds an FAQ idx rather than a path, so it moves into the
			// params and the path is replaced.
			if ("help".equals(getIntent().getStringExtra("type"))) {
				params.add(new BasicNameValuePair("idx", url));
				url = "faq/detail.json";
			}
			String resultString = parser.sendRequest(url, params);
			Message msg = drawView.obtainMessage();
			msg.obj = resultString;
			drawView.sendMessage(msg);
		}
	};

	Handler drawView = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				// String.valueOf turns a null reply into the text "null", which is not a JSON
				// object and so falls into the catch.
				JSONObject result = new JSONObject(String.valueOf(msg.obj));
				// If the chosen key is missing (for example content_en absent for a non-Korean
				// locale), getString throws and nothing is loaded.
				String content = result.getString((MainApplication.isLocale("ko") && !result.isNull("content_kr")) ? "content_kr" : "content_en");
				// The server's default URL as base lets relative links and images in the HTML
				// resolve against it.
				webView.loadDataWithBaseURL(MainApplication.defaultURL, content, "text/html", "UTF-8", null);
			} catch (JSONException e) {
				System.out.println(e.toString());
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		parser = new JSONParser(this);

		TextView naviTitle = (TextView) findViewById(R.id.naviTitle);
		if (getIntent().getStringExtra("title") != null) {
			naviTitle.setText(getIntent().getStringExtra("title"));
		}

		ImageButton backButton = (ImageButton) findViewById(R.id.menuButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		webView = (WebView) findViewById(R.id.webView);
		// Links open in this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());

		if ("direct".equals(getIntent().getStringExtra("type"))) {
			webView.loadUrl(getIntent().getStringExtra("url"));
		} else {
			// webView is already assigned at this point, which drawView needs when the reply
			// arrives.
			Thread newThread = new Thread(requestContent);
			newThread.start();
		}
	}
}
