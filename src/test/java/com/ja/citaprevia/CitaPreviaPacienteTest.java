/*
 * Exercises the patient list and the patient form under Robolectric. add opens the form from the
 * list, form starts the form from the intent the list started for a result, and guardar saves and,
 * when the form closes, hands its result back to that list. Patients persist in the app's events
 * file, which saved reads back to check what was stored. calendarPhone grants permissions and sets
 * up a calendar provider and an account; the appointment tests also use it.
 */
package com.ja.citaprevia;

import static com.ja.citaprevia.CitaPreviaTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CitaPreviaPacienteTest {

	CitaPrevia main;
	/**
	 * The request the list started, needed to return the form's result to it.
	 */
	IntentForResult opened;

	/** Starts the app and opens the patient form with the add button. */
	CitaPreviaPaciente add() {
		main = Robolectric.setupActivity(CitaPrevia.class);
		main.findViewById(R.id.anadir_paciente).performClick();
		return form();
	}

	CitaPreviaPaciente form() {
		opened = shadowOf(main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(CitaPreviaPaciente.class, opened.intent).setup().get();
	}

	/** Long-presses a row of the patient list and picks an item of its context menu. */
	void contextMenu(int position, String item) {
		ListView list = (ListView) main.findViewById(R.id.lista_pacientes);
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric shows the context menu as an alert dialog whose list items carry the menu
		// titles.
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(item))
				items.performItemClick(null, i, i);
	}

	static void text(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills the form for an adult born 40 years ago today (the date picker's year minus). */
	static void fill(CitaPreviaPaciente f, String nombre, String tarjeta, String documento) {
		text(f, R.id.nombre, nombre);
		text(f, R.id.ntarjeta, tarjeta);
		text(f, R.id.id_documento, documento);
		// The picker starts at today, so 40 year steps back give today's day and month, 40 years
		// earlier.
		for (int i = 0; i < 40; i++)
			f.findViewById(R.id.year_minus).performClick();
	}

	/** Saves the form and hands its result back to the start screen. */
	Intent guardar(CitaPreviaPaciente f) {
		f.findViewById(R.id.mGuardar).performClick();
		Intent result = shadowOf(f).getResultIntent();
		// A form that stays open after a failed check has no result to deliver.
		if (f.isFinishing())
			shadowOf(main).receiveResult(opened.intent, shadowOf(f).getResultCode(), result);
		return result;
	}

	static ArrayList<CitaPrevia.Paciente> saved() {
		return Utility.ReadEventsFile(RuntimeEnvironment.getApplication());
	}

	@Test
	public void addPatient() {
		CitaPreviaPaciente f = add();
		// Card and document typed in lower case are stored in upper case.
		fill(f, "ana", "an0000000102", "12345678z");
		guardar(f);
		assertEquals("Familiar añadido", ShadowToast.getTextOfLatestToast());
		assertEquals("ana", row((ListView) main.findViewById(R.id.lista_pacientes), 0));
		CitaPrevia.Paciente p = saved().get(0);
		assertEquals("AN0000000102", p.nseg);
		assertEquals("12345678Z", p.dni);
		assertEquals("1", p.tipoid);
		Calendar today = Calendar.getInstance();
		// fnac is day-month-year with a 1-based month, e.g. month index 5 is stored as 6.
		assertEquals(today.get(Calendar.DAY_OF_MONTH) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + (today.get(Calendar.YEAR) - 40), p.fnac);
	}

	@Test
	public void editPatient() {
		save(ana(), new CitaPrevia.Paciente("luis", "AN0123456749", "3-4-2015", "2", ""));
		main = Robolectric.setupActivity(CitaPrevia.class);
		contextMenu(1, "Modificar");
		CitaPreviaPaciente f = form();
		assertEquals("luis", ((EditText) f.findViewById(R.id.nombre)).getText().toString());
		// tipoid "2" selects spinner position 1.
		assertEquals(1, ((Spinner) f.findViewById(R.id.documento)).getSelectedItemPosition());
		DatePicker fecha = (DatePicker) f.findViewById(R.id.fecha_nacimiento);
		// Stored "3-4-2015" loads into the picker with the 0-based month 3.
		assertEquals(Arrays.asList(3, 3, 2015), Arrays.asList(fecha.getDayOfMonth(), fecha.getMonth(), fecha.getYear()));
		text(f, R.id.nombre, "luis jr");
		guardar(f);
		assertEquals("luis jr", row((ListView) main.findViewById(R.id.lista_pacientes), 1));
		assertEquals("luis jr", saved().get(1).nombre);
	}

	@Test
	public void editWithoutChangeIsCancelled() {
		save(ana());
		main = Robolectric.setupActivity(CitaPrevia.class);
		contextMenu(0, "Modificar");
		CitaPreviaPaciente f = form();
		Intent result = guardar(f);
		// Saving unchanged data returns RESULT_CANCELED with the action "Cancelado".
		assertEquals(Activity.RESULT_CANCELED, shadowOf(f).getResultCode());
		assertEquals("Cancelado", result.getAction());
	}

	@Test
	public void deletePatients() {
		save(ana(), new CitaPrevia.Paciente("luis", "AN0123456749", "3-4-2015", "1", ""));
		main = Robolectric.setupActivity(CitaPrevia.class);
		contextMenu(0, "Eliminar");
		assertEquals("Datos de familiar eliminados", ShadowToast.getTextOfLatestToast());
		assertEquals("luis", row((ListView) main.findViewById(R.id.lista_pacientes), 0));
		assertEquals(1, saved().size());
		contextMenu(0, "Eliminar");
		// Deleting the last patient replaces the list with the add-patient view.
		assertNull(main.findViewById(R.id.lista_pacientes));
		assertNotNull(main.findViewById(R.id.anadir_paciente));
		assertEquals(0, saved().size());
	}

	static void calendarPhone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
				Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// Registers CalendarProvider under the CalendarContract authority so calendar inserts and
		// queries work.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ana@correo.es", "com.google"));
	}

	@Test
	public void calendarReminder() {
		calendarPhone();
		ContentValues calendar = new ContentValues();
		calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "ana@correo.es");
		calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
		calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Familia");
		String id = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(CalendarContract.Calendars.CONTENT_URI, calendar).getLastPathSegment();
		CitaPreviaPaciente f = add();
		fill(f, "ana", "AN0000000102", "12345678Z");
		Spinner calendars = (Spinner) f.findViewById(R.id.calendar);
		// Ticking the box enables the calendar spinner with the only calendar selected.
		f.findViewById(R.id.create_event).performClick();
		assertTrue(calendars.isEnabled());
		assertEquals("Familia", calendars.getSelectedItem());
		((Spinner) f.findViewById(R.id.reminder)).setSelection(6);
		// Reminder position 6 is saved as "60" minutes.
		guardar(f);
		assertEquals(id, saved().get(0).calendar_id);
		assertEquals("60", saved().get(0).reminder_minutes);
	}

	@Test
	public void noCalendarShowsNotice() {
		calendarPhone();
		CitaPreviaPaciente f = add();
		CheckBox box = (CheckBox) f.findViewById(R.id.create_event);
		box.performClick();
		// With no calendar, the tick shows a notice and the box stays unchecked.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(box.isChecked());
	}

	@Test
	public void oldUsersTxtIsMigrated() throws Exception {
		CitaPrevia old = Robolectric.buildActivity(CitaPrevia.class).get();
		// Writes the old format with WriteUsers into users.txt; starting the list then migrates
		// both patients and deletes that file.
		Utility.WriteFile(RuntimeEnvironment.getApplication(), old.WriteUsers(new ArrayList<>(Arrays.asList(ana(),
				new CitaPrevia.Paciente("luis", "AN0123456749", "3-4-2015", "1", "")))), "users.txt");
		main = Robolectric.setupActivity(CitaPrevia.class);
		assertEquals(2, ((ListView) main.findViewById(R.id.lista_pacientes)).getAdapter().getCount());
		assertEquals("luis", saved().get(1).nombre);
		assertFalse(new File(main.getFilesDir(), "users.txt").exists());
	}

	@Test
	public void healthCardIsChecked() {
		CitaPreviaPaciente f = add();
		fill(f, "ana", "", "12345678Z");
		String[][] cases = {
				{ "", "Introduzca el número de la tarjeta sanitaria" },
				{ "AN00000001", "El número de la Tarjeta Sanitaria debe tener 12 dígitos" },
				{ "AN0000000103", "El número de la Tarjeta Sanitaria introducido no es correcto" },
				{ "XX0000000102", "El número de la Tarjeta Sanitaria introducido no es correcto" } };
		for (String[] c : cases) {
			text(f, R.id.ntarjeta, c[0]);
			guardar(f);
			// The card text is the assertion message, so a failure names its case.
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
			assertFalse(f.isFinishing());
		}
		// A valid card then closes the form and is stored.
		text(f, R.id.ntarjeta, "281234567840");
		guardar(f);
		assertEquals("281234567840", saved().get(0).nseg);
	}

	@Test
	public void dniAndNieLetters() {
		assertTrue(CitaPreviaPaciente.isNifNie("12345678Z"));
		assertTrue(CitaPreviaPaciente.isNifNie("12345678z"));
		assertFalse(CitaPreviaPaciente.isNifNie("12345678A"));
		assertTrue(CitaPreviaPaciente.isNifNie("X1234567L"));
		assertFalse(CitaPreviaPaciente.isNifNie("X1234567Z"));
		assertTrue(CitaPreviaPaciente.isNifNie("Y3517204N"));
		assertFalse(CitaPreviaPaciente.isNifNie("Y7654321J"));
		assertTrue(CitaPreviaPaciente.isNifNie("Z1234567R"));
		assertFalse(CitaPreviaPaciente.isNifNie("Z1234567X"));
		// Nine digits before the letter are rejected.
		assertFalse(CitaPreviaPaciente.isNifNie("123456789Z"));
	}

	@Test
	public void documentRequiredFrom14() {
		CitaPreviaPaciente f = add();
		fill(f, "ana", "AN0000000102", "");
		DatePicker fecha = (DatePicker) f.findViewById(R.id.fecha_nacimiento);
		Calendar born = Calendar.getInstance();
		// Born exactly 14 years ago today, so a document is required.
		born.add(Calendar.YEAR, -14);
		fecha.updateDate(born.get(Calendar.MONTH), "" + born.get(Calendar.DAY_OF_MONTH), "" + born.get(Calendar.YEAR));
		guardar(f);
		assertEquals("Debe introducir el número de su documento identificativo (DNI, pasaporte o similar).", ShadowToast.getTextOfLatestToast());
		text(f, R.id.id_documento, "12345678A");
		guardar(f);
		assertEquals("Dni incorrecto, debe introducir su documento identificativo.", ShadowToast.getTextOfLatestToast());
		text(f, R.id.id_documento, "");
		// One day later the patient is not yet 14, so the empty document is accepted, e.g. born on
		// the 11th instead of the 10th.
		f.findViewById(R.id.date_plus).performClick();
		guardar(f);
		assertTrue(f.isFinishing());
		assertEquals("", saved().get(0).dni);
	}
}
