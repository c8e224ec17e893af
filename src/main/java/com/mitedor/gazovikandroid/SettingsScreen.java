/*
 * Builds the settings screen from the preferences resource, with the database adapter open only
 * while onCreate runs. Read-only summaries for version, date, device serial and current worker
 * come from static fields of DBAndroidActivity. The worker list comes from a local cursor, or from
 * an XML query result when SOAP mode is on. The language list has two fixed entries.
 * onPreferenceChange copies language, font size, zone and autoload choices back into
 * DBAndroidActivity's static fields, and restarts this activity when a new language differs from
 * the current locale.
 */
package com.mitedor.gazovikandroid;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SettingsScreen extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	/**
	 * Opened at the start of onCreate and closed at its end; used only there, to read workers or
	 * the worker SQL text.
	 */
	DBAdapter db;
	/**
	 * Filled in onCreate; findWorkerByid and findWorkerByName search it in order.
	 */
	ArrayList<Worker> names;
	/**
	 * Always holds "ru" then "ro"; findLangByid searches it.
	 */
	ArrayList<Lang> languages;
	/**
	 * Parallel with entryValues: index i holds the display name and code of languages.get(i).
	 */
	CharSequence[] entries;
	CharSequence[] entryValues;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		db = new DBAdapter(this);
		db.open();
		
        // Version and date are shown as summaries and disabled, so they can't be edited.
        EditTextPreference editPreferenceVerAbout = (EditTextPreference) findPreference("pref_ver");
        editPreferenceVerAbout.setSummary(DBAndroidActivity.Ver);
        editPreferenceVerAbout.setEnabled(false);        
        
        EditTextPreference editPreferenceDateVerAbout = (EditTextPreference) findPreference("pref_datever");
        editPreferenceDateVerAbout.setSummary(DBAndroidActivity.DateVer);
        editPreferenceDateVerAbout.setEnabled(false);

        CheckBoxPreference pref_soap = (CheckBoxPreference) findPreference("pref_soap");
        pref_soap.setEnabled(false);
        
        final CheckBoxPreference preference = (CheckBoxPreference)findPreference("pref_zone"); 
        final CheckBoxPreference preference_autoloaddb = (CheckBoxPreference)findPreference("pref_autoloaddb"); 
        
        final Preference nrSerial = findPreference("nrSerial");
        nrSerial.setEnabled(true);
        // A click re-reads the operator assignment through the SOAP call and may update the static
        // operator fields.
        nrSerial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	String result = DBAndroidActivity.db.get_operatorSOAP();
	    		// Skips an empty result and a bare self-closing results element, which holds no
	    		// Table rows.
	    		if (result!="" && result.compareToIgnoreCase("<QueryResults />")!=0){
	    			Document doc = XMLfunctions.XMLfromString(result);
	    			NodeList nodes = doc.getElementsByTagName("Table");
	    			// Only the first Table row is read.
	    			Element e = (Element)nodes.item(0);
	    			int IDWorkerAndroid = Integer.parseInt(XMLfunctions.getValue(e, "IDWorkerAndroid"));
	    			int IDWorker = Integer.parseInt(XMLfunctions.getValue(e, "IDWorker"));
	    			String ID = XMLfunctions.getValue(e, "ID");
	    			// Updates only when the row belongs to this worker-android id and this device
	    			// id, and names a different operator. When UpdateOperator returns 1,
	    			// IDWorkerAndroid is then re-read by device id.
	    			if (DBAndroidActivity.IDWorkerAndroid == IDWorkerAndroid){	 				
	    				if (ID.equals(DBAndroidActivity.android_id) && DBAndroidActivity.IDOperator != IDWorker){
	    					if(DBAndroidActivity.db.UpdateOperator(IDWorkerAndroid, IDWorker, ID) == 1){
		    				    DBAndroidActivity.android_id = ID;
     	    				    DBAndroidActivity.IDOperator = IDWorker;
     	    				    DBAndroidActivity.IDWorkerAndroid = DBAndroidActivity.db.get_operator_id(DBAndroidActivity.android_id);
	    				    }
	    				}
	    			}
	    		}				
                return true;
            }
        });        
        
        // For example, IDWorkerAndroid 7 gives "7 -> " followed by android_id.
        nrSerial.setSummary(DBAndroidActivity.IDWorkerAndroid + " -> " + DBAndroidActivity.android_id);
        EditTextPreference editPreferenceCategory2 = (EditTextPreference) findPreference("pref_worker");
        editPreferenceCategory2.setEnabled(false);
        if (editPreferenceCategory2 != null) {
        	names = new ArrayList<Worker>();
        	if (DBAndroidActivity.SOAP == false){
	        	Cursor cursor = db.getWorkers();
	        	// On an empty cursor moveToFirst leaves it after the last row, the loop is skipped
	        	// and names stays empty.
	        	cursor.moveToFirst();
	        	if (cursor.isAfterLast() == false){
	        		do{
	        			// Column 0 is the worker id and column 1 its name.
	        			long id = cursor.getLong(0);
	        			String name = cursor.getString(1);
	        			names.add(new Worker(id, name));
					}while (cursor.moveToNext());
	        	}      		
	        	cursor.close();

        	}else{
        		// In SOAP mode the same worker SQL goes through RunQuery, and each Table element
        		// gives one Worker from its _id and Worker fields.
        		String result = DBAndroidActivity.RunQuery(db.getWorkersSQL());
        		if (result!=""){
        			Document doc = XMLfunctions.XMLfromString(result);
        			NodeList nodes = doc.getElementsByTagName("Table");
	        		for (int i=0;i < nodes.getLength();i++){
		        		Element e = (Element)nodes.item(i);
	        			
		    			long id = Long.parseLong(XMLfunctions.getValue(e, "_id"));
		    			String name = XMLfunctions.getValue(e, "Worker");
		    			names.add(new Worker(id, name));
	        		}
        		}
        	}
    		// If the current operator is not in the list, the summary from the resource is kept.
    		Worker w = findWorkerByid(DBAndroidActivity.IDOperator);
    		if (w !=null){
        		editPreferenceCategory2.setSummary(w.getName());
    		}
        }
        
        SeekBarPreference SeekPreferenceCategory = (SeekBarPreference) findPreference("pref_fontsize");
        // Font size changes reach onPreferenceChange as Integer values.
        SeekPreferenceCategory.setOnPreferenceChangeListener(this);
		
        ListPreference listPreferenceLanguage = (ListPreference)findPreference("pref_language"); 
        if (listPreferenceLanguage != null) {
        	languages = new ArrayList<Lang>();
        	languages.add(new Lang("ru",getResources().getString(R.string.lang_ru)));
        	languages.add(new Lang("ro",getResources().getString(R.string.lang_ro)));
            // One shared index keeps names and codes aligned, so entries[1] is the "ro" name and
            // entryValues[1] is "ro".
            entries = new String[languages.size()];
            entryValues = new String[languages.size()];
    		int i = 0;
    		for (Lang l:languages){
        		entries[i] = l.getName();
        		entryValues[i] = l.getId();
        		i++;
            }
	        listPreferenceLanguage.setEntries(entries);
	        listPreferenceLanguage.setEntryValues(entryValues);
    		// Shows the name of the language code currently loaded.
    		Lang w = findLangByid(DBAndroidActivity.languageToLoad);
    		if (w !=null){
        		listPreferenceLanguage.setSummary(w.getName());
    		}
            listPreferenceLanguage.setOnPreferenceChangeListener(this);
        }
		db.close();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The key chooses which static field of DBAndroidActivity receives the new value.
		String key = preference.getKey(); 
		 if (key.equals("pref_language")){
			ListPreference listPreferenceCategory = (ListPreference) findPreference("pref_language");        	
	  		Lang w = findLangByid((String)newValue);
			listPreferenceCategory.setSummary(w.getName());
			// The previous code is kept in oldLang before languageToLoad is overwritten.
			DBAndroidActivity.oldLang = DBAndroidActivity.languageToLoad;
			DBAndroidActivity.languageToLoad = (String)newValue;
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			// Only a real change of locale language restarts the screen. With locale "ru",
			// choosing "ro" restarts it; choosing "ru" only updates the fields and summary.
			if (conf.locale.getLanguage().equals(DBAndroidActivity.languageToLoad) == false){
				conf.locale = new Locale(DBAndroidActivity.languageToLoad);
				res.updateConfiguration(conf, dm);
				Intent refresh = new Intent(this, SettingsScreen.class);
				// Finishing and then starting a new instance makes the screen reload its strings
				// in the new locale.
				refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(refresh);
			}
		}else if (key.equals("pref_fontsize")){
			DBAndroidActivity.FontSize = ((Integer)newValue);
		}
	    
		if  (key.equals("pref_zone")){
			DBAndroidActivity.ZONE = ((Boolean)newValue);
		}
		if  (key.equals("pref_autoloaddb")){
			DBAndroidActivity.AUTOLOADDB = ((Boolean)newValue);
		}
		// Returning true lets the preference store the new value.
		return true;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns the first worker with this id, or null if none matches.
	 */
	Worker findWorkerByid(long id){
		Worker w = null;
		for (Worker tmp: names){
			if (tmp.getId() == id){
				w = tmp;
				break;
			}
		}
		return w;
	}
	Worker findWorkerByName(String name){
		Worker w = null;
		for (Worker tmp: names){
			// Matches when both names are the same reference, null included, or equal strings.
			if (tmp.getName() == name || (tmp.getName() != null && tmp.getName().equals(name))){
				w = tmp;
				break;
			}
		}
		return w;
	}
	/**
	 * Returns the first language whose code equals id; an unknown or null id gives null.
	 */
	Lang findLangByid(String id){
		Lang w = null;
		for (Lang tmp: languages){
			if (tmp.getId().equals(id)){
				w = tmp;
				break;
			}
		}
		return w;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed so the custom animation applies to the closing
		// transition.
		if (DBAndroidActivity.ANIMATION_MENU == true)
			overridePendingTransition(R.anim.anim3, R.anim.anim4);
	}
}
