import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import lanreza.netbase.BaseHeader;
import lanreza.netbase.BaseSession;
import lanreza.netbase.Interface.BaseSessionListen;
import lanreza.netbase.Interface.IChannel;
import lanreza.netbase.Interface.IExchangeServer;

/**
 * netbase in use: an echo server and its client over 127.0.0.1, each end wrapped in a BaseSession.
 * Run after the build: java -cp target/classes example/Echo.java hello world
 */
public class Echo {

	static CountDownLatch echoes;
	static final CountDownLatch destroyed = new CountDownLatch(2);

	/** the caller's part for one session: its listener, its channel and the exchange server behind it */
	static class Peer implements BaseSessionListen, IChannel, IExchangeServer {
		final String name;

		Peer(String name) {
			this.name = name;
		}

		public void OnReadMessage(BaseSession session, BaseHeader header, byte[] body) {
			if (name.equals("server")) {
				header.setSource("server");
				session.SendMessage(header, body, null);
			} else {
				System.out.println("echo type " + header.getType() + " from " + header.getSource() + ": "
						+ new String(body, StandardCharsets.UTF_8));
				echoes.countDown();
			}
		}

		public void OnAgainConnect() {
		}

		public IExchangeServer getExchangeServer() {
			return this;
		}

		public void DestroySession(IChannel channel) {
			System.out.println("DestroySession " + name);
			destroyed.countDown();
		}
	}

	static void start(BaseSession session, String name) {
		session.setBsl(new Peer(name));
		session.setActive(true, true);
	}

	public static void main(String[] args) throws Exception {
		echoes = new CountDownLatch(args.length);
		ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		BaseSession client = new BaseSession();
		client.Attach(SocketChannel.open(listener.getLocalAddress()));
		start(new BaseSession(listener.accept()), "server");
		start(client, "client");
		for (String word : args)
			client.SendMessage(word.getBytes(StandardCharsets.UTF_8), 1, 0, (short) 0, "server", "client", null, null);
		echoes.await();
		client.cannel();
		destroyed.await();
	}
}
