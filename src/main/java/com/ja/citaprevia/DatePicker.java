package com.ja.citaprevia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Birth date picker of the patient form: day, month and year, each shown with its minus and plus
 * buttons (layout datepicker). Months are 0-based, as in Calendar, and shown with Utility.months.
 */
public class DatePicker extends LinearLayout {

	private Calendar fecha = Calendar.getInstance();
	private TextView date_display, month_display, year_display;

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.datepicker, this, true);

		date_display = (TextView) findViewById(R.id.date_display);
		month_display = (TextView) findViewById(R.id.month_display);
		year_display = (TextView) findViewById(R.id.year_display);

		step(R.id.date_minus, Calendar.DAY_OF_MONTH, -1);
		step(R.id.date_plus, Calendar.DAY_OF_MONTH, 1);
		step(R.id.month_minus, Calendar.MONTH, -1);
		step(R.id.month_plus, Calendar.MONTH, 1);
		step(R.id.year_minus, Calendar.YEAR, -1);
		step(R.id.year_plus, Calendar.YEAR, 1);
		refresh();
	}

	private void step(int buttonId, final int field, final int amount) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fecha.add(field, amount);
				refresh();
			}
		});
	}

	private void refresh() {
		date_display.setText(String.valueOf(getDayOfMonth()));
		month_display.setText(Utility.months[getMonth()]);
		year_display.setText(String.valueOf(getYear()));
	}

	/**
	 * month is 0-based; day and year are the stored texts of the date.
	 */
	public void updateDate(int month, String day, String year) {
		fecha.set(Integer.parseInt(year), month, Integer.parseInt(day));
		refresh();
	}

	public int getDayOfMonth() {
		return fecha.get(Calendar.DAY_OF_MONTH);
	}

	public int getMonth() {
		return fecha.get(Calendar.MONTH);
	}

	public int getYear() {
		return fecha.get(Calendar.YEAR);
	}
}
