package com.galnono.common.conf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.galnono.common.IHUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * ListPreference that keeps several choices as one JSON array string. The entry value
 * "IH_CHECK_ALL" toggles every row and is never stored.
 */
public class IHMultiSelectPreference extends ListPreference implements DialogInterface.OnMultiChoiceClickListener {
	private boolean[] checkedStates;

	public IHMultiSelectPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	/**
	 * Returns the checked entry values in entry order. checkedStates must already match the entry
	 * values in length.
	 */
	public List<String> getCheckedValues()
	{
		List<String> values = new ArrayList<String>();
		CharSequence[] entryValues = getEntryValues();

		// Compile list of checked items.
		for (int i = 0; i < entryValues.length; i++)
		{
			if (checkedStates[i])
				values.add(entryValues[i].toString());
		}

		return values;
	}


	// --------------------------------------------------------------
	// Overrides
	// --------------------------------------------------------------


	/**
	 * Notify our structure that the contents of this object has changed.
	 *
	 * @param entries
	 *            The list of items to display.
	 */
	@Override
	public void setEntries(CharSequence[] entries)
	{
		super.setEntries(entries);
		// Re-sync so that checkedStates follows the new entries.
		syncCheckedStates(getValue());
	}


	/**
	 * Sets the value and updates the checked states from it.
	 *
	 * @param value The supplied string value.
	 */
	@Override
	public void setValue(String value)
	{
		super.setValue(value);
		syncCheckedStates(getValue());
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		syncCheckedStates(getValue());

		// We need to pass the checked array to the builder setup specifying that if
		// a state changes, then we need to handle the change.
		builder.setMultiChoiceItems(getEntries(), checkedStates, this);
	}


	// Recall that implementing OnMultiChoiceClickListener means that we have to override the following method.
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked)
	{
		// which indexes both the entries and the entry values, so both arrays must have the same
		// order and length.
		if (getEntryValues()[which].toString().equalsIgnoreCase("IH_CHECK_ALL"))
		{
			// 'Check all' clicked
			for (int i = 0; i < checkedStates.length; i++)
			{
				// The list view is updated explicitly so the other rows show the new state.
				checkedStates[i] = isChecked;
				((AlertDialog)dialog).getListView().setItemChecked(i, isChecked);
			}
		}
		else
		{
			checkedStates[which] = isChecked;
		}
	}


	@Override
	protected void onDialogClosed(boolean ok)
	{
		// Get current values
		String sNewValue;
		List<String> values = getCheckedValues();

		sNewValue = joinValues(values);

		// The value is saved only on OK, and only if the change listener accepts it.
		if (ok && callChangeListener(sNewValue))
			setValue(sNewValue);
	}


	private void syncCheckedStates(String sCurrentValue)
	{
		List<String> values = parseValues(sCurrentValue);

		// Remove 'check all' from the values
		values.remove("IH_CHECK_ALL");

		CharSequence[] entryValues = getEntryValues();
		// The array is reallocated on each sync, so its length always equals the current entry
		// values.
		checkedStates = new boolean[entryValues.length];

		for (int i = 0; i < entryValues.length; i++)
		{
			boolean entryChecked = values.contains(entryValues[i].toString());
			checkedStates[i] = entryChecked;
		}
	}


	public static List<String> parseValues(String sValue)
	{
		return IHUtils.parseJsonStringList(sValue);
	}

	/**
	 * This removes "IH_CHECK_ALL" from the caller's list itself.
	 */
	public static String joinValues(List<String> values)
	{
		// Remove 'check all' from the values
		values.remove("IH_CHECK_ALL");
		return IHUtils.toJsonArrayString(values);
	}
}
