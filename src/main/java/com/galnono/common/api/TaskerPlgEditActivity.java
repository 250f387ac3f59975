package com.galnono.common.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the "Edit" activity for a Locale Plug-in.
 * <p>
 * The Activity's Intent contains the previously saved bundle when an existing
 * plug-in instance is being edited.
 */
public class TaskerPlgEditActivity extends IHDevActivity
{
	/**
	 * Tag used for log messages.
	 */
	private static final String logTag = TaskerPlgEditActivity.class.getName();

	/**
	 * When true, {@link #finish()} cancels the edit.
	 */
	private boolean cancelled;

	// Action parameters
    private String selectedSceneId = null;
    private String selectedSceneName = null;

	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		BundleValidator.isValidIntent(getIntent());
		BundleValidator.isValidBundle(getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));

		setContentView(AppResources.LayoutRes.taskerplg_edit_activity);

		cancelled = false;

        // Check bundle if opening edition
		if (null == savedInstanceState)
        {
			final Bundle forwardedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

			// if bundle is valid, populate form
			if (TaskerBundle.isSatisfied(forwardedBundle))
			{
                // Select proper action type
                Spinner spinner = (Spinner) findViewById(AppResources.IdRes.actiontype_spinner);
                // The stored action type is the spinner position: 0 launches a scene and 1 is
                // speech, as in finish().
                spinner.setSelection(forwardedBundle.getInt(TaskerBundle.ACTION_TYPE_KEY));

                // Fill action parameters if needed
                selectedSceneId = forwardedBundle.getString(TaskerBundle.DEVICE_ID_KEY);
			}
		}

		// Set scene spinner action type select listener
        Spinner spinner = (Spinner) findViewById(AppResources.IdRes.actiontype_spinner);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Choosing position 0 rebuilds the scene list from the current devices each time.
                if (pos == 0) {
                    populateSceneSpinner();
                } else if (pos == 1) {
					hideSceneBlock();
                } else {
                    IHUtils.logError(logTag, "Selected UNKNOWN tasker action");
                }
            }

			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return true;
	}

	/**
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish()
	{
		if (this.cancelled)
		{
			/*
			 * If the user pressed cancel, then cancel the edit.
			 */
			setResult(RESULT_CANCELED);
		}
		else
		{
            // Retrieve action type
            Spinner spinner = (Spinner)findViewById(AppResources.IdRes.actiontype_spinner);
            // The position is stored as the action type, so the spinner entries must stay in the
            // order 0 = scene, 1 = speech.
            int actionType = spinner.getSelectedItemPosition();

            Intent intent = new Intent();

            Bundle resultBundle = new Bundle();
            resultBundle.putInt(TaskerBundle.ACTION_TYPE_KEY, actionType);

            switch(actionType) {
                case 0:
                    // The scene type with no scene picked returns RESULT_CANCELED, so no bundle is
                    // saved.
                    if (selectedSceneId != null) {
                        // Save scene data in bundle
                        resultBundle.putString(TaskerBundle.DEVICE_ID_KEY, selectedSceneId);
                        intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getString(AppResources.StringRes.tasker_launchscene, selectedSceneName));
                    } else {
                        // Cancel operation
                        setResult(RESULT_CANCELED, intent);
                        super.finish();
                        return;
                    }
                    break;
                case 1:
                    intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getString(AppResources.StringRes.tasker_launchspeech));
                    break;
                default:
                    setResult(RESULT_CANCELED, intent);
                    super.finish();
                    return;
            }

            IHUtils.logInfo(logTag, "Saved Bundle: " + resultBundle.toString());

			intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

			setResult(Activity.RESULT_OK, intent);
		}

		super.finish();
	}

    @Override
    public void onRefreshConnectors(ConnectorErrors iNotSuccessConnectors) {
        IHUtils.logDebug(logTag, "onRefreshConnectors()");
        super.onRefreshConnectors(iNotSuccessConnectors);

        // Both refresh callbacks rebuild the scene list, when the scene action is selected, so it
        // reflects the reloaded devices.
        if (((Spinner) findViewById(AppResources.IdRes.actiontype_spinner)).getSelectedItemPosition() == 0) {
            populateSceneSpinner();
        }
    }

    @Override
    public void onRefreshIHMain(ConnectorErrors iNotSuccessConnectors) {
        IHUtils.logDebug(logTag, "onRefreshIHMain()");
        super.onRefreshIHMain(iNotSuccessConnectors);

        if (((Spinner) findViewById(AppResources.IdRes.actiontype_spinner)).getSelectedItemPosition() == 0) {
            populateSceneSpinner();
        }
    }

	private void hideSceneBlock() {
		View sceneBlock = findViewById(AppResources.IdRes.block_action_scene);
		sceneBlock.setVisibility(View.GONE);
	}

    private void populateSceneSpinner() {
        // Make scene block visible
        View sceneBlock = findViewById(AppResources.IdRes.block_action_scene);
        sceneBlock.setVisibility(View.VISIBLE);

        // Populate scene spinner
        int selectedPos = -1;  // Start with non-selection
        int j = 0;

        List<IHDevice> tmpDevices = mIHm.getDevices();
        final ArrayList <DevScene> scenes = new ArrayList<>();
		// Fill scene list, 4 is the scene device type
        if (tmpDevices != null) {
            // Iterating under the list's lock guards against changes made to the device list while
            // holding that same lock.
            synchronized(tmpDevices) {
                for (IHDevice device : tmpDevices) {
                    if (device.getType() == 4) {
                        scenes.add((DevScene) device);
                    }
                }
            }
        }

		// Create array of scene names for spinner
		String[] sceneNames = new String[scenes.size()];
		for (DevScene scene : scenes) {
            // find previously selected id if possible
			if (selectedSceneId != null && scene.getUniqueId().equals(selectedSceneId)) {
				selectedPos = j;
			}
			sceneNames[j++] = scene.getName();
		}

		// Populate scene select spinner
		final Spinner spinner = (Spinner)findViewById(AppResources.IdRes.action_scene);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(TaskerPlgEditActivity.this,
                android.R.layout.simple_list_item_1, sceneNames);
		spinner.setAdapter(dataAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				DevScene selScene = scenes.get(pos);
				selectedSceneId = selScene.getUniqueId();
                selectedSceneName = selScene.getName();
                IHUtils.logDebug(logTag, "Selected scene " + selectedSceneName);
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});

		if (selectedPos >= 0) {
			spinner.setSelection(selectedPos);
		}
    }
}
