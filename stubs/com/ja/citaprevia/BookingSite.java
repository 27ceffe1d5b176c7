/*
 * Serves HTML pages from a local HTTP server, built from patient, centre, type and weekday rows
 * read from a semicolon-separated data file. Each request's query string and body are merged into
 * one form map, and a session is found by its SESION cookie or created with a new one. Under the
 * session's lock, a POST whose javax.faces.ViewState differs from the one on the last page served
 * gets an expired-session error, and each page built by pagina issues a fresh view state. portada
 * checks the card, birth date and document against the patient rows and stores the match in the
 * session; agenda then takes the patient from choosing a consultation, to the free days, to an
 * hour, to acceptance, or to cancelling. Free hours are six half-hour slots starting at 9, or at
 * 16 on "tarde" weekdays, less those booked at the same centre and consultation. Bookings are kept
 * per card and consultation, and the free hours are checked again when a booking is accepted.
 */
package com.ja.citaprevia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the health service's booking web site, which can't be had here: a small HTTP
 * server on localhost serving the pages that CitaPreviaCita reads. It keeps
 * sessions by cookie and their view state, identifies patients against its data file
 * (stubs/booking-site.txt), works the free days and hours out from today and keeps bookings in
 * memory while it runs. Start it and point the app's "Configuracion" url_base at url().
 */
public class BookingSite {

	static final String[] MESES = { "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
			"Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre" };

	/** A booking: the day, the hour, the centre's value and the professional. */
	public static class Cita {
		public LocalDate dia;
		public String hora, centro, profesional;
	}

	static class Sesion {
		String viewState;
		String[] paciente;
		String consulta, centro, tipo, hora;
		LocalDate dia;
	}

	private final List<String[]> pacientes = new ArrayList<>();
	private final Map<String, String[]> centros = new LinkedHashMap<>();
	private final List<String[]> tipos = new ArrayList<>();
	private String tardes = "";
	private int completo;
	private final Map<String, Cita> citas = new ConcurrentHashMap<>();
	private final Map<String, Sesion> sesiones = new ConcurrentHashMap<>();
	private final HttpServer server;

	public BookingSite(Path datos) throws IOException {
		for (String line : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
			String[] f = line.split(";", -1);
			if (f[0].equals("paciente"))
				pacientes.add(f);
			else if (f[0].equals("centro"))
				centros.put(f[1], f);
			else if (f[0].equals("tipo"))
				tipos.add(f);
			else if (f[0].equals("tarde"))
				tardes = f[1];
			else if (f[0].equals("completo"))
				completo = Integer.parseInt(f[1]);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The app's url_base for this server. */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/pages/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The booking that the patient with this card holds for a consultation (medico, pediatra, enfermeria). */
	public Cita cita(String tarjeta, String consulta) {
		return citas.get(tarjeta + "/" + consulta);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			String[] kv = part.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		Sesion s = null;
		for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String c : cookie.split(";\\s*"))
				if (c.startsWith("SESION=") && s == null)
					s = sesiones.get(c.substring(7));
		if (s == null) {
			String id = UUID.randomUUID().toString();
			sesiones.put(id, s = new Sesion());
			ex.getResponseHeaders().add("Set-Cookie", "SESION=" + id + "; Path=/");
		}
		String path = ex.getRequestURI().getPath();
		String html;
		synchronized (s) {
			if (ex.getRequestMethod().equals("POST") && !form.getOrDefault("javax.faces.ViewState", "").equals(s.viewState))
				html = "<html><body>" + error("La sesión ha caducado. Vuelva a acceder.") + "</body></html>";
			else if (path.endsWith("/portada.jsf"))
				html = portada(s, form);
			else if (path.endsWith("/pedirCita.jsf") && s.paciente != null)
				html = agenda(s, form);
			else
				html = pagina(s, error("Debe identificarse para pedir cita."));
		}
		byte[] out = html.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Every page carries a new view state, which the next POST must send back. */
	private String pagina(Sesion s, String contenido) {
		s.viewState = UUID.randomUUID().toString();
		return "<html><body><form id=\"frm-body\">"
				+ (s.paciente == null ? "" : "<span class=\"usuario-logado\"> " + s.paciente[5] + " </span>")
				+ contenido + "<input type=\"hidden\" name=\"javax.faces.ViewState\" value=\"" + s.viewState
				+ "\"/></form></body></html>";
	}

	private static String error(String mensaje) {
		return "<div class=\"bx-mensajes \"><div class=\"error\"><span>" + mensaje + "</span></div></div>";
	}

	private static String boton(String clase, String id, String valor) {
		return "<input type=\"submit\" class=\"" + clase + "\" id=\"" + id + "\" name=\"" + id + "\" value=\"" + valor + "\"/>";
	}

	private String portada(Sesion s, Map<String, String> form) {
		if (form.containsKey("buttonDatosPersonalesAcceso"))
			return pagina(s, "<input name=\"fNumTarjetaSanitaria\"/><input name=\"fFechaNac\"/>"
					+ "<input name=\"tipoDocumento\"/><input name=\"documento\"/>" + boton("i-button", "buttonDNIDuplicado", "Acceder"));
		if (!form.containsKey("buttonDNIDuplicado"))
			return pagina(s, boton("i-button", "buttonDatosPersonalesAcceso", "Datos personales"));
		s.paciente = null;
		for (String[] p : pacientes)
			if (p[1].equalsIgnoreCase(form.getOrDefault("fNumTarjetaSanitaria", ""))
					&& fecha(p[2]).equals(fecha(form.getOrDefault("fFechaNac", "")))
					&& p[3].equals(form.get("tipoDocumento")) && p[4].equalsIgnoreCase(form.getOrDefault("documento", "")))
				s.paciente = p;
		if (s.paciente == null)
			return pagina(s, error("Los datos introducidos no corresponden a ningún usuario. Revíselos e inténtelo de nuevo."));
		return pagina(s, "<h2>Bienvenido</h2>");
	}

	/** d/M/yyyy with or without padding; LocalDate.MIN when the text is no date. */
	private static LocalDate fecha(String texto) {
		try {
			String[] f = texto.split("/");
			return LocalDate.of(Integer.parseInt(f[2]), Integer.parseInt(f[1]), Integer.parseInt(f[0]));
		} catch (RuntimeException e) {
			return LocalDate.MIN;
		}
	}

	private String agenda(Sesion s, Map<String, String> form) {
		String fuente = form.getOrDefault("javax.faces.source", "");
		if (form.containsKey("opcionSeleccionada"))
			s.consulta = null;
		if (form.containsKey("cb-centroAgenda") && centros(s).contains(form.get("cb-centroAgenda")))
			s.centro = form.get("cb-centroAgenda");
		if (form.containsKey("tipoCita") && tipos(s.consulta).contains(form.get("tipoCita")))
			s.tipo = form.get("tipoCita");
		String consulta = form.containsKey("btMedicinaFamilia") ? "medico" : form.containsKey("btPediatria") ? "pediatra"
				: form.containsKey("btTipoEnfermeria") ? "enfermeria" : null;
		if (consulta != null) {
			s.consulta = consulta;
			s.centro = centros(s).get(0);
			s.tipo = tipos(consulta).isEmpty() ? null : tipos(consulta).get(0);
			Cita cita = cita(s.paciente[1], consulta);
			return cita == null ? diasLibres(s) : pagina(s, "<div id=\"punto1\"><span>Fecha y hora:</span><span>"
					+ cita.dia.getDayOfMonth() + "/" + cita.dia.getMonthValue() + "/" + cita.dia.getYear() + "</span><span>"
					+ cita.hora + "</span><span>Lugar:</span><span>" + centros.get(cita.centro)[2] + "</span><span>"
					+ cita.profesional + "</span></div>" + boton("i-button", "frm-body:btCambiar", "Cambiar")
					+ boton("i-button", "frm-body:btAnular", "Anular"));
		}
		if (s.consulta == null)
			return pagina(s, boton("i-button", "btMedicinaFamilia", "Medicina de familia")
					+ boton("i-button", "btPediatria", "Pediatría") + boton("i-button", "btTipoEnfermeria", "Enfermería"));
		String clave = s.paciente[1] + "/" + s.consulta;
		if (fuente.startsWith("dia-")) {
			s.dia = LocalDate.parse(fuente.substring(4));
			s.hora = null;
			StringBuilder horas = new StringBuilder();
			for (String hora : horasLibres(s, s.dia))
				horas.append(boton("i-button hora big ", "hora-" + hora.replace(":", ""), hora));
			return pagina(s, horas.toString());
		}
		if (fuente.startsWith("hora-") && s.dia != null) {
			s.hora = fuente.substring(5, 7) + ":" + fuente.substring(7);
			return pagina(s, "<span>" + s.hora + "</span>" + boton("i-button", "aceptarCitaButton", "Aceptar"));
		}
		if (form.containsKey("aceptarCitaButton")) {
			if (s.dia == null || !horasLibres(s, s.dia).contains(s.hora))
				return pagina(s, error("La hora elegida ya no está libre."));
			Cita cita = new Cita();
			cita.dia = s.dia;
			cita.hora = s.hora;
			cita.centro = s.centro;
			cita.profesional = profesional(s);
			citas.put(clave, cita);
			return pagina(s, "<h2>Cita confirmada</h2>");
		}
		if (form.containsKey("frm-body:btAnular"))
			return pagina(s, "<h2>¿Anular la cita?</h2>" + boton("i-button", "frm-body:btConfirmarAnular", "Aceptar"));
		if (form.containsKey("frm-body:btConfirmarAnular")) {
			citas.remove(clave);
			return pagina(s, "<h2>Cita anulada</h2>");
		}
		return diasLibres(s);
	}

	private List<String> centros(Sesion s) {
		return List.of(s.paciente[8].split(","));
	}

	private List<String> tipos(String consulta) {
		List<String> ids = new ArrayList<>();
		for (String[] t : tipos)
			if (t[1].equals(consulta))
				ids.add(t[2]);
		return ids;
	}

	private String profesional(Sesion s) {
		return s.consulta.equals("enfermeria") ? s.paciente[7] : s.paciente[6];
	}

	/** Weekdays of the coming four weeks on which the centre, and the type if any, has consultation. */
	private List<LocalDate> dias(Sesion s) {
		String abiertos = centros.get(s.centro)[3];
		for (String[] t : tipos)
			if (t[1].equals(s.consulta) && t[2].equals(s.tipo))
				abiertos = abiertos.replaceAll("[^" + t[4] + "]", "");
		List<LocalDate> dias = new ArrayList<>();
		for (LocalDate d = LocalDate.now().plusDays(1); d.isBefore(LocalDate.now().plusDays(29)); d = d.plusDays(1))
			if (abiertos.contains(String.valueOf(d.getDayOfWeek().getValue())))
				dias.add(d);
		return dias;
	}

	/** Whether the day's hours are in the afternoon (the data file's "tarde" weekdays). */
	private boolean tarde(LocalDate dia) {
		return tardes.contains(String.valueOf(dia.getDayOfWeek().getValue()));
	}

	/** The day's hours, less those booked at the same centre and consultation; none on the full day. */
	private List<String> horasLibres(Sesion s, LocalDate dia) {
		List<String> horas = new ArrayList<>();
		List<LocalDate> dias = dias(s);
		if (!dias.contains(dia) || dias.indexOf(dia) == completo - 1)
			return horas;
		int inicio = tarde(dia) ? 16 : 9;
		for (int m = 0; m < 180; m += 30)
			horas.add(String.format("%02d:%02d", inicio + m / 60, m % 60));
		for (Map.Entry<String, Cita> c : citas.entrySet())
			if (c.getValue().dia.equals(dia) && c.getValue().centro.equals(s.centro) && c.getKey().endsWith("/" + s.consulta))
				horas.remove(c.getValue().hora);
		return horas;
	}

	private String diasLibres(Sesion s) {
		StringBuilder html = new StringBuilder("<div class=\"row u-mg-bottom\"><span>" + profesional(s) + "</span></div>");
		if (centros(s).size() == 1)
			html.append("<div class=\"row u-mg-bottom\"><span>").append(centros.get(s.centro)[2]).append("</span></div>");
		else {
			html.append("<select name=\"cb-centroAgenda\">");
			for (String c : centros(s))
				html.append("<option value=\"").append(c).append(c.equals(s.centro) ? "\" selected=\"selected\">" : "\">")
						.append(centros.get(c)[2]).append("</option>");
			html.append("</select>");
		}
		if (s.tipo != null) {
			html.append("<div class=\"jsf-radio\">");
			for (String[] t : tipos)
				if (t[1].equals(s.consulta))
					html.append("<span><input type=\"radio\" name=\"tipoCita\" id=\"tipoCita:").append(t[2]).append("\" value=\"")
							.append(t[2]).append(t[2].equals(s.tipo) ? "\" checked=\"checked\"/>" : "\"/>").append("<label>")
							.append(t[3]).append("</label></span>");
			html.append("</div>");
		}
		int mes = -1;
		for (LocalDate d : dias(s)) {
			if (d.getMonthValue() != mes) {
				html.append(mes == -1 ? "" : "</div>").append("<div class=\"six columns\"><h3>")
						.append(MESES[d.getMonthValue() - 1]).append("</h3>");
				mes = d.getMonthValue();
			}
			html.append(boton(tarde(d) ? "i-button big tarde                " : "i-button big                 ", "dia-" + d, String.valueOf(d.getDayOfMonth())));
		}
		return pagina(s, html.append(mes == -1 ? "" : "</div>").toString());
	}
}
