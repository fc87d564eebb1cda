/* Replacement of the broker client library's server address, written from its callers (BrokerService). */
package pt.com.tordevik.client.nio.server;

public class HostInfo {
	private final String hostname;
	private final int port;
	private int readerIdleTime;
	private int writerIdleTime;

	public HostInfo(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public int getReaderIdleTime() {
		return readerIdleTime;
	}

	/** Milliseconds without a read before the connection is closed; 0 never. */
	public void setReaderIdleTime(int readerIdleTime) {
		this.readerIdleTime = readerIdleTime;
	}

	public int getWriterIdleTime() {
		return writerIdleTime;
	}

	/** Milliseconds without a write before a ping is sent; 0 never. */
	public void setWriterIdleTime(int writerIdleTime) {
		this.writerIdleTime = writerIdleTime;
	}
}
