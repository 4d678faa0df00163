/*
 * Hosts the native cocos2dcpp game in a Cocos2d-x activity and connects it to Android services:
 * analytics, in-app billing, AdMob banner and interstitial ads, the image picker, saving or
 * sharing a picture, a rate dialog and a network check. Native code calls the public static
 * methods, which reach this activity through the static thisActivity set in onCreate, and most of
 * them post their work to the UI thread. Results go back through the three native methods:
 * setPurchase(int) and setFilePath are posted to the GL thread, while setAskRate is called from a
 * dialog click. Billing starts in onCreate with setup and then an inventory query. That query,
 * like each finished purchase or consume, ends in setPurchase, whose adsPurchase flag makes the ad
 * methods return early.
 */
package com.meltenia.puzzle;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.meltenia.puzzle.util.IabHelper;
import com.meltenia.puzzle.util.IabResult;
import com.meltenia.puzzle.util.Inventory;
import com.meltenia.puzzle.util.Purchase;
import com.meltenia.puzzle.util.RotateLayout;
import com.meltenia.puzzle.util.Security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Every static entry point except getConfID dereferences thisActivity, so native code must call
 * them only after onCreate has stored this instance.
 */
public class MainCpp extends Cocos2dxActivity {
	private static final String TAG_ERROR = "ERROR";
	/**
	 * Declared volatile because onCreate writes it on the UI thread, while the static entry points
	 * that read it may run on another thread.
	 */
	private static volatile MainCpp thisActivity = null;
	/**
	 * Shared by all instances: onCreate builds it only while it is null, so a recreated activity
	 * reuses the first tracker.
	 */
	private static volatile Tracker trackerAnalytic = null;
	private AdView adsBanner = null;
    private InterstitialAd adsInterstitial = null;
    /**
     * Means an interstitial was asked for but not yet loaded. onAdLoaded shows the ad only while
     * this is true, then clears it.
     */
    private boolean adsShow = false;
    /**
     * Becomes true when setPurchase handles an odd SKU index (noads, bestoffer or unlim). Once
     * set, initAdsBanner, initAdsInterstitial and showAds return early. It starts false in every
     * new instance until the inventory query applies an owned item again.
     */
    private boolean adsPurchase = false;
    /**
     * Null before setup and after onDestroy. The billing listeners check for null so that
     * callbacks arriving after disposal do nothing.
     */
    private IabHelper mHelper;
    /**
     * Full-screen overlay that holds the rotated banner. initAdsBanner creates it and setPurchase
     * hides it when ads are switched off.
     */
    private RelativeLayout layoutRelative;
    
    static {
        // Loads the native game library before any native method of this class can run.
        System.loadLibrary("cocos2dcpp");
    }
    
    /**
     * Request codes handed to startActivityForResult and to the billing flow, then dispatched in
     * onActivityResult.
     */
    static class REQUEST_CODE{
    	public static final int SHOW_DIALOG_CHOOSE_FILE = 1;
    	public static final int PURCHASE_FLOW = 2;	
    }
    
    /**
     * Store product IDs. setPurchase and ShowBuyDialog both map them to indices 0 to 5 in the
     * declared order, and that order matters: odd indices remove ads, and even ones are coin packs
     * that get consumed.
     */
    static class SKU_NAME{
    	public static final String COIN1000 = "coin1000";
    	public static final String NOADS = "noads";
    	public static final String COIN5000 = "coin5000";
    	public static final String BESTOFFER = "bestoffer";
    	public static final String COIN10000 = "coin10000";
    	public static final String UNLIM = "unlim";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Assigned before super.onCreate, so the static entry points already find this instance if
    	// the engine calls them during startup.
    	thisActivity = this;
    	super.onCreate(savedInstanceState);
		
		if(trackerAnalytic == null){
			try{		
				// Obtain the shared Tracker instance.
				String analyticID = getResources().getString(R.string.googleAnalyticsID);
				trackerAnalytic = GoogleAnalytics.getInstance(this).newTracker(analyticID);
				// настройка Tracker для отслеживания работы приложения
				if(trackerAnalytic != null){
					// Screens are reported by hand through sendScreenName, so automatic activity
					// tracking is switched off.
					trackerAnalytic.enableAutoActivityTracking(false);
					trackerAnalytic.enableAdvertisingIdCollection(true);
					trackerAnalytic.enableExceptionReporting(true);
				}
			}catch (Exception er) {
				Log.e("Google Analytics", "Google Analytics create: "+er.getMessage());
			}
		}

		// If the helper constructor throws, mHelper stays null, and onBuyButtonClicked then skips
		// purchases without a message.
		try{
			// compute your public key and store it in base64EncodedPublicKey
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY"; 
										                		               
            mHelper = new IabHelper(this, base64EncodedPublicKey);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // Have we been disposed of in the meantime? If so, report it like a failure.
                    if (mHelper != null && result.isSuccess()) {
                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    	mHelper.queryInventoryAsync(mGotInventoryListener);
                    } else {
                        // handle error
                        Log.e("IAB", "IAB onIabSetupFinished: " + result);                                               
                    }
                }
            });
		}catch (Exception er) {
			Log.e("IAB", "IAB create: " + er.getMessage());
		}
    }
    
    @Override
    public void onPause(){
        try{
	    	// super runs first; the banner is then paused so it stops refreshing while the
	    	// activity is hidden, and onResume restarts it the same way.
	    	super.onPause();
	        if(adsBanner != null)
	        	adsBanner.pause();    	
        }catch (Exception er) {
    		Log.e(TAG_ERROR, "onPause: " + er.getMessage());
    	}
    }
    
    @Override
    public void onResume(){
    	try{
	    	super.onResume();
	        if(adsBanner != null)
	        	adsBanner.resume();
    	}catch (Exception er) {
    		Log.e(TAG_ERROR, "onResume: " + er.getMessage());
    	}

    }
     
    @Override
    public void onDestroy() {
    	try{
	    	super.onDestroy();
	        if(adsBanner != null)
	        	adsBanner.destroy();        
	        // The helper is disposed and set to null so that late billing callbacks see null and
	        // return without using it.
	        if(mHelper != null){
	            mHelper.dispose();
	            mHelper = null;   
	        }   
    	}catch (Exception er) {
    		Log.e(TAG_ERROR, "onDestroy: " + er.getMessage());
    	}   
    } 

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	try{
	    	// A picked image is turned into a file path. A billing result goes to the helper so it
	    	// can finish the flow started in onBuyButtonClicked. Anything else goes to the
	    	// superclass.
	    	switch(requestCode){
	    	case REQUEST_CODE.SHOW_DIALOG_CHOOSE_FILE:
	    	    if (resultCode == RESULT_OK)
                {
    	            // The DATA column of the media provider holds the file system path of the
    	            // chosen image.
    	            String[] proj = { MediaStore.Images.Media.DATA };  
                    Cursor cursor  = getContentResolver().query(data.getData(), proj, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
                    	final String filename = cursor.getString(column_index);  
                    	
            			((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnGLThread(new Runnable(){
            				public void run(){
            					setFilePath(filename);
            				}
            			});
                    }
                	cursor.close();    	                	
                }	    	    	
	    	    break;
	    	case REQUEST_CODE.PURCHASE_FLOW:
	    		mHelper.handleActivityResult(requestCode, resultCode, data);
	    		break;
	    	default:
	    		super.onActivityResult(requestCode, resultCode, data);
	    	}
    	}catch (Exception er) {
    		Log.e(TAG_ERROR, "onActivityResult R="+requestCode+": " + er.getMessage());
    	}
    }

    /** Verifies the developer payload of a purchase. */
    private boolean verifyDeveloperPayload(Purchase p) {
        // A purchase is accepted only if its payload is "Key" followed by its own SKU, the same
        // value onBuyButtonClicked sends; a noads purchase, for example, must carry "Keynoads".
        String payload = p.getDeveloperPayload();
        return payload.equals("Key"+p.getSku());
    }
    
    private void onBuyButtonClicked(String sku) {
		// Built the same way verifyDeveloperPayload rebuilds it, so a purchase started here passes
		// that check later.
		String payload = "Key"+sku;
    	try{
	    	if(mHelper != null)
	    		mHelper.launchPurchaseFlow(this, sku, REQUEST_CODE.PURCHASE_FLOW, mPurchaseFinishedListener, payload);
    	}catch (Exception er) {
    		Log.e(TAG_ERROR, "onBuyButtonClicked: " + er.getMessage());
    	}
    }

    /**
     * Shows a Yes/No dialog. An empty msg uses the messageRate text and this package's store page.
     * Otherwise the text before ":url=" is the message and the text after it, if present, is the
     * link. For example, "Try it:url=X" gives the message "Try it" and link X, while "Hello" keeps
     * the store link.
     */
    private void ShowMessage(final String msg) {
    	try{
	        String message = getResources().getString(R.string.messageRate);
	        String url = "market://details?id=" + thisActivity.getPackageName();
	        if(msg.length() >0){
	        	String[] parts = msg.split(":url=");
	        	message = parts[0];
	        	if(parts.length > 1)
	        		url = parts[1];
	        }
	    	final Uri uri = Uri.parse(url);
	        new AlertDialog.Builder(thisActivity)
	        .setMessage(message)
	        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
	            {
	                public void onClick(final DialogInterface dialog, final int id)
	                {
	                    final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	                    // The market: scheme needs a store app. Without one,
	                    // ActivityNotFoundException falls back to the store web page for this
	                    // package, whatever link was requested.
	                    try {
	                        thisActivity.startActivity(goToMarket);
	                    } catch (final ActivityNotFoundException e) {
	                        thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+thisActivity.getPackageName())));
	                    }
	                    // Tells native code the prompt was answered with Yes; the No button calls
	                    // nothing.
	                    thisActivity.setAskRate();
	                }
	            })
	        .setNegativeButton("No", new DialogInterface.OnClickListener()
	            {
	                public void onClick(final DialogInterface dialog, final int id)
	                {
	                }
	            })
	        .show();
    	}catch (Exception er) {
    		Log.e(TAG_ERROR, "ShowMessage: " + er.getMessage());
    	}
    }
    
	/**
	 * Overwrites dst with the bytes of src through NIO channels and leaves any IOException to the
	 * caller.
	 */
	private void fileCopy(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        try {
            FileOutputStream outStream = new FileOutputStream(dst);
            try {
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();
                // A single transferTo call. Both streams are closed even if opening or the copy throws.
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
	}
	
    /**
     * Copies a picture file into the public Pictures folder under a timestamped name. When sharing
     * it then opens a share chooser; when saving it asks the media scanner to index the file and
     * shows a toast. Shared copies end in .png and saved copies in .jpg, and the bytes are copied
     * as they are.
     */
    private void fileSaveOrShare(String filename, boolean share_file) {
    	File picFile = new File(filename);
		// Two-digit fields from year down to second. Two calls within the same second get the same
		// name, and the second copy overwrites the first.
		String currentTime = new SimpleDateFormat("yy_MM_dd_HH_mm_ss").format(new Date());
		File galleryFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES); 
		File newFile = null;
		if(share_file)
			newFile = new File(galleryFolder+File.separator+"Puzzle_"+currentTime+".png");
		else
			newFile = new File(galleryFolder+File.separator+"Puzzle_"+currentTime+".jpg");
		try {
			// On any failure the new file is deleted and a failure toast is shown. Nothing is then
			// shared or scanned.
			newFile.createNewFile();
			fileCopy(picFile, newFile);
		} catch (Exception e) {
			newFile.delete();
	        Toast.makeText(thisActivity, "Failed saved to " + newFile.getPath(), Toast.LENGTH_SHORT).show();  
			return;
		}
		if(share_file){
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(newFile));
			shareIntent.setType("image/png");
			// Lets the app chosen in the chooser read the file URI.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(shareIntent, "Share Puzzle"));
		}else{
			//make the image show in the gallery
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(newFile); 
			mediaScanIntent.setData(contentUri);
			sendBroadcast(mediaScanIntent);
	        Toast.makeText(thisActivity, "Saved to " + newFile.getPath(), Toast.LENGTH_SHORT).show();
		}    	
    }
    
    /**
     * Builds the banner overlay over the GL view. A full-screen RelativeLayout is added with
     * addContentView. It holds a RotateLayout centred vertically on the right edge, and that holds
     * the AdView rotated by 90 degrees.
     */
    private void initAdsBanner(AdSize adSize) {
		try{
			if(adsPurchase) return;

			adsBanner = new AdView(this);
			adsBanner.setAdUnitId(getResources().getString(R.string.googleAdmobBannerID));
			adsBanner.setAdSize(adSize);		
			layoutRelative = new RelativeLayout(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			this.addContentView(layoutRelative, params);
	
			RotateLayout layoutRotate = new RotateLayout(this);
			RelativeLayout.LayoutParams paramsRelative = 
					  new RelativeLayout.LayoutParams(
					     RelativeLayout.LayoutParams.WRAP_CONTENT,
					     RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsRelative.addRule(RelativeLayout.CENTER_VERTICAL);	
			paramsRelative.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
			layoutRelative.addView(layoutRotate, paramsRelative);
			RotateLayout.LayoutParams paramsRotate = new RotateLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			paramsRotate.angle = 90;			
			layoutRotate.addView(adsBanner, paramsRotate);		
	
		  	// The first ad loads at once. The banner stays until setPurchase hides layoutRelative.
		  	AdRequest adRequest = new AdRequest.Builder().build();   		
		  	adsBanner.loadAd(adRequest);			
		}catch(Exception e){
		   Log.e(TAG_ERROR, e.getMessage());
		}
    }

    /**
     * Creates the interstitial and its listener but does not load an ad; the first load happens in
     * showAds. After each close the listener loads the next ad, so later showAds calls can find
     * one ready.
     */
    private void initAdsInterstitial() {
		try{
			if(adsPurchase) return;

			adsInterstitial = new InterstitialAd(this);
		    if(adsInterstitial != null){
		    	adsInterstitial.setAdUnitId(getResources().getString(R.string.googleAdmobIntersID));
		    	adsInterstitial.setAdListener(new AdListener() {
			        @Override
			        public void onAdLoaded() {
			        	// Code to be executed when an ad finishes loading.
			        	try{
				        	// Shows the ad only while a request is pending, so an ad preloaded
				        	// after a close stays hidden until showAds asks for it.
				        	if(adsShow){
					        	adsShow = false;
					        	if(adsInterstitial != null)
					        		adsInterstitial.show();
				        	}
			        	}catch (Exception e){
			        	 	Log.e(TAG_ERROR, e.getMessage());
			        	}
			        }
	
			        @Override
			        public void onAdFailedToLoad(int errorCode) {
			        	// A failed load leaves adsShow unchanged, so the next load that succeeds
			        	// still shows if a request is pending.
			        	Log.e(TAG_ERROR, "InterstitialAd onAdFailedToLoad error: "+errorCode);
			        }
	
			        @Override
			        public void onAdClosed() {
			        	try{
				            if(adsInterstitial != null)
			            	   adsInterstitial.loadAd(new AdRequest.Builder().build());		        	        		        		
			        	}catch (Exception e){
			        	 	Log.e(TAG_ERROR, e.getMessage());
			        	}
			        }
			     });
		    }
		}catch (Exception e){
			Log.e(TAG_ERROR, e.getMessage());
	 	}
    }
    
    private void showAds(){
		try{
			if(adsPurchase) return;

			// The first request creates the interstitial with adsShow set and loads it, so it shows
			// once loaded.
			if(adsInterstitial == null){
				adsShow = true;
				initAdsInterstitial();  //*** если рекламы раньше не было инициализируем
				adsInterstitial.loadAd(new AdRequest.Builder().build());
			}else{
				// A ready ad is shown at once. Otherwise a new load is requested and onAdLoaded
				// shows it, and each call that finds no ready ad issues another loadAd.
				if(adsInterstitial.isLoaded()) {
		    	   adsShow = false;
		    	   adsInterstitial.show();
		    	}else{
		    		adsShow = true;
		    		adsInterstitial.loadAd(new AdRequest.Builder().build());
		    	}
			}
		}catch (Exception e){
			Log.e(TAG_ERROR, e.getMessage());
	 	}
    }
    
    /**
     * установка имени экрана для Google Analitics
     * @param nameScreen - текущее имя экрана
     */
    private void sendScreenName(String nameScreen){
    	// Does nothing when onCreate could not create the tracker.
    	if(trackerAnalytic != null){
			try{
				trackerAnalytic.setScreenName(nameScreen);
				trackerAnalytic.send(new HitBuilders.AppViewBuilder().build());
			}catch (Exception er) {
				Log.e("Google Analytics", "Google Analytics setScreenName:"+er.getMessage());
			}
    	}
    }

   	@Override
	public Cocos2dxGLSurfaceView onCreateView(){
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Asks for an RGB565 colour buffer with no alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}
	
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after billing setup on each start. Owned noads, bestoffer and unlim items that pass
        // the payload check are applied again through setPurchase. Any coin pack still owned is
        // consumed, and it is granted later in mConsumeFinishedListener.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	try{
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null || result.isFailure()) {
                	Log.e(TAG_ERROR, "onQueryInventoryFinished: "+result);
                	return;
                }
        	    	
                Purchase purchaseNoAds = inventory.getPurchase(SKU_NAME.NOADS);
                if (purchaseNoAds != null && verifyDeveloperPayload(purchaseNoAds)) {
                	setPurchase(purchaseNoAds);
                }
                
                Purchase purchaseOffer = inventory.getPurchase(SKU_NAME.BESTOFFER);
                if (purchaseOffer != null && verifyDeveloperPayload(purchaseOffer)) {
                	setPurchase(purchaseOffer);
                }
                
                Purchase purchaseVipUnlim = inventory.getPurchase(SKU_NAME.UNLIM);
                if (purchaseVipUnlim != null && verifyDeveloperPayload(purchaseVipUnlim)) {
                	setPurchase(purchaseVipUnlim);
                }
                
                // Do we have the items
                Purchase purchase = inventory.getPurchase(SKU_NAME.COIN1000);
                // A coin pack still in the inventory was bought but never consumed. Consuming it
                // now makes mConsumeFinishedListener call setPurchase for it.
                if (purchase != null && verifyDeveloperPayload(purchase)) {
                    // Consume purchase items
                	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                
            	purchase = inventory.getPurchase(SKU_NAME.COIN5000);
                if (purchase != null && verifyDeveloperPayload(purchase)) {
                    // Consume purchase items
                	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                
            	purchase = inventory.getPurchase(SKU_NAME.COIN10000);
                if (purchase != null && verifyDeveloperPayload(purchase)) {
                    // Consume purchase items
                	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
        	}catch (Exception er) {
        		Log.e(TAG_ERROR, "onQueryInventoryFinished: "+er.getMessage());
        	}           
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Coin packs are consumed first and granted only after the consume succeeds; other items
        // are applied at once. Failed results and purchases whose payload does not match are
        // dropped without a message.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	try{
                // if we were disposed of in the meantime, quit.
                if (mHelper == null || result.isFailure()) return;

                if (verifyDeveloperPayload(purchase)) {
            		String purchaseSkuName = purchase.getSku();
            		if(purchaseSkuName.equals(SKU_NAME.COIN1000) || purchaseSkuName.equals(SKU_NAME.COIN5000) || purchaseSkuName.equals(SKU_NAME.COIN10000))
            			mHelper.consumeAsync(purchase, mConsumeFinishedListener);//*** расходуемые покупки мгновенно используем и убираем со счета продавца
            		else
            			setPurchase(purchase);
                }
        	}catch (Exception er) {
        		Log.e("IAB", "Error: "+er.getMessage());
        	}           
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Calls setPurchase only for a successful consume. After a failed consume the item stays
        // owned, so the next inventory query consumes it again.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	try{
                // if we were disposed of in the meantime, quit.
                if (mHelper == null) return;

                if (result.isSuccess()) {
                	if (verifyDeveloperPayload(purchase)) 
                		setPurchase(purchase);
                }
        	}catch (Exception er) {
        		Log.e("IAB", "Error: "+er.getMessage());
        	}           
        }
    };
    
	/**
	 * Maps the SKU to an index from 0 to 5 in SKU_NAME order and turns ads off for odd indices. It
	 * then passes the index to native code on the GL thread and sends a transaction hit and an
	 * item hit with a fixed USD price. For bestoffer the index is 3, which is odd, so adsPurchase
	 * is set, native setPurchase(3) runs, and revenue 3.99 with tax 3.99 * 0.3 = 1.197 is
	 * reported.
	 */
	private void setPurchase(Purchase purchase) {
		// An unknown SKU keeps 6. That is even, so ads stay on; the GL-thread range check skips
		// the native call; and price[6] reports 0.0.
		int numSKU = 6;
		String purchaseSkuName = purchase.getSku();
		if(purchaseSkuName.equals(SKU_NAME.COIN1000)) {
			numSKU = 0;
		} else if(purchaseSkuName.equals(SKU_NAME.NOADS)) {
			numSKU = 1;
		} else if(purchaseSkuName.equals(SKU_NAME.COIN5000)) {
			numSKU = 2;
		} else if(purchaseSkuName.equals(SKU_NAME.BESTOFFER)) {
			numSKU = 3;
		} else if(purchaseSkuName.equals(SKU_NAME.COIN10000)) {
			numSKU = 4;
		} else if(purchaseSkuName.equals(SKU_NAME.UNLIM)) {
			numSKU = 5;
		}
		if(numSKU % 2 == 1){
			adsPurchase = true;
			if(layoutRelative != null)
				layoutRelative.setVisibility(View.GONE);
		}
		final int paramSKU = numSKU;
		((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnGLThread(new Runnable(){
			public void run(){
				// The native overload takes the index, and the range check keeps the unknown value
				// 6 from reaching it.
				if(paramSKU >= 0 && paramSKU <= 5) setPurchase(paramSKU);
			}
		});
		
		if(trackerAnalytic != null){
			try{
				// Prices are fixed here, not read from the purchase, and indexed by numSKU.
				float[] price = new float[]{0.99f, 0.99f, 1.99f, 3.99f, 2.99f, 19.99f, 0.0f};
				trackerAnalytic.send(new HitBuilders.TransactionBuilder()
					.setTransactionId(purchase.getOrderId())
					.setAffiliation("Jigsaw Puzzle")
					.setRevenue(price[numSKU])
					.setTax(price[numSKU]*0.3)
					.setShipping(0.0)
					.setCurrencyCode("USD")
					.build()
				);
				
				trackerAnalytic.send(new HitBuilders.ItemBuilder()
					.setTransactionId(purchase.getOrderId())
					.setName(purchase.getSku())
					.setSku(purchaseSkuName)
					.setCategory("In-app Purchase")
					.setPrice(price[numSKU])
					.setQuantity(1)
					.setCurrencyCode("USD") // локальная валюта покупки
					.build()
				);
			}catch (Exception e){
				Log.d(TAG_ERROR, e.getMessage());
			}
		}
	}
	
	/**
	 * Opens the image picker on the UI thread. The chosen path returns through onActivityResult to
	 * the native setFilePath.
	 */
	public static void ShowFileDialog(){
		thisActivity.runOnUiThread(new Runnable(){			
			public void run(){
	            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	            photoPickerIntent.setType("image/*");
	            thisActivity.startActivityForResult(photoPickerIntent, REQUEST_CODE.SHOW_DIALOG_CHOOSE_FILE);
			}
		});
	}
	
	/**
	 * Maps a native index to a SKU in the same order setPurchase uses, so 3 gives bestoffer, then
	 * starts the purchase on the UI thread.
	 */
	public static void ShowBuyDialog(final int purchase){		
		thisActivity.runOnUiThread(new Runnable(){							
			public void run(){	
				String sku_name = "";
				if(purchase == 0)
					sku_name = SKU_NAME.COIN1000;
				else if(purchase == 1)
					sku_name = SKU_NAME.NOADS;
				else if(purchase == 2)
					sku_name = SKU_NAME.COIN5000;
				else if(purchase == 3)
					sku_name = SKU_NAME.BESTOFFER;
				else if(purchase == 4)
					sku_name = SKU_NAME.COIN10000;
				else if(purchase == 5)
					sku_name = SKU_NAME.UNLIM;
				thisActivity.onBuyButtonClicked(sku_name);
			}
		});
	}
	
	/**
	 * Runs ShowMessage on the UI thread, where the dialog must be built. An empty string shows the
	 * rate prompt.
	 */
	public static void ShowMessageDialog(final String msg){	
		thisActivity.runOnUiThread(new Runnable(){				
			public void run(){	
		    	try{
		    		thisActivity.ShowMessage(msg);
		    	}catch (Exception e) {
		    		Log.e(TAG_ERROR, e.getMessage());
		    	} 
			}
		});
	}

	/**
	 * Reads the device serial as a hexadecimal number and returns its low 64 bits, so a serial of
	 * "1a" gives 26. If the serial does not parse, the fixed fallback is returned.
	 */
	public static long getConfID(){
		long conf_id = 1903260017L;
		try{
			BigInteger bigint = new BigInteger(Build.SERIAL, 16);
			conf_id = bigint.longValue();
		}catch (Exception e) {
			Log.e(TAG_ERROR, e.getMessage());
		}
		return conf_id;
	}
	
	/**
	 * Runs on the UI thread because fileSaveOrShare shows toasts and starts activities; filename
	 * must name an existing file.
	 */
	public static void SaveFile(final String filename){	
		thisActivity.runOnUiThread(new Runnable(){					
			public void run(){	
		    	try{				
		    		thisActivity.fileSaveOrShare(filename, false);
		    	}catch (Exception e) {
		    		Log.e(TAG_ERROR, e.getMessage());
		    	} 
			}
		});
	}
	
	public static void ShareFile(final String filename){	
		thisActivity.runOnUiThread(new Runnable(){				
			public void run(){	
		    	try{
		    		thisActivity.fileSaveOrShare(filename, true);
		    	}catch (Exception e) {
		    		Log.e(TAG_ERROR, e.getMessage());
		    	} 
			}
		});
	}
	
	/**
	 * sizeHeight picks the banner format: 90 gives the leaderboard, 60 the full banner, and any
	 * other value the standard banner. The interstitial is created as well but not loaded until
	 * ShowAdsWall.
	 */
	public static void InitAds(final int sizeHeight){	
		thisActivity.runOnUiThread(new Runnable(){					
			public void run(){	
		    	try{
		    		if(sizeHeight == 90)
		    			thisActivity.initAdsBanner(AdSize.LEADERBOARD);
		    		else if(sizeHeight == 60)
		    			thisActivity.initAdsBanner(AdSize.FULL_BANNER);
		    		else
		    			thisActivity.initAdsBanner(AdSize.BANNER);
		    		thisActivity.initAdsInterstitial();   		
		    	}catch (Exception e) {
		    		Log.e(TAG_ERROR, e.getMessage());
		    	} 
			}
		});
	}
	
	/**
	 * Asks for an interstitial on the UI thread; showAds decides whether it appears now or after
	 * loading.
	 */
	public static void ShowAdsWall(){	
		thisActivity.runOnUiThread(new Runnable(){					
			public void run(){	
		    	try{	
		    		thisActivity.showAds();
		    	}catch (Exception e) {
		    		Log.e(TAG_ERROR, e.getMessage());
		    	} 
			}
		});
	}
	
	/**
	 * Returns Security.info for this activity. If that call throws, it returns the same fallback
	 * constant that getConfID uses.
	 */
	public static long ShowAdsInfo(){
		long aid = 0;
		try{
			aid = Security.info(thisActivity);
		}catch (Exception e) {
			Log.e(TAG_ERROR, e.getMessage());
			aid = 1903260017L;
		}
		return aid;
	}
	
	/**
	 * Unlike most entry points, this runs on the calling thread. It returns true only when an
	 * active network reports itself connected, and false on any exception.
	 */
	public static boolean StatusNetwork(){
		boolean network_on = false;
		try{
			ConnectivityManager cm = (ConnectivityManager) thisActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
		    if(ni != null && ni.isConnected())
		        network_on = true;
		}catch (Exception e) {
			Log.e(TAG_ERROR, e.getMessage());
		}
		return network_on;
	}
	
	/**
	 * Sends the screen name to analytics from the UI thread through sendScreenName.
	 */
	public static void setScreenName(final String name){
		thisActivity.runOnUiThread(new Runnable(){					
			public void run(){	
		    	try{
		    		thisActivity.sendScreenName(name);
		    	}catch (Exception e) {
		    		Log.e(TAG_ERROR, e.getMessage());
		    	}
			}
		});
	}
	
    /**
     * Implemented in the cocos2dcpp library. This class calls setPurchase and setFilePath from the
     * GL thread and setAskRate from the rate dialog's Yes handler.
     */
    private native void setPurchase(int n);
    private native void setAskRate();
    private native void setFilePath(String name);
}
