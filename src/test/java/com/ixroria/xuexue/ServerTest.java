package com.ixroria.xuexue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stub.StubServer;

/** Tests that run the app against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	/**
	 * Keeps emails unique even if nanoTime repeats.
	 */
	private static final AtomicInteger count = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start(Integer.getInteger("stub.port"));
	}

	private Set<Thread> running;

	@Before
	public void touch() {
		// a phone used by touch: no view keeps the focus, so no list scrolls to it
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// Threads already alive are remembered, so settle() waits only for those this test
		// started.
		running = Thread.getAllStackTraces().keySet();
	}

	/** The app's workers end, and what they post runs, within the test that started them. */
	@After
	public void settle() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only unnamed threads, whose default name is "Thread-N", are waited for, up to 10 s
			// each.
			if (!running.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(10000);
			}
		}
		// Results the workers posted run before the next test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An email no test has used yet. */
	protected static String newEmail() {
		// Gives e.g. "u" + nanos + "7" + "@example.com".
		return "u" + System.nanoTime() + count.incrementAndGet() + "@example.com";
	}

	/** Form POST to the server, as another client would send it. */
	protected static JSONObject post(String path, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			// Only values are URL-encoded; pairs must hold an even number of strings.
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL("http://203.0.113.10" + path).openConnection();
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// An HTTP error status makes this throw, so a failing call fails the test.
		InputStream in = con.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			bytes.write(b);
		}
		return new JSONObject(bytes.toString("UTF-8"));
	}

	/** Registers a user on the server and gives its user object. */
	protected static JSONObject newUser(String email, String password, String nickname) throws Exception {
		// Tests check these values as they are: description "hello", birthday "1990/01/02",
		// address "44" and interests {1, 20}.
		return post("/SE/user/create", "email", email, "password", password, "nickname", nickname,
				"target_language", "2", "level_language", "2", "gender", "female", "birthday", "1990/01/02",
				"address", "44", "interest", "{1, 20}", "description", "hello").getJSONObject("user");
	}

	/** Logs in through the login screen and opens the main screen it starts. */
	protected static ActivityController<MainActivity> login(String email, String password) throws Exception {
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.user_name)).setText(email);
		((EditText) activity.findViewById(R.id.pwd)).setText(password);
		activity.findViewById(R.id.login).performClick();
		// Login runs on a worker, so the main screen starts only after the reply.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		// One step so the main screen's first posted work runs.
		waitFor(() -> true);
		return main;
	}

	/**
	 * Runs the main looper until the condition holds; the app's work runs on other threads. Its clock
	 * moves on with the wait, so delayed messages come too.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of 50 ms looper time plus 50 ms sleep, about 10 s in all, before
		// failing.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
