/*
 * Wraps one socket to a memcached server with buffered streams. It supplies the byte-level steps a
 * client needs: writing and flushing commands, reading fixed-length blocks and CRLF-terminated
 * lines, and encoding values. Values pass through the configured Serializer and then optional
 * GZIP, and flags in MemData record both steps, so a reader must undo them in reverse: unZip, then
 * deserialize. ServerHost sets startTime when it lends the connection out.
 */
package org.quadenix.memcached.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quadenix.common.utils.IOUtil;
import org.quadenix.memcached.client.MemConfig;

public class ServerIO {
	private static Log log = LogFactory.getLog(ServerIO.class);
    private Socket sock;
    private BufferedInputStream in;
    private BufferedOutputStream out;
    private long startTime;
    /**
     * Each connection gets its own Serializer instance from the factory, so connections never
     * share one Kryo object.
     */
    private Serializer serializer = SerializerFactory.getSerializer();
	
    /**
     * Create ServerIO class around an already connected socket.
     *
     * @param sock
     * @throws java.io.IOException if the socket cannot be configured or its streams opened
     */
    public ServerIO(Socket sock) throws IOException {
        // The read timeout comes from socketTO. A read that waits longer throws
        // SocketTimeoutException, which callers see as an IOException.
        this.sock = sock;
        this.sock.setSoTimeout(MemConfig.getInstance().getSocketTO());
        this.sock.setTcpNoDelay(true); // 是否批量发送输出流，还是来有消息就直接发送给服务端
        in = new BufferedInputStream(sock.getInputStream());
        out = new BufferedOutputStream(sock.getOutputStream());
    }

    /**
     * check conn is nornal
     *
     * @throws java.io.IOException if connection fails
     */
    private void checkSocket() throws IOException {
        if (sock == null || !sock.isConnected()) {
            throw new IOException("++++ attempting to write to closed socket");
        }
    }

    /**
     * 序列化对象
     *
     * @param memData memData
     * @throws Exception
     */
    protected void serialize(MemData memData) throws Exception {
    	serializer.serialize(memData);
    }

    /**
     * 反序列化对象
     *
     * @param memData memData
     * @throws Exception
     */
    protected void deserialize(MemData memData) throws Exception {
       	serializer.deserialize(memData);
    }

    /**
     * 压缩对象
     *
     * @param memData memData
     */
    protected void zip(MemData memData) {
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gos = null;
        try {
        	// Compression is skipped when it is disabled or when the encoded bytes are no longer
        	// than compressThreshold. With the default of 20480, a 20480-byte value stays plain
        	// and a 20481-byte value is gzipped.
        	if(!MemConfig.getInstance().isCompressEnable() || memData.byteValue.length <= MemConfig.getInstance().getCompressThreshold()){
    			return;
    		}
            bos = new ByteArrayOutputStream(memData.byteValue.length);
            gos = new GZIPOutputStream(bos);
            gos.write(memData.byteValue, 0, memData.byteValue.length);
            // finish writes the remaining compressed data and the GZIP trailer; without it,
            // toByteArray would return an incomplete stream.
            gos.finish();
            memData.byteValue = bos.toByteArray();
            memData.flags |= SlwMemcachedClient.F_COMPRESSED;
        } catch (IOException e) {
            // If compression fails, byteValue and flags stay unchanged and the error is only
            // logged, so the value is still written uncompressed.
            log.error("IOException while compressing stream: " + e.getMessage());
        } finally {
			IOUtil.closeQuietly(gos);
			IOUtil.closeQuietly(bos);
		}
    }

    /**
     * 解压对象
     *
     * @param memData memData
     * @throws IOException IOException
     */
    protected void unZip(MemData memData) throws IOException {
    	GZIPInputStream gzi = null;
    	ByteArrayOutputStream bos = null;
        try {
            // Bytes without F_COMPRESSED are left untouched, so unZip can run on every value read.
            if ((memData.flags & SlwMemcachedClient.F_COMPRESSED) == SlwMemcachedClient.F_COMPRESSED) {
            	gzi = new GZIPInputStream(new ByteArrayInputStream(memData.byteValue));
            	bos = new ByteArrayOutputStream(memData.byteValue.length);
                // Inflates in chunks of up to 2048 bytes until end of stream. A 5000-byte result,
                // for example, takes at least three reads.
                byte[] tmp = new byte[2048];
                int count;
                while ((count = gzi.read(tmp)) != -1) {
                    bos.write(tmp, 0, count);
                }
                memData.byteValue = bos.toByteArray();
            }
        } catch (IOException e) {
        	log.error("failed to unZip obj", e);
        	throw new IOException("failed to unZip obj");
        } finally {
			IOUtil.closeQuietly(gzi);
			IOUtil.closeQuietly(bos);
		}
    }

    /**
     * Write bytes to buffer.
     *
     * @param b bytes
     * @throws java.io.IOException if IO problem
     */
    public void write(byte[] b) throws IOException {
    	checkSocket();
        out.write(b);
    }
    
    /**
     * Read bytes until the given array is full.
     *
     * @param b byte array
     * @return count of bytes read
     * @throws java.io.IOException if io exception
     */
    public int read(byte[] b) throws IOException {
    	// Keeps reading into the rest of b until b.length bytes have arrived, so it blocks until
    	// the whole block is in or the socket timeout fires.
    	checkSocket();
        int count = 0;
        for (int cnt = 0; count < b.length; count += cnt) {
            cnt = in.read(b, count, b.length - count);
        }
        return count;
    }

    /**
     * Flush buffer.
     *
     * @throws java.io.IOException if problem flushing
     */
    void flush() throws IOException {
    	checkSocket();
        out.flush();
    }

    /**
     * readline
     *
     * @return String
     * @throws IOException IOException
     */
    public String readLine() throws IOException {
    	// Reads one byte at a time until CR is followed by LF. The CR is stored and later removed
    	// by trim, and a CR followed by anything else stays as data. For example, "OK\r\n"
    	// collects "OK\r" and returns "OK", while a bare "\r\n" returns an empty string.
    	checkSocket();
        byte[] b = new byte[1];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        boolean eol = false;
        while (in.read(b, 0, 1) != -1) {
            if (b[0] == 13) {
                eol = true;
            } else if (eol) {
                if (b[0] == 10) {
                    break;
                }
                eol = false;
            }
            bos.write(b, 0, 1);
        }
        // The buffer is empty only when the stream ended before any byte arrived, which is treated
        // as a dead connection.
        if (bos == null || bos.size() <= 0) {
            throw new IOException("++++ Stream appears to be dead, so closing it down");
        }
        return bos.toString().trim();
    }

    /**
     * clear EOL
     *
     * @throws IOException IOException
     */
    public void clearEOL() throws IOException {
    	// Discards input up to and including the next CR LF pair, including any bytes before the
    	// CR and a CR followed by something else. It stops quietly at end of stream.
    	checkSocket();
        byte[] b = new byte[1];
        boolean eol = false;
        while (in.read(b, 0, 1) != -1) {
            if (b[0] == 13) {
                eol = true;
                continue;
            }
            if (eol == false) {
                continue;
            }else if (b[0] == 10) {
                break;
            } else {
                eol = false;
            }
        }
    }

    /**
     * Closes the streams and then the socket quietly, so it does not throw. ServerHost calls it
     * whenever a connection leaves the pool for good.
     */
    public void trueClose() {
    	IOUtil.closeQuietly(in);
    	IOUtil.closeQuietly(out);
    	IOUtil.closeQuietly(sock);
    }

    /**
     * check conn is alive
     *
     * @return boolean
     */
    boolean isAlive() {
        try {
            // Any reply line counts as alive. Only an IOException, such as a timeout or the
            // dead-stream error from readLine, counts as down.
            write("version\r\n".getBytes());
            flush();
            readLine();
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Flush all cached data from this memcached server
     *
     * @return boolean
     */
    boolean flushAll() {
        String command = "flush_all\r\n";
        try {
            write(command.getBytes());
            flush();
            String line = readLine();
            // Only an exact OK reply counts as success; readLine has already trimmed the CR.
            return "OK".equals(line);
        } catch (IOException e) {
            log.error("++++ exception thrown while writing bytes to server on flushAll");
        }
        return false;
    }
    
    public Socket getSocket() {
		return sock;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime() {
		// ServerHost.getServerIO stamps this when it lends out a pooled connection.
		// closeDeadSocket then measures how long the connection has been held.
		this.startTime = System.currentTimeMillis();
	}
}
