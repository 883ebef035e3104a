/*
 * Stand-in for Google Play services on the phone, the host service that the served location and
 * maps libraries bind to and that can't run under Robolectric: the fused location provider, the
 * geofencing service and the map renderer. Robolectric shadows of the libraries' client calls
 * hand the work to this one phone-wide state: the phone's position (set by the shell's
 * `location` command), the location requests it serves at their interval, the registered
 * geofences it watches (a transition, or the initial enter, fires the app's PendingIntent with the
 * geofencing event extras, and a service target is started as the system would), and a map that
 * keeps the markers and circles the app draws. A plain stand-in: it draws nothing. A Robolectric
 * run names the five shadows below in its @Config (the device shell's Session does).
 */
package standin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

public final class PlayServices {

    /** Geofencing event extras, as the geofencing service puts them on the PendingIntent it sends. */
    static final String TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final String TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private static final ScheduledExecutorService TICKER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "play-services");
        t.setDaemon(true);
        return t;
    });
    private static final List<Updates> UPDATES = new ArrayList<>();
    private static final Map<String, Fence> FENCES = new LinkedHashMap<>();
    private static final Map<Geofence, Fence> BUILT = Collections.synchronizedMap(new IdentityHashMap<>());
    private static volatile Location here;
    private static int startIds;
    /** The last map handed to the app: its marker position and circle radius, or null. */
    public static volatile LatLng marker;
    public static volatile double circle;

    private PlayServices() {
    }

    /** Whether a geofence with this request id is registered. */
    public static boolean registered(String requestId) {
        return FENCES.containsKey(requestId);
    }

    /** The phone is now at lat,lng: location requests get the fix, and geofences it crosses fire. */
    static void moveTo(double lat, double lng) {
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        here = fix;
        synchronized (UPDATES) {
            for (Updates u : UPDATES) u.deliver();
        }
        for (Fence f : new ArrayList<>(FENCES.values())) {
            boolean inside = f.contains(fix);
            if (inside != f.inside) {
                f.inside = inside;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if ((f.transitions & transition) != 0) fire(f, transition);
            }
        }
    }

    /** Sends a transition of a registered geofence, as the geofencing service would. */
    static void transition(String requestId, int transition) {
        Fence f = FENCES.get(requestId);
        if (f == null) throw new IllegalArgumentException("no geofence registered as " + requestId);
        fire(f, transition);
    }

    /** A reboot: registered geofences and location requests are gone. */
    static void reboot() {
        FENCES.clear();
        synchronized (UPDATES) {
            for (Updates u : UPDATES) u.future.cancel(false);
            UPDATES.clear();
        }
    }

    private static void fire(Fence f, int transition) {
        Intent event = new Intent();
        event.putExtra(TRANSITION, transition);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) f.geofence));
        event.putExtra(GEOFENCE_LIST, list);
        if (here != null) event.putExtra(TRIGGERING_LOCATION, new Location(here));
        send(f.intent, event);
    }

    /** Sends a PendingIntent with the fill-in extras; a service target is created and started. */
    static void send(PendingIntent pending, Intent fillIn) {
        Intent intent = new Intent(shadowOf(pending).getSavedIntent());
        intent.fillIn(fillIn, 0);
        if (!shadowOf(pending).isServiceIntent()) throw new IllegalStateException("not a service: " + intent);
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, ++startIds);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One location request: its callback, the looper it is served on, the updates left. */
    private static final class Updates {
        final LocationCallback callback;
        final Handler handler;
        int left;
        ScheduledFuture<?> future;

        Updates(LocationCallback callback, Looper looper, int left) {
            this.callback = callback;
            this.handler = new Handler(looper);
            this.left = left;
        }

        synchronized void deliver() {
            Location fix = here;
            if (fix == null || left <= 0) return;
            if (--left == 0) future.cancel(false);
            LocationResult result = LocationResult.create(Collections.singletonList(new Location(fix)));
            handler.post(() -> callback.onLocationResult(result));
        }
    }

    /** A registered geofence: the circle, the transitions asked for, the PendingIntent to send. */
    private static final class Fence {
        Geofence geofence;
        double lat, lng;
        float radius;
        int transitions;
        PendingIntent intent;
        boolean inside;

        boolean contains(Location fix) {
            float[] distance = new float[1];
            Location.distanceBetween(lat, lng, fix.getLatitude(), fix.getLongitude(), distance);
            return distance[0] < radius;
        }
    }

    @Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
    public static class FusedLocation {
        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            Updates u = new Updates(callback, looper != null ? looper : Looper.myLooper(), request.getNumUpdates());
            synchronized (UPDATES) {
                UPDATES.add(u);
                synchronized (u) {
                    u.future = TICKER.scheduleAtFixedRate(u::deliver, 0, Math.max(request.getInterval(), 100), TimeUnit.MILLISECONDS);
                }
            }
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            synchronized (UPDATES) {
                for (Iterator<Updates> it = UPDATES.iterator(); it.hasNext(); ) {
                    Updates u = it.next();
                    if (u.callback != callback) continue;
                    u.future.cancel(false);
                    it.remove();
                }
            }
            return Tasks.forResult(null);
        }

        @Resetter
        public static void reset() {
            reboot();
            BUILT.clear();
            here = null;
            marker = null;
            circle = 0;
        }
    }

    @Implements(value = GeofencingClient.class, isInAndroidSdk = false)
    public static class Geofencing {
        @Implementation
        protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            for (Geofence g : request.getGeofences()) {
                Fence f = BUILT.get(g);
                f.intent = intent;
                f.inside = here != null && f.contains(here);
                FENCES.put(g.getRequestId(), f);
                if (f.inside && (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0)
                    fire(f, Geofence.GEOFENCE_TRANSITION_ENTER);
            }
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeGeofences(List<String> requestIds) {
            FENCES.keySet().removeAll(requestIds);
            return Tasks.forResult(null);
        }
    }

    /** Keeps what the app builds into each geofence, which the built object doesn't tell. */
    @Implements(value = Geofence.Builder.class, isInAndroidSdk = false)
    public static class GeofenceBuilder {
        @RealObject
        Geofence.Builder real;
        private final Fence fence = new Fence();

        @Implementation
        protected Geofence.Builder setCircularRegion(double lat, double lng, float radius) {
            fence.lat = lat;
            fence.lng = lng;
            fence.radius = radius;
            return reflector(BuilderReflector.class, real).setCircularRegion(lat, lng, radius);
        }

        @Implementation
        protected Geofence.Builder setTransitionTypes(int types) {
            fence.transitions = types;
            return reflector(BuilderReflector.class, real).setTransitionTypes(types);
        }

        @Implementation
        protected Geofence build() {
            Geofence g = reflector(BuilderReflector.class, real).build();
            Fence f = new Fence();
            f.geofence = g;
            f.lat = fence.lat;
            f.lng = fence.lng;
            f.radius = fence.radius;
            f.transitions = fence.transitions;
            BUILT.put(g, f);
            return g;
        }
    }

    @ForType(Geofence.Builder.class)
    interface BuilderReflector {
        @Direct
        Geofence.Builder setCircularRegion(double lat, double lng, float radius);

        @Direct
        Geofence.Builder setTransitionTypes(int types);

        @Direct
        Geofence build();
    }

    /** The map is ready at once; its delegate keeps the marker's position and the circle's radius. */
    @Implements(value = MapFragment.class, isInAndroidSdk = false)
    public static class Maps {
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            IGoogleMapDelegate delegate = (IGoogleMapDelegate) proxy(IGoogleMapDelegate.class, (m, args) -> {
                switch (m.getName()) {
                    case "addMarker":
                        marker = ((MarkerOptions) args[0]).getPosition();
                        return proxy(m.getReturnType(), (n, a) -> n.getName().equals("getPosition") ? marker : null);
                    case "addCircle":
                        circle = ((CircleOptions) args[0]).getRadius();
                        return proxy(m.getReturnType(), (n, a) -> null);
                    case "clear":
                        marker = null;
                        circle = 0;
                        return null;
                    default:
                        return null;
                }
            });
            GoogleMap map = new GoogleMap(delegate);
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }

    @Implements(value = CameraUpdateFactory.class, isInAndroidSdk = false)
    public static class CameraUpdates {
        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
            return ReflectionHelpers.callConstructor(CameraUpdate.class,
                    ReflectionHelpers.ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(latLng)));
        }
    }

    private interface Answer {
        Object answer(java.lang.reflect.Method method, Object[] args);
    }

    /** An interface whose methods answer as given, and zero, false or null where they answer nothing. */
    private static Object proxy(Class<?> type, Answer answer) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, args) -> {
            if (m.getName().equals("equals")) return self == args[0];
            if (m.getName().equals("hashCode")) return System.identityHashCode(self);
            Object value = answer.answer(m, args);
            if (value != null || !m.getReturnType().isPrimitive()) return value;
            if (m.getReturnType() == boolean.class) return false;
            if (m.getReturnType() == void.class) return null;
            return ReflectionHelpers.defaultValueForType(m.getReturnType().getName());
        });
    }
}
