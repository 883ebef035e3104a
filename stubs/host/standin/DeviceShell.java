/*
 * Stand-in for the phone: the device shell. It starts the stand-in servers in-process, points the
 * app's host settings at them, and runs the app under Robolectric from LaunchActivity, as the
 * phone's launcher would. It reads one command a line (from a file or standard input) and after
 * each prints the screen. It plays the part of the system's activity manager too: an activity
 * that the app starts is created and shown, a finished one is destroyed and its result handed
 * back. `bash stubs/start [commands-file]` runs it; the README lists the commands.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;



import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.quasalor.techtronic.activities.LaunchActivity;
import com.quasalor.techtronic.util.SegmentedToggleSwitch;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class DeviceShell {

    public static void main(String[] args) {
        // A system property, since Robolectric loads the session's classes anew.
        if (args.length > 0) System.setProperty("shell.commands", args[0]);
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.out.println("shell stopped: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "w360dp-h800dp", // a common phone's screen
            shadows = {PlayServices.FusedLocation.class, PlayServices.Geofencing.class,
            PlayServices.GeofenceBuilder.class, PlayServices.Maps.class, PlayServices.CameraUpdates.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {

        @Test
        public void run() throws Exception {
            Stands stands = Stands.start();
            String commandsFile = System.getProperty("shell.commands");
            try (BufferedReader in = new BufferedReader(commandsFile == null
                    ? new InputStreamReader(System.in) : new FileReader(commandsFile))) {
                Phone phone = new Phone(stands);
                phone.launch(new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class));
                phone.print("start");
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    try {
                        phone.command(line);
                    } catch (Exception e) {
                        System.out.println("! " + e);
                    }
                    phone.print(line);
                }
            } finally {
                stands.shutdown();
            }
        }
    }

    /** The app's activities on a stack, driven as the system and a user would. */
    public static class Phone {
        final Stands stands;
        final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        final List<ServiceController<? extends Service>> services = new ArrayList<>();
        /** The last intent handed to the system (another app), for an event that answers it. */
        public Intent asked;

        public Phone(Stands stands) {
            this.stands = stands;
            // FCM's token comes from its stand-in; each run starts Firebase anew.
            FcmStandIn.install(context());
            FirebaseApp.clearInstancesForTest();
            // The system creates the manifest's content providers as the app's process starts.
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.quasalor.techtronic.firebaseinitprovider");
            // The phone's media player plays any sound the app gives it (a second long, here).
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            // Its shared storage is mounted (Robolectric's default leaves it unmounted).
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }

        /** Starts the app from the launcher and logs in with the seeded account, as stubs/example.txt does. */
        public void logIn() throws Exception {
            launch(new Intent(context(), LaunchActivity.class));
            for (String step : new String[] {"tap Log In", "type login_emailEditText owner@example.test",
                    "type login_passwordEditText garage-123", "tap Log In", "wait 3"}) {
                command(step);
            }
        }

        public Activity top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        }

        public void launch(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            // As the system does, an activity that finishes in onCreate is neither started nor resumed.
            controller.create();
            if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
            settle();
        }

        /** Runs the main looper until the app is quiet: started activities shown, finished ones closed. */
        public void settle() throws ClassNotFoundException {
            for (int round = 0; round < 50; round++) {
                ShadowLooper.idleMainLooper();
                if (runServices()) continue;
                Activity top = top();
                if (top == null) return;
                Intent started = shadowOf(top).getNextStartedActivity();
                if (started != null && started.getComponent() != null
                        && started.getComponent().getPackageName().equals(top.getPackageName())) {
                    launch(started);
                    continue;
                } else if (started != null) {
                    System.out.println("(the system is asked: " + started + ")");
                    asked = started;
                    continue;
                }
                if (top.isFinishing()) {
                    finishTop();
                    continue;
                }
                return;
            }
        }

        /** Starts the app's services that were asked for, and ends those that stopped themselves. */
        private boolean runServices() throws ClassNotFoundException {
            services.removeIf(s -> {
                if (!shadowOf(s.get()).isStoppedBySelf()) return false;
                s.destroy(); // and the system takes down its foreground notification
                if (shadowOf(s.get()).getLastForegroundNotificationId() != 0)
                    ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                            .cancel(shadowOf(s.get()).getLastForegroundNotificationId());
                return true;
            });
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) return false;
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(context().getPackageName())) {
                System.out.println("(the system is asked: " + intent + ")");
                return true;
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            services.add(service);
            service.startCommand(0, services.size());
            return true;
        }

        private void finishTop() {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            Activity finished = done.get();
            try {
                done.pause().stop().destroy();
            } catch (RuntimeException e) { // a screen that fails as it closes still closes
                System.out.println("! " + e);
            }
            if (stack.isEmpty()) return;
            ActivityController<? extends Activity> under = stack.get(stack.size() - 1);
            try {
                shadowOf(under.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
            } catch (RuntimeException notForResult) {
                // Started by the shell, or without a request code: no result is handed back.
            }
            under.restart().resume(); // restart() starts it again, as the system does
        }

        public void command(String line) throws Exception {
            String[] words = line.split("\\s+", 3);
            String verb = words[0];
            String arg = words.length > 1 ? line.substring(verb.length()).trim() : "";
            switch (verb) {
                case "screen":
                    break;
                case "tap":
                    tap(arg);
                    break;
                case "type": {
                    View view = find(words[1]);
                    if (view instanceof SeekBar) { // a drag to the value given
                        SeekBar.OnSeekBarChangeListener l = shadowOf((SeekBar) view).getOnSeekBarChangeListener();
                        if (l != null) l.onStartTrackingTouch((SeekBar) view);
                        // as the finger moves it: the listener hears fromUser true
                        ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, view, "setProgressInternal",
                                ReflectionHelpers.ClassParameter.from(int.class, Integer.parseInt(words[2])),
                                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                                ReflectionHelpers.ClassParameter.from(boolean.class, false));
                        if (l != null) l.onStopTrackingTouch((SeekBar) view);
                        break;
                    }
                    ((EditText) view).setText(words.length > 2 ? words[2] : "");
                    break;
                }
                case "done":
                    ((TextView) find(arg)).onEditorAction(EditorInfo.IME_ACTION_DONE);
                    break;
                case "press":   // a finger down on a view (a list row: on the row), held until release
                    touch(arg, android.view.MotionEvent.ACTION_DOWN);
                    break;
                case "release":
                    touch(arg, android.view.MotionEvent.ACTION_UP);
                    break;
                case "touch":
                    touch(arg, android.view.MotionEvent.ACTION_DOWN);
                    touch(arg, android.view.MotionEvent.ACTION_UP);
                    break;
                case "check": {
                    View view = find(arg);
                    // A segmented switch flips when its other segment is tapped.
                    if (view instanceof SegmentedToggleSwitch) view = ((ViewGroup) view).getChildAt(view.isSelected() ? 0 : 1);
                    view.performClick();
                    break;
                }
                case "scroll": { // scroll <id name>: the finger drags a list (or a scrolled screen) to its end
                    View view = find(arg);
                    while (!(view instanceof android.widget.AbsListView || view instanceof android.widget.ScrollView)) view = ((ViewGroup) view).getChildAt(0);
                    if (view instanceof android.widget.ScrollView) {
                        view.scrollTo(0, ((ViewGroup) view).getChildAt(0).getHeight());
                        break;
                    }
                    android.widget.AbsListView list = (android.widget.AbsListView) view;
                    list.setSelection(list.getCount() - 1);
                    break;
                }
                case "pick":
                    pick(find(words[1]), words.length > 2 ? words[2] : "");
                    break;
                case "enter": { // the keyboard's action key in a field
                    TextView field = (TextView) find(arg);
                    int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                    field.onEditorAction(action != EditorInfo.IME_ACTION_UNSPECIFIED ? action : EditorInfo.IME_ACTION_DONE);
                    break;
                }
                case "unless": { // unless <id name or shown text> <command>: the command where that view isn't shown
                    String[] rest = arg.split("\\s+", 2);
                    if (!shown(rest[0])) command(rest[1]);
                    break;
                }
                case "back": {
                    Dialog dialog = shownDialog();
                    if (dialog != null) dialog.onBackPressed();
                    else top().onBackPressed();
                    break;
                }
                case "start": {
                    String[] parts = arg.split("\\s+");
                    Intent intent = new Intent().setClassName(context(), parts[0]);
                    for (int i = 1; i < parts.length; i++) {
                        String[] kv = parts[i].split("=", 2);
                        if (kv[0].endsWith(":int")) intent.putExtra(kv[0].substring(0, kv[0].length() - 4), Integer.parseInt(kv[1]));
                        else if (kv[0].endsWith(":bool")) intent.putExtra(kv[0].substring(0, kv[0].length() - 5), Boolean.parseBoolean(kv[1]));
                        else intent.putExtra(kv[0], kv[1]);
                    }
                    launch(intent);
                    break;
                }
                case "wait": {
                    long ms = (long) (Double.parseDouble(arg) * 1000);
                    long until = System.currentTimeMillis() + ms, end = SystemClock.uptimeMillis() + ms;
                    for (long now = System.currentTimeMillis(), last = now; ; last = now, now = System.currentTimeMillis()) {
                        // the phone's clock runs too, and by the end it has run the whole wait however busy the host is
                        ShadowLooper.idleMainLooper(now < until ? now - last : Math.max(0, end - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
                        View root = top() == null ? null : top().getWindow().getDecorView();
                        if (root != null && root.getWidth() > 0) // and its screen is redrawn, which moves animations on
                            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
                        settle();
                        if (now >= until) break;
                        Thread.sleep(50);
                        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); // the phone's clock runs too
                    }
                    break;
                }
                case "shot": {
                    View root = shownDialog() != null ? shownDialog().getWindow().getDecorView() : top().getWindow().getDecorView();
                    int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
                    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    try (FileOutputStream out = new FileOutputStream(arg)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    break;
                }
                default:
                    if (!Events.handle(this, verb, arg)) System.out.println("! unknown command: " + verb);
            }
            settle();
        }

        Context context() {
            return RuntimeEnvironment.getApplication();
        }

        Dialog shownDialog() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        }

        /** The shown popup windows' views (a PopupWindow is a window of its own), newest first. */
        List<View> popups() {
            List<View> popups = new ArrayList<>();
            try {
                Class<?> global = Class.forName("android.view.WindowManagerGlobal");
                java.lang.reflect.Field views = global.getDeclaredField("mViews");
                views.setAccessible(true);
                for (Object v : (List<?>) views.get(global.getMethod("getInstance").invoke(null))) {
                    if (v.getClass().getName().endsWith("PopupDecorView") && ((View) v).isAttachedToWindow()) popups.add(0, (View) v);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return popups;
        }

        private List<View> roots() {
            List<View> roots = new ArrayList<>(popups());
            Dialog dialog = shownDialog();
            if (dialog != null) roots.add(dialog.getWindow().getDecorView());
            if (top() != null) roots.add(top().getWindow().getDecorView());
            return roots;
        }

        /** A finger down and up on the view, for views that act on touch rather than click. */
        static void touch(View view) {
            long now = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
                view.dispatchTouchEvent(event);
                event.recycle();
            }
        }

        /** The text of a shown view, by its id name or shown text. */
        public String text(String name) {
            return ((TextView) find(name)).getText().toString();
        }

        /** A shown view by its id name, else by its shown text. */
        public View find(String name) {
            // As a user would, it gives the app a moment to show the view (an answer may be on its way).
            for (long until = System.currentTimeMillis() + 3000; ; ) {
                View view = findNow(name);
                if (view != null) return view;
                if (System.currentTimeMillis() > until) throw new IllegalArgumentException("no shown view: " + name);
                try {
                    settle();
                    Thread.sleep(50);
                } catch (ClassNotFoundException | InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private View findNow(String name) {
            for (View root : roots()) {
                View byId = walk(root, name, true);
                if (byId != null) return byId;
            }
            for (View root : roots()) {
                View byText = walk(root, name, false);
                if (byText != null) return byText;
            }
            return null;
        }

        private View walk(View view, String name, boolean byId) {
            if (view.getVisibility() != View.VISIBLE) return null;
            if (byId ? name.equals(idName(view))
                    : view instanceof TextView && name.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = walk(group.getChildAt(i), name, byId);
                    if (found != null) return found;
                }
            }
            return null;
        }

        public boolean shown(String name) {
            return findNow(name) != null;
        }

        /** One touch event on a view, or on the list row that holds it, as the finger gives it. */
        public void touch(String name, int action) {
            View found = find(name), view = found;
            for (View child = found; child.getParent() instanceof View; child = (View) child.getParent()) {
                if (child.getParent() instanceof AdapterView) view = child;
            }
            float x = found.getWidth() / 2f, y = found.getHeight() / 2f;   // the middle of what was named, in the row
            for (View v = found; v != view; v = (View) v.getParent()) {
                x += v.getLeft() - ((View) v.getParent()).getScrollX();
                y += v.getTop() - ((View) v.getParent()).getScrollY();
            }
            long now = android.os.SystemClock.uptimeMillis();
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }

        public void tap(String name) {
            View view = find(name);
            for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
                if (child.getParent() instanceof AdapterView && !view.isClickable()) {
                    AdapterView<?> list = (AdapterView<?>) child.getParent();
                    int position = list.getPositionForView(child);
                    if (!child.isEnabled() || list.getAdapter() instanceof android.widget.ListAdapter
                            && !((android.widget.ListAdapter) list.getAdapter()).isEnabled(position)) {
                        System.out.println("! not enabled: " + name); // a phone ignores the tap
                        return;
                    }
                    if (child.isClickable()) { // a row with its own click handler takes the tap
                        child.performClick();
                        return;
                    }
                    if (!list.performItemClick(child, position, list.getItemIdAtPosition(position))) touch(child);
                    return;
                }
            }
            if (view.isEnabled()) view.performClick();
            else System.out.println("! not enabled: " + name);
        }

        /**
         * Sets a TimePicker to "HH:MM", a DatePicker to "YYYY-MM-DD" or "-N" (N days before the date
         * it shows), or scrolls a NumberPicker to a shown value (its listener hears of it).
         */
        public void pick(View view, String value) throws Exception {
            if (view instanceof DatePicker) {
                DatePicker date = (DatePicker) view;
                java.util.Calendar day = new java.util.GregorianCalendar(date.getYear(), date.getMonth(), date.getDayOfMonth());
                if (value.startsWith("-")) day.add(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(value));
                else day.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(value));
                date.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
                return;
            }
            if (view instanceof TimePicker) {
                String[] hm = value.split(":");
                ((TimePicker) view).setHour(Integer.parseInt(hm[0]));
                ((TimePicker) view).setMinute(Integer.parseInt(hm[1]));
                return;
            }
            if (view instanceof android.widget.AbsSpinner) { // a drop-down: choose the shown entry
                android.widget.AbsSpinner spinner = (android.widget.AbsSpinner) view;
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (String.valueOf(spinner.getItemAtPosition(i)).equals(value)) {
                        spinner.setSelection(i);
                        return;
                    }
                }
                throw new IllegalArgumentException("no such value: " + value);
            }
            NumberPicker picker = (NumberPicker) view;
            String[] shown = picker.getDisplayedValues();
            int index = shown == null ? Integer.parseInt(value) - picker.getMinValue() : Arrays.asList(shown).indexOf(value);
            if (index < 0) throw new IllegalArgumentException("no such value: " + value);
            Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
            set.setAccessible(true);
            set.invoke(picker, picker.getMinValue() + index, true);
        }

        public void print(String command) {
            StringBuilder out = new StringBuilder("== ").append(command).append('\n');
            Activity top = top();
            out.append("activity: ").append(top == null ? "(none: the app has closed)" : top.getClass().getSimpleName()).append('\n');
            for (View popup : popups()) {
                out.append("popup:\n");
                describe(popup, out, "  ");
            }
            Dialog dialog = shownDialog();
            if (dialog != null) {
                out.append("dialog:\n");
                describe(dialog.getWindow().getDecorView(), out, "  ");
            }
            if (top != null) describe(top.getWindow().getDecorView(), out, "  ");
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null) out.append("toast: ").append(toast).append('\n');
            NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                out.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                        .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
            System.out.print(out);
            System.out.flush();
        }

        private void describe(View view, StringBuilder out, String indent) {
            if (view.getVisibility() != View.VISIBLE) return;
            String id = idName(view);
            boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
            if (id != null || text) {
                out.append(indent).append(id == null ? "-" : id).append(" (").append(view.getClass().getSimpleName()).append(')');
                if (text) out.append(" \"").append(((TextView) view).getText()).append('"');
                if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null) {
                    android.graphics.Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
                    out.append(" [picture ").append(b.getWidth()).append('x').append(b.getHeight()).append(']');
                }
                if (view instanceof Checkable) out.append(((Checkable) view).isChecked() ? " [on]" : " [off]");
                if (view instanceof SegmentedToggleSwitch) out.append(view.isSelected() ? " [right]" : " [left]");
                if (view instanceof NumberPicker) {
                    NumberPicker p = (NumberPicker) view;
                    out.append(" [").append(p.getDisplayedValues() == null ? String.valueOf(p.getValue())
                            : p.getDisplayedValues()[p.getValue() - p.getMinValue()]).append(']');
                }
                if (view instanceof TimePicker) {
                    out.append(String.format(" [%02d:%02d]", ((TimePicker) view).getHour(), ((TimePicker) view).getMinute()));
                }
                if (view instanceof DatePicker) {
                    DatePicker p = (DatePicker) view;
                    out.append(String.format(" [%d-%02d-%02d]", p.getYear(), p.getMonth() + 1, p.getDayOfMonth()));
                }
                if (view instanceof SeekBar) out.append(" [").append(((SeekBar) view).getProgress()).append(']');
                int image = view instanceof ImageView ? ReflectionHelpers.getField(view, "mResource") : 0;
                if (image != 0) out.append(" <").append(view.getResources().getResourceEntryName(image)).append('>');
                if (view instanceof WebView) out.append(" <").append(((WebView) view).getUrl()).append('>');
                if (!view.isEnabled()) out.append(" [disabled]");
                out.append('\n');
            }
            if (view instanceof ViewGroup && !(view instanceof TimePicker || view instanceof DatePicker || view instanceof NumberPicker)) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out, indent);
            }
        }

        /** The app's id names, and the system's for the date and time pickers of its dialogs. */
        static String idName(View view) {
            if (view.getId() == View.NO_ID || (view.getId() >>> 24) != 0x7f
                    && !(view instanceof DatePicker || view instanceof TimePicker)) return null;
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
