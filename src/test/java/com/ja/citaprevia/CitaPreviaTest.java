/*
 * Robolectric tests of the CitaPrevia activity. Each test either starts it with nothing saved, or
 * first writes patients with save() and then starts it with Robolectric.setupActivity. It then
 * checks which views the first screen holds, the rows of the patient list, or what the quit menu
 * item does.
 */
package com.ja.citaprevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CitaPreviaTest {

	static CitaPrevia.Paciente ana() {
		return new CitaPrevia.Paciente("ana", "AN0000000102", "1-2-1980", "1", "12345678Z");
	}

	/**
	 * Must run before setupActivity, as the tests here do, so the activity finds the patients when
	 * it starts.
	 */
	static void save(CitaPrevia.Paciente... pacientes) {
		Utility.WriteEventsFile(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(pacientes)));
	}

	/**
	 * Builds the adapter's view for row i with no view to recycle and reads the text of its
	 * TextView01.
	 */
	static String row(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.TextView01)).getText().toString();
	}

	@Test
	public void startWithoutPatientsShowsEmptyScreen() {
		CitaPrevia activity = Robolectric.setupActivity(CitaPrevia.class);
		assertNotNull(activity.findViewById(R.id.anadir_paciente));
		// With no patients there is no list view, so findViewById gives null.
		assertNull(activity.findViewById(R.id.lista_pacientes));
	}

	@Test
	public void savedPatientsAreListed() {
		save(ana(), new CitaPrevia.Paciente("luis", "AN0000000102", "3-4-2015", "1", ""));
		CitaPrevia activity = Robolectric.setupActivity(CitaPrevia.class);
		ListView list = (ListView) activity.findViewById(R.id.lista_pacientes);
		// The rows must keep the order in which the patients were saved.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("ana", row(list, 0));
		assertEquals("luis", row(list, 1));
	}

	@Test
	public void quitFromOptionsMenu() {
		CitaPrevia activity = Robolectric.setupActivity(CitaPrevia.class);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.quit));
		assertEquals("Hasta pronto!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
