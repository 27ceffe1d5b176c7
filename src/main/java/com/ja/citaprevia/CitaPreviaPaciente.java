/*
 * Edits one entry of a patient list, or adds a new one, through a form screen and hands the
 * updated list back as the activity result. onCreate fills the form from the list and index passed
 * in the launching intent. It wires a checkbox that, once contacts and calendar permissions are
 * granted, loads the device calendars into a spinner next to a reminder spinner, and it wires a
 * save button. Saving runs DataChanged, which checks the health card number with a mod-97 test and
 * requires a valid identity document for patients aged 14 or more. DataChanged then appends a new
 * patient or updates the changed fields in place. The save handler turns its result into
 * RESULT_OK, a toast showing the message left in cause, or RESULT_CANCELED when nothing changed.
 */
package com.ja.citaprevia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CALENDAR;

public class CitaPreviaPaciente extends Activity {

    private Context context;
    private Activity activity;
    /**
     * Index of the patient being edited in lista_pacientes; -1 means the form adds a new patient,
     * and both DataChanged and the save handler branch on that value.
     */
    private Integer position = -1;
    /**
     * The list received from the launching intent and returned in the result intent; DataChanged
     * mutates its entries in place and appends to it.
     */
    private ArrayList<CitaPrevia.Paciente> lista_pacientes;
    /**
     * Last validation message set by DataChanged or comprobar_nuss; the save handler shows it when
     * DataChanged returns null, and DataChanged resets it to null on each call.
     */
    private String cause = null;
    private Spinner calendars_view = null, reminder_view = null;
    /**
     * calendars_id and calendars_name are parallel lists rebuilt from calendars, so a calendar
     * spinner position indexes both.
     */
    private ArrayList<String> calendars_id = new ArrayList<>();
    private ArrayList<String> calendars_name = new ArrayList<>();
    /**
     * Each pair holds a calendar id as its name and the calendar's display name as its value, as
     * unpacked by refillCalendars.
     */
    private ArrayList<NameValuePair> calendars = new ArrayList<>(2);

    /**
     * Reminder lengths in minutes, parallel to time_reminders, so spinner index 10 shows "1 día"
     * and stores "1440".
     */
    private String[] time_reminders_values = {"10", "15", "20", "25", "30", "45", "60", "120", "180", "720", "1440", "2880", "10080"};
    private String[] time_reminders = {"10 Minutos", "15 Minutos", "20 Minutos",  "25 Minutos", "30 Minutos", "45 Minutos", "1 Hora", "2 Horas", "3 Horas", "12 Horas", "1 día", "2 días", "1 Semana"};

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one hasCorrectPermissions uses.
        if(requestCode == 1) {
            CheckBox create_event_view = (CheckBox) findViewById(R.id.create_event);
            // Unchecking first fires the checkbox listener with false, which disables both
            // spinners, so a denied request leaves the box unchecked and the spinners off.
            create_event_view.setChecked(false);
            for (int i = 0; i < permissions.length; i++) {
                // Any permission not granted ends here with the box left unchecked.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    return;

            }
            // When everything is granted, the click checks the box again and fires the listener,
            // whose permission check now passes and loads the calendars.
            create_event_view.performClick();
        }
    }

    /**
     * Returns true when all three permissions are held. If any is missing it starts an
     * asynchronous request and returns false, and the outcome arrives in
     * onRequestPermissionsResult.
     */
    public Boolean hasCorrectPermissions() {
        // Below Marshmallow, permissions are granted at install time, so the method falls through
        // to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (ContextCompat.checkSelfPermission(context, READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, READ_CALENDAR) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{READ_CONTACTS, READ_CALENDAR, WRITE_CALENDAR}, 1);
                return false;
            } else return true;

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_White);
        setContentView(R.layout.new_user);

        context = this;
        // hasCorrectPermissions reads context and activity, so they must be set before the
        // checkbox listener can run.
        activity = (Activity) context;

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.documentos, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        EditText nombre_view = (EditText) findViewById(R.id.nombre);
        Spinner documento_view = (Spinner) findViewById(R.id.documento);
        CheckBox create_event_view = (CheckBox) findViewById(R.id.create_event);
        calendars_view = (Spinner) findViewById(R.id.calendar);
        reminder_view = (Spinner) findViewById(R.id.reminder);
        EditText ntarjeta_view = (EditText) findViewById(R.id.ntarjeta);
        DatePicker fecha_picker = (DatePicker) findViewById(R.id.fecha_nacimiento);
        EditText id_documento_view = (EditText) findViewById(R.id.id_documento);
        Button guardar_button = (Button) findViewById(R.id.mGuardar);

        documento_view.setAdapter(adapter);

        // Touching the left part of the header closes the screen
        ImageView header = (ImageView) findViewById(R.id.cabecera);
        header.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event){
                if (event.getX() < 0.35 * view.getWidth()) {
                    finish();
                    return true;
                }
                return false;
            }
        });

        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A position of -1 makes onCreate leave the form empty for a new patient.
                position = extras.getInt("position");
                lista_pacientes = extras.getParcelableArrayList("pacientes");

                if (position != -1) {
                    nombre_view.setText(lista_pacientes.get(position).nombre);
                    ntarjeta_view.setText(lista_pacientes.get(position).nseg);
                    // tipoid is stored 1-based while spinner positions are 0-based, so stored "1"
                    // selects the first document type.
                    documento_view.setSelection(Integer.parseInt(lista_pacientes.get(position).tipoid) - 1);
                    id_documento_view.setText(lista_pacientes.get(position).dni);

                    // fnac is stored as day-month-year with dashes, as DataChanged writes it, so
                    // tdate holds day, month and year in that order.
                    String[] tdate = lista_pacientes.get(position).fnac.split("-");
                    // The month is reduced by one to match the 0-based months the picker returns
                    // through getMonth.
                    Integer month = Integer.parseInt(tdate[1]) - 1;
                    fecha_picker.updateDate(month, tdate[0], tdate[2]);

                    if (!lista_pacientes.get(position).calendar_id.equals("")) {
                        // Setting this before the listener is attached means loading a patient
                        // never triggers a permission request.
                        create_event_view.setChecked(true);

                        // The box is already checked, so the calendars are read here directly
                        // instead of through the listener's permission path.
                        calendars = ApiUtils.readCalendars(getBaseContext());
                        initListView();

                        for (int i = 0;i < calendars.size(); i++) {
                            // The stored calendar_id is compared with each pair's name, the
                            // calendar id; the match's index is valid for the spinner because
                            // initListView built its adapter from the same list in the same order.
                            if (calendars.get(i).getName().equals(String.valueOf(lista_pacientes.get(position).calendar_id))) {
                                calendars_view.setSelection(i);
                                break;
                            }
                        }

                        initListViewReminder();

                        // The stored minutes are looked up in time_reminders_values; the same
                        // index selects the label in the reminder spinner, since both arrays have
                        // 13 entries.
                        for (int i = 0; i < time_reminders.length; i++) {
                            if (time_reminders_values[i].equals(lista_pacientes.get(position).reminder_minutes)) {
                                reminder_view.setSelection(i);
                                break;
                            }
                        }
                    } else {
                        // A patient without a calendar_id starts with both spinners disabled.
                        create_event_view.setChecked(false);

                        calendars_view.setEnabled(false);
                        calendars_view.setClickable(false);

                        reminder_view.setEnabled(false);
                        reminder_view.setClickable(false);
                    }


                }
            }


            create_event_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // When permissions are missing, the box stays checked here while the
                        // request runs; onRequestPermissionsResult then unchecks it and clicks it
                        // again only if everything was granted.
                        if (hasCorrectPermissions()) {
                            calendars = ApiUtils.readCalendars(getBaseContext());
                            // With no calendars on the device a dialog is shown and the box is
                            // unchecked again, which re-enters this listener with false and
                            // disables the spinners.
                            if (calendars.size() == 0){
                                AlertDialog.Builder dialog = new AlertDialog.Builder(CitaPreviaPaciente.this);
                                dialog.setView(getLayoutInflater().inflate(R.layout.arr_dialog, null))
                                        .setCancelable(false)
                                        .setPositiveButton("Bueno, vale!",
                                            null);
                                dialog.create().show();
                                buttonView.setChecked(false);
                            } else {
                                // Both adapters are rebuilt on each check, so the calendar spinner
                                // reflects the calendars read just above.
                                initListView();
                                initListViewReminder();

                                calendars_view.setEnabled(true);
                                calendars_view.setClickable(true);

                                reminder_view.setEnabled(true);
                                reminder_view.setClickable(true);
                            }
                        }
                    } else {
                        calendars_view.setEnabled(false);
                        calendars_view.setClickable(false);

                        reminder_view.setEnabled(false);
                        reminder_view.setClickable(false);
                    }
                }
            });

            guardar_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view == findViewById(R.id.mGuardar)) {
                        // A non-null list means a validated add or a real change; null means
                        // either a validation failure, with cause set, or an edit that changed
                        // nothing.
                        ArrayList<CitaPrevia.Paciente> lista_modificada = DataChanged(lista_pacientes);

                        if (lista_modificada != null){
                            String action = "Datos de familiar modificados";
                            if (position == -1)
                                action = "Familiar añadido";

                            lista_pacientes = lista_modificada;
                            // The result intent copies the launching intent, carries the updated
                            // list under "pacientes" and uses its action to say whether a patient
                            // was added or modified.
                            setResult(
                                    Activity.RESULT_OK,
                                    (new Intent(getIntent()).putParcelableArrayListExtra("pacientes", lista_pacientes)).setAction(action)
                            );
                            finish();
                        } else if (cause != null) {
                            Toast.makeText(getApplicationContext(), cause, Toast.LENGTH_LONG).show();
                        } else {
                            // An edit with no differences returns RESULT_CANCELED with action
                            // "Cancelado" rather than an unchanged list.
                            setResult(
                                    Activity.RESULT_CANCELED,
                                    (new Intent(getIntent())).setAction("Cancelado")
                            );
                            finish();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Any exception during setup is shown to the user as a toast with its text instead of
            // ending the activity.
            Toast.makeText(this, "onCreate"+e, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Validates the form, then for a new patient appends an entry, or for an existing one copies
     * each differing field into the entry at position. It returns the same list object it was
     * given, or null with cause set on a validation failure, or null with cause left null when an
     * edit changed nothing.
     */
    public ArrayList<CitaPrevia.Paciente> DataChanged(ArrayList<CitaPrevia.Paciente> lista_pacientes) {
        EditText nombre_view = (EditText) findViewById(R.id.nombre);
        Spinner documento_view = (Spinner) findViewById(R.id.documento);
        EditText ntarjeta_view = (EditText) findViewById(R.id.ntarjeta);
        DatePicker fecha_picker = (DatePicker) findViewById(R.id.fecha_nacimiento);
        EditText id_documento_view = (EditText) findViewById(R.id.id_documento);
        CheckBox create_event_view = (CheckBox) findViewById(R.id.create_event);

        Boolean changed = false;
        // Clearing cause here lets the save handler tell "nothing changed" apart from "invalid
        // input".
        cause = null;
        // This slash-separated, day-first form exists only for mayor_edad; getMonth is 0-based,
        // hence the added one.
        String fecha_nueva = String.valueOf(fecha_picker.getDayOfMonth()) + '/' + (fecha_picker.getMonth() + 1) + '/' + (fecha_picker.getYear());
        // comprobar_nuss sets cause itself before returning false.
        if (!comprobar_nuss(ntarjeta_view.getText().toString())) {
            return null;
        } else {
            // Only patients aged 14 or more must give a document number.
            if (mayor_edad(fecha_nueva) && id_documento_view.getText().toString().equals("")){
                cause = "Debe introducir el número de su documento identificativo (DNI, pasaporte o similar).";
                return null;
            }
            // Position 0 of the document type spinner gets the NIF/NIE letter check; other
            // document types are only required to be non-empty.
            if (mayor_edad(fecha_nueva) && documento_view.getSelectedItemPosition() == 0 && !isNifNie(id_documento_view.getText().toString().toUpperCase())){
                cause = "Dni incorrecto, debe introducir su documento identificativo.";
                return null;
            }
            // charAt(0) is reached only for adults, and the check above has already ensured their
            // number is not empty; only one leading zero is dropped per save.
            if (mayor_edad(fecha_nueva) && id_documento_view.getText().toString().charAt(0) == '0'){
                id_documento_view.setText(id_documento_view.getText().toString().substring(1));
            }
            // Upper-casing the card text before any comparison means a change of case alone is
            // stored, and an "an" prefix is saved as "AN".
            ntarjeta_view.setText(ntarjeta_view.getText().toString().toUpperCase());
            if (position == -1) {
                try {
                    // With the box checked, the calendar id and reminder minutes are taken at the
                    // spinners' positions from the parallel lists and stored with the new patient.
                    if (create_event_view.isChecked())
                        lista_pacientes.add(
                                new CitaPrevia.Paciente(
                                        nombre_view.getText().toString(),
                                        ntarjeta_view.getText().toString(),
                                        fecha_picker.getDayOfMonth() + "-" + (fecha_picker.getMonth() + 1) + "-" + fecha_picker.getYear(),
                                        Integer.toString(documento_view.getSelectedItemPosition() + 1),
                                        id_documento_view.getText().toString().toUpperCase(),
                                        calendars_id.get(calendars_view.getSelectedItemPosition()),
                                        time_reminders_values[reminder_view.getSelectedItemPosition()]
                                )
                        );
                    else
                        lista_pacientes.add(
                                new CitaPrevia.Paciente(
                                        nombre_view.getText().toString(),
                                        ntarjeta_view.getText().toString(),
                                        fecha_picker.getDayOfMonth() + "-" + (fecha_picker.getMonth() + 1) + "-" + fecha_picker.getYear(),
                                        Integer.toString(documento_view.getSelectedItemPosition() + 1),
                                        id_documento_view.getText().toString().toUpperCase()
                                )
                        );
                } catch (Exception e) {
                    // A failure while adding is reported as a toast, and the method still goes on
                    // to return the list.
                    Toast.makeText(this, "onAddingUser: " + e, Toast.LENGTH_LONG).show();
                }
            } else {
                // The stored date is split into day, month and year so that each part can be
                // compared with the picker's values.
                String[] tdate = lista_pacientes.get(position).fnac.split("-");

                if (!nombre_view.getText().toString().equals(lista_pacientes.get(position).nombre)) {
                    changed = true;
                    lista_pacientes.get(position).nombre = nombre_view.getText().toString();
                }

                if (!ntarjeta_view.getText().toString().equals(lista_pacientes.get(position).nseg)) {
                    changed = true;
                    lista_pacientes.get(position).nseg = ntarjeta_view.getText().toString();
                }

                // The picker's 0-based month is raised by one before comparing it with the stored
                // 1-based month.
                if (fecha_picker.getDayOfMonth() != Integer.parseInt(tdate[0]) || fecha_picker.getMonth() + 1 != Integer.parseInt(tdate[1]) || fecha_picker.getYear() != Integer.parseInt(tdate[2])) {
                    changed = true;
                    lista_pacientes.get(position).fnac = fecha_picker.getDayOfMonth() + "-" + (fecha_picker.getMonth() + 1) + "-" + fecha_picker.getYear();
                }

                if (documento_view.getSelectedItemPosition() != Integer.parseInt(lista_pacientes.get(position).tipoid) - 1) {
                    changed = true;
                    lista_pacientes.get(position).tipoid = Integer.toString(documento_view.getSelectedItemPosition() + 1);
                }

                if (!id_documento_view.getText().toString().toUpperCase().equals(lista_pacientes.get(position).dni)) {
                    changed = true;
                    lista_pacientes.get(position).dni = id_documento_view.getText().toString().toUpperCase();
                }

                // Calendar settings have three transitions: newly enabled stores both calendar and
                // reminder; newly disabled clears both to ""; still enabled compares each one
                // against the spinners.
                if (create_event_view.isChecked() && lista_pacientes.get(position).calendar_id.equals("")) {
                    changed = true;
                    lista_pacientes.get(position).calendar_id = calendars_id.get(calendars_view.getSelectedItemPosition());
                    lista_pacientes.get(position).reminder_minutes = time_reminders_values[reminder_view.getSelectedItemPosition()];
                } else if (!create_event_view.isChecked() && !lista_pacientes.get(position).calendar_id.equals("")) {
                    changed = true;
                    lista_pacientes.get(position).calendar_id = lista_pacientes.get(position).reminder_minutes = "";
                } else if (create_event_view.isChecked() && !lista_pacientes.get(position).calendar_id.equals("")) {
                    if (!lista_pacientes.get(position).calendar_id.equals(calendars_id.get(calendars_view.getSelectedItemPosition()))) {
                        changed = true;
                        lista_pacientes.get(position).calendar_id = calendars_id.get(calendars_view.getSelectedItemPosition());
                    }

                    if (!lista_pacientes.get(position).reminder_minutes.equals(time_reminders_values[reminder_view.getSelectedItemPosition()])) {
                        changed = true;
                        lista_pacientes.get(position).reminder_minutes = time_reminders_values[reminder_view.getSelectedItemPosition()];
                    }
                }

                // Returning null for an unchanged edit makes the save handler cancel instead of
                // reporting a modification.
                if (!changed)
                    return null;
            }
        }
        return lista_pacientes;
    }

    private String fix_dni(String dni) {
        if (dni.length() != 0 & dni.length() <= 9)
            for (int i = 0; i < 9 - dni.length(); i++)
                dni = "0" + dni;
        return dni.toUpperCase();
    }

    /**
     * Returns true when birth_date, given as day/month/year, is at least 14 full years before
     * today's date. Today's date is formatted with the same pattern so that both split into the
     * same parts.
     */
    private Boolean mayor_edad(String birth_date) {
        final String pattern = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        String date_now = sdf.format(new Date().getTime());
        Integer edad = 14;
        String today_year = date_now.split("/")[2];
        String today_month = date_now.split("/")[1];
        String today_day = date_now.split("/")[0];
        String birth_year = birth_date.split("/")[2];
        String birth_month = birth_date.split("/")[1];
        String birth_day = birth_date.split("/")[0];

        // Age 14 is reached when the year gap exceeds 14, or equals 14 and this year's birthday
        // has passed; with a gap of 14, birth month 5 and current month 3, the result is false.
        return (Integer.parseInt(today_year) - Integer.parseInt(birth_year) > edad) ||
                (Integer.parseInt(today_year) - Integer.parseInt(birth_year) == edad && (Integer.parseInt(today_month) > Integer.parseInt(birth_month) ||
                (Integer.parseInt(today_month) == Integer.parseInt(birth_month) && Integer.parseInt(today_day) >= Integer.parseInt(birth_day))));
    }

    /**
     * Accepts a 12-character card number: a 2-character prefix, 8 digits and 2 check digits. The
     * prefix is numeric or "AN" in any case, and "AN" counts as 60. Every failure sets cause, and
     * an empty input gets its own message.
     */
    private Boolean comprobar_nuss(String nuss) {
        Long num;
        if (nuss.length() != 0) {
            if (nuss.length() == 12 && !nuss.equals("            ")) {
                String pr = nuss.substring(0, 2);
                String nus = nuss.substring(2, 10);
                String dc = nuss.substring(10, 12);
                try {
                    // A prefix such as "00" or a negative number is rejected; text that is neither
                    // a number nor "AN" throws and is caught below.
                    if (pr.toUpperCase().equals("AN") || Integer.parseInt(pr) > 0) {
                        if (nus.length() < 8) {
                            for (int i = nus.length(); i < 8; i++) {
                                nus = '0' + nus;
                            }
                        }
                        // When the 8-digit body starts with 0, the prefix is scaled by 10^7
                        // instead of 10^8.
                        if (nus.charAt(0) == '0') {
                            if (pr.toUpperCase().equals("AN")) {
                                num = Long.parseLong("60") * Long.parseLong("10000000");
                            } else {
                                num = Integer.parseInt(pr) * Long.parseLong("10000000");
                            }
                        } else {
                            if (pr.toUpperCase().equals("AN")) {
                                num = Long.parseLong("60") * Long.parseLong("100000000");
                            } else {
                                num = Integer.parseInt(pr) * Long.parseLong("100000000");
                            }
                        }
                        num += Long.parseLong(nus);
                        Integer constante = 97;
                        // For prefix "28" and body "12345678", num is 2812345678 and num % 97 is
                        // 40, so "281234567840" passes.
                        Long aux = num % constante;
                        // The remainder is zero-padded to two digits before comparing, so a
                        // remainder of 5 must appear as "05".
                        if (!dc.equals(aux < 10 ? ("0" + aux) : String.valueOf(aux))) {
                            cause = "El número de la Tarjeta Sanitaria introducido no es correcto";
                            return false;
                        }
                        return true;
                    } else {
                        cause = "El número de la Tarjeta Sanitaria introducido no es correcto";
                        return false;
                    }
                } catch (NumberFormatException nfe) {
                    cause = "El número de la Tarjeta Sanitaria introducido no es correcto";
                    return false;
                }
            } else {
                cause = "El número de la Tarjeta Sanitaria debe tener 12 dígitos";
                return false;
            }
        }
        cause = "Introduzca el número de la tarjeta sanitaria";
        return false;
    }

    /**
     * Accepts 1 to 8 digits followed by a control letter, in either case. A leading X, Y or Z
     * stands for the digit 0, 1 or 2. The letter must be the one at (number mod 23) in the
     * reference string; for example, 12345678 % 23 = 14 selects 'Z', so "12345678Z" passes.
     */
    public static boolean isNifNie(String id) {
        String cadenaId = id;
        if(id.toUpperCase().startsWith("X") || id.toUpperCase().startsWith("Y") || id.toUpperCase().startsWith("Z")){
            // la letra inicial del NIE vale 0, 1 o 2
            cadenaId = "XYZ".indexOf(id.toUpperCase().charAt(0)) + id.substring(1);
        }

        // verificamos si el DNI es valido
        Pattern patternDNI = Pattern.compile("(\\d{1,8})([TRWAGMYFPDXBNJZSQVHLCKEtrwagmyfpdxbnjzsqvhlcke])");

        Matcher matcherDNI = patternDNI.matcher(cadenaId);
        if (matcherDNI.matches()) {
            String letra = matcherDNI.group(2);

            // At most 8 digits are matched, so the value always fits in an int. For "X1234567L"
            // the number is 1234567, 1234567 % 23 = 19 selects 'L' and the id passes.
            int dni = Integer.parseInt(matcherDNI.group(1));
            dni = dni % 23;
            String reference = "TRWAGMYFPDXBNJZSQVHLCKE";
            reference = reference.substring(dni, dni + 1);

            if (reference.equalsIgnoreCase(letra))
                return true;
            else
                return false;
        }
        return false;
    }


    //CALENDAR
    private void refillCalendars() {
        // Fresh lists replace the old ones so that repeated loads do not accumulate calendars, and
        // the ids and names stay index-aligned.
        calendars_name = new ArrayList<>();
        calendars_id = new ArrayList<>();
        for (int i = 0; i< calendars.size(); i++) {
            calendars_id.add(calendars.get(i).getName());
            calendars_name.add(calendars.get(i).getValue());
        }
    }

    /**
     * Rebuilds the id and name lists from calendars and shows the names in the calendar spinner;
     * any error is only printed.
     */
    private void initListView() {
        refillCalendars();

        try {
            refreshListViewCalendars(calendars_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshListViewCalendars(List<String> _Titles) {
        // The adapter shows display names, while DataChanged maps the selected position back to an
        // id through calendars_id.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, _Titles);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        calendars_view.setAdapter(arrayAdapter);
        registerForContextMenu(calendars_view);
    }

    private void initListViewReminder() {
        try {
            // The reminder spinner shows the labels; the chosen index is mapped to minutes through
            // time_reminders_values.
            refreshListViewReminders(time_reminders);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshListViewReminders(String[] _Titles) {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, _Titles);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reminder_view.setAdapter(arrayAdapter);
        registerForContextMenu(reminder_view);
    }
}
