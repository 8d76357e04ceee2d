package com.ixreto.msa.v3.application.presentation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Challenge;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.api.request.BaseRequest;
import com.ixreto.api.service.LoginClient;
import com.ixreto.api.service.RemoteApi;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.msa.v3.service.AccountService;
import com.ixreto.stub.LocalApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Signs a stub user in through the app's login client and client-settings call, as the sign-in does. */
final class MailSession {
    private MailSession() {
    }

    static MailAccount signIn(String email, String password) {
        LocalApiServer.start();
        Application app = RuntimeEnvironment.getApplication();
        BaseRequest.initAppVersion(app);
        MailAccount account = new MailAccount(email);
        account.setPassword("device-1");
        account.setType(AuthType.ELOCAL_PASSWORD.ordinal());
        account.setClientId(password);
        assertEquals(0, new LoginClient(app).loginV2(account, new Challenge[1], null));
        account.setLastSync(System.currentTimeMillis()); // as the login handler stamps it
        AuthRegistry.getInstance().setSession(account);
        AuthRegistry.getInstance().updateSessions(java.util.List.of(account));
        AccountSettings all = new AccountSettings(null);
        all.putString("default_user", email);
        all.putString("wasTourShown", "wasTourShown");
        AuthRegistry.getInstance().getAccountSettings().put("ALL", all);
        AccountSettings settings = new AccountSettings(null);
        assertEquals(0, new RemoteApi().fetchClientSettings(app, account, settings, null, ManagedAppConfig.getInstance(app)));
        AuthRegistry.getInstance().putAccountSettings(email, settings);
        Intent service = new Intent(app, AccountService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, new ComponentName(app, AccountService.class),
                Robolectric.buildService(AccountService.class).create().get().onBind(service));
        return account;
    }

    /** Taps a list row as a finger does: the list's swipe listener reads touches, not clicks. */
    static void tapRow(androidx.recyclerview.widget.RecyclerView list, int position) {
        android.view.View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the main looper until the condition holds (tasks run on the app's executor). */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
