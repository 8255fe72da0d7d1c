/*
 * Lets the signed-in user change their presence and profile picture. A status picked in
 * changeStatus goes through setStatus, which stores it in CBContactList.CURR_STATUS, sends
 * presence through the bound service, refreshes the icon and saves it to shared preferences. A new
 * picture is picked from the gallery and copied into mFileTemp. CropImage then crops it to a 64 by
 * 64 square, and AvaterUpdater uploads it into the vCard over the service's connection before the
 * cache and the screen are refreshed. The service is bound in onResume and unbound in onPause;
 * binder is set in onServiceConnected and cleared only in onServiceDisconnected.
 */
package com.alpha.fbchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jivesoftware.smackx.packet.VCard;

public class ProfileEdit extends Activity implements View.OnClickListener {
	
	AvatarDialog ad;
	ImageView avatar,myStatus;
	ProgressDialog dialog;
	private CBService.MyBinder binder;
    private final ServiceConnection mServConn = new CBServiceConnection();
    private boolean mBinded;
    /**
     * Scratch image shared by the gallery copy, the crop request and the final decode; its
     * location is chosen once in onCreate and reused for every pick.
     */
    private File mFileTemp;
    public static final String TEMP_PHOTO_FILE_NAME = "temp_profile_pic.jpg";
    public static String filePath = "";
    
    /**
     * Required USER extra; onCreate closes the screen when it is missing.
     */
    public String user = null;
    
    /**
     * Request codes that onActivityResult uses to tell the gallery pick from the crop result.
     */
    private static final int SELECT_PHOTO = 100;
    private static final int REQUEST_CROP_ICON = 101;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {            
        super.onCreate(savedInstanceState);
        
        // Without a USER extra the activity finishes before any view is set up, and the return
        // keeps the rest of onCreate from touching views that were never inflated.
        Bundle extras = getIntent().getExtras();
    	if(extras!=null && extras.getString("USER")!=null)
    	{
    		user = extras.getString("USER");
    	}
    	else
    	{
    		finish();
    		return;
    	}
    	setContentView(R.layout.profile_edit);
    	setTitle("Edit Profile");
        
        avatar = (ImageView)findViewById(R.id.avatar);
        avatar.setOnClickListener(this);
        LinearLayout ll = (LinearLayout)findViewById(R.id.llStatus);
        ll.setOnClickListener(this);
        ll = (LinearLayout)findViewById(R.id.llPhoto);
        ll.setOnClickListener(this);
        
        myStatus = (ImageView)findViewById( R.id.ivStatus);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // showProfile reads the cached avatar and CURR_STATUS, so it must run after avatar and
        // myStatus are found above.
        showProfile();
        
        dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        
        // Uses external storage when it is mounted, otherwise the app's private files directory.
        String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state))
    		mFileTemp = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
    	else
    		mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
    }

	@Override
	public void onClick(View v) {
		// The avatar is matched by its own view id, the two rows by their layout ids.
		if(v.getId()==avatar.getId())
			showAvatar();
		else if(v.getId()==R.id.llStatus)
			editStatus();
		else if(v.getId()==R.id.llPhoto)
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_PHOTO);
	}
	
	void editStatus()
	{
		changeStatus();
    	Log.i("Profile View",  " editStatus()");
	}
	
	void showAvatar()
	{
		// Opens the viewer only when the cache holds a real picture, by comparing the reference
		// against the shared placeholder bitmap.
		if(CacheData.getCachedAvatar(user)!=CBApplication.emptyAvater)
		{
			ad = new AvatarDialog(this,user);
	        ad.show();
		}
	}
	
	void statusChanged()
	{
		binder.sendPresence();
	}
	
	void setStatus(int status,boolean isMsg)
	{
		// With isMsg false nothing happens when the chosen status equals the current one, so
		// picking it again sends no new presence; with isMsg true presence is always resent and
		// saved. Example: CURR_STATUS is AWAY and Away is picked with isMsg false, so neither
		// branch runs.
		if((!isMsg)&(CBContactList.CURR_STATUS!=status))
		{
			// CURR_STATUS is set before presence is sent, and the icon and the saved value both
			// read it.
			CBContactList.CURR_STATUS = status;
			statusChanged();
			setOwnStatusIcon();
			saveStatus();
		}
		else if(isMsg)
		{
			statusChanged();
			setOwnStatusIcon();
			saveStatus();
		}
	}
	
	void setOwnStatusIcon()
	{
		// These codes must match the mapping in changeStatus; anything else shows offline.
		switch(CBContactList.CURR_STATUS)
		{
		case CBContactList.STATUS_AWAY:
			myStatus.setImageResource(R.drawable.presence_away_small);
			break;
		case CBContactList.STATUS_AVAILABLE:
			myStatus.setImageResource(R.drawable.presence_online);
			break;
		case CBContactList.STATUS_BUSY:
			myStatus.setImageResource(R.drawable.presence_dnd_small);
			break;
		default:
			myStatus.setImageResource(R.drawable.presence_offline);
			break;
		}
	}
	
	void saveStatus()
	{
		// commit() writes synchronously, so the status is on disk before this returns.
		SharedPreferences sp = this.getSharedPreferences("savedValues", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putInt("status",CBContactList.CURR_STATUS);
		editor.commit();
	}
	
	void changeStatus()
	{
		// The click handler matches on these labels, so renaming one here also needs the string in
		// onClick changed. "Invisible" falls through to STATUS_OFFLINE.
		final Item[] items = {
			    new Item("Online",R.drawable.presence_online),
			    new Item("Away",R.drawable.presence_away_small),
			    new Item("Busy",R.drawable.presence_dnd_small),
			    new Item("Invisible",R.drawable.presence_offline)
		};
		
		// Each row is a stock dialog item whose text comes from Item.toString and whose left icon
		// is added in getView.
		ListAdapter adapter = new ArrayAdapter<Item>(
			    this, 
			    android.R.layout.select_dialog_item, 
			    android.R.id.text1, 
			    items){
			    public View getView(int position, View convertView, ViewGroup parent) {
			        //Use super class to create the View
			        View v = super.getView(position, convertView, parent);
			        TextView tv = (TextView)v.findViewById(android.R.id.text1);

			        //Put the image on the TextView
			        tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

			        //Add margin between image and text (support various screen densities)
			        int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
			        tv.setCompoundDrawablePadding(dp5);

			        return v;
			    }
			};
 
		new AlertDialog.Builder(this)
	    .setTitle("Change Status")
	    .setAdapter(adapter, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int item) {
	    	    	// item is the tapped row's position, so items[item] is the matching entry.
	    	    	String action = items[item].toString();
	    	    	if(action.equals("Online"))
	    	    		setStatus(CBContactList.STATUS_AVAILABLE,false);
	    	    	else if(action.equals("Away"))
	    	    		setStatus(CBContactList.STATUS_AWAY,false);
	    	    	else if(action.equals("Busy"))
	    	    		setStatus(CBContactList.STATUS_BUSY,false);
	    	    	else
	    	    		setStatus(CBContactList.STATUS_OFFLINE,false);
	    	    }
	    })
	   .show();
	}
	
	/**
	 * The up arrow enabled in onCreate just closes this screen.
	 */
	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 	    switch (item.getItemId()) {
 	        case android.R.id.home:
 	            finish();
 	            return true;
 	        default:
 	            return super.onOptionsItemSelected(item);
 	    }
 	}
	
	/**
	 * Full-screen view of the cached avatar; the progress bar is hidden at once because nothing is
	 * loaded here.
	 */
	public class AvatarDialog extends Dialog{
		
		ImageView iv;
		
		public AvatarDialog(Context ctx,String user)
		{
			super(ctx,R.style.Transparent);
			this.setContentView(R.layout.avatar_full);
			
			iv = (ImageView)this.findViewById(R.id.profile_pic);
			
			iv.setImageBitmap(CacheData.getCachedAvatar(user));
			
			ProgressBar pb = (ProgressBar)findViewById(R.id.progress);
			pb.setVisibility( View.INVISIBLE);
		}		
		
	}
	
	/**
	 * Pairs a dialog label with a drawable resource id; toString returns the label, which
	 * ArrayAdapter shows and the status click handler compares.
	 */
	static public class Item{
	    public final String text;
	    public final int icon;
	    public Item(String text, Integer icon) {
	        this.text = text;
	        this.icon = icon;
	    }
	    @Override
	    public String toString() {
	        return text;
	    }
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // Binding here pairs with unbinding in onPause, so the binding lasts only while the screen
        // is in front.
        Intent intent = new Intent(this,CBService.class);
        bindService(intent,mServConn, Context.BIND_AUTO_CREATE);
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		// Unbinds whether or not onServiceConnected has run, as onResume always binds.
		unbindService(mServConn);
	}
	
	private class CBServiceConnection implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Keeps the binder for statusChanged and setAvatar, which both call through it.
			binder = (CBService.MyBinder)service;
			
			// finish() does not stop the rest of this method, so mBinded is still set.
			if(!binder.isConnected())
				finish();
			
			mBinded = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
			mBinded = false;
		}
		
	}
	
	/**
	 * Runs setAvatar off the main thread because loading and saving the vCard use the connection.
	 * Any failure is only printed, and onPostExecute still refreshes the screen and dismisses the
	 * progress dialog shown before execute.
	 */
	private class AvaterUpdater extends AsyncTask<Bitmap, Void, Void>{
		
		@Override
		protected Void doInBackground(Bitmap... arg) {
			
			try {
				
				Bitmap selectedImage = arg[0];
				
				setAvatar(selectedImage);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs on the main thread, so views may be touched; showProfile reads the cache that
			// setAvatar updated.
			showProfile();
			dialog.dismiss();
		}
		
	}
	
	/**
	 * A failed vCard load or save is logged and thrown, so the local cache keeps the old bitmap.
	 * The cache is keyed by CBApplication.USER rather than the user extra.
	 */
	void setAvatar(Bitmap bmp) throws Exception
	{
		byte[] fileBytes = readImageBytes(bmp);
		
		VCard vCard= new VCard();
        // Loading first fills the object with the current card, so saving it after setAvatar keeps
        // its other fields.
        try {
        	vCard.load(binder.getConnection());
        	vCard.setAvatar(fileBytes);
        	vCard.save(binder.getConnection());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		// Replaces the cached entry so the next showProfile shows the uploaded bitmap.
		CacheData.avaters.remove(CBApplication.USER);
		CacheData.avaters.put(CBApplication.USER,bmp);
	}
	
	byte[] readImageBytes(Bitmap bmp) throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
        
        // PNG is lossless, so the quality value of 70 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 70, bos);
        byte[] fileBytes =  bos.toByteArray();
        
        return fileBytes;		
	}
	
	/**
	 * Returns the MediaStore DATA column of the first row the content query yields for the URI.
	 */
	private String getRealPathFromURI(Uri contentURI) {
	    Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
	    cursor.moveToFirst();
	    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
	    String path = cursor.getString(idx);
	    cursor.close();
	    return path;
	}
	
	/**
	 * Returns the text after the last dot, or "png" when there is no dot after the first
	 * character. Example: "/sdcard/a.jpg" gives "jpg", while ".hidden" has its only dot at index 0
	 * and gives "png".
	 */
	String getType(String path)
	{
		String format = "png";
		
		if(path.indexOf('.')>0)
			format = path.substring(path.lastIndexOf('.')+1);
		
		Log.i("GetType","Format "+format);
		return format;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The picked image is copied into mFileTemp because CropImage is handed that file path,
		// not the content URI.
		if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK) {
			try {
				// filePath records the file behind the picked URI; the copy below reads through
				// the content resolver instead.
				File imgfile = new File(getRealPathFromURI(data.getData()));
				filePath = imgfile.getAbsolutePath();
				
				InputStream inputStream = getContentResolver().openInputStream(data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
				copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();
				
				// The crop starts only after both streams are closed, so the copy is complete when
				// CropImage opens the file.
				cropImage();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(requestCode == REQUEST_CROP_ICON && resultCode == RESULT_OK){
			try {
				// The image-path extra is only checked for presence; the bitmap itself is decoded
				// from mFileTemp.
				String path = data.getStringExtra("image-path");
		        if (path == null) {
		            return;
		        }
				
				Bitmap photo = BitmapFactory.decodeFile(mFileTemp.getPath());
				// Shown before the upload starts and dismissed in AvaterUpdater.onPostExecute;
				// onCreate made it ignore taps outside.
				dialog.setMessage("Uploading New Photo ...");
				dialog.show();
				new AvaterUpdater().execute(photo);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only the bytes read each time;
	 * both streams are left open for the caller to close.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}
	
	/**
	 * Asks CropImage for a 1:1 crop of mFileTemp scaled to 64 by 64 pixels; the result comes back
	 * to onActivityResult under REQUEST_CROP_ICON.
	 */
	void cropImage()
	{
		Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        
        intent.putExtra("outputX", 64);
		intent.putExtra("outputY", 64);
		
		startActivityForResult(intent, REQUEST_CROP_ICON);
	}
	
	/**
	 * Shows the signed-in user's avatar, cached under CBApplication.USER, and the icon for
	 * CURR_STATUS.
	 */
	void showProfile()
	{
		avatar.setImageBitmap( CacheData.getCachedAvatar(CBApplication.USER) );
		setOwnStatusIcon();
	}
}
