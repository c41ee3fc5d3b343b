package se.jaldenex.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * A simple ssl socket factory.
 */
public class SslSocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory factory;

	/**
	 * Constructs a new instance.
	 */
	private SslSocketFactory(byte[] keystore, char[] password) {
		SSLSocketFactory factory = null;

		try {
			KeyManager[] keyManagers = null;
			if (keystore != null){
				KeyManagerFactory keyManagerFactory = KeyManagerFactory
						.getInstance("SunX509");
				KeyStore ks = KeyStore.getInstance("PKCS12");
				InputStream inStream = new ByteArrayInputStream(keystore);
				ks.load(inStream, (password!=null)?password:new char[]{});
				inStream.close();
				keyManagerFactory.init(ks, password);
				keyManagers = keyManagerFactory.getKeyManagers();
			}

			SSLContext ctx = SSLContext.getInstance("SSL");
			ctx.init(keyManagers, new SslTrustManager[] { new SslTrustManager() },
					 new SecureRandom());
			factory = ctx.getSocketFactory();
		} catch (Exception e) {
			// factory stays null when initialization fails; the cause is printed
			e.printStackTrace();
		}
		this.factory = factory;
	}

	/**
	 * Creates a socket and connects it to the specified port number at the
	 * specified address.
	 * 
	 * @param host
	 *            the host name.
	 * @param port
	 *            the port number.
	 * @return the socket.
	 * @throws IOException
	 *             if an I/O error occurs when creating the socket.
	 * @throws UnknownHostException
	 *             if the host name cannot be resolved.
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		return factory.createSocket(host, port);
	}

	/**
	 * Creates a socket and connects it to the specified port number at the
	 * specified address.
	 * 
	 * @param host
	 *            the host name.
	 * @param port
	 *            the port number.
	 * @param localHost
	 *            the local host name.
	 * @param localPort
	 *            the local port number.
	 * @return the socket.
	 * @throws IOException
	 *             if an I/O error occurs when creating the socket.
	 * @throws UnknownHostException
	 *             if the host name cannot be resolved.
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException, UnknownHostException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	/**
	 * Creates a socket and connects it to the specified port number at the
	 * specified address.
	 * 
	 * @param host
	 *            the host name.
	 * @param port
	 *            the port number.
	 * @return the socket.
	 * @throws IOException
	 *             if an I/O error occurs when creating the socket.
	 * @throws UnknownHostException
	 *             if the host name cannot be resolved.
	 */
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException,
			UnknownHostException {
		return factory.createSocket(host, port);
	}

	/**
	 * Creates a socket and connects it to the specified port number at the
	 * specified address.
	 * 
	 * @param address
	 *            the host address.
	 * @param port
	 *            the port number.
	 * @param localAddress
	 *            the local host address.
	 * @param localPort
	 *            the local port number.
	 * @return the socket.
	 * @throws IOException
	 *             if an I/O error occurs when creating the socket.
	 * @throws UnknownHostException
	 *             if the host name cannot be resolved.
	 */
	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException,
			UnknownHostException {
		return factory.createSocket(address, port, localAddress, localPort);
	}

	/**
	 * Returns a socket layered over an existing socket connected to the named
	 * host, at the given port.
	 * 
	 * @param s
	 *            The existing socket.
	 * @param host
	 *            The host to connect to.
	 * @param port
	 *            The port to connect to.
	 * @param autoClose
	 *            Close the underlying socket when this socket is closed.
	 * @return The socket.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs when creating the socket.
	 * @throws UnknownHostException
	 *             if the host name cannot be resolved.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		return factory.createSocket(s, host, port, autoClose);
	}

	/**
	 * Returns the default cipher suites.
	 * 
	 * @return The default cipher suites.
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	/**
	 * Returns the names of the supported cipher suites.
	 * 
	 * @return The names of the supported cipher suites.
	 */
	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	private static SslSocketFactory INSTANCE = null;
	
	public static void init(byte keystore[], char password[]){
		if (INSTANCE == null){
			INSTANCE = new SslSocketFactory(keystore, password);
		}
	}
	
	public static SocketFactory getDefault(){
		return INSTANCE;
	}
}
