/*
 * Sends the text typed into editText1 as CommandText to the RunQuery SOAP operation and lists the
 * rows returned. Each button click posts a new request on the UI thread and reads the response as
 * one XML string. It turns each <Table> element into a map of id, name and Score, and shows name
 * and Score in the row layout. Tapping a row toasts its id. Any failure is printed and shown as a
 * toast, leaving the list as it was.
 */
package com.mitedor.gazovikandroid;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DummyAppAndroid extends ListActivity{
	/**
	 * The host comes from the gazovik.host system property, with a fixed fallback when it is
	 * unset.
	 */
	private static final String URL = "http://" + System.getProperty("gazovik.host", "203.0.113.10") + "/wsAppServerTest/sInterfaceObject.asmx";
	private static final String NAMESPACE="http://tempuri.org/";
    private static final String METHOD_NAME = "RunQuery";
    /**
     * SOAPAction header value, formed as the namespace followed by the method name.
     */
    private static final String SOAP_ACTION = NAMESPACE+METHOD_NAME;
	
  private SoapObject resultRequestSOAP = null;
	  @Override
	  public void onCreate(Bundle savedInstanceState)
	  {
	    super.onCreate( savedInstanceState );
	    // the request below runs on the main thread, as on the main screen
	    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

	    TextView tv = new TextView(this);

	    setContentView(R.layout.main_soap);
	    Button cmd_submit = (Button) findViewById(R.id.widget35);
		
       cmd_submit.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A new transport is made for each click.
				HttpTransportSE androidHttpTransport= new HttpTransportSE(URL);

	            try {
		             String searchNameString = ((EditText) findViewById(R.id.editText1)).getText().toString();
	                 // Create the web service request object.
	                 SoapObject request = 
				new SoapObject(NAMESPACE,METHOD_NAME);
	                 // Describe the query parameter and add it to the request.
	                 PropertyInfo quotesProperty = 
				new PropertyInfo();
	                 // The service reads the query text under this parameter name.
	                 quotesProperty.setName("CommandText");//property name
	                 quotesProperty.setValue(searchNameString);//value of property
	                 quotesProperty.setType(String.class);//type of property
	                 request.addProperty(quotesProperty);//adding property to the request

	                 // set the request to the envelope
	                 SoapSerializationEnvelope envelope = 
				new SoapSerializationEnvelope(SoapEnvelope.VER11);//envelope instantiation
	                 // the web service is a .NET service
	                 envelope.dotNet = true;
	                 envelope.setOutputSoapObject(request);
	                 // Call the »androidHttpTransport«
	                 androidHttpTransport.call(SOAP_ACTION,envelope);

	                 // get the response from the web service
	                 resultRequestSOAP = 
				(SoapObject)envelope.bodyIn ;
	                 // the service returns a single primitive result
	                 SoapPrimitive sp = (SoapPrimitive) envelope.getResponse();
                     // A non-primitive response makes the cast above throw ClassCastException,
                     // which is caught below.
                     String  result   = sp.toString();                  
                     
                     ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
                    		                		 
                    Document doc = XMLfunctions.XMLfromString(result);
                    NodeList nodes = doc.getElementsByTagName("Table");
                    
                    // looping through all <Table> nodes
                    for (int i = 0; i < nodes.getLength(); i++) {
                      HashMap<String, String> map = new HashMap<String, String>();
                      Element e = (Element) nodes.item(i);
                      // IDUser becomes id, shown only in the click toast. Login and Pass get text
                      // prefixes for display.
                      map.put("id", XMLfunctions.getValue(e, "IDUser"));
                      map.put("name", "Naam:" + XMLfunctions.getValue(e, "Login"));
                      map.put("Score", "Score: "+ XMLfunctions.getValue(e, "Pass"));
                      mylist.add(map);
                    } 
	                // name is shown in the ACCOUNT view and Score in the FIO view.
	                ListAdapter adapter = new SimpleAdapter(DummyAppAndroid.this,
                        mylist,R.layout.row ,new String[] {"name","Score"}, new int[] {R.id.ACCOUNT,R.id.FIO});   

	            	setListAdapter(adapter);
	                final ListView lv = getListView();
	                // Lets typing on the list filter its rows.
	                lv.setTextFilterEnabled(true);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                          // When clicked, show a toast with the row's id
                          @SuppressWarnings("unchecked")
						HashMap<String, String> o = (HashMap<String, String>) lv.getItemAtPosition(position);
                          Toast.makeText(DummyAppAndroid.this,
                              "ID '" + o.get("id") + "' was clicked.", Toast.LENGTH_LONG).show();
                        }
                      });	                
	              } catch (Exception aE) {
	              	// Catches every failure, from network to XML parsing, and reports it without
	              	// changing the list.
	              	System.out.println(aE.toString());
	              	aE.printStackTrace();
	              	Toast.makeText(DummyAppAndroid.this, aE.toString(), Toast.LENGTH_LONG).show();
	            }

			}
        	
        });
        
	  }	
}
