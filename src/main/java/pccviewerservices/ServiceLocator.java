/*
 * Holds one shared instance per servlet context, stored as a context attribute under the class
 * name. Each instance holds the settings and a conversion-server client built from them. Settings
 * are read once, when the instance is first created.
 */
package pccviewerservices;

import javax.servlet.ServletContext;

/**
 * One per web app: its settings and the client of the conversion server
 */
public class ServiceLocator {
    private final ApplicationConfig applicationConfig;
    public final PccProxyServer pccProxyServer;

    private ServiceLocator(ServletContext context) {
        applicationConfig = new ApplicationConfig(context);
        // Must follow the config, since the client's address comes from it.
        pccProxyServer = new PccProxyServer(applicationConfig.getProxyServer());
    }

    /**
     * Synchronized on the class, so concurrent first calls create and store only one instance.
     */
    public static synchronized ServiceLocator getInstance(ServletContext context) {
        ServiceLocator locator = (ServiceLocator) context.getAttribute(ServiceLocator.class.getName());
        if (locator == null) {
            locator = new ServiceLocator(context);
            context.setAttribute(ServiceLocator.class.getName(), locator);
        }
        return locator;
    }

    public ApplicationConfig getApplicationConfig() {
        return applicationConfig;
    }
}
