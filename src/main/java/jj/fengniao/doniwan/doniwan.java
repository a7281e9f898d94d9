/*
 * Hosts the native Cocos2d-x game in one activity and gives it a set of Android services. onCreate
 * stores the instance in the static tester field, then starts a worker thread that runs the update
 * check in VsAlertDialog. onResume and onPause forward each lifecycle step to the analytics agent.
 * openToastAllert passes its text to mHandler through two static fields. openTargetUrl and
 * openMailTool start outside activities for a web page or a feedback mail.
 */
package jj.fengniao.doniwan;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;

import xiao.feng.vcheck.VsAlertDialog;

public class doniwan extends Cocos2dxActivity { 

	   static {
	        // A static initializer runs once, when the class loads and before any instance exists,
	        // so the native library is loaded before the Cocos2d-x activity starts.
	        System.loadLibrary("game");
	    }
	   
	   /**
	    * Set in onCreate. mHandler and rtnActivity read it, so it must be non-null before a toast
	    * message is handled.
	    */
	   public static doniwan tester = null;
	   
	   
	   
	   
	   
	 // 开启文字提示;
     static String _tosttitile = null;
     /**
      * openToastAllert writes both fields and then posts a message. The handler reads them only
      * when it processes that message, so a second call made before then replaces the text of the
      * first.
      */
     static String _tosttext = null;
 
     
     
     /**
      * The no-argument Handler constructor binds to the looper of the thread that initialises this
      * class. handleMessage therefore runs on that thread, whichever thread sent the message.
      */
     static  Handler mHandler = new Handler(){
	     	    @Override    
	     	    public void handleMessage(Message msg) {    
	     	        switch (msg.what) {    
	     	        // 10000 is the only code handled here, and any other message is ignored.
	     	        case 10000:    
	     	        {
	     	        	// For example, title "Level" and text "Cleared" give a centred toast that
	     	        	// reads "Level:Cleared".
	     	        	Toast toast = Toast.makeText(tester.getApplicationContext(),  _tosttitile + ":" + _tosttext, Toast.LENGTH_SHORT);	
	     	            toast.setGravity(Gravity.CENTER, 0, 0);
	     	        	// The cast assumes the toast's default view is a LinearLayout. The icon
	     	        	// goes in at index 0 so it appears before the text.
	     	        	LinearLayout toastView = (LinearLayout) toast.getView();
	     				ImageView iconView = new ImageView(tester.getApplicationContext());
		     			AssetManager assets = tester.getAssets();
		     			// The stream is closed automatically. If the asset cannot be opened, only
		     			// the stack trace is printed and the toast is never shown.
		     			try(InputStream is = assets.open("achievementicon@2x.png")){
							Bitmap bitmap = BitmapFactory.decodeStream(is);
			     			iconView.setImageBitmap(bitmap);
				     		toastView.addView(iconView, 0);
				     		toast.show();
		     			} catch(IOException e){
		     					e.printStackTrace();
		     			}
	     	        }
	     	            break;     
	     	        }
	     	    }    
	     	
     };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the worker thread starts and before any toast, so that static callers
        // see this instance.
        tester = this;
        MobclickAgent.updateOnlineConfig(this); 
        // The update check runs off the UI thread because openAllert makes a network request. It
        // posts its own dialog back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VsAlertDialog.openAllert(doniwan.this);
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    public static Object rtnActivity(){
    	return tester;
    }
    
    public static void createAdsView(int kind, int pw, int ph, String pointsStr){    	
    }
    
    public static void destroyAdsView(){    	
    }
    
    public static void setAdsVisable(boolean _visable){
    	
    }
    
    public void openTargetUrl(String addr){
	     Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(addr));  
	     // The explicit component asks for the stock browser. If it is missing, the component is
	     // cleared and the system picks any ACTION_VIEW handler. If there is none, the second
	     // startActivity throws.
	     it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");  
	     try {
	         startActivity(it);
	     } catch (ActivityNotFoundException e) {
	         it.setComponent(null);
	         startActivity(it);
	     }
	     return;
    }
    
    public void openGameDialog(String text){
 	    Log.d("text:%s", text);
 	    return;
    }
    
    
    public void openToastAllert(String title, String text){
    	_tosttitile = title;
    	_tosttext = text;
    	Message msg = new Message();
	    msg.what = 10000;
	    mHandler.sendMessage(msg);
    }
    
    public void openMailTool(){
        // The message/rfc822 type limits the chooser to mail apps. The recipient, subject and body
        // arrive prefilled in the app the user picks.
        Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
        myIntent.setType("message/rfc822");
    	String emailReciver = "feedback@mailer.example";
    	String emailSubject = "my advise";
    	String emailBody = "您的建议是我们前进的动力!";
    	myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailReciver });  
		myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		myIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);  
		startActivity(Intent.createChooser(myIntent, "sending mail..."));   
    } 
    
}
