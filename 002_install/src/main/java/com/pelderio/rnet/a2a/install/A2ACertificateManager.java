package com.pelderio.rnet.a2a.install;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import com.pelderio.rnet.a2a.client.A2ACertificate;

/**
 * Reads the site certificate the way the A2A service does, and writes the keystore and the
 * password file that the service reads.
 */
public class A2ACertificateManager {

	/** The properties of the last certificate loaded: none before a certificate is loaded */
	private static Properties certProps = new Properties();

	/** Characters of the random keystore passwords */
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * Loads the keystore with the password of the password file, as the service does
	 * 
	 * @param certPath
	 *            the PKCS12 keystore
	 * @param pwdFile
	 *            the encrypted password file
	 * @throws Exception
	 *             if the keystore cannot be read
	 */
	public static void loadKeystore(String certPath, String pwdFile) throws Exception {
		certProps = new Properties();
		A2ACertificate a2aCert = new A2ACertificate(certPath, pwdFile);
		X509Certificate cert = a2aCert.getCertificate();
		certProps.setProperty("userId", a2aCert.getUserId());
		certProps.setProperty("dealerId", a2aCert.getDealerId());
		certProps.setProperty("country", a2aCert.getCountry());
		certProps.setProperty("commonName", "");
		for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
			if (rdn.getType().equalsIgnoreCase("CN")) {
				certProps.setProperty("commonName", rdn.getValue().toString());
			}
		}
		certProps.setProperty("issuerDn", cert.getIssuerX500Principal().getName());
		certProps.setProperty("beginDate", DateFormat.getDateInstance().format(cert.getNotBefore()));
		certProps.setProperty("endDate", DateFormat.getDateInstance().format(cert.getNotAfter()));
	}

	/**
	 * Gets a property of the certificate loaded: userId, commonName, dealerId, country, issuerDn,
	 * beginDate or endDate
	 * 
	 * @param key
	 *            the property
	 * @return its value, null before a certificate is loaded
	 */
	public static String getCertProperty(String key) {
		return certProps.getProperty(key);
	}

	/**
	 * @return a random password of 16 letters and digits
	 */
	public static String generateRandomString() {
		SecureRandom random = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 16; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Writes the private key entry of a PKCS12 file, with its chain, to the keystore under a new
	 * password
	 * 
	 * @param p12File
	 *            the PKCS12 file imported
	 * @param keystorePath
	 *            the keystore written
	 * @param oldPassword
	 *            the password of the PKCS12 file
	 * @param newPassword
	 *            the password of the keystore and of its key
	 * @throws Exception
	 *             on a wrong password or a file without a private key
	 */
	public static void changeCertificatePassword(String p12File, String keystorePath, String oldPassword,
			String newPassword) throws Exception {
		KeyStore in = KeyStore.getInstance("PKCS12");
		FileInputStream fis = new FileInputStream(p12File);
		try {
			in.load(fis, oldPassword.toCharArray());
		} finally {
			fis.close();
		}
		Enumeration<String> aliases = in.aliases();
		String alias = null;
		while (aliases.hasMoreElements()) {
			String a = aliases.nextElement();
			if (in.isKeyEntry(a)) {
				alias = a;
				break;
			}
		}
		if (alias == null) {
			throw new Exception("No private key in " + p12File);
		}
		Key key = in.getKey(alias, oldPassword.toCharArray());
		Certificate[] chain = in.getCertificateChain(alias);

		// The service uses the keystore's first alias, so the key entry is its only entry
		KeyStore out = KeyStore.getInstance("PKCS12");
		out.load(null, null);
		out.setKeyEntry(alias, key, newPassword.toCharArray(), chain);
		FileOutputStream fos = new FileOutputStream(keystorePath);
		try {
			out.store(fos, newPassword.toCharArray());
		} finally {
			fos.close();
		}
	}

	/**
	 * Writes the password file that the service decrypts: one UTF string written through an
	 * object stream, encrypted as a whole
	 * 
	 * @param password
	 *            the keystore password
	 * @param pwdFile
	 *            the password file
	 * @throws Exception
	 *             if it cannot be written
	 */
	public static void storePassword(String password, String pwdFile) throws Exception {
		Cipher cipher = A2ACertificate.getPasswordCipher(Cipher.ENCRYPT_MODE);
		ObjectOutputStream oos = new ObjectOutputStream(new CipherOutputStream(new FileOutputStream(pwdFile), cipher));
		oos.writeUTF(password);
		oos.close();
	}
}
