package com.calvevio.buttonview.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utilidades {
	
	/**
	 * Set your magazine name here
	 * 
	 */
	public static final String magName= "GreenBox";
	
	/**
	 * Set your application token here for access to your contents
	 */
	public static final String TOKEN = "YOUR_APP_TOKEN";
	
	/**
	 * Set this to true if you use this project in the web viewer
	 */
	public static final Boolean isViewer=false;
	
	/**
	 * Set this colors in RGB format to change the layer's style
	 */
	public static int backgroundColor = 0xffffffff;
	public static int topColor= Color.rgb(244, 244, 244);
	public static int textColor= Color.rgb(120, 123, 123);
	public static int textMenuColor= Color.rgb(120, 123, 123);
	/**
	 * Alpha 200 of 255 gives a dark grey that is mostly opaque.
	 */
	public static int backgroundColorTransparent = Color.argb(200, 43, 43, 43);
	/**
	 * Set the height and width of the logo in the top bar of the aplication
	 */
	public static Point logoFrame = new Point(156,25);
	/**
	 * Change this text, this will be showed in the text label at the top bar of the application
	 */
	public static String logoText = magName;
	/**
	 * Base URL for easy http conection
	 */
	
	public static String apiURL = "https://publisher.example/api/app/";

	/**
	 * These are built from apiURL once, at class load, so later changes to apiURL do not reach
	 * them.
	 */
	public static String appInstall = apiURL+"appInstall";
	
	public static String connectTokenUrl = apiURL+"connectToken";
	
	public static String addStatsUrl =  apiURL+"addStats";
	
	/**
	 * Set the resolution that has the MAP Layouts in development to resize proportionally at all devices
	 */
	
	public static float layoutResolutionHeight = 768;
	public static float layoutResolutionWidth = 1024;
	
	
	public static String getTime(){
		// A new formatter per call avoids sharing SimpleDateFormat across threads. It uses the
		// default time zone, e.g. "2024/03/05_14:07:09".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd_HH:mm:ss");
		String currentDateandTime = sdf.format(new Date());
		return currentDateandTime;
	}

	public static String getSeconds(){
		// Always two digits, "00" to "59".
		SimpleDateFormat sdf = new SimpleDateFormat("ss");
		String actualSeconds = sdf.format(new Date());
		return actualSeconds;
	}
	
	public static String getModel(){
		String model =android.os. Build.MANUFACTURER +" "+ android.os.Build.MODEL;
		return model;
	}
	
	public static String getVersion(){
		return android.os.Build.VERSION.RELEASE;
	}
	
	public static String getLanguage(){
		return java.util.Locale.getDefault().getLanguage();
	}
	
	public static String getAppVersion(){
		return null;
	
	}
	
	public static int getAPIVersion(){
		int version =Build.VERSION.SDK_INT;
		return version;
	}
	
	public static  int convertDipToPixels(float dips, Context context)
	{
	    // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values, e.g.
	    // 60 dp at density 1.33 gives 79.8 + 0.5, which becomes 80.
	    return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	public static int getTopBarHeight(Context context){
		// The web navigator subtracts this same height from the screen so the bar and page fill it
		// exactly.
		return convertDipToPixels(60,context);
	}
	
}
