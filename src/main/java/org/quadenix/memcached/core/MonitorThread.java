/*
 * Starts a timer that, after one second and then every maintSleep milliseconds, calls checkStatus
 * on each ServerHost in SlwMemFactory's host map. run returns as soon as the timer is scheduled.
 */
package org.quadenix.memcached.core;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.quadenix.memcached.client.MemConfig;
import org.quadenix.memcached.factory.SlwMemFactory;

public class MonitorThread extends Thread {
	@Override
	public void run() {
		monitorTask();
	}

	public void monitorTask() {
		Timer timer = new Timer();
		timer.schedule(new StatusCheckTask(),1000, MemConfig.getInstance().getMaintSleep());
	}

	class StatusCheckTask extends TimerTask {
		@Override
		public void run() {
			for(Map.Entry<String, ServerHost> entry : SlwMemFactory.getHostsMap().entrySet()){
				entry.getValue().checkStatus();
			}
		}
	}
}
