/*
 * Signs PDF files with PAdES signatures using a key held on a smart card through the SunPKCS11
 * provider. initPKCS11Provider must succeed first: it registers the card's PKCS#11 provider and
 * BouncyCastle, and creates the keystore builder that the other methods read, with this class as
 * the PIN callback. signFile reserves a signature field in an appended revision of the PDF.
 * BouncyCastle then builds a detached CMS over the document's byte ranges, streamed by
 * CMSProcessableRange, with a signing-certificate-v2 attribute, and that CMS is written into the
 * reserved Contents space. getDigitalSignatureAliases lists the card aliases fit for this kind of
 * signature.
 */
package com.zenralia.security.dsig;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.security.pkcs11.wrapper.PKCS11;

import com.zenralia.security.dsig.CardReadersManager.CardReaderInfo;

/**
 * Utility per apporre firme PAdES-BES sui file PDF.
 */
public class PAdESUtil implements CallbackHandler {

	/**
	 * OID of the X.509 key usage extension; getDigitalSignatureAliases accepts a certificate only
	 * when this extension is listed among its critical ones.
	 */
	private static final String KEYUSAGE_OID = "2.5.29.15";
	
	/**
	 * Stays null until initPKCS11Provider reaches its end; every keystore access in this class
	 * goes through it, so that method has to succeed before any other is called.
	 */
	private KeyStore.Builder keyStoreBuilder;
	private Provider provider = null; // il provider è necessario per l'apposizione della firma
	
	/**
	 * Inizializza il provider di gestione della smart card (PKCS#11)
	 * con l'opportuna configurazione del driver del card reader.
	 * 
	 * @param cardReaderInfo la configurazione del lettore e della smart card
	 * @throws Exception
	 */
	public void initPKCS11Provider(CardReaderInfo cardReaderInfo) throws Exception {
		
		// A null cardReaderInfo goes straight to the else branch and fails without touching the
		// current provider or builder.
		if (cardReaderInfo != null) {
			
			try {
				InputStream providerConfig =
						CardReadersManager.buildSpecificCardReaderConfigStream(cardReaderInfo);
				
				// Only on a repeat call: the card library's entry is dropped from the module map
				// that PKCS11 keeps keyed by library path, so the configure below loads the module
				// again rather than finding the one left by the earlier card.
				if (this.provider != null){ 
					Field field = PKCS11.class.getDeclaredField("moduleMap");
					if (field!=null){
					  field.setAccessible(true);
					  Map moduleMap = (Map)field.get(this.provider);
					  if (moduleMap != null){
						  CardsManager.SupportedCard supportedCard = CardsManager.getSupportedCardByAtr(cardReaderInfo);
						  if (supportedCard != null){
							  String libraryFullPathName = supportedCard.getLibraryFullPathName();
							  if (libraryFullPathName != null){
					    		 if (moduleMap.get(libraryFullPathName) != null) {
					    			System.out.println("Rimuovo libraryFullPathName");
					    			moduleMap.remove(libraryFullPathName);
					    		 }
							  }
						  }
					    }
					}
				}
				
				// SunPKCS11 reads a configuration string that starts with "--" as inline settings
				// rather than as a file name, so the stream's whole content is passed directly.
				this.provider = Security.getProvider("SunPKCS11").configure("--" + new String(providerConfig.readAllBytes()));
				// Security.addProvider ignores a provider whose name is already installed, so an
				// earlier instance with the same name is removed first for the new one to take
				// effect.
				if (Security.getProvider(provider.getName()) != null) {
									Security.removeProvider(provider.getName());
								}
				// Esegue il logout in caso di precedente inserimento della smart card
				try {
					((AuthProvider) this.provider ).logout();
				} catch (LoginException e) {
					// Non e' bloccante
					e.printStackTrace();
				}
								
				Security.addProvider(this.provider );

				// Registra BouncyCastle se non ancora presente
				if (Security.getProvider(new BouncyCastleProvider().getName()) == null) {
					// signFile asks for the "BC" CertStore, which needs this provider registered.
					Security.addProvider(new BouncyCastleProvider());
				}
			} catch (Exception e) {
				String errMsg = "Impossibile accedere al driver del lettore del card reader '" +
							cardReaderInfo.getDescription() + "':\n" + e.getMessage();
				System.err.println(errMsg);
				e.printStackTrace();
				throw new Exception(errMsg, e); // incapsula la causa
			}
			
			if (provider == null) {
				System.err.println("PKCS11: nessuna configurazione adatta");
				throw new ProviderException("Impossibile accedere al driver del lettore");
			}
		} else {
			Exception e =  new Exception("Impossibile accedere al driver del lettore: file di configurazione non specificato o non valido.");
			System.err.println(e.getMessage());
			e.printStackTrace();
			throw e;
		}
			
		// The builder loads the PKCS#11 keystore on getKeyStore and uses handle to ask the user
		// for the PIN when the token needs a login.
		KeyStore.CallbackHandlerProtection chp = new KeyStore.CallbackHandlerProtection(this);
		keyStoreBuilder = KeyStore.Builder.newInstance("PKCS11", this.provider, chp);

		System.out.println("Provider inizializzato");
	}

	/**
	 * Returns the path of the new signed PDF; the visible signature box is 100 by 30 units with
	 * its lower-left corner at (x, y) on page 1.
	 */
	public String signFile(File file, String alias, String reason, String location,
				int x, int y ) throws Exception {
		
		String outputFile = null;
		
		if (!file.exists() || !file.isFile()) {
			throw new IOException("Il file non esiste");
		}

	    PrivateKey prvKey = getPrivateKey(alias);
		Certificate[] chain = keyStoreBuilder.getKeyStore().getCertificateChain(alias);
	        // reader and stamper
		
		PdfReader reader = new PdfReader(file.getAbsolutePath());

		// Determina il file di output
		outputFile = file.getAbsoluteFile().getParent() + "/signed." + file.getName();
		// Output goes next to the input, e.g. /docs/a.pdf becomes /docs/signed.a.pdf; '\0' keeps
		// the PDF version and append mode true adds an incremental revision, so earlier signatures
		// remain intact.
		PdfStamper stamper = PdfStamper.createSignature(reader, new FileOutputStream(outputFile),
							'\0', null, true);

		// Existing signature fields are counted to name the new one, e.g. a document with two
		// signatures gets "sig3".
		int numSignatures = reader.getAcroFields().getSignatureNames().size();
				
		// appearance
		PdfSignatureAppearance appearance = stamper.getSignatureAppearance(); 
		
		appearance.setVisibleSignature(
				new Rectangle(x, y, (x + 100), (y + 30)), 1, "sig" + (numSignatures + 1));
		
		appearance.setAcro6Layers(true);
		// Only the chain is given, with no private key, because the signature bytes are produced
		// outside iText below and inserted at close.
		appearance.setCrypto(null, chain, null, null);
		appearance.setSignDate(new GregorianCalendar());
		
		// immagine della firma
		Image image = Image.getInstance(this.obtainByteData("pdf-signature.png"));
		appearance.setSignatureGraphic(image);
		appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
		
		// This Filter/SubFilter pair marks a PAdES signature whose Contents holds a detached CAdES
		// CMS.
		PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("ETSI.CAdES.detached"));		
		dic.setDate(new PdfDate(appearance.getSignDate())); // data della firma
		// The signer name is the CN of the first chain certificate, which is cast to
		// X509Certificate.
		dic.setName(PdfPKCS7.getSubjectFields((X509Certificate)chain[0]).getField("CN"));
		
		if (appearance.getReason() != null) {
			dic.setReason(appearance.getReason());
		}
		if (appearance.getLocation() != null) {
			dic.setLocation(appearance.getLocation());
		}
		
		appearance.setCryptoDictionary(dic);

		// Room reserved for the CMS bytes: 4000 plus every certificate of the chain, which the CMS
		// includes. Contents is written in hex, two characters per byte plus the two angle
		// brackets: csize * 2 + 2.
		int csize = 4000;
		for (int i = 0; i < chain.length; i++) {
			csize += chain[i].getEncoded().length;
		}
		// For example, a chain of two certificates of 1200 and 1500 bytes gives csize 6700 and
		// 13402 reserved Contents characters.
		HashMap<PdfName, Integer> sizes = new HashMap<PdfName, Integer>();
		sizes.put(PdfName.CONTENTS, new Integer(csize * 2 + 2));
		
		// preClose writes the PDF with the placeholder and fixes the byte ranges that
		// getRangeStream returns, so the CMS must be built after this call and before close.
		appearance.preClose(sizes);

		// add output certificates into CMS
		// include the whole certificate chain
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

		// The signer uses RSA with SHA-256, takes the signing-certificate-v2 table as its signed
		// attributes and has no unsigned attributes.
		gen.addSigner(prvKey, (X509Certificate)chain[0],CMSSignedDataGenerator.ENCRYPTION_RSA,
			CMSSignedDataGenerator.DIGEST_SHA256, getImprontaCertificatoFirmatario(alias), null);

		// create the certificate store
		ArrayList<Certificate> list = new ArrayList<Certificate>();

		for (int i = 0; i < chain.length; i++) {
			list.add(chain[i]);
		}

		// Every chain certificate goes into the CMS through this store, which comes from the "BC"
		// provider registered in initPKCS11Provider.
		CertStore chainStore = CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(list), "BC");
		gen.addCertificatesAndCRLs(chainStore);

		CMSProcessable content = new CMSProcessableRange(appearance);
		// false makes the signature detached, so the PDF ranges are hashed but not embedded, and
		// this.provider performs the RSA operation with the card key.
		CMSSignedData signedData = gen.generate(content, false, this.provider);
		byte[] signatureBytes = signedData.getEncoded();
		
		// Zero-padded to exactly csize bytes so the hex string fills the reserved characters.
		byte[] paddedSignature = new byte[csize];
		PdfDictionary closeDict = new PdfDictionary();

		// A CMS longer than csize makes arraycopy throw, and the output file is left unfinished.
		System.arraycopy(signatureBytes, 0, paddedSignature, 0,
				signatureBytes.length);

		closeDict.put(PdfName.CONTENTS, new PdfString(paddedSignature)
				.setHexWriting(true));
		
		// close writes the hex Contents into the reserved space and completes the output file.
		appearance.close(closeDict);

		System.out.println("NOME FILE FIRMATO: " + outputFile);
		
		return outputFile;
	}

	/**
	 * A null password is passed because the PKCS#11 keystore was logged in through the PIN
	 * callback when it was loaded.
	 */
	private PrivateKey getPrivateKey(String alias) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		return  (PrivateKey) keyStoreBuilder.getKeyStore().getKey(alias, null);
	}
	
	/**
	 * Returns an empty array when no certificate qualifies; aliases whose certificate is not X.509
	 * or has no key usage are left out.
	 */
	public String[] getDigitalSignatureAliases() throws KeyStoreException {
		
		List<String> aliases = new ArrayList<String>();
		
		Enumeration<String> allAliases = keyStoreBuilder.getKeyStore().aliases();
		
		while (allAliases.hasMoreElements()) {
			String alias = allAliases.nextElement();
			Certificate cert = keyStoreBuilder.getKeyStore().getCertificate(alias);
			
			if (cert instanceof X509Certificate) {
				X509Certificate x509c = (X509Certificate) cert;
				
				Date now = new Date();
				
				// Validity is checked against the current time; a certificate that is not yet
				// valid also falls to the else branch and is reported with the expired message.
				if (now.after(x509c.getNotBefore()) && now.before(x509c.getNotAfter())) {
					// Index 1 of getKeyUsage is the nonRepudiation bit; the alias is kept only if
					// that bit is set and the key usage extension is critical.
					if (x509c.getKeyUsage() != null && x509c.getKeyUsage()[1] && x509c.getCriticalExtensionOIDs().contains(KEYUSAGE_OID)) {
						aliases.add(alias);
					}
				} else {
					System.err.println("Certificato scaduto. Serial: " + x509c.getSerialNumber());
				}
			}
		}
		
		return aliases.toArray(new String[]{});
	}
	
	/**
	 * Called through the keystore builder's CallbackHandlerProtection; for each PasswordCallback
	 * it shows a modal PIN dialog and hands the typed characters back.
	 */
	@Override
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			// Any callback that is not a PasswordCallback aborts the whole call.
			if (!(callback instanceof PasswordCallback))
				throw new UnsupportedCallbackException(callback,
						"Unsupported Callback "
								+ callback.getClass().getCanonicalName());

			// Chiede PIN
			JPasswordField passwordField = new JPasswordField();

			int result = JOptionPane.showConfirmDialog(null, new Object[] {
					"Inserisci il PIN della tua smart card", passwordField },
					"Smart Card", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);

			// Cancelling or closing the dialog throws OperationCancelledException, so the keystore
			// load and the signing that needed it fail.
			if (result != JOptionPane.OK_OPTION)
				throw new OperationCancelledException(
						"L'utente ha annullato la richiesta del PIN");

			((PasswordCallback) callback).setPassword(passwordField
					.getPassword());
		}
	}
	
	/**
	 * Reads a classpath resource fully into memory in 512-byte chunks; the resource must exist,
	 * since getResourceAsStream returns null otherwise.
	 */
	private byte[] obtainByteData(String filename) throws IOException{
		InputStream is = this.getClass().getClassLoader().getResourceAsStream(filename);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		
		byte[] bytes = new byte[512];
		int len;
	    while ((len = is.read(bytes)) > 0) {
	        bos.write(bytes, 0, len);
	    }
	    byte[] byteData = bos.toByteArray();
	    is.close();
	    bos.close();
		return byteData;
	}
	
	/**
	 * Builds a signed attribute table holding one ESS signing-certificate-v2 attribute, which
	 * binds the signature to the signer's certificate through the SHA-256 hash of its DER encoding
	 * plus its issuer name and serial number.
	 */
	private AttributeTable getImprontaCertificatoFirmatario(String alias) throws GeneralSecurityException, IOException {
		
		X509Certificate signerCertificate = (X509Certificate)keyStoreBuilder.getKeyStore().getCertificate(alias);
		byte[] encodedCert = signerCertificate.getEncoded();
		
		Hashtable<DERObjectIdentifier, Attribute> signedAttrs = new Hashtable<DERObjectIdentifier, Attribute>();
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(encodedCert);
		byte[] certDigest = md.digest();
		
		// The certificate is parsed again as ASN.1 to obtain its issuer and serial in the
		// BouncyCastle types that IssuerSerial takes.
		ASN1InputStream ais = new ASN1InputStream(encodedCert);
		ASN1Sequence asn1Seq = (ASN1Sequence)ais.readObject();
		ais.close();
		
		X509CertificateStructure x509CStructure = new X509CertificateStructure(asn1Seq);
		
		X509Name x509Name = x509CStructure.getIssuer();
		GeneralName generalName = new GeneralName(x509Name);
		GeneralNames generalNames = new GeneralNames(generalName);
		DERInteger serialNum = x509CStructure.getSerialNumber();
		IssuerSerial issuerSerial = new IssuerSerial(generalNames, serialNum);
		
		AlgorithmIdentifier aiSha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		ESSCertIDv2 certId = new ESSCertIDv2(aiSha256, certDigest, issuerSerial);
		
		Attribute attr = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
				new DERSet(new SigningCertificateV2(new ESSCertIDv2[]{certId})));
		signedAttrs.put(attr.getAttrType(), attr);		
		
		return new AttributeTable(signedAttrs);
	}
	
	
	/**
	 * Supplies the CMS generator with the signed parts of the PDF: getRangeStream yields the
	 * document bytes with the Contents placeholder left out, so write only makes sense after
	 * preClose.
	 */
	public class CMSProcessableRange implements CMSProcessable {

		private PdfSignatureAppearance sap;
		/**
		 * The copy buffer is reused across write calls.
		 */
		private byte[] buf = new byte[8192];

		public CMSProcessableRange(PdfSignatureAppearance sap) {
			this.sap = sap;
		}

		public void write(OutputStream outputStream) throws IOException, CMSException {

			InputStream rangeStream = sap.getRangeStream();

			int read = 0;

			while ((read = rangeStream.read(buf, 0, buf.length)) > 0) {
				outputStream.write(buf, 0, read);
			}
		}

		public Object getContent() {
			return sap;
		}
	}
	
}
