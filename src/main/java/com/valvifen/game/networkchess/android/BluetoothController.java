package com.valvifen.game.networkchess.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Singleton that runs one Bluetooth session. As host it listens on a detect service and a play
 * service. As guest it scans, probes each candidate through the detect service, and connects
 * through the play service. Probe results per device are kept in hostMap, and game callbacks are
 * queued onto the GL thread.
 */
public class BluetoothController {
	private static final String TAG = "AppActivity";

	// Intent request codes
	public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	public static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	public static final int REQUEST_ENABLE_BT = 3;

	
	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_DETECT_FAIL = 6;
	public static final int MESSAGE_DETECT_SUCCESS = 7;
	public static final int MESSAGE_CONNECT_FAIL = 8;
	public static final int MESSAGE_CONNECT_SUCCESS = 9;
	public static final int MESSAGE_DISCONNECTED = 10;
	
	// Key names received from the BluetoothService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothService mDetectService = null;
	private BluetoothService mPlayService = null;
	/**
	 * UNKNOWN means found but not probed yet. BAD means a probe or connect failed and the device
	 * may be probed again. ABSOLUTLY_BAD devices are never probed. Only GOOD devices can be
	 * connected to. Address lookups scan every key. The probe thread reads it while the main
	 * thread adds devices, so it is synchronized and the probe thread iterates under its lock.
	 */
	private Map<BluetoothDevice, HostResult> hostMap = Collections.synchronizedMap(new HashMap<BluetoothDevice, HostResult>());
	private DetectHostThread detectThread;
	
	private enum HostResult{
		UNKNOWN,
		ABSOLUTLY_BAD,
		BAD,
		GOOD
	};
	public static String MY_ADDRESS="";
	
	
	public BluetoothState getBluetoothState(){
		return btstate;
	}
	public enum BluetoothState{
		NONE,
		HOST,
		GUEST
	};
	private BluetoothState btstate = BluetoothState.NONE;
	
	private static BluetoothController mInstance;
	/**
	 * Created lazily. The local adapter address is cached in MY_ADDRESS at creation.
	 */
	public static BluetoothController getInstance(){
		if(mInstance== null){
			mInstance = new BluetoothController();
			mInstance.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        if (mInstance.mBluetoothAdapter == null) {
	        	return null;
	        }
	        MY_ADDRESS = mInstance.mBluetoothAdapter.getAddress();
		}
		return mInstance;
	}
	
	
	public static void setBluetoothName(String name){
		getInstance().mBluetoothAdapter.setName(name);
	}
	public static String getBluetoothName(){
		return getInstance().mBluetoothAdapter.getName();
	}
	/**
	 * True only for a known address whose device is GOOD. An unknown address gives false.
	 */
	public static boolean isAvailableAddress(String address){
		Map<BluetoothDevice, HostResult> hm = getInstance().hostMap;
		Set<BluetoothDevice> bds = hm.keySet();
		Iterator<BluetoothDevice> it = bds.iterator();
		while(it.hasNext()){
			BluetoothDevice bd = it.next();
			if(bd.getAddress().equals(address)){
				if(hm.get(bd)== HostResult.GOOD){
					return true;
				}else{
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Marks the device GOOD before the game hears of it, so a connectToServer call from the game
	 * finds it eligible.
	 */
	private static void setGoodAddress(final BluetoothDevice device, final String name){
		getInstance().hostMap.put(device, HostResult.GOOD);
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
		    @Override
		    public void run() {
		    	BluetoothController.getInstance().activity.discoverAvailableServer(name,device.getAddress());
		    }
		});		
	}
	/**
	 * Returns null when no known device has this address.
	 */
	private static HostResult getHostResult(String address){
		Map<BluetoothDevice, HostResult> hm = getInstance().hostMap;
		Set<BluetoothDevice> bds = hm.keySet();
		Iterator<BluetoothDevice> it = bds.iterator();
		while(it.hasNext()){
			BluetoothDevice bd = it.next();
			if(bd.getAddress().equals(address)){
				return hm.get(bd);
			}
		}
		return null;
	}
	/**
	 * Empty until a play service exists.
	 */
	public static String getPeerName(){
		if(getInstance().mPlayService != null){
			return getInstance().mPlayService.getPeerName();
		}
		return "";
	}
	
	private AppActivity activity = null;
	
	public void setActivity(AppActivity act){
		activity = act;
	}
	
	private BluetoothController(){
		
	}
	
	/**
	 * Only the enable request is handled. On success, detectStart picks the host or guest path
	 * from btstate, so host() or guest() must have set it first.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
            	detectStart();
            } else {
                // User did not enable Bluetooth or an error occurred
                Toast.makeText(activity, "BT not enabled", Toast.LENGTH_SHORT).show();
            }
        }

    }
	
	public void detectStop(){
		if (mDetectService != null) {
        	mDetectService.stop();
        	mDetectService = null;
        }
	}
	
	/**
	 * Recreates the detect service if detectStop or close cleared it. It only proceeds while that
	 * service reports STATE_NONE.
	 */
	public void detectStart(){
        if (mDetectService == null) {
            mDetectService = new BluetoothService(activity, mHandler, AppActivity.getBluetoothName(),true);
        }
        
        if (mDetectService.getState() == BluetoothService.STATE_NONE) {
            if (btstate == BluetoothState.HOST) {
            	// Start the Bluetooth services
            	hostReady();
            }else if (btstate == BluetoothState.GUEST){
            	guestReady();
            }
        }
	}
	
	
	/**
	 * Both services are created before the enable check, so the later detectStart after the enable
	 * result finds them in place.
	 */
	public void host(){
		//이 함수는 호스트의 블루투스 동작을 시작시킨다.
		//즉 서버가 서버가 된다
		btstate = BluetoothState.HOST;
		// Initialize the BluetoothService to perform bluetooth connections
		mDetectService = new BluetoothService(activity, mHandler, AppActivity.getBluetoothName(),true);
		mPlayService = new BluetoothService(activity, mHandler, AppActivity.getBluetoothName(),false);
	    // If BT is not on, request that it be enabled.
	    // detectStart() will then be called during onActivityResult
	    if (!mBluetoothAdapter.isEnabled()) {
	        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	        activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	    // Otherwise, start everything
	    } else {
	        hostReady();
	    }
	}
	
    /**
     * Discoverability is requested first so scanning guests can see this device. Both services
     * then listen together: the detect service takes probes and the play service takes the game
     * link.
     */
    private void hostReady() {
       //이 호스트가 디바이스들에게 보일 수 있도록 하고.
    	ensureDiscoverable();
    	//멀티 디바이스들을 동시 접속 받기
    	mDetectService.start();
    	mPlayService.start();
    }
	
    
    public void guest(){
    	btstate = BluetoothState.GUEST;
    	mDetectService = new BluetoothService(activity, mHandler, AppActivity.getBluetoothName(),true);
    	mPlayService = new BluetoothService(activity, mHandler, AppActivity.getBluetoothName(),false);
    	 if (!mBluetoothAdapter.isEnabled()) {
 	        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
 	        activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
 	    // Otherwise, start everything
 	    } else {
 	        guestReady();
 	    }
    }
    /**
     * Paired devices are classified before scanning starts. Paired devices never become UNKNOWN,
     * so the probe thread does not pick them. One receiver is registered for both actions, so a
     * single unregister removes both. Registering before doDiscovery means no found-device
     * broadcast is missed.
     */
    private void guestReady() {
    	//서버들을 찾기위해 스캐닝 시작

        detectThread = new DetectHostThread();
        detectThread.start();       
        getPairedDeviceList();
       
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        activity.registerReceiver(mReceiver, filter);
        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(mReceiver, filter2);
        doDiscovery();
    }
    
    
    /**
     * unregisterReceiver throws if the receiver was never registered, as on the host path, so the
     * error is swallowed. A service reporting STATE_NONE is left in place rather than stopped.
     */
    public void close(){
    	btstate = BluetoothState.NONE;
    	if(mBluetoothAdapter != null){
    		mBluetoothAdapter.cancelDiscovery();
    	}
    	if (mReceiver != null) {
            try {
				activity.unregisterReceiver(mReceiver);
			} catch (Exception e) {
			}
    	}        // Stop the Bluetooth services
   	   // The probe thread ends before the detect service it uses is cleared.
   	   if(detectThread != null && detectThread.isAlive()){
   		   detectThread.exit();
   	   }
   	   if (mDetectService != null && mDetectService.getState() != BluetoothService.STATE_NONE) {
   		   mDetectService.stop();
   		   mDetectService = null;
   	   }
       if (mPlayService != null && mPlayService.getState() != BluetoothService.STATE_NONE) {
    	   mPlayService.stop();
    	   mPlayService = null;
       }
    }
    
    
    
    
    /**
     * Reads the address from the adapter while the cached one is unset, creating the adapter
     * reference if needed.
     */
    public String getMyAddress(){
    	if(MY_ADDRESS == ""){
        	if(mBluetoothAdapter == null){
        		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        	}
        	if(mBluetoothAdapter != null){
        		MY_ADDRESS = mBluetoothAdapter.getAddress();
        	}
    	}
    	return MY_ADDRESS;
    }
    /**
     * Same result for both roles: the remote end of the play connection. Empty when there is no
     * session or no play service.
     */
    public String getServerAddress(){
  
    	if(btstate == BluetoothState.GUEST){
    		if(mPlayService != null){
    			return mPlayService.getRemoteAddress();
    		}
    	}else if(btstate== BluetoothState.HOST){
    		if(mPlayService != null){
    			return mPlayService.getRemoteAddress();
    		}
    	}
    	return "";
    }
    /**
     * Encodes with the platform default charset, so the reading side must decode the same way.
     * Messages are dropped silently while no role is set.
     */
    public void sendToAll(String msg){
    	if(btstate != BluetoothState.NONE){
    		if(mPlayService != null){
                byte[] send = msg.getBytes();
                // Get the message bytes and tell the BluetoothService to write
    			mPlayService.write(send);
    		}
    	}

    }
    /**
     * Connects only to a GOOD device with this address. Any other address does nothing and
     * produces no failure callback.
     */
    public void connectToServer(String serverAddress){
    	    	if(btstate != BluetoothState.NONE){
    		Map<BluetoothDevice, HostResult> hm = getInstance().hostMap;
    		Set<BluetoothDevice> bds = hm.keySet();
    		Iterator<BluetoothDevice> it = bds.iterator();
    		while(it.hasNext()){
    			BluetoothDevice bd = it.next();
    			if(bd.getAddress().equals(serverAddress)){
    				if(hm.get(bd)== HostResult.GOOD){
    					mPlayService.connect(bd);
    				}
    			}
    		}
    	}    
    	}
    
	/**
	 * Asks the user only when the device is not already discoverable. The request is for 300
	 * seconds, after which guests can no longer find this host.
	 */
	private void ensureDiscoverable() {
        if (mBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            activity.startActivity(discoverableIntent);
        }
	}
    
    
    

    /**
     * Paired smartphones (PHONE_SMART) are marked GOOD and announced without a probe. All other paired
     * devices are excluded for good.
     */
    private void getPairedDeviceList(){
	 // Get a set of currently paired devices
    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
    // If there are paired devices, classify each one as a possible host or not
    if (pairedDevices.size() > 0) {
        for (BluetoothDevice device : pairedDevices) {

            if(device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.PHONE_SMART){
            	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
    			    @Override
    			    public void run() {
    			    	activity.discoverAvailableServer(device.getName(),device.getAddress());
    			    }
            	});
                hostMap.put(device, HostResult.GOOD);
            }else{
            	hostMap.put(device, HostResult.ABSOLUTLY_BAD);
            }
        }
    }
	}

    /**
     * Cancels a running scan before starting, so scans never overlap. The receiver calls this
     * again when a scan finishes, so scanning repeats until the receiver is unregistered or close
     * cancels it.
     */
    private void doDiscovery() {
        // If we're already discovering, stop it
        if (mBluetoothAdapter.isDiscovering()) {
        	mBluetoothAdapter.cancelDiscovery();
        }
        // Request discover from BluetoothAdapter
        mBluetoothAdapter.startDiscovery();
    }
    
    /**
     * Probes one device at a time. After connect, run waits until the handler calls onConnectFail
     * or onConnectSuccess, or until exit. run is synchronized so that wait releases the monitor
     * those notify calls need.
     */
    private class DetectHostThread extends Thread{
    	    	
    	private boolean exit = false;
    	
    	private BluetoothDevice mDevice;
    	@Override
    	public synchronized void run() {
    		while(!exit){
    			mDevice = fetchDevice();
    			if(mDevice != null){
					mDetectService.connect(mDevice);
    				try {
    					this.wait();
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    			}
    			// Limits polling when nothing is left to probe. It also gives the handler time to
    			// record GOOD after onConnectSuccess, before the next fetch.
    			try {
					this.wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    	}
    	// Prefers an unknown device; otherwise retries the first one that failed before
    	private BluetoothDevice fetchDevice(){
    		// HashMap order is undefined, so which BAD device gets retried is arbitrary. Null
    		// comes back when only GOOD or ABSOLUTLY_BAD devices remain.
    		synchronized (hostMap) {
	    		Set<BluetoothDevice> bds = hostMap.keySet();
	    		Iterator<BluetoothDevice> it = bds.iterator();
	    		BluetoothDevice bad = null;
	    		BluetoothDevice bd;
	    		while(it.hasNext()){
	    			bd = it.next();
	    			HostResult hr = hostMap.get(bd);
	    			if(hr == HostResult.UNKNOWN){
	    				return bd;
	    			}else if(bad == null && hr == HostResult.BAD){
	    				bad = bd;
	    			}
	    			//good 거나 bad 거나 absolute bad인 경우...
	    		}
				return bad;
    		}
    	}
    	public synchronized void exit(){

    		this.exit = true;
    		this.notify();
    	}
    	/**
    	 * Marks the device this thread last probed, so untried UNKNOWN devices are picked before
    	 * it again.
    	 */
    	public synchronized void onConnectFail(){
    		this.notify();	
			getInstance().hostMap.put(mDevice, HostResult.BAD);
    	}
    	public synchronized void onConnectSuccess(){
    		this.notify();
    	}
    	
    }
    
 // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        	
            // Runs on the main looper, so Toasts and receiver calls are on the UI thread. Every
            // call into the game is re-queued onto the GL thread.
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                break;
            case MESSAGE_READ:
            	final String str = (String)msg.obj;
            	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {    	      
        		    @Override
        		    public void run() {
        		    	// Peer name and address are read when the Runnable runs, not when the
        		    	// message arrived, so both are empty once close has ended the session.
        		    	activity.recievedMessage(getPeerName(),getServerAddress(),str);
        		    }
                });
                break;
            case MESSAGE_DEVICE_NAME:
            	Toast.makeText(activity.getApplicationContext(), msg.getData().getString(DEVICE_NAME), Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_TOAST:
                Toast.makeText(activity.getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_DETECT_FAIL:
            	if(detectThread != null){
            		detectThread.onConnectFail();
            	}
            	break;
            case MESSAGE_DETECT_SUCCESS:
            	if(detectThread != null){
            		detectThread.onConnectSuccess();
            	}
            	// The thread is released first; the device then becomes GOOD under the name from
            	// the "name" extra.
            	setGoodAddress((BluetoothDevice)msg.obj, msg.getData().getString("name"));
            	
            	break;
            case MESSAGE_CONNECT_FAIL:
            	final String address = ((BluetoothDevice)msg.obj).getAddress();      	
            	// A BAD device is not connectable until a later probe marks it GOOD again.
            	hostMap.put((BluetoothDevice)msg.obj, HostResult.BAD);
            	 
            	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            		
        		    @Override
        		    public void run() {
        		    	activity.failToConnectToServer(address);       		
        		    }
            	});
            	break;
            case MESSAGE_CONNECT_SUCCESS:
                // Once a link is up, scanning and probing end and only the play service remains.
                // Without the receiver, finished scans are no longer restarted.
                if (mReceiver != null) {
                    try {
            			activity.unregisterReceiver(mReceiver);
            		} catch (Exception e) {
            		}
                } 
            
            	if(detectThread != null && detectThread.isAlive()){
            		detectThread.exit();
            	}
            	if (mDetectService != null &&
            			mDetectService.getState() != BluetoothService.STATE_NONE) {
            		mDetectService.stop();
            		mDetectService = null;
            	}
            	
            	if(btstate == BluetoothState.HOST){
            		final String address2 = ((BluetoothDevice)msg.obj).getAddress();      	
                	
                	final String name2 = ((BluetoothDevice)msg.obj).getName();

                	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                		
            		    @Override
            		    public void run() {
            		    	activity.connectedFromClient(name2,address2);   		
            		    }
                	});
            		
            	}else if(btstate == BluetoothState.GUEST){
                	final String address2 = ((BluetoothDevice)msg.obj).getAddress();      	
                	final String name2 = ((BluetoothDevice)msg.obj).getName();
                	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                		
            		    @Override
            		    public void run() {
            		    	activity.connectedToServer(name2,address2);           		
            		    }
                	});
            	}
            	break;
            case MESSAGE_DISCONNECTED:
            	final String address3 = ((BluetoothDevice)msg.obj).getAddress();       	
            	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            		
        		    @Override
        		    public void run() {
        		    	// No peer name is passed on disconnect, only the address.
        		    	activity.disconnected("",address3);       		
        		    }
            	});
            }
        }
    };
    
    // The BroadcastReceiver that listens for discovered devices and
    // restarts discovery when it is finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                	if(device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.PHONE_SMART){
                		// A host that a probe found GOOD stays joinable when a later scan finds it.
                		if(hostMap.get(device) != HostResult.GOOD){
                			hostMap.put(device, HostResult.UNKNOWN);
                		}
                    }else{
                    	hostMap.put(device, HostResult.ABSOLUTLY_BAD);
                    }	
                }
            // When discovery is finished, start it again
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                doDiscovery();
            }
        }
    };

}
