/*
 * Mutable public pair of an IP string and a port number.
 */
package lanreza.netbase;

public class IPEndPoint {
	public String ip;
	public int port;

	public IPEndPoint(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}
}
