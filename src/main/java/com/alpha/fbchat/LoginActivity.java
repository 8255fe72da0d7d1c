/*
 * Signs a user in to the chat service. It reads the username and password fields and saves them to
 * the "savedValues" preferences. Then it binds to CBService, asks its binder to connect and waits
 * for a "com.alpha.fbchat.CONNECTED" broadcast to either open CBContactList or show an error. The
 * binding and the receiver are set up in onResume and released in onPause, so the outcome is
 * handled only while the screen is in front. A login requested before the binder arrives is
 * deferred through connectPending to onServiceConnected; otherwise that callback may start an
 * automatic login from the saved "isLoggedIn" flag.
 */
package com.alpha.fbchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class LoginActivity extends Activity implements View.OnClickListener {
	
	static final String TAG = "ActivityLogin";
	private static final int CREATE_ACCOUNT = 101;
	
	private boolean mBinded = false;
	/** A login asked for before onServiceConnected; the callback starts it. */
	private boolean connectPending = false;
	
	private CBService.MyBinder binder ;
	
	private final ServiceConnection mServConn = new CBServiceConnection();
	private CBServiceReceiver connectionReceiver;
	
	ProgressDialog dialog;
	
	AlertDialog loginErrorDlg;
	
	String uname = null;
	String pw = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Skips the login screen when the service already reports an active session.
		if (CBService.isLoggedIn) { //go to main screen if we logged in
			startActivity(new Intent (this,CBContactList.class));
			finish();
		}
		
		setContentView(R.layout.login_activity);
	    setTitle(R.string.login_dlg_title);
		
		View title = getWindow().findViewById(android.R.id.title);
		
		if (title != null) {
			((View) title.getParent()).setBackgroundResource(R.drawable.gradient);
		}
		
		Button blogin = (Button) findViewById(R.id.butlogin);
		blogin.setOnClickListener(this);
		
		setFields();
	}
	
	 void checkIsLoggedIn()
	 {
		// Auto-login runs only when the saved flag says a session existed and the service has none
		// now, so an active session is not reconnected.
		SharedPreferences settings = getSharedPreferences("savedValues", MODE_PRIVATE);
	    boolean isLogged = settings.getBoolean("isLoggedIn", false);
	    if (isLogged && !CBService.isLoggedIn)
	    	login();
	}
	 
	 void setFields() {
		// Restores the saved values into the views; login() later reads the views, not the
		// preferences, so this must run before any automatic login. The remember checkbox defaults
		// to checked when nothing is saved.
		SharedPreferences settings = getSharedPreferences("savedValues", MODE_PRIVATE);
		
		String uname = settings.getString("uname", "");
		((TextView)findViewById(R.id.textuname)).setText(uname);
		
		String pw = settings.getString("pw", "");
		((TextView)findViewById(R.id.textpw)).setText(pw);
		CheckBox cbRemecberPw = (CheckBox) findViewById(R.id.cbRemPv);
		cbRemecberPw.setChecked(settings.getBoolean("cbRemChecked", true));
	}
	    
	@Override
	protected void onResume(){
		super.onResume();
		if(connectionReceiver==null){
			connectionReceiver = new CBServiceReceiver();
		}
	       // Registered here and unregistered in onPause, so each resume and pause pair adds and
	       // removes the receiver once.
	       registerReceiver(connectionReceiver, new IntentFilter("com.alpha.fbchat" +".CONNECTED"));
	       
		 final Intent intent1 = new Intent(this, CBService.class);
		 // Binding on every resume delivers onServiceConnected again, which is where a pending or
		 // automatic login starts.
		 bindService (intent1, mServConn, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		unbindService(mServConn);
		
		if(connectionReceiver!=null){
			unregisterReceiver(connectionReceiver);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful return from the account-creation screen with isCreated true triggers a
		// login with the refreshed fields.
		if (requestCode == CREATE_ACCOUNT && resultCode == RESULT_OK)
		{
			boolean ok = data.getBooleanExtra("isCreated", false);
			
			if (ok)
			{	
				Toast.makeText(this,"New account created", Toast.LENGTH_SHORT).show();
				
				setFields ();
				
				login();
			}
		}
	}

	public void onClick(View v) {
		login();
	}
	
	void login()
	{
    	// Order matters: isFieldsValid fills uname and pw, which saveLogIn and doConnecting then
    	// use, and the progress dialog is shown before connecting so its Cancel button can stop
    	// the attempt.
    	if (!isNetworkAvailable(this)) {
    		Toast.makeText(this, "No Network Connection Available!", Toast.LENGTH_SHORT).show();
    	} else {
    		if (isFieldsValid()) {
    			uname.indexOf('@');
    			// Only the username is trimmed; the password is sent as typed.
    			uname = uname.trim();
    			
    			showConnectingDialog();
    			saveLogIn ();
    			doConnecting();
    		}
    		else {
    			Toast.makeText(this, "Enter Username And Password", Toast.LENGTH_SHORT).show();
    		}
    	}
		
	}
	
	void showConnectingDialog()
	{
		dialog = new ProgressDialog(this);
        dialog.setMessage("Loggin in ...");
        dialog.setCancelable(false);
        // Cancel clears a deferred login so onServiceConnected won't start it, and marks the
        // binder cancelled so a failure broadcast shows no error dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener()
		{
        	public void onClick(DialogInterface dialog, int which) {
        		connectPending = false;
        		if (binder != null)
        			binder.cancel();
				dialog.dismiss();
			}
		});
        dialog.show();
	}
    
    void doConnecting()
    {
		try {
            // When not yet bound, the connect waits for onServiceConnected; when bound, it starts
            // at once.
            if (!mBinded) {
            	Log.i(TAG, "starting service");
            	connectPending = true;
            	sendBindReq();
            }
            else
            {
            	if (binder != null) {
            		binder.connect(uname, pw);
            	}
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}   	
    }
	
	 public static boolean isNetworkAvailable(Context cxt) {
	        ConnectivityManager cm = (ConnectivityManager) cxt
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	        // getActiveNetworkInfo returns null when no network is active, which counts as
	        // unavailable.
	        return networkInfo != null && networkInfo.isConnected();
	    }
	
	void sendBindReq ()
	{
		Intent intent = new Intent(this, CBService.class);
		bindService(intent, mServConn, BIND_AUTO_CREATE);
	}
	
	void saveLogIn ()
	{
		CheckBox cb = (CheckBox) findViewById(R.id.cbRemPv);
		SharedPreferences settings = getSharedPreferences("savedValues", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("uname", uname);
		
		// When unchecked, the saved password is blanked, so setFields shows an empty field next
		// time; the username is always kept.
		if (cb.isChecked())
			editor.putString("pw", pw);
		else
			editor.putString("pw", "");
		
		editor.putBoolean("cbRemChecked", cb.isChecked());
		
		editor.commit();
	}
	
    String getFieldContent(EditText et) {
    	return et.getText().toString();
    }
    
    boolean isFieldsValid()
    {
    	uname = getFieldContent((EditText)findViewById(R.id.textuname));	
		pw = getFieldContent((EditText)findViewById(R.id.textpw));
		
		// Empty or missing text in either field fails, while whitespace-only text passes this
		// check.
		return isValid(this.uname) && isValid(this.pw);
    }
    

	boolean isValid (String value)
	{
		return !TextUtils.isEmpty(value);
	}
	
	void loginSuccess ()
	{		
		startActivity(new Intent(LoginActivity.this,CBContactList.class));
		finish();
	}
	
	void showloginError ()
    {
    	SpannableString s = new SpannableString(getString(R.string.login_failed_message_other));
		TextView tv = new TextView(this);
		tv.setText (s);
		// A mask of -1 turns on every autolink kind, and the movement method makes those links
		// tappable.
		tv.setAutoLinkMask(-1);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(tv)
               .setCancelable(true)
               .setTitle("Login Failed!")
               .setPositiveButton("OK",new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int id) {
				}
			});
        
        loginErrorDlg = builder.create();
        
        loginErrorDlg.show();
    }
	
	void dismissDialog ()
	{
		try {
		// Does nothing when no dialog was shown, and any error from dismissing is ignored.
		if (dialog != null){
			dialog.dismiss();
		}
		}catch (Exception e) {}
	}
	
	private class CBServiceConnection implements ServiceConnection{

		/**
		 * A pending login is consumed here exactly once; without one, a binder that was not
		 * cancelled leads to the saved-session check.
		 */
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (CBService.MyBinder) service;
			mBinded = true;
			
			if (connectPending) {
				connectPending = false;
				binder.connect(uname, pw);
			} else if (!binder.isCancelled()) {
				LoginActivity.this.checkIsLoggedIn();
			}
		}
		public void onServiceDisconnected(ComponentName name) {
			// Clearing binder makes the Cancel button and the receiver skip binder calls until the
			// next connection.
			binder = null;
			mBinded = false;
			Log.i(TAG, "Service disconnected");
		}
	}
	
	private class CBServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
        	// A failure is reported only while a binder exists and was not cancelled, so a login
        	// the user cancelled ends silently.
        	if(intent.getAction().equals("com.alpha.fbchat"+".CONNECTED")){
        		boolean isConnected = intent.getBooleanExtra("isConnected", false);
        		
        		if(isConnected){
        			Toast.makeText(LoginActivity.this, "Logged In As "+LoginActivity.this.uname, Toast.LENGTH_LONG).show();
        			LoginActivity.this.dismissDialog();
        			loginSuccess();
        		}
        		else if (binder != null && !binder.isCancelled()) {
        			LoginActivity.this.dismissDialog();
        			LoginActivity.this.showloginError();
        		}
        	}
        }
    }
}
