/*
 * Gives Robolectric tests a host to run in: services started by the tests or by other services are
 * built and run, local broadcasts are recorded, and files are served over HTTP on a free local
 * port. A test calls listen first, then starts work, then calls await. await idles the main
 * looper, starts the services the app has asked for and returns the first recorded broadcast with
 * the wanted action. Started services are kept so that tearDownHost destroys them after each test,
 * while the server and its pages are static and outlive single tests.
 */
package com.obvavik.peakyblinders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the host's part for the tests: runs each service that the code starts with the intent it
 * was started with, delivers local broadcasts, and serves files over HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	/** Where a gated answer stops: past the first progress report, at 2 MB. */
	protected static final int HELD_AT = 2621440;
	private static HttpServer server;
	/**
	 * Maps a path to {content type, body, gate or null}. The server's threads read it, so it is a
	 * concurrent map.
	 */
	private static final Map<String, Object[]> pages = new ConcurrentHashMap<>();
	protected Application app;
	/**
	 * Copy-on-write lets await remove an entry while it iterates over a snapshot of the list.
	 */
	protected final List<Intent> received = new CopyOnWriteArrayList<>();
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDownHost() {
		// Unregistering after each test keeps this receiver from recording broadcasts that belong
		// to the next test.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Destroys every service that was started, including those that await started.
		for (ServiceController<?> service : services) {
			service.destroy();
		}
	}

	/** Records the local broadcasts of these actions in {@link #received}. */
	protected final void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent filter matches only if it contains every category of the intent, so adding
		// DEFAULT also lets through broadcasts that carry that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	protected final <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
		// Every service gets start id 1 here, so later commands to the same instance use 2, 3 and
		// up.
		ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		services.add(service);
		return service;
	}

	/** Runs the services started so far, delivers broadcasts, until one with this action comes. */
	protected final Intent await(String action) throws Exception {
		// Polls every 5 ms for at most 10 s, then fails with a list of what was received.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			// Idling runs posted work and delivers pending local broadcasts, which may ask for
			// more services.
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
				// Each requested service is built from its component class name, run with its own
				// intent and kept for teardown.
				start(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started);
			}
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) {
					// The match is removed, so a second await for the same action waits for a new
					// broadcast.
					received.remove(intent);
					return intent;
				}
			}
		}
		throw new AssertionError("no broadcast " + action + " in " + received);
	}

	/**
	 * Unlike await, this neither waits, runs anything nor removes the match.
	 */
	protected final boolean wasReceived(String action) {
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** Serves the body at the path with the content type; returns its URL. Other paths give 404. */
	protected static String serve(String path, String type, byte[] body) throws Exception {
		return serve(path, type, body, null);
	}

	/**
	 * Serves the body; with a gate, the answer stops after {@link #HELD_AT} bytes until the gate
	 * opens.
	 */
	protected static String serve(String path, String type, byte[] body, CountDownLatch gate) throws Exception {
		if (server == null) {
			// Port 0 lets the system choose a free port, which url reads back.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// A cached pool gives each request its own thread, so a held answer does not block
			// other requests.
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/", exchange -> {
				Object[] page = pages.get(exchange.getRequestURI().getPath());
				if (page == null) {
					// A length of -1 sends the 404 with no body.
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] bytes = (byte[]) page[1];
					CountDownLatch held = (CountDownLatch) page[2];
					// An answer with no gate is written whole. A gated answer first sends HELD_AT
					// bytes.
					int first = held == null ? bytes.length : HELD_AT;
					exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
					// The full length goes in the headers even when the answer is gated, so the
					// client knows the true total while the rest is held back.
					exchange.sendResponseHeaders(200, bytes.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(bytes, 0, first);
						out.flush();
						if (held != null) {
							// Waits at most 10 s; if the gate has not opened by then, the rest is
							// sent anyway.
							held.await(10, TimeUnit.SECONDS);
						}
						out.write(bytes, first, bytes.length - first);
					} catch (InterruptedException e) {
						// An interrupt ends the exchange as an I/O error.
						throw new IOException(e);
					}
				}
				exchange.close();
			});
			server.start();
		}
		// Serving a path again replaces its earlier page and gate.
		pages.put(path, new Object[]{type, body, gate});
		return url(path);
	}

	protected static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
