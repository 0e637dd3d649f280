package com.fenrira.wifidirect;

import static com.fenrira.wifidirect.Broadcasts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;

import com.fenrira.wifidirect.services.FileTransferService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Sending a shared file to the other phone, a socket listening on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	
	private ServerSocket mPeer;
	/**
	 * One thread is enough: it lets the peer's accept and read run beside the service, which
	 * handleIntent runs on the test thread.
	 */
	private final ExecutorService mPeerThread = Executors.newSingleThreadExecutor();
	private ActivityController<MainActivity> mMainController;
	private MainActivity mMain;
	
	@Before
	public void connect() throws Exception {
		MainActivity.resetValue();
		mPeer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// Set before any activity is built, so the EXTRAS_PORT the app puts in transfer intents is
		// this port.
		MainActivity.PORT = mPeer.getLocalPort();
		mMainController = Robolectric.buildActivity(MainActivity.class).setup();
		mMain = mMainController.get();
		thisDevice(WifiP2pDevice.CONNECTED);
	}
	
	@After
	public void close() throws Exception {
		// The socket is closed first because closing it releases a thread blocked in accept, which
		// the interrupt sent by shutdownNow does not.
		mPeer.close();
		mPeerThread.shutdownNow();
	}
	
	private File file(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeded with the size, so the content is the same on every run; for example, one.bin gets
		// 3000 bytes from new Random(3000).
		new Random(size).nextBytes(bytes);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}
	
	private static byte[] read(File file) throws Exception {
		return java.nio.file.Files.readAllBytes(file.toPath());
	}
	
	private Activity share(String action, Intent extras) {
		// Only create runs, not start or resume, so a share the app handles at once shows up as
		// isFinishing on the returned activity; setAction changes the passed intent itself.
		return Robolectric.buildActivity(MainActivity.class, extras.setAction(action)).create().get();
	}
	
	/** The peer takes one connection and reads it to the end, while the service runs as Android runs it. */
	private byte[] runTransfer(Intent intent) throws Exception {
		// handleIntent below blocks this thread until the service is done, so the peer has to read
		// on mPeerThread; otherwise a file larger than the socket buffers would leave the service
		// stuck writing. The loop ends only when the service closes its side.
		Future<byte[]> received = mPeerThread.submit(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				Socket socket = mPeer.accept();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = socket.getInputStream();
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					bytes.write(buf, 0, len);
				}
				socket.close();
				return bytes.toByteArray();
			}
		});
		Robolectric.buildIntentService(FileTransferService.class, intent).create().handleIntent();
		// The 10 second limit fails the test instead of hanging when the service never connects or
		// never closes.
		byte[] bytes = received.get(10, TimeUnit.SECONDS);
		// idle runs before any caller looks at the toast and notification the service left.
		idle();
		return bytes;
	}
	
	private static byte[] wire(File file) throws Exception {
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The expected bytes are the file name, a newline, then the raw content, so one.bin of
		// 3000 bytes gives 8 + 3000 = 3008 bytes.
		expected.write((file.getName() + "\n").getBytes());
		expected.write(read(file));
		return expected.toByteArray();
	}
	
	@Test
	public void sharedFileGoesToThePeerAtOnceWhenConnected() throws Exception {
		// startValue is set before sharing; with it, the share finishes at once and toasts
		// try_send_file.
		MainActivity.startValue();
		File file = file("report.bin", 100 * 1024);
		Activity share = share(Intent.ACTION_SEND, new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
		assertTrue(share.isFinishing());
		assertEquals(share.getString(R.string.try_send_file), ShadowToast.getTextOfLatestToast());
		
		// The intent carries the file Uri as a string, its name, its byte size (100 * 1024 =
		// 102400), and the peer's address and port.
		Intent intent = transferIntent();
		assertEquals(Uri.fromFile(file).toString(), intent.getStringExtra(FileTransferService.EXTRAS_FILE_PATH));
		assertEquals("report.bin", intent.getStringExtra(FileTransferService.EXTRAS_FILE_NAME));
		assertEquals(100 * 1024, intent.getIntExtra(FileTransferService.EXTRAS_FILE_SIZE, 0));
		assertEquals("127.0.0.1", intent.getStringExtra(FileTransferService.EXTRAS_ADDRESS));
		assertEquals(MainActivity.PORT, intent.getIntExtra(FileTransferService.EXTRAS_PORT, 0));
		
		assertArrayEquals(wire(file), runTransfer(intent));
		// Notification 1337 and the toast are checked only after runTransfer, once the service has
		// finished.
		Notification sent = shadowOf((NotificationManager) share.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
		assertEquals("Completely sent", sent.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("report.bin has been sent.", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void fileSharedBeforeConnectingIsSentOnConnection() throws Exception {
		File file = file("early.bin", 2048);
		// The main screen is paused and startValue is not called, so the share opened here through
		// setup stays open and no transfer starts.
		mMainController.pause();
		Activity share = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))).setup().get();
		assertFalse(share.isFinishing());
		assertNull(transferIntent());
		
		// the app's own listener takes the port on connection: end it before the peer listens there
		int port = MainActivity.PORT;
		mPeer.close();
		send(connection(true));
		endListener(port);
		mPeer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		// Half a second of main-looper time lets the send that follows the connection start, and
		// the share activity then finishes.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(share.isFinishing());
		assertArrayEquals(wire(file), runTransfer(transferIntent()));
	}
	
	@Test
	public void failedSendsResetTheState() throws Exception {
		MainActivity.startValue();
		// gone.bin is never written, so the service has nothing to read.
		share(Intent.ACTION_SEND, new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mMain.getCacheDir(), "gone.bin"))));
		Robolectric.buildIntentService(FileTransferService.class, transferIntent()).create().handleIntent();
		// A fresh MainActivity that does not finish shows the waiting state was cleared; compare
		// the last test, where a pending send makes it finish.
		assertFalse(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
		
		MainActivity.startValue();
		share(Intent.ACTION_SEND, new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("lost.bin", 10))));
		// With the peer closed, the service's connection to the port fails.
		mPeer.close();
		Robolectric.buildIntentService(FileTransferService.class, transferIntent()).create().handleIntent();
		// nothing waits any more: the app opens normally
		assertFalse(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
	}
	
	@Test
	public void severalFilesGoOneAfterTheOther() throws Exception {
		MainActivity.startValue();
		File first = file("one.bin", 3000);
		File second = file("two.bin", 4000);
		share(Intent.ACTION_SEND_MULTIPLE, new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM,
				new ArrayList<Uri>(Arrays.asList(Uri.fromFile(first), Uri.fromFile(second)))));
		assertArrayEquals(wire(first), runTransfer(transferIntent()));
		
		// Idle time adds up: there is no second transfer after 900 ms, but there is one after 900
		// + 100 = 1000 ms, so the next file starts between those points after the first one ends.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull(transferIntent());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertArrayEquals(wire(second), runTransfer(transferIntent()));
	}
	
	@Test
	public void pickedImageIsSentAndACancelledPickerSendsNothing() throws Exception {
		MainActivity.startValue();
		File image = file("cat.png", 500);
		mMain.loadFile();
		Intent picker = shadowOf(mMain).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		
		// A cancelled result with null data must start nothing; the same picker intent is then
		// answered with OK and the image's Uri.
		shadowOf(mMain).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertNull(transferIntent());
		shadowOf(mMain).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertArrayEquals(wire(image), runTransfer(transferIntent()));
	}
	
	@Test
	public void waitingFileAndNotificationGuards() throws Exception {
		MainActivity.startValue();
		File file = file("again.bin", 10);
		// The fromNotif extra makes the share send nothing, even after startValue.
		share(Intent.ACTION_SEND, new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).putExtra("fromNotif", "yes"));
		assertNull(transferIntent());
		
		MainActivity.resetValue();
		share(Intent.ACTION_SEND, new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
		// Takes the transfer but never runs its service, so the send stays pending for the next
		// open.
		transferIntent();
		Activity opened = Robolectric.buildActivity(MainActivity.class).create().get();
		// With a send pending, opening the app finishes it with the already_send_file toast.
		assertTrue(opened.isFinishing());
		assertEquals(opened.getString(R.string.already_send_file), ShadowToast.getTextOfLatestToast());
	}
}
