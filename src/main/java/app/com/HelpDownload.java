/*
 * Lets the user choose, for music, movies, albums and video playback, between the two options
 * stored as "app" and "share", and saves the choices in the "Setting" preferences. onCreate reads
 * the stored values to pre-check the radio buttons and attaches the inner listener classes to the
 * views. SaveSettingsListener writes the choices back, then after four seconds marks the "help"
 * preferences and restarts Splash. A separate panel downloads an APK from Splash.siteShareUrl:
 * storage permissions are checked first, DownloadApkTask writes the file to external storage while
 * updating dialog 0, and the finished file is handed to the package installer. If the permissions
 * are refused, the same URL is opened with a view intent instead.
 */
package app.com;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import unnamed.ApkUriHelper;
import unnamed.ActivityVisibility;
import android.support.v4.app.ActivityCompat;

public class HelpDownload extends android.support.v7.app.AppCompatActivity {

	private RadioButton musicAppButton;
	private RadioButton musicShareButton;
	private RadioButton movieAppButton;
	private RadioButton movieShareButton;
	private RadioButton albumAppButton;
	private RadioButton albumShareButton;
	private RadioButton playVideoAppButton;
	private RadioButton playVideoShareButton;
	/**
	 * Raw stored values of the four preference keys. An unsaved key reads as the string "null",
	 * which matches neither choice and leaves both buttons of that group unchecked.
	 */
	private String musicSetting;
	private String movieSetting;
	private String albumSetting;
	private String playVideoSetting;
	private Typeface typeface;
	private TextView resultView;
	/**
	 * Built in onCreateDialog for id 0. DownloadApkTask reads it to show progress and onPause
	 * reads it too; it stays null until the first download shows the dialog.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Hides the prompt panel and its shadow. It starts the download at once only when
	 * requestStoragePermissions reports that nothing had to be requested. Otherwise the download
	 * starts later, from onRequestPermissionsResult, once both permissions come back granted.
	 */
	class AdmDownloadListener implements android.view.View.OnClickListener {

		AdmDownloadListener() {
		}

		public void onClick(View v) {
			RelativeLayout shadowLayout = (RelativeLayout) findViewById(R.id.shadowadmlayout);
			findViewById(R.id.admlayout).setVisibility(View.INVISIBLE);
			shadowLayout.setVisibility(View.INVISIBLE);
			if (!requestStoragePermissions()) {

				// With base B and version V, this fetches B + "ADM-Pro-V.apk". The local copy is
				// saved as "ADM_PRO-V.apk", with an underscore and upper case.
				new DownloadApkTask().execute(Splash.siteShareUrl + "ADM-Pro-" + Splash.latestAdmVersion + ".apk");
			}
		}
	}

	/**
	 * Copies the URL given as the first argument into a fixed file in the external storage root.
	 * It returns that URL on success and null on any exception; onPostExecute turns this into an
	 * install intent or an error toast. Progress is published as percentage strings.
	 */
	class DownloadApkTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... arg0) {
			Log.e("Bir3da", "here#2");
			String aURL = arg0[0];
			try {
				URL url = new URL(aURL);
				// This connection supplies only the content length; the bytes come from the
				// separate stream opened by openStream below.
				URLConnection conexion = url.openConnection();
				conexion.connect();

				// URLConnection reports -1 when the server sends no length. In that case no
				// progress is published and the bar stays at zero until the dialog closes.
				int lenghtOfFile = conexion.getContentLength();
				InputStream input = new BufferedInputStream(url
						.openStream(), 8192);
				// Opening the FileOutputStream replaces any earlier download of the same version
				// at this path.
				OutputStream output = new FileOutputStream(Environment
						.getExternalStorageDirectory().toString()
						+ "/ADM_PRO-" + Splash.latestAdmVersion + ".apk");

				byte data[] = new byte[1024];
				long total = 0L;
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				do {
					int count = input.read(data);
					if (count == -1) {
						break;
					}
					total += count;
					// The product is computed in long so total*100 cannot overflow int. For
					// example, 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
					if (lenghtOfFile > 0)
						publishProgress(new String[] { ""
								+ (int) ((total * 100L) / lenghtOfFile) });
					output.write(data, 0, count);
				} while (true);
				output.flush();
				output.close();
				input.close();
				// Any non-null return is what onPostExecute treats as success.
				return aURL;
			} catch (Exception exception) {
				Log.e("HelpDownload.java ", "doInBackground : "
						+ exception.toString());
			}
			return null;
		}

		/**
		 * Closes the progress dialog, then fires a view intent with the APK MIME type so the
		 * system installer opens the downloaded file. The file is turned into a URI by
		 * ApkUriHelper.getUriForFile, and the helper's grantUriPermissions is applied to that URI
		 * before the activity starts.
		 */
		protected void installApk(String str) {
			Log.e("Bir3da ", "here#1");
			// dismissDialog hides managed dialog 0 and removeDialog drops it. The next
			// showDialog(0) therefore goes through onCreateDialog again and builds a fresh
			// ProgressDialog with progress at zero.
			HelpDownload.this.dismissDialog(0);
			HelpDownload.this.removeDialog(0);
			Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setDataAndType(ApkUriHelper.getUriForFile(
					HelpDownload.this,
					new File(Environment.getExternalStorageDirectory()
							.toString()
							+ "/ADM_PRO-"
							+ Splash.latestAdmVersion
							+ ".apk")),
					"application/vnd.android.package-archive");
			final Uri uri = intent.getData();
			ApkUriHelper.grantUriPermissions(uri, intent);

			// NEW_TASK starts the installer in its own task rather than on top of this activity's
			// stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			HelpDownload.this.startActivity(intent);
		}

		/**
		 * values[0] is the percentage string from doInBackground, 0 to 100, which matches
		 * setMax(100) on the dialog.
		 */
		protected void updateProgress(String values[]) {
			progressDialog.setProgress(Integer.parseInt(values[0]));
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null)
				installApk(result);
			else {
				// removeDialog also dismisses the dialog if it is showing, and it clears dialog 0
				// so a retry creates a new one.
				HelpDownload.this.removeDialog(0);
				Toast.makeText(getApplicationContext(),
						"فایل دانلود شده دارای مشکل است لطفا دوباره امتحان کنید یا با پشتیبانی برنامه این مشکل را در میان بگذارید",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Id 0 is the only id onCreateDialog builds. Showing it here assigns progressDialog
			// before the first progress update can arrive.
			showDialog(0);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			updateProgress(values);
		}
	}

	/**
	 * Hides the prompt panel and its shadow without downloading; it undoes ShowAdmLayoutListener.
	 */
	class HideAdmLayoutListener implements android.view.View.OnClickListener {

		HideAdmLayoutListener() {
		}

		public void onClick(View v) {
			RelativeLayout shadowLayout = (RelativeLayout) findViewById(R.id.shadowadmlayout);
			findViewById(R.id.admlayout).setVisibility(View.INVISIBLE);
			shadowLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Opens a store listing through a market: URI. If no installed activity handles that scheme,
	 * startActivity throws, and a toast is shown instead.
	 */
	class OpenMxPlayerMarketListener implements android.view.View.OnClickListener {

		public void onClick(View v) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.mxtech.videoplayer.ad")));
			} catch (Exception exception) {
				Toast.makeText(getApplicationContext(),
						"فروشگاه اپلیکیشنی بر روی دستگاه شما نصب نیست ، لطف یک فروشگاه اپلیکیشن مانند فروشگاه گوگل پلی را دانلود کنید .",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Same as OpenMxPlayerMarketListener, but opens a different package id, with the same toast
	 * when no store handles the URI.
	 */
	class OpenAdmMarketListener implements android.view.View.OnClickListener {

		OpenAdmMarketListener() {
		}

		public void onClick(View v) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.dv.adm")));
			} catch (Exception exception) {
				Toast.makeText(getApplicationContext(),
						"فروشگاه اپلیکیشنی بر روی دستگاه شما نصب نیست ، لطف یک فروشگاه اپلیکیشن مانند فروشگاه گوگل پلی را دانلود کنید .",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Holds the four radio groups, the two buttons of each group, and the editor for the "Setting"
	 * preferences. onCreate supplies all of them.
	 */
	class SaveSettingsListener implements android.view.View.OnClickListener {

		final RadioGroup musicGroup;
		final RadioGroup movieGroup;
		final RadioGroup albumGroup;
		final RadioGroup playVideoGroup;
		final RadioButton musicAppRadio;
		final RadioButton musicShareRadio;
		final RadioButton movieAppRadio;
		final RadioButton movieShareRadio;
		final RadioButton albumAppRadio;
		final RadioButton albumShareRadio;
		final RadioButton playVideoAppRadio;
		final RadioButton playVideoShareRadio;
		final SharedPreferences.Editor prefsEditor;

		/**
		 * The editor comes between the music buttons and the movie buttons in the parameter list,
		 * so the call in onCreate must keep that order.
		 */
		SaveSettingsListener(RadioGroup musicGroup,
				RadioGroup movieGroup,
				RadioGroup albumGroup,
				RadioGroup playVideoGroup,
				RadioButton musicAppRadio,
				RadioButton musicShareRadio,
				SharedPreferences.Editor prefsEditor,
				RadioButton movieAppRadio,
				RadioButton movieShareRadio,
				RadioButton albumAppRadio,
				RadioButton albumShareRadio,
				RadioButton playVideoAppRadio,
				RadioButton playVideoShareRadio) {
			this.musicGroup = musicGroup;
			this.movieGroup = movieGroup;
			this.albumGroup = albumGroup;
			this.playVideoGroup = playVideoGroup;
			this.musicAppRadio = musicAppRadio;
			this.musicShareRadio = musicShareRadio;
			this.prefsEditor = prefsEditor;
			this.movieAppRadio = movieAppRadio;
			this.movieShareRadio = movieShareRadio;
			this.albumAppRadio = albumAppRadio;
			this.albumShareRadio = albumShareRadio;
			this.playVideoAppRadio = playVideoAppRadio;
			this.playVideoShareRadio = playVideoShareRadio;
		}

		public void onClick(View v) {
			int musicRadioButtonId = musicGroup.getCheckedRadioButtonId();
			int movieRadioButtonId = movieGroup.getCheckedRadioButtonId();
			int albumRadioButtonId = albumGroup.getCheckedRadioButtonId();
			int playVideoRadioButtonId = playVideoGroup
					.getCheckedRadioButtonId();
			// A group with nothing checked reports -1. If any one of the four groups is empty,
			// nothing is written and a toast asks the user to choose first.
			if (musicRadioButtonId == -1 || movieRadioButtonId == -1
					|| albumRadioButtonId == -1 || playVideoRadioButtonId == -1) {
				Toast
						.makeText(
								HelpDownload.this,
								"بهتر نیست نوع دانلودها را انتخاب کنید سپس ذخیره کنید ؟",
								Toast.LENGTH_LONG).show();
			} else {
				// Each group maps its checked id to "app" or "share"; an id matching neither
				// button leaves that key unchanged. Each put is committed at once, so a full save
				// makes four synchronous writes.
				if (musicRadioButtonId == musicAppRadio.getId()) {
					prefsEditor.putString("downloadwith_music", "app");
					prefsEditor.commit();
				} else if (musicRadioButtonId == musicShareRadio.getId()) {
					prefsEditor.putString("downloadwith_music", "share");
					prefsEditor.commit();
				}
				if (movieRadioButtonId == movieAppRadio.getId()) {
					prefsEditor.putString("downloadwith_movie", "app");
					prefsEditor.commit();
				} else if (movieRadioButtonId == movieShareRadio.getId()) {
					prefsEditor.putString("downloadwith_movie", "share");
					prefsEditor.commit();
				}
				if (albumRadioButtonId == albumAppRadio.getId()) {
					prefsEditor.putString("downloadwith_album", "app");
					prefsEditor.commit();
				} else if (albumRadioButtonId == albumShareRadio.getId()) {
					prefsEditor.putString("downloadwith_album", "share");
					prefsEditor.commit();
				}
				if (playVideoRadioButtonId == playVideoAppRadio.getId()) {
					prefsEditor.putString("play_video_with", "app");
					prefsEditor.commit();
				} else if (playVideoRadioButtonId == playVideoShareRadio
						.getId()) {
					prefsEditor.putString("play_video_with", "share");
					prefsEditor.commit();
				}
				// Shows the result panel, then posts the return to Splash four seconds later. The
				// Handler is created on the main thread, so the Runnable runs there.
				findViewById(R.id.resultlayout).setVisibility(
						View.VISIBLE);
				resultView = (TextView) findViewById(R.id.resultpm);
				resultView
						.setText("تنظیمات با موفقیت ذخیره شد\n\nتا لحظاتی دیگر برنامه مجدد اجرا می شود");
				new Handler().postDelayed(new ReturnToSplashTask(), 4000L);
			}
		}

		/**
		 * Stores "ok" under "page_splash" in the "help" preferences, starts Splash with a fade-in,
		 * and finishes this screen. Because onBackPressed does not close the screen, a successful
		 * save is the path out of it.
		 */
		class ReturnToSplashTask implements Runnable {

			public void run() {
				SharedPreferences.Editor helpPrefsEditor = getApplicationContext().getSharedPreferences(
						"help", MODE_PRIVATE).edit();
				helpPrefsEditor.putString("page_splash", "ok");
				helpPrefsEditor.commit();
				startActivity(new Intent(HelpDownload.this,
						Splash.class));
				overridePendingTransition(R.anim.fadein,
						R.anim.acthold);
				finish();
			}
		}

	}

	/**
	 * Shows the prompt panel and its shadow overlay, whose buttons are handled by
	 * AdmDownloadListener and HideAdmLayoutListener.
	 */
	class ShowAdmLayoutListener implements android.view.View.OnClickListener {

		public void onClick(View v) {
			RelativeLayout shadow = (RelativeLayout) findViewById(R.id.shadowadmlayout);
			findViewById(R.id.admlayout).setVisibility(View.VISIBLE);
			shadow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For id 0, builds a horizontal progress dialog from 0 to 100 and keeps it in progressDialog
	 * for updates; any other id returns null. The dialog cannot be cancelled while it is showing,
	 * until onPause relaxes that.
	 */
	@Override
	protected Dialog onCreateDialog(int i) {
		ProgressDialog dialog;
		dialog = null;
		if (i == 0) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("در حال دانلود ADM Pro "
					+ Splash.latestAdmVersion + " ...");
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
			dialog = progressDialog;
		}
		return dialog;
	}

	/**
	 * Returns true when a permission request has been started, meaning the caller must wait for
	 * onRequestPermissionsResult. It returns false when both storage permissions are already
	 * granted, and below API 23, where there are no runtime grants.
	 */
	public boolean requestStoragePermissions() {
		boolean permissionNeeded = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final ArrayList<String> permissionsNeeded = new ArrayList<>();

			final String readPermission = Manifest.permission.READ_EXTERNAL_STORAGE;

			final boolean readPermissionGranted = android.support.v4.content.ContextCompat
					.checkSelfPermission(HelpDownload.this,
							readPermission) == PackageManager.PERMISSION_GRANTED;
			final boolean writePermisionGranted = android.support.v4.content.ContextCompat
					.checkSelfPermission(HelpDownload.this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

			// allGranted is false exactly when permissionsNeeded is non-empty. Inside the request
			// branch below, the explanatory text is therefore always appended.
			boolean allGranted;
			if (readPermissionGranted && writePermisionGranted) {
				allGranted = true;
			} else {
				/**
				 * Identify the needed permissions
				 */
				if (!readPermissionGranted) {
					permissionsNeeded.add(readPermission);
				}

				if (!writePermisionGranted) {
					permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				allGranted = false;
			}

			/* If Permissions needed request them */
			if (permissionsNeeded.size() != 0) {
				// Copies the list into the array form that requestPermissions takes. It holds one
				// or two entries, read first when both are missing.
				final String permissionsArray[] = new String[permissionsNeeded.size()];
				for (int i = 0; i < permissionsNeeded.size(); i++) {
					permissionsArray[i] = permissionsNeeded.get(i);
				}

				StringBuilder message = new StringBuilder();
				if (!allGranted) {
					message.append("لطفا در ادامه ، اجازه دسترسی به حافظه و محل ذخیره سازی فایل ها را برای برنامه صادر کنید ، "
							+ "برنامه از این دسترسی برای ذخیره موزیک و موزیک ویدئو های دانلود شده در حافظه تلفن شما استفاده می کند ، در صورت اجازه ندادن برای استفاده از این دسترسی ، برای دانلود فایل ها شما قادر به استفاده از مدیریت دانلود داخلی برنامه نخواهید بود و باید حتما از یک برنامه مدیریت دانلود برای این منظور استفاده کنید  . \n");
				}
				// Puts a greeting line in front of the explanation, which is used only in the help
				// dialog below.
				message.insert(0, "کاربر گرامی \n");

				// Explain the request once before asking the system
				if (Splash.permissionHelpPending) {
					Splash.permissionHelpPending = false;
					final AlertDialog rememberDialog = new AlertDialog.Builder(
							this).create();
					final View layoutRemember = getLayoutInflater().inflate(
							R.layout.helpdial, null);
					rememberDialog.setView(layoutRemember);
					rememberDialog.setCanceledOnTouchOutside(false);
					rememberDialog.setCancelable(false);
					rememberDialog.show();

					TextView titleTv = (TextView) layoutRemember
							.findViewById(R.id.help_title);
					TextView descTv = (TextView) layoutRemember
							.findViewById(R.id.help_desc);
					TextView okTv = (TextView) layoutRemember
							.findViewById(R.id.help_ok);
					titleTv.setText("راهنما");
					descTv.setText(message.toString());
					okTv.setText("متوجه شدم");

					titleTv.setTypeface(typeface);
					descTv.setTypeface(typeface);
					okTv.setTypeface(typeface);

					okTv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							rememberDialog.dismiss();
							// 2017 is the request code that onRequestPermissionsResult matches on.
							ActivityCompat.requestPermissions(HelpDownload.this,
									permissionsArray, 2017);
						}
					});
				} else {
					ActivityCompat.requestPermissions(this, permissionsArray,
							2017);
				}
				// Set to true even when the system request is still waiting behind the help
				// dialog's button.
				permissionNeeded = true;
			}
		}
		return permissionNeeded;
	}

	/**
	 * Back does not call super, so the key only shows a toast and the screen stays open.
	 */
	public void onBackPressed() {
		Toast.makeText(this,
				"با ذخیره کردن تنظیمات از این صفحه خارج می شوید !",
				Toast.LENGTH_LONG).show();
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.help_download);

		typeface = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), "fonts/IRSans.ttf");

		// A single editor is created here and shared with SaveSettingsListener.
		SharedPreferences settingPreferences = getApplicationContext()
				.getSharedPreferences("Setting", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settingPreferences.edit();

		// The default is the string "null", not a null reference, so the equals checks below are
		// never called on null.
		musicSetting = settingPreferences.getString("downloadwith_music",
				"null");
		movieSetting = settingPreferences.getString("downloadwith_movie",
				"null");
		albumSetting = settingPreferences.getString("downloadwith_album",
				"null");
		playVideoSetting = settingPreferences.getString("play_video_with",
				"null");

		TextView subject = (TextView) findViewById(R.id.subjectp);
		subject.setTypeface(typeface);

		musicAppButton = (RadioButton) findViewById(R.id.dlwithapp_music);
		musicShareButton = (RadioButton) findViewById(R.id.dlwithshare_music);
		movieAppButton = (RadioButton) findViewById(R.id.dlwithapp_movie);
		movieShareButton = (RadioButton) findViewById(R.id.dlwithshare_movie);
		albumAppButton = (RadioButton) findViewById(R.id.dlwithapp_album);
		albumShareButton = (RadioButton) findViewById(R.id.dlwithshare_album);
		playVideoAppButton = (RadioButton) findViewById(R.id.dlwithapp_PlayVideo);
		playVideoShareButton = (RadioButton) findViewById(R.id.dlwithshare_PlayVideo);

		musicAppButton.setTypeface(typeface);
		musicShareButton.setTypeface(typeface);
		movieAppButton.setTypeface(typeface);
		movieShareButton.setTypeface(typeface);

		albumAppButton.setTypeface(typeface);
		albumShareButton.setTypeface(typeface);
		playVideoAppButton.setTypeface(typeface);
		playVideoShareButton.setTypeface(typeface);

		// At most one button per group is checked. When a key holds neither "app" nor "share",
		// that group starts empty, and a save is refused until the user picks one.
		if (musicSetting.equals("app"))
			musicAppButton.setChecked(true);
		else if (musicSetting.equals("share"))
			musicShareButton.setChecked(true);
		if (movieSetting.equals("app"))
			movieAppButton.setChecked(true);
		else if (movieSetting.equals("share"))
			movieShareButton.setChecked(true);
		if (albumSetting.equals("app"))
			albumAppButton.setChecked(true);
		else if (albumSetting.equals("share"))
			albumShareButton.setChecked(true);
		if (playVideoSetting.equals("app"))
			playVideoAppButton.setChecked(true);
		else if (playVideoSetting.equals("share"))
			playVideoShareButton.setChecked(true);

		final RadioGroup musicRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_music);
		final RadioGroup movieRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_movie);
		final RadioGroup albumRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_album);
		final RadioGroup playVideoRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_PlayVideo);

		TextView openMxPlayerMarket = (TextView) findViewById(R.id.Gdlmxplayer);
		findViewById(R.id.Gdladm).setOnClickListener(new OpenAdmMarketListener());
		openMxPlayerMarket.setOnClickListener(new OpenMxPlayerMarketListener());
		findViewById(R.id.dladm).setOnClickListener(
				new ShowAdmLayoutListener());

		// The download and cancel boxes live inside the panel that dladm reveals.
		findViewById(R.id.admdlbox).setOnClickListener(new AdmDownloadListener());
		findViewById(R.id.admcancelbox).setOnClickListener(
				new HideAdmLayoutListener());

		findViewById(R.id.savesetting).setOnClickListener(
				new SaveSettingsListener(musicRadioGroup, movieRadioGroup,
						albumRadioGroup, playVideoRadioGroup, musicAppButton,
						musicShareButton, prefsEditor, movieAppButton,
						movieShareButton, albumAppButton, albumShareButton,
						playVideoAppButton, playVideoShareButton));
	}

	/**
	 * When the activity leaves the foreground, a showing download dialog becomes cancelable, so
	 * the user can dismiss it after coming back. The shared visibility flag is cleared here and
	 * set again in onResume.
	 */
	protected void onPause() {
		super.onPause();
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				progressDialog.setCancelable(true);
		}
		ActivityVisibility.activityVisible = false;
	}

	/**
	 * Handles only code 2017, and reads only the first and last results, which are read and write
	 * when both were requested. If the result is empty or both are denied, it opens the APK URL
	 * with a view intent. If both are granted, it starts the download. If exactly one is granted,
	 * for example [GRANTED, DENIED], it shows a retry or fallback dialog.
	 */
	public void onRequestPermissionsResult(int requestCode,
			final String[] permissions, int[] grantResults) {
		if (requestCode == 2017) {
			// An empty result array means the request was interrupted before the user answered,
			// and it is treated like a denial.
			if ((grantResults.length == 0)
					|| ((grantResults[0] != PackageManager.PERMISSION_GRANTED) && (grantResults[grantResults.length - 1] != PackageManager.PERMISSION_GRANTED)))
				HelpDownload.this
						.startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(Splash.siteShareUrl + "ADM-Pro-"
										+ Splash.latestAdmVersion + ".apk")));
			else if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED)) {
				new DownloadApkTask().execute(new String[] { Splash.siteShareUrl
						+ "ADM-Pro-" + Splash.latestAdmVersion + ".apk" });
			} else {

				LayoutInflater inflater = getLayoutInflater();
				final AlertDialog rememberDialog = new AlertDialog.Builder(
						this).create();
				final View layoutRemember = inflater.inflate(
						R.layout.request_permisson_dialog, null);
				rememberDialog.setView(layoutRemember);
				rememberDialog.setCanceledOnTouchOutside(false);
				rememberDialog.setCancelable(false);
				rememberDialog.show();
				TextView titleTv = (TextView) layoutRemember
						.findViewById(R.id.help_title);
				TextView descTv = (TextView) layoutRemember
						.findViewById(R.id.help_desc);
				TextView okTv = (TextView) layoutRemember
						.findViewById(R.id.help_ok);
				TextView noTv = (TextView) layoutRemember
						.findViewById(R.id.help_no);

				titleTv.setText("خطا");
				descTv.setText("کاربر گرامی \n اجازه دسترسی به حافظه تلفن به طور کامل به برنامه داده نشده است ؛ لطفا در صورت تمایل برای استفاده از مدیریت دانلود داخلی برنامه و امکان ذخیره فایل ها در حافظه تلفن توسط برنامه ، به صورت کامل اجازه دسترسی به حافظه تلفن را برای برنامه صادر فرمایید . ");
				okTv.setText("متوجه شدم");
				noTv.setText("لغو");
				titleTv.setTypeface(typeface);
				descTv.setTypeface(typeface);
				okTv.setTypeface(typeface);

				okTv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						rememberDialog.dismiss();
						// Retrying goes back through requestStoragePermissions, which asks only
						// for what is still missing. The help dialog is skipped unless its flag
						// has been set again.
						requestStoragePermissions();
					}
				});
				noTv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Cancel falls back to opening the APK URL externally, as in the
						// full-denial branch.
						rememberDialog.dismiss();
						HelpDownload.this
								.startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(Splash.siteShareUrl
												+ "ADM-Pro-"
												+ Splash.latestAdmVersion
												+ ".apk")));
					}
				});
			}

		}
	}

	/**
	 * Marks the activity as visible in the shared flag; onPause clears it.
	 */
	protected void onResume() {
		super.onResume();
		ActivityVisibility.activityVisible = true;
	}

}
