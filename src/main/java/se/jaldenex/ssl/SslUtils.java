package se.jaldenex.ssl;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import se.jaldenex.general.Base64;

/**
 * Helper class for SSL sockets.
 */
public class SslUtils {
   /**
    * Get the default TimeEdit implementation of the javax.net.SocketFactory.
    * 
    * @return the default SSL implementation of javax.net.SocketFactory.
    */
   public static SocketFactory getSSLSocketFactory() {
	   return SslSocketFactory.getDefault();
   }
   
   /**
    * Get the class name of the socket factory returned from #getSSLSocketFactory().
    */
   public static String getSSLSocketFactoryClassName(){
	   SocketFactory factory = getSSLSocketFactory();
	   return factory!=null?factory.getClass().getName():null;
   }
   
   /**
	 * Utilize default socket factory from <code>SslSocketFactory</code> when opening
	 * connections.
	 */
   public static URLConnection openConnection(URL url) throws IOException{
	   return openConnection(url, null);
   }

   /**
    * Utilize default socket factory from <code>SslSocketFactory</code> when
    * opening connections.
    * 
    * @param url URL with the connection destination.
    * @param proxy Proxy configuration or null if no proxy should be used
    * @return The URLConnection.
    */
   public static URLConnection openConnection(URL url, Proxy proxy) throws IOException {
      URLConnection urlConnection = proxy != null? url.openConnection(proxy) : url.openConnection();
      if(urlConnection instanceof HttpsURLConnection) {
         ((HttpsURLConnection) urlConnection).setSSLSocketFactory((SSLSocketFactory) getSSLSocketFactory());
         ((HttpsURLConnection) urlConnection).setHostnameVerifier(new TimeEditHostnameVerifier());
      }
      return urlConnection;
   }
   
   /**
    * Initialize factory with key store for signing connections of the local
    * client.
    */
   public static void init(byte keystore[], char password[]){
	   SslSocketFactory.init(keystore, password);
   }
   
   public static void printEncodedCertificate(String path, String dstPath){
		InputStream in = null;
		FileWriter out = null;
		String pem = null;
		try {
			in = new FileInputStream(path );
			pem = Base64.encode(in);
			in.close();
			if (pem != null){
				out = new FileWriter(dstPath);
				out.write(pem);
				out.close();
			}
		} catch (IOException ioe){
			// ignored
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) { }
			try { if (out != null) out.close(); } catch (IOException e) { }
		}

   }
}
