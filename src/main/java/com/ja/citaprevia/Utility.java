/*
 * Saves and loads a list of CitaPrevia.Paciente records as AES-encrypted XML in the app-private
 * file "users.xml". WriteEventsFile serializes the list to XML, encrypt turns that text into
 * uppercase hex ciphertext, and WriteFile stores it. ReadEventsFile reverses the path with
 * ReadFile, decrypt and a pull parser. The key depends on the SDK level: from 24 up, the longer
 * constant's bytes are used directly; below that, getRawKey derives a key from the shorter
 * constant. Month names, capitalisation and an elapsed-years count are small independent helpers.
 */
package com.ja.citaprevia;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.cookie.Cookie;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class Utility {
	
	private static List<Cookie> cookies;
	/**
	 * Seed passed to getRawKey when the SDK level is below 24.
	 */
	private static String yatusabe = "pepinopepino";
	/**
	 * Used as the raw AES key from SDK 24 up; its 24 ASCII characters give a 24-byte key.
	 */
	private static String yatusabedoble = "pepinopepinopepinopepino";
	private static Integer ANDROID_7 = 24; //NOUGAT
	private static Integer ANDROID_4_2 = 17; //JELLYBEAN_MR1
	/**
	 * Indexed by nibble values 0 to 15 in appendHex, so hex output is uppercase.
	 */
	private final static String HEX = "0123456789ABCDEF";
	private static boolean debug = false; 	

	/**
	 * Index 0 is Enero, so a zero-based Calendar.MONTH value maps straight to its name.
	 */
	public static String[] months = {
	    "Enero", "Febrero", "Marzo",
	    "Abril", "Mayo", "Junio",
	    "Julio", "Agosto", "Septiembre",
	    "Octubre", "Noviembre", "Diciembre"
	};
	
    /**
     * Only the first character changes; an empty string throws at c[0].
     */
    public static String firstUpper(String input) { 
        char[] c = input.toCharArray(); c[0] = Character.toUpperCase(c[0]); return new String(c);
    }  
    
	/**
	 * Copies the current thread policy and adds only disk writes, so other StrictMode checks stay
	 * active; finally restores the old policy even if the write fails. MODE_PRIVATE replaces any
	 * earlier contents of the file.
	 */
	public static void WriteFile(Context mContext, String data, String filename) throws IOException {

		StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
		StrictMode.ThreadPolicy diskPolicy =
				new StrictMode.ThreadPolicy.Builder(oldPolicy)
						.permitDiskWrites()
						.build();
		StrictMode.setThreadPolicy(diskPolicy);		

		try (FileOutputStream fOut = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
				OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
			myOutWriter.write(data);
		} finally {
			StrictMode.setThreadPolicy(oldPolicy);
		}
	}
	
	public static String ReadFile(Context mContext, String filename) throws IOException {

		StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
		StrictMode.ThreadPolicy diskPolicy =
				new StrictMode.ThreadPolicy.Builder(oldPolicy)
						.permitDiskReads()
						.build();
		StrictMode.setThreadPolicy(diskPolicy);		

		char mData[];
		try (FileInputStream fIn = mContext.openFileInput(filename);
				InputStreamReader myInReader = new InputStreamReader(fIn)) {
			// The buffer is sized from the byte count that available() reports, and a single read
			// fills it.
			int mLen = fIn.available();
			mData = new char [mLen]; 
			myInReader.read(mData);
			return new String (mData);
		} finally {
			StrictMode.setThreadPolicy(oldPolicy);
		}
	}
	
	/**
	 * encrypt and decrypt choose the key by the same SDK test, so text round-trips on one SDK
	 * level.
	 */
	public static String encrypt(String plaintext) throws Exception {
		// ciframos el texto y lo convertimos a hexadecimal
		return Utility.toHex(Utility.encrypt((Build.VERSION.SDK_INT >= ANDROID_7)?yatusabedoble.getBytes():getRawKey(yatusabe.getBytes()), plaintext.getBytes()));
	}
	
	public static String decrypt(String input) throws Exception {
		// desciframos la cadena hexadecimal
		return new String(Utility.decrypt((Build.VERSION.SDK_INT >= ANDROID_7)?yatusabedoble.getBytes():getRawKey(yatusabe.getBytes()), Utility.toByte(input)));
	} 
	
	/**
	 * Seeds a SHA1PRNG with the given bytes and lets KeyGenerator draw a 128-bit AES key from it;
	 * the same seed yields the same key only as far as the provider's generator is driven by that
	 * seed alone.
	 */
	private static byte[] getRawKey(byte[] seed) throws Exception {

		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr;
		
			if (Build.VERSION.SDK_INT >= ANDROID_4_2) { // Android 4.2 Jelly Bean MR1
				// Asks for the provider by name; if it is missing, getInstance throws and the
				// exception reaches encrypt or decrypt.
				sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
			} else {
				sr = SecureRandom.getInstance("SHA1PRNG");
			}
		sr.setSeed(seed);
		kgen.init(128, sr);

		SecretKey skey = kgen.generateKey();

	    byte[] raw = skey.getEncoded();

	    return raw;
	}
	
	private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {

		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

		// Mode and padding are left to the provider default; decrypt passes the same
		// transformation string so both sides agree.
		Cipher cipher = Cipher.getInstance("AES");

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

		byte[] encrypted = cipher.doFinal(clear);

		return encrypted;
	}
	
	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {

		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

		Cipher cipher = Cipher.getInstance("AES");

		cipher.init(Cipher.DECRYPT_MODE, skeySpec);

		byte[] decrypted = cipher.doFinal(encrypted);	    		

		return decrypted;
	}

	/**
	 * Convert string into common Hex format. 
	 */
	public static String toHex(String data) {
		return toHex(data.getBytes());
	}
	/**
	 * Recolocamos la cadena de hexadecimales en su formato inicial
	 */
	public static String fromHex(String hex) {
		return new String(toByte(hex));
	}
	
	/**
	 * Create byte[] array from characters sequence. 
	 */
	public static byte[] toByte(String hexString) {
	    // Two hex digits per byte, e.g. "4AFF" gives {74, -1}; an odd trailing digit is dropped
	    // and a non-hex digit throws NumberFormatException.
	    int len = hexString.length()/2;
	    byte[] result = new byte[len];
	    for (int i = 0; i < len; i++)
	        result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
	    return result;
	}	

	/**
	 * Convert byte[] data into hex format
	 */
	public static String toHex(byte[] buf) {
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2*buf.length);
    	for (int i = 0; i < buf.length; i++) {
    		appendHex(result, buf[i]);
    	}
    	return result.toString();
    }
	 
	private static void appendHex(StringBuffer sb, byte b) {
		// The 0x0f mask removes sign extension: byte -1 shifted right is still -1, and masking
		// leaves 15, giving "FF".
		sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
	}
	
	/**
	 * Returns null when the file can't be read or decrypted (the error is only printed) or when it
	 * decrypts to empty text; parse errors are instead rethrown as RuntimeException.
	 */
	public static ArrayList<CitaPrevia.Paciente> ReadEventsFile(Context mContext) {

		String events_s = null;
		ArrayList<CitaPrevia.Paciente> events = null;
		CitaPrevia.Paciente paciente = null;

		try {
			events_s = ReadFile(mContext, "users.xml");
			events_s = decrypt(events_s);	    		
		} catch (IOException error) {
			error.printStackTrace();
		} catch (Exception error) {
			error.printStackTrace();
		}

		if(events_s == null || events_s.length() == 0) return null;

		XmlPullParser xpp = null;

		try {
			xpp = Xml.newPullParser();
			
			InputStream in = new ByteArrayInputStream(events_s.getBytes("UTF-8"));			
			xpp.setInput(in, null);

			int event = xpp.getEventType();

			boolean encontrado = false;

			// Stops at the end of the document or at the closing pacientes tag, ignoring anything
			// after it.
			while (event != XmlPullParser.END_DOCUMENT &&
					!encontrado ) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT :
					events = new ArrayList<CitaPrevia.Paciente>();
					break;
				case XmlPullParser.START_TAG: 
					String name = xpp.getName();
					if(name.equalsIgnoreCase("paciente")){
						// Field tags seen before any paciente tag are ignored, as are unknown tag
						// names.
						paciente = new CitaPrevia.Paciente();
					} else if(paciente != null){
						if(name.equalsIgnoreCase("nombre")){
							// nextText also consumes the field's end tag, so the END_TAG case only
							// sees paciente and pacientes.
							paciente.nombre = xpp.nextText();
						} else if(name.equalsIgnoreCase("nseg")){
							paciente.nseg = xpp.nextText();
						} else if(name.equalsIgnoreCase("fnac")){
							paciente.fnac = xpp.nextText();
						} else if(name.equalsIgnoreCase("tipoid")){
							paciente.tipoid = xpp.nextText();
						} else if(name.equalsIgnoreCase("dni")){
							paciente.dni = xpp.nextText();
						} else if(name.equalsIgnoreCase("calendar_id")){
							paciente.calendar_id = xpp.nextText();
						} else if(name.equalsIgnoreCase("reminder_minutes")){
							paciente.reminder_minutes = xpp.nextText();
						} else if(name.equalsIgnoreCase("event_uri")){
							paciente.event_uri = xpp.nextText();
						}	
					}
					break;
				case XmlPullParser.END_TAG: 

					// paciente is not reset after being added, so a second paciente end tag would
					// add the same object again.
					if(xpp.getName().equalsIgnoreCase("paciente") && paciente != null) {  
						events.add(paciente);
					} else if (xpp.getName().equalsIgnoreCase("pacientes")){
						encontrado = true;
						break;
					}
					break;
				}
				event = xpp.next();
			}
		} catch( Exception e ) {
			throw new RuntimeException(e);
		}
		return events;
	}		

	/**
	 * Null fields of the given patients are replaced with empty strings in those objects
	 * themselves before being written. A null list throws inside the try and is rethrown as
	 * RuntimeException.
	 */
	public static void WriteEventsFile(Context mContext, ArrayList<CitaPrevia.Paciente> patient_list) {
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter xmlString = new StringWriter();
		
		try {
			serializer.setOutput(xmlString);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "pacientes");
			// The number attribute records the list size; ReadEventsFile does not read it back.
			serializer.attribute("", "number", String.valueOf(patient_list.size()));
			for(CitaPrevia.Paciente patient : patient_list) {
				serializer.startTag("", "paciente");
				
				serializer.startTag("", "nombre");
				if(patient.nombre == null) patient.nombre = "";
				serializer.text(patient.nombre);
				serializer.endTag("", "nombre");
				
				serializer.startTag("", "nseg");
				if(patient.nseg == null) patient.nseg = "";
				serializer.text(patient.nseg);
				serializer.endTag("", "nseg");
				
				serializer.startTag("", "fnac");
				if(patient.fnac == null) patient.fnac = "";
				serializer.text(patient.fnac);
				serializer.endTag("", "fnac");
				
				serializer.startTag("", "tipoid");
				if(patient.tipoid == null) patient.tipoid = "";
				serializer.text(patient.tipoid);
				serializer.endTag("", "tipoid");
				
				serializer.startTag("", "dni");
				if(patient.dni == null) patient.dni = "";
				serializer.text(patient.dni);
				serializer.endTag("", "dni");
				
				serializer.startTag("", "calendar_id");
				if(patient.calendar_id == null) patient.calendar_id = "";
				serializer.text(patient.calendar_id);
				serializer.endTag("", "calendar_id");

				serializer.startTag("", "reminder_minutes");
				if(patient.reminder_minutes == null) patient.reminder_minutes = "";
				serializer.text(patient.reminder_minutes);
				serializer.endTag("", "reminder_minutes");
				
				serializer.startTag("", "event_uri");
				if(patient.event_uri == null) patient.event_uri= "";
				serializer.text(patient.event_uri);
				serializer.endTag("", "event_uri");
				
				serializer.endTag("", "paciente");
			}
			serializer.endTag("", "pacientes");
			serializer.endDocument();
		} catch( Exception e ) {
			throw new RuntimeException(e);
		}
		
		if(!xmlString.toString().equals("")) {
			try {				
				// Encryption or write failures are only printed, so the caller isn't told the file
				// was not saved.
				Utility.WriteFile(mContext, Utility.encrypt(xmlString.toString()), "users.xml");						
			} catch (Exception error) {
				error.printStackTrace();
			}			
		}
		
	}

	/**
	 * Counts whole years by stepping the date forward one year at a time while it is before now.
	 * For 2000-06-01 checked on 2003-05-01: 2001-06 and 2002-06 are before now, 2003-06 is not, so
	 * the result is 2. A date in the future gives 0.
	 */
	public static int yearsSince(Date date) {
	    Calendar d1 = Calendar.getInstance();
	    Calendar d2 = Calendar.getInstance();
	    d2.setTime(date);
	    int diffYears = 0;
	    while(d2.before(d1)) { //while d2 is before d1
	    	d2.add(Calendar.YEAR, 1);
	        if(d2.before(d1)) {
	            ++diffYears;
	        }
	    }
	    return diffYears;	        
	}
}
