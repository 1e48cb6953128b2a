/*
 * Robolectric shadow of BluetoothAdapter that records, in call order, each server socket and name
 * passed to listenUsingRfcommWithServiceRecord, while the parent shadow still creates the socket.
 */
package com.valvifen.game.networkchess.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each listening server socket, with the name it was announced under, so that a test can
 * play the far phone that connects to it.
 */
@Implements(BluetoothAdapter.class)
public class ShadowListeningBluetoothAdapter extends ShadowBluetoothAdapter {
	/**
	 * Static, so they outlive a single test and must be cleared before each one; copy-on-write
	 * lists keep a test's reads steady while sockets are added.
	 */
	static final List<BluetoothServerSocket> servers = new CopyOnWriteArrayList<>();
	static final List<String> names = new CopyOnWriteArrayList<>();

	@Implementation
	@Override
	protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
		BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
		servers.add(server);
		names.add(name);
		return server;
	}
}
