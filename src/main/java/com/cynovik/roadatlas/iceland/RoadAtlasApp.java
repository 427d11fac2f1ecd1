/*
 * Applies the app's chosen locale at start and after every configuration change, records whether
 * the device counts as a tablet, and hands out a per-installation id. The id is a random UUID
 * written once to a file in app storage and cached in a static field after the first read, so it
 * stays the same while that file exists.
 */
package com.cynovik.roadatlas.iceland;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;

public class RoadAtlasApp extends Application {

    private static String sID = null;
    private static final String INSTALLATION = "INSTALLATION";

    public static RoadAtlasApp getApp (Context context) {
        return (RoadAtlasApp) context.getApplicationContext();
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
        
        // The locale is applied before is_tablet is read, so resources resolve under the chosen
        // locale.
        overrideLocale(Settings.getLocale(this));
        
        sIsTablet = getResources().getBoolean(R.bool.is_tablet);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A system configuration change carries the device locale. Reapplying the saved one, and
        // writing it into newConfig before super, keeps the app in its own language.
        Locale newLocale = Settings.getLocale(this);        
        overrideLocale(newLocale);
        newConfig.locale = newLocale;
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Applies the given locale to the base context's resources.
     */
    public void overrideLocale(Locale locale) {
        Resources resources = getBaseContext().getResources();            
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /** 
    * @param context 
    * @return The installation id. 
    */  
    public synchronized static String id(Context context) {  
        // Synchronized on the class so two callers cannot both create the file; later calls return
        // the cache without touching disk. Any I/O failure is rethrown unchecked.
        if (sID != null)
            return sID;  
        File installation = new File(context.getFilesDir(), INSTALLATION);  
        try {
            if (!installation.exists())  
                writeInstallationFile(installation);  
            sID = readInstallationFile(installation);  
        } catch (Exception e) {  
            throw new RuntimeException(e);  
        }  
        return sID;  
    }

    public static boolean sIsTablet;

    private static String readInstallationFile(File installation) throws IOException {  
        RandomAccessFile f = new RandomAccessFile(installation, "r");  
        // Reads the whole file. Both write and read use the platform default charset, so the bytes
        // turn back into the same string.
        byte[] bytes = new byte[(int) f.length()];  
        f.readFully(bytes);  
        f.close();  
        return new String(bytes);  
    }  
  
    private static void writeInstallationFile(File installation) throws IOException {  
        FileOutputStream out = new FileOutputStream(installation);  
        String id = UUID.randomUUID().toString();  
        try {
            out.write(id.getBytes());  
        } finally {
            out.close();  
        }
    }  
}
