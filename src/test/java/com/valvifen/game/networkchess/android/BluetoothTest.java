/*
 * Drives BluetoothController through the JNIHandler messages that the game posts, and checks the
 * native calls it makes and the bytes on the simulated far side. The host test walks through
 * enabling Bluetooth, becoming discoverable, answering probes, one play link, a message and end of
 * stream. The guest tests cover filtering bonded devices, restarting discovery, retrying a probe,
 * joining, and a failed join. Server sockets are seen through ShadowListeningBluetoothAdapter,
 * whose lists are static and so are cleared before every test.
 */
package com.valvifen.game.networkchess.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.valvifen.game.networkchess.android.JNIHandler.HANDLER_MESSAGE;

import org.cocos2dx.cpp.AppTest;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/**
 * The test plays the far phone through Robolectric's Bluetooth shadows. On the guest side every
 * RFCOMM socket that the app makes is the one the test gets from createRfcommSocketToServiceRecord.
 */
public class BluetoothTest extends AppTest {
	private static final String HOST = "00:11:22:33:44:01";
	private static final String GUEST = "00:11:22:33:44:02";
	private static final String PRINTER = "00:11:22:33:44:03";
	private BluetoothAdapter adapter;

	@Before
	public void setUpAdapter() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Tests start with Bluetooth on, so HOST and GUEST go straight to listening or scanning;
		// tests that need the enable request turn it off themselves.
		shadowOf(adapter).setEnabled(true);
		ShadowListeningBluetoothAdapter.servers.clear();
		ShadowListeningBluetoothAdapter.names.clear();
		// Every listener is announced under this name, and every probe is answered with it.
		BluetoothController.setBluetoothName("Me");
	}

	/**
	 * Builds a device with the name, class and bond state that the controller reads when it
	 * filters devices; BluetoothClass is created through ReflectionHelpers.
	 */
	private static BluetoothDevice phone(String address, String name, int deviceClass, int bondState) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, deviceClass)));
		shadowOf(device).setBondState(bondState);
		return device;
	}

	/**
	 * Takes the app's socket for that device ahead of time, so the test can close it to make a
	 * connect fail or feed it what the host would send; the UUID passed here does not matter.
	 */
	private static BluetoothSocket guestSocket(BluetoothDevice device) throws IOException {
		return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private static String readFarSide(BluetoothSocket socket) throws IOException {
		byte[] buffer = new byte[64];
		// A single read of up to 64 bytes, which is enough for the short names and moves used
		// here.
		int bytes = shadowOf(socket).getOutputStreamSink().read(buffer);
		return new String(buffer, 0, bytes);
	}

	private static void feedFarSide(BluetoothSocket socket, String text) throws IOException {
		// Bytes written to the feeder are what the app's socket reads.
		shadowOf(socket).getInputStreamFeeder().write(text.getBytes());
	}

	@Test
	public void hostEnablesBluetoothListensAnswersProbesAndTakesAGuest() throws Exception {
		assertEquals("Me", BluetoothController.getBluetoothName());
		// With the adapter off, HOST only asks to enable it, and no listener may exist until the
		// result comes back.
		shadowOf(adapter).setEnabled(false);
		post(HANDLER_MESSAGE.HOST, null);
		ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		assertTrue(ShadowListeningBluetoothAdapter.servers.isEmpty());

		shadowOf(adapter).setEnabled(true);
		// RESULT_OK lets host setup go on: it asks for 300 seconds of discoverability and starts
		// both services.
		shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
		Intent discoverable = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		// The detect and the play service both announce AppActivity.getBluetoothName().
		assertEquals(Arrays.asList("Me", "Me"), ShadowListeningBluetoothAdapter.names);

		BluetoothDevice guest = phone(GUEST, "Guest", BluetoothClass.Device.PHONE_SMART, BluetoothDevice.BOND_NONE);
		// servers.get(0) is the detect listener and servers.get(1) is the play listener, in the
		// order they began listening.
		BluetoothSocket probe = shadowOf(ShadowListeningBluetoothAdapter.servers.get(0)).deviceConnected(guest);
		assertEquals("Me", readFarSide(probe));
		// A second probe shows that the detect listener keeps accepting after it has answered one.
		BluetoothSocket secondProbe = shadowOf(ShadowListeningBluetoothAdapter.servers.get(0)).deviceConnected(guest);
		assertEquals("Me", readFarSide(secondProbe));

		BluetoothSocket link = shadowOf(ShadowListeningBluetoothAdapter.servers.get(1)).deviceConnected(guest);
		// The native call is posted from the accept thread through the handler, so the test waits
		// for it instead of asserting at once.
		awaitCall("connectedFromClient(Guest, " + GUEST + ")");
		assertEquals(GUEST, BluetoothController.getInstance().getServerAddress());
		feedFarSide(link, "e7e5");
		awaitCall("recievedMessage(Guest, " + GUEST + ", e7e5)");
		// Closing the feeder ends the app's read loop, which counts as a lost link; the resulting
		// call carries an empty name and the guest's address.
		shadowOf(link).getInputStreamFeeder().close();
		awaitCall("disconnected(, " + GUEST + ")");
	}

	@Test
	public void enableRefusedStartsNothing() {
		shadowOf(adapter).setEnabled(false);
		post(HANDLER_MESSAGE.HOST, null);
		ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
		assertTrue(ShadowListeningBluetoothAdapter.servers.isEmpty());
	}

	@Test
	public void blockAndUnblockStopAndRestartTheDetectService() {
		// Bluetooth is already on, so HOST starts both listeners at once.
		post(HANDLER_MESSAGE.HOST, null);
		assertEquals(2, ShadowListeningBluetoothAdapter.servers.size());
		post(HANDLER_MESSAGE.BLOCK, null);
		// BLOCK drops the whole detect service object, not just its listener.
		assertNull(ReflectionHelpers.getField(BluetoothController.getInstance(), "mDetectService"));
		post(HANDLER_MESSAGE.UNBLOCK, null);
		// A new detect service listens; the play service goes on with the listener it has.
		assertEquals(3, ShadowListeningBluetoothAdapter.servers.size());
		post(HANDLER_MESSAGE.CLOSE, null);
		assertNull(ReflectionHelpers.getField(BluetoothController.getInstance(), "mDetectService"));
		assertNull(ReflectionHelpers.getField(BluetoothController.getInstance(), "mPlayService"));
	}

	@Test
	public void guestAnnouncesPairedHostsAndProbesFoundPhonesUntilOneAnswers() throws Exception {
		BluetoothDevice paired = phone(HOST, "Paired", BluetoothClass.Device.PHONE_SMART, BluetoothDevice.BOND_BONDED);
		// A bonded device whose class is not a phone: it must be neither announced nor probed.
		BluetoothDevice printer = phone(PRINTER, "Printer", 1664, BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired, printer)));
		BluetoothDevice found = phone(GUEST, "Found", BluetoothClass.Device.PHONE_SMART, BluetoothDevice.BOND_NONE);
		// A closed socket fails to connect.
		guestSocket(found).close();

		post(HANDLER_MESSAGE.GUEST, null);
		// Bonded phones are reported as soon as GUEST is handled.
		assertTrue(nativeCalls().contains("discoverAvailableServer(Paired, " + HOST + ")"));
		assertTrue(BluetoothController.isAvailableAddress(HOST));
		assertFalse(BluetoothController.isAvailableAddress(PRINTER));
		assertTrue(adapter.isDiscovering());
		// Ending discovery and then sending DISCOVERY_FINISHED checks that guest mode starts a new
		// scan.
		adapter.cancelDiscovery();
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertTrue(adapter.isDiscovering());

		// ACTION_FOUND for a phone makes the controller probe it; the closed socket makes the
		// probe fail, which only shows in the log.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		idle();
		awaitLog("BluetoothService", "connect to " + GUEST + " failed");
		assertFalse(BluetoothController.isAvailableAddress(GUEST));
		// The failed phone is probed again; this time it answers with its name.
		ShadowBluetoothDevice.reset();
		// The name is waiting before the retried probe reads, so its single read gets exactly
		// "Found".
		feedFarSide(guestSocket(found), "Found");
		awaitCall("discoverAvailableServer(Found, " + GUEST + ")");
		assertTrue(BluetoothController.isAvailableAddress(GUEST));
		// A later scan that finds it again keeps it joinable.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		idle();
		assertTrue(BluetoothController.isAvailableAddress(GUEST));
		// The printer's address never appears in the service log, so it was never probed.
		assertFalse(logs("BluetoothService").toString().contains(PRINTER));

		post(HANDLER_MESSAGE.CLOSE, null);
		// CLOSE stops discovery, and a later DISCOVERY_FINISHED no longer starts it again.
		assertFalse(adapter.isDiscovering());
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void guestJoinsAGoodHostAndPlays() throws Exception {
		BluetoothDevice host = phone(HOST, "Host", BluetoothClass.Device.PHONE_SMART, BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(host)));
		post(HANDLER_MESSAGE.GUEST, null);
		BluetoothController controller = BluetoothController.getInstance();
		// There is no play link yet, so the peer name is empty.
		assertEquals("", BluetoothController.getPeerName());

		// An address that was never announced is not joined; the later check that no native call
		// mentions PRINTER confirms this.
		controller.connectToServer(PRINTER);
		// The socket is taken before the real join so the test can read and write the app's link.
		BluetoothSocket link = guestSocket(host);
		controller.connectToServer(HOST);
		awaitCall("connectedToServer(Host, " + HOST + ")");
		assertEquals("Host", BluetoothController.getPeerName());
		assertEquals(HOST, controller.getServerAddress());
		shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
		// Once MY_ADDRESS is cleared, getMyAddress returns the address just set on the adapter.
		BluetoothController.MY_ADDRESS = "";
		assertEquals("AA:BB:CC:DD:EE:FF", controller.getMyAddress());

		controller.sendToAll("e2e4");
		assertEquals("e2e4", readFarSide(link));
		feedFarSide(link, "e7e5");
		awaitCall("recievedMessage(Host, " + HOST + ", e7e5)");
		assertFalse(nativeCalls().toString().contains(PRINTER));

		// A message that arrives as the game closes the session still reaches the game.
		feedFarSide(link, "d7d5");
		// Polls for up to 500 × 10 ms until the reader thread has posted the message, then runs
		// only that one task, so close() comes between the read and the native call. The call
		// still happens, with an empty name and address.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).runOneTask();
		controller.close();
		idle();
		assertTrue(nativeCalls().contains("recievedMessage(, , d7d5)"));
	}

	@Test
	public void failedJoinIsReportedAndTheHostIsNoLongerJoinable() throws Exception {
		BluetoothDevice host = phone(HOST, "Host", BluetoothClass.Device.PHONE_SMART, BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(host)));
		post(HANDLER_MESSAGE.GUEST, null);
		// The closed socket makes the join fail, and the host then leaves the joinable set.
		guestSocket(host).close();
		BluetoothController.getInstance().connectToServer(HOST);
		awaitCall("failToConnectToServer(" + HOST + ")");
		assertFalse(BluetoothController.isAvailableAddress(HOST));
	}
}
