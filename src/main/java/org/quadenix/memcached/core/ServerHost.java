/*
 * Pools socket connections to one memcached server. Idle connections wait in pools. getServerIO
 * moves a connection into alivePools with a start time, and close returns it or closes it
 * depending on pool sizes. isNormal records whether the last connect or health check worked, and
 * checkStatus, run by the monitor timer, rebuilds a failed pool and closes connections held out
 * too long.
 */
package org.quadenix.memcached.core;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quadenix.memcached.client.MemConfig;

public class ServerHost {
	private static Log log = LogFactory.getLog(ServerHost.class);
	private MemConfig cfg = MemConfig.getInstance();
	private InetSocketAddress address = null;
	private boolean isNormal = false;
	private ConcurrentLinkedQueue<ServerIO> pools = new ConcurrentLinkedQueue<ServerIO>();
	private ConcurrentLinkedQueue<ServerIO> alivePools = new ConcurrentLinkedQueue<ServerIO>();

	public ServerHost(String host, int port) {
		isNormal = true;
		address = new InetSocketAddress(host, port);
		init();
	}

	/**
	 * Opens initConn connections up front. If one connect fails, the connections already opened
	 * stay in pools and the host is marked not normal.
	 */
	public void init() {
		try {
			for (int j = 0; j < cfg.getInitConn(); j++) {
				ServerIO serverio = createServerIO();
				pools.add(serverio);
			}
			isNormal = true;
		} catch (Exception e) {
			log.info("++++ failed to create ServerIO to: " + getHost());
			isNormal = false;
		}
	}
	
	public boolean isNormal(){
		return isNormal;
	}
	
	public ServerIO createServerIO() throws IOException {
		ServerIO serverio = null;
		Socket sock = createSocket();
		if (sock != null) {
			serverio = new ServerIO(sock);
		}
		return serverio;
	}
	
	public Socket createSocket() throws IOException {
		Socket sock = new Socket();
		sock.setSoLinger(true, 0); // 不需要官方的 TIME_WAIT 状态
		sock.connect(address, cfg.getSocketConnectTO());
		return sock;
	}

	public void close(ServerIO serverio) {
		try {
			if (serverio == null)
				return;
			alivePools.remove(serverio);
			// A returned connection is closed instead of pooled when pools already holds maxConn,
			// or when it holds at least initConn while fewer than initConn are lent out. With the
			// defaults of 20 and 250: 20 idle and 5 lent out closes it, while 20 idle and 20 lent
			// out keeps it.
			if (pools.size() >= cfg.getMaxConn() || (pools.size() >= cfg.getInitConn() && alivePools.size() < cfg.getInitConn())) {
				closeSocket(serverio);
				return;
			}
			pools.add(serverio);
		} catch (Exception e) {
		}
	}
	
	public ServerIO getServerIO() {
		try {
			ServerIO serverio = pools.poll();
			while (serverio != null && !serverio.getSocket().isConnected()) {
				closeSocket(serverio);
				serverio = pools.poll();
			}
			// When the pool is empty, a fresh connection is opened and returned directly, without
			// a start time and without an entry in alivePools.
			if(serverio == null){
				serverio = createServerIO();
			}else{
				serverio.setStartTime();
				alivePools.add(serverio);
			}
			return serverio;
		} catch (Exception e) {
			// Returning null tells callers that no connection is available. Because isNormal is
			// now false, the next checkStatus closes the idle connections and rebuilds the pool.
			log.info("++++ failed to create ServerIO to: " + getHost());
			isNormal = false;
			return null;
		}
	}
	
	public void closeAlive(ServerIO serverio) {
		alivePools.remove(serverio);
		closeSocket(serverio);
	}

	public void closeSocket(ServerIO serverio) {
		if (serverio == null)
			return;
		serverio.trueClose();
	}
	
	public void checkStatus() {
		try {
			if(!isNormal()){
				closeAll();
				init();
			} else {
				// A healthy host is probed by borrowing one connection and sending it the version
				// command; the result becomes the new isNormal.
				ServerIO serverio = getServerIO();
				if(serverio != null){
					isNormal = serverio.isAlive();
					close(serverio);
				}
			}
			closeDeadSocket();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void closeDeadSocket(){
		// Loops over a snapshot, so closeAlive can remove entries while the loop runs.
		Object[] serverios = alivePools.toArray();
		if(serverios == null)
			return;
		for(int i=0; i<serverios.length; i++){
			ServerIO serverio = (ServerIO)serverios[i];
			if(serverio == null)
				continue;
			// A connection lent out more than 30000 ms ago, for example one still held 31 s after
			// getServerIO, is dropped from alivePools and its socket closed, even if a caller
			// still holds it.
			if((System.currentTimeMillis() - serverio.getStartTime()) > 30000L) //30s
				closeAlive(serverio);
		}
	}
	
	public void closeAll() {
		// Closes only idle connections; connections in alivePools are left to their holders and to
		// closeDeadSocket.
		while (pools != null && pools.size() > 0) {
			ServerIO serverio = pools.poll();
			closeSocket(serverio);
		}
	}
	
	public boolean flushAll() {
		ServerIO serverio = getServerIO();
		boolean ret = false;
		if (serverio != null) {
			ret = serverio.flushAll();
			close(serverio);
		}
		return ret;
	}

	public String getHost() {
		return address.toString();
	}

	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nhost:" + getHost());
		sb.append("\nalive:" + alivePools.size());
		sb.append("\nstatus:" + (isNormal ? "OK" : "ERROR"));
		sb.append("\npoolsize:" + pools.size());
		return sb.toString();
	}
}
