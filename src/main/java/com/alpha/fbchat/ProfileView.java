/*
 * Shows a contact's profile: name, cached avatar, a status icon passed in by the caller, and a
 * button that opens a chat. Tapping the photo row opens AvatarDialog with the cached avatar and
 * starts FullPicLoadTask. That task fetches a 300 by 300 picture in the background, keeps it in
 * fullPic and puts it into the dialog if it is still open. The chat button builds a full address,
 * creates the chat through the bound service's chat manager when the app has none for it, starts
 * ChatActivity and closes this screen.
 */
package com.alpha.fbchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProfileView extends Activity implements View.OnClickListener {
	
	AvatarDialog ad;
	ImageView avatar,statusIv;
	private CBService.MyBinder binder;
    private final ServiceConnection mServConn = new CBServiceConnection();
    private boolean mBinded;
    
    public String user = null;
    String displayName;
    String chatId = null;
    Button butChat;
    
    CBApplication app;
    /**
     * Fetched at most once per activity; later opens of the dialog reuse it without another
     * download.
     */
    Bitmap fullPic;		
	
	@Override
    public void onCreate(Bundle savedInstanceState) {            
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
    	if(extras!=null && extras.getString("USER")!=null)
    	{
    		user = extras.getString("USER");
    		// DISPLAYNAME and CHATID are optional; a missing name falls back to user in the title
    		// and the name view.
    		displayName = extras.getString("DISPLAYNAME");
    		chatId = extras.getString("CHATID");
    	}
    	else
    	{
    		finish();
    		return;
    	}
    	setContentView(R.layout.profile_view);
        setTitle(displayName==null?user:displayName);        
        
        app = (CBApplication)getApplication(); 
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        Log.i("Profile view",user);
        
        avatar = (ImageView)findViewById(R.id.avatar);
        LinearLayout ll = (LinearLayout)findViewById(R.id.llPhoto);
        ll.setOnClickListener(this);
        
        statusIv = (ImageView)findViewById(R.id.ivStatus);
        // STATUS carries a drawable resource id, not a status code, and defaults to the offline
        // icon.
        statusIv.setImageResource(extras.getInt("STATUS",R.drawable.presence_offline));
        
        butChat = (Button)findViewById(R.id.butChat);
        butChat.setOnClickListener(this);
        
        showProfile();
    }

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.llPhoto)
			showAvatar();
		else if(v.getId()==butChat.getId())
			{
				// The address gets the service domain when needed plus a "/Smack" resource; e.g.
				// "12345" becomes "12345@" followed by SERVICE and "/Smack".
				createNewChat( getUserIdToChat(user)+"/Smack" );
				finish();
			}
	}
	
	void showAvatar()
	{
		if(CacheData.getCachedAvatar(user)!=CBApplication.emptyAvater)
		{
			ad = new AvatarDialog(this,user);
	        ad.show();
	        
	        new FullPicLoadTask().execute(user);
		}
	}
	
	void loadAvatar(String user) {
		// A network read, run only from FullPicLoadTask's background thread; fullPic stays null
		// when it fails, so the next open tries again.
		Bitmap bmp = CacheData.readBitmapFromNetwork(getAvatarUrl());
		
		if(bmp !=null )
		{
	    	fullPic = bmp;
		}
	}
	
	String getAvatarUrl()
	{
		String fbAddress = "http://graph.facebook.com/";
        String graphPath = "/picture";
        String size = "?height=300&width=300";
        
        // A leading minus is stripped, so "-12345" and "12345" request the same picture.
        String userId = user.startsWith("-")?user.substring(1):user;
        
        String url = fbAddress + userId + graphPath + size;
        
		return url;
	}
	
	void createNewChat(String user)
	{
		// No chat is created when the app already has one for this address. A given chatId is used
		// as the participant instead of the built address, and any creation error is swallowed, so
		// the chat screen opens anyway.
		if( !app.isChatExists(user) )
		{
    		Log.i("newChat", "Chat creating");
    		try{
    			if( chatId != null )
    				binder.getConnection().getChatManager().createChat(chatId, null);
    			else
    				binder.getConnection().getChatManager().createChat(user, null);
    		}
    		catch(Exception e){}
    	}
		
		startChat( user );
	}
	
	void startChat(String user)
	{
		// ChatActivity receives the built address, resource suffix included, as USER.
		Intent intent = new Intent(getBaseContext(),ChatActivity.class);
		intent.putExtra("USER", user);
		intent.putExtra("DISPLAYNAME", displayName);
		
		startActivity( intent );
	}
	
	String getUserIdToChat(String user)
	{
		// Adds the service domain only when there is no '@' after the first character; e.g.
		// "12345" becomes "12345@" plus SERVICE.
		return (user.indexOf('@')>0)? user:user+"@"+CBApplication.SERVICE;
	}
	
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
	
	public class AvatarDialog extends Dialog{
		
		ImageView iv;
		ProgressBar pb;
		
		public AvatarDialog(Context ctx,String user)
		{
			super(ctx,R.style.Transparent);
			this.setContentView(R.layout.avatar_full);
			
			iv = (ImageView)this.findViewById(R.id.profile_pic);
			
			iv.setImageBitmap(CacheData.getCachedAvatar(user));
			
			pb = (ProgressBar)findViewById(R.id.progress);
		}
		
		/**
		 * Swaps in the full picture if one was fetched and hides the progress bar either way, so a
		 * failed fetch leaves the cached thumbnail showing.
		 */
		void showPic()
		{
			if(fullPic!=null)
				iv.setImageBitmap(fullPic);
			
			pb.setVisibility(View.INVISIBLE);
		}
		
	}
	
	private class FullPicLoadTask extends AsyncTask<String, Void, Void>{
		
		@Override
		protected Void doInBackground(String... arg) {
			
			try {
				
				// Skips the download when an earlier open already fetched the picture.
				if(fullPic == null)
					loadAvatar(user);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Touches the dialog only if the user has not closed it during the download.
			if(ad.isShowing())
				ad.showPic();
		}
		
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        Intent intent = new Intent(this,CBService.class);
        bindService(intent,mServConn, Context.BIND_AUTO_CREATE);
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		unbindService(mServConn);
	}
	
	private class CBServiceConnection implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Needed by createNewChat; a service without a live connection closes this screen.
			binder = (CBService.MyBinder)service;
			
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
	
	void showProfile()
	{
		avatar.setImageBitmap( CacheData.getCachedAvatar(user) );
		TextView tv = (TextView)findViewById(R.id.tvUserName);
		tv.setText(displayName==null?user:displayName);
	}
}
