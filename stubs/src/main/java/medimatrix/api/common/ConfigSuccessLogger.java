/*
 * Stand-in for the medimatrix API library, which no registry serves: only the members this
 * application calls.
 */
package medimatrix.api.common;

/**
 * Sends the success log to logs/&lt;app.name&gt;-success.log at FINE.
 */
public class ConfigSuccessLogger extends ConfigAppLogger {

    @Override
    public void startApplicationLog() {
        startLog(ApplicationProperties.getApplicationProperties().getSuccessLogger(), "-success");
    }
}
