/*
 * Robolectric calls onSetupApplicationState before every test's application is set up, but the
 * server starts only on the first call: the system property lasts for the whole JVM, so later
 * calls find it set and reuse that URL. An IOException from LocalServer.start is rethrown
 * unchecked because the plugin method cannot declare it.
 */
package com.mitano.btfinder.account;

import blefindserver.LocalServer;

import java.io.IOException;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Before any test's application is made, points MyApplication.SERVER_URL (property btfinder.server)
 * at the stand-in server, started once per test run on a free loopback port unless the property is
 * given already. Registered in META-INF/services.
 */
public class ServerSetting implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        if (System.getProperty("btfinder.server") == null) {
            try {
                System.setProperty("btfinder.server", LocalServer.start(0));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
