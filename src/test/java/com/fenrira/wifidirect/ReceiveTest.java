package com.fenrira.wifidirect;

import static com.fenrira.wifidirect.Broadcasts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;

import com.fenrira.wifidirect.services.FileReceiveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Receiving files from the other phone, a sender on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
	
	/** Holds MainActivity.PORT once the service's last listener is done, so that it starts no other. */
	private static ServerSocket sBlocker;
	
	/**
	 * Set by viewerType, so that the caller can then check the viewer's data URI.
	 */
	private Intent mViewer;
	
	/** The media provider's side of the media scanner: it keeps the paths it is asked to scan. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * A copy-on-write list, so adds from another thread and reads by the test need no locking.
		 */
		static final List<String> sScanned = new CopyOnWriteArrayList<String>();
		
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The scanned path arrives as the call's argument, and the test later looks it up as a
			// canonical path.
			sScanned.add(arg);
			return new Bundle();
		}
		
		@Override
		public boolean onCreate() {
			return true;
		}
		
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}
		
		@Override
		public String getType(Uri uri) {
			return null;
		}
		
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}
		
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}
		
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
	
	/**
	 * Writes the name, a newline, then the content with no length prefix.
	 */
	private static byte[] named(String name, byte[] content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write((name + "\n").getBytes());
		bytes.write(content);
		return bytes.toByteArray();
	}
	
	private String viewerType() throws Exception {
		// Reset first, so that a viewer from an earlier delivery is not taken again.
		mViewer = null;
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent next;
				// Started activities are consumed while searching, and anything other than
				// ACTION_VIEW is dropped.
				while (mViewer == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
					if (Intent.ACTION_VIEW.equals(next.getAction())) {
						mViewer = next;
					}
				}
				return mViewer != null;
			}
		});
		return mViewer.getType();
	}
	
	private static Notification notification() {
		// The receive notification is read by its id, 1337, on each check, so each read gets the
		// latest state posted.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1337);
	}
	
	private static void idleUntilToast(final String part) throws Exception {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the latest toast is matched, and by substring; earlier toasts are ignored.
				return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(part);
			}
		});
	}
	
	@Test
	public void serviceSavesEachFileOpensItsViewerAndRefusesBadNames() throws Exception {
		// Only create is run, and that is enough for the service to be listening on
		// MainActivity.PORT.
		Robolectric.buildService(FileReceiveService.class).create();
		byte[] content = new byte[5000];
		// A fixed seed gives the same 5000 bytes on every run.
		new java.util.Random(1).nextBytes(content);
		
		deliver(MainActivity.PORT, named("photo.png", content));
		assertEquals("image/*", viewerType());
		File saved = new File(FileReceiveService.mainDirectory, "photo.png");
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
		assertEquals("file://" + saved.getPath(), mViewer.getData().toString());
		assertEquals("Download complete", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's sound is the raw finish_sent resource of this package.
		assertEquals("android.resource://com.fenrira.wifidirect/" + R.raw.finish_sent, notification().sound.toString());
		
		// it listens again, and picks the viewer by the extension
		String[][] types = { { "song.mp3", "audio/mp3" }, { "clip.mp4", "video/mp4" }, { "notes", "*/*" } };
		// The file name is the assertion message, so a failure shows which extension picked the
		// wrong type.
		for (String[] type : types) {
			deliver(MainActivity.PORT, named(type[0], content));
			assertEquals(type[0], type[1], viewerType());
		}
		
		// A name with ../ is refused: nothing is written outside the folder, and the notification
		// reports failure.
		deliver(MainActivity.PORT, named("../x.txt", content));
		idleUntilToast("invalid file name");
		assertFalse(new File(FileReceiveService.mainDirectory, "../x.txt").exists());
		assertEquals("Download failed", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		
		// a temp file that can't be made: the listener closes and listens again
		File temp = new File(FileReceiveService.mainDirectory, ".temp");
		// A directory placed where the temp file goes makes creating that file fail.
		temp.delete();
		temp.mkdir();
		// This delivery is lost, but the listener must still come back for the next one.
		deliver(MainActivity.PORT, named("lost.png", content));
		// Removing the directory lets kept.png save normally.
		temp.delete();
		deliver(MainActivity.PORT, named("kept.png", content));
		assertEquals("image/*", viewerType());
		
		// Bytes with no newline never complete a name line. Once the port is held right after this
		// delivery, the service has no port for another listener while the toast is awaited.
		deliver(MainActivity.PORT, "no-newline".getBytes());
		sBlocker = new ServerSocket(MainActivity.PORT);
		idleUntilToast("connection closed");
		assertEquals("Download failed", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
	
	@Test
	public void activitysOwnListenerSavesTheFileAndListensAgain() throws Exception {
		// A fresh free port is set before the activity starts listening on it.
		MainActivity.PORT = freePort();
		MainActivity.resetValue();
		// Registers MediaScanner under the media authority, so the app's scan request lands in
		// sScanned.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		Robolectric.buildActivity(MainActivity.class).setup();
		// Reporting this device connected and then the connection up starts the activity's own
		// listener.
		thisDevice(WifiP2pDevice.CONNECTED);
		send(connection(true));
		
		deliver(MainActivity.PORT, named("tune.mp3", "la la".getBytes()));
		assertEquals("audio/mp3", viewerType());
		File saved = new File(MainActivity.mainDirectory, "tune.mp3");
		assertEquals("la la", new String(Files.readAllBytes(saved.toPath())));
		assertEquals("file://" + saved.getPath(), mViewer.getData().toString());
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The scan must be for the canonical path of the file in the WiFi_Direct folder
				// under external storage.
				return MediaScanner.sScanned.contains(new File(Environment.getExternalStorageDirectory(), "WiFi_Direct/tune.mp3").getCanonicalPath());
			}
		});
		// A delivery with no name line ends with the connection-closed toast here too.
		deliver(MainActivity.PORT, "no-newline".getBytes());
		idleUntilToast("connection closed");
	}
}
