/*
 * Books, shows, changes and cancels a medical appointment for one patient by driving a JSF web
 * form. It posts form fields with ApiUtils and scrapes each HTML reply with HtmlCleaner. Each
 * network step runs in a LoaderDataHelper task, and its onPostExecute starts the next one:
 * Identificar, then CompruebaCita, then either the assigned-appointment screen or GetCitas and the
 * day chooser. From the chooser, a tapped day loads its hours and a tapped hour runs CreateCita.
 * Every post sends the static jsfState token, which setJsf refreshes from each reply, so requests
 * must run one after another. The day list, hour list, current appointment and spinner indexes are
 * activity fields shared by the tasks and the views.
 */
package com.ja.citaprevia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * The activity is its own calendar's cell listener: onTouch(int) gets month swipes and
 * onTouch(Cell) gets taps on day cells.
 */
public class CitaPreviaCita extends Activity
  implements CalendarView.OnCellTouchListener {
		
	/**
	 * Holds this activity; used as the owner of dialogs and for permission and events-file calls.
	 */
	private Context context;
	
	/**
	 * Current screen: 1 for the small calendar or the assigned appointment, 2 for the day chooser,
	 * 3 for the small screens' hour list. Only the value 3 changes what the back key does.
	 */
	private int layoutid;
	
	public static final String PREFS_NAME =  "Configuracion";	
	/**
	 * Default site root, replaced in onCreate by the "url_base" preference when one is stored.
	 * Paths are appended to it, most with a leading slash and IdentificarUsuario's "portada.jsf"
	 * without one.
	 */
	protected String url_base = "https://www.juntadeandalucia.es/servicioandaluzdesalud/clicsalud/pages/";
	private String url_citas;
	/**
	 * Result of IdentificarUsuario: null on success, otherwise the message shown before the
	 * activity closes.
	 */
	protected String error_msg;
	/**
	 * Progress dialog created by each task's onPreExecute; onPostExecute and the screen builders
	 * dismiss it.
	 */
	private  ProgressDialog pd;
	protected Spinner  list_view_citas;
	/**
	 * Last javax.faces.ViewState value. It is static, so every instance shares it. Each post sends
	 * it, and setJsf overwrites it after each reply, which is why the posts must run strictly in
	 * sequence.
	 */
	private static String jsfState;
	/**
	 * Logged-in user name, read from the page by IdentificarUsuario and shown in the titles.
	 */
	protected String nombre;
	/**
	 * Centre and professional texts that parseResponseCitas scrapes from the day chooser page;
	 * doctor stays null until a page has a matching row.
	 */
	protected String centro; 
	protected String doctor; 
	
	protected List<Cookie> cookies;
    /**
     * Days with free slots. Calendar cell positions index into this list, and a task replaces it
     * with a new list on each reload.
     */
    protected ArrayList<Cita> listCitas = new ArrayList<Cita>();
    /**
     * Free hours of the last tapped day, filled by the GetCitasHoras task.
     */
    protected ArrayList<CitaHora> list_citas_horas = new ArrayList<CitaHora>();
    /**
     * Choices for the two spinners. This class only adds to them, skipping entries that equals()
     * finds already present, so spinner positions keep matching list indexes across reloads.
     */
    protected ArrayList<TipoCita> appointmentTypes = new ArrayList<TipoCita>();
    protected ArrayList<Centre> centres = new ArrayList<Centre>();
    
    protected ListView list_view_centres;
    
    protected ListView list_view_horas;
    
    /**
     * The patient's current appointment. CompruebaCita and CreateCita overwrite it with
     * getDataCita's result, where null means none.
     */
    private CitaHora citahora = new CitaHora();
	private boolean debug = false;
	
	public static final String MIME_TYPE = "vnd.android.cursor.dir/vnd.com.ja.citaprevia.date";
	private CitaPrevia.Paciente paciente;
	
	/**
	 * Set once in onCreate; picks the small layouts and the separate hour screen.
	 */
	protected Boolean smallResolution;
	/**
	 * Calendar widget; fetched again after each setContentView because the layout it belonged to
	 * is replaced.
	 */
	CalendarView mView = null;
	/**
	 * Queues the month toast so it runs after the calendar has changed month.
	 */
	Handler mHandlerCalendar = new Handler();

	public ApiUtils apiUtils = null;
	
	/**
	 * Setting a spinner's adapter makes Android call onItemSelected once by itself. These flags
	 * swallow that first call so it does not trigger a reload.
	 */
	private Boolean typeApointmentSpinnerFirstCall = true;
	private Boolean centresSpinnerFirstCall = true;
	// The spinners' choices, kept because the small screens' hours layout has no spinners.
	private int selectedType = 0, selectedCentre = 0;
	
	
	TextView mHit;
	
    /**
     * Cleaner options shared by every HtmlCleaner this class builds; onCreate configures them.
     */
    CleanerProperties props = new CleanerProperties();        
    
    
    /**
     * Needs a "paciente" Parcelable extra. With no extras nothing is loaded, and if reading it or
     * starting the first task throws, the activity closes.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
    	// context and apiUtils are set first because everything later, including the tasks, relies
    	// on them.
    	this.context = this;
    	this.apiUtils = new ApiUtils(context);
    	
    	super.onCreate(savedInstanceState);
    	
    	setTheme(R.style.Theme_White);
    	
    	// Entities become characters, reserved characters become numeric references, and comments
    	// are dropped, so attribute and text lookups see plain strings.
    	props.setTranslateSpecialEntities(true);
    	props.setTransResCharsToNCR(true);
    	props.setOmitComments(true);
    	
    	
    	smallResolution = isSmallResolution();
    	// A stored preference overrides the built-in root; the field's initial value is the
    	// fallback.
    	url_base = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("url_base", url_base);
    	
    	
    	
    	Bundle extras = getIntent().getExtras();
    	
    	if (extras != null) {
    		try {                    		
    			paciente = extras.getParcelable("paciente");
    			startInitializationProcess();
    		} catch (Exception e) {                 
    			finish();                    		
    		}
    		
    	}  

	}			    
    
    /**
     * Starts the login task; the rest of the setup chain continues from
     * LoaderDataHelper.onPostExecute.
     */
    private void startInitializationProcess()
    {
    	LoaderDataHelper loader;
		try {
			loader = new LoaderDataHelper("Identificar");
			loader.execute(paciente);
		} catch (Exception e) {
			e.printStackTrace();
			// Reports the failure and closes the activity through ProblemIdentifying.
			ProblemIdentifying("Error al acceder a ClickSalud+. Por favor, inténtelo de nuevo");
		}
    }
    
    /**
     * Shared exit for login failures: dismiss the progress dialog, show msg and close.
     */
    private void ProblemIdentifying(String msg)
    {
    	pd.dismiss();
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
		finish();
    }
    
    /**
     * Swipe callback. A negative direction moves back one month and any other value moves forward,
     * only when the intent action is PICK or GET_CONTENT. The month toast is posted in every case.
     */
    public void onTouch(int touchDirection) {
    	
    	String action = this.getIntent().getAction();
    	
    	if (action.equals(Intent.ACTION_PICK)
                || action.equals(Intent.ACTION_GET_CONTENT)) {

    		if (touchDirection < 0)
    			mView.previousMonth();
    		else 
    			mView.nextMonth();
    		
    	}
    	
        // The month name comes from DateUtils in the device locale, passed through
        // Utility.firstUpper and followed by the year.
        mHandlerCalendar.post(new Runnable() {
			public void run() {
				String month = Utility.firstUpper(DateUtils.getMonthString(mView.getMonth(), DateUtils.LENGTH_LONG));					
				Toast.makeText(CitaPreviaCita.this,
						month + " " + mView.getYear(), 
						Toast.LENGTH_SHORT).show();
			}
		});
		
	}
    
    /**
     * In PICK or GET_CONTENT mode, a tap on a day that has free slots starts loading its hours. In
     * any other mode, a tap on the day that firstDay or lastDay reports pages the calendar back or
     * forward, and other taps do nothing.
     */
    public void onTouch(Cell cell) {
    	
    	String action = this.getIntent().getAction();
    	
    	if (action.equals(Intent.ACTION_PICK)
                || action.equals(Intent.ACTION_GET_CONTENT)) {

    		
    		int clickPosition = cell.getPosition();    		
    		
    		// The item that was clicked or selected gives us enough
            // information to view the day.
    		if (clickPosition == -1)
                return;
    		
    		// The task runs asynchronously, so markDay highlights the cell right away, before the
    		// hours arrive.
    		LoaderDataHelper loader = new LoaderDataHelper("GetCitasHoras");    		
    		loader.execute(listCitas.get(clickPosition));
    		mView.markDay(cell);
    		
            return;
            
    	}
    	
    	// Outside pick mode only the pressed day number matters; days that neither firstDay nor
    	// lastDay matches return without a toast.
    	int dayPressed = cell.getDayOfMonth();
    	
    	if (mView.firstDay(dayPressed))
    		mView.previousMonth();
    	else if (mView.lastDay(dayPressed))
    		mView.nextMonth();
    	else 
    		return;
    	
    		mHandlerCalendar.post(new Runnable() {
				public void run() {
					String month = Utility.firstUpper(DateUtils.getMonthString(mView.getMonth(), DateUtils.LENGTH_LONG));					
					Toast.makeText(CitaPreviaCita.this,
							month + " " + mView.getYear(), 
							Toast.LENGTH_SHORT).show();
				}
			});            
        
            
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
    	// On small screens, back from the hours (layoutid 3) reloads the calendar layout. From any
    	// other layout, and always on larger screens, back closes the activity.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
       	 
       	 if (smallResolution) {
       		 
       		 if (layoutid == 3) {
       			changeViewToCalendar(); 
       			return true;
       		 }
       		 else {
       			 finish();
       			 return true;
       		 } 	
       		 
       	 } else {
       		 finish();
       		 return true;
       	 }
       	     
        } 
    	
    	// Keys other than back keep the default handling.
    	return super.onKeyDown(keyCode, event);
    }
          
      
    
    /**
     * Small means a display height under 480 pixels in the current orientation. For example, a
     * height of 480 gives false, while a landscape height of 320 gives true. The field is also
     * assigned as a side effect.
     */
    private boolean isSmallResolution()
    {
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
    	if (metrics.heightPixels < 480)
    		smallResolution = true;
    	else
    		smallResolution = false;
    	
    	return smallResolution;
    	
    } 
    
    
    
    /**
     * Builds the day chooser after GetCitas or CambiarCita. An empty day list closes the activity
     * with a message. Otherwise it binds the calendar and titles and fills a spinner for each
     * non-empty choice list; a list with no choices hides its spinner.
     */
    private void SetContetView4Choose()
    {
    	
    	// The dialog is dismissed before finish because the screen is never built on this path.
    	if (listCitas.size() == 0) {
    		pd.dismiss();
    		finish();
    		Toast.makeText(getBaseContext(), "Error al obtener los días disponibles. Inténtelo de nuevo.", Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	layoutid = 2;
    	
    	if (smallResolution) {
    		
    		setContentView(R.layout.requestappointmentsmall);
    		
    	} else {
    		
    		setContentView(R.layout.requestappointment);
    		// Only the large layout has the hour list next to the calendar; on small screens
    		// list_view_horas is set by setViewToListView when a day's hours arrive.
    		list_view_horas = (ListView) findViewById(R.id.list_view_horas);
    		
    	}
    	
    	
    	
    	// The calendar reads listCitas, and a cell's position is its index there, which
    	// onTouch(Cell) uses.
    	mView = (CalendarView) findViewById(R.id.calendar);          
        mView.setListCitas(listCitas);
        mView.setOnCellTouchListener(this);
    	
    	
    	TextView title_nombre = (TextView) findViewById(R.id.title_nombre);
        TextView title_tipoconsulta = (TextView) findViewById(R.id.title_tipoconsulta);
        TextView title_centro = (TextView) findViewById(R.id.title_centro);
        TextView title_doctor = (TextView) findViewById(R.id.title_doctor);
    	
        Spinner typeAppointmentSpinner = (Spinner) findViewById(R.id.listTipoCita);
        
        if (appointmentTypes.size() == 0)
        	typeAppointmentSpinner.setVisibility(View.GONE);
        else {
        	
        	// Labels are added in list order, so a spinner position is also the index into
        	// appointmentTypes.
        	ArrayList<Object> list = new ArrayList<Object>();
        	for(int i = 0; i < appointmentTypes.size(); i++)
    			list.add(appointmentTypes.get(i).textValue);
        	
           ArrayAdapter<Object> spinnerArrayAdapter = new ArrayAdapter<Object>(this,
          	  android.R.layout.simple_spinner_item, list); 
          	  spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
          	  typeAppointmentSpinner.setAdapter(spinnerArrayAdapter);
          	  
          	  
           // After the first automatic call, each selection reloads the days for that type. The
           // position is recorded in every case, so the first call sets selectedType to 0.
           typeAppointmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
           	       
               @Override
               public void onItemSelected(AdapterView<?> parent, View view,
                       int position, long id) {
                   
            	   if (!typeApointmentSpinnerFirstCall) {
            		   LoaderDataHelper loader = new LoaderDataHelper("GetCitasAppointmentType");
            		   loader.execute(appointmentTypes.get(position));
            	   }
            	   
            	   typeApointmentSpinnerFirstCall = false;
            	   // selectedType is sent with later day, hour and booking posts, so the page
            	   // stays on this type.
            	   selectedType = position;
            	   
               }

               @Override
               public void onNothingSelected(AdapterView<?> parent) {
               }

          	});
        }
        
        Spinner centresSpinner = (Spinner) findViewById(R.id.listCentres);
        
        if (centres.size() == 0)
        	centresSpinner.setVisibility(View.GONE); 
        else {
        	
        	// When a centre can be chosen, the spinner takes the place of the fixed centre title.
        	title_centro.setVisibility(View.GONE);
        	
        	ArrayList<Object> list = new ArrayList<Object>();
        	for(int i = 0; i < centres.size(); i++)
    			list.add(centres.get(i).name);
        	
           ArrayAdapter<Object> spinnerArrayAdapter = new ArrayAdapter<Object>(this,
          	  android.R.layout.simple_spinner_item, list); 
          	  spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
          	  centresSpinner.setAdapter(spinnerArrayAdapter);
          	          	  
           centresSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
           	       
               @Override
               public void onItemSelected(AdapterView<?> parent, View view,
                       int position, long id) {                      
            	   
            	   // Same first-call rule as the type spinner; later selections reload the days
            	   // for the chosen centre.
            	   if (!centresSpinnerFirstCall) {
            		   LoaderDataHelper loader = new LoaderDataHelper("GetCitasCentre");
            		   loader.execute(centres.get(position));
            	   }
            	   
            	   centresSpinnerFirstCall = false;
            	   // selectedCentre picks the cb-centroAgenda value that later posts send.
            	   selectedCentre = position;
               }

               @Override
               public void onNothingSelected(AdapterView<?> parent) {
               }

          	});
        }
        
        title_nombre.setText("Paciente: " + Utility.firstUpper(nombre));
        title_tipoconsulta.setText("Tipo de cita: " + Utility.firstUpper(paciente.getTextTipoConsulta()));
        title_centro.setText("Centro: " + centro);
        
        // Without a scraped professional the title is hidden instead of showing "null".
        if (doctor == null)
        	title_doctor.setVisibility(View.GONE);
        else 
        	title_doctor.setText("Profesional: " + doctor);
        
        
        ImageView head = (ImageView)findViewById(R.id.cabecera);        
        
        // Touching the left part of the header closes the screen
        head.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				// The hot zone is the left 35% of the header. For example, with a width of 400 the
				// threshold is 140, so a touch at x = 100 closes and one at x = 200 is not
				// consumed.
				double x = event.getX();
				double padding = v.getWidth() * 0.35;
				
				if (x < padding) {				
					finish();
					return true;
				}
				
				return false;
			}
		});
        
        
    	pd.dismiss();
                
    	
    }
    
    /**
     * Small screens' hour screen. layoutid 3 lets back return to the calendar, and the header's
     * left zone also returns to it instead of closing the activity.
     */
    private void setViewToListView()
    {
    	setContentView(R.layout.requestappointmentsmallnext);
    	
    	this.layoutid = 3;
		
		TextView title_nombre = (TextView) findViewById(R.id.title_nombre);
		title_nombre.setText("Paciente: " + Utility.firstUpper(nombre));
		
		// refreshListViewHoras fills whatever list_view_horas points to, so it must be rebound to
		// this layout before that call.
		list_view_horas = (ListView) findViewById(R.id.list_view_horas);
		
		ImageView head = (ImageView)findViewById(R.id.cabecera);				
		
		head.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				double x = event.getX();
				double padding = v.getWidth() * 0.35;
				
				if (x < padding) {				
					changeViewToCalendar();
					return true;
				}
				
				return false;
			}
		});
    }
    
    /**
     * Rebuilds the small calendar from the current listCitas without reloading anything. Only the
     * name and type titles are set, and the header's left zone closes the activity.
     */
    private void changeViewToCalendar()
    {
    	setContentView(R.layout.requestappointmentsmall);
    	
    	this.layoutid = 1;
    	mView = (CalendarView) findViewById(R.id.calendar);          
        mView.setListCitas(listCitas);
        mView.setOnCellTouchListener(this);
        
        TextView title_nombre = (TextView) findViewById(R.id.title_nombre);
        TextView title_tipoconsulta = (TextView) findViewById(R.id.title_tipoconsulta);
        title_nombre.setText("Paciente: " + Utility.firstUpper(nombre));
        title_tipoconsulta.setText("Tipo de cita: " + Utility.firstUpper(paciente.getTextTipoConsulta()));
        
        ImageView head = (ImageView)findViewById(R.id.cabecera);        
        
        head.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				double x = event.getX();
				double padding = v.getWidth() * 0.35;
				
				if (x < padding) {				
					finish();
					return true;
				}
				
				return false;
			}
		});
    }
    
          
    
    /**
     * Runs after a type or centre change. It rebinds the calendar to the field listCitas and
     * toggles visibility with invalidate to force a redraw with the new days. It also updates the
     * professional title and empties the hour list, since the old day's hours no longer apply.
     */
    private void refreshListViewCitas(ArrayList<Cita> list_cit)
    {
    	 mView = (CalendarView) findViewById(R.id.calendar);
         
         mView.setListCitas(listCitas);
         mView.setOnCellTouchListener(this);
         mView.setVisibility(View.GONE);
         mView.invalidate();
         mView.setVisibility(View.VISIBLE);
         TextView title_doctor = (TextView) findViewById(R.id.title_doctor);
         title_doctor.setText("Profesional: " + doctor);
         title_doctor.invalidate();
         
        
        list_view_horas = (ListView) findViewById(R.id.list_view_horas); 
        if (list_view_horas != null) // the small screens' calendar has no hour list
        list_view_horas.setAdapter(new CitaPrevia.EfficientAdapterDates(this, new ArrayList<CitaHora>())); 
        
        
        
    }
    
    /**
     * Null or empty input shows a toast and leaves the screen as it is. Otherwise it shows the
     * day, fills the hour list, and lets each hour open a confirmation dialog that starts
     * CreateCita.
     */
    private void refreshListViewHoras(final ArrayList<CitaHora> list_citas)
    {
		
		if ( list_citas == null || list_citas.size() <= 0) {
			Toast.makeText(this, "No existen horas disponibles para el día seleccionado. Puede ponerse en contacto con Salud Responde (902 505 060) o en su centro de salud.", Toast.LENGTH_LONG).show();		
			return;		
		}			
		
		TextView dia = (TextView) findViewById(R.id.title_dia);    	 
    	// Every entry copies its day from the same Cita, so the first one gives the date for the
    	// whole list.
    	dia.setText(Html.fromHtml("  Día: " + list_citas.get(0).dia + "/" + list_citas.get(0).mes + "/" + list_citas.get(0).anio));
		
       list_view_horas.setAdapter(new CitaPrevia.EfficientAdapterDates(this, list_citas)); 
       list_view_horas.setOnItemClickListener(new AdapterView.OnItemClickListener()
       {
    	   
			@Override
			public void onItemClick(AdapterView<?> a, final View v, final int position,
					long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
        		builder.setTitle("Está pidiendo cita para:");
        		builder.setMessage("  Día: " + list_citas.get((int) id).dia + "/" + list_citas.get((int) id).mes + "/" + list_citas.get((int) id).anio + "\r\n  Hora: "
        			+ list_citas.get((int) id).hora)
       			.setCancelable(false)
       			.setPositiveButton("Pedir",
       			new DialogInterface.OnClickListener() {
       				@Override
       				public void onClick(DialogInterface dialog, int id) {
       					// position selects the CitaHora whose id_hora the booking post sends.
       					LoaderDataHelper loader = new LoaderDataHelper("CreateCita");
       		    		loader.execute(list_citas.get(position));
       				}
       		})
       			.setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
       				@Override
       				public void onClick(DialogInterface dialog, int id) {
      					dialog.cancel();
      				}
      			});      		        		      		
           			AlertDialog alert = builder.create();
           			alert.show();
           			// Called after show(), once the dialog window exists, to widen it to the
           			// screen.
           			enhanceDialog(alert);
				
			}
       	   
       });
       
       // Both callers pass list_citas_horas, so this count equals the number of hours just shown.
       Toast.makeText(this, list_citas_horas.size() + " horas disponibles", Toast.LENGTH_LONG).show();		

      registerForContextMenu(list_view_horas);
      
      
    	
    }
    
    /**
     * Copies the window's current attributes, changes only the width to fill the parent, and
     * writes them back so the other settings are kept.
     */
    private void enhanceDialog(AlertDialog alert)
    {
    	WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(alert.getWindow().getAttributes());
		layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		alert.getWindow().setAttributes(layoutParams);
		
    }
    
	
	/**
	 * Shows the appointment held in citahora, with buttons to change, cancel or share it. The
	 * spinner flags are reset because a later change flow builds new spinners, whose automatic
	 * first call must again be ignored.
	 */
	public void SetContentView4Cita() 
	{		
		
		this.layoutid = 1;		
		this.centresSpinnerFirstCall = true;
		this.typeApointmentSpinnerFirstCall = true;		
		
		setContentView(R.layout.cita_asignada);
		TextView nombre_usuario = (TextView) findViewById(R.id.title_nombre);			
		TextView tipo_consulta = (TextView) findViewById(R.id.title_tipoconsulta);
		TextView centro_ = (TextView) findViewById(R.id.title_centro);			
		TextView doctor_ = (TextView) findViewById(R.id.title_doctor);
		TextView hora = (TextView) findViewById(R.id.text_hora);			
		TextView dia = (TextView) findViewById(R.id.text_dia);			
			
		nombre_usuario.setText("Nombre: " + citahora.nombre_usuario);
		
		tipo_consulta.setText("Tipo de cita: " + Utility.firstUpper(paciente.getTextTipoConsulta()));
		doctor_.setText("Profesional: " + citahora.doctor);
		centro_.setText("Centro: " + citahora.centro);
		dia.setText(citahora.dia + "/" + citahora.mes + "/" + citahora.anio);
		hora.setText(citahora.hora);
		
		Button cambiar = (Button) findViewById(R.id.cambiar_cita);			
		cambiar.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View v) {

				if (v == findViewById(R.id.cambiar_cita))
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("¿Desea cambiar la cita?");
						
						builder.setMessage(" La actual cita se mantendrá hasta que confirme el cambio.")
                        .setCancelable(false)
                        .setPositiveButton("Sí",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // CambiarCita runs GetCitas(true), which presses the page's change
                                // button before parsing days; its result opens the day chooser.
                                // The task ignores the null arguments.
                                LoaderDataHelper loader = new LoaderDataHelper("CambiarCita");
                    		    loader.execute(null, null);
                            }
                        })
                        .setNegativeButton("No",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            	dialog.cancel();
                            }
                        });
	  						AlertDialog alert = builder.create();
	  						alert.show();
	  						enhanceDialog(alert);						
						
					} catch (Exception e) {
						Toast.makeText(getBaseContext(), "Error al intentar cambiar la cita", Toast.LENGTH_LONG).show();
					}
				
			}
		});			
			
		Button cancelar = (Button) findViewById(R.id.cancelar_cita);
		cancelar.setOnClickListener(new View.OnClickListener() {									
				
				public void onClick(View v) {

					if (v == findViewById(R.id.cancelar_cita))
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("¿Desea cancelar la cita?");
							builder.setMessage("  Día: " + citahora.dia + "/" + citahora.mes + "/" + citahora.anio + "\r\n  Hora: " + citahora.hora)
	                        .setCancelable(false)
	                        .setPositiveButton("Sí",
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int id) {
	                                LoaderDataHelper loader = new LoaderDataHelper("CancelCita");
	                    		    // Cancels the appointment shown; on success the task closes
	                    		    // the activity.
	                    		    loader.execute(citahora);
	                            }
	                        })
	                        .setNegativeButton("No",new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int id) {
	                            	dialog.cancel();
	                            }
	                        });
		  						AlertDialog alert = builder.create();
		  						alert.show();
		  						enhanceDialog(alert);						
							
						} catch (Exception e) {
							Toast.makeText(getBaseContext(), "Error: Cita no creada", Toast.LENGTH_LONG).show();
						}
					
				}
			});			
			
		Button compartir = (Button) findViewById(R.id.compartir_cita);
		compartir.setOnClickListener(new View.OnClickListener() {									
				
				public void onClick(View v) {
					
					// Plain-text ACTION_SEND through a chooser, using the subject and body built
					// by the two methods below.
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, getSharingSubjectCita());
					sendIntent.putExtra(Intent.EXTRA_TEXT, getSharingDataCita());
					sendIntent.setType("text/plain");
					startActivity(Intent.createChooser(sendIntent, (getResources().getText(R.string.share_to))));
										
				}
			});			
			
			ImageView head = (ImageView)findViewById(R.id.cabecera);			
			
			head.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					
					double x = event.getX();
					double padding = v.getWidth() * 0.35;
					
					if (x < padding) {				
						finish();
						return true;
					}
					
					return false;
				}
			});
 		
			pd.dismiss();
		  
		}
		
	/**
	 * Multi-line body: type and user, then centre, professional, day as dia/mes/anio, and hour,
	 * each on its own line.
	 */
	public String getSharingDataCita()
	{
		return paciente.getTextTipoConsulta() + " reservada para " + citahora.nombre_usuario + "\n" + "en " + citahora.centro + 
					"\n" + "en " + citahora.doctor + "\n" + "Día: " + citahora.dia + "/" + citahora.mes + "/" + citahora.anio + "\n" + "Hora: " + citahora.hora;    		

	}
	
	/**
	 * The same "type para user" text is the calendar event title that CreateEventCita writes and
	 * DeleteEventCita passes back.
	 */
	public String getSharingSubjectCita()
	{
		return paciente.getTextTipoConsulta() + " para " + citahora.nombre_usuario;
	}
	   
	/**
	 * From API 23 on, all three permissions must be granted at runtime. If any is missing, all
	 * three are requested with request code 1 and false is returned at once, because the request
	 * does not block. Older versions return true.
	 */
	public Boolean hasCorrectPermissions()
	{		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {	        
		     if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || 
		    		 ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED || 
		    		 ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {	        	 
		    	 ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 1);	        	 
		    	 return false;	             
		     }	       
		}
		
		return true;
	}
	  
   /**
    * Adds the appointment to the patient's device calendar. It removes any earlier event first and
    * stores the new event URI both in paciente and in the patient's entry in the events file. It
    * returns false without permissions, without a calendar id, or when createEvent returns null or
    * "-1".
    */
   public boolean CreateEventCita(CitaHora citahora)
   {         	   
		
	   if (hasCorrectPermissions()) {
		        	   
		        	   if (this.paciente.event_uri != null)
		        		   DeleteEventCita(citahora);
		       		   
		        	  // An empty calendar_id means no calendar is linked to this patient, so no
		        	  // event is written.
		        	  if (!this.paciente.calendar_id.equals("")) 
		        	  {
		        		  String calendarUri = ApiUtils.createEvent(getBaseContext(), this.paciente.calendar_id, this.paciente.getTextTipoConsulta() + " para " + citahora.nombre_usuario, citahora.doctor, citahora.dia, citahora.mes, 
		        			citahora.anio, citahora.hora, this.paciente.reminder_minutes);
		        		  
		        		  if  (calendarUri != null) {
		        		  
		        			 if (calendarUri.equals("-1"))
		        				 return false;
		        			 else {
				        	 
				        	 // Store the event URI in the events file
			        		 try {
			        			 // A file entry belongs to this patient only when all six identity
			        			 // fields match; every matching entry gets the URI.
			        			 ArrayList<CitaPrevia.Paciente> list = Utility.ReadEventsFile(context);
			        			 for (int i = 0; i < list.size(); i++)
			        				 if (list.get(i).nombre.equals(paciente.nombre) && list.get(i).dni.equals(paciente.dni) 
			        		    		  && list.get(i).nseg.equals(paciente.nseg) && list.get(i).calendar_id.equals(paciente.calendar_id) 
			        		    		  && list.get(i).fnac.equals(paciente.fnac) && list.get(i).tipoid.equals(paciente.tipoid) ) 
			        				 {
			        					 	list.get(i).event_uri = calendarUri;
			        					 	paciente.event_uri = calendarUri;
			        				 }
			        			 		
			        	 
			        			 Utility.WriteEventsFile(context, list);
			        		 } catch (Exception e) {
			        			 // A failure reading or writing the file is only printed; the
			        			 // event already exists, so true is still returned.
			        			 e.printStackTrace();
			        		 }
				        	 
			        			 return true;
		        			 }
		        			 
		        				 
		        		  } else {
		        			  return false;
		        		  }
			          } else 		        		  
			        	  return false;
		        		  
		        	  
		} else
			return false;
		
   }
   
   /**
    * Removes the event by calendar, title and stored URI. Only when deleteEvent reports at least
    * one row is the URI cleared in the events file and in paciente. An empty calendar_id or zero
    * deleted rows returns false.
    */
   public boolean DeleteEventCita(CitaHora citahora)
   {
	   if (!this.paciente.calendar_id.equals("")) {		        		   	        		
		   int deleted = ApiUtils.deleteEvent(getBaseContext(), this.paciente.calendar_id, this.paciente.getTextTipoConsulta() + " para " + citahora.nombre_usuario, this.paciente.event_uri);
		   if (deleted > 0) {
		        	            	 
	        	 // Clear the event URI in the events file
	        	 try {
	        		 ArrayList<CitaPrevia.Paciente> list = Utility.ReadEventsFile(context);	        			 
	        			 for (int i = 0; i < list.size(); i++)
							if (list.get(i).nombre.equals(paciente.nombre) && list.get(i).dni.equals((paciente.dni)) 
		        		    		  && list.get(i).nseg.equals(paciente.nseg) && list.get(i).calendar_id.equals(paciente.calendar_id) 
		        		    		  && list.get(i).fnac.equals(paciente.fnac) && list.get(i).tipoid.equals(paciente.tipoid) ) 
							{
								list.get(i).event_uri = "";
								paciente.event_uri = "";
							}
	        		 Utility.WriteEventsFile(context, list);
	        	 } catch (Exception e) {
	        		 e.printStackTrace();
	        	 }
	        		
	        	 return true;
	        	 
		   }	        	 
	   }
	   
	   return false;
   }
   
	/**
	 * Books an hour in two posts: an Ajax click on the hour button, then the Aceptar button. Both
	 * carry the chosen centre and type so the form keeps them. Success is judged by reloading the
	 * page with getDataCita, and only then is the calendar event created.
	 */
	public CitaHora CreateCita(final CitaHora citahora) 
	{
		String URL = url_base + "/ciudadano/agenda/pedirCita.jsf";
		
		List<NameValuePair> news = new ArrayList<NameValuePair>(2);
    	news.add(new BasicNameValuePair("frm-body", "frm-body"));
    	news.add(new BasicNameValuePair("nameUrl", URL));
    	// The Ajax source and execute fields name the hour button's id, as for the click the page
    	// would send.
    	news.add(new BasicNameValuePair("javax.faces.source", citahora.id_hora));
    	news.add(new BasicNameValuePair("javax.faces.partial.event", "click"));
    	news.add(new BasicNameValuePair("javax.faces.partial.execute", citahora.id_hora + " " + citahora.id_hora));
    	news.add(new BasicNameValuePair("javax.faces.partial.render", "bloque-info bloque-dia bloque-hora bloque-acciones"));
    	news.add(new BasicNameValuePair("javax.faces.behavior.event", "action"));
    	news.add(new BasicNameValuePair("javax.faces.partial.ajax", "true"));  
    	news.add(new BasicNameValuePair("javax.faces.ViewState", jsfState));
    	
    	if (centres.size() > 0)
    	{
    		// Sent only when the page offered centres; selectedCentre is an index into that same
    		// list.
    		news.add(new BasicNameValuePair("cb-centroAgenda", centres.get(selectedCentre).value));
    	}
    	
    	if (appointmentTypes.size() > 0)
    	{
    		news.add(new BasicNameValuePair(appointmentTypes.get(selectedType).fieldName, appointmentTypes.get(selectedType).idTipo));
    	}
    	
    	String data = ApiUtils.postData(URL, news, URL);
    	// setJsf must run before newsOk is built, because the confirmation post has to carry the
    	// token from this reply.
    	setJsf(data);    	
    	
    	List<NameValuePair> newsOk = new ArrayList<NameValuePair>(2);
    	newsOk.add(new BasicNameValuePair("frm-body", "frm-body"));
    	newsOk.add(new BasicNameValuePair("nameUrl", URL));
    	newsOk.add(new BasicNameValuePair("aceptarCitaButton", "Aceptar"));
    	newsOk.add(new BasicNameValuePair("javax.faces.ViewState", jsfState));
    	
    	if (centres.size() > 0)
    	{
    		newsOk.add(new BasicNameValuePair("cb-centroAgenda", centres.get(selectedCentre).value));
    	}
    	
    	if (appointmentTypes.size() > 0)
    	{
    		newsOk.add(new BasicNameValuePair(appointmentTypes.get(selectedType).fieldName, appointmentTypes.get(selectedType).idTipo));
    	}

    	// This reply is ignored; getDataCita reloads the page and reads what was really booked.
    	ApiUtils.postData(URL, newsOk, URL);
    	
    	CitaHora cita = getDataCita();
    	if (cita != null) {    		
    		CreateEventCita(cita);
    		return cita;
    	}
    	
    	return null;
		            
	}
			
	/**
	 * Cancels by posting the field citahora's Anular button name, then the confirmation button
	 * found in the reply. It returns false if the reply has no Aceptar button or if getDataCita
	 * still finds an appointment. On success it also tries to delete the calendar event, whose
	 * result is ignored.
	 */
	public boolean CancelarCita(final CitaHora citahora) 
	{
		
		String URL = url_base + "/ciudadano/agenda/pedirCita.jsf";
		
		List<NameValuePair> news = new ArrayList<NameValuePair>(2);
    	news.add(new BasicNameValuePair("frm-body", "frm-body"));
    	news.add(new BasicNameValuePair("nameUrl", URL));
    	news.add(new BasicNameValuePair(this.citahora.cancelar_cita, "Anular"));    	    	
    	news.add(new BasicNameValuePair("javax.faces.ViewState", jsfState));
    	
    	String data = ApiUtils.postData(URL, news, URL);
    	
    	setJsf(data);   
    	
    	HtmlCleaner cleaner = new HtmlCleaner(props);
        TagNode cancelar;
        String name;
        
        TagNode node = cleaner.clean(data);
        
        try {
        	// findElementByAttValue returns null when no element matches; the next call then
        	// throws, and the catch turns that into a failed cancel.
        	cancelar = node.findElementByAttValue("value", "Aceptar", true, true);
        	name = cancelar.getAttributeByName("name");
        } catch (NullPointerException e){        	
        	return false;
        }
        	
        List<NameValuePair> newsOk = new ArrayList<NameValuePair>(2);
        newsOk.add(new BasicNameValuePair("frm-body", "frm-body"));
        newsOk.add(new BasicNameValuePair("nameUrl", URL));
        // The confirmation button is sent with its own name as both field name and value.
        newsOk.add(new BasicNameValuePair(name, name));        	
        newsOk.add(new BasicNameValuePair("javax.faces.ViewState", jsfState));
        
        data = ApiUtils.postData(URL, newsOk, URL);
        setJsf(data);        	
        
        // The appointment is still there, so the cancellation failed
        if (getDataCita() != null) 
        	return false;
        
        DeleteEventCita(citahora);
        return true;
        
	}
	
	/**
	 * Replaces every occurrence of oldNeedle, scanning left to right and resuming after each
	 * match, so matches never overlap. For example, replace("aaa", "aa", "b") finds "aa" at 0,
	 * resumes at 2, finds nothing more and returns "ba".
	 */
	static String replace(String str, final String oldNeedle, final String newNeedle)
	{
	    final StringBuffer sb=new StringBuffer();

	    int oldEnd=0;

	    int pos=str.indexOf(oldNeedle, oldEnd);

	    while (pos>=0)
	    {
	        // append not-to-be-replaced part
	        sb.append(str.substring(oldEnd, pos));
	        // append replacement
	        sb.append(newNeedle);
	        // search for next occurrence
	        oldEnd=pos+oldNeedle.length();
	        pos=str.indexOf(oldNeedle, oldEnd);
	    }

	    // append remaining not-to-be-replaced part
	    sb.append(str.substring(oldEnd));

	    return sb.toString();
	}
		
	/**
	 * Copies the value of the element named javax.faces.ViewState into jsfState. A reply without
	 * that element leaves the previous token in place.
	 */
	public void setJsf(String data)
	{

		HtmlCleaner cleaner = new HtmlCleaner(props);		
		TagNode jsf;
		
		TagNode node = cleaner.clean(data);
		
		jsf = node.findElementByAttValue("name", "javax.faces.ViewState", true, true);
		
		if (jsf == null)
			return;
		
		jsfState = jsf.getAttributeByName("value");
						
	}
	
	
	/**
	 * Ajax click on a day button, re-sending centre and type; the raw reply is returned for
	 * GetCitasHoras to parse.
	 */
	private String getCitasHoras(Cita cita) 
	{
		
		String URL = url_base + "/ciudadano/agenda/pedirCita.jsf";
		
		List<NameValuePair> news = new ArrayList<NameValuePair>(2);
    	news.add(new BasicNameValuePair("frm-body", "frm-body"));
    	news.add(new BasicNameValuePair("nameUrl", URL));
    	news.add(new BasicNameValuePair("javax.faces.source", cita.id));
    	news.add(new BasicNameValuePair("javax.faces.partial.event", "click"));
    	news.add(new BasicNameValuePair("javax.faces.partial.execute", cita.id + " " + cita.id));
    	news.add(new BasicNameValuePair("javax.faces.partial.render", "bloque-info bloque-dia bloque-hora bloque-acciones"));
    	news.add(new BasicNameValuePair("javax.faces.behavior.event", "action"));
    	news.add(new BasicNameValuePair("javax.faces.partial.ajax", "true"));
    	news.add(new BasicNameValuePair("javax.faces.ViewState", jsfState));
    	
    	if (centres.size() > 0)
    	{
    		news.add(new BasicNameValuePair("cb-centroAgenda", centres.get(selectedCentre).value));
    	}
    	
    	if (appointmentTypes.size() > 0)
    	{
    		news.add(new BasicNameValuePair(appointmentTypes.get(selectedType).fieldName, appointmentTypes.get(selectedType).idTipo));
    	}

    	String data = ApiUtils.postData(URL, news, URL);    	
    	setJsf(data);
    	
		return data;
		  
	}
	
	/**
	 * Finds the button whose value is "Cambiar" in html and posts its name. It returns the new
	 * page, or null when the page has no such button.
	 */
	private String getCambioCita(String html) 
	{
		
		String URL = url_base + "/ciudadano/agenda/pedirCita.jsf";
			
    	HtmlCleaner cleaner = new HtmlCleaner(props);
        TagNode cambiar;
        String name;
        
        TagNode node = cleaner.clean(html);
        
        try {
        	cambiar = node.findElementByAttValue("value", "Cambiar", true, true);
        	name = cambiar.getAttributeByName("name");
        } catch (NullPointerException e){        	
        	return null;
        }
        	
        List<NameValuePair> newsOk = new ArrayList<NameValuePair>(2);
        newsOk.add(new BasicNameValuePair("frm-body", "frm-body"));
        newsOk.add(new BasicNameValuePair("nameUrl", URL));
        newsOk.add(new BasicNameValuePair(name, "Cambiar"));        	
        newsOk.add(new BasicNameValuePair("javax.faces.ViewState", jsfState));
        
        
        String data = ApiUtils.postData(URL, newsOk, URL);
        setJsf(data);        	
        
        
        return data;
   
	}
	
	/**
	 * Ajax change event on the cb-centroAgenda combo with the chosen value; the reply re-renders
	 * the whole form, which parseResponseCitas reads.
	 */
	private String getCentreCitas(Centre centre) 
	{
		
		String URL = url_base + "/ciudadano/agenda/pedirCita.jsf";
		
		List<NameValuePair> news = new ArrayList<NameValuePair>(2);
    	news.add(new BasicNameValuePair("frm-body", "frm-body"));
    	news.add(new BasicNameValuePair("nameUrl", URL));
    	news.add(new BasicNameValuePair("cb-centroAgenda", centre.value));
    	news.add(new BasicNameValuePair("javax.faces.source", "cb-centroAgenda"));
    	news.add(new BasicNameValuePair("javax.faces.partial.event", "change"));
    	news.add(new BasicNameValuePair("javax.faces.partial.execute", "cb-centroAgenda cb-centroAgenda"));
    	news.add(new BasicNameValuePair("javax.faces.partial.render", "frm-body"));
    	news.add(new BasicNameValuePair("javax.faces.behavior.event", "change"));
    	news.add(new BasicNameValuePair("javax.faces.partial.ajax", "true"));    
    	news.add(new BasicNameValuePair("javax.faces.ViewState", jsfState));
    	
    	String data = ApiUtils.postData(URL, news, URL);    	
    	setJsf(data);
    	
    	return data;
		  
	}
	
	/**
	 * Ajax valueChange on the type radio. For fieldName X and idTipo Y, the source is "X:Y" and
	 * the execute list is "X X:Y".
	 */
	private String getTypeAppointmentCitas(TipoCita cita) 
	{
		
		String URL = url_base + "/ciudadano/agenda/pedirCita.jsf";
		
		List<NameValuePair> news = new ArrayList<NameValuePair>(2);
    	news.add(new BasicNameValuePair("frm-body", "frm-body"));
    	news.add(new BasicNameValuePair("nameUrl", URL));
    	news.add(new BasicNameValuePair(cita.fieldName, cita.idTipo));
    	news.add(new BasicNameValuePair("javax.faces.source", cita.fieldName + ":" + cita.idTipo));
    	news.add(new BasicNameValuePair("javax.faces.partial.event", "click"));
    	news.add(new BasicNameValuePair("javax.faces.partial.execute", cita.fieldName + " " + cita.fieldName + ":" + cita.idTipo));
    	news.add(new BasicNameValuePair("javax.faces.partial.render", "frm-body"));
    	news.add(new BasicNameValuePair("javax.faces.behavior.event", "valueChange"));
    	news.add(new BasicNameValuePair("javax.faces.partial.ajax", "true"));    
    	news.add(new BasicNameValuePair("javax.faces.ViewState", jsfState));
    	
    	String data = ApiUtils.postData(URL, news, URL);    	
    	setJsf(data);
    	
    	return data;
		  
	}
	
	/**
	 * Opens the booking page by GET to get a fresh token, then posts the button for the patient's
	 * type. tipoconsulta 0 selects family medicine or paediatrics through requiresPediatra, 1
	 * selects nursing, and any other value posts no button. It returns null only when the GET
	 * fails.
	 */
	private String getCitas() 
	{	
		
		String data = apiUtils.getData(url_base + "/ciudadano/agenda/pedirCita.jsf?opcionSeleccionada=MUPEDIRCIT");
		if (data == null)
			return null;
		
    	setJsf(data);
		
    	String URL = url_base + "/ciudadano/agenda/pedirCita.jsf";
		
		List<NameValuePair> news = new ArrayList<NameValuePair>(2);
    	news.add(new BasicNameValuePair("frm-body", "frm-body"));
    	news.add(new BasicNameValuePair("nameUrl", URL));
    	
    	if (paciente.tipoconsulta == 0 && !paciente.requiresPediatra())
    		news.add(new BasicNameValuePair("btMedicinaFamilia", "Medicina de familia"));

    	if (paciente.tipoconsulta == 0 && paciente.requiresPediatra())
    		news.add(new BasicNameValuePair("btPediatria", "Pediatría"));
    	else if (paciente.tipoconsulta == 1)
    		news.add(new BasicNameValuePair("btTipoEnfermeria", "Enfermería"));
    	
    	news.add(new BasicNameValuePair("javax.faces.ViewState", jsfState));
    	
    	// This post passes the portal page URL as the third argument, where every other post
    	// passes the form URL.
    	data = ApiUtils.postData(URL, news, url_base + "/ciudadano/portada.jsf");    	
    	setJsf(data);
    	
    	return data;
		  
	}
	
	/**
	 * Reloads the booking page and reads an existing appointment from the "punto1" block; no such
	 * block returns null, which means no appointment. Among its spans, index 1 is the date, 2 the
	 * hour, 4 the centre and 5 the professional. Each call navigates again, so jsfState changes.
	 */
	private CitaHora getDataCita() 
	{
	
		String html = getCitas();
					
		if (html == null)        	
			return null;
		
		HtmlCleaner cleaner = new HtmlCleaner(props);
        
        TagNode node = cleaner.clean(html);
        TagNode punto1Node = node.findElementByAttValue("id", "punto1", true, true);
        
        if (punto1Node == null)
        	return null;
        
        List<?> datos = punto1Node.getElementListByName("span", true);
        
        CitaHora cita = new CitaHora();        
        cita.nombre_usuario = node.findElementByAttValue("class", "usuario-logado", true, true).getText().toString().trim();
        cita.hora = ((TagNode) datos.get(2)).getText().toString();
        String fecha = ((TagNode) datos.get(1)).getText().toString();
        
        // The date text is split on "/"; for "dd/mm/yyyy", dia is dd, mes is mm and anio is yyyy.
        cita.dia = fecha.split("/")[0]; 
        cita.mes = fecha.split("/")[1];
        cita.anio = fecha.split("/")[2];    
        cita.centro = ((TagNode) datos.get(4)).getText().toString();
        cita.doctor = ((TagNode) datos.get(5)).getText().toString();
                
        // The Cambiar and Anular button names are kept because they change per page and the later
        // change and cancel posts must send them.
        cita.cambiar_cita = node.findElementByAttValue("value", "Cambiar", true, true).getAttributeByName("name");
        cita.cancelar_cita = node.findElementByAttValue("value", "Anular", true, true).getAttributeByName("name");
        
        return cita;    
        
   }
    	
    
    /**
     * Turns each hour button in the day reply into a CitaHora that copies the day fields of cit.
     * It returns an empty list when there is no reply and null when the reply has no hour buttons;
     * refreshListViewHoras treats both as "no hours".
     */
    protected ArrayList<CitaHora> GetCitasHoras(Cita cit) 
    {
    	
    	final ArrayList<CitaHora> list_citas = new ArrayList<CitaHora>();
    	    	
    	String html = getCitasHoras(cit);
    	
    	if (html == null)
    		return list_citas;
    		
    	HtmlCleaner cleaner = new HtmlCleaner(props);    	
    	    	
    	TagNode node = cleaner.clean(html);
    	
    	// The class value is matched as the exact string, including its trailing space.
    	List<?> datos = node.getElementListByAttValue("class", "i-button hora big ", true, true);

    	if (datos == null)
    		return null;
    	
    	if (datos.size() == 0)
    		return null;
    	
    	for (int i=0;i<datos.size();i++)
    	{
    			CitaHora citahora = new CitaHora(cit);
    			citahora.id_hora = ((TagNode) datos.get(i)).getAttributeByName("id");
    			citahora.hora = ((TagNode) datos.get(i)).getAttributeByName("value").trim();
    			citahora.name = ((TagNode) datos.get(i)).getAttributeByName("name").trim();
    			list_citas.add(citahora);
    	}
    	
    	return list_citas;

    }       
    
    /**
     * Parses a day-picker page into one Cita per available day. As side effects it adds the new
     * appointment types and centres to appointmentTypes and centres, and may set doctor and
     * centro. doctor keeps its previous value when the page has no matching row.
     */
    private ArrayList<Cita> parseResponseCitas(String html)
    {
    		ArrayList<Cita> list_citas = new ArrayList<Cita>();
    		HtmlCleaner cleaner = new HtmlCleaner(props);
    		
    		TagNode node = cleaner.clean(html);
    		
    		// Each input of the "jsf-radio" group becomes a TipoCita from its name, value and the
    		// label beside it; ids already listed are skipped.
    		TagNode typeAppointment = node.findElementByAttValue("class", "jsf-radio", true, true);
    		if (typeAppointment != null) {
    		
    			List<?> datos = typeAppointment.getElementListByName("input", true);
        		
        		for (int i = 0; i < datos.size(); i++) {        			
        			TipoCita appointmentType = new TipoCita(((TagNode) datos.get(i)).getAttributeByName("name"), 
        					((TagNode) datos.get(i)).getAttributeByName("value"), ((TagNode) datos.get(i)).getParent().findElementByName("label", true).getText().toString());
        			if (!appointmentTypes.contains(appointmentType)) appointmentTypes.add(appointmentType);        			
        		}
    			
    		}
    		
    		// With at least one row, the first row's span gives doctor. When the page has no
    		// centre combo and exactly two rows, the second row gives centro.
    		List<?> nodes = node.getElementListByAttValue("class", "row u-mg-bottom", true, true);
    		    		
    		if (nodes.size() > 0)
    			doctor = ((TagNode)nodes.get(0)).findElementByName("span", true).getText().toString().trim();		
    					
    		TagNode centres = node.findElementByAttValue("name", "cb-centroAgenda", true, true);
    		
    		if (centres != null) {    			
    			List<?> datos = centres.getElementListByName("option", true);    			
    			for (int i = 0; i < datos.size(); i++) {
    				// Each option gives a Centre from its text and value; values already listed
    				// are skipped.
    				Centre centre = new Centre(((TagNode) datos.get(i)).getText().toString(), ((TagNode) datos.get(i)).getAttributeByName("value"));
    				if (!this.centres.contains(centre)) this.centres.add(centre);
    			}    			
    		}
    		else {
    			    			
    			if (nodes.size() == 2)
    				this.centro = ((TagNode)nodes.get(1)).findElementByName("span", true).getText().toString().trim();
    			
    		}		
    		
    		List<?> papas = node.getElementListByAttValue("class", "six columns", true, true);    		
    		
    		
    		for (int i=0; i<papas.size(); i++) {
    			
    			TagNode capa = ((TagNode) papas.get(i)).findElementByName("h3", true);    			
    			
                // The heading is lowercased, then passed through Utility.firstUpper and looked up
                // in ApiUtils.months. Index plus one gives a month from 1 to 12, and a name not
                // found gives 0.
                String mmes = capa.getText().toString().toLowerCase();
    			int month = Arrays.asList(ApiUtils.months).indexOf(Utility.firstUpper(mmes)) + 1;
    			int year = Calendar.getInstance().get(Calendar.YEAR);
    			
    			// A January block after the first one belongs to next year
    			if (month == 1  && i > 0)
    				year++;
    			
    			// Day buttons come in two exact class strings, plain and "tarde", both with
    			// trailing spaces. The second group is appended after the first, so within a month
    			// the list is not in day order.
    			List<?> listadias = ((TagNode) papas.get(i)).getElementListByAttValue("class", "i-button big                 ", true, true);
    			listadias.addAll(((TagNode) papas.get(i)).getElementListByAttValue("class", "i-button big tarde                ", true, true));
    			
    			for (int k=0; k < listadias.size(); k++) {
    				// The button's value is stored both as dia and as value, and its id is what
    				// getCitasHoras later posts.
    				Cita cita = new Cita(((TagNode) listadias.get(k)).getAttributeByName("value"), String.valueOf(month), String.valueOf(year), 
    						((TagNode) listadias.get(k)).getAttributeByName("id"), ((TagNode) listadias.get(k)).getAttributeByName("name"), ((TagNode) listadias.get(k)).getAttributeByName("value")); 		        			    		   		
    				list_citas.add(cita);        			
    			}    			
    		}
    		
    		return list_citas;
    }
    
    /**
     * Reloads the days for a centre; the parse also updates the centres, types, doctor and centro
     * fields.
     */
    public ArrayList<Cita> GetCitasCentre(Centre centre)
    {
		String html = getCentreCitas(centre);
		return parseResponseCitas(html);
    }
    
    public ArrayList<Cita> GetCitasAppointmentType(TipoCita appointmentType)
    {
    	String html = getTypeAppointmentCitas(appointmentType);
		return parseResponseCitas(html);
    }
	
    /**
     * With cambio set, the change button is pressed first. Any failure yields an empty list, which
     * makes SetContetView4Choose close the activity.
     */
    public ArrayList<Cita> GetCitas(Boolean cambio)
    {
    	
    	String html = getCitas();
    	
    	if (html == null)      	
    		return new ArrayList<Cita>();
    	
    	if (cambio) {
    		html = getCambioCita(html);
    		if (html == null)      	
        		return new ArrayList<Cita>();
    	}
    	
    	
    	
    	return parseResponseCitas(html);
    	
    }
	
	/**
	 * Logs in with the patient's data. It loads the portal, presses "Datos personales", then posts
	 * card number, birth date, document type and number. It returns null on success, after storing
	 * the user name, or a message to show.
	 */
	public String IdentificarUsuario(CitaPrevia.Paciente now)
	{

		String URL = url_base + "portada.jsf";						
		String data = apiUtils.getData(URL);
			
		if (data == null)
			return "Error de conexión. Por favor, inténtelo de nuevo.";
		
		setJsf(data);
		
		List<NameValuePair> news = new ArrayList<NameValuePair>(2);
    	news.add(new BasicNameValuePair("frm-body", "frm-body"));
    	news.add(new BasicNameValuePair("buttonDatosPersonalesAcceso", "Datos personales"));    	
    	news.add(new BasicNameValuePair("javax.faces.ViewState", jsfState));
    	
    	data = ApiUtils.postData(URL, news, URL);    	
    	setJsf(data);
    	
    	news = new ArrayList<NameValuePair>(2);
    	news.add(new BasicNameValuePair("frm-body", "frm-body"));
    	news.add(new BasicNameValuePair("fNumTarjetaSanitaria", now.nseg));
    	// The stored birth date uses '-' and the form wants '/', so d-m-y is sent as d/m/y.
    	news.add(new BasicNameValuePair("fFechaNac", now.fnac.replace("-", "/")));
    	news.add(new BasicNameValuePair("tipoDocumento" , now.tipoid));
    	news.add(new BasicNameValuePair("documento", now.dni));
    	news.add(new BasicNameValuePair("buttonDNIDuplicado", "Acceder"));
    	news.add(new BasicNameValuePair("datosPersonales", "datosPersonales"));    	
    	news.add(new BasicNameValuePair("javax.faces.ViewState", jsfState));
    	
    	data = ApiUtils.postData(URL, news, URL);    	
    	setJsf(data);
    	
    	TagNode c;

    	HtmlCleaner cleaner = new HtmlCleaner(props);
    	
        TagNode node = cleaner.clean(data);
        // An error box with an "error" child returns that error's span text as the message.
        c = node.findElementByAttValue("class", "bx-mensajes ", true, true);
        
        if (c != null) {
        	
        	TagNode error = c.findElementByAttValue("class", "error", true, true);
        	if (error != null)
        		return error.findElementByName("span", true).getText().toString();
        	
        }
        
        // The logged-in name is the success signal; if it is missing, the lookup throws and a
        // generic message is returned.
        try {
        	nombre =  node.findElementByAttValue("class", "usuario-logado", true, true).getText().toString().trim();
        } catch (NullPointerException ex) {
        	return "Error al autenticar usuario en ClicSalud+. Por favor, inténtelo de nuevo.";
        }        
                        
        return null;
	}
	
	/**
	 * One appointment-type radio option: the field name and value to post, and the label to show.
	 * Two entries are equal when their idTipo matches, whatever their field names, which is what
	 * the contains() checks rely on.
	 */
	public static class TipoCita {
		
		protected String idTipo;
		protected String fieldName;
		protected String textValue;
  
		public TipoCita() {
	    	  
		}
	   
		public TipoCita(final TipoCita copy) {
			this.idTipo = copy.idTipo;
			this.fieldName = copy.fieldName;
			this.textValue = copy.textValue;
	    	  
    	}

		public TipoCita(final String fieldName, final String idTipo, final String textValue) {
	    	  
			this.fieldName = fieldName;
			this.idTipo = idTipo;
			this.textValue = textValue;
	    	  
		}	  
	  
		@Override
		public String toString() {      	
			return this.textValue;
		}
	  
		@Override
		public boolean equals(final Object obj) {
	      
			if (obj instanceof TipoCita) {
				String id = ((TipoCita) obj).idTipo;
				return id.compareTo(idTipo) == 0;
			}
	      
			return false;
	    }
	}
	
	/**
	 * One centre option; equal when the posted values match, so the same value with a different
	 * label is not added twice.
	 */
	public static class Centre {
		
		protected String name;
		protected String value;
  
		public Centre() {
	    	  
		}
	   
		public Centre(final Centre copy) {
			this.name = copy.name;
			this.value = copy.value;
	    	  
    	}

		public Centre(final String name, final String value) {
	    	  
			this.name = name;
			this.value = value;
	    	  
		}	  
	  
		@Override
		public String toString() {      	
			return this.name;
		}
	  
		@Override
		public boolean equals(final Object obj) {
	      
			if (obj instanceof Centre) {
				String id = ((Centre) obj).value;
				return id.compareTo(value) == 0;
			}
	      
			return false;
	    }
	}
	
  /**
   * One day with free slots, and the base for CitaHora. Equal when the ids match. The Parcel form
   * holds only the first seven fields, written and read in the same order.
   */
  public static class Cita implements Parcelable {
	  
	  
	  protected String dia;
	  protected String mes;
	  protected String anio;
	    
	  protected String nombre_usuario; 
	  protected String id;
	  protected String name;
	  protected String value;
	  
	  protected String doctor;
	  protected String centro;
	  
	  protected String cambiar_cita;
	  protected String cancelar_cita;
	  
	  public Cita() {
	    	  
	  }
	   
	  /**
	   * Copies every field except the two button names.
	   */
	  public Cita(final Cita copy) {
	      this.dia = copy.dia;
	      this.mes = copy.mes;
	      this.anio = copy.anio;	    	  
	      this.id = copy.id;
	      this.name = copy.name;
	      this.value = copy.value;
	      this.nombre_usuario = copy.nombre_usuario;
	      this.doctor = copy.doctor;
	      this.centro = copy.centro;
	    }

	    public Cita(final String dia, final String mes, final String anio, final String id, final String name, final String value) {
	    	  
	    	this.dia = dia;
	    	this.mes = mes;
	    	this.anio = anio;
	    	this.id = id;
	    	this.name = name;
	    	this.value = value;
	    	  
	    }

	  @Override
	  public String toString() {	      	
	      return this.dia + "/" + this.mes + "/" + this.anio;
	  }
	  
	  @Override
	  public boolean equals(final Object obj) {
	      if (obj instanceof Cita) {
	    	  String id = ((Cita) obj).id;
	    	  return id.compareTo(this.id) == 0;	    	    
	      }
	      
	      return false;
	    }
	  

      public static final Parcelable.Creator<Cita> CREATOR =
              new Parcelable.Creator<Cita>()
              {
                    public Cita createFromParcel(Parcel in) {
                          return new Cita(in);
                    }
                    
                    public Cita[] newArray(int size) {
                          return new Cita[size];
                    }              
                    
              };

      
      /**
       * Must read in exactly the order writeToParcel writes.
       */
      public Cita(Parcel in) {
            dia = in.readString();
            mes = in.readString();
            anio = in.readString();
            nombre_usuario = in.readString();
      	    id = in.readString();
      	    name = in.readString();
      	    value = in.readString();
      }
      
              
        @Override
		public int describeContents() {
			 return 0;
       }

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(dia);
			out.writeString(mes);
			out.writeString(anio);
			out.writeString(nombre_usuario);
			out.writeString(id);
            out.writeString(name);
            out.writeString(value);
		}
		

  }
  
  
  /**
   * One hour slot, or the booked appointment read by getDataCita; equal when the id_hora values
   * match.
   */
  public static class CitaHora extends Cita {
	   
	  protected String id_hora;
	  protected String hora;
	  
	  public CitaHora() {
	    	  
	  }
	   
	  /**
	   * Takes the day and ids from the day; user, professional and centre are left unset.
	   */
	  public CitaHora(final Cita copy) {
	      this.dia = copy.dia;
	      this.mes = copy.mes;
	      this.anio = copy.anio;
	      this.id = copy.id;
	      this.name = copy.name;
	      this.value = copy.value;	      
	    }

	    public CitaHora(final String id, final String name,  final String value, final String id_hora, final String hora) {
	    	  
	    	this.id = id;
	    	this.name = name;
	    	this.value = value;
	    	this.id_hora = id_hora;
	    	this.hora = hora;
	    	  
	    }

	  @Override
	  public String toString() {	      	
	      return this.hora;
	  }
	  
	  @Override
	  public boolean equals(final Object obj) {
	      if (obj instanceof CitaHora) {
	    	  String id = ((CitaHora) obj).id_hora;
	    	  return id.compareTo(this.id_hora) == 0;	    	    
	      }
	      
	      return false;
	    }
  }  

  /**
   * Runs one named operation off the UI thread. onPreExecute shows a progress dialog and
   * doInBackground stores its result in activity fields. onPostExecute then updates the screen or
   * starts the next task, so the return value carries nothing.
   */
  private class LoaderDataHelper extends AsyncTask<Object, Float, Integer> 
  {      	
  	
  	Boolean cita_canceled = false;
  	String todo;
  	
  	public LoaderDataHelper(final String string) {
  		todo = string;  
  		// Replaces the policy of the thread that builds the task, which here is the UI thread.
  		// Disk and network access on that thread is then logged, not blocked.
  		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads()
          .detectDiskWrites().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy); 
  	}
  	
  	String title;
                    
      @Override
      protected void onPreExecute() 
      {    	  
    
    	  if (todo == "Identificar")
    		  title = "Accediendo a ClickSalud+";
    	  else if (todo =="CompruebaCita")
    		  title = "Comprobando si existen citas";
    	  else if (todo ==  "GetCitas" || todo ==  "CambiarCita" || todo ==  "GetCitasAppointmentType" || todo ==  "GetCitasCentre")
    		  title = "Cargando días disponibles";
    	  else if (todo == "GetCitasHoras")
			title = "Cargando horas disponibles";
    	  else if (todo == "CreateCita")            	
				title = "Solicitando cita";
    	  else if (todo == "CancelCita")
				title = "Cancelando cita";
    	  
    	  // Indeterminate and not cancelable, so the user waits for the task to finish.
    	  pd = ProgressDialog.show(CitaPreviaCita.this, title, "Por favor, espere ...", true, false);  
    	  
      }
                
          @Override
          protected void onPostExecute(final Integer result) 
          {  
        	  
        	  pd.dismiss();
	           
	          // A successful login leads to checking for an existing appointment.
	          if (todo == "Identificar") {
	           
		           if (error_msg != null)	           
		        	   ProblemIdentifying(error_msg);
		      	   else {
		      		   LoaderDataHelper loader = new LoaderDataHelper("CompruebaCita");
		      		   loader.execute();
		      	   }
		      	    
	          } else if (todo ==  "CompruebaCita") {
	        	  
	        	  // CompruebaCita leaves null in citahora when there is no appointment, and then
	        	  // the free days are loaded.
	        	  if (citahora != null)	        	
	        		  SetContentView4Cita();        	          	
		          else {        	
		        	  LoaderDataHelper loader = new LoaderDataHelper("GetCitas");
			      	  loader.execute(null, null);       	
		          }
	          } else if (todo ==  "GetCitas" || todo ==  "CambiarCita") { 
	        	  
	        	  SetContetView4Choose();
	        	  
	          } else if (todo ==  "GetCitasAppointmentType" || todo ==  "GetCitasCentre") { 
	        	  
	              refreshListViewCitas(listCitas);
	        	  
	          } else if (todo == "GetCitasHoras") {
				  
	        	// Small screens show the hours on a layout of their own.
	        	if (smallResolution && list_citas_horas != null && list_citas_horas.size() > 0)
	        		setViewToListView();
	            refreshListViewHoras(list_citas_horas);
				  
	          } else if (todo == "CreateCita") {
				  
	        	// CreateCita leaves null in citahora when booking failed; the hour list is then
	        	// shown again so the user can retry.
	        	if (citahora != null) {
					            	   
					Toast.makeText(getBaseContext(), "Cita asignada", Toast.LENGTH_LONG).show();            	   	        	   
					SetContentView4Cita();
	             
	        	} else  {
					            	   
					Toast.makeText(getBaseContext(), "Error al solicitar la cita. Por favor, inténtelo de nuevo", Toast.LENGTH_LONG).show();
					if (smallResolution)
	        			  setViewToListView();
					
	        	   refreshListViewHoras(list_citas_horas);
				}
				  
	          } else if (todo == "CancelCita") {
				  
	        	// A cancelled appointment closes the activity.
	        	if (cita_canceled) {  
					            	   
					Toast.makeText(getBaseContext(), "Cita cancelada", Toast.LENGTH_LONG).show();
					finish();
				} 
	            else           	   
					Toast.makeText(getBaseContext(), "Error al cancelar la cita. Por favor, inténtelo de nuevo", Toast.LENGTH_LONG).show();
	          }
	          
          

          }
      

          @Override
          protected Integer doInBackground(Object... params) 
          { 
      
	          // Each branch writes the activity field that onPostExecute reads; AsyncTask runs
	          // onPostExecute on the UI thread after this method returns.
	          if (todo == "Identificar") 
	        	  error_msg =  IdentificarUsuario((CitaPrevia.Paciente) params[0]);
	           else if (todo ==  "CompruebaCita") 
	        	   citahora = getDataCita();
	          else if (todo ==  "GetCitas") 
	        	  listCitas = GetCitas(false);
			  else if (todo == "GetCitasAppointmentType") 
				  listCitas = GetCitasAppointmentType((TipoCita) params[0]);
	          else if (todo ==  "GetCitasCentre") 
	        	  listCitas = GetCitasCentre((Centre) params[0]);
	          else if (todo == "GetCitasHoras") 
				 list_citas_horas = GetCitasHoras((Cita) params[0]);
	           else if (todo == "CreateCita") 
	        	   citahora = CreateCita((CitaHora) params[0]);	           	           
	           else if (todo == "CambiarCita") 
	        	   listCitas = GetCitas(true);	           	           
				else if (todo == "CancelCita") 
				   cita_canceled = CancelarCita((CitaHora) params[0]);          
          
              // The result is not read; the fields above carry the outcome.
              return null;
          
          
          }
      
  }      
        
}
