/*
 * Screen for adding a contact or editing an existing one, prefilled from a history entry or a
 * contact chosen on another screen. onCreate reads a one-shot index left in a static GlobalStorage
 * field, resets it, and fills the name and address boxes from that entry. On OK the form is
 * validated and duplicate addresses are refused. An edited contact is first reported as removed to
 * the service and deleted from local storage, then the entry is sent to the service as added and
 * the screen closes. The service is bound in onCreate and unbound in onDestroy.
 */
package com.calmelio.beehd.gui;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.calmelio.beehd.appl.BeehdServiceInt;
import com.draratro.mobile.ep.R;

public class UserInfoAct extends ClientActivity implements View.OnClickListener 
{
	private final String  LOG_TAG = getClass().getName();
	GlobalStorage mStorage = new GlobalStorage();
	
	
	private int m_contactListEditContactIndex=-1;  //To track changed contact on contact list; should be removed from DB
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "OnCreate");
		setContentView(R.layout.new_contact);

		// SetButtonListener()
		Button but = (Button)this.findViewById(R.id.buttonContactOK);
		but.setOnClickListener(this);
		
		but = (Button) this.findViewById(R.id.buttonContactCancel);
		but.setOnClickListener(this);

		RadioButton radbut = (RadioButton) this.findViewById(R.id.radioButtonContactH323);
		radbut.setChecked(true);

		String name = null;
		String uri = null;

		// The history prefill is checked first. The index that is used is reset to -1 so a later
		// launch of this screen does not pick it up again.
		if (GlobalStorage.historyListNewContactIndex >= 0) {
			GlobalStorage.HistoryListEntry entry = mStorage.historyListGetEntry(GlobalStorage.historyListNewContactIndex);		
			name = entry.name;
			uri = entry.dialString;
			GlobalStorage.historyListNewContactIndex = -1;
		}
		else if (GlobalStorage.contactListEditContactIndex >= 0) {
			GlobalStorage.ContactListEntry entry = mStorage.contactListGetEntry(GlobalStorage.contactListEditContactIndex);
			Log.i(LOG_TAG, "Get Contact Entry from mStorage name=" + entry.name + " uri=" + entry.uri);			
			name = entry.name;
			uri = entry.uri;
			// The index is copied into this instance before the static is cleared. onClick uses it
			// to tell editing (>= 0) from adding (-1).
			m_contactListEditContactIndex=GlobalStorage.contactListEditContactIndex;
			GlobalStorage.contactListEditContactIndex = -1;
		}
		
		if (name != null) {
			EditText et = (EditText)findViewById(R.id.editTextContactName);
			// Quote characters are stripped, so a stored name "Room 1" with quotes shows as Room
			// 1.
			et.setText(name.replace("\"", ""));
		}
		
		if (uri != null) {
			EditText et = (EditText)findViewById(R.id.editTextIP);
			et.setText(getIpAddress(uri));
		}
		
		doBindService();
	}
	
	private static String getIpAddress(String address){
		String retString;
		if (address.contains("@")) {
        	String twoPart[] = address.split("@");
        	retString = twoPart[1];
        } else if (address.contains(":")) {
            retString = address.replaceFirst("^(sips?:|H323:)?(TA:|TEL:|NAME:)?", "");
        } else {
        	retString = address;
        }
		return retString;
	}
	
	@Override 
	public void onDestroy() 
	{ 
		Log.d(this.LOG_TAG, "onDestroy");
		doUnbindService();
		super.onDestroy(); 
	}
	
	@Override
	void messageHandler(Message msg) {
	}
	
	/**
	 * Stops at the first problem and shows one toast for it: empty name, empty address, an address
	 * with a dot that BeehdServiceInt.checkIp rejects, or a dot-free address longer than 39
	 * characters.
	 */
	private boolean isValidated() {
		boolean res = true;
		
		EditText et = (EditText)this.findViewById(R.id.editTextContactName);
		String name = et.getText().toString();
		
		EditText etHIP = (EditText)this.findViewById(R.id.editTextIP);
		String hip = etHIP.getText().toString();
					
		if (name.length() == 0) {
			res = false;
			Toast.makeText(this, R.string.checkContactName, Toast.LENGTH_LONG).show();			
		}
		else if (hip.isEmpty() || (hip == null)) {
			res = false;
			Toast.makeText(this, R.string.checkContactH323Address, Toast.LENGTH_LONG).show();			
		}
		else if(hip.contains(".")) {
			if (!BeehdServiceInt.checkIp(hip)) {
				res = false;
				Toast.makeText(this, R.string.checkContactH323Address, Toast.LENGTH_LONG).show();			
			}
		}
		else if (hip.length() > 39){
			res = false;
			Toast.makeText(this, R.string.checkContactH323Address, Toast.LENGTH_LONG).show();			
		}
		
		return (res);
	}
	
	/**
	 * Hides the keyboard for the focused view's window, but only while the input method reports
	 * itself active.
	 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isActive = imm.isActive();
		if (isActive){
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	public void onClick(View v) {
		
		
		// Handle item selection
	    switch (v.getId()) {
        case R.id.buttonContactOK:
            hideSoftInput();
            if (isValidated()) 
            {
    			EditText et = (EditText)this.findViewById(R.id.editTextContactName);
    			String name = et.getText().toString();
    			
    			EditText et1 = (EditText)this.findViewById(R.id.editTextIP);
    			String uri = et1.getText().toString();
    			
    			// When adding (index -1), an address already in the contact list is refused, and
    			// the screen stays open.
    			int inContactsPosition = mStorage.isInContacts(uri);
    			if ((m_contactListEditContactIndex==-1) && (inContactsPosition>-1)) //Adding/editing a contact that its address exists already in contact list
    			{		
    				Toast.makeText(this, R.string.existingIP, Toast.LENGTH_LONG).show();
					break;
    			}
    			else if (m_contactListEditContactIndex>=0) //Editing a contact. check that once the contact address changed, the new address not in contact list.
    			{
    				// When editing, the address is checked again with the edited index passed in.
    				// A match refuses the save and leaves the old entry in place.
    				if (mStorage.isInContacts(uri,m_contactListEditContactIndex)>-1) {
    					Toast.makeText(this, R.string.existingIP, Toast.LENGTH_LONG).show();
    					break;				
    				}
    				// The old entry is read before it is deleted, so its uri and name can still be
    				// sent to the service.
    				GlobalStorage.ContactListEntry contact = mStorage.contactListGetEntry(m_contactListEditContactIndex);
    				
    				// Ask the service to delete the old contact, then drop it from the local list
    				Bundle temp = new Bundle();
    				temp.putString("uri", contact.uri);
    				temp.putString("name", contact.name);
    				SendMessageToService(AppService.MSG_CONTACT_REMOVED_PRESENCE, 0, 0, temp);

    				mStorage.contactListDeleteEntry(m_contactListEditContactIndex);
    			}
    			
    			// Ask the service to add the new contact
    			Bundle temp = new Bundle();
    			temp.putString("uri", uri);
    			temp.putString("name", name);
    			SendMessageToService(AppService.MSG_CONTACT_ADDED_PRESENCE, 0, 0, temp);
				
    			// The screen is closed only after a save that passes every check.
    			this.finish();
            }
            break;
        case R.id.buttonContactCancel:    
            hideSoftInput();
            this.finish();
            break;
	    }
	   
	    
	}
}
