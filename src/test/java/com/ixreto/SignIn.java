/*
 * Test helper whose static methods share state and must run in order. start builds the service and
 * publishes its Messenger in the static field service, and login and the challenge step send
 * through that Messenger. The later steps read the session back from the AuthRegistry singleton.
 * Every asynchronous step goes through run or a callback that fills a one-element array, and
 * waitFor pumps the Robolectric main looper until that array is set. keys, keypad and find let
 * later tests drive the PIN dialog.
 */
package com.ixreto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixreto.account.AccountSettings;
import com.ixreto.account.MessageInfo;
import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.account.database.AccountSettingDatabase;
import com.ixreto.account.database.BodyCache;
import com.ixreto.account.database.ExchangeFolderCache;
import com.ixreto.account.database.ExchangeFolderStore;
import com.ixreto.account.database.ImageDatabase;
import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.account.database.SmartTagDatabase;
import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.android.uem2.dialogs.RetrieveSingleAccountProfileTask;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Challenge;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.auth.task.AuthenticationChallengeTask;
import com.ixreto.auth.task.DiscoverServerGridTask;
import com.ixreto.auth.task.LoginUserAccountTask;
import com.ixreto.core.common.util.DeviceInfo;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.msa.v3.service.AccountService;
import com.ixreto.security.RootDetector;
import com.ixreto.sso.login.AccountCallback;
import com.ixreto.sso.login.LoginFlow;
import com.ixreto.sso.login.LoginPresenter;
import com.ixreto.sso.login.LoginView;
import com.ixreto.stub.LocalApiServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: signs a user of the stub server in through the app's own classes, as the screens
 * do after the login screen, and leaves the app as a real sign-in leaves it.
 * <pre>
 *   Entity anna = SignIn.as("anna@example.com", "Anna#2026");          // password user
 *   Entity ben  = SignIn.as("ben@example.com", "Ben#2026", "123456");  // code user
 * </pre>
 * Steps (each the app's own task, run through TaskManager on a host activity, waiting for it;
 * {@link #start()} and {@link #login} give the first ones alone, for tests of their errors):
 * starts the stub server; drops the app's singletons of an earlier test (registry, databases);
 * binds AccountService and hands its Messenger to TaskManager (as LauncherActivity does; screens
 * that bind it later get the same one);
 * discover-authentication (DiscoverServerGridTask); login (LoginUserAccountTask over
 * AccountService, the account lands in UserAccountDatabase); the code answer when asked
 * (AuthenticationChallengeTask); LoginFlow.onVerificationResult (session, registry, "ALL"
 * settings with default_user, saved by SettingsSaveTask); client settings (LoginPresenter →
 * RetrieveAccountSettingTask) and the own profile (RetrieveSingleAccountProfileTask). No PIN is
 * set (that is SetupActivity's PINLOCK step). Returns the signed-in session.
 * Fails with an AssertionError naming the step and the app's result code.
 */
public final class SignIn {
    /** The Messenger of the bound AccountService (also in TaskManager). */
    public static Messenger service;

    private SignIn() {
    }

    public static Entity as(String email, String password) {
        return as(email, password, null);
    }

    public static Entity as(String email, String password, String code) {
        Activity host = start();
        Object[] login = login(host, email, password);
        // A failed login may return no pair; entity then stays null and the status check below
        // reports the failure.
        Pair<Entity, Challenge> pair = (Pair<Entity, Challenge>) login[1];
        Entity entity = pair == null ? null : pair.first;
        int status = (Integer) login[0];
        // The code answer is sent only for status 17, and only if a code was given. The challenge
        // uses the account that login put in the registry, and its status and entity replace the
        // login's.
        if (status == 17 && code != null) {
            Object[] answer = run(new AuthenticationChallengeTask(host, service,
                    AuthRegistry.getInstance().getAccount(), code), null);
            status = (Integer) answer[0];
            entity = (Entity) answer[1];
        }
        // The status is checked only after the optional challenge, so a 17 that a code answered
        // does not fail here, while a 17 with no code does.
        check("login", status);

        // LoginFlow takes the account into the registry and saves the "ALL" settings
        Object[] saved = new Object[1];
        // Only onDetails is used: its status fills saved[0] so the wait below knows the flow
        // finished. That status is not checked.
        new LoginFlow(new AccountCallback() {
            @Override
            public void onDetails(int s, Entity e) {
                saved[0] = s;
            }

            @Override
            public void onAccountList(int s, ArrayList<AuthType> t) {
            }
        }, host).onVerificationResult(status, entity, null);
        waitFor(() -> saved[0] != null);

        // SetupActivity CAPS: AccountSettingFragment's presenter loads the client settings
        Object[] caps = new Object[1];
        // onSuccess is recorded as 0, so the same check as the other steps accepts it and reports
        // showError's code otherwise.
        new LoginPresenter(new LoginView() {
            @Override
            public void onSuccess() {
                caps[0] = 0;
            }

            @Override
            public void showError(int result) {
                caps[0] = result;
            }
        }, host).startSession();
        waitFor(() -> caps[0] != null);
        check("client settings", (Integer) caps[0]);

        // SetupActivity.onSaved: the own profile
        Object[] profile = run(new RetrieveSingleAccountProfileTask(host,
                AuthRegistry.getInstance().getSession()), "profile");
        // A missing or empty server map leaves the registry's servers as they were.
        if (profile[1] != null && !((Map<String, MessageInfo>) profile[1]).isEmpty()) {
            AuthRegistry.getInstance().setServers((Map<String, MessageInfo>) profile[1]);
        }
        return AuthRegistry.getInstance().getSession();
    }

    /**
     * The first steps alone: starts the server, drops earlier singletons, binds AccountService
     * (Messenger in {@link #service} and TaskManager); returns a host activity for the app's tasks.
     */
    public static Activity start() {
        LocalApiServer.start();
        reset();
        // A bare Activity taken through its full setup serves as the context and callback owner
        // for the app's tasks.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent(host.getApplication(), AccountService.class);
        // The service is created directly and its binder taken from onBind. The same binder backs
        // the Messenger and the bind registration below, so every client talks to one service
        // instance.
        IBinder binder = Robolectric.buildService(AccountService.class).create().get().onBind(intent);
        service = new Messenger(binder);
        TaskManager.getInstance().setMessenger(service);
        // the app's screens that bind AccountService get the same service, as on a device
        shadowOf(host.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(host.getApplication(), AccountService.class), binder);
        return host;
    }

    /**
     * Discover and login as the login screen runs them (LoginPresenter.showUsername, the password
     * step, showPaths); returns LoginUserAccountTask's {status, Pair(account, challenge)}.
     */
    public static Object[] login(Activity host, String email, String password) {
        // LoginPresenter.showUsername: the device id is the first password, the session current
        MailAccount session = new MailAccount(email);
        session.setPassword(DeviceInfo.getInstance().getDeviceId(host));
        AuthRegistry.getInstance().setAccount(session);
        Object[] types = run(new DiscoverServerGridTask(host, session), "discover");
        // The discover check in run guarantees status 0 here, but an empty type list would still
        // make get(0) below throw.
        AuthRegistry.getInstance().setAuthTypes((ArrayList<AuthType>) types[1]);

        // AuthenticationFragment's password step, then LoginPresenter.showPaths
        session.setType(((List<AuthType>) types[1]).get(0).ordinal());
        // The user's password goes into the client id field, while the device id set above stays
        // in the password field.
        session.setClientId(password);
        return run(new LoginUserAccountTask(host, service, session), null);
    }

    /** The "ALL" settings of the signed-in app (default_user, PIN...). */
    public static AccountSettings allSettings() {
        // Null until some step, such as LoginFlow's settings save, has stored an "ALL" entry.
        return AuthRegistry.getInstance().getAccountSettings().get("ALL");
    }

    /** Drops the app's singletons that an earlier test of this JVM left behind (tasks too). */
    private static void reset() {
        // Tasks are cancelled first, so none left from an earlier test can finish into the
        // registry or databases being reset.
        TaskManager.getInstance().cancelAll();
        AuthRegistry.getInstance().reset();
        try { // each test has a new Application: the managed-app settings read the current one
            // Reflection clears the private static appContext so the next read takes this test's
            // Application; if the field is renamed, the test fails with an AssertionError.
            java.lang.reflect.Field context = ManagedAppConfig.class.getDeclaredField("appContext");
            context.setAccessible(true);
            context.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Each database singleton is closed, so later getInstance calls in this test do not reuse
        // an instance that an earlier test opened.
        UserAccountDatabase.closeInstance();
        AccountSettingDatabase.closeInstance();
        PersonProfileDatabase.closeInstance();
        BodyCache.closeInstance(); // the mail screens' caches
        ImageDatabase.closeInstance();
        ExchangeFolderStore.closeInstance();
        ExchangeFolderCache.closeInstance();
        SmartTagDatabase.closeInstance();
    }

    /** Runs one of the app's tasks through TaskManager and waits for {status, result}. */
    public static Object[] run(AsyncTaskBase task, String step) {
        // A one-element holder lets the anonymous callback hand its pair back; it stays null until
        // onTaskFinished runs.
        Object[][] out = new Object[1][];
        TaskManager.getInstance().submitTask(task, new TaskCallback<Object, Object>() {
            @Override
            public void onTaskInProgress(Object progress) {
            }

            @Override
            public void onTaskFinished(int status, Object result) {
                out[0] = new Object[] {status, result};
            }
        });
        waitFor(() -> out[0] != null);
        // With a null step the caller checks the status itself, as as() does for login and the
        // challenge.
        if (step != null) {
            check(step, (Integer) out[0][0]);
        }
        return out[0];
    }

    /** The text view with this text in the view's tree, or null. */
    public static TextView find(View view, String text) {
        // contentEquals compares characters, so styled or builder text with the same characters
        // matches. The search is depth-first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // The instanceof test in the loop condition means a leaf view ends the search after
        // checking itself.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Taps the digits on the PIN keypad once it shows. On a machine that looks rooted, the keypad
     * first brings the app's rooted-device warning until it is accepted: OK is tapped on it.
     */
    public static void keys(String digits) {
        waitFor(() -> keypad() != null);
        RootDetector root = new RootDetector();
        // The warning dialog is expected only when the device looks rooted and the warning has not
        // been accepted before; otherwise the digits are tapped at once.
        if (root.isRooted() && !root.hasAcceptedRootWarning(keypad().getContext())) {
            String title = keypad().getContext().getString(R.string.rooted_device);
            waitFor(() -> showing(title) != null);
            ((AlertDialog) showing(title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        for (char digit : digits.toCharArray()) {
            // Each key is found by its label in the current keypad view; a digit with no matching
            // view makes find return null and the click throws NullPointerException.
            find(keypad(), String.valueOf(digit)).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the keypad takes the PIN
    }

    /** The PIN keypad dialog's view while it shows, else null. */
    public static View keypad() {
        // Any shown dialog that holds a view with the text "1" counts as the keypad.
        Dialog dialog = showing("1");
        return dialog == null ? null : dialog.getWindow().getDecorView();
    }

    /** The latest dialog that shows and holds the text, else null. */
    private static Dialog showing(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The search runs from the newest dialog back, so the topmost dialog that is still showing
        // and matches wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** Lets background tasks and main-thread messages run until done (at most 30 s). */
    public static void waitFor(BooleanSupplier done) {
        // The 30-second limit is wall-clock time, not the looper's clock, which idleFor moves
        // forward separately.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("sign-in step timed out");
            }
            // main-thread messages run, the clock moving on with real time (delayed ones too)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The sleep gives the tasks' background threads real time to run between looper
                // passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void check(String step, int status) {
        // Any non-zero status fails; for example, a status of 8 at the login step gives "sign-in
        // login failed with 8".
        if (status != 0) {
            throw new AssertionError("sign-in " + step + " failed with " + status);
        }
    }
}
