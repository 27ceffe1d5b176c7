/*
 * Drives the appointment screens end to end under Robolectric against a BookingSite loaded from a
 * file under stubs, whose URL is written to the app's preferences before each test and which is
 * stopped after it. The helpers chain in order: tocar opens the patient list and taps a row, pedir
 * picks a popup item and starts the appointment screen from a parcelled copy of the intent, and
 * book walks through the calendar, the hour list and the confirmation dialog. The app does its
 * work in background tasks, so waitFor and waitForView poll while idling the main looper. Other
 * tests call the day-page parser and the calendar grid directly through reflection.
 */
package com.ja.citaprevia;

import static com.ja.citaprevia.CitaPreviaTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CitaPreviaCitaTest {

	/**
	 * Server the app talks to; tests read what it stored with cita(card, type), which gives null
	 * once the booking is cancelled.
	 */
	BookingSite site;
	/**
	 * Kept across tocar calls so later calls return to the same list activity instead of building
	 * another.
	 */
	ActivityController<CitaPrevia> lista;
	CitaPrevia main;
	/**
	 * Id of the calendar inserted in phone(), which conCalendario gives to patients.
	 */
	String calendar;

	@After
	public void stopSite() {
		site.stop();
	}

	@Before
	public void phone() throws Exception {
		site = new BookingSite(Paths.get("stubs/booking-site.txt"));
		Context app = RuntimeEnvironment.getApplication();
		// commit is synchronous, so the URL is in place before any activity is built.
		app.getSharedPreferences(CitaPrevia.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("url_base", site.url()).commit();
		// Grants the calendar permissions and registers the calendar provider and account; the
		// insert below needs them.
		CitaPreviaPacienteTest.calendarPhone();
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.ACCOUNT_NAME, "ana@correo.es");
		values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
		calendar = app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values).getLastPathSegment();
	}

	/** Idles the main looper while the app's tasks run, until the condition holds (at most 20 s). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Fails with "timed out" once 20 s pass without the condition holding, instead of
			// hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs posted main-thread work such as task results and dialogs; the short sleep then
			// lets background threads progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void waitForView(Activity a, int id) {
		// Also stops when the activity is finishing, so a screen that closes on error fails at
		// once on the assertion below rather than after the full 20 s.
		waitFor(() -> a.findViewById(id) != null || a.isFinishing());
		assertNotNull(a.findViewById(id));
	}

	CitaPrevia.Paciente conCalendario(CitaPrevia.Paciente p) {
		// Same patient with the test calendar and a 30 minute reminder, so a booking also writes a
		// calendar event and a reminder.
		return new CitaPrevia.Paciente(p.nombre, p.nseg, p.fnac, p.tipoid, p.dni, calendar, "30");
	}

	static CitaPrevia.Paciente juan() {
		return new CitaPrevia.Paciente("juan", "AN1234567813", "5-6-1975", "1", "X1234567L");
	}

	/**
	 * Starts the app, or brings its list screen back to the front, with the patient saved (or the
	 * saved list when null) and taps its row.
	 */
	PopupMenu tocar(CitaPrevia.Paciente p) {
		// With null the patients already saved are kept, e.g. the one an earlier pedir saved.
		if (p != null)
			save(p);
		if (lista == null)
			lista = Robolectric.buildActivity(CitaPrevia.class).setup();
		else
			lista.pause().stop().restart().resume();
		main = lista.get();
		ListView list = (ListView) main.findViewById(R.id.lista_pacientes);
		// Lets the list lay out its rows so getChildAt(0) has a row to tap.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	/** Taps the patient, picks an item of the consultation popup and starts the screen with a copy of the intent, as a phone does. */
	CitaPreviaCita pedir(CitaPrevia.Paciente p, int item) {
		PopupMenu popup = tocar(p);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		// Writing the started intent to a parcel and reading it back gives the new screen
		// unmarshalled extras, as on a device, instead of the same objects.
		Parcel parcel = Parcel.obtain();
		shadowOf(main).getNextStartedActivity().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		// The extras are read with the app's class loader so the app's own classes in them can be
		// rebuilt.
		intent.setExtrasClassLoader(CitaPrevia.class.getClassLoader());
		return Robolectric.buildActivity(CitaPreviaCita.class, intent).setup().get();
	}

	static Cursor events(Activity a) {
		return a.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] { "_id", "title", "calendar_id", "dtstart", "dtend" }, null, null, null);
	}

	/** Asks for an appointment and waits for the day picker. */
	CitaPreviaCita diasLibres(CitaPrevia.Paciente p, int item) {
		CitaPreviaCita c = pedir(p, item);
		waitForView(c, R.id.calendar);
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** The free days in date order. */
	static ArrayList<CitaPreviaCita.Cita> porFecha(CitaPreviaCita c) {
		ArrayList<CitaPreviaCita.Cita> dias = new ArrayList<>(c.listCitas);
		// Compares numeric values: as strings "4" would sort after "30".
		dias.sort(Comparator.comparing((CitaPreviaCita.Cita d) -> Integer.parseInt(d.anio))
				.thenComparing(d -> Integer.parseInt(d.mes)).thenComparing(d -> Integer.parseInt(d.dia)));
		return dias;
	}

	/** Touches a view at the given point. */
	static void touch(View view, float x, float y) {
		// Only a down event is sent; the calendar view acts on it without an up event.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(down);
	}

	/** Touches the calendar cell of a free day, going to the next month when it is not shown. */
	static void tapDay(CitaPreviaCita c, CitaPreviaCita.Cita dia) throws Exception {
		// Cells refer to free days by their index in listCitas; a cell without a free day has a
		// negative position.
		int position = c.listCitas.indexOf(dia);
		// Searches the shown month and then the next one only; a day further ahead fails the test.
		for (int month = 0; month < 2; month++) {
			for (Cell[] row : cells(c.mView))
				for (Cell cell : row)
					if (cell.getPosition() == position) {
						touch(c.mView, cell.getBound().centerX(), cell.getBound().centerY());
						return;
					}
			c.mView.nextMonth();
		}
		fail("day not shown: " + dia);
	}

	static ListView horas(Activity a) {
		return (ListView) a.findViewById(R.id.list_view_horas);
	}

	/** Books the first free hour of the first free day through the screens; returns the hour. */
	static String book(CitaPreviaCita c) throws Exception {
		return book(c, 0);
	}

	/** Books the first free hour of the free day (in date order) through the screens. */
	static String book(CitaPreviaCita c, int day) throws Exception {
		waitForView(c, R.id.calendar);
		// Runs pending main-thread work so the cells reflect the loaded days before they are
		// searched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		tapDay(c, porFecha(c).get(day));
		// The hour list is filled by a background request after the day tap, so this waits until
		// it has rows.
		waitFor(() -> horas(c) != null && horas(c).getAdapter() != null && horas(c).getAdapter().getCount() > 0);
		ListView horas = horas(c);
		// Row 0 is the hour that gets booked; it is read before the tap.
		String hora = c.list_citas_horas.get(0).hora;
		horas.performItemClick(horas.getAdapter().getView(0, null, horas), 0, 0);
		// Accepts the confirmation dialog that the hour tap opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The booked view, with its change button, replaces the picker once the site accepts the
		// booking.
		waitForView(c, R.id.cambiar_cita);
		return hora;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void bookAnAppointment() throws Exception {
		CitaPreviaCita c = pedir(conCalendario(ana()), R.id.medico);
		waitForView(c, R.id.calendar);
		assertEquals("Paciente: ANA GARCIA LOPEZ", text(c, R.id.title_nombre));
		assertEquals("Profesional: DRA. MARTA RUIZ", text(c, R.id.title_doctor));
		assertEquals("Centro: C.S. Centro", text(c, R.id.title_centro));
		CitaPreviaCita.Cita dia = porFecha(c).get(0);
		String hora = book(c);
		assertEquals("Cita asignada", ShadowToast.getTextOfLatestToast());
		// The booking as the site stored it, looked up by health card and consultation type.
		BookingSite.Cita cita = site.cita("AN0000000102", "medico");
		assertEquals(hora, cita.hora);
		// Cita months are 1-based like getMonthValue, so both sides give e.g. "7/3/year".
		assertEquals(dia.dia + "/" + dia.mes + "/" + dia.anio, cita.dia.getDayOfMonth() + "/" + cita.dia.getMonthValue() + "/" + cita.dia.getYear());
		assertEquals(dia.dia + "/" + dia.mes + "/" + dia.anio, text(c, R.id.text_dia));
		Cursor events = events(c);
		assertTrue(events.moveToFirst());
		assertEquals("Cita para el médico para ANA GARCIA LOPEZ", events.getString(1));
		assertEquals(calendar, events.getString(2));
		// The event start is the booked day and hour in the default zone, in epoch ms; the end is
		// 15 minutes later, e.g. 10:00 to 10:15.
		long inicio = LocalDateTime.of(Integer.parseInt(dia.anio), Integer.parseInt(dia.mes), Integer.parseInt(dia.dia),
				Integer.parseInt(hora.split(":")[0]), Integer.parseInt(hora.split(":")[1])).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		assertEquals(inicio, events.getLong(3));
		assertEquals(inicio + 15 * 60000, events.getLong(4));
		// The event id is kept in the saved patient; changeBooking and cancelBooking check this
		// link.
		assertEquals(events.getString(0), CitaPreviaPacienteTest.saved().get(0).event_uri);
		Cursor reminders = c.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, new String[] { "minutes" }, null, null, null);
		assertTrue(reminders.moveToFirst());
		assertEquals(30, reminders.getInt(0));
	}

	@Test
	public void under14GoesToThePaediatrician() {
		// The child's popup hides the adult items and offers only the paediatrician.
		PopupMenu popup = tocar(new CitaPrevia.Paciente("lucia", "AN0123456749", "3-4-2015", "1", ""));
		assertFalse(popup.getMenu().findItem(R.id.medico).isVisible());
		assertFalse(popup.getMenu().findItem(R.id.enfermeria).isVisible());
		assertTrue(popup.getMenu().findItem(R.id.pediatra).isVisible());
		// null reuses the child just saved.
		CitaPreviaCita c = pedir(null, R.id.pediatra);
		waitForView(c, R.id.calendar);
		assertEquals("Tipo de cita: Cita para el pediatra", text(c, R.id.title_tipoconsulta));
		assertEquals("Profesional: DRA. EVA MORA", text(c, R.id.title_doctor));
	}

	@Test
	public void wrongDataShowsTheSiteMessage() {
		// Same card as ana() but a document the site does not match, so the screen closes and
		// shows the site's message.
		CitaPreviaCita c = pedir(new CitaPrevia.Paciente("ana", "AN0000000102", "1-2-1980", "1", "87654321X"), R.id.medico);
		waitFor(c::isFinishing);
		assertEquals("Los datos introducidos no corresponden a ningún usuario. Revíselos e inténtelo de nuevo.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutNetwork() {
		// With no active network the tap only shows a toast, and no appointment screen starts.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tocar(ana());
		assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void existingBookingIsShown() throws Exception {
		// The first screen books; the second request for the same patient opens straight on the
		// booked view.
		String hora = book(pedir(juan(), R.id.enfermeria));
		CitaPreviaCita c = pedir(juan(), R.id.enfermeria);
		waitForView(c, R.id.cambiar_cita);
		assertEquals(hora, text(c, R.id.text_hora));
		assertEquals("Nombre: JUAN PEREZ SOTO", text(c, R.id.title_nombre));
		assertEquals("Profesional: ENF. PABLO GIL", text(c, R.id.title_doctor));
		assertEquals("Tipo de cita: Cita para enfermería", text(c, R.id.title_tipoconsulta));
		assertNotNull(c.findViewById(R.id.cancelar_cita));
		assertNotNull(c.findViewById(R.id.compartir_cita));
	}

	static String page(String state, String body) {
		// Minimal JSF page: the body followed by the hidden ViewState input.
		return "<html><body>" + body + "<input type=\"hidden\" name=\"javax.faces.ViewState\" value=\"" + state + "\"/></body></html>";
	}

	@Test
	public void dayPickerPageAcrossTheNewYear() throws Exception {
		CitaPreviaCita c = Robolectric.buildActivity(CitaPreviaCita.class).setup().get();
		// The parser is private, so it is called through reflection on a screen started without an
		// intent.
		Method parse = CitaPreviaCita.class.getDeclaredMethod("parseResponseCitas", String.class);
		parse.setAccessible(true);
		@SuppressWarnings("unchecked")
		ArrayList<CitaPreviaCita.Cita> dias = (ArrayList<CitaPreviaCita.Cita>) parse.invoke(c, page("1",
				"<div class=\"row u-mg-bottom\"><span> DR. X </span></div><div class=\"row u-mg-bottom\"><span>C.S. Y</span></div>"
				+ "<div class=\"six columns\"><h3>Diciembre</h3>"
				+ "<input type=\"submit\" class=\"i-button big tarde                \" id=\"d31\" name=\"d31\" value=\"31\"/>"
				+ "<input type=\"submit\" class=\"i-button big                 \" id=\"d30\" name=\"d30\" value=\"30\"/></div>"
				+ "<div class=\"six columns\"><h3>Enero</h3>"
				+ "<input type=\"submit\" class=\"i-button big                 \" id=\"d4\" name=\"d4\" value=\"4\"/></div>"));
		// The page gives no years: December days get the current year and the January after it
		// gets the next, so 4 January sorts after 31 December.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals("[30/12/" + year + ", 31/12/" + year + ", 4/1/" + (year + 1) + "]", dias.toString());
		// The result is in date order although the page lists 31 before 30, and each day keeps its
		// button id.
		assertEquals("d31", dias.get(1).id);
		assertEquals("DR. X", c.doctor);
		assertEquals("C.S. Y", c.centro);
	}

	@Test
	public void viewStateIsKeptWhenAPageHasNone() throws Exception {
		CitaPreviaCita c = Robolectric.buildActivity(CitaPreviaCita.class).setup().get();
		// jsfState is static, hence get(null) below.
		Field state = CitaPreviaCita.class.getDeclaredField("jsfState");
		state.setAccessible(true);
		c.setJsf(page("estado-1", ""));
		// A page without the hidden input leaves the previous state in place.
		c.setJsf("<html><body><p>sin estado</p></body></html>");
		assertEquals("estado-1", state.get(null));
		c.setJsf(page("estado-2", ""));
		assertEquals("estado-2", state.get(null));
	}

	static void click(Activity a, int button, String confirm) {
		a.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checks the label of the confirm button before pressing it.
		assertEquals(confirm, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void changeBooking() throws Exception {
		String primera = book(pedir(conCalendario(ana()), R.id.medico));
		CitaPreviaCita c = pedir(null, R.id.medico);
		waitForView(c, R.id.cambiar_cita);
		// Confirming a change keeps the site booking until a new one is made, as the next
		// assertion shows.
		click(c, R.id.cambiar_cita, "Sí");
		assertEquals(primera, site.cita("AN0000000102", "medico").hora);
		String segunda = book(c);
		assertNotEquals(primera, segunda);
		assertEquals(segunda, site.cita("AN0000000102", "medico").hora);
		assertEquals(segunda, text(c, R.id.text_hora));
		Cursor events = events(c);
		// Only one event remains after the change, and the patient still points at it.
		assertEquals(1, events.getCount());
		events.moveToFirst();
		assertEquals(events.getString(0), CitaPreviaPacienteTest.saved().get(0).event_uri);
	}

	@Test
	public void cancelBooking() throws Exception {
		book(pedir(conCalendario(ana()), R.id.medico));
		CitaPreviaCita c = pedir(null, R.id.medico);
		waitForView(c, R.id.cancelar_cita);
		click(c, R.id.cancelar_cita, "Sí");
		waitFor(c::isFinishing);
		assertEquals("Cita cancelada", ShadowToast.getTextOfLatestToast());
		// Cancelling removes the site booking and the calendar event, and blanks the saved event
		// reference.
		assertNull(site.cita("AN0000000102", "medico"));
		assertEquals(0, events(c).getCount());
		assertEquals("", CitaPreviaPacienteTest.saved().get(0).event_uri);
	}

	@Test
	public void shareBooking() throws Exception {
		CitaPreviaCita c = pedir(ana(), R.id.medico);
		String hora = book(c);
		c.findViewById(R.id.compartir_cita).performClick();
		Intent chooser = shadowOf(c).getNextStartedActivity();
		// Sharing goes through a chooser that wraps an ACTION_SEND.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Cita para el médico para ANA GARCIA LOPEZ", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(c.getSharingDataCita(), send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Hora: " + hora));
	}

	/**
	 * weekdays holds Calendar.DAY_OF_WEEK digits, 1 for Sunday to 7 for Saturday, so "2345" means
	 * Monday to Thursday; Cita months are 1-based, hence the minus one.
	 */
	static boolean onlyOn(CitaPreviaCita c, String weekdays) {
		for (CitaPreviaCita.Cita d : c.listCitas) {
			Calendar day = Calendar.getInstance();
			day.set(Integer.parseInt(d.anio), Integer.parseInt(d.mes) - 1, Integer.parseInt(d.dia));
			if (!weekdays.contains("" + day.get(Calendar.DAY_OF_WEEK)))
				return false;
		}
		// An empty list gives false, so a reload that brought no days cannot pass.
		return !c.listCitas.isEmpty();
	}

	/** Picks an item of a spinner of the day picker and waits until the free days are reloaded. */
	static void choose(CitaPreviaCita c, int spinner, int position) {
		// A reload assigns a new list, so the reference comparison below notices it even when the
		// days are equal.
		ArrayList<CitaPreviaCita.Cita> antes = c.listCitas;
		((android.widget.Spinner) c.findViewById(spinner)).setSelection(position, false);
		waitFor(() -> c.listCitas != antes);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Then waits until the dialog shown during the reload has closed.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void centreAndTypeReloadTheDays() throws Exception {
		CitaPreviaCita c = diasLibres(juan(), R.id.enfermeria);
		// The first centre has days outside Monday to Thursday; centre 1 has only those days, and
		// type 1 has only Tuesdays and Thursdays.
		assertFalse(onlyOn(c, "2345"));
		choose(c, R.id.listCentres, 1);
		assertTrue(onlyOn(c, "2345"));
		choose(c, R.id.listTipoCita, 1);
		assertTrue(onlyOn(c, "35"));
		book(c);
		assertEquals("c2", site.cita("AN1234567813", "enfermeria").centro);
		click(c, R.id.cambiar_cita, "Sí");
		waitForView(c, R.id.calendar);
		// After the change, each spinner holds two entries again rather than added copies.
		assertEquals(2, ((android.widget.Spinner) c.findViewById(R.id.listCentres)).getCount());
		assertEquals(2, ((android.widget.Spinner) c.findViewById(R.id.listTipoCita)).getCount());
	}

	@Test
	@Config(qualifiers = "es-rES-w360dp-h640dp-xhdpi")
	public void monthNavigationAndDayWithoutHours() throws Exception {
		CitaPreviaCita c = diasLibres(ana(), R.id.medico);
		// Index in listCitas of the second day by date; mToday should still point at it after
		// moving months.
		int marcado = c.listCitas.indexOf(porFecha(c).get(1));
		tapDay(c, porFecha(c).get(1));
		// The site has no hours for that day, so a toast shows instead of an hour list.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No existen horas disponibles"));
		// Expected month in GMT+1; setting day 1 keeps month steps from overflowing, e.g. the 31st
		// plus one month.
		Calendar month = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT+1"));
		month.set(Calendar.DAY_OF_MONTH, 1);
		int shown = c.mView.getMonth();
		// A touch near the top left goes back one month and toasts its name and year.
		touch(c.mView, c.mView.getWidth() * 0.05f, 5);
		shadowOf(Looper.getMainLooper()).idle();
		month.set(Calendar.MONTH, shown);
		month.add(Calendar.MONTH, -1);
		assertEquals(Utility.months[month.get(Calendar.MONTH)] + " " + month.get(Calendar.YEAR), ShadowToast.getTextOfLatestToast());
		// Two touches at the top right go forward twice, ending one month after the month first
		// shown.
		touch(c.mView, c.mView.getWidth() * 0.95f, 5);
		touch(c.mView, c.mView.getWidth() * 0.95f, 5);
		shadowOf(Looper.getMainLooper()).idle();
		month.add(Calendar.MONTH, 2);
		assertEquals(Utility.months[month.get(Calendar.MONTH)] + " " + month.get(Calendar.YEAR), ShadowToast.getTextOfLatestToast());
		assertEquals(month.get(Calendar.MONTH), c.mView.getMonth());
		touch(c.mView, c.mView.getWidth() * 0.05f, 5);
		// Moving back leaves the tapped day marked.
		assertEquals(marcado, CalendarView.mToday.getPosition());
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void smallScreenBooking() throws Exception {
		CitaPreviaCita c = diasLibres(juan(), R.id.enfermeria);
		// On this small screen no hour list is shown beside the calendar.
		assertNull(horas(c));
		choose(c, R.id.listCentres, 1);
		tapDay(c, porFecha(c).get(0));
		// The hour view replaces the calendar; touching its header brings the calendar back.
		waitForView(c, R.id.title_dia);
		assertNull(c.findViewById(R.id.calendar));
		View head = c.findViewById(R.id.cabecera);
		touch(head, 2, 2);
		assertNotNull(c.findViewById(R.id.calendar));
		CitaPreviaCita.Cita dia = porFecha(c).get(2);
		// Books the third free day by date, at the second centre.
		book(c, 2);
		BookingSite.Cita cita = site.cita("AN1234567813", "enfermeria");
		assertEquals(Integer.parseInt(dia.dia), cita.dia.getDayOfMonth());
		assertEquals("c2", cita.centro);
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void smallScreenBackGoesFromTheHoursToTheCalendar() throws Exception {
		CitaPreviaCita c = diasLibres(ana(), R.id.medico);
		tapDay(c, porFecha(c).get(0));
		waitForView(c, R.id.title_dia);
		// The first back goes from the hours to the calendar, and the second closes the screen.
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotNull(c.findViewById(R.id.calendar));
		assertFalse(c.isFinishing());
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(c.isFinishing());
	}

	@Test
	public void cancelWithoutConfirmationKeepsTheBooking() throws Exception {
		CitaPreviaCita c = pedir(ana(), R.id.medico);
		book(c);
		Field state = CitaPreviaCita.class.getDeclaredField("jsfState");
		state.setAccessible(true);
		// Puts a view state the site never issued into the static field, so the confirmed cancel
		// fails: the screen stays open and the booking remains.
		state.set(null, "caducado");
		click(c, R.id.cancelar_cita, "Sí");
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error al cancelar"));
		assertFalse(c.isFinishing());
		assertNotNull(site.cita("AN0000000102", "medico"));
	}

	@Test
	public void changeAfterTheBookingIsGoneCloses() throws Exception {
		// Two screens for one patient: the second cancels the booking that the first still shows.
		CitaPreviaCita primera = pedir(juan(), R.id.medico);
		book(primera);
		CitaPreviaCita otra = pedir(null, R.id.medico);
		waitForView(otra, R.id.cancelar_cita);
		click(otra, R.id.cancelar_cita, "Sí");
		waitFor(otra::isFinishing);
		// Changing on the first screen then cannot load free days, and the screen closes with an
		// error.
		click(primera, R.id.cambiar_cita, "Sí");
		waitFor(primera::isFinishing);
		assertEquals("Error al obtener los días disponibles. Inténtelo de nuevo.", ShadowToast.getTextOfLatestToast());
	}

	static Cell[][] cells(CalendarView view) throws Exception {
		Field cells = CalendarView.class.getDeclaredField("mCells");
		cells.setAccessible(true);
		return (Cell[][]) cells.get(view);
	}

	/** Each weekday cell points at the free day of its own date: before, in or after the month. */
	static void checkGrid(CalendarView view, ArrayList<CitaPreviaCita.Cita> dias, int... months) throws Exception {
		Cell[][] cells = cells(view);
		// Checks rows 1 to 6 and columns 0 to 4 of the grid.
		for (int row = 1; row < 7; row++)
			for (int col = 0; col < 5; col++) {
				Cell cell = cells[row][col];
				// part picks the month pair: a day above 7 in row 1 belongs to the month before
				// (0), a day below 15 in rows 5 or 6 to the month after (2), and any other day to
				// the shown month (1). E.g. 28 in row 1 uses months[0] and months[1].
				int day = cell.getDayOfMonth(), part = row == 1 && day > 7 ? 0 : row > 4 && day < 15 ? 2 : 1;
				String key = day + "/" + months[2 * part] + "/" + months[2 * part + 1];
				// The list prints as "[a, b, ...]", so a key matches only between a space and a
				// comma; the dummy first entry gives every real day a space before it.
				String expected = dias.toString().contains(" " + key + ",") ? key : null;
				assertEquals(expected, cell.getPosition() < 0 ? null : dias.get(cell.getPosition()).toString());
			}
	}

	@Test
	public void monthGridAcrossTheYearEnd() throws Exception {
		CalendarView view = new CalendarView(RuntimeEnvironment.getApplication());
		// Moves the grid to December so it spans the year end.
		while (view.getMonth() != Calendar.DECEMBER)
			view.nextMonth();
		int year = view.getYear();
		ArrayList<CitaPreviaCita.Cita> dias = new ArrayList<>();
		for (int d = 1; d <= 30; d++)
			for (String fecha : new String[] { "11/" + year, "12/" + year, "1/" + (year + 1) })
				dias.add(new CitaPreviaCita.Cita("" + d, fecha.split("/")[0], fecha.split("/")[1], "d", "d", "" + d));
		// The 31sts go at the front, so list positions differ from date order.
		dias.add(0, new CitaPreviaCita.Cita("31", "12", "" + year, "d", "d", "31"));
		dias.add(0, new CitaPreviaCita.Cita("31", "1", "" + (year + 1), "d", "d", "31"));
		// Dummy 0/0/0 entry at index 0, for checkGrid's matching.
		dias.add(0, new CitaPreviaCita.Cita("0", "0", "0", "d", "d", "0"));
		view.setListCitas(dias);
		// Stepping back and forth builds the December grid from the new list.
		view.previousMonth();
		view.nextMonth();
		checkGrid(view, dias, 11, year, 12, year, 1, year + 1);
		view.nextMonth();
		checkGrid(view, dias, 12, year, 1, year + 1, 2, year + 1);
		Calendar fecha = Calendar.getInstance();
		fecha.set(year + 1, Calendar.MARCH, 10);
		// Setting the time moves the view to March; goToday then returns to the current month,
		// whose grid row 2 starts on a Monday.
		view.setTimeInMillis(fecha.getTimeInMillis());
		assertEquals(Calendar.MARCH, view.getMonth());
		view.goToday();
		fecha.set(view.getYear(), view.getMonth(), cells(view)[2][0].getDayOfMonth());
		assertEquals(Calendar.MONDAY, fecha.get(Calendar.DAY_OF_WEEK));
	}
}
