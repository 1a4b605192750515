package com.fenrovo.android;

import com.fenrovo.stubserver.BackendServer;

/**
 * The app as the tests run it: before anything of the app loads, the backend stand-in is started on a free port
 * and the app's server setting points at it.
 */
public class TestFenrovoApplication extends FenrovoApplication {

    public static final BackendServer SERVER = BackendServer.start(0);

    static {
        System.setProperty("fenrovo.server", SERVER.baseUrl());
    }
}
