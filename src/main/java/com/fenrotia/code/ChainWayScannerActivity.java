/*
 * Runs the ticket check-in screen. A code can come from the handheld 2D reader through getBarcode,
 * from an OEM reader broadcast when that reader is enabled, or from the camera decoder, and each
 * path ends in one of the two processBarcode overloads. With an event selected, offline mode
 * answers from the local scan log and shows the outcome through response. The other modes build a
 * check-in or check-out URL and run CheckInOrOutTask, whose XML reply update turns into a banner,
 * a sound, a vibration and a status icon. Most outcomes then call restartActivity, which starts a
 * fresh instance and finishes this one; GlobalFlags carries the last status, icon and message
 * across so that displayPreviousResult can show them again. onCreate builds the layout in
 * resetOnCreate before the reader is wired, loadEventInfo fills selected_event_id, eventObj and
 * is_offline on a worker thread, and the receiver is registered in onResume and removed in
 * onPause.
 */
package com.fenrotia.code;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.daldenix.post.CommContants;
import com.daldenix.type.Event;
import com.daldenix.type.ObserverIfc;
import com.daldenix.util.BitmapManager;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.FileManager;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.ScanLogDBAdapter;
import com.daldenix.util.TextFont;
import com.daldenix.util.Utilities;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.oem.barcode.BCRManager;
import com.fenrotia.code.barcode2ds.Barcode2D;
import com.fenrotia.code.barcode2ds.IBarcodeResult;
import com.fenrotia.code.google.zxing.client.android.FinishListener;
import com.fenrotia.code.google.zxing.client.android.InactivityTimer;
import com.fenrotia.code.google.zxing.client.android.camera.CameraManager;
import com.fenrotia.code.google.zxing.client.android.result.ResultButtonListener;
import com.fenrotia.code.google.zxing.client.android.result.ResultHandler;
import com.fenrotia.code.google.zxing.client.android.result.ResultHandlerFactory;
import com.fenrotia.code.helper.LowLightSensor;
import com.fenrotia.code.utils.DataHandler;
import com.fenrotia.code.utils.FileUtils;
import com.fenrotia.code.utils.ThemeCustomization;
import com.fenrotia.code.widgets.ArialTextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ChainWayScannerActivity extends GlobalActivity implements

		SurfaceHolder.Callback, ObserverIfc,
		androidx.drawerlayout.widget.DrawerLayout.DrawerListener,
		IBarcodeResult {

	/**
	 * Log tag used for the warnings written while reading package info and while opening the
	 * camera driver.
	 */
	private static final String TAG = ChainWayScannerActivity.class
			.getSimpleName();

	/**
	 * Package whose PackageInfo showHelpOnFirstLaunch reads; if it is not installed, the
	 * NameNotFoundException is logged and the method returns false.
	 */
	private static final String PACKAGE_NAME = "com.fenrotia.touch.google.zxing.client.android";

	private static final long INTENT_RESULT_DURATION = 1500L;
	/**
	 * Applied to both the left and right channel of the beep player in initBeepSound, so the beep
	 * plays at a tenth of full stream volume.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	/**
	 * Vibration length in milliseconds for playBeepSoundAndVibrate; the check-in outcome feedback
	 * uses its own fixed 500 ms instead.
	 */
	private static final long VIBRATE_DURATION = 200L;
	/**
	 * Delay before the restart_preview message is sent in bulk mode, so the same code is not
	 * decoded again the moment the preview resumes.
	 */
	private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;

	private static final String PRODUCT_SEARCH_URL_PREFIX = "https://www.google";
	private static final String PRODUCT_SEARCH_URL_SUFFIX = "/m/products/scan";
	private static final String ZXING_URL = "http://zxing.appspot.com/scan";
	private static final String RETURN_URL_PARAM = "ret";
	private static final String RETURN_CODE_PLACEHOLDER = "{CODE}";

	/**
	 * Filter for handleDecodeInternally: only metadata entries whose key is in this set are
	 * printed, and every other metadata kind is dropped. The capacity of 5 holds the four entries
	 * added below.
	 */
	private static final Set<ResultMetadataType> DISPLAYABLE_METADATA_TYPES = new HashSet<>(
			5);
	static {
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.ISSUE_NUMBER);
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.SUGGESTED_PRICE);
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.ERROR_CORRECTION_LEVEL);
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.POSSIBLE_COUNTRY);
	}

	/**
	 * Copy of the Opticon_isEnable meta value read in resetOnCreate. registeredBarCodeReciever
	 * compares it with "enabled", so while it is still empty no receiver is registered.
	 */
	String enable_disable = "";
	/**
	 * Holds two ids joined by "_": split[0] and split[1] serve as the event and date keys for the
	 * events table and the scan log. loadEventInfo writes it on the loader thread, and
	 * processBarcode ignores scans while it is empty.
	 */
	private String selected_event_id = "";
	private com.fenrotia.code.google.zxing.client.android.InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private MediaPlayer sounds;

	/**
	 * Set by handleDecode and cleared by resetStatusView; the back key restarts the camera preview
	 * only while a result is held here.
	 */
	private com.google.zxing.Result lastResult;
	/**
	 * Guards initCamera: surfaceCreated opens the driver only while this is false, and
	 * surfaceDestroyed clears it again so the next surface reopens it.
	 */
	private boolean hasSurface;
	private boolean copyToClipboard;
	private String sourceUrl;
	private String returnUrlTemplate;
	private String versionName;
	/**
	 * Last code handed to processBarcode; uploadPicture sends it as the "bc" part so the server
	 * can match the photo to the ticket.
	 */
	private String lastScannedCode = "";
	/**
	 * Turned on in the online branch when a profile picture is required. After a successful
	 * check-in, update then shows the picture button instead of restarting the screen.
	 */
	private boolean showPicButton = false;
	private Button check_in_button;
	private Button checkin;
	private boolean is_successfull_cheked_in = false;
	/**
	 * Parsed from IsTixPic on a status 1 reply; update and response both reset it to 0 before
	 * looking at a new result.
	 */
	private int isTixPic = 0;
	private String picName = "";
	private String cameraLight;
	/**
	 * Set by takePicture so that surfaceCreated will not reopen the scanner camera while the
	 * camera app owns the picture flow.
	 */
	private boolean isTakingPicture;
	/**
	 * Result of the last picture upload; the OK button of the upload dialog restarts the screen
	 * only when this is true, so a failed upload can be retried.
	 */
	private boolean upload_completed;
	/**
	 * MediaStore row created by cameraIntent; the camera app writes the photo to it,
	 * onActivityResult reads it back for the preview, and uploadPicture resolves it to a file
	 * path.
	 */
	private Uri imageUri;
	private PictureUploadTask picTask = null;
	/**
	 * Set only by loadEventInfo, when IS_OFFLINE_MODE is "offline"; processBarcode then answers
	 * from the local scan log instead of calling the server. The "local" mode leaves it false.
	 */
	private boolean is_offline = false;
	/**
	 * One progress dialog shared by event loading, check-in requests and uploads; whichever of
	 * them finishes dismisses it.
	 */
	private ProgressDialog m_ProgressDialog = null;
	private Runnable viewEvent;
	private CheckInOrOutTask cioTask = null;
	/**
	 * Written on the loader thread when event loading fails and shown by responseError once it
	 * runs on the UI thread.
	 */
	private String responseMessage = "";
	/**
	 * System.out as it was before resetOnCreate redirected output; fileStream is the append-mode
	 * log file stream that took its place.
	 */
	PrintStream orgStream = null;
	PrintStream fileStream = null;
	private ImageView previewImage;
	private ImageView previewImageLarge;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Camera decode handler; initializeCameraAndScanner sets it to null, and each place that sends
	 * it a message checks for null first.
	 */
	private CaptureActivityHandler handler;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private Event eventObj;
	private boolean playBeep;
	private boolean vibrate;
	private TextView statusView;
	private View resultView;
	private ViewfinderView viewfinderView;
	/**
	 * The camera callback acts only when this field is non-null; compoundBarcodeView below is the
	 * one looked up from the layout.
	 */
	DecoratedBarcodeView barcodeView;
	/**
	 * Found in the layout only in camera mode, so it stays null when the OEM reader is used;
	 * LowLightSensor and the camera light helper receive it as it is.
	 */
	private DecoratedBarcodeView compoundBarcodeView;
	/**
	 * "1" or "0" group flag put into the check-in URL; it is set to "1" only when group use is
	 * allowed and the group button's tag is "group".
	 */
	private String isGroup;
	private Button group_btn;
	/**
	 * True only when the saved group setting equals "enabled"; it decides both the group button's
	 * visibility and whether its tag counts.
	 */
	private boolean allowGroupBtn;
	/**
	 * Device name taken from the offline settings preference; it is appended to every check-in URL
	 * built in processBarcode.
	 */
	private String deviceName;
	/**
	 * Value of crm_Key; "0" hides the CRM entry in the side menu whenever the drawer changes state
	 * or is opened.
	 */
	private String crm;

	/**
	 * Receives camera decodes and forwards the text with a copy of the frame on which the result
	 * points are marked in green. It does nothing unless barcodeView has been set.
	 */
	BarcodeCallback callback = new BarcodeCallback() {
		@Override
		public void barcodeResult(BarcodeResult result) {
			if (result.getText() != null && barcodeView != null) {
				processBarcode(result.getText(),
						result.getBitmapWithResultPoints(Color.GREEN));
			}
		}

		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {
		}
	};

	/**
	 * Rewinds the one prepared beep player after each play, so the next start() plays the sound
	 * from the beginning without preparing it again.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer player) {
			player.seekTo(0);
		}
	};

	/**
	 * Opens the zxing_url page in a viewer; FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET drops that viewer
	 * when the task is reset from the launcher.
	 */
	private final DialogInterface.OnClickListener aboutListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.zxing_url)));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(intent);
		}
	};

	/**
	 * Returns the decorated camera view, which is null when the OEM reader is in use.
	 */
	DecoratedBarcodeView getViewfinderView() {
		return compoundBarcodeView;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Same value as mainBarCode; it is the key for scan log lookups and, for status 1, the text
	 * response shows as the ticket information.
	 */
	private String _barcode;
	/**
	 * Check-type confirmation dialog; restartActivity dismisses it before finishing, so no dialog
	 * window outlives this instance.
	 */
	private AlertDialog alrtDialog;
	private Source source;
	/**
	 * Set at the start of setCheckTypeOption and cleared at its end in the same call, while the
	 * dialogs it shows are answered later.
	 */
	private boolean isclick;
	/**
	 * Comma-joined ids of the ticket types left unchecked, built once per instance by
	 * getUnSelectedTickeType; a non-empty value is added to check-in URLs as the eep parameter.
	 */
	private String ticketsUnchecked = "";
	private LowLightSensor lowLightSensor;
	LinearLayout buttons_container;

	/**
	 * Menu ids counted up from Menu.FIRST, so the five entries get distinct consecutive ids.
	 */
	private static final int SHARE_ID = Menu.FIRST;
	private static final int HISTORY_ID = Menu.FIRST + 1;
	private static final int SETTINGS_ID = Menu.FIRST + 2;
	private static final int HELP_ID = Menu.FIRST + 3;
	private static final int ABOUT_ID = Menu.FIRST + 4;

	/**
	 * handleDecode switches on this value to choose between showing the result in place and
	 * passing it on to processBarcode.
	 */
	private enum Source {
		NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
	}

	private String mainBarCode = "";
	/**
	 * Suffix shown after a duplicate message: a newline plus the previous scan time text, or an
	 * empty string.
	 */
	private String mDateTime;
	/**
	 * Preferences file shared by the settings this screen reads: check type, scan type, CRM flag
	 * and user id.
	 */
	private SharedPreferences shp;

	/**
	 * The order matters: the group setting must be read before resetOnCreate, which uses
	 * allowGroupBtn; the layout set there must exist before initChainWayScanner looks up its
	 * button; and LowLightSensor is built last, with whatever compoundBarcodeView holds by then.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		SharedPreferences preferences = getSharedPreferences(
				"VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
		deviceName =  preferences.getString(
				"offline_settings_info_device_name_key", "");

		String groupValue = preferences.getString(
				"group_button_save_key_for_scan", "");
		// Any value other than the exact text "enabled", including the empty default, turns the
		// group button off.
		allowGroupBtn = groupValue.equals("enabled");

		// Computed once per instance; since most scans restart the activity, a change to the
		// ticket selection shows up on the next scan.
		ticketsUnchecked = getUnSelectedTickeType();
		resetOnCreate();

		// Must come after resetOnCreate, because setContentView runs there; before it
		// findViewById(R.id.button) finds no view.
		initChainWayScanner();

		// Falls back to the "on" text; onStart and onStop drive the light sensor only when this
		// equals the "auto" text.
		cameraLight = DataHandler.getStringPreferences("camera_light",
				getString(R.string.on_text));
		lowLightSensor = new com.fenrotia.code.helper.LowLightSensor(
				ChainWayScannerActivity.this, compoundBarcodeView);
	}

	/**
	 * Labels the scan mode from IS_OFFLINE_MODE, testing online, offline and local in that order;
	 * a missing or unknown value is shown as online. The database is opened and closed inside the
	 * call.
	 */
	private void setMode() {
		GlobalDBAdapter gdb = new GlobalDBAdapter(this);
		gdb.open();
		TextView tv_mode = (TextView) findViewById(R.id.tv_ScanMode);
		if (gdb.isMatched("IS_OFFLINE_MODE", "online")) {

			set_Text(" Online", getString(R.string.online), tv_mode);

		} else if (gdb.isMatched("IS_OFFLINE_MODE", "offline")) {

			set_Text(" Offline", getString(R.string.offline), tv_mode);

		} else if (gdb.isMatched("IS_OFFLINE_MODE", "local")) {

			set_Text(" Local", getString(R.string.local), tv_mode);

		} else {
			set_Text(" Online", getString(R.string.online), tv_mode);
		}
		gdb.close();
	}

	/**
	 * Builds a two-colour label: the Scan_Mode text plus a space in black, then the mode text in
	 * green unless ThemeCustomization replaces that colour. Each span covers its whole piece, e.g.
	 * a 10-character label gets a span over 0 to 10.
	 */
	private void set_Text(String mode, String modeText, TextView tv_mode) {

		SpannableStringBuilder builder = new SpannableStringBuilder();

		String label = getString(R.string.Scan_Mode) + " ";

		SpannableString labelSpannable = new SpannableString(label);
		labelSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, label
				.length(), 0);
		builder.append(labelSpannable);

		SpannableString modeSpannable = new SpannableString(modeText);
		modeSpannable.setSpan(new ForegroundColorSpan(Color.GREEN), 0, modeText
				.length(), 0);
		ThemeCustomization.setSpannableStdColor(modeSpannable, modeText);
		builder.append(modeSpannable);
		tv_mode.setText(builder, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Builds the whole screen: output redirection, layout, mode label, group and check buttons,
	 * the reader-or-camera choice, the progress dialog and the event loader thread. Any exception
	 * skips the rest of the try block; a NoClassDefFoundError runs a second setup path so the
	 * screen still loads.
	 */
	private void resetOnCreate() {
		try {

			shp = getSharedPreferences("VBO_TOUCH_PREF_FILE",
					Context.MODE_PRIVATE);
			// Defaults to "yes", so the check in/out button is shown unless the setting was
			// explicitly set to something else.
			String checkInOutSetting = shp.getString("checkInOut",
					"yes");

			// From here on every System.out and System.err line, including the "***" markers, is
			// appended to the log file instead of reaching logcat. Without the log file they stay
			// where they were and the screen is built all the same.
			orgStream = System.out;
			// The stream is opened in append mode, so lines from earlier runs stay in the log
			// file.
			try {
				fileStream = new PrintStream(new FileOutputStream(
						FileManager.getLogFilePath(ChainWayScannerActivity.this),
						true));
				System.setOut(fileStream);
				System.setErr(fileStream); // Sends standard error as well
			} catch (IOException e) {
				e.printStackTrace();
			}

			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "\t\tStarting Scan Activity");

			// Keeps the display on while this window is visible, so the screen does not sleep
			// between scans.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Every findViewById below depends on this layout, so it has to come before them.
			setContentView(R.layout.activity_chain_way_scanner);
			crm = shp.getString("crm_Key", "");

			resultView = findViewById(R.id.result_view);
			// Made visible here, but onResume calls resetStatusView, which hides it again before
			// the user sees the screen.
			resultView.setVisibility(View.VISIBLE);
			setMode();

			group_btn = (Button) findViewById(R.id.group_btn);
			if (allowGroupBtn) {
				group_btn.setVisibility(View.VISIBLE);
			} else {
				group_btn.setVisibility(View.INVISIBLE);
			}


			// Replays the outcome saved in GlobalFlags by the instance that was just restarted, so
			// the last scan result stays on screen.
			displayPreviousResult();
			SharedPreferences pr = getSharedPreferences(
					"VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
			// Defaults to "in"; this is the direction the check button starts with on every new
			// instance.
			String default_scan_type = pr.getString("scan_type", "in");
			Log.d("DEFAULT SCAN TYPE", default_scan_type);

			check_in_button = (Button) findViewById(R.id.check_in_button);
			ThemeCustomization.setButtonStdColor(check_in_button);
			// The tag set here is what processBarcode reads as the scan direction; for any
			// scan_type other than "in" or "out" the tag stays as the layout set it.
			if (checkInOutSetting.equals("yes")) {

				check_in_button.setVisibility(View.VISIBLE);
				if (default_scan_type.equals("in")) {
					check_in_button.setTag("in");
					check_in_button.setText(getString(R.string.check_in));
				} else if (default_scan_type.equals("out")) {
					check_in_button.setTag("out");
					check_in_button.setText(getString(R.string.check_out));
				}
			} else {
				check_in_button.setVisibility(View.INVISIBLE);
			}

			GlobalDBAdapter gdb = new GlobalDBAdapter(ChainWayScannerActivity.this);
			gdb.open();

			// This local variable shadows the deviceName field: here it is the manufacturer and
			// model from Build, while the field keeps the name that is sent in URLs.
			String deviceName = getDeviceName();

			// Unless the built device name contains one of these model markers, an existing
			// Opticon_isEnable entry is forced to "disabled", so the OEM reader path can only stay
			// on for those models.
			if(!deviceName.contains("H-21")&&!deviceName.contains("H-22")&&
					!deviceName.contains("H-27")&&!deviceName.contains("H-32")&&
					!deviceName.contains("H-28")){
				if(gdb.isKeyExist("Opticon_isEnable"))
					gdb.updateEntry("Opticon_isEnable","disabled");
			}

			enable_disable = gdb.getKeyMetaValue("Opticon_isEnable");
			if (enable_disable.equals("enabled")) {
				// Reader mode: camera setup is skipped, and isNew lets the broadcast receiver
				// accept one scan for this instance.
				opticonFlag = true;
				isNew = true;
				// The reader icon is shown only when the enable call does not answer -1.
				if (BCRManager.getDefault().BCREnable() != -1) {
					ImageView Img = (ImageView) findViewById(R.id.img_opticon);
					Img.setVisibility(View.VISIBLE);

					Img.setScaleType(ImageView.ScaleType.FIT_XY);

				}
			}
			gdb.close();

			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "\t\tLayout assigned");
			// Camera set-up runs only without the OEM reader; in reader mode handler,
			// viewfinderView and inactivityTimer stay null.
			if (!opticonFlag) {
				initializeCameraAndScanner();
			}
			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "\t\tCamera initialized");
			// Shown before the loader thread starts; returnRes or responseError dismiss it once
			// event information is ready or has failed.
			m_ProgressDialog = ProgressDialog.show(
					ChainWayScannerActivity.this,
					getString(R.string.please_wait),
					getString(R.string.loading_data), true);

			// Posted to a worker thread so the database reads in loadEventInfo do not block the UI
			// thread.
			viewEvent = new Runnable() {
				@Override
				public void run() {
					loadEventInfo();
				}
			};

			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			// Registered so that onDrawerStateChanged can hide the CRM entry.
			mDrawerLayout.setDrawerListener(this);

			System.out
					.println("***********"
							+ Utilities
							.getCurrentFormattedDate("yyyyMMddHHmmssS")
							+ "\t\tStarting thread for loading event information");
			new Thread(null, viewEvent, "EventInfoLoader").start();
		} catch (Exception e) {
			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "***********");
			e.printStackTrace();
			System.out.println("***********");
		} catch (NoClassDefFoundError e) {


			if (opticonFlag) {
				ImageView Img = (ImageView) findViewById(R.id.img_opticon);
				Img.setVisibility(View.VISIBLE);

				Img.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				initializeCameraAndScanner();
			}
			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "\t\tCamera initialized");
			m_ProgressDialog = ProgressDialog.show(
					ChainWayScannerActivity.this,
					getString(R.string.please_wait),
					getString(R.string.loading_data), true);

			viewEvent = new Runnable() {
				@Override
				public void run() {
					loadEventInfo();
				}
			};

			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawerLayout.setDrawerListener(this);

			System.out
					.println("***********"
							+ Utilities
							.getCurrentFormattedDate("yyyyMMddHHmmssS")
							+ "\t\tStarting thread for loading event information");
			new Thread(null, viewEvent, "EventInfoLoader").start();
		}

		// Attached after both set-up paths, so a tap toggles the scan direction through
		// setCheckTypeOption.
		check_in_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCheckTypeOption(v);
			}
		});
	}

	/**
	 * Re-applied on every drawer state change, so the CRM entry stays hidden however the drawer
	 * was opened.
	 */
	@Override
	public void onDrawerStateChanged(int newState) {
		if (crm.equals("0")) {
			findViewById(R.id.menu_crm).setVisibility(View.GONE);
		}
	}


	/**
	 * Returns the fields to their start values; Boolean.parseBoolean(null) yields false, so each
	 * boolean set that way ends up false.
	 */
	private void resetMemberVariablesAndFlags() {
		selected_event_id = "";
		eventObj = null;
		lastScannedCode = "";
		showPicButton = false;
		is_successfull_cheked_in = false;
		isTixPic = 0;
		picName = "";
		isTakingPicture = Boolean.parseBoolean(null);
		upload_completed = Boolean.parseBoolean(null);
		picTask = null;
		is_offline = false;
		m_ProgressDialog = null;
		viewEvent = null;
		cioTask = null;
		responseMessage = "";
		previewImage = null;
		previewImageLarge = null;
		handler = null;
		viewfinderView = null;
		statusView = null;
		resultView = null;
		mediaPlayer = null;
		lastResult = null;
		hasSurface = Boolean.parseBoolean(null);
		playBeep = Boolean.parseBoolean(null);
		vibrate = Boolean.parseBoolean(null);
		copyToClipboard = Boolean.parseBoolean(null);
		source = null;
		sourceUrl = null;
		returnUrlTemplate = null;
		decodeFormats = null;
		characterSet = null;
		versionName = null;
		inactivityTimer = null;
		orgStream = null;
		fileStream = null;
	}

	/**
	 * Builds a readable device name. For example, MANUFACTURER "maker" with MODEL "M2" gives
	 * "Maker M2", and MODEL "maker M2" also gives "Maker M2" because the model already starts with
	 * the manufacturer. startsWith is case-sensitive.
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Null or empty input gives "". Only the first character is upper-cased and the rest is kept,
	 * e.g. "maker x" becomes "Maker x".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * CameraManager.init must run before CameraManager.get() is used in onPause and initCamera.
	 * Clearing handler, lastResult and hasSurface makes the next surfaceCreated open the driver
	 * again. The InactivityTimer created here is the one onDestroy shuts down in camera mode.
	 */
	private void initializeCameraAndScanner() {
		try {
			CameraManager.init(getApplication());
			compoundBarcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
			viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
			Utilities.showCameraLight(ChainWayScannerActivity.this,
					compoundBarcodeView);
			resultView = findViewById(R.id.result_view);
			handler = null;
			lastResult = null;
			hasSurface = false;
			inactivityTimer = new InactivityTimer(this);
		} catch (Exception e) {
			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "***********");
			e.printStackTrace();
			System.out.println("***********");
		}
	}

	/**
	 * The receiver is registered before the beep and vibrate settings are reloaded; the top bar
	 * and event texts are then made visible again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registeredBarCodeReciever();
		resetOnResume();
		findViewById(R.id.app_top_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.event_desc).setVisibility(View.VISIBLE);
		findViewById(R.id.event_title).setVisibility(View.VISIBLE);

	}

	/**
	 * Registers on the application context because unRegisterBarcodeReciever unregisters on that
	 * same context. bcrRegistered records the registration, since unregistering a receiver that
	 * was never registered throws IllegalArgumentException.
	 */
	private void registeredBarCodeReciever() {
		try {
			if (enable_disable.equals("enabled")
					&& BCRManager.getDefault().BCREnable() != -1) {
				// The enable call is made a second time here after the check in the condition
				// above has already called it.
				BCRManager.getDefault().BCREnable();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("android.intent.action.bcr.newdata");
				getApplicationContext().registerReceiver(mBroadcastReceiver,
						intentFilter);
				bcrRegistered = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reloads the feedback settings on every resume. The beep is turned off whenever the ringer is
	 * not in normal mode (silent or vibrate), vibration defaults to off and copying to the
	 * clipboard defaults to on.
	 */
	private void resetOnResume() {
		try {
			resetStatusView();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			playBeep = prefs.getBoolean("preferences_play_beep", true);
			if (playBeep) {
				AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
				if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
					playBeep = false;
				}
			}
			vibrate = prefs.getBoolean("preferences_vibrate", false);
			copyToClipboard = prefs.getBoolean(
					"preferences_copy_to_clipboard", true);
			// Creates the player only on the first resume that wants a beep; after that the
			// existing player is kept.
			initBeepSound();
		} catch (Exception e) {
			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "***********");
			e.printStackTrace();
			System.out.println("***********");
		}
	}

	/**
	 * Unregisters the reader receiver; the camera driver is closed only in camera mode, the only
	 * mode in which CameraManager was initialised.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		unRegisterBarcodeReciever();
		if (!opticonFlag) {
			CameraManager.get().closeDriver();
		}
	}

	private void unRegisterBarcodeReciever() {
		if (bcrRegistered) {
			getApplicationContext().unregisterReceiver(mBroadcastReceiver);
			bcrRegistered = false;

			BCRManager.getDefault().BCRDisable();
		}
	}

	/**
	 * close() stops and closes the 2D reader; the inactivity timer exists only in camera mode; the
	 * last outcome sound player is released after super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		close();
		if (!opticonFlag) {
			inactivityTimer.shutdown();
		}
		super.onDestroy();
		if (sounds != null)
			sounds.release();
	}

	/**
	 * Back ends the activity only for an app-intent scan; after a result shown in place, it clears
	 * the result and restarts the preview instead. Focus and camera keys are swallowed. The listed
	 * key codes and Enter start a 2D reader scan on the first press only (repeat count 0), so
	 * holding the key does not start new scans.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (source == Source.NATIVE_APP_INTENT) {
				setResult(RESULT_CANCELED);
				finish();
				return true;
			} else if ((source == Source.NONE || source == Source.ZXING_LINK)
					&& lastResult != null) {
				resetStatusView();
				if (handler != null) {
					handler.sendEmptyMessage(R.id.restart_preview);
				}
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_FOCUS
				|| keyCode == KeyEvent.KEYCODE_CAMERA) {
			return true;
		}
		if (keyCode == 280 || keyCode == 139
				|| keyCode == 291 || keyCode == 293 || keyCode == 294
				|| keyCode == KeyEvent.KEYCODE_ENTER) {
			if (event.getRepeatCount() == 0) {
				start();
				return true;
			}
		}
		// Keys not handled above, including back when source matches neither case, go to the
		// default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {

	}

	/**
	 * Opens the camera driver once per surface, and never while a picture is being taken or when
	 * the OEM reader is used.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			if (!hasSurface && !isTakingPicture && !opticonFlag) {
				hasSurface = true;
				initCamera(holder);
			}

		} catch (Exception e) {
			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "***********");
			e.printStackTrace();
			System.out.println("***********");

		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * Handles a camera decode. Without a frame bitmap the result is shown in place with the
	 * launcher icon. With one, the result points are drawn on it and source picks between showing
	 * the result in place and handing it to processBarcode. In bulk mode only a toast appears and
	 * the preview restarts after one second.
	 */
	public void handleDecode(com.google.zxing.Result rawResult, Bitmap barcode) {
		inactivityTimer.onActivity();
		lastResult = rawResult;
		if (barcode == null) {
			handleDecodeInternally(rawResult, null);
		} else {
			drawResultPoints(barcode, rawResult);
			switch (source) {
				case NATIVE_APP_INTENT:
				case PRODUCT_SEARCH_LINK:
					handleDecodeExternally(rawResult, barcode);
					break;
				case ZXING_LINK:
					if (returnUrlTemplate == null) {
						handleDecodeInternally(rawResult, barcode);
					} else {
						handleDecodeExternally(rawResult, barcode);
					}
					break;
				case NONE:
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(this);
					if (prefs.getBoolean("preferences_bulk_mode", false)) {
						Toast.makeText(this, R.string.msg_bulk_mode_scanned,
								Toast.LENGTH_SHORT).show();
						if (handler != null) {
							handler.sendEmptyMessageDelayed(R.id.restart_preview,
									BULK_MODE_SCAN_DELAY_MS);
						}
						resetStatusView();
					} else {
						handleDecodeInternally(rawResult, barcode);
					}
					break;
			}
		}
	}

	/**
	 * Draws on the decoded frame: a border inset by 2 px, e.g. (2, 2, 638, 478) on a 640x480
	 * frame, then the result points. Two points give one line; four points on UPC-A or EAN-13 give
	 * lines from point 0 to 1 and from 2 to 3; any other count is drawn as 10 px dots.
	 */
	private void drawResultPoints(Bitmap barcode, com.google.zxing.Result rawResult) {
		ResultPoint[] points = rawResult.getResultPoints();
		if (points != null && points.length > 0) {
			Canvas canvas = new Canvas(barcode);
			Paint paint = new Paint();
			paint.setColor(getResources().getColor(R.color.result_image_border));
			paint.setStrokeWidth(3.0f);
			paint.setStyle(Paint.Style.STROKE);
			Rect border = new Rect(2, 2, barcode.getWidth() - 2,
					barcode.getHeight() - 2);
			canvas.drawRect(border, paint);

			paint.setColor(getResources().getColor(R.color.result_points));
			if (points.length == 2) {
				paint.setStrokeWidth(4.0f);
				drawLine(canvas, paint, points[0], points[1]);
			} else if (points.length == 4
					&& (rawResult.getBarcodeFormat()
					.equals(BarcodeFormat.UPC_A)
					|| rawResult
					.getBarcodeFormat()
					.equals(BarcodeFormat.EAN_13))) {
				drawLine(canvas, paint, points[0], points[1]);
				drawLine(canvas, paint, points[2], points[3]);
			} else {
				paint.setStrokeWidth(10.0f);
				for (ResultPoint point : points) {
					canvas.drawPoint(point.getX(), point.getY(), paint);
				}
			}
		}
	}

	private static void drawLine(Canvas canvas, Paint paint, ResultPoint a,
								 ResultPoint b) {
		canvas.drawLine(a.getX(), a.getY(), b.getX(), b.getY(), paint);
	}

	/**
	 * Fills the result panel with the frame or launcher icon, the format, the handler type, the
	 * time, the chosen metadata and the contents, then shows as many of the four action buttons as
	 * the handler asks for. The contents may also be copied to the clipboard.
	 */
	private void handleDecodeInternally(com.google.zxing.Result rawResult,
										Bitmap barcode) {
		viewfinderView.setVisibility(View.GONE);
		resultView.setVisibility(View.VISIBLE);

		ImageView barcodeImageView = (ImageView) findViewById(R.id.barcode_image_view);
		if (barcode == null) {
			barcodeImageView.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.ic_launcher));
		} else {
			barcodeImageView.setImageBitmap(barcode);
		}

		TextView formatTextView = (TextView) findViewById(R.id.format_text_view);
		formatTextView.setText(rawResult.getBarcodeFormat().toString());

		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(
				this, rawResult);

		TextView typeTextView = (TextView) findViewById(R.id.type_text_view);
		typeTextView.setText(resultHandler.getType().toString());

		DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.SHORT);
		String formattedTime = formatter.format(new Date(rawResult
				.getTimestamp()));
		TextView timeTextView = (TextView) findViewById(R.id.time_text_view);
		timeTextView.setText(formattedTime);

		TextView metaTextView = (TextView) findViewById(R.id.meta_text_view);
		View metaTextViewLabel = findViewById(R.id.meta_text_view_label);
		metaTextView.setVisibility(View.GONE);
		metaTextViewLabel.setVisibility(View.GONE);
		Map<ResultMetadataType, Object> metadata = rawResult
				.getResultMetadata();
		if (metadata != null) {
			// Chosen metadata values are joined with newlines, and the last newline is cut off
			// below, so two values appear as "a\nb".
			StringBuilder metadataText = new StringBuilder(20);
			for (Map.Entry<ResultMetadataType, Object> entry : metadata
					.entrySet()) {
				if (DISPLAYABLE_METADATA_TYPES.contains(entry.getKey())) {
					metadataText.append(entry.getValue()).append('\n');
				}
			}
			if (metadataText.length() > 0) {
				metadataText.setLength(metadataText.length() - 1);
				metaTextView.setText(metadataText);
				metaTextView.setVisibility(View.VISIBLE);
				metaTextViewLabel.setVisibility(View.VISIBLE);
			}
		}

		TextView contentsTextView = (TextView) findViewById(R.id.contents_text_view);
		CharSequence displayContents = resultHandler.getDisplayContents();
		contentsTextView.setText(displayContents);
		// Crudely scale betweeen 22 and 32 -- bigger font for shorter text
		int scaledSize = Math.max(22, 32 - displayContents.length() / 4);
		contentsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaledSize);

		int buttonCount = resultHandler.getButtonCount();
		ViewGroup buttonView = (ViewGroup) findViewById(R.id.result_button_view);
		buttonView.requestFocus();
		// The layout has four fixed button slots; a handler button count above four has no slot,
		// and slots beyond the count are hidden.
		for (int x = 0; x < 4; x++) {
			TextView button = (TextView) buttonView.getChildAt(x);
			if (x < buttonCount) {
				button.setVisibility(View.VISIBLE);
				button.setText(resultHandler.getButtonText(x));
				button.setOnClickListener(new ResultButtonListener(
						resultHandler, x));
			} else {
				button.setVisibility(View.GONE);
			}
		}

		if (copyToClipboard) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(displayContents);
		}
	}

	/**
	 * Scales the frame to swapped width and height, then rotates it 90 degrees; a 640x480 frame
	 * becomes 480x640 and, after rotation, 640x480 again with its content turned. It then shows
	 * the frame in the viewfinder and the preview and sends the text to processBarcode.
	 */
	private void handleDecodeExternally(com.google.zxing.Result rawResult,
										Bitmap barcode) {

		try {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			barcode = Bitmap.createScaledBitmap(barcode, barcode.getHeight(),
					barcode.getWidth(), true);
			barcode = Bitmap.createBitmap(barcode, 0, 0, barcode.getWidth(),
					barcode.getHeight(), matrix, true);

			viewfinderView.drawResultBitmap(barcode);

			previewImage = (ImageView) findViewById(R.id.preview_image);
			previewImage.setImageBitmap(barcode);

			processBarcode(rawResult.getText(), barcode);
		} catch (Exception e) {
			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "***********");
			e.printStackTrace();
			System.out.println("***********");
		}

	}

	/**
	 * Returns true once for each higher versionCode of PACKAGE_NAME. For example, stored 0 and
	 * current 12 returns true and stores 12, and the next call returns false. commit() writes the
	 * value before returning.
	 */
	private boolean showHelpOnFirstLaunch() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(PACKAGE_NAME,
					0);
			int currentVersion = info.versionCode;
			versionName = info.versionName;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			int lastVersion = prefs.getInt(
					"preferences_help_version_shown", 0);
			if (currentVersion > lastVersion) {
				prefs.edit()
						.putInt("preferences_help_version_shown",
								currentVersion).commit();
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, e);
		}
		return false;
	}

	/**
	 * Prepares a single beep player on the music stream, so the volume keys adjust it. If the
	 * sound cannot be loaded the player is set to null, and playBeepSoundAndVibrate then plays
	 * nothing.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * An I/O or runtime failure while opening the driver is logged and ends in the error dialog,
	 * which closes the screen.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);

		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "***********");
			ioe.printStackTrace();
			System.out.println("***********");
			displayFrameworkBugMessageAndExit();
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializating camera", e);
			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "***********");
			e.printStackTrace();
			System.out.println("***********");
			displayFrameworkBugMessageAndExit();
		}
	}

	/**
	 * Both the OK button and cancelling the dialog are handled by a FinishListener bound to this
	 * activity.
	 */
	private void displayFrameworkBugMessageAndExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.msg_camera_framework_bug));
		builder.setPositiveButton(R.string.button_ok, new FinishListener(this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
	}

	/**
	 * Hides the result panel and forgets the last camera result, so the back key no longer treats
	 * a result as pending.
	 */
	private void resetStatusView() {
		resultView.setVisibility(View.GONE);
		lastResult = null;
	}

	/**
	 * Finds the drawer if onCreate did not, so the toggle also works when called from onNewIntent.
	 * The CRM entry is hidden before the drawer opens.
	 */
	public void toggleMenuDrawer(View view) {

		if (mDrawerLayout == null) {
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		}

		if (!mDrawerLayout
				.isDrawerVisible(Gravity.LEFT)) {

			if (crm.equals("0")) {
				findViewById(R.id.menu_crm).setVisibility(View.GONE);
			}
			mDrawerLayout.openDrawer(Gravity.LEFT);
		} else
			mDrawerLayout
					.closeDrawer(Gravity.LEFT);
	}

	/**
	 * Receives the result of both background tasks on the UI thread, telling them apart by the end
	 * of the task name. For check-in it parses the XML reply, shows the banner, sound and status
	 * icon for statuses 1 to 5, and saves them in GlobalFlags. For picture upload it shows the
	 * result in a dialog.
	 */
	@Override
	public void update(String taskName, String resTxt) {
		RelativeLayout messageBackGroundColorLayout = (RelativeLayout) findViewById(R.id.messageBackgroundContainer);
		TextView messageToShow = (TextView) messageBackGroundColorLayout
				.findViewById(R.id.messageToShow);
		ImageView messageToShowIcon = (ImageView) messageBackGroundColorLayout
				.findViewById(R.id.messageToShowImageView);
		if (taskName.endsWith("CheckInOrOutTask")) {
			String response = getString(R.string.response_error);
			is_successfull_cheked_in = false;
			Typeface fontFace = Typeface.createFromAsset(getAssets(),
					"Helvetica.ttf");
			isTixPic = 0;
			int statusCode = 0;
			// These are the markers the task callbacks send instead of a reply body. A cancelled
			// task only shows a toast, while a failed request or an empty body also hides the
			// banner.
			if (resTxt == ""
					|| resTxt.equals("task_cancelled")
					|| resTxt.equals("process_failed")
					|| resTxt.equals("invalid_response")) {
				if (resTxt.equals("task_cancelled")) {
					Toast.makeText(this, getString(R.string.task_cancelled),
							Toast.LENGTH_LONG).show();
				} else if (resTxt.equals("process_failed")) {
					messageBackGroundColorLayout.setVisibility(View.GONE);
					Toast.makeText(this,
							getString(R.string.communication_error) + " NE3",
							Toast.LENGTH_LONG).show();
				} else if (resTxt.equals("invalid_response")) {
					messageBackGroundColorLayout.setVisibility(View.GONE);
					Toast.makeText(this,
							getString(R.string.response_error) + " RE34",
							Toast.LENGTH_LONG).show();
				}
			} else {
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					// Entity references are left unexpanded while the reply is parsed.
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					// The reply is trimmed before parsing, because leading whitespace before the
					// XML declaration would make the parse fail.
					Document dom = db.parse(new ByteArrayInputStream(resTxt
							.trim().getBytes()));
					// The document's children are the top-level nodes, so in practice the loop
					// handles the root element and reads each field from its first matching
					// descendant.
					NodeList nl = dom.getChildNodes();
					if (nl != null && nl.getLength() > 0) {
						for (int i = 0; i < nl.getLength(); i++) {
							Node node = nl.item(i);
							if (node.getNodeType() == Node.ELEMENT_NODE) {
								Element attElement = (Element) node;
								int currentStatus = Integer.parseInt(attElement
										.getElementsByTagName("Status").item(0)
										.getTextContent());
								// ScanDate is optional. A value containing "Scanned" loses its
								// first ten characters, and a missing element makes item(0) null,
								// so the NullPointerException handler leaves the date empty.
								String scanDate = "";
								try {
									scanDate = attElement
											.getElementsByTagName("ScanDate").item(0)
											.getTextContent();
									if (scanDate.contains("Scanned")) {
										scanDate = scanDate.substring(10);
									}
								} catch (NullPointerException npe) {
									scanDate = "";
								}
								// Saved so that displayPreviousResult can show this outcome again
								// after restartActivity has recreated the screen.
								GlobalFlags.setStatus(currentStatus);
								GlobalFlags.setIsShow(true);
								String character = "";
								String seats = "";
								// Status 1, checked in: shows the order id and seat, reads
								// IsTixPic, loads the ticket picture if one is named and a picture
								// is required, and builds the "name, order, seat, n of m tickets"
								// message.
								if (currentStatus == 1) {
									character = attElement
											.getElementsByTagName("OrderID").item(0)
											.getTextContent();
									seats = attElement
											.getElementsByTagName("Seat").item(0)
											.getTextContent();
									String str_ticket_information = character
											+ "\n" + seats;
									((ArialTextView) findViewById(R.id.tv_ticket_information))
											.setText(str_ticket_information);
									((LinearLayout) findViewById(R.id.steps_to_follow))
											.setVisibility(View.GONE);

									((LinearLayout) findViewById(R.id.ticket_information))
											.setVisibility(View.VISIBLE);
									isTixPic = Integer.parseInt(attElement
											.getElementsByTagName("IsTixPic").item(0)
											.getTextContent());
									if (showPicButton) {
										String fileToLoad = attElement
												.getElementsByTagName("TixPic")
												.item(0).getTextContent();

										if (!fileToLoad.equals("")
												&& fileToLoad.length() > 0) {

											previewImage = (ImageView) findViewById(R.id.preview_image);

											BitmapManager.INSTANCE.loadBitmap(
													fileToLoad, previewImage,
													previewImage.getWidth(),
													previewImage.getHeight());

											BitmapManager.INSTANCE.drawBitmap(
													fileToLoad, viewfinderView,
													viewfinderView.frameWidth,
													viewfinderView.frameHeight);

										}
									}

									is_successfull_cheked_in = true;
									statusCode = 1;
									response = attElement
											.getElementsByTagName("Name").item(0)
											.getTextContent()
											+ ", " + character + "\n" + seats + "\n";
									// NoOfSeat has the form "used/total", e.g. "2/4" gives "2 of 4
									// tickets". A value without "/" throws, and the generic
									// handler below shows the NE2 toast.
									String[] seatCount = attElement
											.getElementsByTagName("NoOfSeat").item(0)
											.getTextContent().split("/");
									response = response + seatCount[0] + " of "
											+ seatCount[1] + " tickets";
									// Each outcome creates a new player and stores it in sounds;
									// only the last one is released, in onDestroy.
									sounds = MediaPlayer.create(this,
											R.raw.success);
									sounds.seekTo(0);
									sounds.start();
									messageBackGroundColorLayout
											.setVisibility(View.VISIBLE);
									messageBackGroundColorLayout
											.setBackgroundColor(Color
													.parseColor("#04af00"));
									ThemeCustomization
											.setStdColor(messageBackGroundColorLayout);
									messageToShow.setText(response);
									messageToShow.setGravity(Gravity.CENTER);
									messageToShow.setTypeface(fontFace, Typeface.NORMAL);
									messageToShowIcon
											.setImageResource(R.drawable.checkmark_outline);
									GlobalFlags.setIcon("checkmark_outline");
									GlobalFlags.setMessageToShow(response);
								} else if (currentStatus == 2) {
									statusCode = 2;
									response = getString(R.string.successful_checkout);
									check_in_button
											.setBackgroundResource(R.drawable.btn_in_green);
									ThemeCustomization
											.setButtonStdColor(check_in_button);
									check_in_button
											.setText(getString(R.string.check_in));
									check_in_button.setTag("in");
									sounds = MediaPlayer.create(this,
											R.raw.success);
									sounds.seekTo(0);
									sounds.start();
									messageBackGroundColorLayout
											.setVisibility(View.VISIBLE);
									messageBackGroundColorLayout
											.setBackgroundColor(Color
													.parseColor("#04af00"));
									ThemeCustomization
											.setStdColor(messageBackGroundColorLayout);
									messageToShow.setText(response);
									messageToShow.setTypeface(fontFace, Typeface.NORMAL);
									messageToShowIcon
											.setImageResource(R.drawable.checkmark_outline);
									GlobalFlags.setIcon("checkmark_outline");
									GlobalFlags.setMessageToShow(response);

								} else if (currentStatus == 3) {
									attElement
											.getElementsByTagName("ScanDate").item(0)
											.getTextContent();
									statusCode = 3;
									response = getString(R.string.duplicate_checkin)
											+ "\n "
											+ getString(R.string.previously_checked)
											+ " " + scanDate;

									sounds = MediaPlayer.create(this,
											R.raw.errorm);
									sounds.seekTo(0);
									sounds.start();
									messageBackGroundColorLayout
											.setVisibility(View.VISIBLE);
									messageBackGroundColorLayout
											.setBackgroundColor(Color
													.parseColor("#f41010"));
									messageToShow.setText(response);
									messageToShow.setTypeface(fontFace, Typeface.NORMAL);
									messageToShowIcon
											.setImageResource(R.drawable.close_outline);
									GlobalFlags.setIcon("close_outline");
									GlobalFlags
											.setMessageToShow(getString(R.string.duplicate_checkin)
													+ "\n "
													+ getString(R.string.previously_checked)
													+ " " + scanDate);
								} else if (currentStatus == 4) {
									statusCode = 4;
									if (TextUtils.isEmpty(scanDate)) {
										response = getString(R.string.duplicate_checkout);
									} else {
										response = getString(R.string.duplicate_checkout)
												+ "\n "
												+ getString(R.string.previously_ckecked_out)
												+ ": " + scanDate;
									}
									check_in_button
											.setBackgroundResource(R.drawable.btn_in_green);
									ThemeCustomization
											.setButtonStdColor(check_in_button);
									check_in_button
											.setText(getString(R.string.check_in));
									check_in_button.setTag("in");

									sounds = MediaPlayer.create(this,
											R.raw.errorm);
									sounds.seekTo(0);
									sounds.start();
									messageBackGroundColorLayout
											.setVisibility(View.VISIBLE);
									messageBackGroundColorLayout
											.setBackgroundColor(Color
													.parseColor("#f41010"));
									messageToShow.setText(response);
									messageToShow.setTypeface(fontFace, Typeface.NORMAL);
									messageToShowIcon
											.setImageResource(R.drawable.close_outline);
									GlobalFlags.setIcon("close_outline");
									GlobalFlags
											.setMessageToShow(getString(R.string.duplicate_checkout)
													+ "\n "
													+ getString(R.string.previously_ckecked_out)
													+ ": " + scanDate);
								} else if (currentStatus == 5) {
									statusCode = 5;
									response = getString(R.string.invalid_ticket);
									sounds = MediaPlayer.create(this,
											R.raw.errorm);
									sounds.seekTo(0);
									sounds.start();
									messageBackGroundColorLayout
											.setVisibility(View.VISIBLE);
									messageBackGroundColorLayout
											.setBackgroundColor(Color
													.parseColor("#f41010"));
									messageToShow
											.setText(getString(R.string.invalid_ticket));
									messageToShow.setTypeface(fontFace, Typeface.NORMAL);
									messageToShowIcon
											.setImageResource(R.drawable.close_outline);
									GlobalFlags.setIcon("close_outline");
									GlobalFlags
											.setMessageToShow(getString(R.string.invalid_ticket));
								} else {
									response = getString(R.string.response_error);
									sounds = MediaPlayer.create(this,
											R.raw.errorm);
									sounds.seekTo(0);
									sounds.start();
									messageBackGroundColorLayout
											.setVisibility(View.GONE);
									messageBackGroundColorLayout
											.setBackgroundColor(Color
													.parseColor("#f41010"));
									messageToShow.setText(response);
									messageToShow.setTypeface(fontFace, Typeface.NORMAL);
									messageToShowIcon
											.setImageResource(R.drawable.close_outline);
									GlobalFlags.setIcon("close_outline");
									GlobalFlags
											.setMessageToShow(getString(R.string.response_error));
									statusCode = 0;
								}
							}
						}

					} else {
						// A reply with no child nodes shows the RE31 text in the banner and a
						// toast, while the saved message carries RE32.
						response = getString(R.string.response_error) + " RE31";
						sounds = MediaPlayer.create(this, R.raw.errorm);
						sounds.seekTo(0);
						sounds.start();
						messageBackGroundColorLayout.setVisibility(View.VISIBLE);
						messageBackGroundColorLayout.setBackgroundColor(Color
								.parseColor("#f41010"));
						messageToShow.setText(response);
						messageToShow.setTypeface(fontFace, Typeface.NORMAL);
						messageToShowIcon.setImageResource(R.drawable.close_outline);
						GlobalFlags.setIcon("close_outline");
						GlobalFlags.setMessageToShow(getString(R.string.response_error)
								+ " RE32");
						Toast.makeText(this, response, Toast.LENGTH_LONG).show();
					}

				} catch (ParserConfigurationException pce) {
					Log.e("CHECKIN_BACKGROUND_PROC", pce.getMessage());
					System.out.println("***********"
							+ Utilities
							.getCurrentFormattedDate("yyyyMMddHHmmssS")
							+ "***********");
					pce.printStackTrace();
					System.out.println("***********");
					messageBackGroundColorLayout.setVisibility(View.GONE);
					Toast.makeText(this, response, Toast.LENGTH_LONG).show();
				} catch (SAXException se) {
					Log.e("CHECKIN_BACKGROUND_PROC", se.getMessage());
					System.out.println("***********"
							+ Utilities
							.getCurrentFormattedDate("yyyyMMddHHmmssS")
							+ "***********");
					se.printStackTrace();
					System.out.println("***********");
					messageBackGroundColorLayout.setVisibility(View.GONE);
					Toast.makeText(this,
							getString(R.string.response_error) + " RE33",
							Toast.LENGTH_LONG).show();
				} catch (IOException ioe) {
					Log.e("CHECKIN_BACKGROUND_PROC", ioe.getMessage());
					System.out.println("***********"
							+ Utilities
							.getCurrentFormattedDate("yyyyMMddHHmmssS")
							+ "***********");
					ioe.printStackTrace();
					System.out.println("***********");
					messageBackGroundColorLayout.setVisibility(View.GONE);
					Toast.makeText(this,
							getString(R.string.communication_error) + " NE-1",
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
					System.out.println("***********"
							+ Utilities
							.getCurrentFormattedDate("yyyyMMddHHmmssS")
							+ "***********");
					e.printStackTrace();
					System.out.println("***********");
					messageBackGroundColorLayout.setVisibility(View.GONE);
					Toast.makeText(this,
							getString(R.string.communication_error) + " NE2",
							Toast.LENGTH_LONG).show();
				}
			}
			// Status codes 1 and 2 get the check icon, every other code the warning icon. Both
			// vibrate for 500 ms and hide the icon again after one second.
			ImageView barResultImage = (ImageView) findViewById(R.id.scan_status_mark);
			if (statusCode == 1 || statusCode == 2) {

				barResultImage.setImageResource(R.drawable.icon_check);
				Vibrator v = (Vibrator) this
						.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(500);
				removeResponseIcon(barResultImage);

			} else {

				barResultImage.setImageResource(R.drawable.icon_warning);
				Vibrator v = (Vibrator) this
						.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(500);
				removeResponseIcon(barResultImage);
			}
			barResultImage.setVisibility(View.VISIBLE);
			// Only a successful check-in that needs a picture keeps this instance, showing the
			// picture button and hiding the accept button. Every other outcome, including
			// cancelled and failed requests, restarts the screen.
			if (showPicButton && is_successfull_cheked_in) {
				Button picButton = (Button) findViewById(R.id.pic_btn);
				Button picAcceptButton = (Button) findViewById(R.id.pic_btn_1);
				picAcceptButton.setVisibility(View.GONE);
				if (picButton != null) {
					picButton.setVisibility(View.VISIBLE);
				}
			} else {
				restartActivity();
			}
		} else if (taskName.endsWith("PictureUploadTask")) {
			// Starts as an RE35 error; an empty body is grouped with the failure markers and keeps
			// that text.
			String respMessage = getString(R.string.response_error) + " RE35";
			upload_completed = false;

			if (resTxt == ""
					|| resTxt.equals("task_cancelled")
					|| resTxt.equals("upload_failed")
					|| resTxt.equals("invalid_response")) {
				if (resTxt.equals("task_cancelled"))
					respMessage = getString(R.string.task_cancelled);
				else if (resTxt.equals("upload_failed"))
					respMessage = getString(R.string.communication_error)
							+ " NE5";
				else if (resTxt.equals("invalid_response"))
					respMessage = getString(R.string.response_error) + " RE36";
			} else {
				try {
					// The reply text is matched without regard to case: "success" first, then
					// "invalid ticket", then "invalid picture", and any other text gives the
					// general upload failure message.
					if (resTxt.toLowerCase().contains("success")) {
						respMessage = getString(R.string.upload_completed);
						upload_completed = true;
					} else {
						if (resTxt.toLowerCase().contains("invalid ticket"))
							respMessage = getString(R.string.upload_failed_1);
						else if (resTxt.toLowerCase().contains(
								"invalid picture"))
							respMessage = getString(R.string.upload_failed_2);
						else
							respMessage = getString(R.string.upload_failed);
					}
				} catch (Exception e) {
					Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
					System.out.println("***********"
							+ Utilities
							.getCurrentFormattedDate("yyyyMMddHHmmssS")
							+ "***********");
					e.printStackTrace();
					System.out.println("***********");
					respMessage = getString(R.string.communication_error)
							+ " NE4";
				}
			}

			// The screen restarts only after a successful upload, so after a failure the photo
			// stays on screen and can be sent again.
			new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage(respMessage)
					.setPositiveButton(getString(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									if (upload_completed) {
										restartActivity();
									}
								}
							}).create().show();
		}
	}


    /**
     * Takes a View so it can serve as a click handler; it simply recreates the screen.
     */
    public void refreshScreen(View baseView) {
		restartActivity();
    }

	/**
	 * Posts to the current thread's looper with no delay, so the restart runs after the calling
	 * code has returned. It dismisses the check-type dialog, starts a new instance with the SCAN
	 * action and finishes this one; only GlobalFlags, preferences and the databases carry state
	 * across.
	 */
	private void restartActivity() {

		Log.d("RestartActivity","In Restart Method");

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				if (alrtDialog != null) {
					alrtDialog.dismiss();
					alrtDialog = null;
				}

				Intent intent = new Intent(ChainWayScannerActivity.this, ChainWayScannerActivity.this.getClass());
				intent.setAction("com.fenrotia.touch.SCAN");
				startActivity(intent);
				finish();

			}
		}, 0 );
	}

	/**
	 * Replays the saved outcome. Statuses 1 and 2 get the success background and the rest the
	 * error background, and only status 1 centres the text. The icon is looked up by the drawable
	 * name saved in GlobalFlags.
	 */
	private void displayPreviousResult() {
		if (GlobalFlags.isShow()) {
			Typeface fontFace = Typeface.createFromAsset(getAssets(),
					"Helvetica.ttf");
			int status = GlobalFlags.getStatus();
			final RelativeLayout messageBackGroundColorLayout = (RelativeLayout) findViewById(R.id.messageBackgroundContainer);
			TextView messageToShow = (TextView) messageBackGroundColorLayout
					.findViewById(R.id.messageToShow);
			messageToShow.setText("");
			ImageView messageToShowIcon = (ImageView) messageBackGroundColorLayout
					.findViewById(R.id.messageToShowImageView);
			messageBackGroundColorLayout.setVisibility(View.GONE);
			switch (status) {
				case 1:
					messageBackGroundColorLayout.setVisibility(View.VISIBLE);
					messageBackGroundColorLayout.setBackgroundColor(Color
							.parseColor("#04af00"));
					ThemeCustomization
							.setStdColor(messageBackGroundColorLayout);
					messageToShow.setText(GlobalFlags.getMessageToShow());
					messageToShow.setGravity(Gravity.CENTER);
					messageToShow.setTypeface(fontFace, Typeface.NORMAL);
					messageToShowIcon.setImageResource(getResources()
							.getIdentifier(GlobalFlags.getIcon(), "drawable",
									getPackageName()));
					break;
				case 2:
					messageBackGroundColorLayout.setVisibility(View.VISIBLE);
					messageBackGroundColorLayout.setBackgroundColor(Color
							.parseColor("#04af00"));
					ThemeCustomization
							.setStdColor(messageBackGroundColorLayout);
					messageToShow.setText(GlobalFlags.getMessageToShow());
					messageToShow.setTypeface(fontFace, Typeface.NORMAL);
					messageToShowIcon.setImageResource(getResources()
							.getIdentifier(GlobalFlags.getIcon(), "drawable",
									getPackageName()));
					break;
				case 3:
					messageBackGroundColorLayout.setVisibility(View.VISIBLE);
					messageBackGroundColorLayout.setBackgroundColor(Color
							.parseColor("#f41010"));
					messageToShow.setText(GlobalFlags.getMessageToShow());
					messageToShow.setTypeface(fontFace, Typeface.NORMAL);
					messageToShowIcon.setImageResource(getResources()
							.getIdentifier(GlobalFlags.getIcon(), "drawable",
									getPackageName()));
					break;
				case 4:
					messageBackGroundColorLayout.setVisibility(View.VISIBLE);
					messageBackGroundColorLayout.setBackgroundColor(Color
							.parseColor("#f41010"));
					messageToShow.setText(GlobalFlags.getMessageToShow());
					messageToShow.setTypeface(fontFace, Typeface.NORMAL);
					messageToShowIcon.setImageResource(getResources()
							.getIdentifier(GlobalFlags.getIcon(), "drawable",
									getPackageName()));
					break;
				case 5:
					messageBackGroundColorLayout.setVisibility(View.VISIBLE);
					messageBackGroundColorLayout.setBackgroundColor(Color
							.parseColor("#f41010"));
					messageToShow.setText(GlobalFlags.getMessageToShow());
					messageToShow.setTypeface(fontFace, Typeface.NORMAL);
					messageToShowIcon.setImageResource(getResources()
							.getIdentifier(GlobalFlags.getIcon(), "drawable",
									getPackageName()));
					break;
				default:
					messageBackGroundColorLayout.setVisibility(View.VISIBLE);
					messageBackGroundColorLayout.setBackgroundColor(Color
							.parseColor("#f41010"));
					messageToShow.setText(GlobalFlags.getMessageToShow());
					messageToShow.setTypeface(fontFace, Typeface.NORMAL);
					messageToShowIcon.setImageResource(getResources()
							.getIdentifier(GlobalFlags.getIcon(), "drawable",
									getPackageName()));
					break;
			}
			// Tapping the banner hides it only for failure outcomes; success banners stay until
			// the next restart.
			messageBackGroundColorLayout
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							if (status != 1 && status != 2) {
								messageBackGroundColorLayout
										.setVisibility(View.GONE);
							}
						}
					});
		}
	}

	/**
	 * Switches the tag between "no_group" and "group"; any tag other than "no_group" becomes
	 * "no_group". processBarcode sends "1" only for the tag "group".
	 */
	public void setGroupOption(View view) {

		if (view.getTag().toString().equals("no_group")) {
			view.setBackgroundResource(R.drawable.btn_in_green);
			view.setTag("group");
		} else {
			view.setBackgroundResource(R.drawable.btn_grp_grey);
			ThemeCustomization.setButtonStdColor(view);
			view.setTag("no_group");

		}
	}

	/**
	 * When the button still shows the default direction from scan_type, switching away from it
	 * needs confirmation; a button already switched goes straight back to the default. For
	 * example, default "in" and tag "in" asks, and "yes" sets "out". The choice is not saved, so
	 * restartActivity brings back the default after the next scan.
	 */
	public void setCheckTypeOption(final View v) {
		if (v.getId() == R.id.check_in_button) {
			SharedPreferences pr = getSharedPreferences(
					"VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
			final String default_scan_type = pr.getString("scan_type", "in");

			if (isclick == false) {
				isclick = true;

				if (v.getTag().toString().equals("in")
						&& default_scan_type.equals("in")) {
					alrtDialog = new AlertDialog.Builder(this)
							.setTitle(getString(R.string.confirm))
							.setCancelable(false)
							.setMessage(getString(R.string.want_to_check_out))
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											v.setBackgroundResource(R.drawable.btn_out_blue);
											ThemeCustomization
													.setButtonAltColor(v);
											check_in_button
													.setText(getString(R.string.check_out));
											v.setTag("out");
										}
									})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									})
							.setIcon(android.R.drawable.ic_dialog_alert).show();
				} else if (v.getTag().toString().equals("out")
						&& default_scan_type.equals("out")) {
					alrtDialog = new AlertDialog.Builder(this)
							.setTitle(getString(R.string.confirm))
							.setCancelable(false)
							.setMessage(getString(R.string.want_to_check_in))
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											v.setBackgroundResource(R.drawable.btn_out_blue);
											ThemeCustomization
													.setButtonAltColor(v);
											check_in_button
													.setText(getString(R.string.check_in));
											v.setTag("in");

										}
									})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})
							.setIcon(android.R.drawable.ic_dialog_alert).show();
				} else {
					v.setBackgroundResource(R.drawable.btn_in_green);
					ThemeCustomization.setButtonStdColor(v);
					if (default_scan_type.equals("out")) {
						check_in_button.setText(getString(R.string.check_out));
						v.setTag("out");
					} else {
						check_in_button.setText(getString(R.string.check_in));
						v.setTag("in");
					}

				}
				isclick = false;
			}
		}
	}

	/**
	 * Sends the captured photo only when PROFILE_PICTURE_REQUIRED is "enabled". The task arguments
	 * must be in the order URL, scanned code, file path, which is the order doInBackground reads
	 * them.
	 */
	public void uploadPicture(View v) {
		Button accButton = (Button) findViewById(R.id.accept_photo);
		GlobalDBAdapter gdb = new GlobalDBAdapter(this);
		gdb.open();
		String picReq = gdb.getKeyMetaValue("PROFILE_PICTURE_REQUIRED");
		if (picReq.equals("enabled")) {
			String fileToUpload = FileUtils.getRealPath(this, imageUri);
			String uploadURL = CommContants.getPictureUploadURL();
			m_ProgressDialog = ProgressDialog.show(
					ChainWayScannerActivity.this,
					getString(R.string.please_wait_),
					getString(R.string.uploading), true);
			picTask = new PictureUploadTask();
			picTask.execute(uploadURL, this.lastScannedCode, fileToUpload);
		}
		gdb.close();
	}

	/**
	 * Enables the accept button, names the picture after the current time and marks a picture in
	 * progress before the camera app starts; nothing happens unless pictures are required.
	 */
	public void takePicture(View v) {
		findViewById(R.id.accept_photo).setEnabled(true);
		GlobalDBAdapter gdb = new GlobalDBAdapter(this);
		gdb.open();
		String picReq = gdb.getKeyMetaValue("PROFILE_PICTURE_REQUIRED");

		if (picReq.equals("enabled")) {
			picName = Utilities
					.getCurrentFormattedDate("yyyyMMddHHmmssS");
			isTakingPicture = true;
			cameraIntent();
		}
		gdb.close();
	}

	/**
	 * Inserts an empty image row first so that the camera app can write the full-size photo to its
	 * URI through EXTRA_OUTPUT. The result returns to onActivityResult under request code 0.
	 */
	private void cameraIntent() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "Image");
		values.put(MediaStore.Images.Media.DESCRIPTION,"From your Camera");
		imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, 0);
	}

	/**
	 * Any request code is handled as the photo request. On RESULT_OK the full image is read from
	 * imageUri into both previews, and the viewfinder and status icon are hidden. Any other result
	 * disables accept and shows the EM2 alert.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


    if (resultCode == Activity.RESULT_OK) {
			try {

				Bitmap thumbnail = null;
				try {
					// If the image cannot be read, thumbnail stays null and the previews are shown
					// empty.
					thumbnail = MediaStore.Images.Media.getBitmap(
							getContentResolver(), imageUri);
				} catch (IOException e) {
					e.printStackTrace();
				}
				previewImage = (ImageView) findViewById(R.id.preview_image);
				previewImage.setImageBitmap(thumbnail);
				((FrameLayout) findViewById(R.id.viewfinder_frame))
						.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.scan_status_mark))
						.setVisibility(View.GONE);
				((RelativeLayout) findViewById(R.id.preview_container_large))
						.setVisibility(View.VISIBLE);

				previewImageLarge = (ImageView) findViewById(R.id.preview_image_large);
				previewImageLarge.setImageBitmap(thumbnail);

			} catch (Exception e) {
				System.out.println("***********"
						+ Utilities
						.getCurrentFormattedDate("yyyyMMddHHmmssS")
						+ "***********");
				e.printStackTrace();
				System.out.println("***********");
				Utilities.alert(
						this,
						"",
						getString(R.string.error_while_loading)
								+ " EM1");
			}

		} else {
			findViewById(R.id.accept_photo).setEnabled(false);
			Utilities.alert(this, "",
					getString(R.string.no_picture_data) + " EM2");
		}
	}

	/**
	 * Handles codes from the 2D reader and the camera. The direction comes from the check button's
	 * tag ("in" when there is no button), the group flag counts only when allowed, and nothing
	 * happens without a selected event. Offline, the outcome comes from the scan log and response;
	 * otherwise a check-in URL is built and CheckInOrOutTask is started.
	 */
	private void processBarcode(String barcode, Bitmap barcodeBM) {
		try {
			this.lastScannedCode = barcode.toString();
			Button checkInButton = (Button) findViewById(R.id.check_in_button);
			String checkinOrCheckout = "";
			if (checkInButton != null)
				checkinOrCheckout = checkInButton.getTag().toString();
			else
				checkinOrCheckout = "in";
			group_btn = (Button) findViewById(R.id.group_btn);
			if (allowGroupBtn) {
				isGroup = (group_btn != null && group_btn.getTag().equals(
						"group")) ? "1" : "0";
			} else {
				isGroup = "0";
			}

			String postURL = "";

			ScanLogDBAdapter sldb = new ScanLogDBAdapter(this);
			sldb.open();
			// Creates the scan log tables on first use, so the offline lookups below always have a
			// table to read.
			sldb.createTablesIFNotExists();
			mainBarCode = barcode.toString();
			_barcode = mainBarCode;

			String[] splitID = selected_event_id.split("_");
			String previousScanTime = "";
			if (selected_event_id != "") {
				if (is_offline) {
					String str_response = getString(R.string.invalid_ticket);


					// A code already in the log for this event changes its stored direction only
					// when the new direction differs from the old one; the same direction counts
					// as a duplicate.
					if (sldb.isExist(splitID[0], splitID[1], _barcode)) {


						String old_status = sldb.oldCheckType(splitID[0],
								splitID[1], _barcode);


						if (checkinOrCheckout.equalsIgnoreCase("in")) {
							if (old_status.equalsIgnoreCase("") || !old_status.equalsIgnoreCase("in")) {

								// The same formatted time is stored with the timestamp derived
								// from it, so both columns describe one moment.
								String currentDateAndTime = Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a");
								String timestamp = Utilities.getTimeStampFromDate(currentDateAndTime);
								sldb.updateEntry(splitID[0],
										splitID[1], _barcode,
										checkinOrCheckout, currentDateAndTime, timestamp);
								str_response = getString(R.string.successful_checkin);
							} else {

								previousScanTime = sldb.getTimeStamp(splitID[0], splitID[1], _barcode);
								// mDateTime is appended to the message by response(3) and
								// response(4). Each duplicate branch assigns it.
								mDateTime = previousScanTime != null ? ("\n " + getString(R.string.previously_checked) + " " + sldb.getTimeStamp(splitID[0], splitID[1], _barcode)) : "";
								str_response = getString(R.string.duplicate_checkin);

							}

						} else {

							if (old_status.equalsIgnoreCase("") || !old_status.equalsIgnoreCase("out")) {

								String currentDateAndTime = Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a");
								String timestamp = Utilities.getTimeStampFromDate(currentDateAndTime);
								sldb.updateEntry(splitID[0],
										splitID[1], _barcode,
										checkinOrCheckout, currentDateAndTime, timestamp);
								str_response = getString(R.string.successful_checkout);
							} else {

								previousScanTime = sldb.getTimeStamp(splitID[0], splitID[1], _barcode);
								mDateTime = previousScanTime != null ? ("\n " + getString(R.string.previously_ckecked_out) + " " + sldb.getTimeStamp(splitID[0], splitID[1], _barcode)) : "";
								str_response = getString(R.string.duplicate_checkout);
							}

						}

					} else {


						String eventid = eventObj.getEventid();
						String eventdateid = eventObj.getEventdateid();
						boolean in = false;
						// For a code the log has not seen, the fifth dash-separated field is read
						// as base 36 and compared in decimal with the event or date id. For
						// example, "A-B-C-D-1Z" gives 1*36+35 = 71, so it matches an id of "71".
						// Codes with fewer than five fields stay invalid; a field that is not base
						// 36 throws and ends in the outer handler.
						String[] codeFields = mainBarCode.split("-");
						if (codeFields.length > 4) {
							BigInteger fieldValue = new BigInteger(codeFields[4], 36);
							String fieldId = fieldValue.toString(10).toUpperCase();
							if (fieldId.equals(eventdateid)
									|| fieldId.equals(eventid))
								in = true;
						}


						if (in == true) {
							if (checkinOrCheckout.equalsIgnoreCase("in")) {

								String currentDateAndTime = Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a");
								String timestamp = Utilities.getTimeStampFromDate(currentDateAndTime);
								// A first valid scan can only be a check-in; a first check-out is
								// reported as a duplicate check-out.
								sldb.insertEntry(eventid,
										eventdateid, _barcode, "in",
										currentDateAndTime, timestamp);
								str_response = getString(R.string.successful_checkin);
							} else {
								mDateTime = ""; // no earlier scan of this code
								str_response = getString(R.string.duplicate_checkout);

							}

						}
					}
					sldb.close();

					// The outcome is found by comparing the localized message strings, so two of
					// these resources with the same text would map to the first matching status.
					if (str_response.equals(getString(R.string.successful_checkin)))
						response(1);
					else if (str_response.equals(getString(R.string.successful_checkout)))
						response(2);
					else if (str_response.equals(getString(R.string.duplicate_checkin)))
						response(3);
					else if (str_response.equals(getString(R.string.duplicate_checkout)))
						response(4);
					else
						response(5);
					restartActivity();
				}

				else {
					String picReq = "0";
					GlobalDBAdapter gdb = new GlobalDBAdapter(this);
					gdb.open();
					String pictureSetting = gdb.getKeyMetaValue("PROFILE_PICTURE_REQUIRED");
					gdb.close();
					if (pictureSetting != null && pictureSetting.equals("enabled")) {
						picReq = "1";
					}

					// is_offline is always false in this branch, so the picture button depends
					// only on the setting.
					if (picReq.equals("1") && is_offline == false) {
						showPicButton = true;
					}

					SharedPreferences pref = getSharedPreferences(
							"VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
					// The user id falls back to "0" when none is saved.
					String userid = pref.getString("USER_ID_DOC", "0");

					// The local-scanning URL builder also receives this activity and the device
					// name; both builders receive the code URL-encoded as UTF-8.
					if (isLocalScanningEnabled()) {
						postURL = CommContants.getCheckInOrOutLocalScaningURL(
								checkinOrCheckout,
								eventObj.getEventid(),
								eventObj.getEventdateid(),
								URLEncoder.encode(barcode.toString(), "UTF-8")
										.toString(), isGroup, picReq, userid, ChainWayScannerActivity.this,deviceName);
						// A non-empty ticket id list is appended as eep, e.g. "...&eep=12,15".
						if (!ticketsUnchecked.isEmpty() || !ticketsUnchecked.equals(""))
							postURL = postURL+ "&eep="+ ticketsUnchecked;
					} else {
						postURL = CommContants.getCheckInOrOutURL(
								checkinOrCheckout,
								eventObj.getEventid(),
								eventObj.getEventdateid(),
								URLEncoder.encode(barcode.toString(), "UTF-8")
										.toString(), isGroup, picReq, userid,deviceName);
						if (!ticketsUnchecked.isEmpty() || !ticketsUnchecked.equals(""))
							postURL = postURL+ "&eep="+ ticketsUnchecked;
					}

					// The progress dialog from onCreate is usually still held here, so it is shown
					// again rather than a new one being created.
					if (m_ProgressDialog == null) {
						m_ProgressDialog = ProgressDialog.show(
								ChainWayScannerActivity.this,
								getString(R.string.please_wait_),
								getString(R.string.processing), true);
					}
					m_ProgressDialog.show();

					cioTask = new CheckInOrOutTask();
					// The URL and the code are passed in that order; doInBackground sends only the
					// URL.
					cioTask.execute(postURL, barcode.toString());
				}
			}

		} catch (Exception e) {
			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "***********");
			e.printStackTrace();
			System.out.println("***********");

		}
	}

	/**
	 * Reads the local scanning switch from the global settings; only a case-insensitive "enabled"
	 * turns it on.
	 */
	private boolean isLocalScanningEnabled() {
		try {
			GlobalDBAdapter gdb = new GlobalDBAdapter(this);
			gdb.open();
			String keyvalue = gdb.getKeyMetaValue("local_scanning_isEnable");
			if (keyvalue.equalsIgnoreCase("enabled"))
				return true;

		} catch (Exception e) {
			// any failure reading the setting counts as disabled
		}
		return false;
	}

	/**
	 * Handles codes delivered by the OEM reader broadcast. CR and LF are removed first, e.g.
	 * "1234\r\n" becomes "1234". Unlike the other overload, the group tag counts even when group
	 * use is off, the scan log tables are not created first, and a new progress dialog is always
	 * shown.
	 */
	private void processBarcode(String barcode) {
		try {

			String corrected = barcode.replaceAll("(\\r|\\n)","");

			this.lastScannedCode = corrected.toString();

			Button checkInButton = (Button) findViewById(R.id.check_in_button);

			String checkinOrCheckout = "";
			if (checkInButton != null)
				checkinOrCheckout = checkInButton.getTag().toString();
			else
				checkinOrCheckout = "in";
			Button groupButton = (Button) findViewById(R.id.group_btn);
			String groupFlag = (groupButton != null && groupButton.getTag().equals("group")) ? "1"
					: "0";

			String postURL = "";
			ScanLogDBAdapter sldb = new ScanLogDBAdapter(this);
			sldb.open();
			mainBarCode = corrected.toString();
			_barcode = mainBarCode;
			String[] splitID = selected_event_id.split("_");
			String previousScanTime = "";
			if (!selected_event_id.equals("")) {
				if (is_offline) {
					String str_response = getString(R.string.invalid_ticket);


					if (sldb.isExist(splitID[0], splitID[1], _barcode)) {


						String old_status = sldb.oldCheckType(splitID[0],
								splitID[1], _barcode);


						if (checkinOrCheckout.equalsIgnoreCase("in")) {
							if (old_status.equalsIgnoreCase("") || !old_status.equalsIgnoreCase("in")) {

								String currentDateAndTime = Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a");
								String timestamp = Utilities.getTimeStampFromDate(currentDateAndTime);
								sldb.updateEntry(splitID[0],
										splitID[1], _barcode,
										checkinOrCheckout, currentDateAndTime, timestamp);
								str_response = getString(R.string.successful_checkin);
							} else {

								previousScanTime = sldb.getTimeStamp(splitID[0], splitID[1], _barcode);
								mDateTime = previousScanTime != null ? ("\n " + getString(R.string.previously_checked) + " " + sldb.getTimeStamp(splitID[0], splitID[1], _barcode)) : "";
								str_response = getString(R.string.duplicate_checkin);

							}

						} else {

							if (old_status.equalsIgnoreCase("") || !old_status.equalsIgnoreCase("out")) {

								String currentDateAndTime = Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a");
								String timestamp = Utilities.getTimeStampFromDate(currentDateAndTime);
								sldb.updateEntry(splitID[0],
										splitID[1], _barcode,
										checkinOrCheckout, currentDateAndTime, timestamp);
								str_response = getString(R.string.successful_checkout);
							} else {

								previousScanTime = sldb.getTimeStamp(splitID[0], splitID[1], _barcode);
								mDateTime = previousScanTime != null ? ("\n " + getString(R.string.previously_ckecked_out) + " " + sldb.getTimeStamp(splitID[0], splitID[1], _barcode)) : "";
								str_response = getString(R.string.duplicate_checkout);
							}

						}

					} else {


						String eventid = eventObj.getEventid();
						String eventdateid = eventObj.getEventdateid();
						boolean in = false;
						String[] codeFields = mainBarCode.split("-");
						if (codeFields.length > 4) {
							BigInteger fieldValue = new BigInteger(codeFields[4], 36);
							String fieldId = fieldValue.toString(10).toUpperCase();
							if (fieldId.equals(eventdateid)
									|| fieldId.equals(eventid))
								in = true;
						}


						if (in == true) {
							if (checkinOrCheckout.equalsIgnoreCase("in")) {

								String currentDateAndTime = Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a");
								String timestamp = Utilities.getTimeStampFromDate(currentDateAndTime);
								sldb.insertEntry(eventid,
										eventdateid, _barcode, "in",
										currentDateAndTime, timestamp);
								str_response = getString(R.string.successful_checkin);
							} else {
								mDateTime = ""; // no earlier scan of this code
								str_response = getString(R.string.duplicate_checkout);

							}

						}
					}
					sldb.close();

					if (str_response.equals(getString(R.string.successful_checkin)))
						response(1);
					else if (str_response.equals(getString(R.string.successful_checkout)))
						response(2);
					else if (str_response.equals(getString(R.string.duplicate_checkin)))
						response(3);
					else if (str_response.equals(getString(R.string.duplicate_checkout)))
						response(4);
					else
						response(5);
					restartActivity();
				} else {
					String picReq = "0";
					GlobalDBAdapter gdb = new GlobalDBAdapter(this);
					gdb.open();
					String pictureSetting = gdb.getKeyMetaValue("PROFILE_PICTURE_REQUIRED");
					gdb.close();
					if (pictureSetting != null && pictureSetting.equals("enabled")) {
						picReq = "1";
					}
					if (picReq.equals("1") && is_offline == false) {
						showPicButton = true;
					}
					SharedPreferences pref = getSharedPreferences(
							"VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
					String userid = pref.getString("USER_ID_DOC", "0");

					if (isLocalScanningEnabled()) {
						postURL = CommContants.getCheckInOrOutLocalScaningURL(
								checkinOrCheckout,
								eventObj.getEventid(),
								eventObj.getEventdateid(),
								URLEncoder.encode(corrected.toString(), "UTF-8")
										.toString(), groupFlag, picReq, userid,
								ChainWayScannerActivity.this,deviceName);
						if (!ticketsUnchecked.isEmpty() || !ticketsUnchecked.equals(""))
							postURL = postURL+ "&eep="+ ticketsUnchecked;
					} else {
						postURL = CommContants.getCheckInOrOutURL(
								checkinOrCheckout,
								eventObj.getEventid(),
								eventObj.getEventdateid(),
								URLEncoder.encode(corrected.toString(), "UTF-8")
										.toString(), groupFlag, picReq,
								userid,deviceName);
						if (!ticketsUnchecked.isEmpty() || !ticketsUnchecked.equals(""))
							postURL = postURL+ "&eep="+ ticketsUnchecked;
					}

					m_ProgressDialog = ProgressDialog.show(
							ChainWayScannerActivity.this,
							getString(R.string.please_wait_),
							getString(R.string.processing), true);
					cioTask = new CheckInOrOutTask();
					cioTask.execute(postURL, corrected.toString());
				}
			}
			sldb.close();
		} catch (Exception e) {
			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "***********");
			e.printStackTrace();
			System.out.println("***********");
		}
	}

	/**
	 * Shows an offline outcome the way update shows a server reply: 1 checked in, 2 checked out, 3
	 * and 4 duplicates with the mDateTime suffix, 5 invalid ticket. It saves the outcome in
	 * GlobalFlags but leaves restarting to the caller.
	 */
	private void response(int status) {
		RelativeLayout messageBackGroundColorLayout = (RelativeLayout) findViewById(R.id.messageBackgroundContainer);
		TextView messageToShow = (TextView) messageBackGroundColorLayout
				.findViewById(R.id.messageToShow);
		ImageView messageToShowIcon = (ImageView) messageBackGroundColorLayout
				.findViewById(R.id.messageToShowImageView);
		getString(R.string.response_error);
		is_successfull_cheked_in = false;
		Typeface fontFace = Typeface.createFromAsset(getAssets(),
				"Helvetica.ttf");
		isTixPic = 0;
		int statusCode = 0;
		try {
			GlobalFlags.setStatus(status);
			GlobalFlags.setIsShow(true);
			if (status == 1) {
				((ArialTextView) findViewById(R.id.tv_ticket_information))
						.setText(_barcode);
				((LinearLayout) findViewById(R.id.steps_to_follow))
						.setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.ticket_information))
						.setVisibility(View.VISIBLE);
				is_successfull_cheked_in = true;
				statusCode = 1;
				String response = getString(R.string.successful_checkin);
				sounds = MediaPlayer.create(this, R.raw.success);
				sounds.seekTo(0);
				sounds.start();
				messageBackGroundColorLayout.setVisibility(View.VISIBLE);
				messageBackGroundColorLayout.setBackgroundColor(Color
						.parseColor("#04af00"));
				ThemeCustomization.setStdColor(messageBackGroundColorLayout);
				messageToShow.setText(response);
				messageToShow.setGravity(Gravity.CENTER);
				messageToShow.setTypeface(fontFace, Typeface.NORMAL);
				messageToShowIcon.setImageResource(R.drawable.checkmark_outline);
				GlobalFlags.setIcon("checkmark_outline");
				GlobalFlags.setMessageToShow(response);
			} else if (status == 2) {
				statusCode = 2;
				String response = getString(R.string.successful_checkout);
				check_in_button.setBackgroundResource(R.drawable.btn_in_green);
				ThemeCustomization.setButtonStdColor(check_in_button);
				check_in_button.setText(getString(R.string.check_in));
				check_in_button.setTag("in");
				sounds = MediaPlayer.create(this, R.raw.success);
				sounds.seekTo(0);
				sounds.start();
				messageBackGroundColorLayout.setVisibility(View.VISIBLE);
				messageBackGroundColorLayout.setBackgroundColor(Color
						.parseColor("#04af00"));
				ThemeCustomization.setStdColor(messageBackGroundColorLayout);
				messageToShow.setText(response);
				messageToShow.setTypeface(fontFace, Typeface.NORMAL);
				messageToShowIcon.setImageResource(R.drawable.checkmark_outline);
				GlobalFlags.setIcon("checkmark_outline");
				GlobalFlags.setMessageToShow(response);
			} else if (status == 3) {
				statusCode = 3;
				String response = getString(R.string.duplicate_checkin) + mDateTime;
				sounds = MediaPlayer.create(this, R.raw.errorm);
				sounds.seekTo(0);
				sounds.start();
				messageBackGroundColorLayout.setVisibility(View.VISIBLE);
				messageBackGroundColorLayout.setBackgroundColor(Color
						.parseColor("#f41010"));
				messageToShow.setText(response);
				messageToShow.setTypeface(fontFace, Typeface.NORMAL);
				messageToShowIcon.setImageResource(R.drawable.close_outline);
				GlobalFlags.setIcon("close_outline");
				GlobalFlags.setMessageToShow(getString(R.string.duplicate_checkin) + mDateTime);
			} else if (status == 4) {
				statusCode = 4;
				String response = getString(R.string.duplicate_checkout) + mDateTime;
				sounds = MediaPlayer.create(this, R.raw.errorm);
				sounds.seekTo(0);
				sounds.start();
				messageBackGroundColorLayout.setVisibility(View.VISIBLE);
				messageBackGroundColorLayout.setBackgroundColor(Color
						.parseColor("#f41010"));
				messageToShow.setText(response);
				messageToShow.setTypeface(fontFace, Typeface.NORMAL);
				messageToShowIcon.setImageResource(R.drawable.close_outline);
				GlobalFlags.setIcon("close_outline");
				GlobalFlags.setMessageToShow(getString(R.string.duplicate_checkout) + mDateTime);
			} else if (status == 5) {
				statusCode = 5;
				sounds = MediaPlayer.create(this, R.raw.errorm);
				sounds.seekTo(0);
				sounds.start();
				messageBackGroundColorLayout.setVisibility(View.VISIBLE);
				messageBackGroundColorLayout.setBackgroundColor(Color
						.parseColor("#f41010"));
				messageToShow.setText(getString(R.string.invalid_ticket));
				messageToShow.setTypeface(fontFace, Typeface.NORMAL);
				messageToShowIcon.setImageResource(R.drawable.close_outline);
				GlobalFlags.setIcon("close_outline");
				GlobalFlags.setMessageToShow(getString(R.string.invalid_ticket));
			} else {
				String response = getString(R.string.response_error);
				sounds = MediaPlayer.create(this, R.raw.errorm);
				sounds.seekTo(0);
				sounds.start();
				messageBackGroundColorLayout.setVisibility(View.GONE);
				messageBackGroundColorLayout.setBackgroundColor(Color
						.parseColor("#f41010"));
				messageToShow.setText(response);
				messageToShow.setTypeface(fontFace, Typeface.NORMAL);
				messageToShowIcon.setImageResource(R.drawable.close_outline);
				GlobalFlags.setIcon("close_outline");
				GlobalFlags.setMessageToShow(getString(R.string.response_error) + " RE36");
				statusCode = 0;
			}
		} catch (Exception e) {
			Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "***********");
			e.printStackTrace();
			System.out.println("***********");
			messageBackGroundColorLayout.setVisibility(View.GONE);
			Toast.makeText(this,
					getString(R.string.communication_error) + " NE6",
					Toast.LENGTH_LONG).show();
		}
		ImageView barResultImage = (ImageView) findViewById(R.id.scan_status_mark);
		if (statusCode == 1 || statusCode == 2) {
			barResultImage.setImageResource(R.drawable.icon_check);
			Vibrator v = (Vibrator) this
					.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(500);
			removeResponseIcon(barResultImage);
		} else {
			barResultImage.setImageResource(R.drawable.icon_warning);
			Vibrator v = (Vibrator) this
					.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(500);
			removeResponseIcon(barResultImage);
		}
		barResultImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the status icon one second after it is posted, on the view's own message queue.
	 */
	private void removeResponseIcon(final ImageView scan_status_mark) {
		scan_status_mark.postDelayed(new Runnable() {
			@Override
			public void run() {
				scan_status_mark.setVisibility(View.GONE);
			}
		}, 1000);
	}


	/**
	 * Uploads the photo as a multipart POST with the scanned code in "bc" and the file in
	 * "picture". It returns true only when the file exists and the request completes;
	 * BasicResponseHandler throws for error statuses, which then count as failures.
	 */
	public class PictureUploadTask extends AsyncTask<String, Void, Boolean> {

		private String[] params;
		private String response;

		@Override
		protected Boolean doInBackground(String... theParams) {
			Boolean result = false;
			this.params = theParams;
			try {
				String uploadURL = theParams[0], barcode = theParams[1], fileToUpload = theParams[2];
				HttpClient client = new DefaultHttpClient();
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				HttpPost post = new HttpPost(uploadURL);
				MultipartEntity entity = new MultipartEntity();
				entity.addPart("bc", new StringBody(barcode));
				File fileObj = new File(fileToUpload);
				if (fileObj.exists()) {
					entity.addPart("picture", new FileBody(fileObj));
					post.setEntity(entity);
					response = client
							.execute(post, responseHandler);
					entity.consumeContent();
					result = true;
				}
			} catch (ClientProtocolException e) {
				System.out.println("***********"
						+ Utilities
						.getCurrentFormattedDate("yyyyMMddHHmmssS")
						+ "***********");
				e.printStackTrace();
				System.out.println("***********");

			} catch (IOException e) {
				System.out.println("***********"
						+ Utilities
						.getCurrentFormattedDate("yyyyMMddHHmmssS")
						+ "***********");
				e.printStackTrace();
				System.out.println("***********");

			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			picTask = null;
			if (m_ProgressDialog != null)
				m_ProgressDialog.dismiss();
			String res = "";
			if (success) {
				((RelativeLayout) findViewById(R.id.preview_container_large))
						.setVisibility(View.GONE);
				res = response;
				if (res == null || res.isEmpty())
					res = "invalid_response";
			} else {
				res = "upload_failed";
			}
			update("PictureUploadTask", res);
		}

		@Override
		protected void onCancelled() {
			picTask = null;
			if (m_ProgressDialog != null)
				m_ProgressDialog.dismiss();
			update("PictureUploadTask",
					"task_cancelled");
		}
	}

	/**
	 * Sends the check-in or check-out as a GET with a 10-second connect timeout and keeps the body
	 * as text. Any exception returns false, which update receives as process_failed.
	 */
	public class CheckInOrOutTask extends AsyncTask<String, Void, Boolean> {

		private String[] params;
		private String response;

		@Override
		protected Boolean doInBackground(String... theParams) {
			Boolean result = false;
			this.params = theParams;
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			DefaultHttpClient client = new DefaultHttpClient(httpParams);
			String postURL = theParams[0];
			try {
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				HttpGet get = new HttpGet(postURL);
				Log.d("TEST",theParams[0]);

				response = client.execute(get, responseHandler);
				result = true;
			} catch (ClientProtocolException e) {
				System.out.println("***********"
						+ Utilities
						.getCurrentFormattedDate("yyyyMMddHHmmssS")
						+ "***********");
				e.printStackTrace();
				System.out.println("***********");

			} catch (IOException e) {
				System.out.println("***********"
						+ Utilities
						.getCurrentFormattedDate("yyyyMMddHHmmssS")
						+ "***********");
				e.printStackTrace();
				System.out.println("***********");

			}
			catch (Exception e) {
				System.out.println(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			cioTask = null;
			if (m_ProgressDialog != null)
				m_ProgressDialog.dismiss();
			String res = "";
			if (success) {
				res = response;
				if (res == null || res.isEmpty())
					res = "invalid_response";
			} else {
				res = "process_failed";
			}
			update("CheckInOrOutTask", res);
		}

		@Override
		protected void onCancelled() {
			cioTask = null;
			if (m_ProgressDialog != null)
				m_ProgressDialog.dismiss();
			update("CheckInOrOutTask",
					"task_cancelled");
		}
	}

	/**
	 * Accepts reader data only when the manager's action is the new-data action, and only while
	 * isNew is true. isNew is set back to false at once, so each activity instance handles one
	 * broadcast scan until a restart sets it again.
	 */
	protected class BCRAppBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BCRManager.getDefault().BCRGetIntentAction()
					.equals("android.intent.action.bcr.newdata")) {
				if (isNew) {
					Log.d("BCRDemo", "received bcr data intent");
					byte[] barcodeData = intent.getByteArrayExtra("com.oem.barcode.data");
					isNew = false;
					// The bytes are decoded with the platform default charset before the code is
					// processed.
					processBarcode(new String(barcodeData));
				}

			}
		}
	}

	/**
	 * Builds the comma list from the saved ticket type JSON. Each unchecked type adds its id, plus
	 * a comma when it is not the last list entry. For example, A unchecked, B checked, C unchecked
	 * gives "A,C". An empty preference makes Gson return null, and the result is "".
	 */
	private String getUnSelectedTickeType() {
		String ticketsUnchecked = "";
		SharedPreferences selEventPref = getSharedPreferences(
				"vbo_ticket_selected_event_response",
				Context.MODE_PRIVATE);
		String selEventJSON = selEventPref.getString(
				"vbo_ticket_selected_event_response_key", "");

		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<VBOTicketsType>>() {
		}.getType();
		ArrayList<VBOTicketsType> selectedEventDetailsForTicketsTypeList = gson
				.fromJson(selEventJSON, listType);

		if (selectedEventDetailsForTicketsTypeList != null) {
			for (int i = 0; i < selectedEventDetailsForTicketsTypeList.size(); i++) {
				if (!selectedEventDetailsForTicketsTypeList.get(i).isChecked()) {
					VBOTicketsType data = selectedEventDetailsForTicketsTypeList
							.get(i);
					ticketsUnchecked += data.getTicketId();
				}

				if (!selectedEventDetailsForTicketsTypeList.get(i).isChecked()
						&& i < selectedEventDetailsForTicketsTypeList.size() - 1) {
					ticketsUnchecked = ticketsUnchecked + ",";
				}
			}
		}
		return ticketsUnchecked;
	}


	/**
	 * Runs on the loader thread. It reads the selected event and the offline flag, loads the event
	 * from both halves of the id, then hands over to returnRes or responseError on the UI thread.
	 * A failure anywhere gives the error_loading_information message.
	 */
	private void loadEventInfo() {
		try {
			GlobalDBAdapter gdb = new GlobalDBAdapter(this);
			gdb.open();
			selected_event_id = gdb
					.getKeyMetaValue("SELECTED_EVENT");
			String offLine = gdb
					.getKeyMetaValue("IS_OFFLINE_MODE");
			if (offLine != null
					&& offLine
					.equals("offline"))
				is_offline = true;
			gdb.close();
			if (selected_event_id != "") {
				EventsDBAdapter edb = new EventsDBAdapter(this);
				edb.open();
				String[] split = selected_event_id.split("_");
				eventObj = edb.getSelectedEventInfo(split[0], split[1]);
				edb.close();
				runOnUiThread(returnRes);
			} else {
				responseMessage = getString(R.string.please_select_event);
				runOnUiThread(responseError);
			}
		} catch (Exception e) {
			Log.e("BACKGROUND_PROC", e.getMessage());
			System.out.println("***********"
					+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")
					+ "***********");
			e.printStackTrace();
			System.out.println("***********");
			responseMessage = getString(R.string.error_loading_information);
			runOnUiThread(responseError);
		}

		System.out
				.println("***********"
						+ Utilities
						.getCurrentFormattedDate("yyyyMMddHHmmssS")
						+ "\t\tEvent information loaded");
	}

	/**
	 * Puts the event title and long date into the header, builds the app menu and always dismisses
	 * the loading dialog, even when filling the header fails.
	 */
	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			try {

				TextView titleTextView = (TextView) findViewById(R.id.titleText);
				titleTextView
						.setTypeface(TextFont
								.robotoRegularFont(getApplicationContext()));
				if (titleTextView != null) {
					titleTextView.setText(eventObj.get_title());
				}
				TextView dateLongTextView = (TextView) findViewById(R.id.dateLongText);
				dateLongTextView
						.setTypeface(TextFont
								.robotoLightFont(getApplicationContext()));
				if (dateLongTextView != null) {
					dateLongTextView.setText(Utilities.getFormattedDate(
							eventObj.get_eventdate(),
							"EEEE, MMMM dd, yyyy @ hh:mm aa",
							"EEEE, MMMM dd, yyyy @ hh:mm aa"));
				}
				setupAppMenu();
			} catch (Exception e) {
				System.out.println("***********"
						+ Utilities
						.getCurrentFormattedDate("yyyyMMddHHmmssS")
						+ "***********");
				e.printStackTrace();
				System.out.println("***********");
			} finally {
				m_ProgressDialog.dismiss();
			}
		}
	};

	/**
	 * Builds the menu even without an event, so navigation still works, then replaces the loading
	 * dialog with an alert carrying responseMessage.
	 */
	private Runnable responseError = new Runnable() {
		@Override
		public void run() {
			try {
				setupAppMenu();
				m_ProgressDialog.dismiss();
				Utilities.alert(ChainWayScannerActivity.this, "",
						responseMessage);
			} catch (Exception e) {
				System.out.println("***********"
						+ Utilities
						.getCurrentFormattedDate("yyyyMMddHHmmssS")
						+ "***********");
				e.printStackTrace();
				System.out.println("***********");
			}
		}
	};

	/**
	 * The handheld 2D reader: InitTask opens it off the UI thread, trigger keys and the scan
	 * button start it, and onDestroy stops and closes it.
	 */
	Barcode2D barcode2D = new Barcode2D();

	@Override
	public void onDrawerSlide(View view, float v) {

	}

	@Override
	public void onDrawerOpened(View view) {

	}

	@Override
	public void onDrawerClosed(View view) {

	}


	/**
	 * Opens the 2D reader in the background while a spinner that cannot be cancelled blocks the
	 * screen; after one extra second of waiting, onPostExecute removes the spinner.
	 */
	public class InitTask extends AsyncTask<String, Integer, Boolean> {

		ProgressDialog mypDialog;

		@Override
		protected Boolean doInBackground(String... params) {

			open();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			mypDialog.cancel();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mypDialog = new ProgressDialog(ChainWayScannerActivity.this);
			// 实例化
			mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// 设置进度条风格，风格为圆形，旋转的
			mypDialog.setMessage("init...");
			// 设置ProgressDialog 提示信息

			mypDialog.setCanceledOnTouchOutside(false);
			mypDialog.setCancelable(false);
			mypDialog.show();
			// 让ProgressDialog显示

		}

	}

	/**
	 * False by default; it is only set true in resetOnCreate when the OEM reader is enabled, which
	 * lets the receiver accept a scan.
	 */
	boolean isNew;

	/**
	 * Boxed Boolean; each check such as !opticonFlag unboxes it.
	 */
	private Boolean opticonFlag = false;

	/**
	 * One receiver instance per activity, so the object registered in onResume is the same one
	 * unregistered in onPause.
	 */
	private BCRAppBroadcastReceiver mBroadcastReceiver = new BCRAppBroadcastReceiver();

	// Set while mBroadcastReceiver is registered: when BCREnable() answers -1 it is not.
	private boolean bcrRegistered;

	/**
	 * Wires the on-screen scan button to start() and opens the reader through InitTask; it relies
	 * on the layout set in resetOnCreate.
	 */
	private void initChainWayScanner() {
		((Button) findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				start();
			}
		});
		new InitTask().execute();

	}



	/**
	 * Consumes the first key-up of the trigger keys so the system does not act on them; Enter is
	 * not included here.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == 280 || keyCode == 139
				|| keyCode == 291 || keyCode == 293 || keyCode == 294) {
			if (event.getRepeatCount() == 0) {
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	private void start() {
		barcode2D.startScan(this);
	}

	private void stop() {
		barcode2D.stopScan(this);
	}

	private void open() {
		barcode2D.open(this, this);
	}

	private void close() {
		barcode2D.stopScan(this);
		barcode2D.close(this);
	}

	/**
	 * Reader callback: codes from the 2D reader have no frame image, so null is passed as the
	 * bitmap.
	 */
	@Override
	public void getBarcode(String barcode) {
		processBarcode(barcode, null);
	}

	/**
	 * A new intent delivered to this running instance opens the drawer if it is closed and closes
	 * it if it is open.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		toggleMenuDrawer(null);
	}

	/**
	 * The low-light sensor runs only in "auto" light mode, started here and stopped in onStop; the
	 * group button is re-themed each time the screen becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ThemeCustomization.setButtonStdColor(group_btn);
		if (cameraLight
				.equalsIgnoreCase(getString(R.string.auto_text))) {
			lowLightSensor.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (cameraLight
				.equalsIgnoreCase(getString(R.string.auto_text))) {
			lowLightSensor.onStop();
		}
	}
}
