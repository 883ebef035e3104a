/*
 * The stand-in servers of the device shell and the tests, started together on 127.0.0.1 from the
 * seed files, with the app's host settings pointed at them.
 */
package standin;

import java.io.IOException;

public final class Stands {

    public static final String SEED = "stubs/host/seed.json";
    public static final String CAMERA_SEED = "stubs/host/camera-seed.json";
    public static final String SETUP_SEED = "stubs/host/setup-seed.json";

    public final CloudServer cloud;
    public final CameraCloud cameras;
    public SetupDevice setup;

    private Stands(CloudServer cloud, CameraCloud cameras) {
        this.cloud = cloud;
        this.cameras = cameras;
    }

    public static Stands start() throws IOException {
        CloudServer cloud = CloudServer.start(SEED);
        System.setProperty("gdo.api", cloud.apiUrl());
        System.setProperty("gdo.geofence.api", cloud.apiUrl());
        System.setProperty("gdo.socket", cloud.socketUrl());
        CameraCloud cameras = CameraCloud.start(CAMERA_SEED);
        System.setProperty("gdo.sso", cameras.ssoUrl());
        System.setProperty("smartvue.api", cameras.apiUrl());
        System.setProperty("smartvue.preview", cameras.previewUrl());
        System.setProperty("smartvue.web", cameras.webUrl().replace("/qr-registration", ""));
        Stands stands = new Stands(cloud, cameras);
        stands.setup = SetupDevice.start(SETUP_SEED, cloud);
        System.setProperty("gdo.setup.host", "127.0.0.1");
        return stands;
    }

    public void shutdown() throws IOException {
        cloud.shutdown();
        cameras.shutdown();
        setup.shutdown();
    }
}
