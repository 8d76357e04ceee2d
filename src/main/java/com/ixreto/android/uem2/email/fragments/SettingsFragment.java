/*
 * Presents the settings screen as a ViewFlipper whose main page links to two on-hold sub pages,
 * and binds each switch and option row to the shared AccountSettings object stored under the "ALL"
 * key. onCreateView builds the view, reads stored values into the widgets and attaches listeners.
 * Each listener writes the changed value into that shared object and submits a SettingsSaveTask
 * through TaskManager to persist it. Choosing an attachment saving folder first requests the
 * storage permission (code 16), then starts a FileDialog activity with code 1009, and
 * onActivityResult stores the picked folder; onRequestPermissionsResult and onResume clear the
 * auto-save options when the permission is missing. Enabling fingerprint opens an authentication
 * dialog, and the switch only stays on after onFingerprintSuccess.
 */
package com.ixreto.android.uem2.email.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.legacy.app.FragmentCompat;

import com.ixreto.AppConstants;
import com.ixreto.R;
import com.ixreto.android.uem2.application.ui.TypefaceCache;
import com.ixreto.android.uem2.application.utils.FileDialog;
import com.ixreto.core.common.util.DeviceInfo;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.msa.gui.views.BaseActivity;
import com.ixreto.msa.v3.application.gui.view.security.FingerprintAuthCallback;
import com.ixreto.msa.v3.application.gui.view.security.FingerprintAuthenticationDialogFragment;
import com.ixreto.msa.v3.application.presentation.views.activities.SettingsActivity;
import com.ixreto.account.async.TaskManager;
import com.ixreto.account.task.SettingsSaveTask;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.device.DevicePlatform;
import com.ixreto.keyboard.PermissionHelper;
import com.ixreto.android.uem2.session.AuthRegistry;

import java.io.File;

/**
 * Settings landing page which lists options to customers. Extends from the platform fragment.
 *
 */
public class SettingsFragment extends Fragment implements FingerprintAuthCallback.FingerprintListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Tag for logging
	 */
	private final String logTag = LogManager.stripPackage(SettingsFragment.class.getName());

	/**
	 * Logger instance
	 */
	private Logger logger = LogManager.getLogger();

	/**
	 * View flipper to hold main settings page and setting sub pages
	 */
	private ViewFlipper settingsFlipper;

	/**
	 * App user settings
	 */
	private AccountSettings prefs;

	/**
	 * If the current screen is a sub page of main settings page, this is true
	 */
	private boolean inSubPage;

	/**
	 * Authentication dialog for turning on fingerprint login; onCheckedChanged either reuses one
	 * already attached under "tag_fingerprint_fragment" or creates and shows a new one, and both
	 * fingerprint callbacks dismiss it.
	 */
	private FingerprintAuthenticationDialogFragment fingerprintDialog;

	/**
	 * Assigned only in onCreateView when the device reports fingerprint support and the platform
	 * is not EGood; it is the only view that gets this fragment as its checked-change listener.
	 */
	private CompoundButton fingerprintSwitch;

	/**
	 * Permission needed to pick a location for saving attachments
	 */
	private String storagePermission = Manifest.permission.READ_EXTERNAL_STORAGE;

	/* Request code checked in the onRequestPermissionsResult callback. */
	private int storageRequestCode = 16;

	/* Preferences file and key remembering whether the storage permission was denied permanently. */
	private String permissionPrefsName = "IXRETO_PERMISSION";
	private String permissionDeniedForeverKey = "preference_access_external_permission_denied_forever";

	@Override
	public void onFingerprintSuccess() {
		fingerprintDialog.dismiss();
		// The listener is detached around setChecked(true) so onCheckedChanged does not treat the
		// change as a new request and open the dialog again.
		fingerprintSwitch.setOnCheckedChangeListener(null);
		fingerprintSwitch.setChecked(true);
		fingerprintSwitch.setOnCheckedChangeListener(this);
		// Stored as the string "1", the same value onCreateView compares against when restoring
		// the switch.
		prefs.putString("use_fingerprint", "1");
		SettingsSaveTask task = new SettingsSaveTask(getActivity().getApplicationContext(), prefs, null);
		TaskManager.getInstance().submitTask(task, null);
	}

	@Override
	public void onFingerprintReset() {
		fingerprintDialog.dismiss();
		// The switch keeps this fragment as its listener here, so unchecking runs onCheckedChanged
		// with false, which stores "0" and saves the settings.
		fingerprintSwitch.setChecked(false);
	}

	/**
	 * Reads the identifier through the DeviceInfo singleton using the hosting activity;
	 * onCreateView shows it upper-cased.
	 */
	public String getDeviceId() {
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		return deviceInfo.getDeviceId(getActivity());
	}

	/**
	 * Shows the main page of this settings screen
	 */
	public void showSettingsMain() {
		// Slides the main page in from the left, the reverse of the right-to-left animation the
		// sub page listeners use.
		settingsFlipper.setInAnimation(getActivity(), R.anim.settings_from_left);
		settingsFlipper.setOutAnimation(getActivity(), R.anim.settings_to_right);
		settingsFlipper.setDisplayedChild(settingsFlipper.indexOfChild(getView().findViewById(R.id.uem_settings_main)));
		// Clearing the flag makes isMainPageShown report true again.
		inSubPage = false;
		((SettingsActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.nav_settings_item));
	}

	/**
	 * Returns true if main settings page is shown, otherwise false
	 */
	public boolean isMainPageShown() {
		// True from onCreateView until a row opens one of the on-hold sub pages, and again after
		// showSettingsMain.
		return !inSubPage;
	}

		
	/**
	 * Handles the result of the file dialog used to pick the attachment saving location
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity a = getActivity();
		// Results can arrive after the fragment is detached or while its activity is closing;
		// touching the view then would fail, so those results are dropped.
		if (a == null || a.isFinishing() || !isAdded())
			return;

		// Request code 1009 is the one used when the FileDialog activity is started, both from the
		// location row and after the storage permission is granted.
		if (resultCode == Activity.RESULT_OK && requestCode == 1009) {
			String result = data.getStringExtra("RESULT_PATH");
			if (result.length() > 0) {
				File resultFile = new File(result);
				
				// When a file rather than a folder is picked, its parent folder is kept instead,
				// e.g. a result of /sdcard/Download/a.pdf is stored as /sdcard/Download; an empty
				// result skips this and is stored as empty.
				if (resultFile.isFile()) {
					result = resultFile.getParentFile().getAbsolutePath();
				}
			}			
			((TextView)getView().findViewById(R.id.uem_settings_attach_location)).setText(result);
			if (prefs != null) { 
				prefs.putString("auto_saving_location", result);
				SettingsSaveTask task = new SettingsSaveTask(a.getApplicationContext(), prefs, null);
				TaskManager.getInstance().submitTask(task, null);
			}
		} else if (((TextView)getView().findViewById(R.id.uem_settings_attach_location)).getText().toString().isEmpty()) {
			// If the user has canceled the file dialog and there was no previous location already set => disable the option
			// the switch is unchecked after a short delay
			SwitchCompat uemSettingsAttachEnableOption = getView().findViewById(R.id.uem_settings_attach_enable_option);
			// Unchecking fires the auto-save switch listener, which itself stores "0" and clears
			// the saved location.
			uemSettingsAttachEnableOption.postDelayed(new Runnable() {
				@Override
				public void run() {
					uemSettingsAttachEnableOption.setChecked(false);
				}
			}, 100);
			// Settings are cleared here as well, so the stored state is off even before the posted
			// uncheck runs.
			if (prefs != null) {
				prefs.putString("auto_saving_attach", "0");
				prefs.putString("auto_saving_location", "");
				SettingsSaveTask task = new SettingsSaveTask(a.getApplicationContext(), prefs, null);
				TaskManager.getInstance().submitTask(task, null);
			}

			((LinearLayout)getView().findViewById(R.id.uem_settings_ll_attach_location)).setEnabled(false);
			((TextView)getView().findViewById(R.id.uem_settings_attach_location)).setText("");
			((TextView)getView().findViewById(R.id.uem_settings_attach_location_tag)).setTextColor(getResources().getColor(R.color.uem_settings_option_selected));
		}
		
		// show path selected
		// save path to preferences
		// disable enable option if no path selected
	}

	/**
	 * Callback method whenever change is pressed
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the fingerprint switch is handled; when prefs could not be loaded the change is
        // ignored and nothing is saved.
        if (buttonView.getId() == fingerprintSwitch.getId() && prefs != null) {
            if (isChecked) {
                // The switch is forced back off until authentication succeeds; because the
                // listener is still attached this re-enters the method with false, storing "0"
                // first, and onFingerprintSuccess later turns it on with the listener detached.
                fingerprintSwitch.setChecked(false);
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || !isAdded())
                    return;

                FragmentManager fragmentManager = ((SettingsActivity) activity).getSupportFragmentManager();
	            if (fragmentManager != null) {
                    // Looking the dialog up by tag reuses one that already exists in the fragment
                    // manager and only rebinds its callback instead of showing a second copy.
                    fingerprintDialog = (FingerprintAuthenticationDialogFragment) fragmentManager.findFragmentByTag("tag_fingerprint_fragment");
                    if (fingerprintDialog != null) {
                        fingerprintDialog.setAuthCallback(this);
                    } else {
                        fingerprintDialog = FingerprintAuthenticationDialogFragment.newInstanceWithMessage(getResources().getString(R.string.fingerprint_login),
                                getResources().getString(R.string.fingerprint_description_settings), false);
                        fingerprintDialog.show(fragmentManager, "tag_fingerprint_fragment");
                        fingerprintDialog.setAuthCallback(this);
                    }
	            }
            } else {
                // Turning fingerprint off needs no authentication and is saved at once.
                prefs.putString("use_fingerprint", "0");
                SettingsSaveTask task = new SettingsSaveTask(getActivity().getApplicationContext(), prefs, null);
                TaskManager.getInstance().submitTask(task, null);
            }
        }
    }

	/**
	 * Initiates the layout with changing state listeners to customize UI according to the values
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment instance is kept across configuration changes, so fields such as prefs,
		// inSubPage and fingerprintDialog survive while the view is rebuilt.
		setRetainInstance(true);

		View rootView = inflater.inflate(R.layout.settings, container, false);

		// On the EGood platform the pin lock and fingerprint sections are hidden and an MDM
		// settings entry is shown instead; each view is hidden only if the layout contains it.
		if (AppConstants.platform == DevicePlatform.EGood && rootView != null) {
			if (rootView.findViewById(R.id.id_pinlock_setting_header) != null)
				rootView.findViewById(R.id.id_pinlock_setting_header).setVisibility(View.GONE);

			if (rootView.findViewById(R.id.id_divider_after_pinlock_header) != null)
				rootView.findViewById(R.id.id_divider_after_pinlock_header).setVisibility(View.GONE);

			if (rootView.findViewById(R.id.settingsFingerprintEnableContainer) != null)
				rootView.findViewById(R.id.settingsFingerprintEnableContainer).setVisibility(View.GONE);

			if (rootView.findViewById(R.id.id_layout_pinlock) != null)
				rootView.findViewById(R.id.id_layout_pinlock).setVisibility(View.GONE);

			if (rootView.findViewById(R.id.uem_settings_pinlock_info_admin) != null)
				rootView.findViewById(R.id.uem_settings_pinlock_info_admin).setVisibility(View.GONE);

			View uemMDMSettingsLayout = rootView.findViewById(R.id.uem_mdm_settings);
			if (uemMDMSettingsLayout != null) {
				uemMDMSettingsLayout.setVisibility(View.VISIBLE);

				uemMDMSettingsLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseActivity a = (BaseActivity) getActivity();
						if (a == null || a.isFinishing())
							return;

						// Tapping the MDM entry hands control to the hosting BaseActivity's
						// onFirstResume, unless that activity is gone or finishing.
						a.onFirstResume();
					}
				});
			}
		}

		inSubPage = false;

		// Every listener below writes into this same object, and the null checks on prefs
		// throughout the fragment cover the case where no "ALL" entry exists.
		prefs = (AccountSettings) AuthRegistry.getInstance().getAccountSettings().get("ALL");

		CompoundButton uemSettingsLoadImagesSwitch = rootView.findViewById(R.id.uem_settings_load_images_switch);
		if (prefs != null) {
			// Stored values are the strings "1" or "0"; any value other than "1" shows the switch
			// off.
			uemSettingsLoadImagesSwitch.setChecked("1".equals(prefs.getString("load_images")));
		}
		
		uemSettingsLoadImagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (prefs != null) {
					prefs.putString("load_images", isChecked ? "1" : "0");
					SettingsSaveTask task = new SettingsSaveTask(getActivity().getApplicationContext(), prefs, null);
					TaskManager.getInstance().submitTask(task, null);
		
				}
			}
		});
		settingsFlipper = (ViewFlipper)rootView.findViewById(R.id.uem_settings_layout);

		((LinearLayout)rootView.findViewById(R.id.uem_settings_on_hold_release)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Marks a sub page as shown so isMainPageShown returns false; sub pages slide in
				// from the right.
				inSubPage = true;
				((SettingsActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.uem_on_hold_release_title));
				settingsFlipper.setInAnimation(getActivity(), R.anim.settings_from_right);
				settingsFlipper.setOutAnimation(getActivity(), R.anim.settings_to_left);
				settingsFlipper.setDisplayedChild(settingsFlipper.indexOfChild(getView().findViewById(R.id.uem_on_hold_release_layout)));
			}
		});
		
		((LinearLayout)rootView.findViewById(R.id.uem_settings_on_hold_reject)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inSubPage = true;
				((SettingsActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.uem_on_hold_reject_title));				
				settingsFlipper.setInAnimation(getActivity(), R.anim.settings_from_right);
				settingsFlipper.setOutAnimation(getActivity(), R.anim.settings_to_left);				
				settingsFlipper.setDisplayedChild(settingsFlipper.indexOfChild(getView().findViewById(R.id.uem_on_hold_reject_layout)));
			}
		});

		// The order of these four rows defines the stored value: the row at index i saves
		// on_hold_release = i, so 0 is the none row and 3 the permit domain row.
		final LinearLayout [] uemReleaseOptions = new LinearLayout [] { 
			(LinearLayout)rootView.findViewById(R.id.uem_on_hold_release_none),
			(LinearLayout)rootView.findViewById(R.id.uem_on_hold_release_release),
			(LinearLayout)rootView.findViewById(R.id.uem_on_hold_release_permit_email),
			(LinearLayout)rootView.findViewById(R.id.uem_on_hold_release_permit_domain)
		};
		
		// Each listener captures its own copy of the loop index, which is the value it stores.
		for (int a = 0; a < 4; ++a) {
			final int index = a;
			
			uemReleaseOptions[a].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// getView() works here because clicks happen after onCreateView has returned;
					// during onCreateView itself the root view is passed directly, since getView()
					// is not yet set then.
					highlightOnHoldOption(getView(), view, true);
					
					if (prefs != null) {
						prefs.putInt("on_hold_release", index);
						SettingsSaveTask task = new SettingsSaveTask(getActivity().getApplicationContext(), prefs, null);
						TaskManager.getInstance().submitTask(task, null);
					}
				}
			});
		}

		if (prefs != null) {
			// The stored index selects the row to highlight, so it must be 0 to 3; restoring it
			// also fills the summary text on the main page.
			highlightOnHoldOption(rootView, uemReleaseOptions[prefs.getInt("on_hold_release")], true);
		}

		// Same scheme as the release rows: the row index 0 to 3 is the stored on_hold_reject
		// value.
		final LinearLayout [] uemRejectOptions = new LinearLayout [] { 
			(LinearLayout)rootView.findViewById(R.id.uem_on_hold_reject_none),
			(LinearLayout)rootView.findViewById(R.id.uem_on_hold_reject_reject),
			(LinearLayout)rootView.findViewById(R.id.uem_on_hold_reject_block_email),
			(LinearLayout)rootView.findViewById(R.id.uem_on_hold_reject_block_domain)
		};
		
		for (int a = 0; a < 4; ++a) {
			final int index = a;
			
			uemRejectOptions[a].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					highlightOnHoldOption(getView(), view, false);
					
					if (prefs != null) {
						prefs.putInt("on_hold_reject", index);
						SettingsSaveTask task = new SettingsSaveTask(getActivity().getApplicationContext(), prefs, null);
						TaskManager.getInstance().submitTask(task, null);
					}
				}
			});
		} 
	
		if (prefs != null) {
			highlightOnHoldOption(rootView, uemRejectOptions[prefs.getInt("on_hold_reject")], false);
		}

		TextView timeoutText = rootView.findViewById(R.id.uem_settings_pinlock_text);
		AuthRegistry authRegistry = AuthRegistry.getInstance();
		Entity entity = authRegistry.getSession();
		// The pin lock timeout comes from the settings of the current session's account, looked up
		// by its lower-cased key; with no session or an empty key an empty AccountSettings is used
		// instead.
		AccountSettings accountSettings = (entity != null && entity.getKey() != null && entity.getKey().length() > 0) 
			? (AccountSettings)authRegistry.getAccountSettings().get(entity.getKey().toLowerCase())
			: null;
			
		if (accountSettings == null) {
			accountSettings = new AccountSettings(null);
		}
		
		// Examples of the label: -1 shows the always-show text, 1 gives "1 " plus the singular
		// minute text, and 5 gives "5 " plus the plural text.
		int timeoutMinutes = accountSettings.getInt("pinlockMinuteCoundown");
		
		if (-1 == timeoutMinutes) {
			timeoutText.setText(getResources().getString(R.string.uem_settings_always_show));
		} else if (0 == timeoutMinutes) {
			// on pro version means never show so we have to match negative one logic
			DevicePlatform thePlatform = AppConstants.platform;
			
			// A value of 0 shows "15 minutes" on the standard platforms and the never-show text on
			// the Pro ones; platforms not listed leave the label as the layout defines it.
			switch (thePlatform) {
				case EAndroid:
				case EAndroidQA:
				case EBlackBerry10:
					timeoutText.setText("15 " + getResources().getString(R.string.uem_settings_minutes_plural));
					break;
					
				case EAndroidPro:
				case EBlackBerry10Pro:
					timeoutText.setText(getResources().getString(R.string.uem_settings_never_show));
		
					break;
			}
		} else if (1 == timeoutMinutes) {
			timeoutText.setText(timeoutMinutes + " " + getResources().getString(R.string.uem_settings_minute_singular));			
		} else {
			timeoutText.setText(timeoutMinutes + " " + getResources().getString(R.string.uem_settings_minutes_plural));			
		}
		
		"1".equals(accountSettings.getString("mso4.allowfeedback"));
		
		TextView deviceIdText = rootView.findViewById(R.id.uem_settings_device_id_text);
		deviceIdText.setText(getDeviceId().toUpperCase());
		
		CompoundButton uemSettingsAutoSaveSwitch = rootView.findViewById(R.id.uem_settings_attach_enable_option);
		if (prefs != null) {
			uemSettingsAutoSaveSwitch.setChecked("1".equals(prefs.getString("auto_saving_attach")));
		}
		// The chevron of the location row is drawn half transparent while auto-save is off and
		// fully opaque while it is on; the switch listener below keeps this in step.
		rootView.findViewById(R.id.uem_settings_attach_chevron).setAlpha( uemSettingsAutoSaveSwitch.isChecked() ? 1f : 0.5f );

		uemSettingsAutoSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (prefs != null) {
					prefs.putString("auto_saving_attach", isChecked ? "1" : "0");
					SettingsSaveTask task = new SettingsSaveTask(getActivity().getApplicationContext(), prefs, null);
					TaskManager.getInstance().submitTask(task, null);
				}

				View chevronView = getView().findViewById(R.id.uem_settings_attach_chevron);
				LinearLayout attachmentLayout = getView().findViewById(R.id.uem_settings_ll_attach_location);
				if (isChecked) {
					// Turning auto-save on immediately clicks the location row, which checks the
					// storage permission and opens the folder picker.
					attachmentLayout.performClick();
					attachmentLayout.setEnabled(true);
					((TextView) getView().findViewById(R.id.uem_settings_attach_location_tag)).setTextColor(getResources().getColor(R.color.uem_address_text));
					chevronView.setAlpha(1f);

				} else {
					// Turning it off disables the row, greys its label and forgets the stored
					// location along with the flag.
					attachmentLayout.setEnabled(false);
					((TextView) getView().findViewById(R.id.uem_settings_attach_location)).setText("");
					((TextView) getView().findViewById(R.id.uem_settings_attach_location_tag)).setTextColor(getResources().getColor(R.color.uem_settings_option_selected));
					if (prefs != null) {
						prefs.putString("auto_saving_location", "");
						SettingsSaveTask task = new SettingsSaveTask(getActivity().getApplicationContext(), prefs, null);
						TaskManager.getInstance().submitTask(task, null);
					}
					chevronView.setAlpha(0.5f);
				}
			}
		});
	
		// Restores the location row from prefs: disabled and empty while auto-save is off,
		// otherwise showing the stored folder.
		if (prefs != null) {
			if (!"1".equals(prefs.getString("auto_saving_attach"))) {
				((LinearLayout)rootView.findViewById(R.id.uem_settings_ll_attach_location)).setEnabled(false);
				((TextView)rootView.findViewById(R.id.uem_settings_attach_location)).setText("");
				((TextView)rootView.findViewById(R.id.uem_settings_attach_location_tag)).setTextColor(getResources().getColor(R.color.uem_settings_option_selected));
			} else {
				((TextView)rootView.findViewById(R.id.uem_settings_attach_location)).setText(prefs.getString("auto_saving_location"));
			}
		}
		
		((LinearLayout)rootView.findViewById(R.id.uem_settings_ll_attach_location)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Activity activity = getActivity();
				// Without the storage permission the request is sent with code 16 and
				// onRequestPermissionsResult continues the flow; with it the picker opens at once.
				boolean hasPermission = PermissionHelper.hasPermission(storagePermission, getActivity());

				if (!hasPermission) {
					String[] permissions = {
							storagePermission};
					FragmentCompat.requestPermissions(SettingsFragment.this, permissions, storageRequestCode);
				} else {
					SharedPreferences sharedPreferences = getActivity().getSharedPreferences(permissionPrefsName, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// Holding the permission means it is not permanently denied, so the stored
					// denied-forever flag is reset.
					editor.putBoolean(permissionDeniedForeverKey, false);
					editor.commit();

					setLocationOptionsEnabled(true);

					Intent fdialog = new Intent(activity, FileDialog.class);
					// The picker is asked to allow folder selection and to start at the currently
					// stored location when prefs are loaded.
					fdialog.putExtra("CAN_SELECT_DIR", true); 				
					fdialog.putExtra("SELECTION_MODE", 1);				
					if (prefs != null) {
						fdialog.putExtra("START_PATH", prefs.getString("auto_saving_location"));
					}
					fdialog.putExtra("SHOW_DEFAULT_MSG", true);
					// Started on the activity with request code 1009, the code onActivityResult
					// checks.
					activity.startActivityForResult(fdialog, 1009);
				}
			}
		});

		LinearLayout fingerprintContainer = rootView.findViewById(R.id.settingsFingerprintEnableContainer);
		// The fingerprint row appears only when the device supports fingerprints and the platform
		// is not EGood; otherwise fingerprintSwitch stays unassigned.
		if (com.ixreto.msa.v3.application.presentation.extras.DeviceInfo.getInstance().hasFingerprintSupport(getActivity()) && AppConstants.platform != DevicePlatform.EGood) {
			fingerprintContainer.setVisibility(View.VISIBLE);
			fingerprintSwitch = (CompoundButton)rootView.findViewById(R.id.uem_settings_enable_fingerprint);
			if (prefs != null) {
				// The stored value is applied before the listener is attached, so restoring it
				// does not open the authentication dialog.
				fingerprintSwitch.setChecked("1".equals(prefs.getString("use_fingerprint")));
			}
			fingerprintSwitch.setOnCheckedChangeListener(this);
		} else {
			fingerprintContainer.setVisibility(View.GONE);
		}

		/*
			Removing attachment save option for devices with android version 11 and above.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// On these versions the whole auto-save block is hidden: title, separators, enable row
			// and location row.
			LinearLayout uemSettingsLLEnableLocationLayout = rootView.findViewById(R.id.uem_settings_ll_enable_location);
			LinearLayout uemSettingsLLAttachLocationLayout = rootView.findViewById(R.id.uem_settings_ll_attach_location);

			View autoSaveTitleView = rootView.findViewById(R.id.auto_save_title);
			View seperatorView1 = rootView.findViewById(R.id.auto_save_seperator_1);
			View seperatorView2 = rootView.findViewById(R.id.auto_save_seperator_2);
			View seperatorView3 = rootView.findViewById(R.id.auto_save_seperator_3);

			autoSaveTitleView.setVisibility(View.GONE);
			seperatorView1.setVisibility(View.GONE);

			seperatorView2.setVisibility(View.GONE);
			seperatorView3.setVisibility(View.GONE);

			seperatorView3.setVisibility(View.GONE);
			uemSettingsLLEnableLocationLayout.setVisibility(View.GONE);

			uemSettingsLLAttachLocationLayout.setVisibility(View.GONE);
		}
		return rootView;
	}

	/* Get results of permission dialog and set the new status on the preferences if needed.
	* Also disable the location fields and switch if the permission is denied. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
		// Results for other request codes are ignored.
		if(storageRequestCode == requestCode) {

			SharedPreferences sharedPreferences = getActivity().getSharedPreferences(permissionPrefsName, Context.MODE_PRIVATE);

			/* Check if granted. */
			if (PermissionHelper.allGranted(grantResults)) {

				final Activity activity = getActivity();
				Intent fdialog = new Intent(activity, FileDialog.class);
				fdialog.putExtra("CAN_SELECT_DIR", true);
				fdialog.putExtra("SELECTION_MODE", 1);
				if (prefs != null) {
					fdialog.putExtra("START_PATH", prefs.getString("auto_saving_location"));
}
				fdialog.putExtra("SHOW_DEFAULT_MSG", true);
				// Granting continues where the location row click stopped, opening the same folder
				// picker with code 1009.
				activity.startActivityForResult(fdialog, 1009);

				/* Restore status in preferences of permissionDeniedForever to false. */
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(permissionDeniedForeverKey, false);
				editor.commit();

			} else {

				/* No rationale to show means the permission was denied permanently. */
				if (!FragmentCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
					// Traced: a first denial without rationale reads false here and only stores
					// true; the next denial without rationale reads true and shows the explanation
					// dialog.
					boolean permissionDeniedForever = sharedPreferences.getBoolean(permissionDeniedForeverKey, false);

					/* If permission denied forever before and now as well, then show the permission explanation dialog. Otherwise do nothing in this fragment.
					 * This variable "permissionDeniedForever" contains until now the status before this last response by the user. */
					if (permissionDeniedForever) {
						PermissionHelper.showPermissionDialog(getActivity(),getString(R.string.missing_external_storage_read_permission), false);
					}

					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean(permissionDeniedForeverKey, true);
					editor.commit();

					/* Disable the location options once the permission is denied as the user doesn't have them enabled. */
					setLocationOptionsEnabled(false);

				} else {
					// A denial that still allows a rationale is not permanent, so the flag is
					// reset.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean(permissionDeniedForeverKey, false);
					editor.commit();
				}

				((CompoundButton)getView().findViewById(R.id.uem_settings_attach_enable_option)).setChecked(false);
				// Every denial turns auto-save off in prefs and on screen; unchecking the switch
				// above also runs its listener, which saves the same cleared values.
				if (prefs != null) {
					prefs.putString("auto_saving_attach", "0");
					prefs.putString("auto_saving_location", "");
					SettingsSaveTask task = new SettingsSaveTask(getActivity().getApplicationContext(), prefs, null);
					TaskManager.getInstance().submitTask(task, null);
				}

				((LinearLayout)getView().findViewById(R.id.uem_settings_ll_attach_location)).setEnabled(false);
				((TextView)getView().findViewById(R.id.uem_settings_attach_location)).setText("");
				((TextView)getView().findViewById(R.id.uem_settings_attach_location_tag)).setTextColor(getResources().getColor(R.color.uem_settings_option_selected));
			}
		}
	}

	/* Update preferences for permission on activity resume. */
	@Override
	public void onResume() {
		// The permission is re-checked on every resume because it can be granted or revoked in
		// system settings while the screen is in the background.
		super.onResume();

		boolean hasPermission = PermissionHelper.hasPermission(storagePermission, getActivity());
		if (hasPermission) {

			SharedPreferences sharedPreferences = getActivity().getSharedPreferences(permissionPrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(permissionDeniedForeverKey, false);
			editor.commit();
			setLocationOptionsEnabled(true);

		} else {
			((CompoundButton)getView().findViewById(R.id.uem_settings_attach_enable_option)).setChecked(false);
			// Without the permission, auto-save is switched off and its stored location cleared,
			// matching the denied branch of onRequestPermissionsResult.
			if (prefs != null) {
				prefs.putString("auto_saving_attach", "0");
				prefs.putString("auto_saving_location", "");
				SettingsSaveTask task = new SettingsSaveTask(getActivity().getApplicationContext(), prefs, null);
				TaskManager.getInstance().submitTask(task, null);
			}

			((LinearLayout)getView().findViewById(R.id.uem_settings_ll_attach_location)).setEnabled(false);
			((TextView)getView().findViewById(R.id.uem_settings_attach_location)).setText("");
			((TextView)getView().findViewById(R.id.uem_settings_attach_location_tag)).setTextColor(getResources().getColor(R.color.uem_settings_option_selected));
		}
	}

	/**
	 * Enables or disables the auto-save block as a unit: the location row, the enable row, the
	 * switch and its label, each only if present in the view. The label turns black when enabled
	 * and grey when disabled, but only while the fragment is attached, since getResources needs an
	 * attached fragment.
	 */
	private void setLocationOptionsEnabled(boolean isEnabled) {
		LinearLayout uemSettingsLLAttachLocation = getView().findViewById(R.id.uem_settings_ll_attach_location);
		if (uemSettingsLLAttachLocation != null) {
			uemSettingsLLAttachLocation.setEnabled(isEnabled);
			uemSettingsLLAttachLocation.setClickable(isEnabled);
		}
		LinearLayout uemSettingsLLAttachEnable = getView().findViewById(R.id.uem_settings_ll_enable_location);
		if (uemSettingsLLAttachEnable != null) {
			uemSettingsLLAttachEnable.setEnabled(isEnabled);
			uemSettingsLLAttachEnable.setClickable(isEnabled);
		}
		CompoundButton uemSettingsAttachEnableOption = getView().findViewById(R.id.uem_settings_attach_enable_option);
		if (uemSettingsAttachEnableOption != null) {
			uemSettingsAttachEnableOption.setEnabled(isEnabled);
			uemSettingsAttachEnableOption.setClickable(isEnabled);
		}
		TextView uemSettingsAttachLocationText = getView().findViewById(R.id.uem_settings_attach_enable_text);
		if (uemSettingsAttachLocationText != null) {
			uemSettingsAttachLocationText.setEnabled(isEnabled);
			uemSettingsAttachLocationText.setClickable(isEnabled);
			if (isEnabled && isAdded()) {
				uemSettingsAttachLocationText.setTextColor(getResources().getColor(android.R.color.black));
			} else if (isAdded()){
				uemSettingsAttachLocationText.setTextColor(getResources().getColor(R.color.grey));
			}
		}
	}
	
	/**
	 * Highlights the chosen option of an on hold sub page and shows its text on the main page
	 * @param rootView
	 * @param selectedLayout
	 * @param isOnRelease 
	 */
	private void highlightOnHoldOption(View rootView, View selectedLayout, boolean isOnRelease) {
		// Each option row is a LinearLayout whose child 0 is the TextView label and child 1 the
		// check ImageView; every sibling row is first reset to the regular typeface with a hidden
		// mark, then the selected row is made bold with its mark visible.
		LinearLayout parent = (LinearLayout)selectedLayout.getParent();
		
		for (int a = 0; a < parent.getChildCount(); ++a) {
			if (parent.getChildAt(a) instanceof LinearLayout) {
				((TextView)((LinearLayout)parent.getChildAt(a)).getChildAt(0)).setTypeface(TypefaceCache.getInstance().loadTypeface(getActivity(), "Roboto-Regular.ttf"));

				((ImageView)((LinearLayout)parent.getChildAt(a)).getChildAt(1)).setVisibility(View.INVISIBLE);
			}
		}
		
		LinearLayout layout = (LinearLayout)selectedLayout;
		((TextView)layout.getChildAt(0)).setTypeface(TypefaceCache.getInstance().loadTypeface(getActivity(), "Roboto-Bold.ttf"));
		((ImageView)layout.getChildAt(1)).setVisibility(View.VISIBLE);
		TextView optionSelectedView = null;
		
		if (isOnRelease) {
			// The selected label is copied to the release or reject summary on the main page,
			// chosen by isOnRelease.
			optionSelectedView = (TextView)rootView.findViewById(R.id.uem_settings_on_hold_release_text);
		} else {
			optionSelectedView = (TextView)rootView.findViewById(R.id.uem_settings_on_hold_reject_text);
		}
		optionSelectedView.setText(((TextView)layout.getChildAt(0)).getText());

	}

}
