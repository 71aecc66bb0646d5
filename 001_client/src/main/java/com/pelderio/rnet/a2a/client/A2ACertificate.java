/*
 * Loads a PKCS12 keystore whose password sits in a separate file, encrypted with a password-based
 * cipher built from a salt, an iteration count and key text kept in system preferences. The
 * constructor decrypts that password, opens the keystore, takes its first alias, and pulls the
 * UID, OU and C values out of the certificate's subject name. encryptMessageWithPrivateKey
 * encrypts text with the private key into Base64, decrypting the password again each time.
 * decryptMessageWithPublicKey reverses this with the certificate's public key.
 */
package com.pelderio.rnet.a2a.client;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class A2ACertificate
{
	private static Preferences	prefs		= Preferences.systemRoot();
	
	private String				   userId		= null;
	private String				   dealerId		= null;
	private String				   country		= null;
	private KeyStore		       keystore		= null;
	private String				   alias		= null;
	private String				   certPath		= null;
	
	private String				  pwdPath		= null;
	private X509Certificate		certificate	= null;
	
	private static final String	CRLF		= System.getProperty("line.separator");
	

	private static String getFromRegistry(final String keyName)
	{
		// An absent key gives the four-letter text null, not a null reference, and that text is
		// then used like any stored value.
		return prefs.get(keyName, "null");
	}
	

	public A2ACertificate(final String certPath, final String pwdPath) throws Exception
	{

		this.certPath = certPath;
		this.pwdPath = pwdPath;


		loadCertificate();


	}
	

	public String decryptMessageWithPublicKey(final String msg) throws Exception
	{
		// The MIME decoder also accepts input that contains line breaks.
		final byte[] raw = Base64.getMimeDecoder().decode(msg);

		final PublicKey publicKey = certificate.getPublicKey();

		final Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		final byte[] stringBytes = cipher.doFinal(raw);
		// UTF-8, matching the encoding encryptMessageWithPrivateKey uses.
		return new String(stringBytes, "UTF8");

	}
	

	private String decryptPassword(final String salt, final String iterationCount, final String keySpec)
			throws Exception
	{
		final Cipher pbeCipher = getPasswordCipher(Cipher.DECRYPT_MODE, salt, iterationCount, keySpec);

		final File pwdfile = new File(pwdPath);
		final FileInputStream fis = new FileInputStream(pwdfile);
		final BufferedInputStream bis = new BufferedInputStream(fis);
		final CipherInputStream cphis = new CipherInputStream(bis, pbeCipher);

		// The file must hold an object stream header and one writeUTF string, encrypted as a
		// whole, since readUTF reads the decrypted bytes in that form.
		final ObjectInputStream ois = new ObjectInputStream(cphis);
		final String pwd = ois.readUTF();

		// Closing the outer stream also closes the cipher and file streams under it.
		ois.close();

		return pwd;

	}
	

	/**
	 * The password file's cipher in the given mode, from the system preferences. The installer
	 * writes the password file with it in ENCRYPT_MODE.
	 */
	public static Cipher getPasswordCipher(final int mode) throws Exception
	{
		return getPasswordCipher(mode, getFromRegistry("a2asalt"), getFromRegistry("a2aiterationcount"),
				getFromRegistry("a2akeyspec"));
	}
	

	private static Cipher getPasswordCipher(final int mode, final String salt, final String iterationCount,
			final String keySpec) throws Exception
	{
		// The salt bytes come from the platform default charset.
		final byte[] salt1 = salt.getBytes();
		int count = 10;
		try
		{
			count = Integer.parseInt(iterationCount);
		}
		catch (final NumberFormatException e)
		{
			// A non-numeric count is only printed, and the count stays 10.
			e.printStackTrace();
		}

		final char pass[] = keySpec.toCharArray();
		// Equal salt, count and key text give an equal key, which lets a file written in
		// ENCRYPT_MODE be read back in DECRYPT_MODE.
		final PBEParameterSpec parm = new PBEParameterSpec(salt1, count);
		final PBEKeySpec keySpecs = new PBEKeySpec(pass);
		final SecretKeyFactory kf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		final SecretKey key = kf.generateSecret(keySpecs);

		Cipher pbeCipher = null;
		pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
		pbeCipher.init(mode, key, parm);

		return pbeCipher;
	}
	

	public String encryptMessageWithPrivateKey(final String msg) throws Exception
	{
		final String pwd = getPassword();
		// The keystore password also opens the private key, under the alias loadCertificate
		// picked.
		final PrivateKey priv = (PrivateKey) keystore.getKey(alias, pwd.toCharArray());

		// PKCS#1 padding caps msg at the modulus size in bytes minus 11, so 245 bytes of UTF-8 for
		// a 2048-bit key.
		final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, priv);
		final byte[] stringBytes = cipher.doFinal(msg.getBytes("UTF8"));
		final String encoded = Base64.getEncoder().encodeToString(stringBytes);

		// The encoder writes one line with no separator; stripping CRLF keeps it a single line.
		return encoded.replaceAll(CRLF, "");
	}
	

	public X509Certificate getCertificate()
	{
		return certificate;
	}
	

	public String getCountry()
	{
		return country;
	}
	

	public String getDealerId()
	{
		return dealerId;
	}
	

	private String getPassword() throws Exception
	{
		return decryptPassword(getFromRegistry("a2asalt"), getFromRegistry("a2aiterationcount"),
				getFromRegistry("a2akeyspec"));
	}
	

	public long getSerialNumber()
	{
		// longValue keeps only the low 64 bits of a longer serial number.
		return certificate.getSerialNumber().longValue();
	}
	

	public String getUserId()
	{
		return userId;
	}
	
	
	private void loadCertificate() throws Exception
	{
		final String pwd = getPassword();

		keystore = KeyStore.getInstance("PKCS12");
		final FileInputStream fis = new FileInputStream(certPath);
		keystore.load(fis, pwd.toCharArray());
		fis.close();
		final Enumeration aliases = keystore.aliases();
		// Only the first alias is used; an empty keystore makes nextElement throw.
		alias = (String) aliases.nextElement();
		final Certificate cert = keystore.getCertificate(alias);
		try
		{
			// A certificate of another type fails this cast and comes out as a plain Exception.
			certificate = (X509Certificate) cert;

			final String subjectDN = certificate.getSubjectDN().getName();
			String userId = null;
			String dealerId = null;
			String country = null;

			// Example: for the subject UID=u1, OU=d7, C=FR this yields userId u1, dealerId d7 and
			// country FR; a missing attribute yields an empty string.
			final int index1 = subjectDN.indexOf("UID=");
			if (index1 == -1)
				userId = "";
			else
			{
				// A value runs to the next comma, or to the end of the name when it comes last.
				if (subjectDN.indexOf(",", index1 + 4) != -1)
					userId = subjectDN.substring(index1 + 4, subjectDN.indexOf(",", index1 + 4));
				else
					userId = subjectDN.substring(index1 + 4);
			}

			final int index2 = subjectDN.indexOf("OU=");
			if (index2 == -1)
				dealerId = "";
			else
			{
				if (subjectDN.indexOf(",", index2 + 3) != -1)
					dealerId = subjectDN.substring(index2 + 3, subjectDN.indexOf(",", index2 + 3));
				else
					dealerId = subjectDN.substring(index2 + 3);
			}

			final int index3 = subjectDN.indexOf("C=");
			if (index3 == -1)
				country = "";
			else
			{
				if (subjectDN.indexOf(",", index3 + 2) != -1)
					country = subjectDN.substring(index3 + 2, subjectDN.indexOf(",", index3 + 2));
				else
					country = subjectDN.substring(index3 + 2);
			}
			this.userId = new String(userId);
			this.dealerId = new String(dealerId);
			this.country = new String(country);
		}
		catch (final ClassCastException cce)
		{
			cce.printStackTrace();
			throw new Exception("Not an X509 certificate");
		}

	}
	
}
