/*
 * Plays the host's part for the app under Robolectric. run keeps a stack of Entry records that
 * mirrors the activity back stack. Each pass settles the looper and then does the first thing that
 * applies: grant a pending permission request, send an outside address to browse, launch the next
 * started activity, pop finished activities and deliver the result, or play the next user step
 * from -Dstart.user. The run ends after MAX_SCREENS calls to show, when the app finishes its last
 * activity, or when nothing happens and no steps remain. settle decides when the app has gone
 * quiet, and show prints and saves each screen.
 */
package com.ixreto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixreto.stub.LocalApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Runs the program in its host, Robolectric (not part of the normal test run; see README):
 * starts the launcher activity named in the manifest and, doing the host's part only, binds the
 * manifest's services when asked, launches each activity the app starts and hands results back.
 * Prints each screen's visible texts and saves it as target/start-N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {
    /**
     * Real milliseconds the main looper must stay without work before settle returns; it can be
     * changed with -Dstart.quietMs.
     */
    private static final long QUIET_MS = Long.getLong("start.quietMs", 4000);
    /**
     * Limit on calls to show, which every launch, result, new intent and user step makes, so an
     * app that keeps starting screens still ends the run.
     */
    private static final int MAX_SCREENS = Integer.getInteger("start.maxScreens", 12);

    private final Application app = RuntimeEnvironment.getApplication();
    private int screens;
    /**
     * Holds requests already granted, because the shadow keeps returning the last request and it
     * would otherwise be answered again on every pass.
     */
    private final java.util.Set<Object> answered = new java.util.HashSet<>();

    /** An activity on the host's stack, with the intent and request code it was started with. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        /**
         * A request code of -1 means the activity was started without asking for a result, so
         * deliverResult skips receiveResult for it.
         */
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    @Test
    public void run() throws Exception {
        LocalApiServer.start();
        // Providers are created before any activity, so code in the launcher's onCreate can reach
        // them.
        createManifestProviders();
        // A device answers an app without managed settings with an empty bundle.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(new Bundle());
        // Services are registered before launch, so a bindService call in the first screen already
        // finds its binder.
        bindManifestServices();
        installBrowser();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Deque<Entry> stack = new ArrayDeque<>();
        stack.push(start(launch, -1));
        Deque<String> steps = new ArrayDeque<>();
        // Steps are separated by ';' and blank ones are dropped; for example,
        // "tap:Next;;type:hello" gives two steps.
        for (String step : System.getProperty("start.user", "").split(";")) {
            if (!step.trim().isEmpty()) {
                steps.add(step.trim());
            }
        }
        while (screens < MAX_SCREENS) {
            settle();
            Entry top = stack.peek();
            // continue starts a fresh pass with a settle, because the permission result may itself
            // start an activity.
            if (answerPermissionRequest(top.controller.get())) {
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // Resolution runs only for implicit intents; an intent with a component set is taken
            // to be one of the app's activities.
            android.content.pm.ResolveInfo handler = next == null || next.getComponent() != null
                    ? null : app.getPackageManager().resolveActivity(next, 0);
            // An implicit intent that nothing resolves, or that another package handles, goes to
            // browse. A redirect back into the app is then delivered like a link.
            if (next != null && next.getComponent() == null
                    && (handler == null || !app.getPackageName().equals(handler.activityInfo.packageName))) {
                Intent back = browse(next);
                if (back != null) {
                    deliverNewIntent(stack, back);
                }
            } else if (next != null) {
                // An implicit intent that resolved to an activity of this app gets its component
                // filled in, so start can load the class.
                if (next.getComponent() == null) {
                    next.setComponent(new ComponentName(app,
                            app.getPackageManager().resolveActivity(next, 0).activityInfo.name));
                }
                int requestCode = -1;
                // The request code is used only if the top's last startActivityForResult intent
                // equals this intent by filterEquals; otherwise the child counts as started
                // without a result.
                org.robolectric.shadows.ShadowActivity.IntentForResult forResult =
                        shadowOf(top.controller.get()).getNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    requestCode = forResult.requestCode;
                }
                // A top that is already finishing is not paused again; it stays on the stack until
                // the pop loop removes it.
                if (!top.controller.get().isFinishing()) {
                    top.controller.pause().stop(); // the new screen covers it
                }
                stack.push(start(next, requestCode));
            } else if (top.controller.get().isFinishing()) {
                // The finished top and any finishing activities beneath it leave the stack. The
                // first running activity below receives the result of the top that finished.
                stack.pop();
                while (!stack.isEmpty() && stack.peek().controller.get().isFinishing()) {
                    stack.pop();
                }
                if (stack.isEmpty()) {
                    System.out.println("[start] the app closed its last screen");
                    return;
                }
                deliverResult(top, stack.peek());
            } else if (!steps.isEmpty()) {
                act(top.controller.get(), steps.poll());
                settle();
                show(top.controller.get());
            } else {
                // No new activity, no finish and no steps left means the app waits for input, so
                // the loop stops.
                break;
            }
        }
        System.out.println("[start] stopped on " + stack.peek().controller.get().getClass().getSimpleName());
    }

    /**
     * Plays one step of the user given in -Dstart.user: "tap:TEXT" taps the shown view with that
     * text (also in a dialog), "type:TEXT" types into the first shown empty text field, "keys:DIGITS"
     * taps one key per digit (the PIN keypad).
     */
    private void act(Activity activity, String step) {
        System.out.println("[user] " + step);
        // The argument is everything after the first colon, so tap text may contain colons.
        // Without a colon, indexOf gives -1 and the whole step becomes the argument.
        String arg = step.substring(step.indexOf(':') + 1);
        // the user waits (up to 30 s) until what the step needs is shown
        String wanted = step.startsWith("keys:") ? arg.substring(0, 1) : step.startsWith("tap:") ? arg : null;
        // Up to 30 rounds of settle(1000), each needing at least a second of quiet, checking the
        // dialog window and then the activity window.
        for (int i = 0; wanted != null && i < 30 && find(shownRoot(activity), TextView.class, wanted) == null
                && find(activity.getWindow().getDecorView(), TextView.class, wanted) == null; i++) {
            settle(1000);
        }
        View root = shownRoot(activity);
        if (step.startsWith("type:")) {
            // The dialog's first empty, enabled, shown EditText is preferred, then the activity's.
            // With no such field the step does nothing.
            EditText field = find(root, EditText.class, null);
            if (field == null) {
                field = find(activity.getWindow().getDecorView(), EditText.class, null);
            }
            if (field != null) {
                field.requestFocus();
                field.setText(arg);
            }
        } else if (step.startsWith("keys:")) {
            for (char digit : arg.toCharArray()) {
                click(find(root, TextView.class, String.valueOf(digit)), step);
                // Settling after each tap lets the keypad react before the next digit is looked
                // up.
                settle();
            }
        } else {
            TextView target = find(root, TextView.class, arg);
            click(target != null ? target : find(activity.getWindow().getDecorView(), TextView.class, arg), step);
        }
    }

    /** The shown dialog's window, else the activity's. */
    private static View shownRoot(Activity activity) {
        // Only the latest dialog is considered, so an older dialog still showing beneath it is
        // never chosen as the root.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    private static void click(View view, String step) {
        if (view == null) {
            System.out.println("[user] nothing to do for " + step);
        } else {
            view.performClick();
        }
    }

    /** The first shown view of that type whose text equals text (empty when text is null). */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        // Hidden subtrees are skipped whole. A disabled view is never returned, but its children
        // are still searched.
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view) && view.isEnabled()) {
            String shown = ((TextView) view).getText().toString();
            // Case is ignored, so tap:next matches a button shown as NEXT; with a null text only
            // empty fields match.
            if (text == null ? shown.isEmpty() : shown.equalsIgnoreCase(text)) {
                return type.cast(view);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The browser the app hands a web address to: it loads the page and follows the redirects;
     * a redirect to an address of the app itself comes back to the app as a VIEW intent.
     */
    private Intent browse(Intent intent) throws Exception {
        String address = intent.getDataString();
        System.out.println("[browser] " + address);
        // At most five requests are made. The loop also stops when a response is not a redirect,
        // or when the Location no longer starts with "http", such as an address in the app's own
        // scheme.
        for (int hop = 0; hop < 5 && address != null && address.startsWith("http"); hop++) {
            java.net.HttpURLConnection connection =
                    (java.net.HttpURLConnection) new java.net.URL(address).openConnection();
            // Redirects are followed by hand so that every Location, including a non-web one, is
            // seen here.
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            // Any 3xx code gives 3 after integer division, for example 302/100, and its Location
            // is taken; a 200 sets address to null and the page stays in the browser.
            address = code / 100 == 3 ? connection.getHeaderField("Location") : null;
            connection.disconnect();
        }
        if (address == null) {
            System.out.println("[browser] the page stays in the browser");
            return null;
        }
        System.out.println("[browser] back to the app: " + address);
        // deliverNewIntent resolves this VIEW intent against the app's own filters; if none
        // matches, it only prints a note.
        return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(address))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** A singleTop activity on top of the task gets the intent through onNewIntent; otherwise it starts anew. */
    private void deliverNewIntent(Deque<Entry> stack, Intent intent) throws Exception {
        android.content.pm.ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        if (target == null) {
            System.out.println("[start] no activity of the app takes " + intent.getData());
            return;
        }
        Entry top = stack.peek();
        // Only the class name is compared; launch modes in the manifest are not read, so any top
        // activity of the same class receives onNewIntent.
        if (top.controller.get().getClass().getName().equals(target.activityInfo.name)) {
            top.controller.newIntent(intent);
            settle();
            show(top.controller.get());
        } else {
            intent.setComponent(new ComponentName(app, target.activityInfo.name));
            stack.push(start(intent, -1));
        }
    }

    /** The host creates the manifest's content providers when the app's process starts. */
    private void createManifestProviders() throws Exception {
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // A null providers array, meaning the manifest declares none, is treated as empty.
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            Class<? extends ContentProvider> type = appClass(info.name);
            if (type != null) {
                Robolectric.buildContentProvider(type).create(info);
            }
        }
    }

    /** The host binds a service on request: register each manifest service's binder with Robolectric. */
    private void bindManifestServices() throws Exception {
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        if (services == null) {
            return;
        }
        for (ServiceInfo info : services) {
            Class<? extends Service> type = appClass(info.name);
            if (type == null) {
                continue;
            }
            // Each service is created once, up front; every bind for its intent gets the binder
            // from this single onBind call.
            Service service = Robolectric.buildService(type).create().get();
            ComponentName name = new ComponentName(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app, type), name, service.onBind(new Intent(app, type)));
        }
    }

    /** The device's web browser, which takes the web addresses the app opens (see browse). */
    private void installBrowser() {
        // The browser only needs to exist so that resolveActivity finds a handler outside the app;
        // run sends such intents to browse and never launches this activity.
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        for (String scheme : new String[] {"http", "https"}) {
            android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        }
    }

    /** The host asks the user for the permissions the app requests; the user allows them. */
    private boolean answerPermissionRequest(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        // A request already in answered is skipped, so each request is granted once.
        if (request == null || answered.contains(request)) {
            return false;
        }
        answered.add(request);
        System.out.println("[start] allowing " + String.join(", ", request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        shadowOf(app).getNextStartedActivity(); // the host's own permission screen
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported as allowed.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** A class of the app, or null (with a note) while it is still on the pom's left-out list. */
    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> appClass(String name) {
        try {
            // The cast is unchecked; the name comes from a manifest entry of the expected kind.
            return (Class<? extends T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("[start] " + name + " is not in the build yet (pom.xml, left-out)");
            return null;
        }
    }

    private Entry start(Intent intent, int requestCode) throws Exception {
        // start needs an explicit component; every caller sets one before calling it.
        Class<? extends Activity> type = appClass(intent.getComponent().getClassName());
        if (type == null) {
            throw new IllegalStateException("the next screen is not in the build yet");
        }
        System.out.println("[start] launching " + type.getSimpleName());
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // first screen can be printed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        show(controller.get());
        return new Entry(controller, intent, requestCode);
    }

    private void deliverResult(Entry child, Entry parent) {
        Activity finished = child.controller.get();
        if (!parent.controller.get().isFinishing()) {
            parent.controller.restart(); // it comes back to the front: result first, then resumed
        }
        // Only a child started for a result, with a request code of 0 or more, hands its result
        // code and data to the parent.
        if (child.requestCode >= 0) {
            shadowOf(parent.controller.get()).receiveResult(child.intent,
                    shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        if (!parent.controller.get().isFinishing()) {
            parent.controller.resume();
        }
        try {
            // The child may already be destroyed, so the RuntimeException from driving its
            // lifecycle again is ignored.
            child.controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // already closed by the app
        }
        settle();
        show(parent.controller.get());
    }

    /** Lets the app's background work and main-thread messages run until nothing moves for a while. */
    private void settle() {
        settle(QUIET_MS);
    }

    private void settle(long quietMs) {
        long quietSince = System.currentTimeMillis();
        // The wait ends only after quietMs of real time with no work found; any work resets
        // quietSince. With the default 4000, each settle lasts at least four seconds.
        while (System.currentTimeMillis() - quietSince < quietMs) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            // the device's clock moves on with real time: delayed messages fall due
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            // A message due within 50 ms also counts as work. The one exception is a lone cursor
            // blink, which reschedules itself while a field has focus and would otherwise keep
            // settle from ever returning.
            if (next > 0 && next <= android.os.SystemClock.uptimeMillis() + 50 && !onlyCursorBlinks()) {
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // A newly started activity ends the wait at once so run can launch it.
            if (shadowOf(app).peekNextStartedActivity() != null) {
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the caller see the interruption after this
                // early return.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** True when the one message waiting is a text cursor's blink, which repeats while a field has focus. */
    private static boolean onlyCursorBlinks() {
        StringBuilder queue = new StringBuilder();
        // The looper dump numbers its queued messages as "Message 0:", "Message 1:" and so on.
        // Exactly one message, with text naming Editor$Blink, counts as only a blink.
        Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
        return queue.indexOf("Message 0: ") >= 0 && queue.indexOf("Message 1: ") < 0
                && queue.indexOf("Editor$Blink") >= 0;
    }

    private void show(Activity activity) {
        // The counter names the PNG files and is the number that run compares with MAX_SCREENS.
        screens++;
        String name = activity.getClass().getSimpleName();
        System.out.println("[screen " + screens + "] " + name);
        View decor = activity.getWindow().getDecorView();
        printTexts(decor, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
        save(decor, new File("target/start-" + screens + "-" + name + ".png"));
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText();
            // An empty EditText prints its hint in parentheses, so empty input fields still show
            // on the screen listing.
            if ((shown == null || shown.length() == 0) && view instanceof EditText) {
                shown = text.getHint() == null ? null : "(" + text.getHint() + ")";
            }
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(View decor, File file) {
        // A view that has not been laid out has zero size, which createBitmap rejects, so nothing
        // is saved for it.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not affect the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("  saved " + file);
        } catch (java.io.IOException e) {
            System.out.println("  could not save " + file + ": " + e);
        }
    }
}
