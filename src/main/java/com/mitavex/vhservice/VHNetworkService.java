/*
 * Fetches JSON over HTTP through AQuery with the shared X-Token header, and sends POST, DELETE and
 * PUT requests on AsyncTasks, reporting every outcome to a Block. getJSONFromURL stores the Block
 * and resets the retry counter. loadJSONFromNetwork then issues the request with a cache expiry
 * taken from VHService, and AQuery calls back into jsonCallback by name. jsonCallback fails on
 * 401, 403 and 404, treats any body as success, and retries network errors every two seconds while
 * the app is in the foreground. Several paths set VHService.shouldRestartActivity so that other
 * code can react later.
 */
package com.mitavex.vhservice;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mitavex.vhactivity.VHApplication;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class VHNetworkService {
	/**
	 * Callback for the current getJSONFromURL request; a second call on the same instance replaces
	 * it.
	 */
	private Block block;
	/**
	 * Uptime stamps around each attempt, used only to log the elapsed time.
	 */
	private long startnow;
	private long endnow;
	/**
	 * Consecutive network errors for the current URL. It is reset by getJSONFromURL and wrapped
	 * back to 1 after each notification.
	 */
	private int currentTryNumber;

	public VHNetworkService() {
		currentTryNumber = 0;

	}

	/**
	 * Milliseconds between a network error and the next attempt.
	 */
	private final int DELAY_BEFORE_RETRY = 2000;

	public void getJSONFromURL(final Block block, String url) {
		this.block = block;
		// Reset so that errors from an earlier request on this instance do not count toward the
		// notification.
		currentTryNumber = 0;
		loadJSONFromNetwork(url);
	}

	@SuppressLint("SimpleDateFormat")
	public void jsonCallback(String url, String json, AjaxStatus status) {
		VHService.log("VHNetworkService::jsonCallback(...)");
		endnow = SystemClock.uptimeMillis();

		VHService.log("Execution Time:" + (endnow - startnow) + " ms " + " For URL:" + url);


		// invalid token
		if (status.getCode() == 403) {
			// The status checks come before the json check, so 403, 404 and 401 fail even when a
			// body arrived.
			VHService.getInstance().shouldRestartActivity = true;
			block.failureBlock(status);
		} else
		// URL Not Found.
		if (status.getCode() == 404) {
			VHService.getInstance().shouldRestartActivity = true;

			block.failureBlock(status);
		} else
		// Unauthorised
		if (status.getCode() == 401) {

			// A 401 also logs the status, the message and every response header before failing.
			List<Header> headers = status.getHeaders();

			StringBuilder sb = new StringBuilder();
			sb.append(" Status Code: ").append(status.getCode()).append(" URL:")
					.append(url).append(" response:")
					.append(status.getMessage()).append(" headers.size=")
					.append(headers.size());

			VHService.logE(sb.toString(), null);
			for (Header header : headers) {
				VHService.log(header.getName() + " " + header.getValue());
			}

			VHService.getInstance().shouldRestartActivity = true;
			block.failureBlock(status);
		} else
		if (json != null) {

			// Each value stays empty until its header is found. Header names are compared ignoring
			// case, and the last match wins.
			String dateServer = "";
			String expiryServer = "";

			List<Header> headers = status.getHeaders();

			// time to expire = (Expires - Date)

			for (Header header : headers) {
				if (header.getName().equalsIgnoreCase("Date")) {
					dateServer = header.getValue();
				}
				if (header.getName().equalsIgnoreCase("Expires")) {
					expiryServer = header.getValue();

				}
			}

			// With both headers present, Date 10:00:00 and Expires 10:05:00 on the same day give
			// 300000 ms, logged as 300 seconds. The value is only logged and does not change
			// caching; a parse error is printed and success still follows.
			if (dateServer.length() > 0 && expiryServer.length() > 0) {
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"EEE, dd MMM yyyy HH:mm:ss 'GMT'");
				try {
					Date date = dateFormat.parse(dateServer);
					Date expiry = dateFormat.parse(expiryServer);
					long timeInMilliSeconds = expiry.getTime()
							- date.getTime();

					VHService.logE("Time to Expire:"
							+ (timeInMilliSeconds / 1000) + " seconds for URL: "
							+ url, null);

				} catch (ParseException e) {
					e.printStackTrace();
				}

			}

			VHService.log("Success block called For URL:" + url);
			// Any non-null body counts as success, whatever the status code beyond the three
			// handled above.
			block.successBlock(json);

		} else {

			// Network error: try again every 2000 ms

			if (status.getCode() == AjaxStatus.NETWORK_ERROR) {

				// Trace: errors 1 and 2 just retry. The third posts TOPIC_NETWORK_ERROR and resets
				// the count to 1, so the next notice comes on the fifth error, then the seventh,
				// and so on.
				currentTryNumber++;

				if (currentTryNumber > 2) {
					VHService.log("Posting Network Error Notification. for URL:"
							+ url);
					// Tell About This through Notification Center.
					VHSubscriptionService.getInstance().postNotification(
							VHSubscriptionService.TOPIC.TOPIC_NETWORK_ERROR, null);
					currentTryNumber = 1;
				}

				VHService.logE("Trying to Connect Again. Retry Index: "
						+ currentTryNumber, null);
				VHService.logE(" Status Code: " + status.getCode() + " URL:"
						+ url, null);

				// Retries continue without limit while the app is in the foreground. In background
				// mode no retry is scheduled and neither Block method is called; only the restart
				// flag is set.
				if (VHService.getInstance().appInBackgroundMode == false) {

					// Try again.
					final String urlString = url;

					// new Handler() binds to the current thread's Looper, so this callback must
					// run on a thread that has one. The retry reuses this instance and its stored
					// Block.
					new Handler().postDelayed(new Runnable() {
						public void run() {

							loadJSONFromNetwork(urlString);

						}

					}, DELAY_BEFORE_RETRY);
				} else {
					VHService.getInstance().shouldRestartActivity = true;
					VHService.log("In NetworkService VHService.shouldRestartActivity="
							+ VHService.getInstance().shouldRestartActivity);
				}

			} else {
				// Failure Block

				List<Header> headers = status.getHeaders();

				// Any other status with no body fails after the status, message and headers are
				// logged.
				StringBuilder sb = new StringBuilder();
				sb.append(" Status Code: ").append(status.getCode())
						.append(" URL:").append(url).append(" response:")
						.append(status.getMessage()).append(" headers.size=")
						.append(headers.size());

				VHService.logE(sb.toString(), null);
				for (Header header : headers) {
					VHService.log(header.getName() + " " + header.getValue());
				}
				VHService.getInstance().shouldRestartActivity = true;

				block.failureBlock(status);
			}
		}

	}

	private void loadJSONFromNetwork(String url) {
		VHService.log("VHNetworkService::loadJSONFromNetwork(" + url + ")");

		// The shared AQuery is created lazily from the application context on first use.
		if (VHService.getInstance().aQuery == null) {
			VHService.getInstance().aQuery = new AQuery(VHApplication.getContext());
		}

		// A null or empty URL fails at once with an empty-string failure object and sends no
		// request.
		if (url == null || url.length() == 0) {
			VHService.logE("URL IS NIL. AppCrash?", null);
			block.failureBlock("");
			return;
		}

		startnow = android.os.SystemClock.uptimeMillis();
		AjaxCallback.setReuseHttpClient(false);
		AjaxCallback<String> cb = new AjaxCallback<String>();

		cb.handler(this, "jsonCallback");

		// A missing token is rebuilt before the header is set, so every request carries X-Token.
		if (VHService.getInstance().apiToken == null
				|| VHService.getInstance().apiToken.length() == 0) {
			// We can't live without the Token, so create it again.
			VHService.getInstance().createAPIToken();
		}

		cb.header("X-Token", VHService.getInstance().apiToken);

		// Cache lifetime for this URL, taken from VHService. Both -1 and 0 lead to the same -1
		// argument below; any other value is handed to AQuery as the expiry.
		long expiryTime = VHService.getInstance().getExpiryTime(url);
		VHService.log("expiryTime=" + expiryTime);

		// Don't keep activities

		VHService.log("Don't keep activities = "
				+ Settings.System.getInt(VHApplication.getInstance()
						.getContentResolver(),
						Settings.System.ALWAYS_FINISH_ACTIVITIES, 0));

		if (expiryTime == -1 || expiryTime == 0) {
			// Register the Callback.
			VHService.log("Not loading from cache." + url);
			VHService.getInstance().aQuery.ajax(url, String.class, -1, cb);
		} else {
			// Register the Callback.
			VHService.log("Loading from Cache!" + url);
			VHService.getInstance().aQuery.ajax(url, String.class, expiryTime,
					cb);
		}

	}

	public void postWithJSON(final String url, final JSONObject jsonObject,
			final Block block) {

		// doInBackground runs off the main thread and onPostExecute runs on it, so the Block is
		// called on the UI thread.
		new AsyncTask<String, Void, HttpResponse>() {
			@Override
			protected HttpResponse doInBackground(String... params) {
				HttpResponse result = null;
				try {
					// make post request to the given URL
					HttpPost request = new HttpPost();
					// Any exception here, including a malformed URI or a network failure, is
					// logged and leaves the result null, which onPostExecute reports as "RESPONSE
					// IS NULL!!".
					request.setURI(new URI(url));
					// Set Headers
					VHService.log("postWithJSON URL: " + url);

					request.setHeader("Content-type", "application/json");
					request.setHeader("X-Token", VHService.getInstance().apiToken);

					// With a null jsonObject the POST is sent with no body.
					if (jsonObject != null) {
						// set json string as body of post
						StringEntity sEntity = new StringEntity(
								jsonObject.toString(), "UTF-8");
						VHService.log("postWithJSON jsonObjectAsString as body: " + jsonObject.toString());

						request.setEntity(sEntity);
					}
					// execute and return result
					HttpClient client = new DefaultHttpClient();
					result = client.execute(request);
				} catch (Exception e) {

					VHService.logE("Error in postWithJSON:", e);

				}
				return result;

			}

			protected void onPostExecute(HttpResponse response) {
				if (response != null) {

					try {
						int statusCode = response.getStatusLine()
								.getStatusCode();
						HttpEntity responseEntity = response.getEntity();
						String resposta = null;
						if (responseEntity != null) {

							// Only a 200 with an entity succeeds, passing the body text. A 403
							// passes the Integer code, any other code passes a string such as
							// "ResponseCode:500", and a missing entity fails even on 200.
							switch (statusCode) {
							case 200:
								resposta = EntityUtils.toString(responseEntity);
								VHService.log("resposta: " + resposta
										+ " responseCode:" + statusCode);
								block.successBlock(resposta);
								break;
							case 403:
								block.failureBlock(statusCode);
								break;
							default:
								block.failureBlock("ResponseCode:" + statusCode);
								break;
							}
						} else {
							block.failureBlock("Null HttpEntity.");
						}

					} catch (Exception e) {
						block.failureBlock("Exception: " + e);
					}

				} else {
					block.failureBlock("RESPONSE IS NULL!!");
				}

			}

		}.execute(url);
	}

	/**
	 * Same flow and result handling as postWithJSON, but as a DELETE that sends only the two
	 * headers.
	 */
	public void postWithDeleteMethod(final String url, final Block block) {

		new AsyncTask<String, Void, HttpResponse>() {
			@Override
			protected HttpResponse doInBackground(String... params) {
				HttpResponse result = null;
				try {
					// make delete request to the given URL
					HttpDelete request = new HttpDelete();
					request.setURI(new URI(url));
					// Set Headers

					request.setHeader("Content-type", "application/json");
					request.setHeader("X-Token", VHService.getInstance().apiToken);

					// execute and return result
					HttpClient client = new DefaultHttpClient();
					result = client.execute(request);
				} catch (Exception e) {

					VHService.logE("Error in postWithJSON:", e);

				}
				return result;

			}

			protected void onPostExecute(HttpResponse response) {
				if (response != null) {

					try {
						int statusCode = response.getStatusLine()
								.getStatusCode();
						HttpEntity responseEntity = response.getEntity();
						String resposta = null;
						if (responseEntity != null) {

							switch (statusCode) {
							case 200:
								resposta = EntityUtils.toString(responseEntity);
								VHService.log("resposta: " + resposta
										+ " responseCode:" + statusCode);
								block.successBlock(resposta);
								break;
							case 403:
								block.failureBlock(statusCode);
								break;
							default:
								block.failureBlock("ResponseCode:" + statusCode);
								break;
							}
						} else {
							block.failureBlock("Null HttpEntity.");
						}

					} catch (Exception e) {
						block.failureBlock("Exception: " + e);
					}

				} else {
					block.failureBlock("RESPONSE IS NULL!!");
				}

			}

		}.execute(url);
	}

	/**
	 * Same flow and result handling as postWithJSON, sent as a PUT with headers and no body.
	 */
	public void postWithPutMethod(final String url, final Block block) {

		new AsyncTask<String, Void, HttpResponse>() {
			@Override
			protected HttpResponse doInBackground(String... params) {
				HttpResponse result = null;
				try {
					// make put request to the given URL
					HttpPut request = new HttpPut();
					request.setURI(new URI(url));
					// Set Headers

					request.setHeader("Content-type", "application/json");
					request.setHeader("X-Token", VHService.getInstance().apiToken);

					// execute and return result
					HttpClient client = new DefaultHttpClient();
					result = client.execute(request);
				} catch (Exception e) {

					VHService.logE("Error in postWithJSON:", e);

				}

				return result;

			}

			protected void onPostExecute(HttpResponse response) {
				if (response != null) {

					try {
						int statusCode = response.getStatusLine()
								.getStatusCode();
						HttpEntity responseEntity = response.getEntity();
						String resposta = null;
						if (responseEntity != null) {

							switch (statusCode) {
							case 200:
								resposta = EntityUtils.toString(responseEntity);
								VHService.log("resposta: " + resposta
										+ " responseCode:" + statusCode);
								block.successBlock(resposta);
								break;
							case 403:
								block.failureBlock(statusCode);
								break;
							default:
								block.failureBlock("ResponseCode:" + statusCode);
								break;
							}
						} else {
							block.failureBlock("Null HttpEntity.");
						}

					} catch (Exception e) {
						block.failureBlock("Exception: " + e);
					}

				} else {
					block.failureBlock("RESPONSE IS NULL!!");
				}

			}

		}.execute(url);
	}

}
