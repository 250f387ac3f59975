/*
 * Lets the user upload the device's exported settings to the server given by
 * hapiMain.getHAPIHostname(), under a chosen name. onCreate gates the screen on the build and
 * lock/installer checks, starts a background POST asking whether upload is allowed, and wires the
 * name field and upload button right away. The screen closes later only if that answer fails or
 * denies. For installers, onResume fetches a customer list into a spinner, preselects the
 * installed customer and asks for confirmation before another is kept. The upload button runs
 * UploadConfTask, which exports preferences to a temporary file, posts it with progress updates
 * and shows the outcome.
 */
package com.galnono.common.activities;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppParameters;
import com.galnono.common.AppResources;
import com.galnono.common.ConfigInfo;
import com.galnono.common.IHUtils;
import com.galnono.common.license.LicenseManager;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.ProgressMultipartEntity;
import com.galnono.common.common.serializable.ActionAllowedJson;
import com.galnono.common.common.serializable.CodeValidateJson;
import com.galnono.common.common.serializable.HAPICustomer;
import com.galnono.common.common.serializable.HAPICustomersList;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class UploadConfActivityHAPI extends KioskActivity {
	private static final String TAG = "IH_UploadConfActivityHAPI";

	private Button uploadButton;
	private EditText nameEdit;
	private TextView progressText;
	/**
	 * Supplies the server hostname used by all three requests in this class.
	 */
	private IHMain hapiMain;
	/**
	 * Installed customer id read when the customer list arrives; it is the baseline each spinner
	 * pick is compared against.
	 */
	private Integer selectedCustomerId = null;
	/**
	 * Customer the upload is bound to; null means no customer id is sent.
	 */
	private Integer chosenCustomerId = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mKioskAllowBack = true;
		setContentView(AppResources.LayoutRes.activity_uploadconf_hapi);
		
		IHApplication application = (IHApplication)getApplicationContext();
		hapiMain = application.getIHMain();

		setTitle(AppResources.StringRes.txt_confuploadtitle);

		// Only allow upload if evertygo build
		// and conf is not locked, or if installer flag is set
		if (IHUtils.isEvertygoBuild(this) && (
				!AppParameters.isConfigLocked(this) || LicenseManager.getInstance().hasInstallerFlag()
			)) {
			// The answer arrives asynchronously, so the views below are wired before it is known.
			new IHAsyncTask<Void, Void, ActionAllowedJson>() {
				@Override
				protected ActionAllowedJson doInBackground(Void... params) {
					return checkAllowed(params);
				}

				@Override
				protected void onPostExecute(final ActionAllowedJson result) {
					handleAllowed(result);
				}

				protected ActionAllowedJson checkAllowed(Void... params) {
					List<NameValuePair> urlParams = new ArrayList<>();
					urlParams.add(new BasicNameValuePair("devId", LicenseManager.getInstance().getDeviceId()));

					try {
						// Only the device id is posted; a null or empty body is logged and yields
						// null.
						String result = IHHttpClient.executeRawPostForResult("https://" + hapiMain.getHAPIHostname() + "/api/installer/isuploadallowed", urlParams);
						if (result != null && !result.equals("")) {
							IHUtils.logError(TAG, "Got this return : " + result);
							// A malformed reply throws and is caught below, also yielding null.
							ActionAllowedJson value = IHUtils.createJsonMapper().readValue(result, ActionAllowedJson.class);
							return value;
						} else {
							IHUtils.logError(TAG, "Error knowing if action allowed : bad response");
						}
					} catch (Exception e) {
						e.printStackTrace();
						IHUtils.logErrorWithThrowable(TAG, "Error knowing if action allowed", e);
					}

					return null;
				}

				protected void handleAllowed(ActionAllowedJson allowed) {
					// A network or parse failure (null) and an explicit success=false both count
					// as a failed authorisation check; success with allowed=false gets its own
					// toast, and success with allowed=true leaves the screen open.
					if (allowed == null || !allowed.success) {
						Toast.makeText(UploadConfActivityHAPI.this, AppResources.StringRes.toast_authcheck_ko, Toast.LENGTH_SHORT).show();
						UploadConfActivityHAPI.this.finish();
					} else {
						if (!allowed.allowed) {
							Toast.makeText(UploadConfActivityHAPI.this, AppResources.StringRes.toast_uploadconf_notallowed, Toast.LENGTH_SHORT).show();
							UploadConfActivityHAPI.this.finish();
						}
					}
				}
			}.execute();

			uploadButton = (Button) findViewById(AppResources.IdRes.uploadButton);
			uploadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uploadConf();
				}
			});

			// Prefill name field
			nameEdit = (EditText)findViewById(AppResources.IdRes.editConfName);
			ConfigInfo fileInfo = IHUtils.getInstalledConf(this);
			if (fileInfo != null) {
				// For example, an installed conf named "Kitchen" prefills "Kitchen - NEW".
				nameEdit.setText(fileInfo.getName() + " - NEW");
			}

			progressText = (TextView) findViewById(AppResources.IdRes.uploadProgressText);
		} else {
			Toast.makeText(this, "Conf upload not allowed", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		final View customerSelBlock = findViewById(AppResources.IdRes.customerSelBlock);

		// Show customer selection if installer flag is set
		if (LicenseManager.getInstance().hasInstallerFlag()) {
			customerSelBlock.setVisibility(View.VISIBLE);

			// Load customer list
			new IHAsyncTask<Void, Void, HAPICustomersList>() {
				@Override
				protected HAPICustomersList doInBackground(Void... params) {
					return loadCustomers(params);
				}

				@Override
				protected void onPostExecute(final HAPICustomersList result) {
					handleCustomers(result);
				}

				protected HAPICustomersList loadCustomers(Void... params) {
					// Query HAPI
					List<NameValuePair> urlParams = new ArrayList<>();
					urlParams.add(new BasicNameValuePair("devId", LicenseManager.getInstance().getDeviceId()));

					try {
						String result = IHHttpClient.executeRawPostForResult("https://" + hapiMain.getHAPIHostname() + "/api/installer/getcustomers", urlParams);
						if (result != null && !result.equals("")) {
							IHUtils.logDebug(TAG, "Got this list : " + result);
							HAPICustomersList value = IHUtils.createJsonMapper().readValue(result, HAPICustomersList.class);

							// Return hapi results
							return value;
						} else {
							IHUtils.logError(TAG, "Error getting customers list : bas response");
						}
					} catch (Exception e) {
						e.printStackTrace();
						IHUtils.logErrorWithThrowable(TAG, "Error getting customers list", e);
					}

					return null;
				}

				protected void handleCustomers(HAPICustomersList list) {
					// Handle error
					if (list != null && list.payload != null) {

						// Populate spinner
						final Spinner spinner = (Spinner) findViewById(AppResources.IdRes.spinnerCustomer);
						// ArrayAdapter renders each HAPICustomer with its toString().
						ArrayAdapter<HAPICustomer> adapter = new ArrayAdapter<>(UploadConfActivityHAPI.this, android.R.layout.simple_dropdown_item_1line, list.payload);
						spinner.setAdapter(adapter);

						// Preselect currently selected one if possible
						// and save it as selected one
						selectedCustomerId = IHUtils.getInstalledCustomerId(UploadConfActivityHAPI.this);
						// A negative id means no installed customer, so the spinner keeps its
						// default first entry.
						if (selectedCustomerId >= 0) {
							for (HAPICustomer customer : list.payload) {
								if (customer.id != null && selectedCustomerId.equals(customer.id)) {
									// The customer comes from the same list, so getPosition finds
									// it.
									spinner.setSelection(adapter.getPosition(customer));
									break;
								}
							}
						}

						// Bind validation
						final int selectedPosition = spinner.getSelectedItemPosition();
						// One-element array so the anonymous listener can change it; true marks
						// the next callback as the initial or restored selection rather than a
						// user choice.
						final boolean[] ignoreUnmatched = { true };
						spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
								HAPICustomer selected = (HAPICustomer) arg0.getSelectedItem();
								boolean ignore = ignoreUnmatched[0];
								ignoreUnmatched[0] = false;
								// Example: installed id 7 is absent and position 0 holds id 3, so
								// the first callback leaves chosenCustomerId null and shows no
								// dialog. If id 7 sits at position 2, the first callback falls
								// through and sets chosenCustomerId to 7 with no dialog.
								if (selected != null && ignore && arg2 == selectedPosition
										&& !selectedCustomerId.equals(selected.id)) {
									// Initial or restored entry is not the installed customer
									chosenCustomerId = null;
									return;
								}
								if (selected != null) {
									// Set before the dialog opens, so the new customer is already
									// chosen unless the user answers no.
									chosenCustomerId = selected.id;

									if (!selectedCustomerId.equals(selected.id)) {
										// Alert the user, because the selected
										// customer is different than the one he wants' to use
										DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Only "no" reverts; "yes" keeps the new customer.
												// Reverting fires onItemSelected again, which sets
												// chosenCustomerId to the restored entry, or to null
												// when that entry is not the installed customer.
												if (which == DialogInterface.BUTTON_NEGATIVE) {
													// Set back to previously selected customer
													ignoreUnmatched[0] = true;
													spinner.setSelection(selectedPosition);
												}

												dialog.dismiss();
											}
										};

										AlertDialog.Builder builder = new AlertDialog.Builder(UploadConfActivityHAPI.this);
										builder.setMessage(AppResources.StringRes.txt_upload_customer_change_msg)
												.setTitle(AppResources.StringRes.txt_upload_customer_change_title)
												.setIcon(AppResources.DrawableRes.ic_error_outline_black_48dp)
												.setPositiveButton(android.R.string.yes, dialogClickListener)
												.setNegativeButton(android.R.string.no, dialogClickListener)
												.show();
									}
								}
							}

							public void onNothingSelected(AdapterView<?> arg0) {
								// With no selection, the upload carries no customer id.
								chosenCustomerId = null;
							}
						});
					}
				}
			}.execute();
		} else {
			customerSelBlock.setVisibility(View.GONE);
		}
	}

	private void uploadConf() {
		// Only an exactly empty name is rejected; a name of spaces passes.
		if (nameEdit.getText().toString().equals("")) {
			// User must define a name for configuration
			Toast.makeText(this, "Please set a name", Toast.LENGTH_SHORT).show();
		} else {
			UploadConfTask confTask = new UploadConfTask();
			// A customer id is sent only with the installer flag and a non-null, non-negative
			// pick; otherwise the second parameter is null and the custId part is omitted.
			if (LicenseManager.getInstance().hasInstallerFlag()
					&& chosenCustomerId != null
					&& chosenCustomerId >= 0) {
				// using logged in installer for upload, bind to selected customer
				confTask.execute(nameEdit.getText().toString(), String.valueOf(chosenCustomerId));
			} else {
				// using normal user
				confTask.execute(nameEdit.getText().toString(), null);
			}
		}
	}

	/**
	 * Takes {name, custId or null}, publishes whole percentages and returns whether the server
	 * reported success.
	 */
	private class UploadConfTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Set only when an exception occurs, so a server reply with success=false shows the
		 * failure text followed by " : " and nothing else.
		 */
		String errorMessage = "";
		ProgressBar progressBar;
		long totalBytes;

		@Override
		protected void onPreExecute() {
			// Inputs stay disabled until showResult re-enables them, which prevents a second
			// upload while one is running.
			uploadButton.setEnabled(false);
			nameEdit.setEnabled(false);
			progressText.setText(AppResources.StringRes.txt_upload_exporting);
			progressBar = (ProgressBar) findViewById(AppResources.IdRes.uploadProgress);
			progressBar.setProgress(0);
			progressBar.setMax(100);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return doUpload(params);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			showResult(result);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress);
		}

		protected Boolean doUpload(String... params) {
			Boolean result = false;
			// Fixed name in the app's files directory, so each upload reuses the same temporary
			// file.
			File jsonFile = new File(getFilesDir(), "ihpro_export.json.temp");
			String name = params[0];
			String custId = params[1];

			// Dump settings to json file
			if (!IHUtils.exportPrefsToFile(UploadConfActivityHAPI.this, jsonFile)) {
				// If the export fails, nothing is sent.
				result = false;
			} else {
				// Upload it
				IHHttpClient httpClient = new IHHttpClient(120000);

				try {
					ProgressMultipartEntity reqEntity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
						@Override
						public void onProgress(long num) {
							// The float cast avoids integer division: 50000 of 200000 bytes gives
							// 0.25 * 100 = 25, whereas long division would give 0.
							int progressPercent = (int)(((float)num/totalBytes)*100);
							publishProgress(progressPercent);
						}
					});

                    Charset utf8 = Charset.forName(HTTP.UTF_8);
                    reqEntity.addPart("config", new FileBody(jsonFile));
                    reqEntity.addPart("name", new StringBody(name, utf8));
					if (custId != null)
                    	reqEntity.addPart("custId", new StringBody(custId, utf8));
                    reqEntity.addPart("devId", new StringBody(LicenseManager.getInstance().getDeviceId(), utf8));
					// Read after every part is added, and before the post, because the progress
					// listener divides by it while the body is sent.
					totalBytes = reqEntity.getContentLength();
					String ret = httpClient.executePostForResponse("https://" + hapiMain.getHAPIHostname() + "/api/device/uploadconf", reqEntity);
					IHUtils.logDebug(TAG, "Upload result = " + ret);

					// Automap json from answer
					CodeValidateJson retJson = IHUtils.createJsonMapper().readValue(ret, CodeValidateJson.class);

					// Remember to delete json file
					if (!jsonFile.delete()) {
						IHUtils.logWarning(TAG, "Could not delete json file " + jsonFile.getName());
					}

					if (retJson != null && retJson.success) {
						result = true;
					} else {
						result = false;
					}
				} catch (Exception e) {
					IHUtils.logErrorWithThrowable(TAG, "Could not upload conf", e);
					errorMessage = e.getMessage();

					// Remember to delete json file
					if (!jsonFile.delete()) {
						IHUtils.logWarning(TAG, "Could not delete json file " + jsonFile.getName());
					}

					result = false;
				}
			}

			return result;
		}

		protected void updateProgress(Integer... progress) {
			int progressPercent = progress[0];
			// A 0 update keeps the "exporting" text until the first positive percentage arrives.
			if (progressPercent > 0) {
				String stringProgress = getString(AppResources.StringRes.txt_upload_uploading, String.valueOf(progressPercent));
				progressText.setText(stringProgress);
			}
			progressBar.setProgress((int)progress[0]);
		}

		protected void showResult(Boolean result) {
			uploadButton.setEnabled(true);
			nameEdit.setEnabled(true);

			if (result) {
				progressText.setText(AppResources.StringRes.txt_upload_upload_ok);
			} else {
				// Appends errorMessage, which is empty unless an exception was caught.
				progressText.setText(getString(AppResources.StringRes.txt_upload_upload_ko) + " : " + errorMessage);
			}
		}
	}

}
