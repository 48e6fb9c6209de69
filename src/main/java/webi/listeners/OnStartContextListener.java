/*
 * Prepares the web application when its servlet context starts. It loads the user settings file
 * into the shared ApplicationProperties, layers the servlet init parameters on top, and validates
 * the required keys. It then starts two loggers, builds a RestfulController from app.url and
 * stores it under the apiconnect key, and finally creates the configured directories. The order
 * matters: validation needs the merged values, and both the controller setup and checkPaths read
 * keys that validation has already checked. On shutdown the listener only logs a stop message.
 */
package webi.listeners;

import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import medimatrix.api.common.ApplicationProperties;
import medimatrix.api.common.ConfigAppLogger;
import medimatrix.api.common.ConfigSuccessLogger;
import medimatrix.api.webgateway.RestfulController;

import webi.Defines;
import webi.util.PropertyHelper;

public class OnStartContextListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        Logger.getLogger(OnStartContextListener.class.getName()).log(Level.INFO, ">>> STARTING EMBEDDED WEB APP CONTEXT INIT <<<");
        Logger.getLogger(OnStartContextListener.class.getName()).log(Level.INFO, ">>> Loading Web ApplicationProperties <<<");
        PropertyHelper.loadUserProperties(sce);

        ApplicationProperties appProps = ApplicationProperties.getApplicationProperties();
        
        // Init parameters are copied after the file values, so a key present in both sources keeps
        // the init parameter's value.
        Enumeration<String> e = sce.getServletContext().getInitParameterNames(); 
        while (e.hasMoreElements()) { 
            String key = e.nextElement();
            String value = sce.getServletContext().getInitParameter(key);
            appProps.setProperty(key, value);
        }
        
        // Runs only after both sources are merged, so each required key may come from either one.
        PropertyHelper.validateProperties();
        
        Logger.getLogger(OnStartContextListener.class.getName()).log(Level.INFO, ">>> Loading Web Application Loggers <<<");

        ConfigAppLogger appLog = new ConfigAppLogger();
        appLog.startApplicationLog();

        ConfigSuccessLogger successLog = new ConfigSuccessLogger();
        successLog.startApplicationLog();
       
        Logger.getLogger(OnStartContextListener.class.getName()).log(Level.INFO, ">>> Loading Restful Controller <<<");

        RestfulController controller = new RestfulController();        
        String url = appProps.getProperty("app.url");
        controller.init(url, Defines.JAVA_OBJECT);
        // Authenticate reads the controller back by this key in its field initializers, so it has
        // to be stored here.
        appProps.put(Defines.API_CONNECTION, controller);      
        
        // Placed after validation, which covers app.temp and app.setting.files, the two keys this
        // call reads.
        PropertyHelper.checkPaths();      
        
        Logger.getLogger(OnStartContextListener.class.getName()).log(Level.INFO, ">>> FINISHED EMBEDDED WEB APP CONTEXT INIT <<<");

    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        Logger.getLogger(OnStartContextListener.class.getName()).log(Level.INFO, ">>> EMBEDDED WEB APP CONTEXT DESTROYED <<<");
        ApplicationProperties.getApplicationProperties().getApplicationLogger().severe(">>> EMBEDDED WEB APP HAS STOPPED <<<");
    }    
}
