/*
 * Hosts a JavaScript-enabled WebView and bridges its page scripts to native screens, dialogs,
 * purchases, screenshots and file pickers. A subclass must build a CustomWebViewClient from its
 * inflated view before onResume, because that constructor sets the WebView, refresh layout, error
 * views, gigLink and taskName that the rest reads. Loading goes through loadPage, a background
 * task that fetches the notice when none is cached, and then onBackgroundTaskCompleted loads
 * gigLink once with extra headers. Bridge methods answer the page by loading "javascript:" URLs,
 * while evaluateJavascript gets values back through alerts caught in onJsAlert.
 */
package torvito.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.activity.EmbedDoubleVideoActivity;
import torvito.activity.EmbedVideoActivity;
import torvito.activity.LuckyDrawActivity;
import torvito.activity.VideoWebViewActivity;
import torvito.activity.WebviewActivity;
import torvito.backend.GamesBackend;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.AppUsageResponse;
import torvito.backend.model.EncryptResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.PlayParamResponse;
import torvito.backend.model.ProfileResponse;
import torvito.common.Ad;
import torvito.common.AppUsageStateManager;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.App;
import moo.locker.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.dialog.DialogTemplate;
import torvito.dialog.MooDialog;
import torvito.dialog.PlayDialog;
import torvito.util.NetworkUtil;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.common.inappbilling.InAppBilling;
import com.common.inappbilling.util.IabHelper;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.moo.joy.apollo.R;
import com.mopub.common.MoPub;
import com.onesignal.OneSignal;
import com.screenshot.ScreenshotManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Acts as its own listener for dialogs, background tasks, the retry button, pull-to-refresh,
 * rewarded video and billing, so every callback below lands on this one instance and shares its
 * fields.
 */
public abstract class ExtendWebViewFragment extends Fragment
		implements MooDialog.Listener, DialogTemplate.Listener, BackgroundWorker.Callbacks, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
		Ad.RewardedVideoAdListener, InAppBilling.BillingListener {
	/**
	 * Tag of the page-load background task, taken from the CustomWebViewClient constructor;
	 * executeTaskInBackground and onBackgroundTaskCompleted compare incoming tags against it.
	 */
	private String taskName = null;
	/**
	 * Passed unchanged to the screenshot service as "gig_filter_link".
	 */
	protected String gigFilterLink;
	
	/**
	 * Read from the "extendWebViewFragment.title" argument; onPageFinished uses it as the action
	 * bar title on "redeem_draws" pages, and a null value leaves the action bar untouched.
	 */
	protected String title = null;
	
	/**
	 * True from onPageFinished until the next onPageStarted; the confirmTicket bridge calls open
	 * the ticket dialog only while it is true, so calls made mid-load are ignored.
	 */
	protected boolean pageFinished;
	/**
	 * When true, onActivityCreated skips its first reloadPage.
	 */
	public boolean initialLoadDone;
	private SwipeRefreshLayout swipeRefresh;
	private Button retryButton;
	private BackgroundWorker worker;
	private WebView webView;
	/**
	 * Pending evaluateJavascript callbacks keyed by id; onJsAlert removes an entry when its result
	 * arrives, so an entry stays only while its script has not alerted.
	 */
	public  SparseArray<EvalCallback>    evalCallbacks    = new SparseArray<>();
	/**
	 * Rebuilt on the first successful load and sent again by shouldOverrideUrlLoading, so in-page
	 * navigation carries the same headers as the first request.
	 */
	public  Map<String, String>          extraHeaders     = new HashMap<>();
	/**
	 * Script saved by enableAppUsagePermission and run by onResume once usage access is granted;
	 * onResume clears it either way, so it gets one chance.
	 */
	private String                       pendingJs;
	/**
	 * One-shot receiver: createCallbackListener registers it under a page-chosen action, and the
	 * first broadcast runs its "callback_param" extra as JavaScript and unregisters it.
	 * Unregistering removes every filter it was registered with, so several pending tags end
	 * together.
	 */
	BroadcastReceiver callbackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (context != null) {
				webView.loadUrl("javascript:" + intent.getStringExtra("callback_param"));
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			}
		}
	};
	/**
	 * Source of evalCallbacks ids; incrementAndGet makes the first id 1.
	 */
	private AtomicInteger              callbackCounter  = new AtomicInteger(0);
	/**
	 * Taken once from the arguments in onCreate and shown once by onResume, which then clears it.
	 */
	private String                     snackBarMessage;
	private ScreenshotManager          screenshotManager;
	/**
	 * Name of the page function that onDialogAction calls with the dialog action when no named
	 * action matches; set by showLuckyDrawDialog.
	 */
	protected String                   jsCallback;
	/**
	 * Created lazily by the methods that need it, since getContext can be null before attach.
	 */
	private SharedPreferencesUtil      prefs;
	private ProgressDialog             progressDialog;
	
	/**
	 * Kept so automatic and manual retries of the encrypt task resend the same link and encrypted
	 * code.
	 */
	private Bundle encryptBundle;
	private GamesBackend gamesBackend;
	
	private AlertDialog     retryDialog;
	/**
	 * Counts failed encrypt attempts; showRetryDialog switches from a progress dialog to a
	 * retry/cancel dialog once it reaches 3, and a success resets it.
	 */
	private int retryCount = 0;
	
	protected        TextView             gemView;
	protected        TextView             coinView;
	
	/**
	 * Page function that onActivityResult calls with the picked image for request code 2.
	 */
	private String galleryCallback;
	
	private PlayDialog playDialog;
	
	private View                       errorView;
	private TextView                   errorLabel;
	public  String                     gigLink;
	protected String ticketWinLink;
	protected String luckyDrawLink;
	
	private   String                   cashbackUrl;
	private   String                   cashbackTitle;
	/**
	 * Held between iap and onSetupFinished, which launches the purchase for it.
	 */
	private   String                   pendingIapSku;
	protected boolean paymentEnabled;
	protected int totalTicket;
	
	private   ProgressDialog             customLoadingDialog;
	
	private Uri cameraUri = null;
	/**
	 * Set from the bridge thread and handled in onPageFinished, because WebView methods must be
	 * called on the main thread.
	 */
	private boolean                      clearHistoryPending;
	/**
	 * True once gigLink has been loaded into the current view; while false, reloadPage goes
	 * through loadPage instead of reloading.
	 */
	private boolean                      urlLoaded;
	
	/**
	 * Callback of the pre-Lollipop file chooser; filePathCallback is its Lollipop-and-later
	 * counterpart. Each is answered once in onActivityResult and then cleared.
	 */
	private ValueCallback<Uri> uploadCallback;
	private ValueCallback<Uri[]> filePathCallback;
	/**
	 * A "file:" URI string of the camera target file, used as the result when the camera returns
	 * no data.
	 */
	private String cameraPhotoPath;
	
	public interface EvalCallback {
		void onResult(String json);
	}
	
	protected abstract class CustomJavascriptInterface {
		/**
		 * One-shot flag set by performClickCustomUA and consumed by the next intent built in
		 * routeUrl or performClick, which then carries "is_webview_custom_ua".
		 */
		private boolean customUaRequested = false;
		
		/**
		 * Picks a destination from substrings of the URL, and the first matching branch wins: a
		 * URL containing both "/task" and "?play=1" opens the gigs page, because "/task" is tested
		 * first. Cashback URLs show a one-time dialog and return early;
		 * onDialogAction("dialog_cashback") later opens the page from the saved cashbackUrl and
		 * cashbackTitle.
		 */
		void routeUrl(final String clickUrl, final String title) {
			Intent intent = null;
			if (clickUrl.equalsIgnoreCase("luckyDraw")) {
				intent = new Intent(getContext(), LuckyDrawActivity.class);
			}
			else if (clickUrl.contains("/redeem_draw") && getActivity() != null) {
				// Inside LuckyDrawActivity, or when a title is given, the link opens as a
				// WebviewActivity page; otherwise LuckyDrawActivity is started with the link as
				// "other_url".
				if (getActivity() instanceof LuckyDrawActivity
						|| title != null) {
					intent = new Intent(getContext(), WebviewActivity.class);
					intent.putExtra("webview.type.page", "lucky_draw_page");
					intent.putExtra("lucky_draw_link", clickUrl);
				}
				else {
					intent = new Intent(getContext(), LuckyDrawActivity.class);
					intent.putExtra("other_url", clickUrl);
				}
			}
			else if (clickUrl.contains("/task")) {
				intent = new Intent(getContext(), WebviewActivity.class);
				intent.putExtra("webview.type.page", "gigs_page");
				intent.putExtra("gigs_link", clickUrl);
			}
			else if (clickUrl.contains("/cashout")) {
				intent = new Intent(getContext(), WebviewActivity.class);
				intent.putExtra("webview.type.page", "redeem.type.page");
				intent.putExtra("tracking_url", clickUrl);
			}
			else if (clickUrl.contains("/cashback")) {
				// Affiliate clicks leave the app for an external handler instead of the in-app
				// cashback page.
				if (clickUrl.contains("op=affiliate_click")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
				}
				else {
					cashbackTitle = title;
					cashbackUrl = clickUrl;
					SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
					if (!prefs.getBoolean("dialog_cashback", false)) {
						Bundle args = new Bundle();
						args.putString("dialog_type", "dialog_cashback");
						MooDialog dialog = MooDialog.newInstance(ExtendWebViewFragment.this, args);
						dialog.show(getActivity().getSupportFragmentManager(), "cashback_dialog");
						return;
					}
					intent = new Intent(getContext(), WebviewActivity.class);
					intent.putExtra("webview.type.page", "cashback_page");
					intent.putExtra("url", clickUrl);
					intent.putExtra("title", title);
				}
			}
			else if (clickUrl.contains("?play=1")) {
				intent = new Intent(getContext(), WebviewActivity.class);
				intent.putExtra("webview.type.page", "spin_page");
				intent.putExtra("spin_url", clickUrl);
			}
			else if (clickUrl.contains("?ty=faq")) {
				intent = new Intent(getContext(), WebviewActivity.class);
				intent.putExtra("webview.type.page", "faq.page");
				intent.putExtra("tracking_url", clickUrl);
			}
			else if (clickUrl.contains("rewards.example/") || clickUrl.contains("uploads.example/")) {
				intent = new Intent(getActivity(), WebviewActivity.class);
				intent.putExtra("webview.type.page", "other_page");
				intent.putExtra("tracking_url", clickUrl);
			}
			else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
			}
			
			// The two no-gem titles become a snackbar on the next screen rather than its title;
			// the lucky-draw one is matched with contains and the redeem one exactly, as noGem
			// passes both.
			if (title != null) {
				if (title.contains(ResourcesUtil.getString(R.string.no_gem_lucky_draw))
						|| title.equals(ResourcesUtil.getString(R.string.no_gem_redeem))) {
					intent.putExtra("snack_bar_message", title);
				} else {
					intent.putExtra("extendWebViewFragment.title", title);
				}
			}
			
			if (customUaRequested) {
				customUaRequested = false;
				intent.putExtra("is_webview_custom_ua", true);
			}
			
			startActivity(intent);
		}
		
		@JavascriptInterface
		public void callFacebook(String facebookUrl) {
			Bundle bundle = new Bundle();
			bundle.putString("redirect_url", facebookUrl);
			worker.executeTask("check_redirect_url", bundle, ExtendWebViewFragment.this);
			showFacebookRedirectDialog();
		}
		
		@JavascriptInterface
		public void attachTag(String key, String val) {
			// Push is re-enabled before the tag is sent.
			OneSignal.disablePush(false);
			OneSignal.sendTag(key, val);
		}
		
		@JavascriptInterface
		public void attachTag(String key, String val, String snackbarMsg) {
			attachTag(key, val);
			if (snackbarMsg != null) {
				Utils.showSnackbar(snackbarMsg, getActivity());
			}
		}
		
		@JavascriptInterface
		public void callIntercom() {
			Utils.openIntercom(getContext());
		}
		
		@JavascriptInterface
		public String checkAppUsage(String packageName) {
			AppUsageResponse response = new AppUsageResponse();
			response.enabled = AppUsageStateManager.isPermissionGranted(getContext());
			AppUsageStateManager usageStateManager = new AppUsageStateManager(getContext());
			response.appUsageTime = usageStateManager.getUsageTime(packageName);
			response.appInstalledTime = usageStateManager.getInstalledTime(getContext(), packageName);
			return App.getGson().toJson(response);
		}
		
		@JavascriptInterface
		public void clearHistory() {
			clearHistoryPending = true;
		}
		
		@JavascriptInterface
		public void clearReferralCache() {
			Logger.debug("clearReferralCache");
			final SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
			prefs.remove("enable_referral");
		}
		
		@JavascriptInterface
		public void confirmDialog(final String title, final String message, final String javascript) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(
							new ContextThemeWrapper(getActivity(), R.style.AlertDialog))
							.setCancelable(false)
							.setTitle(title)
							.setMessage(message)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									webView.post(new Runnable() {
										@Override
										public void run() {
											webView.loadUrl("javascript:" + javascript);
										}
									});
								}
							})
							.setNegativeButton(android.R.string.no, null)
							.show();
				}
			});
		}
		
		@JavascriptInterface
		public void confirmTicket(final int userCoin, final int ticketLeft, final int costPerTicket, final String jsCallbackName, final String trackableLink) {
			if (pageFinished) {
				showLuckyDrawDialog(userCoin, ticketLeft, costPerTicket, jsCallbackName, trackableLink, 0);
			}
		}
		
		@JavascriptInterface
		public void confirmTicket(final int userCoin, final int ticketLeft, final int costPerTicket, final String jsCallbackName) {
			Logger.debug("confirmTicket:"+totalTicket);
			if (pageFinished) {
				showLuckyDrawDialog(userCoin, ticketLeft, costPerTicket, jsCallbackName, luckyDrawLink, totalTicket);
			}
		}
		
		@JavascriptInterface
		public void confirmTicket(int userCoin, int ticketLeft, int costPerTicket, String jsCallbackName, String trackableLink, int totalTicket) {
			if (pageFinished) {
				showLuckyDrawDialog(userCoin, ticketLeft, costPerTicket, jsCallbackName, trackableLink, totalTicket);
			}
		}
		
		@JavascriptInterface
		public void createCallbackListener(String callback_tag) {
			if (getContext() != null) {
				Logger.debug("calback_tag:" + callback_tag);
				LocalBroadcastManager.getInstance(getContext()).registerReceiver(callbackReceiver, new IntentFilter(callback_tag));
			}
		}
		
		@JavascriptInterface
		public void deleteScreenshot(String key) {
			String uri = screenshotManager.getScreenshotPath(key);
			if (uri != null) {
				File file = new File(uri);
				if (file.exists()) {
					file.delete();
				}
			}
		}
		
		@JavascriptInterface
		public void dismissCustomLoadingDialog() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (customLoadingDialog != null) {
						customLoadingDialog.dismiss();
						customLoadingDialog = null;
					}
				}
			});
		}
		
		@JavascriptInterface
		public void enableAppUsagePermission(String js) {
			if (getActivity() != null && !getActivity().isFinishing()) {
				AppUsageStateManager.requestPermission(getActivity());
				pendingJs = js;
			}
		}

		@JavascriptInterface
		public void encrypt(final String link, String time) {
			if (time == null || time.isEmpty()) {
				return;
			}
			PlayParamResponse request = new PlayParamResponse();
			request.t = Utils.getTimestamp();
			request.v = time;
			final String encryptParams = Utils.encrypt(App.getGson().toJson(request));
			encryptBundle = new Bundle();
			encryptBundle.putString("encrypted_link", link);
			encryptBundle.putString("encrypted_code", encryptParams);
			worker.executeTask("SpinWheelWebViewFragment.task_game_encrypt", encryptBundle, ExtendWebViewFragment.this);
		}
		
		@JavascriptInterface
		public String getScreenshotBase64(String key) {
			String uri = screenshotManager.getScreenshotPath(key);
			if (uri != null) {
				File file = new File(uri);
				if (file.exists()) {
					if (file.length() <= 0) {
						return null;
					}
					String encodedImage;
					Bitmap bitmap = BitmapFactory.decodeFile(screenshotManager.getScreenshotPath(key));
					JSONObject jsonObject = new JSONObject();
					try {
						encodedImage = encodeBitmapToBase64(bitmap);
						jsonObject.put("image", encodedImage);
						jsonObject.put("size", (fileSizeKb(uri)));
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}	catch (NullPointerException e) {
						return null;
					}	
					return jsonObject.toString();
				}
			}
			return null;
		}
		
		@JavascriptInterface
		public void iap(String sku) {
			pendingIapSku = sku;
			InAppBilling.setup(getContext(), ExtendWebViewFragment.this, Utils.decrypt(getPublicKey()), false);
		}
		
		@JavascriptInterface
		public void iap(String sku, String pid) {
			if (getContext() == null) {
				return;
			}
			if (prefs == null) {
				prefs = new SharedPreferencesUtil(getContext());
			}
			prefs.putString("iap_pid", pid);
			iap(sku);
		}
		
		@JavascriptInterface
		public boolean isInstalled(String packageName) {
			return Utils.isAppInstalled(packageName);
		}
		
		@JavascriptInterface
		public void noGem(int showDialog) {
			if (showDialog == 0 && Config.isGooglePlay && getActivity() != null) {
				ProfileResponse response = ProfileBackend.getCached();
				// check if user has at least 1000 coins
				int coin = 0;
				if (response != null) {
					try {
						coin = NumberFormat.getNumberInstance(Locale.UK).parse(response.profile.coin).intValue();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if (coin >= 1000) {
						// redirect to redeem page
						String redeemLink = Config.useAltHost()
								? "https://www.uploads.example/rewards/cashout/?ty=moolocker&cty=moojoy_gem&shw=options"
								: "https://app.rewards.example/cashout/?ty=moolocker&cty=moojoy_gem&shw=options";
						routeUrl(redeemLink, ResourcesUtil.getString(R.string.no_gem_redeem));
						return;
					}
					else if (coin >= 100) {
						// redirect to lucky draw page
						String luckyDrawLink = Config.useAltHost() ?
								"https://www.uploads.example/rewards/redeem_draw/?pid=15&op=redirect"
								: "https://app.rewards.example/redeem_draw/?pid=7&op=redirect";
						luckyDrawLink += "&time=" + Utils.getTimestamp();
						routeUrl(luckyDrawLink, ResourcesUtil.getString(R.string.no_gem_lucky_draw));
						return;
					}
				}
				// otherwise show a rewarded video ad
				Ad.showRewardedVideo(getActivity(), ExtendWebViewFragment.this);
			}
		}

		@JavascriptInterface
		public void onUploadComplete() {
			if (swipeRefresh != null) {
				swipeRefresh.post(new Runnable() {
					@Override
					public void run() {
						swipeRefresh.setRefreshing(false);
					}
				});
			}
		}

		@JavascriptInterface
		public void openAutoRedirectPage(boolean isFeatured) {
			Intent newIntent = new Intent(getActivity(), WebviewActivity.class);
			newIntent.putExtra("webview.type.page", "auto_redirect_page");
			newIntent.putExtra("is_featured", isFeatured);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newIntent);
		}

		@JavascriptInterface
		public void openAutoRedirectPage() {
			Intent intent = new Intent(getContext(), WebviewActivity.class);
			intent.putExtra("webview.type.page", "auto_redirect_page");
			startActivity(intent);
		}

		@JavascriptInterface
		public void openExternalApp(String link, String scheme) {
			Logger.debug("link:" + link);
			Logger.debug("scheme:" + scheme);
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme)));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			}
		}

		@JavascriptInterface
		public void openGallery(String callback) {
			galleryCallback = callback;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			ExtendWebViewFragment.this.startActivityForResult(intent, 2);
		}

		@JavascriptInterface
		public void openGenericVideo(boolean useDoubleCredit, int credit) {
			Logger.debug("openGenericVideo:");
			final NoticeResponse notice = NoticeBackend.getCached();
			Utils.openGenericVideo(getActivity(), notice, useDoubleCredit, credit, gigLink);
		}

		@JavascriptInterface
		public void openLink(String link) {
			if (link != null) {
				Uri uri = Uri.parse(link);
				if (uri != null) {
					if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
						if (uri.getHost() != null && uri.getHost().equals("play.google.com")) {
							try {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse("market://details?" + uri.getQuery()));
								startActivity(i);
							} catch (ActivityNotFoundException e) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(link));
								startActivity(i);
							}
						} else {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(link));
							startActivity(i);
						}
					} else if ("market".equals(uri.getScheme())) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(uri);
							getActivity().startActivity(intent);
						} catch (ActivityNotFoundException anfe) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(link));
							startActivity(i);
						}
					} else {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(link));
						startActivity(i);
					}
				}
			}
		}

		@JavascriptInterface
		public void openPlaystoreScreenshotService(String appName, String screenshotURL) {
			openScreenshotService(appName, screenshotURL, "com.android.vending");
		}
		
		@JavascriptInterface
		public void openScreenshotService(String sendableAppName, String amAppUDID) {
			openScreenshotService(sendableAppName, amAppUDID, URLUtil.isValidUrl(amAppUDID) ? "browser" : amAppUDID);
		}
		
		@JavascriptInterface
		public void openScreenshotService(String sendableAppName, String amAppUDID, String topMostApp) {
			if (getContext() != null && Build.VERSION.SDK_INT >= 21) {
				Bundle args = new Bundle();
				args.putString("file_name", sendableAppName);
				args.putString("gig_filter_link", gigFilterLink);
				args.putString("gig_link", gigLink);
				if (URLUtil.isValidUrl(topMostApp)) {
					args.putString("opened_app", topMostApp);
					args.putString("top_most_app", amAppUDID);
				}
				else {
					args.putString("opened_app", amAppUDID);
					args.putString("top_most_app", topMostApp);
				}
				NoticeResponse notice = NoticeBackend.getCached();
				if (notice != null && notice.force_notification_screenshot != null && notice.force_notification_screenshot.length > 0) {
					boolean matchManufacturer = false;
					for (String manufacturer : notice.force_notification_screenshot) {
						if (manufacturer.equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
							matchManufacturer = true;
							break;
						}
					}
					args.putBoolean("force_notification_screenshot", matchManufacturer);
				}
				screenshotManager.startScreenshotService(getActivity(), ExtendWebViewFragment.this, args);
			}
		}
		
		@JavascriptInterface
		public void openVideo(String videoUrl, String title) {
			Bundle videoIntent = new Bundle();
			videoIntent.putString("videoWebviewActivity_video_url", videoUrl);
			Intent startVideoActivity = new Intent(getActivity(), VideoWebViewActivity.class);
			startVideoActivity.putExtra("videoWebviewActivity_video_url", videoUrl);
			startActivity(startVideoActivity);
		}
		
		@JavascriptInterface
		public void openYoutubeVideo(boolean isFeatured) {
			Intent embedYoutubeActivity;
			if (Utils.isDoubleVideoEnabled() && NetworkUtil.isConnected(getContext())) {
				embedYoutubeActivity = new Intent(getContext(), EmbedDoubleVideoActivity.class);
			}
			else {
				embedYoutubeActivity = new Intent(getContext(), EmbedVideoActivity.class);
			}
			embedYoutubeActivity.putExtra("is_featured", isFeatured);
			embedYoutubeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			embedYoutubeActivity.putExtra("other_url", gigLink);
			startActivity(embedYoutubeActivity);
		}
		
		@JavascriptInterface
		public void openYoutubeVideo() {
			Intent embedYoutubeActivity;
			if (Utils.isDoubleVideoEnabled() && NetworkUtil.isConnected(getContext())) {
				embedYoutubeActivity = new Intent(getContext(), EmbedDoubleVideoActivity.class);
			}
			else {
				embedYoutubeActivity = new Intent(getContext(), EmbedVideoActivity.class);
			}
			embedYoutubeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			embedYoutubeActivity.putExtra("other_url", gigLink);
			startActivity(embedYoutubeActivity);
		}
		
		@JavascriptInterface
		public void performClick(String clickUrl) {
			routeUrl(clickUrl, null);
		}
		
		@JavascriptInterface
		public void performClick(final String clickAction, String clickUrl) {
			Intent clickIntent = null;
			switch(clickAction) {
				case "luckyDraw":
					clickIntent = new Intent(getContext(), WebviewActivity.class);
					clickIntent.putExtra("webview.type.page", "lucky_draw_page");
					clickIntent.putExtra("lucky_draw_link", clickUrl);
					break;
				case "redeem":
					clickIntent = new Intent(getContext(), WebviewActivity.class);
					clickIntent.putExtra("webview.type.page", "redeem.type.page");
					clickIntent.putExtra("tracking_url", clickUrl);
					break;
				case "share":
					final ProfileResponse returnDataProfile = ProfileBackend.getCached();
					if (returnDataProfile != null) {
						Utils.shareProfile(getContext(), returnDataProfile);
					}
					break;
				case "refresh":
					// The gem dialog is shown unless its preference is set; after that the WebView
					// goes back to gigLink and the parent fragment refreshes, which needs a
					// ProfileFragment parent for the cast.
					SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
					if (!prefs.getBoolean("dialog_gem", false)) {
						Bundle args = new Bundle();
						NoticeResponse noticeResponse = NoticeBackend.getCached();
						if (noticeResponse != null && !noticeResponse.allow_daily_gem) {
							args.putBoolean("dialog_gem_ready", false);
						}
						args.putString("dialog_type", "dialog_gem");
						MooDialog dialog = MooDialog.newInstance(ExtendWebViewFragment.this, args);
						dialog.show(getActivity().getSupportFragmentManager(), "gem_dialog");
					}

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(gigLink);
							((ProfileFragment) getParentFragment()).refresh();
						}
					});
					break;
				default:
					if (URLUtil.isValidUrl(clickAction)) {
						routeUrl(clickAction, clickUrl);
					}
					else {
						routeUrl(clickUrl, clickAction);
					}
					break;
			}
			// Only the named actions reach this block; routeUrl consumes the custom user-agent
			// flag itself for the default branch.
			if (clickIntent != null) {
				if (customUaRequested) {
					customUaRequested = false;
					clickIntent.putExtra("is_webview_custom_ua", true);
				}
				startActivity(clickIntent);
			}
		}
		
		@JavascriptInterface
		public void performClickCustomUA(String clickUrl) {
			customUaRequested = true;
			performClick(clickUrl);
		}
		
		@JavascriptInterface
		public void performClickCustomUA(String clickUrl, String title) {
			Logger.debug("performClickCustomUA:"+title);
			customUaRequested = true;
			performClick(clickUrl, title);
		}
		
		@JavascriptInterface
		public void popUp(String message) {
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		}
		
		@JavascriptInterface
		public void prompt(final String callback) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog));
					builder.setTitle(R.string.reject_dialog_title);
					View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_text, null);
					final TextInputLayout inputLayout = (TextInputLayout)layout.findViewById(R.id.input_container);
					final TextInputEditText inputEdit = (TextInputEditText)layout.findViewById(R.id.input);
					builder.setView(layout);
					builder.setPositiveButton(R.string.reject_dialog_title, null);
					builder.setNegativeButton(R.string.cancel, null);
					final AlertDialog dialog = builder.create();
					dialog.show();
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String inputString = inputEdit.getText().toString().trim();
							if (inputString.isEmpty()) {
								inputLayout.setError(ResourcesUtil.getString(R.string.reject_dialog_error));
							}
							else {
								inputLayout.setErrorEnabled(false);
								webView.post(new Runnable() {
									@Override
									public void run() {
										webView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(inputEdit.getText().toString()) + ")");
										dialog.dismiss();
									}
								});
							}
						}
					});
				}
			});
		}
		
		@JavascriptInterface
		public void refreshProfile() {
			if (getContext() != null) {
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("force_refresh"));
			}
		}
		
		@JavascriptInterface
		public void setLoading(final boolean loadingState) {
			if (webView != null) {
				webView.post(new Runnable() {
					@Override
					public void run() {
						if (swipeRefresh != null) {
							swipeRefresh.setRefreshing(loadingState);
						}
					}
				});
			}
		}
		
		@JavascriptInterface
		public void showCustomLoadingDialog(final String message) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (customLoadingDialog == null) {
						customLoadingDialog = new ProgressDialog(getContext());
						customLoadingDialog.setIndeterminate(true);
						customLoadingDialog.setCancelable(false);
						customLoadingDialog.setMessage(message);
					}
					customLoadingDialog.show();
				}
			});
		}
		
		@JavascriptInterface
		public void showDialog(final String dialogTag, String message) {
			Logger.debug("type:" + dialogTag);
			if (getContext() == null || getActivity() == null) return ;
			Logger.debug("json:" + message);
			if (dialogTag.equals("free_vip")) {
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("force_refresh"));
			}
			final SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
			// Check if there's a one time show req.
			if (!prefs.getBoolean(dialogTag, false) || dialogTag.isEmpty()) {
				Bundle dialogData = new Bundle();
				dialogData.putString("dialog_data", message.replaceAll("\\\\n", "  \n"));
				DialogTemplate dialogTemplate = DialogTemplate.newInstance(dialogData, ExtendWebViewFragment.this);
				final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				dialogTemplate.show(fragmentManager, "dialog_template");
				// Store that the notice has been shown before.
				if (!dialogTag.isEmpty()) {
					prefs.putBoolean(dialogTag, true);
				}
			}
		}
		
		@JavascriptInterface
		public void showDialog(final String dialogTag, String message, int delayedTimeSec) {
			final SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
			Calendar startErrorDate = Utils.toCalendar(prefs.getInt(dialogTag + "_TIMESTAMP", 0));
			startErrorDate.add(Calendar.SECOND, delayedTimeSec);
			Calendar now = Calendar.getInstance();
			if (now.after(startErrorDate)) {
				showDialog("", message);
				prefs.putInt(dialogTag + "_TIMESTAMP", Utils.getTimestamp());
			}
		}
		
		@JavascriptInterface
		public void showProgress(final boolean loadingState) {
			if (swipeRefresh != null && getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() { 
					@Override
					public void run() {
						swipeRefresh.setRefreshing(loadingState); 
					} 
				});
			}
		}
		
		@JavascriptInterface
		public void showSnackbar(String message) {
			Utils.showSnackbar(message, getActivity());
		}
		
		@JavascriptInterface
		public void triggerCallbackListener(String param, String callback_tag) {
			Logger.debug(taskName + "triggerCallbackListener:" + param + "," + callback_tag);
			Intent broadcastIntent = new Intent(callback_tag);
			broadcastIntent.putExtra("callback_param", param);
			if (callback_tag.equalsIgnoreCase("moopay")) {
				if (prefs == null) {
					prefs = new SharedPreferencesUtil(getContext());
				}
				// erase payload
				String tmpPid = prefs.getString("iap_pid", "");
				prefs.remove(tmpPid);
				prefs.remove("iap_pid");
			}
			if (getContext() != null) {
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
			}
			if (!(getActivity() == null || getActivity().isFinishing())) {
				getActivity().finish();
			}
		}

		@JavascriptInterface
		public void updateGem(final int gem, final int coins) {
			if (gem == 0) {
				ProfilePlayTabFragment.setRefreshState(true, null);
			}
			if (gemView != null && getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ProfilePlayTabFragment.setRefreshState(false, webView.getUrl());
						gemView.setText(NumberFormat.getNumberInstance(Locale.US).format(gem));
						coinView.setText(NumberFormat.getNumberInstance(Locale.US).format(coins));
						
						ProfileResponse response = ProfileBackend.getCached();
						if (response != null) {
							response.profile.gems = NumberFormat.getNumberInstance(Locale.US).format(gem);
							response.profile.coin = NumberFormat.getNumberInstance(Locale.US).format(coins);
						}
						ProfileBackend.save(App.getGson().toJson(response), Integer.parseInt(ProfileBackend.getUserId()));
					}
				});
			}
		}

		@JavascriptInterface
		public void viewImage(final String url) {
			Intent intent = new Intent(getContext(), WebviewActivity.class);
			intent.putExtra("webview.type.page", "image_viewer");
			intent.putExtra("image_url", url);
			startActivity(intent);
		}
	}
	
	/**
	 * The constructor wires the fragment's views and settings, so it must receive the fragment's
	 * inflated view containing the web, error, error_label, retry and swipeContainer ids.
	 */
	protected abstract class CustomWebViewClient extends WebViewClient {
		public CustomWebViewClient(View view, String link, String tagName) {
			taskName = tagName;
			
			webView = (WebView) view.findViewById(R.id.web);
			webView.setBackgroundColor(ResourcesUtil.getColor(R.color.webview_background));
			errorView = view.findViewById(R.id.error);
			errorLabel = (TextView) view.findViewById(R.id.error_label);
			retryButton = (Button) view.findViewById(R.id.retry);
			swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
			swipeRefresh.setColorSchemeResources(R.color.primary);

			// Concatenation turns a null link into the text "null", so gigLink is never null and
			// loadPage's isEmpty check cannot fail on it.
			gigLink = "" + link;
			// a new view (a pager page shown again) has not loaded the link yet
			urlLoaded = false;

			WebSettings webSettings = webView.getSettings();
			if (Build.VERSION.SDK_INT >= 17) {
				webSettings.setMediaPlaybackRequiresUserGesture(false);
			}
			else {
				webSettings.setPluginState(WebSettings.PluginState.ON);
			}
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setSupportMultipleWindows(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
			else {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			// Above KitKat the "; wv" marker is removed and any Chrome/<digits and dots> token is
			// replaced by one fixed Chrome version; on KitKat and below the Version/... token is
			// stripped instead.
			String userAgent = webView.getSettings().getUserAgentString();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				userAgent = userAgent.replace("; wv", "");
				userAgent = userAgent.replaceAll("Chrome\\/(\\d+\\.?)+", "Chrome/70.0.3538.80");
			}
			else {
				userAgent = userAgent.replaceAll("(Version\\/\\S+)", "");
			}
			webView.getSettings().setUserAgentString(userAgent);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			pageFinished = true;
			if (Utils.isNetworkAvailable()) {
				CookieSyncManager.getInstance().sync();
				webView.setVisibility(View.VISIBLE);
			}
			else {
				webView.setVisibility(View.GONE);
				errorLabel.setText(R.string.connection_problem);
				errorView.setVisibility(View.VISIBLE);
			}
			swipeRefresh.setRefreshing(false);
			
			if (clearHistoryPending) {
				webView.clearHistory();
				clearHistoryPending = false;
			}
			
			if (url.contains("redeem_draws")) {
				final AppCompatActivity activity = (AppCompatActivity) getActivity();
				if (activity != null && !activity.isFinishing()) {
					final ActionBar ab = activity.getSupportActionBar();
					if (title != null && ab != null) {
						if (view.getTitle() != null && !view.getTitle().isEmpty()) {
							ab.setTitle(view.getTitle());
						}
						else {
							ab.setTitle(title);
						}
					}
				}
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view,  url,  favicon);
			swipeRefresh.setRefreshing(true);
			pageFinished = false;
			webView.setVisibility(View.VISIBLE);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.debug("shouldOverrideUrlLoading:url:"+url);
			if (url.contains("short.example/")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			} else {
				final ProfileResponse response = ProfileBackend.getCached();
				if (response != null && (url.equals(response.tos))) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				} else {
					swipeRefresh.setRefreshing(true);
					view.loadUrl(url, extraHeaders);
				}
			}
			return true;
		}
	}
	
	/**
	 * Shows window.open popups in a dialog, turns specially formatted alerts into
	 * evaluateJavascript results, and runs file choosers.
	 */
	public class CustomWebChromeClient extends WebChromeClient {
		/**
		 * Only one popup is tracked; a second onCreateWindow replaces these fields.
		 */
		private WebView popupWebView;
		private AlertDialog popupDialog;
		
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			try {
				popupWebView.destroy();
			}
			catch (Exception ignored) {
			}
			try {
				popupDialog.dismiss();
			}
			catch (Exception e) {
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			popupWebView = new WebView(getContext());
			popupWebView.setVerticalScrollBarEnabled(false);
			popupWebView.setHorizontalScrollBarEnabled(false);
			popupWebView.setWebViewClient(new WebViewClient());
			popupWebView.setWebChromeClient(this);
			popupWebView.getSettings().setJavaScriptEnabled(true);
			popupWebView.getSettings().setSavePassword(true);
			popupWebView.getSettings().setSaveFormData(true);
			
			popupDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialog).create();
			popupDialog.setTitle("");
			popupDialog.setView(popupWebView);
			popupDialog.show();
			popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.setAcceptThirdPartyCookies(popupWebView, true);
			}
			
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(popupWebView);
			resultMsg.sendToTarget();
			return true;
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			result.confirm();
			String[] parts = message.split("\\|");
			try {
				int callbackId = Integer.parseInt(parts[0]);
				EvalCallback callback = evalCallbacks.get(callbackId);
				if (callback != null) {
					evalCallbacks.remove(callbackId);
					StringBuilder returnData = new StringBuilder();
					for (int i = 1; i < parts.length; ++i) {
						if (i>1) {
							returnData.append("|");
						}
						returnData.append(parts[i]);
					}
					callback.onResult(returnData.toString());
				}
				return true;
			}
			catch (Exception ignored) {
			}
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			if (isCameraPermissionGranted()) {
				startFileChooser(webView, filePathCallback, fileChooserParams);
				return true;
			}
			return false;
		}

		/**
		 * Cancels any earlier pending callback with null first, so that page input is not left
		 * waiting. The camera option is offered only when a camera app resolves and a target file
		 * path was made, shared through the FileProvider authority packageName +
		 * ".filepicker.provider"; request code 1 returns through onActivityResult.
		 */
		public void startFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			// Double check that we don't have any existing callbacks
			if (ExtendWebViewFragment.this.filePathCallback != null) {
				ExtendWebViewFragment.this.filePathCallback.onReceiveValue(null);
			}
			ExtendWebViewFragment.this.filePathCallback = filePathCallback;

			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
				// Create the File where the photo should go
				File photoFile = null;
				try {
					photoFile = createScreenshotFile();
					takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
				}
				catch (Exception ex) {
					// Error occurred while creating the File

				}
				// Continue only if the File was successfully created

				if (photoFile != null) {
					cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".filepicker.provider", photoFile));
				}
				else {
					takePictureIntent = null;
				}
			}

			Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
			contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
			contentSelectionIntent.setType("image/*");

			Intent[] intentArray;
			if (takePictureIntent != null) {
				intentArray = new Intent[]{takePictureIntent};
			}
			else {
				intentArray = new Intent[0];
			}

			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
			chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

			startActivityForResult(chooserIntent, 1);
		}

		/**
		 * Pre-Lollipop WebViews call these openFileChooser overloads by name; they all end in the
		 * two-argument form.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			uploadCallback = uploadMsg;

			File imageStorageDir = new File(
					Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES)
					, "AndroidExampleFolder");
			if (!imageStorageDir.exists()) {
				imageStorageDir.mkdirs();
			}

			// Create camera captured image file path and name
			File file = new File(
					imageStorageDir + File.separator + "IMG_"
							+ String.valueOf(System.currentTimeMillis())
							+ ".jpg");
			cameraUri = Uri.fromFile(file);
			final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			
			// Filesystem.
			intent.setType("image/*");
			
			// Chooser of filesystem options.
			final Intent chooserIntent = Intent.createChooser(intent,
					"Image Chooser");
			
			// Add the camera options.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					new Parcelable[] { captureIntent });
			
			startActivityForResult(chooserIntent,
					1);
		}
		
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}
	}

	/**
	 * Checks both camera and external-storage write permission; if either is missing it asks for
	 * both with request code 8888 and returns false.
	 */
	@AfterPermissionGranted(8888)
	private boolean isCameraPermissionGranted() {
		// Check if Camera permission is enabled or not
		String[] perms = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (EasyPermissions.hasPermissions(getContext(), perms)) {
			Logger.debug("Camera permission granted");
			return true;
		}
		else {
			Logger.debug("Camera permission not granted");
			// Ask for both permissions
			PermissionRequest.Builder config = new PermissionRequest.Builder(this, 8888, perms);
			config.setRationale("Camera permission is needed in order capture relevant images.");
			config.setPositiveButtonText(R.string.ok);
			config.setNegativeButtonText(R.string.cancel);
			config.setTheme(R.style.AlertDialog);
			EasyPermissions.requestPermissions(config.build());
		}
		return false;
	}

	@Override
	public Result executeTaskInBackground(String task, Bundle data) {
		if (task.equals(taskName)) {
			if (NoticeBackend.getCached() == null) {
				NoticeBackend noticeBackend = new NoticeBackend();
				Result result = noticeBackend.fetch();
				if (!result.isSuccess()) {
					return result;
				}
			}
			return new Result(null);
		}
		else if (task.equals("check_redirect_url")) {
			return Link.resolveRedirect(data.getString("redirect_url"));
		}
		else if (task.equals("SpinWheelWebViewFragment.task_game_encrypt")) {
			if (data.containsKey("encrypted_link")) {
				if (gamesBackend == null) {
					gamesBackend = new GamesBackend();
				}
				return gamesBackend.encrypt(data.getString("encrypted_link"), data.getString("encrypted_code"));
			}
		}
		return null;
	}
	
	/**
	 * Returns an encoded key string chosen by the first build flag that is true, in this fixed
	 * order, with the last string as the default; iap passes the result through Utils.decrypt
	 * before billing setup.
	 */
	private String getPublicKey() {
		if (Config.isDevServer) {
			return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c390add00304f30181887ebdd3eef3c74c41f232ec319bedcbe7c3f68a3722f0a16eac36c986fdf1bf43b30e2b23424f0e39e96dd20ad388e9a19553ed8ff1bbe3f019fe05d7af253f315ebac3936fd602ada2db931aa691b8273f01c97697dcb45daa8632992e7329a5380de8db68c5724581c0e8c2d962b39e46dac0b88ef1160f80a4248120123c4aa14fb54f9afaae6982fed2bc650e1ed651b5d70fc250ed9986a64b5ba69d5a7ee4ace1a962a33517c55f94685139f02e339fce7bdd39838b57366413a329fc39a5a9fcd0601a66a823135e8e40ccc0792bcf1d3286d825eb10e80ab20e87c9b02df26e24fbb09c4563d17270bbd2b0ae9bd0f8c3b9075ce3dbe67adc0dbf74e46928d2bc5cfa8388a53919e097da0c8758c402fda9e67d8e741bae8cb9ae04698112e078df77165aa7bfb94eea142d369655c782e92c45e75a9a924913f0d93c8ce68ed31d5c64b325f1872d1820ff9905a1234c31333b4338a745ce73d29abcd72ecc2da280c1";
		}
		if (Config.isOpenApi) {
			return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c33376bdf40b42dfbce12d05667098ccb6ad375d1a9bf2a8b73472539458d479ffb7fd1e235ffb405f2fc9bd7ae9c163f5180bccc590923f226db4f79b0c98ad3d4cd93ac5f44fcd6afe4f74043bac38d7e0f648727cdeca4d00021c776927636a225790c4d65e5da49498065d4310243cf10e9a2c5297491b518c086e3522da3408e7019e78ffa7a5f5049a3551d009b829b1cd8bd3598a9a632f943a453e1ee8c92c6ecf42409e368fb892b036d1178ea9db96d7f1d658ecf7ac56787a29aa2e1b048185a1a29405592789b0fc53be515d8873bb46cdfee79c1a8db29a35558c981376f5ff975c2ce2c409f8843f82d1aa1f6009955083318cf0d8e1a827ae8bee194edb98bab0bbc4ddf3a6e8eb06028ae8280a79c77193f8abcbe18e3a578e44effb50452f713b6120a6a0ab00918a614a7ed48639825f2bb5adbea990b4f5e3ded00bc76fdd60a08ac817bf6201a6c788d3020feee88f3e529f0f83d52204d4bcc2027b2601109ec166831f613a7a";
		}
		if (Config.isDev) {
			return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c3325a4d9db5683ef18d609140794a447f7b2ec3bf073553b1dd9a34033c02a3575be50da8aad4898f35f18c0e1ddd6991b5c97f2c4054aa56c5489df30a70d8387fd011a5ec4f7a0a4a822726e56a2d87d22438e86c343220581914bfb140444a70b68d65072f0aa746ef4883736ae48125fe88fedfb55881705e7cd4e2ee4ccf7d85723bb40d51b785bbfbc7fe47247dcd934d60a90fb6476e4b395f68d1a17f6c63aaaae2431a61c15b82a8052295a1580229eba6a84e0706cdb8b99b5b987f5e546df8ef15651eb559a91edd130246dd727ea9318922b37d7eb58752b803f97e625a5dc9d5ca2af8fe85c2191c88125c6719e50b5ec92bde3cc596e86fa13344eec87266ff3e62be51339bbaf6e1703913813f5e18d1d39bdff9d70b07a049e0312443eec2d01997a2abc8da75cb9e7a9fa4e573ba03c1f6f99aff82d72647668bbd4b82dd1becc5bfe4a729b8c40f4da57cc76db580a0e8b5212262c54e7b4c05cdb344b4d2a98f8ad47dcd15b0f5";
		}
		if (Config.isPartner) {
			return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c3db695ddb1e13cdf528b96a27ff5e09b84f6d0bdcda0c14ff7349a9630d8399b52b4b10e53e0973bf4cfe515354c41e58c0c01f1fa6eddfe77164b218bac7de8dfdf794242108ed2abb19801f9e0faf3c64c4f8d8eb54cd86fdbb40db2a22a5d7f2684576ccddea03a8c41cecbf9e9a98149833b615b2529feb1eebc475d23e94d9d98f34ead7cfb4bc75c754559d15ba8473c9223723b9f46e81c3bebebba63f93c3cd1612fa55ecdfd41a8f124ea920e6f41e7309f2d561069b1e60bee1403987d036ed33f31eddf659d5f4be5f7a80b8876506a738591b4acd10e1489331ca7471c5c54ca82b892acad2a83d024e4ab5e801c3cde9e1779aca611e4f0e6db70d2a7e828b670a9202456a86644b01f7fb7f120b80e13af6e48811c337a40ab3a74b33119eba72580e286c3caa05ab9617e30ff6a5afd09dd77cde85efc6bdae3d8a249c4573a247690d1b351018fa957dfeacb6c2c1e081b5b5fb96fd04a16fe5c666e91b87dc512db6146153f4c623";
		}
		if (Config.isVhost) {
			return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c33e30836c94a2463211f2feed3e9a9fbe1ba3ec1d16232171156cbd58a50a003b39ccee151dbacee4b9b0e2804b1984ab6b6f221c2b14554a1dcbacdcad6926999765b84ecdbcf8af2d75c0960b3eb60433ad7234da1836f6a9e7e5c15d11471fbd8322ab7b708819e427db2646a9986af4a5bf796c76815af7674fd4e5b47f543606941416e0ee0c116de4e9eb01ba84fbf4ad7c7291c78b16f160be41e30dab5f6aa04f85eaee979d7b883b1294fc8e6861c69efe72a44c3435dd29ada52b39a006bd3dcf91b7dc552608f7d7c0c4f305ff76776d6822b026dd34a8de65ab1da9ab481ab135fb090cd4b9ef938b0c64bca39d219b7db8eff94916a18b42c8a700a1b1a1f80bab94a8dcc504993f0f2803b814bdcdad73593727abcd17848d81620ba816de906730a0968e6830e6b7336344ea821e505e0d9f9b6f75560c23fa491f5737f6d1ef4301ecec2f6dfda667b1782719c0460e90840546f8fb088745353636fdba3a0514d9b21953e7829bf7";
		}
		if (Config.isBeta) {
			return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c363668eb830e3b9ff1d80798653cb3d2a7e7745e740dc631ccd3a834959f195504d3d5056d6f7b2f38eeef1dca417a9e0445272381ddb578344dff65f0d60125b83d52ae46ababec3099ab853f61d191c22ed2400d7542a705a0f519b1c4e9dbfff17c69ef48b0f69783574aadbabc4797888e8c8a43d223b4b1d45643edd1fe1977d3a13d9899cffa3ddf8f8c0af9ff73cae5267e4ddf96e2f38788cc027069dd329dfd432264b6e0a7cb570455dc17b8ead7f7a7682fbe4b4d0af2d552d2c2d7870844800dc09b3c2f11046e683e633d2b90af52d670c46f5de79c07b433c5f81ab2cc448bf6768785b25d5c47fa45a01ceec42f98c1d4bd74a2abe48aa5cbb887b69cce313bbf374ae8212db0399b3d182b65345419631ed56533bbcbf5bb6071645409641fda97efe8fd6c6f47b43282dd1e021c187d856b90e5e22768885854a7d011376548885f2c04c79184c0e6720179cd149626eefbc824b8c98060b88801e6ca8bd126ed2715107e9694ef1";
		}
		if (Config.isFree) {
			return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c395297c0e3901cf37ae1aff704e7d36ca90b04e9caabef7ba1d3f62583e604047a7fce05ab24c48f16d309cc08960b4d537d975b64fc999afb11e13d0d425dc13b4e0ce889bc79dfabb27f6104185d02d5ee1665340af95446f887d1d1f50bd98f0c3fbb67b16288efd8d6450c764873b264a631ec98f4356280e6274babd69b63c75000262f54b3f44ed535684ccb5b0ebfad1730ec5f913d277caa0c6860bb08c2126cf0ad42b87eb51d584840727ba80bcca1c394245470632c449f8c3d57508c3a0563844692deff39ddcad3e907056284fc344c2120216f9a5d95a3ddbe14d6701bf88c2e7d7e926c381414ed112a118ae509db170a3555fdc952cd5b134f8612ac3501e6d7bfee64a648d6bfdbb6e37a9c5523a1130376b718aceaffd9e7ca1e610a2ccdb0bbc269a673e0df8f16f2625169ac42f5d0d7d6c8bab91e916b1f0787b8d782894b63dc4e870d6bee7de122b49e7a9541a3df33a941d5f6380f958f8c63e14f22951777312c19ca0b8";
		}
		if (Config.isGooglePlay) {
			return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c3f756c42b10f9b50c2eff467b3359f190a49cf20ba9b7b932ce9c389bc919f7e8707fb5819ec0c254060ee63560e3abd0e86c6d209b4f31d2a2d7188f40532fcd2fa530ce0f33e62e60ff481353c5e1167c703317dcc42c7b72e67d152572a5db56a586652bda81897572ffdfdb87ec38c4e5409ccda74d4d4dd39611fde82768b028ad14220bb50da0b5cc9fa470aea6c42d5e4b8a3a8096b6bb7737bf32c2e9060d154d370128eb3fbd2e07f6924736e515bb0d95126fe820ba26d904d619ce93762b5d3b78c4da9014a53a6a4538f7c1556e6c43d12ed5935bc2e37ebbb54e1e50eb5f5b88f8d6caccc4f9f1df14e94a44e666fe026344bfaccdd74b9443a103ccc4bdeb99ddf47316486b3a4a8721bbc2dafafc44bac699f756a1ab816c323ad677f93375cebda5da6e46ad4130f60e494b9d635237155e7b67faaeeee69f6eca4a97d627a39043fdce0a14e66ed1c9db29a62f87efc5fe656d9895e2208184cc16d4e22ec6cfcad8d3a48b3489e1";
		}
		return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c3140ae13d5facb50e8c4f7604d6b721a7efb01d6d128749a6c1a65e3af03a4988e119154c0ce34ad76259c65b7be0420f0a15fe267df2d140cfb4009316bbf053cdb255bec78b30aa3cc48176043836687a1fa4f72c30c97a31f14b3256c8d312c337c66229af32de9600904dc229c959905ba0bf6d03cb60aa71c3cdbd18b98ca2ea7a801734c8a017f31c820238ae9931459234d903d038b40df2fc7138916814967838f002291fcc6820e16c2d44fb61f50d7ce596955c6793b8a9e53b227cb833cd8ee7710738aac2567879c6270f3f0650c1649fc310ce9a75e5491a7cdc8c6b36e5099fc4b37be9a309faf7edf74679f84fb01f170e26cfb689ac5d23d4844fb1cda67fcd1f189ce253c44375b601edd570137734fc76ede280898f81fb7c03629d3c770247e67ee708b440c9987d9e43f609b48a7210ac33f089386077823d72b20a7ca94fe3ef6ebc06e01319f761be01fbb05d289263ee2b547de500c17496168239a7bcbc632b6b9490548a";
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			worker = new BackgroundWorker(getActivity());
		}
		if (!initialLoadDone) {
			reloadPage();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		screenshotManager.handleActivityResult(requestCode, resultCode, data, getActivity());
		if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
			Uri uri = data.getData();
			String img_path = uri.getPath();
			String[] imgParts = img_path.split("/");
			String img_filename = imgParts[imgParts.length-1];
			
			if (swipeRefresh != null) {
				swipeRefresh.setRefreshing(true);
			}
			try (InputStream inputStream = getContext().getContentResolver().openInputStream(uri)) {
				
				Bitmap originalImage = BitmapFactory.decodeStream(inputStream);
				if (originalImage == null) {
					if (swipeRefresh != null) {
						swipeRefresh.setRefreshing(false);
					}
					return;
				}

				String encodedImage = encodeBitmapToBase64(originalImage);
				String dataString = "javascript:" + galleryCallback + "(\"" + encodedImage + "\"," + fileSizeKb(uri) + ")";
				webView.loadUrl(dataString);
			}
			catch (IOException | NullPointerException e) {
				e.printStackTrace();
				if (swipeRefresh != null) {
					swipeRefresh.setRefreshing(false);
				}
				if (getActivity() != null && !getActivity().isFinishing()) {
					Utils.showSnackbar("Failed to upload image", getActivity());
				}
			}
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// Only the chooser request with a pending callback is answered here. A cancelled pick
			// still delivers null, which tells the WebView the selection ended.
			if (requestCode != 1 || filePathCallback == null) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}

			Uri[] results = null;

			// Check that the response is a good one
			if (resultCode == Activity.RESULT_OK) {
				Logger.debug("data == null:"+(data == null));
				if (data == null) {
					// If there is not data, then we may have taken a photo
					Logger.debug("mCameraPhotoPath:"+cameraPhotoPath);
					// No intent data means the camera wrote to cameraPhotoPath.
					if (cameraPhotoPath != null) {
						results = new Uri[]{Uri.parse(cameraPhotoPath)};
					}
				}
				else {
					Logger.debug("Document:"+data.getDataString());
					String dataString = data.getDataString();
					if (dataString == null) {
						dataString = cameraPhotoPath;
					}
					if (dataString != null) {
						results = new Uri[]{Uri.parse(dataString)};
					}
				}
			}

			filePathCallback.onReceiveValue(results);
			filePathCallback = null;
		}
		else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			// Pre-Lollipop pages get a single Uri, with cameraUri standing in when the intent
			// carries no data.
			if (requestCode == 1 && uploadCallback != null) {
				if (requestCode != 1) {
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}

				if (uploadCallback == null) {
					return;
				}

				Uri result = null;

				try {
					if (resultCode != Activity.RESULT_OK) {
						result = null;
					}
					else {
						// retrieve from the private variable if the intent is null
						result = data == null ? cameraUri : data.getData();
					}
				}
				catch (Exception e) {
					Toast.makeText(getContext(),
							"activity :" + e,
							Toast.LENGTH_LONG).show();
				}

				uploadCallback.onReceiveValue(result);
				uploadCallback = null;
			}
			else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.retry: {
				urlLoaded = false;
				reloadPage();
				break;
			}
		}

	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (getActivity() != null) {
			MoPub.onCreate(getActivity());
		}
		if (args != null) {
			if (args.containsKey("snack_bar_message")) {
				snackBarMessage = args.getString("snack_bar_message");
				args.remove("snack_bar_message");
			}
			if (args.containsKey("is_webview_custom_ua")) {
				args.getBoolean("is_webview_custom_ua");
			}
			if (args.containsKey("extendWebViewFragment.title")) {
				title = args.getString("extendWebViewFragment.title");
			}
		}
		screenshotManager = ScreenshotManager.getInstance();
		screenshotManager.attach(getActivity());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (getActivity() != null) {
			MoPub.onDestroy(getActivity());
		}
		Utils.destroyWebView(webView);
		if (getContext() != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(callbackReceiver);
		}
		InAppBilling.dispose();
	}
	
	@Override
	public void onDialogAction(String action) {
		if (action.equalsIgnoreCase("dialog_gem") && getContext() != null) {
			Update.openLink(getContext(), "http://short.example/app");
		}
		else if (action.equalsIgnoreCase("dialog_cashback")) {
			Intent intent = new Intent(getContext(), WebviewActivity.class);
			intent.putExtra("webview.type.page", "cashback_page");
			intent.putExtra("url", cashbackUrl);
			intent.putExtra("title", cashbackTitle);
			startActivity(intent);
		}
		else if (action.equals("dialog_ticket_win") && ticketWinLink != null) {
			Intent intent = new Intent(getContext(), WebviewActivity.class);
			intent.putExtra("webview.type.page", "redeem.type.page");
			intent.putExtra("tracking_url", ticketWinLink);
			if (getActivity() != null) {
				getActivity().finish();
			}
			startActivity(intent);
		}
		else if (action.equals("dialog_ticket") && luckyDrawLink != null) {
			Intent intent = new Intent(getContext(), WebviewActivity.class);
			intent.putExtra("webview.type.page", "lucky_draw_page");
			intent.putExtra("lucky_draw_link", luckyDrawLink);
			startActivity(intent);
		}
		else if (jsCallback != null) {
			webView.loadUrl("javascript:" + jsCallback + "(" + action + ")");
		}
	}

	@Override
	public void onError(String error) {
		Analytics.logEvent("IAP", "payment failed", error);
		Utils.showMessage("Payment failed", getActivity(), 0);
	}
	
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onInventory(final String inventory, final String signature) {
		if (getContext() == null) {
			return;
		}
		if (prefs == null) {
			prefs = new SharedPreferencesUtil(getContext());
		}
		String tmpPid = prefs.getString("iap_pid", "");
		if (!tmpPid.isEmpty()) {
			String tmpOp = webView.getUrl() + "&op=pay&pmt=googleplay&view=json&pck=" + tmpPid + "&data=" + inventory + "&sign=" + signature;
			prefs.putString(tmpPid, tmpOp);
		}

		if (!Config.skipSignatureValidation) {
			webView.loadUrl("javascript:validateSignature('" + inventory + "', '" + signature + "')");
		}
	}
	
	/**
	 * An empty gigLink loads nothing; otherwise the page-load task runs and
	 * onBackgroundTaskCompleted does the actual WebView load.
	 */
	private void loadPage() {
		CookieManager cookieManager = CookieManager.getInstance();
		// onPause and onPageFinished use CookieSyncManager.getInstance(), which needs this first
		CookieSyncManager.createInstance(getContext());
		cookieManager.setAcceptCookie(true);
		
		if (!gigLink.isEmpty()) {
			worker.executeNewTask(taskName, null, this);
		}
	}
	
	/**
	 * The dialog is created once and shown again on later calls, until onBackgroundTaskCompleted
	 * dismisses it and nulls the field.
	 */
	private void showFacebookRedirectDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.redirect_facebook));
		}
		progressDialog.show();
	}
	
	/**
	 * Stores the callback name and link after showing, so onDialogAction can answer
	 * "dialog_ticket" and other actions from this dialog. A total of 0 or less leaves the total
	 * argument out.
	 */
	private void showLuckyDrawDialog(final int userCoin, final int ticketLeft, final int costPerTicket, final String jsCallbackName, final String trackableLink, int totalTicket) {
		Bundle args = new Bundle();
		args.putString("dialog_type", "dialog_ticket");
		args.putInt("lucky_draw_user_coin", userCoin);
		args.putInt("lucky_draw_ticket_left", ticketLeft);
		args.putInt("lucky_draw_cost_per_ticket", costPerTicket);
		args.putBoolean("enable_payment", paymentEnabled);
		args.putString("provably_fair_link", trackableLink);
		if (totalTicket > 0) {
			args.putInt("lucky_draw_total_ticket", totalTicket);
		}
		MooDialog dialog = MooDialog.newInstance(this, args);
		dialog.show(getActivity().getSupportFragmentManager(), "lucky_draw_dialog");
		jsCallback = jsCallbackName;
		luckyDrawLink = trackableLink;
	}

	@Override
	public void onRefresh() {
		reloadPage();
	}

	@Override
	public void onResume() {
		super.onResume();
		screenshotManager.resume(getContext());
		if (getActivity() != null) {
			MoPub.onResume(getActivity());
		}
		swipeRefresh.setOnRefreshListener(this);
		retryButton.setOnClickListener(this);
		
		if (snackBarMessage != null) {
			Utils.showSnackbar(snackBarMessage, getActivity());
			snackBarMessage = null;
		}

		if (getContext() != null) {
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(jsCallbackReceiver, new IntentFilter("extendWebViewFragment_callback_receiver"));
			if (pendingJs != null) {
				if (webView != null && AppUsageStateManager.isPermissionGranted(getContext())) {
					webView.loadUrl("javascript:" + pendingJs);
				}
				pendingJs = null;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getActivity() != null) {
			MoPub.onPause(getActivity());
		}
		swipeRefresh.setOnRefreshListener(null);
		retryButton.setOnClickListener(null);
		CookieSyncManager.getInstance().stopSync();
		if (getContext() != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(jsCallbackReceiver);
		}
	}
	
	/**
	 * Runs the "extendWebViewFragment_js_callback" extra of any
	 * "extendWebViewFragment_callback_receiver" broadcast; it is registered only between onResume
	 * and onPause, so broadcasts sent while paused are lost.
	 */
	private BroadcastReceiver jsCallbackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (webView != null) {
				webView.post(()-> webView.loadUrl("javascript:" + intent.getStringExtra("extendWebViewFragment_js_callback")));
			}
		}
	};
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Wraps the script so its value comes back through alert prefixed with a new id: id 5 with
	 * "document.title" loads javascript:alert((function(){return '5|' + document.title})()), and
	 * onJsAlert then calls the callback with the title. The script must be a single expression.
	 */
	public void evaluateJavascript(String script, EvalCallback callback) {
		int callbackId = callbackCounter.incrementAndGet();
		evalCallbacks.put(callbackId, callback);
		
		// the result comes back through onJsAlert as "<id>|<value>"
		String statement = "(function(){return '" + callbackId + "|' + " + script + "})()";
		String jsCode = "javascript:alert(" + statement + ")";
		webView.loadUrl(jsCode);
	}

	/**
	 * Integer division runs before the widening, so 1536 bytes gives 1.0, and a missing file gives
	 * 0.0.
	 */
	private double fileSizeKb(String path) {
		File file = new File(path);
		return file.length() / 1024L;
	}

	/** The size of picked content (a content:// Uri has no file path to measure). */
	private double fileSizeKb(Uri uri) {
		// Reads the provider's size column first, for example 250000 bytes giving 244.0, and falls
		// back to the Uri path when the column is absent or null.
		try (Cursor cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getLong(0) / 1024L;
			}
		}
		return fileSizeKb(uri.getPath());
	}
	
	/**
	 * JPEG quality 70 keeps the payload smaller, and NO_WRAP keeps it on one line, so it can sit
	 * inside a JavaScript string literal. A null bitmap throws NullPointerException, which the
	 * callers catch.
	 */
	public String encodeBitmapToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] b = baos.toByteArray();
        String encImage = Base64.encodeToString(b, Base64.NO_WRAP);
        return encImage;
    }
	
	/**
	 * Only builds a millisecond-named path under the app's external files "Screenshot" folder; the
	 * file itself is written later by the camera app.
	 */
	private File createScreenshotFile() {
		File storageDirectory =
				new File(App.getContext().getExternalFilesDir(null).getAbsoluteFile().getAbsolutePath(), "Screenshot");
		if (!storageDirectory.exists()) {
			storageDirectory.mkdirs();
		}
		File image =
				new File(storageDirectory + File.separator + "IMG_" + String
						.valueOf(System.currentTimeMillis())
						+ ".jpg");
		return image;
	}
	
	@Override
	public void onBackgroundTaskCompleted(String tag, Result result) {
		if (tag.equals(taskName)) {
			if (result.isSuccess()) {
				if (!urlLoaded) {
					urlLoaded = true;
					extraHeaders = new HashMap<>();
					NoticeResponse notice = NoticeBackend.getCached();
					if (notice != null && notice.app_key != null) {
						extraHeaders.put("App-Key", notice.app_key);
					}
					extraHeaders.put("App-Hash", Utils.getAppHash());
					extraHeaders.put("X-Requested-With", "com.android.browser");
					webView.loadUrl(gigLink, extraHeaders);
				}
			}
			else {
				swipeRefresh.setRefreshing(false);
				webView.setVisibility(View.GONE);
				errorLabel.setText(R.string.connection_problem);
				errorView.setVisibility(View.VISIBLE);
			}
		}
		else if (tag.equals("check_redirect_url")) {
			if (result.isSuccess()) {
				String value = (String)result.getData();
				if (value != null && !value.isEmpty()) {
					Utils.openUrl(getContext(), value);
				}
				dismissProgressDialog();
			}
		}
		else if (tag.equals("SpinWheelWebViewFragment.task_game_encrypt")) {
			// A null response is a failed attempt. The first failure pauses the WebView, counts 0
			// to 2 retry automatically behind a "(n)" progress dialog, and at count 3 the
			// retry/cancel dialog appears instead. Success dismisses the dialog, resumes the
			// WebView, runs the returned callback and resets the count.
			EncryptResponse response = (EncryptResponse)result.getData();

			Dialog dialog = retryDialog;
			if (dialog != null) {
				dialog.dismiss();
				retryDialog = null;
			}

			if (response != null && response.success) {
				webView.onResume();
				webView.loadUrl("javascript:" + response.callback);
				retryCount = 0;
			}
			else if (response == null && encryptBundle != null) {
				if (retryCount == 0) {
					Logger.debug("clearFocus webview");
					webView.onPause();
				}
				if (retryCount < 3) {
					worker.executeNewTask("SpinWheelWebViewFragment.task_game_encrypt", encryptBundle, this);
				}
				showRetryDialog();

				if (retryDialog != null && !retryDialog.isShowing()) {
					retryDialog.show();
				}
				retryCount++;
			}
		}
	}

	/**
	 * Below 3 it builds an uncancelable progress dialog labeled with the attempt count; from 3 on,
	 * Retry resets the count and reruns the task, while Cancel finishes the activity.
	 */
	private void showRetryDialog() {
		if (retryCount >= 3) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(getContext(), R.style.AlertDialog));
			builder.setCancelable(false);
			builder.setTitle(R.string.no_internet_connection);
			builder.setMessage(R.string.no_internet_connection_try_again);
			builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					retryCount = 0;
					worker.executeTask("SpinWheelWebViewFragment.task_game_encrypt", encryptBundle, ExtendWebViewFragment.this);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (getActivity() != null) {
						getActivity().finish();
					}
				}
			});
			retryDialog = builder.create();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(false);
			View dialogLayout = getLayoutInflater().inflate(R.layout.layout_progress_dialog, null);
			TextView tv = dialogLayout.findViewById(R.id.title);
			tv.setText(ResourcesUtil.getString(R.string.reconnect_server) + " (" + retryCount + ")");
			builder.setView(dialogLayout);
			retryDialog = builder.create();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() != null) {
			MoPub.onStart(getActivity());
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() != null) {
			MoPub.onStop(getActivity());
		}
	}

	@Override
	public void attachJsCallback(final String js) {
		if (webView != null) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:" + js);
				}
			});
		}
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
	}

	/**
	 * Compares now with an epoch-millisecond value stored under key; a missing key reads as 0, so
	 * it counts as expired.
	 */
	boolean isCooldownExpired(String key) {
		if (prefs == null) {
			prefs = new SharedPreferencesUtil(getContext());
		}
		Calendar date = Calendar.getInstance();
		Calendar startErrorDate = Calendar.getInstance();
		startErrorDate.setTimeInMillis(prefs.getLong(key, 0l));
		if (date.after(startErrorDate)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Resets urlLoaded so the new link is loaded through the page-load task; the worker must
	 * already exist.
	 */
	void setGigLink(String url) {
		gigLink = url;
		urlLoaded = false;
		loadPage();
	}

	/**
	 * With urlLoaded, the current page reloads in place rather than returning to gigLink;
	 * otherwise loadPage runs the full load.
	 */
	public void reloadPage() {
		if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}
		if (webView != null) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					swipeRefresh.setRefreshing(true);
				}
			});
		}
		if (urlLoaded) {
			if (webView != null) {
				webView.post(new Runnable() {
					@Override
					public void run() {
						swipeRefresh.setRefreshing(true);
						webView.reload();
					}
				});
			}
		} else {
			loadPage();
		}
		
	}
	
	/**
	 * Loads only when the current view has not loaded gigLink yet, for example when a pager page
	 * is shown again.
	 */
	public void loadPageIfNeeded() {
		if (!urlLoaded) {
			loadPage();
		}
	}
	
	@Override
	public void onVideoAdAction(String action, String adType) {
		if (getActivity() != null && (playDialog == null || (playDialog.getDialog() != null && !playDialog.getDialog().isShowing()))) {
			Bundle bundle = new Bundle();
			playDialog = PlayDialog.newInstance(bundle);
			playDialog.show(getActivity().getSupportFragmentManager(), "play_dialog");
		}
	}
	
	@Override
	public void onAdLoaded() {
	}
	
	@Override
	public void onAdClosed() {
		
	}

	@Override
	public void onSetupFinished() {
		try {
			InAppBilling.launchPurchase(getActivity(), pendingIapSku);
		}
		catch (IabHelper.IabAsyncInProgressException e) {
			onError(e.getMessage());
		}
	}

	@Override
	public void showPlayDialog() {
		if (playDialog != null && playDialog.getDialog() != null && playDialog.getDialog().isShowing()) {
			return;
		}
		if (getActivity() != null) {
			NoticeResponse noticeResponse = NoticeBackend.getCached();
			SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
			boolean playVideo = noticeResponse == null
					|| (prefs.getInt("viedo_watched_left", noticeResponse.video.limit) > 0
							&& noticeResponse.video.enable);
			Bundle bundle = new Bundle();
			bundle.putBoolean("play_dialog_is_video", playVideo);
			playDialog = PlayDialog.newInstance(bundle);
			playDialog.show(getActivity().getSupportFragmentManager(), "play_dialog");
		}
	}
}
