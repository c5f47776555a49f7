package com.zenralia.security.dsig;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.AuthProvider;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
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
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.NoSuchStoreException;
import org.bouncycastle.x509.X509Store;

import sun.security.pkcs11.wrapper.PKCS11;

import com.zenralia.security.dsig.CardReadersManager.CardReaderInfo;

/** 
 * 
 * CAdESBESUtil class. Lets developers produce CAdES-BES
 * signed documents.
 */
public class CAdESBESUtil implements CallbackHandler
{
    // The OID for the KeyUsage X509 extensions
    private static final String KEYUSAGE_OID = "2.5.29.15";

    // The keystore builder private field.
    private KeyStore.Builder keyStoreBuilder = null;

    // The PKCS11 provider
    private static Provider provider = null;

    /**
     * The CAdESBESUtil class constructor.
     * 
     */
    public CAdESBESUtil( )
    {
    }

    /**
     * Initializes PKCS11 provider.
     *
     * @param cardReaderInfo the card reader information.
     *
     * @exception Exception general exception if the PKCS11 provider cannot be initialized.
     */
    public void initPKCS11Provider( final CardReaderInfo cardReaderInfo ) throws Exception
    {
        // A null reader info skips provider setup entirely and ends in the exception thrown in the
        // else branch below.
        if ( cardReaderInfo != null )
        {
            try
            {
                // Build the providerConfig InputStream contain the
                // configuration specific for the specified card reader
                InputStream providerConfig = CardReadersManager.buildSpecificCardReaderConfigStream( cardReaderInfo );

                // Drop the cached PKCS11 module for this library so that a new provider can load it again
                if ( provider != null )
                {
                    // getDeclaredField throws NoSuchFieldException rather than returning null when
                    // the field is absent; that exception ends in the catch below as a driver
                    // access error.
                    Field field = PKCS11.class.getDeclaredField( "moduleMap" );
                    if ( field != null )
                    {
                        // Reading a non-public field of a sun.* class; runtimes that restrict
                        // reflective access to JDK internals throw here, which also ends in the
                        // catch below.
                        field.setAccessible( true );
                        @SuppressWarnings({"rawtypes","unused"})
                        Map moduleMap = (Map)field.get( provider );
                        if ( moduleMap != null )
                        {
                            // The map is keyed by the library path that CardsManager resolves for
                            // this card, so only that module entry is dropped and other loaded
                            // libraries stay cached.
                            CardsManager.SupportedCard supportedCard = CardsManager.getSupportedCardByAtr( cardReaderInfo );
                            if ( supportedCard != null )
                            {
                                String libraryFullPathName = supportedCard.getLibraryFullPathName();
                                if ( libraryFullPathName != null )
                                {
                                    if ( moduleMap.get( libraryFullPathName ) != null )
                                    {
                                        moduleMap.remove( libraryFullPathName );
                                    }
                                }
                            }
                        }
                    }
                }

                // The provider field is static, so this replaces the provider for every
                // CAdESBESUtil instance, not just this one.
                provider = Security.getProvider( "SunPKCS11" ).configure( "--" + new String( providerConfig.readAllBytes() ) );
                // The provider name comes from the "name" entry of the config, which is always the
                // same here, so a provider from an earlier call must be removed first or
                // addProvider would keep the old one.
                if ( Security.getProvider( provider.getName() ) != null )
                {
                    Security.removeProvider( provider.getName() );
                }
                // A LoginException is only logged, so a provider with no open session is still
                // installed.
                try {
                    ((AuthProvider)provider).logout();
                } catch (LoginException e) {
                    e.printStackTrace();
                }
                Security.addProvider( provider );

                 // BouncyCastle is registered only once; signFile needs it under the name "BC" for
                 // its cert stores.
                 if ( Security.getProvider( new BouncyCastleProvider().getName() ) == null )
                 {
                    Security.addProvider( new BouncyCastleProvider() );
                 }
            } catch ( Exception exception )
            {
                // Any failure in the block above, including reflection and config building, is
                // rethrown with the reader description and the original exception as cause.
                String errMsg = "Impossibile accedere al driver del lettore del card reader '" + cardReaderInfo.getDescription() + "':\n" + exception.getMessage();
                System.err.println( errMsg );
                exception.printStackTrace();
                throw new Exception( errMsg, exception );
            }

            if ( provider == null )
            {
                System.err.println( "PKCS11: nessuna configurazione adatta" );
                throw new ProviderException( "Impossibile accedere al driver del lettore" );
            }

            // This class is its own CallbackHandler, so the PIN prompt in handle() runs when the
            // key store is first loaded, not here.
            KeyStore.CallbackHandlerProtection callbackHandler = new KeyStore.CallbackHandlerProtection( this );

            // keyStoreBuilder stays null until this line runs, so signFile and
            // getDigitalSignatureAliases require a successful call to this method first.
            keyStoreBuilder = KeyStore.Builder.newInstance( "PKCS11", provider, callbackHandler );

            System.out.println( "Provider inizializzato" );
        } else
        {
            Exception exception = new Exception( "Impossibile accedere al driver del lettore: file di configurazione non specificato o non valido." );
            System.err.println( exception.getMessage() );
            exception.printStackTrace();
            throw  exception;
        }
    }

    /**
     * The signFile public method. Produces a CAdESBES signature for the passed file.
     * If into the passed file is already present a CAdESBES signature list, this function
     * adds a new signature for the passed signingAlias.
     *
     * @param baseOriginalFile the file to sign.
     * @param signingAlias the alias of the key to use for generate the signature.
     *
     * @return the generated CMSSignedData.
     * 
     * @exception IOException if unable to access the passed file.
     * @exception UnrecoverableKeyException if the key cannot be recovered.
     * @exception KeyStoreException general KeyStore exception.
     * @exception NoSuchAlgorithmException if a required algorithm is not available.
     * @exception CertificateEncodingException if the certificate encoding is not correct.
     * @exception InvalidAlgorithmParameterException if the cert store parameters are invalid.
     * @exception NoSuchProviderException if no provider was available.
     * @exception CertStoreException if unable to access the certificate storage.
     * @exception CMSException if the signature cannot be generated.
     * @exception NoSuchStoreException if no store was available.
     */
    @SuppressWarnings("deprecation")
    public CMSSignedData signFile( File baseOriginalFile, String signingAlias ) throws IOException, 
                                                                                         UnrecoverableKeyException, 
                                                                                         KeyStoreException, 
                                                                                         NoSuchAlgorithmException, 
                                                                                         CertificateEncodingException, 
                                                                                         InvalidAlgorithmParameterException, 
                                                                                         NoSuchProviderException, 
                                                                                         CertStoreException, 
                                                                                         CMSException, 
                                                                                         NoSuchStoreException
    {
        CMSSignedData cades = null;

        // Missing paths and directories both end in the IOException thrown at the bottom.
        if ( baseOriginalFile.exists() && baseOriginalFile.isFile() )
        {
            // Create a new CMSSignedDataGenerator component
            CMSSignedDataGenerator generator_cades = new CMSSignedDataGenerator();
            CMSProcessable content = null;
            CMSSignedData signedData = null;
            
            // Not a CMS structure: the file is not signed yet
            try {
                // The whole file is loaded to test whether it already parses as CMS signed data; a
                // CMSException leaves signedData null and the file is treated as plain content.
                byte[] fileContent = readFile( baseOriginalFile );
                signedData = new CMSSignedData( fileContent );
            } catch (CMSException ex) {
            }
            
            // For an already signed file the existing signers, certificates and attribute
            // certificates are carried over, so the result holds every earlier signature plus the
            // new one side by side.
            if (signedData != null) {
                // Add the other signatures
                SignerInformationStore signers = signedData.getSignerInfos();
                // "BC" must already be registered as a provider, which initPKCS11Provider ensures.
                CertStore existingCerts = signedData.getCertificatesAndCRLs( "Collection", "BC" );
                X509Store x509Store = signedData.getAttributeCertificates( "Collection", "BC" );
                
                // Add the other certificates
                generator_cades.addCertificatesAndCRLs(existingCerts);
                
                // Add the other attribute certificates
                generator_cades.addAttributeCertificates(x509Store);

                // Add other signerInfos
                generator_cades.addSigners( signers );
                
                // The new signature covers the content the earlier signers signed, not the bytes
                // of the CMS wrapper.
                content = signedData.getSignedContent();
            } else {
                // Not yet signed the file
                content = new CMSProcessableFile( baseOriginalFile );
            }
            
            // Extract the private key from smartcard
            PrivateKey prvKey = getPrivateKey( signingAlias );

            // Extract the signer certificate and its encoded form
            X509Certificate signerCertificate = (X509Certificate)keyStoreBuilder.getKeyStore().getCertificate( signingAlias );
            // The same DER encoding feeds both the certificate hash and the issuer/serial parse,
            // so both identify exactly this certificate.
            byte[] encodedCert = signerCertificate.getEncoded();

            // Prepare the signed attributes
            Hashtable signedAttrs = new Hashtable();

            // Now we'll create a certID, which is an ESSCertIDv2:
            MessageDigest  md = MessageDigest.getInstance( "SHA-256" );
            // The digest covers the full DER certificate and must use the algorithm named in
            // aiSha256 below.
            md.update( encodedCert );
            byte[] certDigest = md.digest();

            // The certificate is parsed again as a BouncyCastle structure to get the issuer name
            // and serial number as ASN.1 types.
            ASN1InputStream  ais = new ASN1InputStream(encodedCert);
            ASN1Sequence asn1Seq = (ASN1Sequence)ais.readObject();
            ais.close();
            X509CertificateStructure x509CStructure = new X509CertificateStructure(asn1Seq);

            X509Name x509Name = x509CStructure.getIssuer();
            GeneralName generalName = new GeneralName( x509Name );
            GeneralNames generalNames = new GeneralNames( generalName );
            DERInteger serialNum = x509CStructure.getSerialNumber();

            // IssuerSerial names the signer certificate by issuer and serial, in addition to the
            // hash.
            IssuerSerial issuerSerial  = new IssuerSerial( generalNames, serialNum );
            AlgorithmIdentifier aiSha256 = new AlgorithmIdentifier( NISTObjectIdentifiers.id_sha256 );
            ESSCertIDv2 certId = new ESSCertIDv2( aiSha256, certDigest, issuerSerial );

            // Now we'll create the signing-certificate-v2 signed attribute.
            Attribute attr = new Attribute( 
               PKCSObjectIdentifiers.id_aa_signingCertificateV2, 
               new DERSet( new SigningCertificateV2( new ESSCertIDv2[] { certId } ) ) 
            );

            // Attributes are keyed by their OID; this table holds only the signing-certificate-v2
            // attribute, which binds the signer certificate into the signed attributes.
            signedAttrs.put( attr.getAttrType(), attr );

            AttributeTable attrTable = new AttributeTable( signedAttrs );

            // Add the signer informations
            generator_cades.addSigner( 
               prvKey, 
               signerCertificate, 
               CMSSignedDataGenerator.ENCRYPTION_RSA, 
               CMSSignedDataGenerator.DIGEST_SHA256, 
               attrTable, 
               null 
            );
            
            // Prepare the cert store collection with the certificate chain
            // saved into the smartcard
            ArrayList<Certificate> list = new ArrayList<Certificate>();
            // A null chain is treated as empty, so only certificates already present in the file
            // reach the output.
            Certificate[] certificates = keyStoreBuilder.getKeyStore().getCertificateChain( signingAlias );
            int length = ( certificates == null ) ? 0 : certificates.length;
            for ( int i = 0; i < length; i++ )
            {
               list.add( certificates[ i ] );
            }

            // Build the store
            CertStore cs = CertStore.getInstance( "Collection", new CollectionCertStoreParameters(list), "BC");

            // Add the certificate chain
            generator_cades.addCertificatesAndCRLs(cs);

            // Generate the signature, encapsulating the content.
            cades = generator_cades.generate( content, true, provider );
        } else
        {
            throw new IOException( "Il file non esiste"  );
        }

        return cades;
    }

    /**
     * Read the passed file into a byte array.
     * 
     * @param file the file to read.
     *
     * @return the content of the file.
     * 
     * @exception IOException if unable to read the file.
     */
    public byte[] readFile( File file ) throws IOException
    {
        // The buffer is sized from the file length at call time; readFully throws EOFException if
        // the file is shorter when read.
        byte[] buffer = new byte[ ( int )file.length() ];
        DataInputStream in = new DataInputStream(new FileInputStream( file ) );
        try
        {
            in.readFully( buffer );
        } finally
        {
            in.close();
        }
        return buffer;
    }

    /**
     * Writes a CAdESBES signed file, from the passed CMSSignedData.
     * 
     * @param CAdESBESFile the destination file for saving content.
     * @param cAdESCMSSignedData the content to write.
     * 
     * @exception IOException if an error occurred during the saving process.
     */
    @SuppressWarnings("resource")
    public void writeCAdESFile( File CAdESBESFile, CMSSignedData cAdESCMSSignedData ) throws IOException
    {
        // Any existing file at this path is overwritten.
        FileOutputStream fwriter = new FileOutputStream( CAdESBESFile  );
        try
        {
            fwriter.write( cAdESCMSSignedData.getEncoded() );
        } finally
        {
            fwriter.close();
        }
    }

    /**
     * Returns the private key for the specified alias.
     * 
     * @param alias the private key alias.
     *
     * @return the extracted private key.
     * 
     * @exception UnrecoverableKeyException if the key cannot be recovered.
     * @exception KeyStoreException general KeyStore exception.
     * @exception NoSuchAlgorithmException if the algorithm for recovering the key cannot be found.
     */
    private PrivateKey getPrivateKey( String alias ) throws UnrecoverableKeyException, 
                                                            KeyStoreException, 
                                                            NoSuchAlgorithmException
    {
        // No per-key password is passed: the card login goes through the builder's callback
        // handler. KeyStore.getKey returns null for an unknown alias.
        return ( PrivateKey )keyStoreBuilder.getKeyStore().getKey( alias, null );
    }

    /**
     * Gets all the certificate alias capable of signing a file.
     *
     * @return the strings array containing all the valid digital signature certificates alias.
     *
     * @exception KeyStoreException general KeyStore exception.
     */
    public String[] getDigitalSignatureAliases() throws KeyStoreException
    {
        List<String> aliases = new ArrayList<String>();
        Enumeration<String> allAliases = keyStoreBuilder.getKeyStore().aliases();
        while ( allAliases.hasMoreElements() )
        {
            String alias = allAliases.nextElement();
            Certificate c = keyStoreBuilder.getKeyStore().getCertificate( alias );

            // Entries without an X.509 certificate are skipped without a message.
            if ( c instanceof X509Certificate )
            {
                X509Certificate x509c = ( X509Certificate )c;
            
                // check if the current time is within the validity period
                Date now= new Date();
                // Both comparisons are strict, so the exact notBefore and notAfter instants count
                // as invalid; not-yet-valid certificates are also logged as expired.
                if ( now.after( x509c.getNotBefore() ) && now.before( x509c.getNotAfter() ) )
                {
                    // nonRepudiation key usage, with a critical KeyUsage extension
                    if ( x509c.getKeyUsage() != null && x509c.getKeyUsage()[1] )
                    {
                        // Only certificates whose KeyUsage extension is marked critical and
                        // carries nonRepudiation are offered for signing.
                        if ( x509c.getCriticalExtensionOIDs().contains( KEYUSAGE_OID ) )
                        {
                            aliases.add( alias );
                        }
                    }
                } else
                {
                    System.err.println( "Certificato scaduto. Serial: " + x509c.getSerialNumber() );
                }
            }
        }

        // Returns an empty array, never null, when no certificate qualifies.
        return aliases.toArray( new String[ 0 ] );
    }

    /**
     * Called by the PKCS11 key store builder when the card needs its PIN; each PasswordCallback
     * opens its own modal dialog.
     */
    @Override
    public void handle(Callback[] callbacks)
        throws IOException, UnsupportedCallbackException {
        for (Callback c : callbacks ) {
            if (c instanceof PasswordCallback) {
                JPasswordField passwordField = new JPasswordField();

                int result = JOptionPane.showConfirmDialog( 
                    null, 
                    new Object[] {
                        "Inserisci il PIN della tua smart card", 
                        passwordField
                    }, 
                    "Smart Card", 
                    JOptionPane.OK_CANCEL_OPTION, 
                    JOptionPane.QUESTION_MESSAGE 
                );
                // Any result other than OK, including closing the dialog, aborts the PIN request.
                if ( result == JOptionPane.OK_OPTION )
                {
                    ((PasswordCallback)c).setPassword( passwordField.getPassword() );
                } else
                {
                   throw new OperationCancelledException( "L'utente ha annullato la richiesta del PIN" );
                }
            } else {
                // Any callback other than a password request rejects the whole request.
                throw new UnsupportedCallbackException( 
                    c, "Unsupported Callback " + c.getClass().getCanonicalName()
                );
            }
        }
    }
}
