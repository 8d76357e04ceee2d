package com.ixreto.android.uem2.application.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.ixreto.R;

import java.util.Calendar;

/**
 * Fragment for the searching email between specific period dates.
 * Implementation of DialogFragment & DatePickerDialog.OnDateSetListener.
 */
public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener
{
	private int year;
	private int month;
	private int dayOfMonth;
	private PeriodDateListener dateSetListener;

	/**
	 * Class constructor. Initializes fields and gets current date.
	 */
	public DatePickerFragment()
	{
		// Defaults to today until setDate is called.
		Calendar c = Calendar.getInstance();

		this.year = c.get(Calendar.YEAR);
		// Calendar months run 0 to 11, matching what DatePickerDialog expects.
		this.month = c.get(Calendar.MONTH);
		this.dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Gets resource id from the action arguments.
	 * @return The resource id stored in the arguments
	 */
	public int getResourceId()
	{
		// Arguments must be set with a "resourceId" int before this is called.
		Bundle args = getArguments();
		return args.getInt("resourceId");
	}

	/**
	 * Sets date from a Calendar instance.
	 * Updates <code>year</code>, <code>month</code>, and <code>dayOfMonth</code> fields.
	 * @param c The instance of a Calendar to take date components from
	 */
	public void setDate(Calendar c)
	{
		this.year = c.get(Calendar.YEAR);
		this.month = c.get(Calendar.MONTH);
		this.dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Sets PeriodDateListener for this instance.
	 * @param listener The listener to set
	 */
	public void setDateSetListener(PeriodDateListener listener)
	{
		this.dateSetListener = listener;
	}

	/**
	 * Creates a new DatePickerDialog.
	 * @param savedInstanceState Unused
	 * @return Newly created DatePickerDialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Retaining the instance keeps the date and listener across configuration changes.
		this.setRetainInstance(true);
		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, this.year, this.month, this.dayOfMonth){};

		// Hides the calendar part of the picker.
		dialog.getDatePicker().setCalendarViewShown(false);

		return dialog;
	}

	/**
	 * Implementation of DatePickerDialog.OnDateSetListener.
	 * Sets correct date values for the <code>dateSetListener</code>.
	 * @param view The view associated with this listener
	 * @param yr The year that was set
	 * @param mnth The month that was set (0-11) for compatibility with Calendar
	 * @param day The day of the month that was set
	 */
	@Override
	public void onDateSet(DatePicker view, int yr, int mnth, int day)
	{
		// Without a listener the chosen date is dropped.
		if (this.dateSetListener != null)
		{
			// User is selecting @to date
			if (R.id.uem_search_period_between_to_value == this.getResourceId())
				this.dateSetListener.onToDateSet(yr, mnth, day);
			else
				this.dateSetListener.onFromDateSet(yr, mnth, day);
		}
	}

	/**
	 * Interface for an email search action with specific period dates.
	 */
	public interface PeriodDateListener
	{
		/**
		 * Action when date upper boundary is set.
		 * @param year The year that was set
		 * @param month The month that was set (0-11) for compatibility with Calendar
		 * @param dayOfMonth The day of the month that was set
		 */
		public void onToDateSet(int year, int month, int dayOfMonth);

		/**
		 * Action when date lower boundary is set.
		 * @param year The year that was set
		 * @param month The month that was set (0-11) for compatibility with Calendar
		 * @param dayOfMonth The day of the month that was set
		 */
		public void onFromDateSet(int year, int month, int dayOfMonth);
	}

}
