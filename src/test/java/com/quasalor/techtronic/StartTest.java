/*
 * Robolectric tests of the app's start, from LaunchActivity through entrance, log in, forgot
 * password, sign up and passcode entry to home. Each test starts fresh Stands and a
 * DeviceShell.Phone, opens LaunchActivity through launch, then drives screens with command
 * strings. It checks the top activity, texts shown, and what UserCredentialUtil stored on the
 * application context. Two tests build a second Phone on the same Stands to stand for a later
 * start, so stored credentials, pin settings and cookies are still there and the cloud still knows
 * the session.
 */
package com.quasalor.techtronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import com.quasalor.techtronic.activities.EnterPasscodeActivity;
import com.quasalor.techtronic.activities.EntranceActivity;
import com.quasalor.techtronic.activities.ForgotPasswordActivity;
import com.quasalor.techtronic.activities.GdoHomeActivity;
import com.quasalor.techtronic.activities.LaunchActivity;
import com.quasalor.techtronic.activities.LogInActivity;
import com.quasalor.techtronic.activities.WebViewActivity;
import com.quasalor.techtronic.activities.signup.AccountCreatedActivity;
import com.quasalor.techtronic.activities.signup.AddedBenefitsActivity;
import com.quasalor.techtronic.activities.signup.SignUpActivity;
import com.quasalor.techtronic.util.PersistentCookieStore;
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.talmedor.TalmeDor;
import com.talmedor.models.TiWiUser;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceShell;
import standin.Stands;

/** The start of the app, from LaunchActivity up to the home screen, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Started in setUp and shut down in tearDown, so each test begins with the seeded cloud data.
     */
    private Stands stands;
    private DeviceShell.Phone phone;

    @Before
    public void setUp() throws Exception {
        stands = Stands.start();
        phone = new DeviceShell.Phone(stands);
    }

    @After
    public void tearDown() throws Exception {
        stands.shutdown();
    }

    /**
     * The Robolectric application context that both the app code and this test use, so values
     * UserCredentialUtil stores from screens can be read here.
     */
    private Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The one-second wait lets LaunchActivity finish its start work and move on before the test
     * checks the top screen.
     */
    private void launch() throws Exception {
        phone.launch(new Intent(app(), LaunchActivity.class));
        phone.command("wait 1");
    }

    /**
     * The first "Log In" tap opens the form from entrance and the second submits it after both
     * fields are typed; the two-second wait lets the cloud's reply arrive.
     */
    private void logIn(String email, String password) throws Exception {
        phone.command("tap Log In");
        phone.command("type login_emailEditText " + email);
        phone.command("type login_passwordEditText " + password);
        phone.command("tap Log In");
        phone.command("wait 2");
    }

    /** Waits (up to 10 s) until home shows a seeded opener: the first one whose details arrive. */
    private boolean homeListsTheOpener() throws Exception {
        // Polls at most 20 times with half-second waits, about 10 s, then checks once more so the
        // result reflects the state after the last wait.
        for (int i = 0; i < 20 && !listsTheOpener(); i++) phone.command("wait 0.5");
        return listsTheOpener();
    }

    private boolean listsTheOpener() {
        // Either opener may arrive first, so both door names are accepted, but a space and more
        // status text must follow "Door".
        return phone.top() instanceof GdoHomeActivity && phone.text("home_garageDoorStatus").matches("(Left|Right) Door .*");
    }

    private void pin(String digits) throws Exception {
        // Each digit taps the keypad button with id passcode_input_ plus that digit, so "2580"
        // taps 2, 5, 8 and 0 in order.
        for (char c : digits.toCharArray()) phone.command("tap passcode_input_" + c);
    }

    @Test
    public void startWithNoAccountStoredFetchesConfigThenShowsEntrance() throws Exception {
        launch();
        assertTrue(phone.top() instanceof EntranceActivity);
        // An empty last user means no account was stored.
        assertEquals("", UserCredentialUtil.getLastUser(app()));
        assertEquals("Log In", phone.text("Log In"));
        assertEquals("Sign Up", phone.text("Sign Up"));
    }

    @Test
    public void startWithoutNetworkShowsTheErrorAndCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before launch.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        assertTrue(phone.top() instanceof LaunchActivity);
        assertEquals(app().getString(R.string.activity_launch_error_title), phone.text("titleTextView"));
        phone.command("tap OK");
        // After OK no activity is on top, showing that the app closed.
        assertNull(phone.top());
    }

    @Test
    public void logInWithTheSeededAccountListsTheOpenerAtHome() throws Exception {
        launch();
        logIn("owner@example.test", "garage-123");
        assertTrue(homeListsTheOpener());
        // A successful login stores both the e-mail and the password.
        assertEquals("owner@example.test", UserCredentialUtil.getLastUser(app()));
        assertEquals("garage-123", UserCredentialUtil.getPassword(app()));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndTheFormAgain() throws Exception {
        launch();
        logIn("owner@example.test", "wrong-pass");
        assertTrue(phone.top() instanceof LogInActivity);
        assertEquals(app().getString(R.string.account_login_failure_title), phone.text("titleTextView"));
        assertEquals("Invalid e-mail or password", phone.text("messageTextView"));
        phone.command("tap OK");
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.login_inputLayout).getVisibility());
        assertEquals(View.GONE, phone.top().findViewById(R.id.login_loggingInLayout).getVisibility());
        // A failed login stores no user.
        assertEquals("", UserCredentialUtil.getLastUser(app()));
    }

    @Test
    public void forgotPasswordIsTakenByTheCloud() throws Exception {
        launch();
        phone.command("tap Log In");
        phone.command("tap login_forgotPasswordText");
        assertTrue(phone.top() instanceof ForgotPasswordActivity);
        // An unknown address gets the cloud's error message.
        phone.command("type forgotLogin_emailEditText nobody@example.test");
        phone.command("tap Send Email");
        phone.command("wait 1");
        assertEquals("No account uses this e-mail", phone.text("messageTextView"));
        phone.command("tap OK");
        // The seeded address typed with different case is accepted, so the cloud matches the
        // e-mail without regard to case.
        phone.command("type forgotLogin_emailEditText Owner@Example.test");
        phone.command("tap Send Email");
        phone.command("wait 1");
        assertEquals(app().getString(R.string.forgot_password_send_success), phone.text("messageTextView"));
    }

    @Test
    public void signUpThroughPasscodeBenefitsAndAccountCreatedReachesHome() throws Exception {
        launch();
        phone.command("tap Sign Up");
        phone.command("type signup_emailEditText new@example.test");
        phone.command("type signup_passwordEditText secret-42");
        phone.command("type signup_passwordConfirmEditText secret-42");
        // Checking the passcode option opens passcode entry; the pin is typed once, then again
        // under the confirm prompt, before SignUpActivity is back on top.
        phone.command("check signup_requirePasscode");
        pin("1234");
        assertEquals(app().getString(R.string.activity_passcode_confirm_passcode), phone.text("passcode_enterPasscodeText"));
        pin("1234");
        assertTrue(phone.top() instanceof SignUpActivity);
        phone.command("tap Sign Up");
        phone.command("wait 1");
        assertTrue(phone.top() instanceof AddedBenefitsActivity);
        // Only the product info box is checked before Skip, so the user ends up with product info
        // on and promotions off.
        phone.command("check added_benefits_productInfoCheckbox");
        phone.command("tap Skip");
        assertTrue(phone.top() instanceof AccountCreatedActivity);
        phone.command("tap Done");
        phone.command("wait 2");
        assertTrue(phone.top() instanceof GdoHomeActivity);
        // Once home is reached, the shared TalmeDor instance holds the newly signed-up user.
        TiWiUser user = TalmeDor.sharedInstance().getUser();
        assertEquals("new@example.test", user.email());
        assertTrue(user.receiveProductInfo());
        assertFalse(user.receivePromotions());
        assertTrue(UserCredentialUtil.getUserPreferencesUsesPincode(app(), "new@example.test"));
        assertTrue(UserCredentialUtil.isUserPincodeCorrect(app(), "new@example.test", "1234"));
    }

    @Test
    public void storedPinIsAskedAtTheNextStart() throws Exception {
        launch();
        logIn("owner@example.test", "garage-123");
        // The pin settings are written directly rather than through screens, and the first stored
        // cookie is kept to compare after restarting.
        UserCredentialUtil.setUserPreferencesUsesPincode(app(), "owner@example.test", true);
        UserCredentialUtil.setUserPreferencesPincode(app(), "owner@example.test", "2580");
        HttpCookie session = new PersistentCookieStore(app()).getCookies().get(0);

        // A new Phone on the same Stands acts as the next start: the stored settings and cookies
        // stay, and so does the cloud's session.
        phone = new DeviceShell.Phone(stands);
        launch();
        // The session comes back from the stored cookies and the cloud still knows it.
        HttpCookie restored = new PersistentCookieStore(app()).getCookies().get(0);
        assertEquals(session.getValue(), restored.getValue());
        // A plain GET to /user carrying the restored cookie must return 200, which shows the cloud
        // still accepts that session.
        HttpURLConnection get = (HttpURLConnection) new URL(stands.cloud.apiUrl() + "/user").openConnection();
        get.setRequestProperty("Cookie", restored.toString());
        assertEquals(200, get.getResponseCode());

        assertTrue(phone.top() instanceof EnterPasscodeActivity);
        pin("1111");
        // A wrong pin shows an error dialog; after OK the passcode screen stays on top for another
        // try.
        assertEquals(app().getString(R.string.activity_passcode_enter_passcode_incorrect), phone.text("titleTextView"));
        phone.command("tap OK");
        assertTrue(phone.top() instanceof EnterPasscodeActivity);
        pin("2580");
        phone.command("wait 2");
        assertTrue(homeListsTheOpener());
    }

    @Test
    public void thirdWrongPinLogsOutAndShowsEntrance() throws Exception {
        launch();
        logIn("owner@example.test", "garage-123");
        UserCredentialUtil.setUserPreferencesUsesPincode(app(), "owner@example.test", true);
        UserCredentialUtil.setUserPreferencesPincode(app(), "owner@example.test", "2580");

        phone = new DeviceShell.Phone(stands);
        launch();
        // Three wrong pins, each dismissed with OK, log the user out: entrance shows, the password
        // is cleared and the pin setting is turned off.
        for (int i = 0; i < 3; i++) {
            pin("1111");
            phone.command("tap OK");
        }
        phone.command("wait 1");
        assertTrue(phone.top() instanceof EntranceActivity);
        assertEquals("", UserCredentialUtil.getPassword(app()));
        assertFalse(UserCredentialUtil.getUserPreferencesUsesPincode(app(), "owner@example.test"));
    }

    @Test
    public void exploreOpensAProductPageInTheWebView() throws Exception {
        launch();
        phone.command("tap entrance_exploreModulesLayout");
        phone.command("tap activity_explore_fanLayout");
        assertTrue(phone.top() instanceof WebViewActivity);
        assertEquals(app().getString(R.string.activity_explore_module_fan), phone.text("titlebar_header_text"));
        WebView web = phone.top().findViewById(R.id.activity_webView);
        assertNotNull(shadowOf(web).getLastLoadedUrl());
        // The fan row loads a product page whose URL ends with its details path.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/products/details/806"));
    }
}
