/*
 * Keeps the list of family members (Paciente) whose appointments are managed, and lets the user
 * add, edit, delete or book for each one. On startup and on every restart, initInterface calls
 * loadUsers, which first moves any old users.txt data into users.xml, then reads users.xml through
 * Utility.decrypt and readXml into the shared list_users. Every change goes back through writeXml,
 * Utility.encrypt and Utility.WriteFile to users.xml, and then the list view is rebuilt. Adding
 * and editing happen in CitaPreviaPaciente, which hands back the whole list in onActivityResult;
 * tapping a row opens CitaPreviaCita for one Paciente chosen by consultation type.
 */
package com.ja.citaprevia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class CitaPrevia extends Activity {
	
    /**
     * SharedPreferences file that holds the per-version "newChanges" flags read in onCreate and
     * cleared by showNewChanges.
     */
    public final static String PREFS_NAME = "Configuracion";
	/**
	 * Patient list shared by every screen and handler here; loadUsers and onActivityResult replace
	 * it, and the delete action removes from it in place before saving.
	 */
	protected ArrayList<Paciente> list_users = new ArrayList<Paciente>();
	protected ProgressDialog LoadingData;
	protected ListView list_view_users;
	/**
	 * Whether the changes screen should be shown for the installed version, looked up under the
	 * key "newChanges" plus appVersion.
	 */
	boolean newChanges = false;
	String appVersion = "";
	/**
	 * When true, onCreate shows the changes screen whatever newChanges holds.
	 */
	private Boolean       debug           = false;
	
	/** La actividad de la lista se utiliza para la solicitud de codigo */
	private static final int GET_CODE = 0;

	/** Llamado cuando la actividad se crea por primera vez. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_White);
        
        // Read before the version lookup so the per-version flag can be fetched in the same try
        // block.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        try {
        	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        	// The key carries the version name, so a versionName of "1.2" reads "newChanges1.2"; a
        	// missing key gives false.
        	newChanges = sharedPreferences.getBoolean("newChanges" + appVersion, false);
        } catch (PackageManager.NameNotFoundException e) {
            newChanges = false;
			e.printStackTrace();
        }
        newChanges = false;
    	
    	// With newChanges cleared on the line above, debug alone decides between the changes
    	// screen and the patient list here.
    	if (newChanges || debug) showNewChanges();
    	else initInterface();
    }
    
    
    /**
     * Show activity new changes
     */
    private void showNewChanges()
	{
		// Shows the changes layout; the normal interface is only built after the siguiente button
		// is pressed.
		setContentView(R.layout.newchanges1);
		Button siguiente_btn = (Button)findViewById(R.id.siguiente);
		
		siguiente_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (view == findViewById(R.id.siguiente))
				{
		            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		            SharedPreferences.Editor _editor = settings.edit();
		            // Stores false under this version's key, so later launches of the same version
		            // go straight to initInterface.
		            _editor.putBoolean("newChanges" + appVersion, false);
		            _editor.commit();
		            initInterface();
				}
			}
		});
	}
    
    /** Lee de nuevo los pacientes guardados, que la cita puede haber cambiado (event_uri). */
    @Override
    protected void onRestart() {
        super.onRestart();
        initInterface();
    }

    private void initInterface() {

    	// The list must be loaded before choosing a layout, since an empty list selects main_empty
    	// instead of main.
    	loadUsers();
        
    	// Si no existen pacientes
    	if (list_users.size() == 0) setContentView(R.layout.main_empty);
        else
        {
        	setContentView(R.layout.main);
        	list_view_users = (ListView) findViewById(R.id.lista_pacientes);
        	
        	refreshListView(list_users);
        }
        
        // Looked up after either layout is set, so both main and main_empty must contain an
        // anadir_paciente button.
        Button boton_nuevo = (Button)findViewById(R.id.anadir_paciente);
    	boton_nuevo.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View view)
    		{
    			if (view == findViewById(R.id.anadir_paciente))
    			{
		        	Bundle datos = new Bundle();
					datos.putParcelableArrayList("pacientes", list_users);
					// Position -1 is sent instead of an existing index, which is what
					// modificar_paciente passes for the same target activity.
					datos.putInt("position", -1);
			        Intent i = new Intent(getBaseContext(), CitaPreviaPaciente.class);
			        i.putExtras(datos);
			        startActivityForResult(i, GET_CODE);
    				
    			}
    		}
    	});
    }

    private void loadUsers() {
    	
    	// Runs first so that data migrated from users.txt is already in users.xml when it is read
    	// just below.
    	checkMigrationtoXML(); // migra el fichero antiguo users.txt a XML si existe
        
        String result;
		try {
			result = Utility.ReadFile(this, "users.xml");
	        // An empty file leaves list_users as it was and only shows a toast; read, decrypt or
	        // parse failures are printed and also leave it unchanged.
	        if (result.length() == 0)
	        {
	            Toast.makeText(this, "No hay familiares", Toast.LENGTH_LONG).show();
	        }
			else
			{
				// The file holds encrypted text, so it is decrypted before being handed to the XML
				// parser.
				result = Utility.decrypt(result);
				list_users = readXml(result);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void refreshListView(ArrayList<Paciente> list_users)
    {

    	// Chooses the layout from the size of the list passed in, then rewires the add button
    	// because setContentView replaces the previous views.
    	if (list_users.size() == 0) setContentView(R.layout.main_empty);
        else
        {
        	setContentView(R.layout.main);
        	list_view_users = (ListView) findViewById(R.id.lista_pacientes);
        }
        
        Button boton_nuevo = (Button)findViewById(R.id.anadir_paciente);
    	boton_nuevo.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View view)
    		{
    			if (view == findViewById(R.id.anadir_paciente))
    			{
		        	Bundle datos = new Bundle();
					datos.putParcelableArrayList("pacientes", list_users);
					datos.putInt("position", -1);
			        Intent i = new Intent(getBaseContext(), CitaPreviaPaciente.class);
			        i.putExtras(datos);
			        startActivityForResult(i, GET_CODE);
    				
    			}
    		}
    	});
    	
        // A new adapter wraps the list given here, so the rows show that list as it is at this
        // call.
        list_view_users.setAdapter(new EfficientAdapter(this, list_users));
        
        list_view_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Booking needs a network; without one a toast is shown and no menu opens.
				if (CitaPrevia.this.isOnline())
				{
					Paciente p = list_users.get(position);
				      PopupMenu popup = new PopupMenu(CitaPrevia.this, view);
				      MenuInflater inflater = popup.getMenuInflater();
				      inflater.inflate(R.menu.popup_menu_tipoconsulta, popup.getMenu());
				      
				      
				      // Under-14 patients see only the pediatra item; everyone else sees medico
				      // and enfermeria but not pediatra.
				      if (p.requiresPediatra())
				      {
				      			popup.getMenu().findItem(R.id.medico).setVisible(false);
				      			popup.getMenu().findItem(R.id.enfermeria).setVisible(false);
				      }
				      else popup.getMenu().findItem(R.id.pediatra).setVisible(false);
				      
				      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								Bundle datos = new Bundle();
								
								// Both medico and pediatra map to type 0, and only enfermeria
								// gives type 1; getTextTipoConsulta turns these back into text,
								// picking pediatra or médico by age.
								int tipoconsulta = 0;
								
								if (item.getItemId() == R.id.enfermeria) tipoconsulta = 1; // Enfermeria
								
								Paciente p = list_users.get(position);
								// Sets the type on the object inside list_users itself, then that
								// object is parcelled into the Intent.
								p.setTipoConsulta(tipoconsulta);
								datos.putParcelable("paciente", p);
		
						        Intent intent = new Intent(CitaPrevia.this, CitaPreviaCita.class);
						        intent.setAction(Intent.ACTION_PICK);
								intent.putExtras(datos);
						        // Launched with ACTION_PICK and a custom directory MIME type,
						        // without waiting for a result.
						        startActivity(intent.setDataAndType(null, "vnd.android.cursor.dir/vnd.com.ja.citaprevia.date"));
						        
								return true;
							}
						});
				      
				      popup.show();
				}else
			    	Toast.makeText(getBaseContext(), "Sin conexión a internet", Toast.LENGTH_LONG).show();
	
			}
		});
        
        // Long-press on a row then goes through onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(list_view_users);
    }
    
    // if user are online
    public boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active; the
            // NullPointerException that follows is caught and reported as offline.
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu,
		View v, ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.lista_pacientes) {
	        super.onCreateContextMenu(menu, v, menuInfo);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.context_menu, menu);
			
			AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
	
				// The menu header shows the patient's name, taken from toString of the row that
				// was long-pressed.
				menu.setHeaderTitle(list_users.get(info.position).toString());
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterContextMenuInfo itemCM = (AdapterContextMenuInfo)item.getMenuInfo();
		
		switch (item.getItemId())
		{
		case R.id.eliminar_paciente:
			
			// The in-memory list is changed before saving, so a failed write still leaves the
			// patient gone from the list shown until the next reload.
			list_users.remove(itemCM.position);
			try {
				// Saves the whole remaining list, rewriting users.xml from scratch.
				Utility.WriteFile(this, Utility.encrypt(writeXml(list_users)), "users.xml");
				
				refreshListView(list_users);
		        
		        Toast.makeText(this, "Datos de familiar eliminados", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(this, "Error al eliminar datos del familiar", Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.modificar_paciente:
        	// Passes the full list plus the chosen index; the edited list comes back through
        	// onActivityResult under the same request code.
        	Bundle datos = new Bundle();
			datos.putParcelableArrayList("pacientes", list_users);
			datos.putInt("position", itemCM.position);
	        Intent i = new Intent(this, CitaPreviaPaciente.class);
	        i.putExtras(datos);
	        startActivityForResult(i, GET_CODE);
			break;
		}
		
		return true;
	}


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

	    // Only results for GET_CODE that were confirmed with RESULT_OK are applied; a cancelled
	    // edit keeps the current list.
	    if (requestCode == GET_CODE && resultCode == Activity.RESULT_OK) 
	    {	
	        if (data != null) {
	            
	        	try {
	        		Bundle datos = data.getExtras();
	        	
	        		if (datos != null) {
	        			Toast.makeText(this, data.getAction(), Toast.LENGTH_LONG).show();
	        			// The returned list replaces list_users wholesale and is then saved and
	        			// shown; any failure is reported in a toast beginning with "E: ".
	        			list_users = datos.getParcelableArrayList("pacientes");
		        		Utility.WriteFile(this, Utility.encrypt(writeXml(list_users)), "users.xml");
			        	refreshListView(list_users);
	        			
		        	}
	        	
	            } catch (Exception ex) {
	            	Toast.makeText(this, "E: " + ex, Toast.LENGTH_LONG).show();
	            }
	        }
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Bundle datos;
		
		switch (item.getItemId())
		{
        case R.id.new_user:
    		datos = new Bundle();
			datos.putParcelableArrayList("pacientes", list_users);
			// Same new-patient request as the anadir_paciente button, with position -1.
			datos.putInt("position", -1);
	        Intent i = new Intent(this, CitaPreviaPaciente.class);
	        i.putExtras(datos);
	        startActivityForResult(i, GET_CODE);
            break;
        case R.id.quit:
    		Toast.makeText(this, "Hasta pronto!", Toast.LENGTH_LONG).show();
    		// Closes only this activity.
    		super.finish();
            break;
		}
		return true;
	}
	
	
	
	//-- CONTROL DE LA MIGRACION A XML /// BACKWARD COMPATIBILITY
	
	void checkMigrationtoXML() {
		
		String result;
		try {
			// A missing users.txt throws FileNotFoundException, which is caught below as the
			// normal case with nothing to migrate.
			result = Utility.ReadFile(this, "users.txt");
	        if (result.length() != 0)
	        {

	        	// Parses the old line-based format with ListUsers and writes it straight into
	        	// users.xml.
	        	list_users = ListUsers(result);
				Utility.WriteFile(this, Utility.encrypt(writeXml(list_users)), "users.xml");

	        	// The list is reset so that loadUsers fills it again from users.xml rather than
	        	// from the old file.
	        	list_users = new ArrayList<Paciente>();
	        	
	        	// Borra el fichero txt antiguo
	            File dir = getFilesDir();
	            File file = new File(dir, "users.txt");
	            file.delete();
			}
		} catch (FileNotFoundException fe) {
            // No hay ningún fichero que comprobar
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	//------------- XML LIB CALLS ------------//
	
	public String WriteUsers(ArrayList<Paciente> model)
	{
        // Builds the old users.txt format: five "key:value" lines per patient, all separated by
        // CRLF.
        String to_save = "";
        int max = model.size();
        
        for(int i = 0; i < max; i++)
        {
        	to_save += "nombre:" + model.get(i).nombre + "\r\n" +
        			"nseg:" + model.get(i).nseg + "\r\n" +
        			"fnac:" + model.get(i).fnac + "\r\n" +
        			"tipoid:" + model.get(i).tipoid + "\r\n" +
        			"dni:" + model.get(i).dni;
        			
        	// No separator after the last patient, so two patients produce ten lines joined by
        	// nine CRLFs.
        	if (i != (max-1)) to_save += "\r\n";
        }
        
        return to_save;
	}

	public ArrayList<Paciente> ListUsers(String source)
	{
        // Splitting drops trailing empty strings, so a final CRLF does not add a partial record.
        String[] parts = source.split("\r\n");
        
        // Whole records only: 11 lines give 11/5 = 2 patients, and the leftover line is ignored.
        int max = parts.length/5;
        ArrayList<Paciente> list = new ArrayList<Paciente>();
        
        
        for (int i = 0; i < max; i++) {
        	// The substring offsets match the key lengths "nombre:" 7, "nseg:" 5, "fnac:" 5,
        	// "tipoid:" 7 and "dni:" 4; a line shorter than its key throws
        	// StringIndexOutOfBoundsException.
        	list.add(new Paciente(parts[i*5].substring(7), parts[i*5+1].substring(5), parts[i*5+2].substring(5), parts[i*5+3].substring(7), parts[i*5+4].substring(4).trim()));
		}
		
		return list;
	}

	private String writeXml(List<Paciente> pacientes){
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Declares UTF-8 and standalone; readXml reads the bytes back as UTF-8.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "pacientes");
			// The count attribute is written but readXml does not read it back; it counts patients
			// by their own tags.
			serializer.attribute("", "number", String.valueOf(pacientes.size()));
			
			for (Paciente paciente: pacientes) {
				serializer.startTag("", "paciente");
				serializer.startTag("", "nombre");
				// Null fields are replaced by empty strings on the passed objects themselves, so
				// after saving they read back as "" rather than null.
				if (paciente.nombre == null) {
					paciente.nombre = "";
				}
				serializer.text(paciente.nombre);
				serializer.endTag("", "nombre");
				serializer.startTag("", "nseg");
				if (paciente.nseg == null) {
					paciente.nseg = "";
				}
				serializer.text(paciente.nseg);
				serializer.endTag("", "nseg");
				serializer.startTag("", "fnac");
				if (paciente.fnac == null) {
					paciente.fnac = "";
				}
				serializer.text(paciente.fnac);
				serializer.endTag("", "fnac");
				serializer.startTag("", "tipoid");
				if (paciente.tipoid == null) {
					paciente.tipoid = "";
				}
				serializer.text(paciente.tipoid);
				serializer.endTag("", "tipoid");
				serializer.startTag("", "dni");
				if (paciente.dni == null) {
					paciente.dni = "";
				}
				serializer.text(paciente.dni);
				serializer.endTag("", "dni");
				
				serializer.startTag("", "calendar_id");
				if (paciente.calendar_id == null) {
					paciente.calendar_id = "";
				}
				serializer.text(paciente.calendar_id);
				serializer.endTag("", "calendar_id");
				
				serializer.startTag("", "reminder_minutes");
				if (paciente.reminder_minutes == null) {
					paciente.reminder_minutes = "";
				}
				serializer.text(paciente.reminder_minutes);
				serializer.endTag("", "reminder_minutes");
				
				serializer.startTag("", "event_uri");
				if (paciente.event_uri == null) {
					paciente.event_uri = "";
				}
				serializer.text(paciente.event_uri);
				serializer.endTag("", "event_uri");
				
				serializer.endTag("", "paciente");
			}
			serializer.endTag("", "pacientes");
			serializer.endDocument();
			// tipoconsulta is not written, so a patient read back from the file always starts with
			// type 0.
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public ArrayList<Paciente> readXml(String xml){
		XmlPullParser parser = Xml.newPullParser();
		try {
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			parser.setInput(is, null);
			// The parser starts on START_DOCUMENT, which creates the result list, so the list is
			// never null when returned.
			int eventType = parser.getEventType();
			
			Paciente paciente = null;
			ArrayList<Paciente> pacientes = null;
			boolean done = false;
			
			// The loop ends at the end of the input or at the closing pacientes tag, whichever
			// comes first.
			while (eventType != XmlPullParser.END_DOCUMENT && !done){
				
				String name = null;
				
				switch (eventType){
					case XmlPullParser.START_DOCUMENT:
						pacientes = new ArrayList<Paciente>();
						break;
					case XmlPullParser.START_TAG:
						
						name = parser.getName();
						// Tag names match case-insensitively; field tags seen before any paciente
						// tag are skipped because paciente is still null.
						if (name.equalsIgnoreCase("paciente")){
							paciente = new Paciente();
						} else if (paciente != null){
							if (name.equalsIgnoreCase("nombre")){
								paciente.nombre = parser.nextText();
							} else if (name.equalsIgnoreCase("nseg")){
								paciente.nseg = parser.nextText();
							} else if (name.equalsIgnoreCase("fnac")){
								paciente.fnac = parser.nextText();
							} else if (name.equalsIgnoreCase("tipoid")){
								paciente.tipoid = parser.nextText();
							} else if (name.equalsIgnoreCase("dni")){
								paciente.dni = parser.nextText();
							} else if (name.equalsIgnoreCase("reminder_minutes")){
								paciente.reminder_minutes = parser.nextText();
							} else if (name.equalsIgnoreCase("calendar_id")){
								paciente.calendar_id = parser.nextText();
							}
							else if (name.equalsIgnoreCase("event_uri")){
								paciente.event_uri = parser.nextText();
							}
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						// A patient is only added on its closing tag, so an entry without one is
						// left out of the result.
						if (name.equalsIgnoreCase("paciente") && paciente != null){
							pacientes.add(paciente);
						} else if (name.equalsIgnoreCase("pacientes")){
							done = true;
						}
						break;
				}
				
				eventType = parser.next();
			}
			// Fields missing from the XML stay null, and tags it does not know are ignored.
			return pacientes;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	} 
	
	//------------- CUSTOM ADAPTERS ------------//
	
    public static class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
    	
    	private ArrayList<?> lista_pacientes;

        public EfficientAdapter(Context context, ArrayList<?> list_users) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            lista_pacientes = list_users;
        }

        /**
         * The number of items in the list is the size of the list.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return lista_pacientes.size();
        }

        /**
         * Returns the index of the item.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            // Callers get a position number here, not a Paciente, so row lookups go through
            // list_users directly.
            return position;
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row, alternating layouts for even and odd rows.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            
            // Even positions use the first row layout and odd ones the second, so rows 0 and 2
            // share a look and row 1 differs.
            if (position % 2 == 0)
            v = mInflater.inflate(R.layout.list_view_users, null);
            else v = mInflater.inflate(R.layout.list_view_users2, null);

            // A fresh row is inflated on every call and convertView is never reused, so the holder
            // is rebuilt each time too.
            ViewHolder holder = new ViewHolder();
            holder.text = (TextView) v.findViewById(R.id.TextView01);

            v.setTag(holder);

            // Bind the data with the holder.
            holder.text.setText((lista_pacientes.get(position)).toString());

            return v;
        }

        static class ViewHolder {
            TextView text;
        }
    }
    
    /**
     * Same alternating-row adapter as EfficientAdapter but with the date row layouts; each row
     * shows the item's toString.
     */
    public static class EfficientAdapterDates extends BaseAdapter {
        private LayoutInflater mInflater;
    	
    	private ArrayList<?> lista_horas;

        public EfficientAdapterDates(Context context, ArrayList<?> list) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            lista_horas = list;
        }

        /**
         * The number of items in the list is the size of the list.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return lista_horas.size();
        }

        /**
         * Returns the index of the item.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return position;
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row, alternating layouts for even and odd rows.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            
            // Positions 0, 2, 4 inflate list_view_dates and the odd ones list_view_dates2.
            if (position % 2 == 0)
            v = mInflater.inflate(R.layout.list_view_dates, null);
            else v = mInflater.inflate(R.layout.list_view_dates2, null);

            ViewHolder holder = new ViewHolder();
            holder.text = (TextView) v.findViewById(R.id.TextView01);

            v.setTag(holder);

            // Bind the data with the holder.
            holder.text.setText((lista_horas.get(position)).toString());

            return v;
        }

        static class ViewHolder {
            TextView text;
        }
    }
    
    ///// -------- CLASES --------- /////
    
	public static class Paciente implements Parcelable {
		/**
		 * Patient record that is stored in users.xml and passed between activities as a
		 * Parcelable; all fields are strings apart from the consultation type.
		 */
		protected String reminder_minutes;
		protected String calendar_id;
		protected String event_uri;
		/**
		 * 0 for the médico or pediatra menu items and 1 for enfermería, as set from the popup
		 * menu.
		 */
		protected int tipoconsulta;
		protected String nombre, nseg, fnac, tipoid, dni;
		
		public Paciente() {
	    	
	    }
	
	    /**
	     * Field-by-field copy including the consultation type.
	     */
	    public Paciente(Paciente p) {
	    	this.nombre = p.nombre;
	    	this.nseg = p.nseg;
	    	this.fnac = p.fnac;
	    	this.tipoid = p.tipoid;
	    	this.dni = p.dni;
	    	this.calendar_id = p.calendar_id;
	    	this.reminder_minutes = p.reminder_minutes;	
	    	this.event_uri = p.event_uri;
	
			this.tipoconsulta = p.tipoconsulta;
	    }
	
	    /**
	     * Five-field form used by the users.txt migration; calendar, reminder and event fields
	     * stay null.
	     */
	    public Paciente(String nombre, String nseg, String fnac, String tipoid, String dni) {
	    	this.nombre = nombre;
	    	this.nseg = nseg;
	    	this.fnac = fnac;
	    	this.tipoid = tipoid;
	    	this.dni = dni;
	    }
	
	    /**
	     * Note the argument order: calendar_id comes before reminder_minutes here, and event_uri
	     * is left null.
	     */
	    public Paciente(String nombre, String nseg, String fnac, String tipoid, String dni, String calendar_id, String reminder_minutes) {
	    	this.nombre = nombre;
	    	this.nseg = nseg;
	    	this.fnac = fnac;
	    	this.tipoid = tipoid;
	    	this.dni = dni;
	    	this.reminder_minutes = reminder_minutes;
	    	this.calendar_id = calendar_id;
	    }
		
		public void setTipoConsulta(int tipoconsulta)	{
			this.tipoconsulta = tipoconsulta;
		}
		
		public String getTextTipoConsulta()	{
			// Type 0 gives the pediatra or médico text by age, type 1 gives enfermería, and any
			// other value gives plain "Cita".
			if (this.tipoconsulta == 0 && this.requiresPediatra())
				return "Cita para el pediatra";
			
			else if (this.tipoconsulta == 0 && !this.requiresPediatra())
				return "Cita para el médico";
			
			else if(this.tipoconsulta == 1)
				return "Cita para enfermería";
			else
				return "Cita";
			}
	
	    @Override
	    public String toString() {
	        return this.nombre;
	    }
	
	    @Override
	    public boolean equals(Object paciente) {
	        // Two patients are equal when their names match exactly; both names must be non-null
	        // for compareTo to run.
	        return (paciente instanceof Paciente) && (((Paciente)paciente).nombre
	        		.compareTo(this.nombre) == 0);
	    }
	    
	    /**
	     * Reads fields in exactly the order writeToParcel writes them; changing one without the
	     * other mixes up the fields.
	     */
	    public Paciente(Parcel pc) {
	
			this.nombre = pc.readString();
			this.nseg = pc.readString();
	        this.fnac = pc.readString();
	        this.tipoid = pc.readString();
	        this.dni = pc.readString();
	        this.reminder_minutes = pc.readString();
			this.calendar_id = pc.readString();
			this.event_uri = pc.readString();
	
			this.tipoconsulta = pc.readInt();
		}
	    
	    public boolean requiresPediatra() {
	        // Birth dates are expected as day-month-year with dashes, such as "05-3-2015"; text
	        // that will not parse gives false, so the adult menu is shown.
	        DateFormat df = new SimpleDateFormat("dd-M-yyyy");
	        Date fechaNac;
			try {
				fechaNac = df.parse(this.fnac);
		        // Under 14 full years counts as pediatric: 13 returns true and 14 returns false.
		        return Utility.yearsSince(fechaNac) < 14;
			} catch (ParseException e) {
				return false;
			}			
	    }
	
		@Override
		public int describeContents() {
			return 0;
		}
	
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.nombre);
			dest.writeString(this.nseg);
			dest.writeString(this.fnac);
			dest.writeString(this.tipoid);
			dest.writeString(this.dni);
			// reminder_minutes goes before calendar_id here, matching the Parcel constructor
			// rather than the field declaration order.
			dest.writeString(this.reminder_minutes);
			dest.writeString(this.calendar_id);
			dest.writeString(this.event_uri);
			dest.writeInt(this.tipoconsulta);
		}
	
		/**
		 * Required by Parcelable so the list and the single patient can be rebuilt from Bundles in
		 * the other activities.
		 */
		public static final Parcelable.Creator<Paciente> CREATOR
		= new Parcelable.Creator<Paciente>() {
		public Paciente createFromParcel(Parcel in) {
			return new Paciente(in);
		}
	
		public Paciente[] newArray(int size) {
			return new Paciente[size];
		}
		};
	}
}
