/*
 * Process-wide logger that writes each message to the platform log when DEBUG is on and, once a
 * remote ILogService is bound, also forwards it with the stored file name when NET_DEBUG is on.
 * Callers run bindService first, which binds asynchronously and stores the name, and destroy at
 * the end to unbind; until the connection callback fires, only the local log is written.
 */
package com.velririx.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.velririx.flag.sysguard.log.ILogService;

public class Logger{
	private static Logger instance = new Logger();
	/**
	 * DEBUG is false only when the configured value equals "false" ignoring case; a missing or
	 * empty value keeps it on. NET_DEBUG follows the same rule.
	 */
	private final static boolean DEBUG = TextUtils.isEmpty(NDConfigure.getProperty("DEBUG", "true")) ? true : !NDConfigure.getProperty("DEBUG", "true").equalsIgnoreCase("false");
	private final static boolean NET_DEBUG = TextUtils.isEmpty(NDConfigure.getProperty("NET_DEBUG", "true")) ? true : !NDConfigure.getProperty("NET_DEBUG", "true").equalsIgnoreCase("false");
	/**
	 * Set and cleared by the connection callbacks and read by the forwarding calls.
	 */
	private ILogService logService;
	private String filename;
	private Logger() {
		
	}
	public static Logger getInstance() {
		return instance;
	}
	
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// logService is set only after the async bind completes, so messages logged before this
			// are not sent to the service.
			logService = ILogService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			logService = null;
		}

	};
	
	public void d(String tag,String message) {
		if(DEBUG) {
			android.util.Log.d(tag, message);
		}
		// Failures of the remote call are caught and printed, so the caller carries on.
		try {
			if(NET_DEBUG && logService != null) {
				logService.d(filename, tag, message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void e(String tag,String message) {
		if(DEBUG) {
			android.util.Log.e(tag, message);
		}
		try {
			if(NET_DEBUG && logService != null) {
				logService.e(filename, tag, message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public void e(String tag,String message,Throwable tr) {
		if(DEBUG) {
			android.util.Log.d(tag, message);
		}
	}
	
	public void i(String tag,String message) {
		if(DEBUG) {
			android.util.Log.i(tag, message);
		}
		try {
			if(NET_DEBUG && logService != null) {
				logService.i(filename, tag, message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void v(String tag,String message) {
		if(DEBUG) {
			android.util.Log.v(tag, message);
		}
		try {
			if(NET_DEBUG && logService != null) {
				logService.i(filename, tag, message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void w(String tag,String message) {
		if(DEBUG) {
			android.util.Log.w(tag, message);
		}
		try {
			if(NET_DEBUG && logService != null) {
				logService.i(filename, tag, message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void bindService(Context context,String filename) {
		try {
			this.filename = filename;
			// The name is replaced on every call, but a second bind is skipped while a service is
			// connected.
			if(logService == null) {
				// The Intent names the service by the interface's class name as its action.
				context.bindService(new Intent(ILogService.class.getName()), connection, Context.BIND_AUTO_CREATE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * unbindService throws if the connection was never bound; that is caught here. logService is not
	 * cleared by this call.
	 */
	public void destroy(Context context) {
		try {
			context.unbindService(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
