/*
 * Loads the X.509 certificates bundled as resources in one package and keeps them in two static
 * lists: every certificate that parsed, and the subset whose subject names one of a fixed set of
 * organizations. The first call to either getter fills both lists. The chain checks accept a chain
 * when any of its certificates equals an authority, by subject and public key, or when its last
 * entry is signed by that authority.
 */
package se.jaldenex.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import se.jaldenex.general.ResourceHelper;

public class Certificates {
	private static final String CERTIFICATE_PACKAGE = "se.jaldenex.ssl.certs";
	private static final String ROOT_AUTHORITY_ORGANIZATIONS[] = {
		"TimeEdit", "TimeEdit AB", "Evolvera", "Evolvera AB"
	};
	
	private static List<X509Certificate> authorities;
	private static List<X509Certificate> rootAuthorities;
	
	/**
	 * One loadCertificates call assigns both lists, so whichever getter runs first also prepares
	 * the other.
	 */
	public static List<X509Certificate> getTrustedCertificates(){
		if (authorities == null){
			loadCertificates();
		}
		return authorities;
	}
	
	public static List<X509Certificate> getRootAuthorityCertificates(){
		if (rootAuthorities == null){
			loadCertificates();
		}
		return rootAuthorities;
	}
	
	/**
	 * Only the subject principal and the public key are compared; issuer, serial and validity
	 * dates are ignored.
	 */
	public static boolean matches(X509Certificate left, X509Certificate right){
		if (!left.getSubjectX500Principal().equals(right.getSubjectX500Principal())){
			return false;
		}
		PublicKey leftKey = left.getPublicKey();
		PublicKey rightKey = right.getPublicKey();
		if (leftKey.equals(rightKey)){
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isChainTrustedByRootAuthority(X509Certificate[] chain){
		List<X509Certificate> rootCertificates = getRootAuthorityCertificates();
		for (X509Certificate authority: rootCertificates){
			if (isChainTrustedByAuthority(chain, authority)){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isChainTrustedByAuthority(X509Certificate[] chain){
		for (X509Certificate authority: getTrustedCertificates()){
			if (isChainTrustedByAuthority(chain, authority)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Signature verification is only attempted when no chain entry matches the authority directly.
	 */
	private static boolean isChainTrustedByAuthority(X509Certificate[] chain, X509Certificate authority){
		// Check to see if actual certificate
		for (int i=0; i<chain.length; i++){
			if (matches(chain[i], authority)){
				return true;
			}
		}
		
		// check to see if the last certificate of the chain is signed by the authority
		try {
			// Only the final entry is verified; for a chain [leaf, intermediate], the intermediate
			// must be signed by the authority. Any exception here, such as a bad signature or an
			// unsuitable key, counts as not trusted.
			chain[chain.length-1].verify(authority.getPublicKey());
			return true;
		} catch (Exception e){
			//verification unsuccessful
		}
		return false;
	}
	
	
	
	private static void loadCertificates(){
		List<X509Certificate> trustedCertificates = new LinkedList<X509Certificate>();
		List<X509Certificate> rootCertificates = new LinkedList<X509Certificate>();
		
		List<String> certificateFilenames = ResourceHelper.getResourcesInPackage(CERTIFICATE_PACKAGE);
		// With no package listing both lists end up empty, so every chain check returns false.
		if (certificateFilenames == null){
			authorities = trustedCertificates;
			rootAuthorities = rootCertificates;
			return;
		}

		CertificateFactory cf;
		try {
			cf = CertificateFactory.getInstance("X.509");
			for (String filename: certificateFilenames){
				InputStream in = null;
				try {
					in = ResourceHelper.getResourceAsStream(CERTIFICATE_PACKAGE, filename);
					X509Certificate certificate = (X509Certificate)cf.generateCertificate(in);
					if (isRootAuthorityCertificate(certificate)){
						rootCertificates.add(certificate);
					}
					// Root certificates are added here as well, so the root list is always a
					// subset of the trusted list.
					trustedCertificates.add(certificate);
				} catch (CertificateException ce){
					// skip certificates that cannot be parsed
				} finally {
					if (in != null){
						try {
							in.close();
						} catch (IOException ioe){
							// ignore close failure
						}
					}
				}
			}
		} catch (CertificateException ce){
			ce.printStackTrace();
			// The lists stay null on this path, so the next getter call tries loading again.
			throw new RuntimeException(ce);
		} 
				
		authorities = trustedCertificates;
		rootAuthorities = rootCertificates;
	}
	
	private static boolean isRootAuthorityCertificate(X509Certificate certificate){
		String subject = certificate.getSubjectDN().getName();
		for (String org: ROOT_AUTHORITY_ORGANIZATIONS){
			// This is a substring test on the distinguished name, so a listed name also matches a
			// longer organization that begins with it, e.g. an entry X matches "O=X Labs".
			if (subject.indexOf("O="+org)>-1){
				return true;
			}
		}
		return false;
	}
}
