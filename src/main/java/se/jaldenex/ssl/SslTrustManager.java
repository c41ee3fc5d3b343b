/*
 * Accepts a server chain only if it is internally consistent and ends at a trusted certificate. It
 * rejects every client chain. verifyChain checks validity dates and walks from the last
 * certificate to the first, requiring each issuer to be a certificate authority (or itself
 * trusted) and to have signed the entry before it.
 */
package se.jaldenex.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class SslTrustManager implements X509TrustManager {
	private final X509Certificate[] certificates;

	public SslTrustManager() {
		// Takes a snapshot at construction, which also triggers the lazy certificate loading; the
		// array is not refreshed afterwards.
		certificates = Certificates.getTrustedCertificates().toArray(new X509Certificate[0]);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return certificates;
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("Client authentication not supported.");
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Running this first rejects an empty chain before chain[chain.length-1] is read below.
		verifyChain(chain);

		for (X509Certificate root: certificates){
			for (X509Certificate cert: chain){
				if (Certificates.matches(cert, root)){
					return;
				}
			}
			try {
				// Checking [last, root] verifies the root's dates, then that the root signed the
				// last entry. The root always passes the CA test because it matches itself in
				// isTrustedRoot.
				X509Certificate[] keyChain = new X509Certificate[]{chain[chain.length-1], root};
				verifyChain(keyChain);
				return;
			} catch (CertificateException ce){
				// move on
			}
		}
		throw new CertificateException("Could not verify certificate authority.");
	}

	private void verifyChain(X509Certificate[] chain) throws CertificateException {
		if (chain.length != 0) {
			try {
				chain[chain.length - 1].checkValidity();
			} catch (Exception e) {
				throw new CertificateException(e);
			}

			// For a chain of three, i=2 checks that chain[2] signed chain[1], and i=1 checks that
			// chain[1] signed chain[0].
			for (int i = chain.length - 1; i > 0; i--) {
				X509Certificate cert1 = chain[i];
				X509Certificate cert2 = chain[i-1];
				// A negative basic-constraints value marks a non-CA certificate.
				if (cert1.getBasicConstraints() < 0 && !isTrustedRoot(cert1)) {
					throw new CertificateException("Issuer certificate is not a certificate authority.");
				}
				try {
					cert2.verify(cert1.getPublicKey());
					cert2.checkValidity();
				} catch (Exception e) {
					throw new CertificateException(e);
				}
			}
		} else {
			throw new CertificateException("Invalid certificate chain length.");
		}
	}

	private boolean isTrustedRoot(X509Certificate cert) {
		for (X509Certificate root: certificates){
			if (Certificates.matches(cert, root)){
				return true;
			}
		}
		return false;
	}

}
