/*
 * Loads the memcached client settings from slw-memcached.properties and exposes them through a
 * lazily created singleton. Each setting falls back to a built-in default when its property is
 * absent, and list settings are split on commas into arrays. Other classes read pool sizes,
 * timeouts, compression settings and the serializer class name through getInstance().
 */
package org.quadenix.memcached.client;

import java.util.Properties;

import org.quadenix.common.helper.PropsHelper;

public class MemConfig {
	private static final Properties Mem_Props = PropsHelper.loadProps("slw-memcached.properties");
    private static MemConfig instance = null;
    private String[] servers = null;
    private Integer[] weights = null;
    private Integer initConn = null;
    private Integer minConn = null;
    private Integer maxConn = null;
    private long maxIdle;
    private boolean nagle = false;
    private Integer socketTO = null;
    private Integer socketConnectTO = null;
    private long maintSleep;
    private String serializer = null;
    private boolean monitorOpen = false;
    
    private boolean compressEnable = true;
    private boolean primitiveAsString = true;
    
    private long compressThreshold;
    private String mainSystemName = null;
    private String dictSystemName = null;
    private String clientApp = null;
    
    private String tableobject = null;
	
    /**
     * Synchronized so that concurrent first calls create only one instance; every later call
     * returns that same object.
     */
    public static synchronized MemConfig getInstance() {
        if (instance == null) instance = new MemConfig();
        return instance;
    }

    /**
     * Reads every setting once, so later changes to the properties are not seen here; only
     * getMemServers rereads the properties on each call.
     */
    protected MemConfig() {
    	serializer = PropsHelper.getString(Mem_Props,"slwmemcached.serializer","org.quadenix.memcached.core.SerializerKryo");
    	monitorOpen = PropsHelper.getBoolean(Mem_Props,"slwmemcached.monitorOpen",false);
    	
    	clientApp = PropsHelper.getString(Mem_Props,"memcached.clientApp","SlwMemcached");
    	mainSystemName = PropsHelper.getString(Mem_Props,"memcached.mainSystemName","Global_Main_Memcache");
    	dictSystemName = PropsHelper.getString(Mem_Props,"memcached.dictSystemName","Global_Dict_Memcache");
    	// With no property set, servers holds the single literal entry "servers.main". A value of
    	// "a:11211,b:11211" gives two entries.
    	servers = PropsHelper.getString(Mem_Props,"memcached.servers","servers.main").split(",");
    	// Each weight goes through Integer.parseInt, so an entry with a space, as in "1, 2",
    	// throws NumberFormatException and getInstance fails.
    	weights = toIntArray(PropsHelper.getString(Mem_Props,"memcached.weights","1").split(","));
    	initConn = PropsHelper.getInteger(Mem_Props,"memcached.initConn",20);
    	minConn = PropsHelper.getInteger(Mem_Props,"memcached.minConn",20);
    	maxConn = PropsHelper.getInteger(Mem_Props,"memcached.maxConn",250);
    	maxIdle = PropsHelper.getLong(Mem_Props,"memcached.maxIdle",360000000L);
    	maintSleep = PropsHelper.getLong(Mem_Props,"memcached.maintSleep",3000L);
    	nagle = PropsHelper.getBoolean(Mem_Props,"memcached.nagle",false);
    	socketTO = PropsHelper.getInteger(Mem_Props,"memcached.socketTO",3000);
    	// ServerHost passes this to Socket.connect, where 0 means wait without a time limit.
    	socketConnectTO = PropsHelper.getInteger(Mem_Props,"memcached.socketConnectTO",0);
    	
    	compressEnable = PropsHelper.getBoolean(Mem_Props,"memcached.compressEnable",true);
    	// ServerIO.zip compresses only byte arrays longer than this. With the default of 20480, a
    	// 20480-byte value stays plain and a 20481-byte value is gzipped.
    	compressThreshold = PropsHelper.getLong(Mem_Props,"memcached.compressThreshold",20480L);
    	primitiveAsString = PropsHelper.getBoolean(Mem_Props,"memcached.primitiveAsString",true);
    	tableobject = PropsHelper.getString(Mem_Props,"memcached.tableobject","com.css.apps.base.tableobject.model.TableObject");
    }
    
    public static Integer[] toIntArray(String[] str) {
        Integer[] num = new Integer[str.length];
        for (int i = 0; i < num.length; i++) {
            num[i] = Integer.parseInt(str[i]);
        }
        return num;
    }
    public Integer[] getWeights() {
        return weights;
    }
	public Integer getInitConn() {
		return initConn;
	}
	public Integer getMinConn() {
		return minConn;
	}
	public Integer getMaxConn() {
		return maxConn;
	}
	public Integer getSocketTO() {
		return socketTO;
	}
	public Integer getSocketConnectTO() {
		return socketConnectTO;
	}
	public boolean isNagle() {
		return nagle;
	}

	public boolean isCompressEnable() {
		return compressEnable;
	}

	public long getMaxIdle() {
		return maxIdle;
	}
	public long getMaintSleep() {
		return maintSleep;
	}

	public long getCompressThreshold() {
		return compressThreshold;
	}
	public String[] getServers() {
		return servers;
	}

	public String[] getMemServers(String key) {
		return PropsHelper.getString(Mem_Props,key,"127.0.0.1:11211").split(",");
	}

	public String getMainSystemName() {
		return mainSystemName;
	}
	public String getDictSystemName() {
		return dictSystemName;
	}
	public String getClientApp() {
		return clientApp;
	}
	public boolean isPrimitiveAsString() {
		return primitiveAsString;
	}
	public boolean isMonitorOpen() {
		return monitorOpen;
	}

	public String getSerializer() {
		return serializer;
	}

	public String getTableobject() {
		return tableobject;
	}
}
