/*
 * The stand-in servers of the device shell and the tests, started together on 127.0.0.1 from the
 * seed files, with the app's host settings pointed at them.
 */
package standin;

import java.io.IOException;

public final class Stands {

    public static final String SEED = "stubs/host/seed.json";

    public final CloudServer cloud;

    private Stands(CloudServer cloud) {
        this.cloud = cloud;
    }

    public static Stands start() throws IOException {
        CloudServer cloud = CloudServer.start(SEED);
        System.setProperty("gdo.api", cloud.apiUrl());
        System.setProperty("gdo.geofence.api", cloud.apiUrl());
        System.setProperty("gdo.socket", cloud.socketUrl());
        return new Stands(cloud);
    }

    public void shutdown() throws IOException {
        cloud.shutdown();
    }
}
