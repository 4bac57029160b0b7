package valvolia.uwords.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(MainActivityTest.Runner.class)
public class MainActivityTest {
    /**
     * Process of the running server; it stays null in tests that start none, which stopServer
     * checks. It is reassigned when a test restarts the server, so only the latest process is
     * stopped after the test.
     */
    private Process server;

    /** Takes the Apache HTTP client from its own jar, not from the part of it that android-all holds. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // doNotAcquirePackage keeps classes whose names start with that prefix out of
            // Robolectric's sandbox class loader, so the parent loader supplies them from the jar
            // on the test classpath.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    /** On a phone the keyboard that serves the page field makes the input method active. */
    @Implements(InputMethodManager.class)
    public static class ActiveInputMethodManager extends ShadowInputMethodManager {
        @Implementation
        protected boolean isActive() {
            // Answering true on every call means any check of isActive made by the activity
            // passes, as it would with the keyboard open.
            return true;
        }
    }

    /** Starts stubs/VocabServer.java with 5 words a page from stubs/words.txt and the account anna:secret. */
    private void startServer(String callsPerMinute, String mode) throws Exception {
        // Runs the server source file directly with the same JVM that runs the tests; the
        // arguments are word file, words per page, call limit per minute, mode and one
        // user:password account.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/VocabServer.java",
                "stubs/words.txt", "5", callsPerMinute, mode, "anna:secret").start();
        // Polls every 200 ms until the port accepts a connection; the attempt with tries at 101
        // rethrows, so it gives up after 102 failed connects, about 20 seconds. try-with-resources
        // closes each probe socket at once.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                if (tries > 100) throw e;
                Thread.sleep(200);
            }
        }
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            // waitFor after destroy makes sure the port is released before the next test starts
            // its own server; serverRefusalsShowTheirToasts also calls this mid-test to switch
            // modes.
            server.destroy();
            server.waitFor();
        }
    }

    private static SharedPreferences settings() {
        // The same preferences file the activity uses: tests seed the account and page here, then
        // read back currentpage and the saved account to check what the activities stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("nytword.ini", Context.MODE_PRIVATE);
    }

    private static MainActivity launch(int page) {
        // commit writes synchronously, so the values are in place before setupActivity runs the
        // activity's create, start and resume.
        settings().edit().putString("username", "anna").putString("password", "secret").putInt("currentpage", page).commit();
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static List<String> words(Activity activity) {
        // Reads the adapter rather than the visible rows, so it works before the list is laid out
        // and returns every word of the page.
        ListView list = (ListView) activity.findViewById(R.id.lvWords);
        List<String> words = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            words.add((String) list.getAdapter().getItem(i));
        }
        return words;
    }

    private static String toast(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void typeAndClick(Activity activity, int field, String text, int button) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
    }

    @Test
    public void serverUnreachableShowsConnectionFailed() {
        // No server is started here, so the fetch made during setup is expected to fail; the
        // launch intent is resolved from the manifest to confirm MainActivity is the launcher
        // entry.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("valvolia.uwords.com");
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertTrue(main.findViewById(R.id.lvWords) instanceof ListView);
        assertEquals(toast(R.string.ConnectionFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = ActiveInputMethodManager.class)
    public void browseByPage() throws Exception {
        startServer("100", "open");
        MainActivity main = launch(1);
        assertEquals(Arrays.asList("flame", "grape", "house", "island", "jelly"), words(main));
        // Page 1 holds five words and page 2 only three, so the word file has 13 words and the
        // server computes (13 + 5 - 1) / 5 = 3 pages, numbered 0 to 2.
        assertEquals("/3", ((TextView) main.findViewById(R.id.tvTotalPage)).getText().toString());
        main.findViewById(R.id.btnNextPage).performClick();
        assertEquals(Arrays.asList("knight", "lemon", "maple"), words(main));
        // btnLastPage steps back one page per click: from page 2 two clicks reach page 0, and the
        // third is expected to leave it there, shown as 0 in the page field.
        main.findViewById(R.id.btnLastPage).performClick();
        main.findViewById(R.id.btnLastPage).performClick();
        main.findViewById(R.id.btnLastPage).performClick();
        assertEquals("apple", words(main).get(0));
        assertEquals("0", ((EditText) main.findViewById(R.id.edtPageNo)).getText().toString());

        typeAndClick(main, R.id.edtPageNo, "2", R.id.btnGo);
        // Text that is not a number is expected to be ignored, so page 2 from the previous Go
        // stays on screen and in the preferences.
        typeAndClick(main, R.id.edtPageNo, "two", R.id.btnGo);
        assertEquals("knight", words(main).get(0));
        assertEquals(2, settings().getInt("currentpage", -1));

        EditText pageNo = (EditText) main.findViewById(R.id.edtPageNo);
        pageNo.setText("1");
        // Enter on the page field is expected to act like Go; this test runs with
        // ActiveInputMethodManager.
        pageNo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("flame", words(main).get(0));
        assertEquals(1, settings().getInt("currentpage", -1));
    }

    @Test
    public void tapOrLongPressLooksUpWord() throws Exception {
        startServer("100", "open");
        MainActivity main = launch(0);
        ListView list = (ListView) main.findViewById(R.id.lvWords);
        // getView builds the first row directly from the adapter, so the item click can fire
        // before any layout pass.
        View apple = list.getAdapter().getView(0, null, list);
        list.performItemClick(apple, 0, 0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.iciba.com/apple", view.getDataString());

        // Idling the main looper lays the list out, so getChildAt(0) returns a row with a real
        // size to aim the touch at.
        shadowOf(Looper.getMainLooper()).idle();
        View shown = list.getChildAt(0);
        float x = shown.getWidth() / 2f, y = shown.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the clock two seconds, past the long-press timeout, before the up event makes
        // the gesture a long press rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://www.vocabserver.example/p?w=apple", shadowOf(main).getNextStartedActivity().getDataString());
        // Only one start is expected: the up event that ends the long press must not also count as
        // a tap.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void signInAsksForAccountThenShowsWords() throws Exception {
        startServer("100", "open");
        // No account is stored, so the activity is expected to request one from AuthActivity with
        // startActivityForResult.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), asked.intent.getComponent().getClassName());

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, asked.intent).setup().get();
        // The expected text is the reason the server sends for an empty user name.
        assertEquals("Please give your user name.",
                ((TextView) auth.findViewById(R.id.tvAuthDescription)).getText().toString());
        // Each row pairs with the toast at the same index: an empty name, a 10-letter name, a
        // password of one space (so blank counts as empty) and a 13-character password. The
        // 4-letter name and 6-character password accepted afterwards put the length limits between
        // these sizes.
        String[][] refused = {{"", "secret"}, {"annabellee", "secret"}, {"anna", " "}, {"anna", "secretsecret1"}};
        int[] toasts = {R.string.EmptyUserName, R.string.UserNameTooLong, R.string.EmptyPassword, R.string.PasswordTooLong};
        for (int i = 0; i < refused.length; i++) {
            ((EditText) auth.findViewById(R.id.edtUserName)).setText(refused[i][0]);
            typeAndClick(auth, R.id.edtPassword, refused[i][1], R.id.btnSave);
            assertEquals(toast(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertFalse(auth.isFinishing());
        }
        ((EditText) auth.findViewById(R.id.edtUserName)).setText("anna");
        typeAndClick(auth, R.id.edtPassword, "secret", R.id.btnSave);
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals("anna", settings().getString("username", null));
        assertEquals("secret", settings().getString("password", null));

        // Robolectric does not route AuthActivity's result to the activity that asked for it, so
        // the OK result is delivered by hand; page 0 is then expected to load.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("apple", words(main).get(0));
    }

    @Test
    public void serverRefusalsShowTheirToasts() throws Exception {
        // With a limit of one call per minute, the fetch made during launch uses it up; the Next
        // click is the second call within the minute, 2 > 1, so the server refuses it.
        startServer("1", "open");
        MainActivity main = launch(0);
        main.findViewById(R.id.btnNextPage).performClick();
        assertEquals(toast(R.string.TooManyCall), ShadowToast.getTextOfLatestToast());

        // Restarting in maintenance mode makes the server refuse every call whatever the account,
        // which the activity is expected to report with its own toast.
        stopServer();
        startServer("100", "maintenance");
        main.findViewById(R.id.btnNextPage).performClick();
        assertEquals(toast(R.string.MaintainingServer), ShadowToast.getTextOfLatestToast());
    }
}
