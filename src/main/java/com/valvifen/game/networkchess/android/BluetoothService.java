/*
 * Runs one RFCOMM endpoint on three worker threads that report back through synchronized methods
 * of the outer object. start() puts an AcceptThread on a server socket and connect() runs a
 * ConnectThread to one device. For a play service both paths end in connected(), which cancels the
 * listener and starts the ConnectedThread that reads until the stream ends. A detect service never
 * keeps a link: the host writes its name and closes, and the guest reads one buffer and reports it
 * through connectEnded(). Each thread passes itself back, so a thread that has been replaced
 * cannot clear the state of a newer one.
 */
package com.valvifen.game.networkchess.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * One RFCOMM service of BluetoothController. A detect service lets guests find hosts: the host side
 * answers each probe with its name, the guest side reads that name. A play service carries the
 * game's messages over one link. Results go to the handler with BluetoothController's MESSAGE_
 * constants.
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";

	/**
	 * The two services register different service records, so a detect probe never lands on the
	 * play listener and a play connect never lands on the detect listener.
	 */
	private static final UUID DETECT_UUID = UUID.fromString("3c8a1f60-7d2e-4b39-9a51-0e6f2d4c8b17");
	private static final UUID PLAY_UUID = UUID.fromString("3c8a1f60-7d2e-4b39-9a51-0e6f2d4c8b18");

	// getState() values
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private final String mName;
	private final boolean mDetect;
	private final UUID mUuid;
	/**
	 * Goes to LISTEN on start(), CONNECTING on connect() and CONNECTED once a play socket is
	 * handed over; stop(), an ended connect and a lost link bring it back to NONE.
	 */
	private int mState = STATE_NONE;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	// The far end of the last play link.
	private BluetoothDevice mDevice;

	public BluetoothService(Context context, Handler handler, String name, boolean detect) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mName = name;
		mDetect = detect;
		// mDetect picks the UUID here and, in every thread below, whether a socket is kept as a
		// link or used for one name exchange.
		mUuid = detect ? DETECT_UUID : PLAY_UUID;
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Listens for probes, or for one guest's play link. A running link is kept.
	 */
	public synchronized void start() {
		// A second call while listening or while linked does nothing. connected() clears
		// mAcceptThread, so the listener is only started again once the link is gone as well.
		if (mAcceptThread == null && mConnectedThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
			mState = STATE_LISTEN;
		}
	}

	/**
	 * Probes the device (detect) or makes the play link to it.
	 */
	public synchronized void connect(BluetoothDevice device) {
		// Only the newest connect is kept. The old socket is closed, and when that thread then
		// reaches connectEnded the mConnectThread check leaves the new attempt's state alone,
		// though the old thread's fail message still goes out.
		if (mConnectThread != null) {
			mConnectThread.cancel();
		}
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		mState = STATE_CONNECTING;
	}

	/**
	 * Closing the sockets makes each blocked accept, connect or read throw. Their callbacks need
	 * this lock, so they run only after the fields are nulled here: connectionLost then finds it
	 * is no longer current and stays silent, while a cancelled ConnectThread still posts its fail
	 * message.
	 */
	public synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		mState = STATE_NONE;
	}

	/**
	 * Writes to the play link; does nothing while there is none.
	 */
	public void write(byte[] out) {
		// The thread is taken under the lock but written to outside it, so a blocking socket write
		// never holds the lock that the reader and connect threads need to report back.
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			r = mConnectedThread;
		}
		r.write(out);
	}

	public synchronized String getPeerName() {
		// Both return "" until the first play link. mDevice is never reset on loss or stop, so
		// after a link ends they still answer for its last peer.
		return mDevice == null ? "" : mDevice.getName();
	}

	public synchronized String getRemoteAddress() {
		return mDevice == null ? "" : mDevice.getAddress();
	}

	/**
	 * Called from whichever thread made the link. mConnectThread is dropped without cancel()
	 * because its socket is now the link and must stay open.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		mConnectThread = null;
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		mDevice = device;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		mState = STATE_CONNECTED;
		// The device goes out as the message obj. mState is already CONNECTED when the handler
		// runs, so a write made from there goes through.
		mHandler.obtainMessage(BluetoothController.MESSAGE_CONNECT_SUCCESS, device).sendToTarget();
	}

	/**
	 * Ends a connect that made no play link: a probe that read the host's name (name is set), or a
	 * failure.
	 */
	private synchronized void connectEnded(ConnectThread thread, BluetoothDevice device, String name) {
		// Only the current attempt may reset the state. An attempt that was replaced by connect()
		// or cleared by stop() also arrives here and still reports below.
		if (mConnectThread == thread) {
			mConnectThread = null;
			mState = STATE_NONE;
		}
		// A null name covers both an IOException and a probe whose read returned no bytes. The
		// same path gives DETECT_FAIL or CONNECT_FAIL depending on the service kind.
		if (name == null) {
			int what = mDetect ? BluetoothController.MESSAGE_DETECT_FAIL : BluetoothController.MESSAGE_CONNECT_FAIL;
			mHandler.obtainMessage(what, device).sendToTarget();
			return;
		}
		// Success carries the host's name in the data Bundle under "name", with the device as obj.
		Message msg = mHandler.obtainMessage(BluetoothController.MESSAGE_DETECT_SUCCESS, device);
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * A link that ends without stop() is reported as lost.
	 */
	private synchronized void connectionLost(ConnectedThread thread) {
		if (mConnectedThread == thread) {
			mConnectedThread = null;
			mState = STATE_NONE;
			mHandler.obtainMessage(BluetoothController.MESSAGE_DISCONNECTED, mDevice).sendToTarget();
		}
	}

	/**
	 * Errors are only logged, because every caller is already abandoning the socket.
	 */
	private static void closeQuietly(BluetoothSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket mServerSocket;

		AcceptThread() {
			try {
				// If this fails, mServerSocket stays null, so run() returns at once and cancel()
				// skips the close.
				mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(mName, mUuid);
			} catch (IOException e) {
				Log.e(TAG, "listen failed", e);
			}
		}

		@Override
		public void run() {
			// Only a detect listener loops: it answers a probe, closes it and accepts the next
			// one. A play listener takes one guest and returns.
			while (mServerSocket != null) {
				BluetoothSocket socket;
				try {
					socket = mServerSocket.accept();
				} catch (IOException e) {
					// cancel() closed the server socket.
					return;
				}
				if (!mDetect) {
					// The accepted socket becomes the link. connected() also cancels this thread's
					// own server socket, so no second guest can join.
					connected(socket, socket.getRemoteDevice());
					return;
				}
				// A probe gets this host's name, then the link ends.
				try {
					// There is one write with no length or terminator; the guest takes whatever
					// its single read returns as the name.
					socket.getOutputStream().write(mName.getBytes());
				} catch (IOException e) {
					Log.e(TAG, "probe answer failed", e);
				}
				closeQuietly(socket);
			}
		}

		void cancel() {
			try {
				if (mServerSocket != null) {
					mServerSocket.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		@Override
		public void run() {
			String name = null;
			try {
				// mmSocket is set before the blocking connect() so that cancel(), called from
				// connect() or stop() on another thread, can close it and end the wait.
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(mUuid);
				mmSocket.connect();
				if (!mDetect) {
					// For play the socket is handed over and the thread returns before the
					// cancel() below, which would otherwise close the new link.
					connected(mmSocket, mmDevice);
					return;
				}
				byte[] buffer = new byte[1024];
				// One read of up to 1024 bytes is taken as the whole name, decoded with the
				// platform default charset as the host encoded it.
				int bytes = mmSocket.getInputStream().read(buffer);
				if (bytes > 0) {
					name = new String(buffer, 0, bytes);
				}
			} catch (IOException e) {
				Log.d(TAG, "connect to " + mmDevice.getAddress() + " failed", e);
			}
			// The probe socket is closed on success and on failure alike, and only then is the
			// result reported.
			cancel();
			connectEnded(this, mmDevice, name);
		}

		void cancel() {
			if (mmSocket != null) {
				closeQuietly(mmSocket);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmIn;
		private OutputStream mmOut;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmIn = socket.getInputStream();
				mmOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "streams not available", e);
			}
		}

		@Override
		public void run() {
			// Each read becomes its own MESSAGE_READ string, so what the game receives is split
			// only where the stream's reads happen to split it.
			byte[] buffer = new byte[1024];
			try {
				int bytes;
				while ((bytes = mmIn.read(buffer)) != -1) {
					mHandler.obtainMessage(BluetoothController.MESSAGE_READ, new String(buffer, 0, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.d(TAG, "link lost", e);
			}
			// End of stream (-1) and a read error both end here; connectionLost decides whether
			// the end is reported.
			connectionLost(this);
		}

		void write(byte[] buffer) {
			try {
				mmOut.write(buffer);
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			closeQuietly(mmSocket);
		}
	}
}
