/*
 * Static startup helpers that share the ApplicationProperties singleton. loadUserProperties reads
 * the settings file, which is resolved against the JVM working directory, and puts it in two
 * places: as a servlet context attribute and as individual entries in the application properties.
 * validateProperties passes eight required keys to CommonDefines.checkProperty and sets the JVM
 * time zone. checkPaths creates the temp and settings directories, points java.io.tmpdir at the
 * temp directory, and writes the normalised settings path back.
 */
package webi.util;

import com.webi.util.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;

import medimatrix.api.common.ApplicationProperties;
import medimatrix.api.common.CommonDefines;

import webi.Defines;
import webi.listeners.OnStartContextListener;

public class PropertyHelper {


    /**
     * The private constructor keeps this all-static class from being instantiated.
     */
    private PropertyHelper(){
        
    }
    
    public static void loadUserProperties(ServletContextEvent sce)  {
        ApplicationProperties appProps = ApplicationProperties.getApplicationProperties();
        Properties user_props = new Properties();
        FileInputStream input = null;
        try {
            // The relative path depends on the working directory. If the file is missing, the
            // IOException is only logged, nothing is loaded, and startup continues.
            input = new FileInputStream(Defines.APP_USER_FILE);
            // load a properties file
            user_props.load(input);
            
             // The whole Properties object is also stored in the context under USER_PROPS,
             // alongside the per-key copies made below.
             sce.getServletContext().setAttribute(Defines.USER_PROPS, user_props);
             
          Enumeration<?> e = user_props.propertyNames(); 
           while (e.hasMoreElements()) { 
               String key = (String) e.nextElement();
               String value = user_props.getProperty(key);
               appProps.setProperty(key, value);
           }
        }
        catch (IOException io){
            // Logged under the listener's logger name rather than this class's.
            Logger.getLogger(OnStartContextListener.class.getName()).log(Level.SEVERE, null, io);
       }
        finally{
            try {
                // Closing happens in finally, so the stream is released even when loading fails; a
                // close error is logged and not rethrown.
                if(input != null)
                    input.close();
            } catch (IOException io) {
                Logger.getLogger(OnStartContextListener.class.getName()).log(Level.SEVERE, null, io);
            }
        }
        
    }  
    
     /**
      * Normalises the path, then creates the directory and any missing parents; the result of
      * mkdirs is not checked.
      */
     public static void checkOutputPath(String location) {

        location = GeneralUtils.normalizePath(location);
        
        File f = new File(location);
        if (!f.exists()) {
            f.mkdirs();
        }

    }
     
    public static void checkPaths() {
        ApplicationProperties appProps = ApplicationProperties.getApplicationProperties();
        String tempStore =  appProps.getProperty("app.temp");
        tempStore = GeneralUtils.normalizePath(tempStore);
        File f = new File(tempStore);
        if (!f.exists()) {
            f.mkdirs();
        }  
        
        // Later temp files created through the JVM default go into app.temp.
        System.setProperty("java.io.tmpdir", tempStore);
        
        String dssiStore =  appProps.getProperty("app.setting.files");
        dssiStore = GeneralUtils.normalizePath(dssiStore);
        // The normalised form replaces the stored value, so later readers of app.setting.files see
        // it; app.temp is not written back this way.
        appProps.setProperty("app.setting.files", dssiStore);  
        f = new File(dssiStore);
            if(!f.exists()){       
            f.mkdirs();
        }                
    }
    
    /**
     * Checks eight keys in a fixed order; what checkProperty does with a missing value is decided
     * in CommonDefines.
     */
    public static void validateProperties(){
        ApplicationProperties appProps = ApplicationProperties.getApplicationProperties();
        
        String value = appProps.getProperty("app.name");
        CommonDefines.checkProperty("app.name", value);               
        
        value = appProps.getProperty("app.temp");
        CommonDefines.checkProperty("app.temp", value);       
        
        value = appProps.getProperty("app.timezone");
        CommonDefines.checkProperty("app.timezone", value);   
        // The JVM time zone property is set from app.timezone right after that key is checked.
        System.setProperty("user.timezone", value);           
        
        value = appProps.getProperty("app.url");
        CommonDefines.checkProperty("app.url", value);    
        
        value = appProps.getProperty("app.timeout.connect");
        CommonDefines.checkProperty("app.timeout.connect", value);    
        
        value = appProps.getProperty("app.timeout.read");
        CommonDefines.checkProperty("app.timeout.read", value);    
        
        value = appProps.getProperty("app.setting.files");
        CommonDefines.checkProperty("app.setting.files", value);    
        
        value = appProps.getProperty("app.setting.datePadding");
        CommonDefines.checkProperty("app.setting.datePadding", value);                     
        
    }
}
