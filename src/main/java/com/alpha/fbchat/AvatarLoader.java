package com.alpha.fbchat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Each instance starts its own worker thread from the constructor, so creating one begins loading
 * at once.
 */
public class AvatarLoader implements Runnable{
	public static final String NEW_AVATAR = "NEWAVATAR";
	Context cotext;
	XMPPConnection conn;
	public AvatarLoader(Context cotext, XMPPConnection conn){
		this.cotext = cotext;
		this.conn = conn;
		Thread t = new Thread(this);
		t.start();
	}
	public static boolean isOwnAvatarLoaded = false;

	void newAvatar(String user){
		Intent i = new Intent(NEW_AVATAR);
		// Only the own user name is flagged as the profile.
		i.putExtra("isProifile", user.equals(CBApplication.USER));
		cotext.sendBroadcast(i);
	}
	
	@Override
	public void run() {
		// The outer loop runs until no jid is pending. While the network is down, it polls every
		// 10 seconds.
		do{
			if(LoginActivity.isNetworkAvailable(cotext) && CacheData.havePendingJid() ){
				try{
					loadNext();
				}catch(Exception e){
				}
			}else{
				// wait until the network is available again
				do{
					try {
						Thread.sleep(10000);
					} catch (Exception e) {
					}
				}while(LoginActivity.isNetworkAvailable(cotext) == false);
			}
		}while(CacheData.havePendingJid());
		Log.i("AvatarLoader","Finished");
	}
	
	void loadNext() throws Exception{
		String jid = CacheData.getNextPendingJid();
		if (jid != null){
			loadAvatarVcard(jid);
			
		}
	}
	
	void loadAvatarVcard(String jid) throws Exception{
		Bitmap bmp = null;
		if(haveCacheAvatar(jid)){
			bmp = getCacheAvatar(jid);
			Log.i("loadAvatarVcard " + jid , "Cached Avatar losded");
		}else{
			VCard vcard = new VCard();
			// The jid here is a bare name. The own account loads its vCard without an address, and
			// others are addressed as jid@SERVICE.
			if(jid.equals(CBApplication.USER)){
				vcard.load(conn);
			}else{
				vcard.load(conn, jid +"@"+ CBApplication.SERVICE);
			}
			byte[] avatarBytes = vcard.getAvatar();
			try{
				bmp = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
			} catch (Exception e) {}
		}
		// A missing or undecodable photo gets the shared placeholder, with no broadcast and no
		// file write.
		if(bmp == null){
			CacheData.avaters.put(jid, CBApplication.emptyAvater);
		}else{
			CacheData.avaters.put(jid, bmp);
			newAvatar(jid);
			
			// A bitmap read from the file cache is already on disk, so only freshly fetched ones
			// are written.
			if(haveCacheAvatar(jid) == false)
				cacheAvatar(jid, bmp);
		}
	}
	
	public static File getAvatarCacheFolder(Context c) 
	{
		File f = new File(c.getFilesDir(), ".avatarCache");
		if (f.exists() == false)
		{
			f.mkdirs();
		}
		return f;    
	}
	
	void cacheAvatar(String jid, Bitmap avatar){
		String cacheFilePath =  new File(getAvatarCacheFolder(cotext),jid).getAbsolutePath();
		Log.i("Avatar cached path for " + jid , cacheFilePath);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(cacheFilePath);
			avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	boolean haveCacheAvatar(String jid){
		return new File(getAvatarCacheFolder(cotext),jid).exists();
	}

	Bitmap getCacheAvatar(String jid){
		return BitmapFactory.decodeFile(new File(getAvatarCacheFolder(cotext),jid).getAbsolutePath());
	}

}
