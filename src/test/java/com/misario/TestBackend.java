package com.misario;

import stub.backend.Backend;

/**
 * The stand-in of the app's server, started once for the test run on 127.0.0.1 with the users of
 * stubs/backend/data.json; the app's one server setting points at it.
 */
public final class TestBackend {

    private static Backend sBackend;

    public static synchronized Backend get() throws Exception {
        if (sBackend == null) {
            sBackend = new Backend(0);
            sBackend.start();
            sBackend.loadData(Backend.defaultDataFile());
            System.setProperty("misario.api_url", sBackend.getBaseUrl());
        }
        AppConfig.API_URL = sBackend.getBaseUrl();
        return sBackend;
    }
}
