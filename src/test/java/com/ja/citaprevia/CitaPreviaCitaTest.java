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
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CitaPreviaCitaTest {

	static BookingSite site;
	CitaPrevia main;
	String calendar;

	@BeforeClass
	public static void startSite() throws Exception {
		site = new BookingSite(Paths.get("stubs/booking-site.txt"));
	}

	@AfterClass
	public static void stopSite() {
		site.stop();
	}

	@Before
	public void phone() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(CitaPrevia.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("url_base", site.url()).commit();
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
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void waitForView(Activity a, int id) {
		waitFor(() -> a.findViewById(id) != null || a.isFinishing());
		assertNotNull(a.findViewById(id));
	}

	CitaPrevia.Paciente conCalendario(CitaPrevia.Paciente p) {
		return new CitaPrevia.Paciente(p.nombre, p.nseg, p.fnac, p.tipoid, p.dni, calendar, "30");
	}

	static CitaPrevia.Paciente juan() {
		return new CitaPrevia.Paciente("juan", "AN1234567813", "5-6-1975", "1", "X1234567L");
	}

	/** Starts the app with the patient saved, taps it and picks an item of the consultation popup. */
	CitaPreviaCita pedir(CitaPrevia.Paciente p, int item) {
		save(p);
		main = Robolectric.setupActivity(CitaPrevia.class);
		ListView list = (ListView) main.findViewById(R.id.lista_pacientes);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(CitaPreviaCita.class, intent).setup().get();
	}

	/** The free days in date order. */
	static ArrayList<CitaPreviaCita.Cita> porFecha(CitaPreviaCita c) {
		ArrayList<CitaPreviaCita.Cita> dias = new ArrayList<>(c.listCitas);
		dias.sort(Comparator.comparing((CitaPreviaCita.Cita d) -> Integer.parseInt(d.anio))
				.thenComparing(d -> Integer.parseInt(d.mes)).thenComparing(d -> Integer.parseInt(d.dia)));
		return dias;
	}

	/** Touches the calendar at the given point of the view. */
	static void touch(View view, float x, float y) {
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(down);
	}

	/** Touches the calendar cell of a free day, going to the next month when it is not shown. */
	static void tapDay(CitaPreviaCita c, CitaPreviaCita.Cita dia) throws Exception {
		Field cells = CalendarView.class.getDeclaredField("mCells");
		cells.setAccessible(true);
		int position = c.listCitas.indexOf(dia);
		for (int month = 0; month < 2; month++) {
			for (Cell[] row : (Cell[][]) cells.get(c.mView))
				for (Cell cell : row)
					if (cell.getPosition() == position) {
						touch(c.mView, cell.getBound().centerX(), cell.getBound().centerY());
						return;
					}
			c.mView.nextMonth();
		}
		fail("day not shown: " + dia);
	}

	/** Books the first free hour of the first free day through the screens; returns the hour. */
	static String book(CitaPreviaCita c) throws Exception {
		waitForView(c, R.id.calendar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		tapDay(c, porFecha(c).get(0));
		ListView horas = (ListView) c.findViewById(R.id.list_view_horas);
		waitFor(() -> horas.getAdapter() != null && horas.getAdapter().getCount() > 0);
		String hora = c.list_citas_horas.get(0).hora;
		horas.performItemClick(horas.getAdapter().getView(0, null, horas), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForView(c, R.id.cambiar_cita);
		return hora;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void job8_bookAnAppointment() throws Exception {
		CitaPreviaCita c = pedir(conCalendario(ana()), R.id.medico);
		waitForView(c, R.id.calendar);
		assertEquals("Paciente: ANA GARCIA LOPEZ", text(c, R.id.title_nombre));
		assertEquals("Profesional: DRA. MARTA RUIZ", text(c, R.id.title_doctor));
		assertEquals("Centro: C.S. Centro", text(c, R.id.title_centro));
		CitaPreviaCita.Cita dia = porFecha(c).get(0);
		String hora = book(c);
		assertEquals("Cita asignada", ShadowToast.getTextOfLatestToast());
		BookingSite.Cita cita = site.cita("AN0000000102", "medico");
		assertEquals(hora, cita.hora);
		assertEquals(dia.dia + "/" + dia.mes + "/" + dia.anio, cita.dia.getDayOfMonth() + "/" + cita.dia.getMonthValue() + "/" + cita.dia.getYear());
		assertEquals(dia.dia + "/" + dia.mes + "/" + dia.anio, text(c, R.id.text_dia));
		Cursor events = c.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] { "_id", "title", "calendar_id" }, null, null, null);
		assertTrue(events.moveToFirst());
		assertEquals("Cita para el médico para ANA GARCIA LOPEZ", events.getString(1));
		assertEquals(calendar, events.getString(2));
		assertEquals(events.getString(0), CitaPreviaPacienteTest.saved().get(0).event_uri);
		Cursor reminders = c.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, new String[] { "minutes" }, null, null, null);
		assertTrue(reminders.moveToFirst());
		assertEquals(30, reminders.getInt(0));
	}

	@Test
	public void job9_wrongDataShowsTheSiteMessage() {
		CitaPreviaCita c = pedir(new CitaPrevia.Paciente("ana", "AN0000000102", "1-2-1980", "1", "87654321X"), R.id.medico);
		waitFor(c::isFinishing);
		assertEquals("Los datos introducidos no corresponden a ningún usuario. Revíselos e inténtelo de nuevo.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job9_withoutNetwork() {
		save(ana());
		main = Robolectric.setupActivity(CitaPrevia.class);
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ListView list = (ListView) main.findViewById(R.id.lista_pacientes);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void job10_existingBookingIsShown() throws Exception {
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
		return "<html><body>" + body + "<input type=\"hidden\" name=\"javax.faces.ViewState\" value=\"" + state + "\"/></body></html>";
	}

	@Test
	public void dayPickerPageAcrossTheNewYear() throws Exception {
		CitaPreviaCita c = Robolectric.buildActivity(CitaPreviaCita.class).setup().get();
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
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals("[30/12/" + year + ", 31/12/" + year + ", 4/1/" + (year + 1) + "]", dias.toString());
		assertEquals("d31", dias.get(1).id);
		assertEquals("DR. X", c.doctor);
		assertEquals("C.S. Y", c.centro);
	}

	@Test
	public void viewStateIsKeptWhenAPageHasNone() throws Exception {
		CitaPreviaCita c = Robolectric.buildActivity(CitaPreviaCita.class).setup().get();
		Field state = CitaPreviaCita.class.getDeclaredField("jsfState");
		state.setAccessible(true);
		c.setJsf(page("estado-1", ""));
		c.setJsf("<html><body><p>sin estado</p></body></html>");
		assertEquals("estado-1", state.get(null));
		c.setJsf(page("estado-2", ""));
		assertEquals("estado-2", state.get(null));
	}
}
