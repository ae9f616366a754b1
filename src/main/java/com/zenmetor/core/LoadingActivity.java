package com.zenmetor.core;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.zenmetor.bbridge.CheckEncoderStatus;
import com.zenmetor.bbridge.CheckGeolocationRules;
import com.zenmetor.bbridge.GetListenerIP;
import com.zenmetor.bbridge.GetUpdatedJSON;
import com.zenmetor.instreamatic.CustomPreroll;
import com.zenmetor.utils.CustomDialog;
import com.zenmetor.utils.Messages;
import com.zenmetor.utils.Network;
import com.zenmetor.utils.Output;
import com.zenmetor.utils.PermissionManager;
import com.zenmetor.utils.SettingsFileHandler;

import org.json.JSONObject;

// This is the app launcher activity / first activity
// This class checks if the app can run or must terminate (e.g. network connections are not available)
// This is where we check user geolocation and display the warning if allowed

public class LoadingActivity
	extends AppCompatActivity
    implements GetUpdatedJSON.GetUpdatedJSONInterface<JSONObject>, GetListenerIP.GetListenerIPInterface<String>,
	CheckEncoderStatus.CheckEncoderStatusInterface<String>, CheckGeolocationRules.CheckGeolocationRulesInterface<JSONObject>,
	CustomDialog.NoticeDialogListener
{
	/**
	 * Launcher activity that runs the start-up chain in order: permissions, network, settings
	 * download, app status, geolocation rules, optional encoder status, then gateways or the main
	 * screen. Each failing step ends in NotAvailableActivity instead of continuing.
	 */
	private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 2;
	private static final int PERMISSIONS_REQUEST_LOCATION = 1;
	/**
	 * One request code covers every permission request; onRequestPermissionsResult does not look
	 * at it.
	 */
	private static final int PERMISSIONS_ALL = 100;
	private static final String TAG = "SURFER: " + LoadingActivity.class.getSimpleName();

	TextView progress_bar_text;
	View progress_bar;

	String[] PERMISSIONS_BASE = {
		Manifest.permission.ACCESS_FINE_LOCATION
	};

	/**
	 * Preroll action 2 also needs microphone access, so this set is used only for that mode.
	 */
	String[] PERMISSIONS_INSTREAMATIC = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.RECORD_AUDIO
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		progress_bar = findViewById(R.id.progress_bar);
		progress_bar_text = findViewById(R.id.progress_bar_text);

		AnimateProgressBarShow();

		// Check custom_preroll status. If it is enabled,
		// check if RECORD_PERMISSION is granted

		if (CustomPreroll.GetCustomPrerollAction(this) == 2) {
			Output.OutputToConsole(TAG,"using PERMISSIONS_INSTREAMATIC",0, null);
			CheckPermissions(PERMISSIONS_INSTREAMATIC);
		}
		else {
			Output.OutputToConsole(TAG,"using PERMISSIONS_BASE",0, null);
			CheckPermissions(PERMISSIONS_BASE);
		}
	}

	private void CheckPermissions(String[] perms) {
		Output.OutputToConsole(TAG,"Checking permissions...",0, null);
		progress_bar_text.setText("Checking permissions...");

		if (!PermissionManager.hasPermissions(this, perms)) {
			Output.OutputToConsole(TAG,"We need some permissions",0, null);

			// The rationale check is made for RECORD_AUDIO even when only the base set is
			// requested. A past microphone denial therefore shows the dialog, and its positive
			// button always asks for the full set.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.RECORD_AUDIO)) {
				// example: if user denied the permissions in the past
				ShowCustomDialog();
			}

			else {
				ActivityCompat.requestPermissions(this,perms, PERMISSIONS_ALL);
			}
		}

		else {
			// When everything is already granted, the chain goes straight on without a request.
			CheckNetworks();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {

		// loop through each permission in the permission string array
		// this processes permission grant/deny for ALL permissions, each with its own result
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
				if (grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted
					Output.OutputToConsole(TAG,"Permission GRANTED for ACCESS_FINE_LOCATION",0, null);
				}

				else if (grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_DENIED) {
					// Permission denied
					Output.OutputToConsole(TAG,"Permission DENIED for ACCESS_FINE_LOCATION",0, null);
				}
			}

			else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
				// CustomPreroll is told about the request whatever the result was.
				CustomPreroll.RecordPermissionRequest(this);

				if (grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted
					Output.OutputToConsole(TAG,"Permission GRANTED for RECORD_AUDIO",0, null);
				}

				else if (grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_DENIED) {
					// Permission denied
					Output.OutputToConsole(TAG,"Permission DENIED for RECORD_AUDIO",0, null);
				}
			}
		}

		// check network(s) after handling permissions - even if we deny one/more permission(s)
		CheckNetworks();
	}

	private void CheckNetworks() {
		//region body
		Output.OutputToConsole(TAG,"Checking network(s)...",0, null);
		progress_bar_text.setText("Checking network(s)...");

		// check for network connections
		// if there are no network connections - display NotAvailableActivity with a retry button

		if (Network.isNetworkAvailable(this)) {
			Output.OutputToConsole(TAG,"Network(s) OK",0, null);
			progress_bar_text.setText("Network(s) OK");

			// log the listener's IP address as the BBridge sees it
			new GetListenerIP(this).execute();

			// start GetUpdatedJSON AsyncTask
			// sync events onPreExecute, onPostExecute, etc. are inside the GetUpdatedJSON AsyncTask class
			// the string array contains service name and access key - these are retrieved from the resources automatically
			// (e.g. values from res/values/strings.xml)
			GetUpdatedJSON mGetUpdatedJSON = new GetUpdatedJSON(this);
			// The task reports back through processGetUpdatedJSONFinish, which continues the
			// chain.
			mGetUpdatedJSON.execute(getString(R.string.app_id),getString(R.string.app_id_accesskey));
		}

		else {
			Output.OutputToConsole(TAG,"No network(s) available - transferring to NotAvailableActivity",1, null);

			// get rid of progressbar
			AnimateProgressBarHide();

			// start/launch notavailable activity
			Intent intent = new Intent(getBaseContext(), NotAvailableActivity.class);
			// Heading and icon are sent as resource IDs turned into strings, while the text is
			// sent already resolved. Receivers must parse the first two back to ints.
			intent.putExtra("EXTRA_NOT_AVAILABLE_HEADING",Integer.toString(R.string.err_heading_network_error));
			intent.putExtra("EXTRA_NOT_AVAILABLE_TEXT",getString(R.string.err_msg_no_network_connections));
			intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_ICON_ID",Integer.toString(R.drawable.ic_err_network_check));
			// Retry is offered only for a missing network; the download and status errors below
			// never show it.
			intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_RETRY_BUTTON","true");  // retry button
			intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_REPORT_BUTTON","false"); // report issue

			startActivity(intent);
		}
		//endregion
	}

	@Override
	public void processGetUpdatedJSONFinish(JSONObject result) {
		//region started from LoadingActivity - after get updated settings json

		if ((result == null) || (TextUtils.isEmpty(result.toString()))) {
			//Result is null

			AnimateProgressBarHide();

			// ERROR MESSAGE
			Output.OutputToConsole(TAG,"processGetUpdatedJSONFinish: result is NULL or EMPTY!",1, null);

			// finally, let's start NotAvailableActivity
			Intent intent = new Intent(getBaseContext(), NotAvailableActivity.class);
			intent.putExtra("EXTRA_NOT_AVAILABLE_HEADING",Integer.toString(R.string.err_heading_download_error));
			intent.putExtra("EXTRA_NOT_AVAILABLE_TEXT",getString(R.string.err_msg_settings_file_could_not_be_downloaded_text));
			intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_ICON_ID",Integer.toString(R.drawable.ic_err_missing_file));
			intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_RETRY_BUTTON","false");  // retry button - DO NOT SHOW
			intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_REPORT_BUTTON","true");  // report button - SHOW
			startActivity(intent);
		}

		else {

			// A server-side error object must carry both "err" and "errcode". If "errcode" is
			// missing, getString throws, and the catch shows an alert instead of
			// NotAvailableActivity.
			if (result.has("err")) {
				// there is an error in getting updated settings json
				try {
					// hide progress bar
					AnimateProgressBarHide();

					// ERROR MESSAGE
					Output.OutputToConsole(TAG,"processGetUpdatedJSONFinish ERROR 1: " + result.getString("err"),2, null);

					// finally, let's start NotAvailableActivity
					Intent intent = new Intent(getBaseContext(), NotAvailableActivity.class);
					intent.putExtra("EXTRA_NOT_AVAILABLE_HEADING",Integer.toString(R.string.err_heading_download_error));
					intent.putExtra("EXTRA_NOT_AVAILABLE_TEXT",result.getString("err"));
					intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_CODE",result.getString("errcode"));
					intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_ICON_ID",Integer.toString(R.drawable.ic_err_default));
					intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_RETRY_BUTTON","false");  // retry button
					intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_REPORT_BUTTON","true");  // report button
					startActivity(intent);
				} catch (Exception e) {
					// ERROR
					Output.OutputToConsole(TAG,"processGetUpdatedJSONFinish ERROR 2: ",2,e);
					Messages.ShowAlert(LoadingActivity.this,e.toString(),"LAE01");
				}
			}

			else {
				// save json to settings file
				try {
					// The settings are saved before CheckAppStatus because every later step reads
					// its keys from the saved file.
					SettingsFileHandler.SaveSettingsFileToInternalStorage(result,LoadingActivity.this);

					// Check application status

					CheckAppStatus();
				} catch (Exception e) {
					// ERROR
					Output.OutputToConsole(TAG,"processGetUpdatedJSONFinish ERROR 3: ",2,e);
					Messages.ShowAlert(LoadingActivity.this,e.toString(),"LAE02");
				}
			}
		}
		//endregion
	}

	protected void CheckAppStatus() {
		// Get application activation status

		Output.OutputToConsole(TAG,"Checking app status...",0, null);

		// Only the exact string "false" disables the app; a missing key or any other value lets
		// start-up continue.
		if ("false".equals(SettingsFileHandler.GetSettingsKey(this, "AppEnabled"))) {
			// AppEnabled is false, show 'unable to play stream' message

			Output.OutputToConsole(TAG,"App DISABLED - transferring to NotAvailableActivity",1, null);

			// transfer to NotAvailableActivity
			AnimateProgressBarHide();

			Intent intent = new Intent(getBaseContext(), NotAvailableActivity.class);
			intent.putExtra("EXTRA_NOT_AVAILABLE_HEADING",Integer.toString(R.string.err_heading_app_disabled));
			intent.putExtra("EXTRA_NOT_AVAILABLE_TEXT",getString(R.string.err_msg_app_disabled));
			intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_CODE","APPNA");
			intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_ICON_ID",Integer.toString(R.drawable.ic_err_denied));
			intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_RETRY_BUTTON","false");	// retry button
			intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_REPORT_BUTTON","false");	// report button
			startActivity(intent);
		}

		else {
			Output.OutputToConsole(TAG,"Checking geolocation rules...",0, null);

			// application is enabled in settings.json - check geolocation rules
			CheckGeolocationRules mCheckGeolocationRules = new CheckGeolocationRules(this);  // current app context required


			// the string array contains service name and access key - these are retrieved from the resources automatically
			// (e.g. values from res/values/strings.xml)
			mCheckGeolocationRules.execute(getString(R.string.call), getString(R.string.call_accesskey));
		}
	}

	@Override
	public void processCheckGeolocationRulesFinish(JSONObject result) {
		//region started from LoadingActivity - after CheckGeolocationRules

		if ((result == null) || (TextUtils.isEmpty(result.toString()))) {
			// no result from CheckGeolocationRules - app is allowed to continue with no errors / no warnings
			Output.OutputToConsole(TAG,"processCheckGeolocationRulesFinish: result is NULL or EMPTY!",1, null);
		}

		else {
			// result is not null - we have geolocation rules parsed data in JSON format:
			// {
			//		AccessAllowed: true | false,
			//		<Message>
			// }

			try {
				// Access is blocked only when "AccessAllowed" is present and does not parse as
				// true. A missing key passes, and so does an exception, since the catch falls
				// through to the next step.
				if (result.has("AccessAllowed") && !Boolean.parseBoolean(result.getString("AccessAllowed"))) {
					// access is not allowed - STOP APPLICATION and display error message

					Output.OutputToConsole(TAG,"Access not allowed - transferring to NotAvailableActivity",1, null);
					AnimateProgressBarHide();

					Intent intent = new Intent(getBaseContext(), NotAvailableActivity.class);
					intent.putExtra("EXTRA_NOT_AVAILABLE_HEADING",Integer.toString(R.string.err_heading_stream_disabled));
					intent.putExtra("EXTRA_NOT_AVAILABLE_TEXT",result.getString("Message"));
					intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_CODE","");
					intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_ICON_ID",Integer.toString(R.drawable.ic_err_denied));
					intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_RETRY_BUTTON","false");	// retry button
					intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_REPORT_BUTTON","false");	// report button
					startActivity(intent);

					// The return keeps the blocked path from going on to the encoder check.
					return;
				}
			} catch (Exception e) {
				// ERROR
				Output.OutputToConsole(TAG,"processCheckGeolocationRulesFinish ERROR: ",2,e);
			}


		}

		// continue:
		//	- after checking stream (encoder) status OR
		//	- after checking for gateways

		if ("true".equals(SettingsFileHandler.GetSettingsKey(this, "CheckEncoderStatus"))) {
			Output.OutputToConsole(TAG,"Checking Stream Status...",0, null);
			progress_bar_text.setText("Checking Stream Status...");
			CheckEncoderStatus mCheckEncoderStatus = new CheckEncoderStatus(this);  // current app context required


			// the string array contains service name and access key - these are retrieved from the resources automatically
			// (e.g. values from res/values/strings.xml)
			mCheckEncoderStatus.execute(getString(R.string.call), getString(R.string.call_accesskey));
		}

		else {
			AnimateProgressBarHide();
			CheckForGateways();
		}
		//endregion
	}

	@Override
	public void processCheckEncoderStatusFinish(String result) {
		// result will be one of the following:
		// 'Error', 'Offline', 'InternalError', 'Idle', 'Warn', 'Running'
		//
		// THIS IS VERY STRICT - if encoder not running - app will not launch
		//
		// can be improved to allow user to select radio station, repair/report issue and shut down the app
		// among other things

		Output.OutputToConsole(TAG,"Encoder status returned: " + result,0, null);

		// empty status means the encoder is running
		String EncoderStatus = "";

		Intent intent = new Intent(getBaseContext(), NotAvailableActivity.class);

		switch (result) {
			case "Error":
				EncoderStatus = "ERR";
				break;
			case "Offline":
				EncoderStatus = "OL";
				break;
			case "InternalError":
				EncoderStatus = "INTERR";
				break;
			case "Idle":
				EncoderStatus = "IDL";
				break;
			case "Warn":
				EncoderStatus = "WRN";
				break;
			case "Running":
				EncoderStatus = "";
				break;
			default:
				// should not happen
				// if it does, nothing further is done
				EncoderStatus = "-1";
				break;

		}

		// Only "Running" continues; Idle gets its own message, and all other known states share
		// err_msg_encoder_other.
		switch (EncoderStatus) {
			case "":
				// Running OK
				AnimateProgressBarHide();

				// CHECK FOR GATEWAYS
				CheckForGateways();

				break;

			case "IDL":
				// Idle
				AnimateProgressBarHide();

				intent.putExtra("EXTRA_NOT_AVAILABLE_HEADING",Integer.toString(R.string.err_heading_stream_not_available));
				intent.putExtra("EXTRA_NOT_AVAILABLE_TEXT",getString(R.string.err_msg_encoder_idle));
				intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_CODE",EncoderStatus);
				intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_ICON_ID",Integer.toString(R.drawable.ic_err_cloud_question));
				intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_RETRY_BUTTON","false");	// retry button
				intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_REPORT_BUTTON","false");	// report button

				startActivity(intent);
				break;

			case "WRN":
				// Warn
				AnimateProgressBarHide();

				intent.putExtra("EXTRA_NOT_AVAILABLE_HEADING",Integer.toString(R.string.err_heading_stream_not_available));
				intent.putExtra("EXTRA_NOT_AVAILABLE_TEXT",getString(R.string.err_msg_encoder_other));
				intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_CODE",EncoderStatus);
				intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_ICON_ID",Integer.toString(R.drawable.ic_err_cloud_question));
				intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_RETRY_BUTTON","false");	// retry button
				intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_REPORT_BUTTON","false");	// report button

				startActivity(intent);
				break;

			case "INTERR":
				// Internal Error
				AnimateProgressBarHide();

				intent.putExtra("EXTRA_NOT_AVAILABLE_HEADING",Integer.toString(R.string.err_heading_stream_not_available));
				intent.putExtra("EXTRA_NOT_AVAILABLE_TEXT",getString(R.string.err_msg_encoder_other));
				intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_CODE",EncoderStatus);
				intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_ICON_ID",Integer.toString(R.drawable.ic_err_cloud_question));
				intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_RETRY_BUTTON","false");	// retry button
				intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_REPORT_BUTTON","false");	// report button

				startActivity(intent);
				break;

			case "OL":
				// Offline
				AnimateProgressBarHide();

				intent.putExtra("EXTRA_NOT_AVAILABLE_HEADING",Integer.toString(R.string.err_heading_stream_not_available));
				intent.putExtra("EXTRA_NOT_AVAILABLE_TEXT",getString(R.string.err_msg_encoder_other));
				intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_CODE",EncoderStatus);
				intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_ICON_ID",Integer.toString(R.drawable.ic_err_cloud_question));
				intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_RETRY_BUTTON","false");	// retry button
				intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_REPORT_BUTTON","false");	// report button

				startActivity(intent);
				break;

			case "ERR":
				// Error
				AnimateProgressBarHide();

				intent.putExtra("EXTRA_NOT_AVAILABLE_HEADING",Integer.toString(R.string.err_heading_stream_not_available));
				intent.putExtra("EXTRA_NOT_AVAILABLE_TEXT",getString(R.string.err_msg_encoder_other));
				intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_CODE",EncoderStatus);
				intent.putExtra("EXTRA_NOT_AVAILABLE_ERROR_ICON_ID",Integer.toString(R.drawable.ic_err_cloud_question));
				intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_RETRY_BUTTON","false");	// retry button
				intent.putExtra("EXTRA_NOT_AVAILABLE_SHOW_REPORT_BUTTON","false");	// report button

				startActivity(intent);
				break;
		}
	}

	@Override
	public void processGetListenerIPFinish(String result) {
		//region GetListenerIP result
		Output.OutputToConsole(TAG,"ListenerIP: " + result,0, null);
		//endregion
	}

	private void CheckForGateways() {
		Boolean isEnabled = true;

		try {
			// A missing or unparsable value reads as false, so the main screen opens. The true
			// default only survives if GetSettingsKey throws.
			isEnabled = Boolean.parseBoolean(SettingsFileHandler.GetSettingsKey(this,"GatewayLookupEnabled"));
		} catch (Exception e) {
			Output.OutputToConsole(TAG,"CheckForGateways ERROR: " + e.getMessage(),2,e);
		}

		if (isEnabled) {
			// check for available gateways
			Output.OutputToConsole(TAG,"CheckForGateways - starting GatewayActivity",0, null);
			Intent intent = new Intent(getBaseContext(), GatewayActivity.class);
			startActivity(intent);
		}

		else {
			Output.OutputToConsole(TAG,"CheckForGateways - starting MainActivity",0, null);
			Intent intent = new Intent(getBaseContext(), MainActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * The text starts 500 ms after the bar but runs twice as long (2000 ms against 1000 ms) and
	 * rises 64 px.
	 */
	protected void AnimateProgressBarShow() {
		View progress_bar = findViewById(R.id.progress_bar);
		progress_bar.setAlpha(0);
		progress_bar.animate()
			.setDuration(1000)
			.setStartDelay(500)
			.translationY(0)
			.alpha(1)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
				}
			});

		View progress_bar_text = findViewById(R.id.progress_bar_text);
		progress_bar_text.setAlpha(0);
		progress_bar_text.animate()
			.setDuration(2000)
			.setStartDelay(500)
			.translationY(-64)
			.alpha(1)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
				}
			});
	}

	protected void AnimateProgressBarHide() {
		// The hide animation uses the views captured in onCreate, so it must not run before
		// onCreate.
		progress_bar.animate()
			.setDuration(1000)
			.setStartDelay(500)
			.translationY(0)
			.alpha(0)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
				}
			});

		progress_bar_text.animate()
			.setDuration(2000)
			.setStartDelay(500)
			.translationY(64)
			.alpha(0)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
				}
			});
	}

	private void ShowCustomDialog() {
		DialogFragment newFragment = new CustomDialog();
		newFragment.show(getSupportFragmentManager(),"CustomDialogFragment");
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// allow custom dialog
		// PROMPT USER FOR PERMISSIONS

		Output.OutputToConsole(TAG,"User allowed custom dialog",0,null);

		Output.OutputToConsole(TAG,"Requesting RECORD_AUDIO permission",0,null);
		// The full set is requested whatever set was first chosen.
		ActivityCompat.requestPermissions(this, PERMISSIONS_INSTREAMATIC, PERMISSIONS_ALL);
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// continue without requesting permissions
		Output.OutputToConsole(TAG,"User denied custom dialog - DO NOTHING",0,null);

		// A declined dialog skips the request, but start-up still continues.
		CheckNetworks();
	}
}
