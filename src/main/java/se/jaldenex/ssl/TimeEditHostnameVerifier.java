package se.jaldenex.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * A simple class for verifying hostnames by first checking the ssl peer 
 * certificates then the hostname.
 */
public class TimeEditHostnameVerifier implements HostnameVerifier {

	public boolean verify(String hostname, SSLSession session) {
		X509Certificate chain[] = null;
		try {
			chain = (X509Certificate[])session.getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			e.printStackTrace();
			return false;
		}
		if (Certificates.isChainTrustedByRootAuthority(chain)){
			return true;
		}
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}

}
