/*
 * Verifies a PKCS#7 signature passed as a string with the IAIK toolkit and records per-signer
 * results. verifySignature parses the ContentInfo, takes the signed text from the call or from the
 * signature, then calls myVerifySignerInfos. That method sizes the parallel result arrays and
 * calls myVerify(int, String) for each signer. Each call resolves the signer's public key, from
 * the security base or from the certificate embedded in the signature, and then checks the digests
 * in myVerify(PublicKey, int, String). The getters and verificarFirmante read the arrays filled by
 * the last verifySignature call, so they are only meaningful after it.
 */
package ar.org.rensatec.pki;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each instance keeps the parsed signature and the per-signer results of its latest
 * verifySignature call in fields, so one instance serves one verification at a time.
 */
public class MyVerifyPKCS7Signature extends MyAbstractVerifySignature
{
  /**
   * Set by verifySignature while parsing; it stays null if parsing fails early, and the catch
   * block uses that to report where the error occurred.
   */
  private ContentInfo        ci = null;
  /**
   * The SignedData read from ci; every verification step and
   * getSignersX509CertificatesFromSignature read signer infos and certificates from here.
   */
  private SignedDataStream   sd = null;
  /**
   * When true, the signer key comes from verifChainFromSecurityBase and a certificate missing from
   * the signature is only a warning; when false, the embedded certificate is required and checked
   * by the base class.
   */
  private boolean bCertificatesFromSecurityBase = true;
  /**
   * Consulted only on the security-base path: true builds and verifies a full chain, false accepts
   * a single trusted certificate.
   */
  private boolean bVerifyChain = true;
  /**
   * The arrays below are parallel and indexed by signer position; crearArreglos sizes them all to
   * the number of SignerInfos.
   */
  private X509Certificate [] aSignerX509Certs = null;
  private String [] aIssuerDNs = null;
  private String [] aSignerDNs = null;
  private BigInteger [] aSignerSerials = null;
  /**
   * Set only when a public key was obtained for that signer, holding the digest comparison result.
   */
  private boolean [] aVerifFirma = null;
  /**
   * Date text from the signingTime attribute, filled only for signers that verified.
   */
  private String [] aTimestamp = null;
  /**
   * String form of each signer's encrypted digest, produced by byte2String.
   */
  private String [] aFirmas = null;
  private static final Log log = LogFactory.getLog( MyVerifyPKCS7Signature.class );

  public MyVerifyPKCS7Signature(ResourceBundle messages, Properties properties,
                                String szLdapPrefix, String szDiskCertsPath)
  {
    super(messages, properties, szLdapPrefix, szDiskCertsPath);
  }


  /**
   * Uses "FDig." as the LDAP prefix and no disk certificate path.
   */
  public MyVerifyPKCS7Signature(ResourceBundle messages, Properties properties)
  {
    this(messages, properties, "FDig.", null);
  }

  public MyVerifyPKCS7Signature()
  {
    this(null, null, null, null);
  }

  /**
   * Resets only the per-signer arrays; ci and sd are overwritten by the next parse.
   */
  protected void clear()
  {
    super.clear();
    aIssuerDNs = null;
    aSignerX509Certs = null;
    aSignerDNs = null;
    aSignerSerials = null;
    aVerifFirma = null;
    aTimestamp = null;
    aFirmas = null;
  }

  /**
   * Replaces all seven arrays with fresh ones of the same length, so no results from a previous
   * run survive.
   */
  private void crearArreglos(int nTamanio)
  {
    aIssuerDNs = new String [nTamanio];
    aSignerX509Certs = new X509Certificate [nTamanio];
    aSignerDNs = new String [nTamanio];
    aSignerSerials = new BigInteger [nTamanio];
    aVerifFirma = new boolean [nTamanio];
    aTimestamp = new String [nTamanio];
    aFirmas = new String [nTamanio];
  }

  public boolean getCertificatesFromSecurityBase()
  {
    return bCertificatesFromSecurityBase;
  }

  public void setCertificatesFromSecurityBase(boolean bCertsFromSecBase)
  {
    bCertificatesFromSecurityBase = bCertsFromSecBase;
  }

  public boolean getVerifyChain()
  {
    return bVerifyChain;
  }

  public void setVerifyChain(boolean bVerifyChainParam)
  {
    bVerifyChain = bVerifyChainParam;
  }

  public void debugParams()
  {
    super.debugParams();
    log.debug("MyVerifyPKCS7Signature: bCertificatesFromSecurityBase: "+
               (getCertificatesFromSecurityBase()?"SI":"NO")+"\n");
    log.debug("MyVerifyPKCS7Signature: bVerifyChain: "+
               (getVerifyChain()?"SI":"NO")+"\n");
  }

  public void DumpAttributes(Attribute [] attributes)
    {
      // Expects a non-null array; each attribute is logged at debug level.
      for (int i=0;i<attributes.length;i++)
      {
        log.debug(attributes[i].toString());
      }
    }

  // le ponemos el digest bueno
    public void FixAttributes(Attribute [] attributes, byte calcmd[])
    {
      Attribute attribute;
      for (int i=0;i<attributes.length;i++)
      {
        attribute=attributes[i];
        // Every messageDigest attribute has its first value overwritten in place with calcmd, so
        // the caller's attribute objects are changed.
        if (attribute.getType().equals(ObjectID.messageDigest))
        {
          log.debug("Encontro md");
          ASN1Object[] asnValue=attribute.getValue();
          asnValue[0].setValue(calcmd);
        }
      }
    }

  /**
   * Returns false when calcmd is null or no messageDigest attribute exists. Only the first such
   * attribute is compared, and MessageDigest.isEqual compares the bytes.
   */
  private boolean messageDigestMatches(Attribute [] attributes, byte calcmd[])
    throws CodingException
  {
    if (calcmd == null)
      return false;
    for (int i=0;i<attributes.length;i++)
    {
      if (attributes[i].getType().equals(ObjectID.messageDigest))
      {
        ASN1Object[] asnValue=attributes[i].getValue();
        return (asnValue != null) && (asnValue.length > 0) &&
               MessageDigest.isEqual((byte []) asnValue[0].getValue(), calcmd);
      }
    }
    return false;
  }

  /**
   * Checks signer i against texto with the given key. It digests the text and, if signed
   * attributes exist, requires their messageDigest to match. It then digests the DER SET OF those
   * attributes. The encrypted digest is recovered with pk and compared against the last digest
   * computed. Any Throwable yields false with an error message set.
   */
  public boolean myVerify(PublicKey pk, int i,String texto)
  {
    boolean ret=false;
    SignerInfo [] si=null;
    byte [] calcmd=null;
    byte [] abyte2 = null;
    try
    {
      si=sd.getSignerInfos();
      Attribute [] aatribute=si[i].getAuthenticatedAttributes();
      AlgorithmID algorithmid=si[i].getDigestAlgorithm();
      String algorithmdesc= algorithmid.getImplementationName();
      String algorithmname = algorithmid.getName();

      log.debug("algId="+algorithmid+" - algImplementationName="+
                algorithmdesc+" - algName="+algorithmname+" - toString="+
                algorithmid.toString());


      // truchada sin ninguna clase de dudas: se recorta desde "with"
      int idx=algorithmname.toLowerCase().indexOf("with");
      if (idx>0)
      {
        algorithmname=algorithmname.substring(0,idx);
      }

      log.debug("Algorithmname despues de nuestra truchada="+algorithmname);
      // fin truchada
      try
      {
        // The text is encoded with the platform default charset; if calcDigest throws, calcmd
        // stays null and the attribute check below fails.
        calcmd = calcDigest(texto.getBytes(), algorithmname);
      } catch (Exception e)
      {
        setErrorMessage("myVerify() Exception I:" + e.getMessage());
        log.error("myVerify() Exception I: ", e);
      }
      // Registers the computed content digest with the SignedDataStream for this algorithm, then
      // reads it back as the comparison value for the case without signed attributes.
      sd.setMessageDigest(algorithmid,calcmd);

      abyte2=sd.getMessageDigest(algorithmid);
      log.debug("abyte2(MDig)="+byte2String(abyte2));

      if (aatribute!=null)
      {
        DumpAttributes(aatribute);
        // The signed attributes carry the content digest, so a mismatch here rejects the signature
        // before any public key operation.
        if (!messageDigestMatches(aatribute, calcmd))
        {
          setErrorMessage("myVerify(): El digest del mensaje no coincide con el atributo firmado");
          log.error("myVerify(): El digest del mensaje no coincide con el atributo firmado");
          return false;
        }
        log.debug("Obteniendo el SignedDigest");
        byte [] abyte0=sd.getSignedDigest(i);

        log.debug("abyte0(SDig)="+byte2String(abyte0));

        // With signed attributes the signature covers their DER encoding as a SET OF, so the value
        // to compare is replaced by that digest.
        abyte2=calcDigest(DerCoder.encode(ASN.createSetOf(aatribute)),algorithmid);
        log.debug("abyte2(AADig)="+byte2String(abyte2));
      }

      byte [] ed = si[i].getEncryptedDigest();

      // Stored before the comparison, so failing signers also get an entry; getSignersAndFirmas
      // filters them out through aVerifFirma.
      aFirmas[i] = byte2String(ed);
      log.debug("Encrypted Digest("+Integer.toString(ed.length)+
                " a "+Integer.toString(aFirmas[i].length())+")="+aFirmas[i]);

      // myGetDigest recovers the digest from the encrypted value with pk, and comparaDigest
      // decides the result against abyte2.
      byte [] abyte1 = myGetDigest(pk, ed,null);
      ret=comparaDigest(abyte1,abyte2);
      return ret;
    }
    catch (Throwable e)
    {
      log.error("myVerify() Throwable II: ",e);
      setErrorMessage("myVerify() Throwable II:"+e.getMessage());
      return false;
    }
  }

  /**
   * Returns the chain ordered from the signer certificate upward. It needs either leafCert with
   * aCerts, or issuer_DN with signerSerial; otherwise it throws CertificateException. If the
   * starting certificate is itself in the security base, the chain has just that one entry. When
   * the walk never reaches the security base and bErrorSinoEnBDConfiable is true, null is returned
   * and an error message is set.
   */
  public X509Certificate [] buildCertificateChain(X509Certificate leafCert,
                                                  X509Certificate [] aCerts,
                                                  String issuer_DN,
                                                  BigInteger signerSerial,
                                                  boolean bErrorSinoEnBDConfiable)
    throws CertificateException
  {
    MyCertifSecurityBaseInterface pMcsb = null;
    Vector vec = null;
    Principal pPpal = null;
    boolean bEncontroEnBDConfiable = false;
    X509Certificate x509Cert = null;
    X509Certificate [] aCertsRet = null;
    BigInteger signer_serial = null;
    String szSubjectDN = null;
    String szIssuerDN = null;

    if ( ( (leafCert != null && aCerts != null) ||
           (issuer_DN != null && signerSerial != null) ) )
    {
      int lenCerts = (aCerts != null)?aCerts.length:0;
      // Initial capacity is the number of signature certificates, growing one element at a time.
      vec = new Vector(lenCerts, 1);

      // Without an issuer DN the start is looked up by the leaf's subject DN and serial; otherwise
      // by serial and issuer DN.
      if (issuer_DN == null)
      {
         szSubjectDN = leafCert.getSubjectDN().getName();
         signer_serial = leafCert.getSerialNumber();
      }
      else
      {
         szIssuerDN = issuer_DN;
         signer_serial = signerSerial;
      }
      pMcsb = getMyCertifSecurityBase();

      x509Cert = pMcsb.searchCertificate(szSubjectDN,signer_serial,szIssuerDN);
      bEncontroEnBDConfiable = (x509Cert != null);

      // Falls back to the embedded leaf, which is null when only issuer DN and serial were given,
      // and the result is then an empty chain.
      if (!bEncontroEnBDConfiable) {
          x509Cert = leafCert;
      }

      if (x509Cert != null)
      {
        vec.add( x509Cert );
        log.debug("buildCertificateChain: agregamos "+
                  x509Cert.getSubjectDN().getName());
      }

      // The walk ends either when a certificate comes from the security base (it is appended last)
      // or when no issuer match remains.
      while ( (x509Cert != null) && (!bEncontroEnBDConfiable) )
      {
        pPpal = x509Cert.getIssuerDN();
        // Each step looks in the security base by issuer DN first; only on a miss are the
        // signature's certificates searched, and the first subject DN match not yet in the chain
        // wins (a self-signed root ends the walk).
        x509Cert = pMcsb.searchCertificate(pPpal.getName(), null);
        bEncontroEnBDConfiable = (x509Cert != null);
        if (!bEncontroEnBDConfiable) {
          for (int i = 0; (i < lenCerts) && (x509Cert == null); i++) {
              if (aCerts[i].getSubjectDN().equals(pPpal) && !vec.contains(aCerts[i])) {
                  x509Cert = aCerts[i];
              }
          }
        }

        if (x509Cert != null)
        {
          vec.add( x509Cert );
          log.debug("buildCertificateChain: agregamos "+
                    x509Cert.getSubjectDN().getName());
        }
      } //while
      log.info("buildCertificateChain: bEncontroEnBDConfiable: "+
                bEncontroEnBDConfiable);

      // The array is allocated only when the chain is acceptable: anchored in the security base or
      // not required to be.
      if (bEncontroEnBDConfiable || !bErrorSinoEnBDConfiable) {
        aCertsRet = new X509Certificate [vec.size()];
      }

      log.debug("--- buildCertificateChain ("+vec.size()+" elementos)"
                + "--- comienzo ---");
      for (int i = 0; i < vec.size(); i++)
      {
        x509Cert = (X509Certificate) vec.elementAt(i);
        log.debug("Certif "+i+" de la cadena:"+x509Cert.getSubjectDN()+
                   " ("+x509Cert.getSerialNumber()+")");
        if (bEncontroEnBDConfiable || !bErrorSinoEnBDConfiable) {
          aCertsRet[i] = x509Cert;
        }
      } // for
      log.debug("--- buildCertificateChain --- fin ---");


      // si no se encontro en la base confiable, error
      if (!bEncontroEnBDConfiable && bErrorSinoEnBDConfiable)
      {
        setErrorMessage("CERTIFICADO INEXISTENTE",
                        ((szSubjectDN!=null)?" DN:"+szSubjectDN: "")+
                         ((szIssuerDN!=null)?" IssuerDN:"+szIssuerDN: "")+
                        " Nro.Serie:"+signer_serial+" "+
                        pMcsb.getErrorMessage());
      }
    }
    else
    {
      throw new CertificateException("Sin certificados");
    }

    return aCertsRet;
  }

  /**
   * Returns the signer's public key, or null on any failure. With chain verification, a chain
   * anchored in the security base must verify and start with the expected serial. Without it, the
   * embedded certificate must be trusted, or a certificate must be found by serial and issuer DN.
   * On success it records the certificate, subject DN and serial at index i.
   */
  public PublicKey verifChainFromSecurityBase(int i,
                                              X509Certificate signer_cert,
                                              String issuer_DN,
                                              BigInteger signerSerial)
  {
     PublicKey pk = null;
     String szSubjectDN = null;
     BigInteger signer_serial = null;
     X509Certificate [] aCadena = null;
     X509Certificate x509Cert = null;
     boolean bRes = false;
     String rutina = "verifChainFromSecurityBase";

     // The subject DN stays null when the signature carries no certificate, so aSignerDNs[i] is
     // null and getSignersAndFirmas omits that signer.
     if (signer_cert != null)
     {
        szSubjectDN = signer_cert.getSubjectDN().getName();
        signer_serial = signer_cert.getSerialNumber();
     }
     else
     {
        signer_serial = signerSerial;
     }
     try
     {
       if ( getVerifyChain() )
       {
         aCadena = buildCertificateChain(signer_cert,
                                         getSignersX509CertificatesFromSignature(),
                                         issuer_DN, signerSerial, true);
         if (aCadena != null)
         {
           bRes = verifyChain(aCadena);
         }
         if (bRes)
         {
           // Guards against a chain built from a different certificate; for example, expected
           // serial 10 with aCadena[0] serial 11 fails with an error message.
           if (signer_serial.equals(aCadena[0].getSerialNumber()))
             aSignerX509Certs[i] = aCadena[0];
           else
           {
             bRes = false;
             log.error(rutina+": "+
                       "Se esperaba el certif con serie: "+signer_serial+
                       " y se obtuvo el certif con serie: "+aCadena[0].getSerialNumber());

             setErrorMessage("ERROR EN LA VERIFICACION DE LA FIRMA",
                             rutina+"ERROR en el armado de la cadena de verificacion");
           }
         }
         else
         {
           log.error(rutina+": "+"ERROR en la verificacion de la cadena de certif.");
         }
       } // if ( getVerifyChain() )
       else // ! getVerifyChain()
       {
         if (signer_cert != null)
         {
           x509Cert = signer_cert;
           bRes = isTrustedCertificate(x509Cert);
         }
         else
         {
            x509Cert = getMyCertifSecurityBase().searchCertificate(null,
                                                                   signerSerial,
                                                                   issuer_DN);
           bRes = (x509Cert != null);
         }
         if (bRes)
           aSignerX509Certs[i] = x509Cert;
         else
         {
           log.error(rutina+": "+"En la verificacion del certif.");
         }
       } // ! getVerifyChain()
       // The DN and serial are recorded only for an accepted certificate, and the key is read from
       // whichever certificate was stored at index i.
       if (bRes)
       {
         aSignerDNs[i] = szSubjectDN;
         aSignerSerials[i] = signer_serial;

         if (aSignerX509Certs[i] != null)
         {
           pk = aSignerX509Certs[i].getPublicKey();

           log.debug(rutina+": "+"signer_cert PK: " + pk.toString());
         }
       }
     }
     catch (Throwable e)
     {
       log.error(rutina+" Throwable: ", e);
       setErrorMessage(rutina+" Throwable:"+e.getMessage());
     }

     return pk;
  } // verifChainFromSecurityBase

  public PublicKey verifCertifFromSignature(int i,X509Certificate signer_cert)
  {
    // Delegates the whole check to the base class; a null result makes myVerify(int, String) skip
    // the digest comparison.
    return super.verifEsteCertif(signer_cert);
  }

  /**
   * Works in three guarded phases: read issuer and serial from SignerInfo i, fetch the embedded
   * certificate, then obtain the key and check the digest. Only the first phase and a missing
   * certificate without security-base mode abort early; a null key leaves the result false.
   */
  public boolean myVerify(int i,String texto)
  {
    SignerInfo [] signer_infos = null;
    IssuerAndSerialNumber isn = null;
    PublicKey pk = null;
    X509Certificate signer_cert = null;
    String szCartel = null;
    boolean ret = false;

    try
    {
      signer_infos = sd.getSignerInfos();

      isn = signer_infos[i].getIssuerAndSerialNumber();
      if (isn == null)
      {
        setErrorMessage("myVerify(): No se pudo obtener el IssuerAndSerialNumber");
        return false;
      }
      aIssuerDNs[i] = isn.getIssuer().getName();
      aSignerSerials[i] = isn.getSerialNumber();
    }
    catch (Throwable e)
    {
      szCartel = "myVerify() Throwable 1: ";
      log.error(szCartel, e);
      setErrorMessage(szCartel + e.getMessage());
      return false;
    }

    try
    {
      // When this fails in security-base mode, signer_cert stays null and the security base is
      // searched by issuer DN and serial instead.
      signer_cert = sd.getCertificate(isn);
    }
    catch (Throwable e)
    {
      szCartel = "myVerify() No se puede recuperar de la firma el certificado de "+
                 "SerialNumber="+aSignerSerials[i]+" IssuerDN="+aIssuerDNs[i];
      if ( getCertificatesFromSecurityBase() )
      {
        log.warn(szCartel, e);
      }
      else
      {
        log.error(szCartel, e);
        setErrorMessage(szCartel + e.getMessage());
        return false;
      }
    }

    try
    {
      if ( getCertificatesFromSecurityBase() )
      {
        pk = verifChainFromSecurityBase(i, signer_cert, aIssuerDNs[i], aSignerSerials[i]);
      }
      else
      {
        pk = verifCertifFromSignature(i, signer_cert);
      }
      if (pk != null)
      {
        ret = myVerify(pk, i, texto);
        // aVerifFirma[i] is written only here, so a signer whose key could not be obtained keeps
        // false.
        aVerifFirma[i] = ret;
      }
    }
    catch (Throwable e)
    {
      szCartel = "myVerify() Throwable 2: ";
      log.error(szCartel, e);
      setErrorMessage(szCartel + e.getMessage());
    }
    return ret;
  }

  /**
   * Returns true only when every signer verifies; zero signers or any exception gives false. The
   * loop stops at the first failing signer, so later array entries stay null or false.
   */
  public boolean myVerifySignerInfos(String strTexto)
  {
    boolean ret = false;

    try
    {
       SignerInfo [] signer_infos = sd.getSignerInfos();
       if (signer_infos.length > 0)
       {
          boolean ret_aux = true;

          // Arrays are sized before the loop, so every index used by myVerify and the getters
          // exists.
          crearArreglos(signer_infos.length);

          for (int i=0;i<signer_infos.length && ret_aux;i++)
          {
             try
             {
               ret_aux=myVerify(i,strTexto);
               log.debug("myVerify("+i+")="+ret_aux);

               if (ret_aux)
               {
                 Attribute signingTime = signer_infos[i].getAuthenticatedAttribute(ObjectID.signingTime);

                 if (signingTime != null)
                 {
                   // The first value of signingTime is decoded as a time choice, and Date.toString
                   // gives the stored text.
                   ChoiceOfTime cot = new ChoiceOfTime(signingTime.getValue()[0]);
                   aTimestamp[i] = cot.getDate().toString();
                   log.debug("This message has been signed at "+aTimestamp[i]);
                 }

                 Attribute contentType = signer_infos[i].getAuthenticatedAttribute(ObjectID.contentType);
                 if (contentType != null) {
                     log.debug("The content has PKCS#7 content type " + contentType.getValue()[0]);
                 }
               }
               else
               {
                 // Sets the general error message for a signature that does not verify; more
                 // specific messages come from the inner calls.
                 setPrimaryErrorMessage("FIRMA INVALIDA");
               }
             }
             catch (CodingException ex)
             {
               ret_aux = false;
               setErrorMessage("myVerifySignerInfos() CodingException:"+ex.getMessage());
               log.error("Attribute decoding error: ", ex);
             }
             catch (Throwable ex)
             {
               ret_aux = false;
               setErrorMessage("myVerifySignerInfos() Throwable II:"+ex.getMessage());
               log.error("myVerifySignerInfos() Throwable II: ", ex);
             }
          }
          ret = ret_aux;
       }
       else
       {
         setErrorMessage("myVerifySignerInfos():No trae informacion de los firmantes");
         log.warn("myVerifySignerInfos(): No trae informacion de los firmantes");
       }
    }
    catch(Throwable e)
    {
      setErrorMessage("myVerifySignerInfos() Throwable I:" + e.getMessage());
      log.error("myVerifySignerInfos() Throwable I: ", e);
    }

    return ret;
  }

  /**
   * Parses strFirma into a ContentInfo and, for signedData, matches the text against the mode. A
   * non-EXPLICIT mode expects no text and reads it from the signature, while EXPLICIT requires it.
   * Any other content type returns false without an error message.
   */
  public boolean verifySignature(String strFirma,String strTexto)
  {
    boolean ret = false;

    clear();
    debugParams();

    log.info("verifySignature(): Longitud firma: " +
                Integer.toString(strFirma.length()) + "\n");
    log.info("verifySignature(): Firma: [" + strFirma + "]\n");

    try
    {
      // StringBufferInputStream keeps only the low eight bits of each char, so strFirma must hold
      // one byte per character.
      StringBufferInputStream sbis =
        new StringBufferInputStream(strFirma);

      ASN1 obj = new ASN1(sbis);
      ci = new ContentInfo(obj.toASN1Object());

      log.info("El tipo del contenido del objeto PKCS7 es: " +
                  ci.getContentType() + " y " + (ci.hasContent() ? "" : "NO ") +
                  "tiene contenido. [" + ci.toString(true) + "]");

      if ( ci.getContentType().equals(ObjectID.pkcs7_signedData) ) // SignedData PKCS #7
      {
        sd = (SignedDataStream) ci.getContent();
        if ( sd != null )
        {
          if (sd.getMode() != SignedDataStream.EXPLICIT) // SIN TRAER TEXTO (IMPLICIT u otro)
          {
            ret = true;

            // If text is supplied in implicit mode, only an error message is recorded; ret stays
            // true and the supplied text is what gets verified.
            if ( (strTexto == null) || (strTexto.length() == 0) )
            {
              strTexto = getSignedDataFromSignature();
            }
            else
              setErrorMessage("verifySignature(): Sobra el buffer firmado (implicito)");
          }
          else // EXPLICIT
          {
            if ( (strTexto != null) && (strTexto.length() != 0) )
              ret = true;
            else
              setErrorMessage("verifySignature(): Falta el buffer firmado (explicito)");
          }
          if (ret) // valores de strFirma y strTexto OK
          {
             log.info("verifySignature(): Longitud datos: " +
                         Integer.toString(strTexto.length()) + "\n");
             log.debug("verifySignature(): Datos: [" + strTexto + "]\n");
             // The final result comes solely from checking the signer infos against the resolved
             // text.
             ret = myVerifySignerInfos(strTexto);
          }
        }
        else
          setErrorMessage("verifySignature(): NO Signed Data");
      }
    } catch (Throwable e)
    {
      setErrorMessage("verifySignature() Throwable I:" + e.getMessage());
      log.error("verifySignature() Throwable I: ", e);
      if (ci == null)
        log.error("El error lo dio en el constructor de ContentInfoStream");
    }
    return ret;
  }

  /**
   * Builds "issuer|subject|serial|firma!" for each signer that verified and has a recorded subject
   * DN. For example, two such signers give two '!'-terminated entries; none gives "".
   */
  public String getSignersAndFirmas()
  {
    String ret = "";

    for (int i=0;aFirmas != null && i < aFirmas.length;i++)
    {
      if (aFirmas[i] != null && aSignerDNs[i] != null &&
          aSignerSerials[i] != null && aVerifFirma[i])
      {
        ret += aIssuerDNs[i] + "|" + aSignerDNs[i] + "|" +
               aSignerSerials[i] + "|" + aFirmas[i] + "!";
      }
    }
    return ret;
  }

  public X509Certificate [] getSignersX509Certificates()
  {
    return aSignerX509Certs;
  }

  public X509Certificate[] getSignersX509CertificatesFromSignature()
  {
    // Returns the certificates embedded in the parsed signature, or null before any signature has
    // been parsed.
    return (sd != null)?sd.getCertificates():null;
  }

  public X509Certificate getSignerX509Certificate(int i)
  {
    X509Certificate cert = null;

    // An index at or past the array length yields null, as does a signer whose certificate was
    // never accepted.
    if (aSignerX509Certs!=null && i < aSignerX509Certs.length)
      cert = aSignerX509Certs[i];

    return cert;
  }

  public String [] getIssuerDNs()
  {
    return aIssuerDNs;
  }

  public String [] getSignerDNs()
  {
    return aSignerDNs;
  }

  public BigInteger [] getSignerSerials()
  {
    return aSignerSerials;
  }

  public String [] getTimestamps()
  {
    return aTimestamp;
  }

  /**
   * Counts array slots, including signers with a null certificate; returns 0 before any
   * verification.
   */
  public int getSignersLength()
  {
    return (aSignerX509Certs!=null)?aSignerX509Certs.length:0;
  }

  /**
   * Returns null unless the mode is IMPLICIT or when reading fails (the error message then tells
   * why); bytes are decoded with the platform default charset.
   */
  public String getSignedDataFromSignature()
  {
    String szSignedData = null;
    byte[] b = null;

    if ( (sd != null) && (sd.getMode() == SignedDataStream.IMPLICIT) )
    {
      try
      {
        // Reads the whole encapsulated content from the stream in one call.
        InputStream is = sd.getInputStream();
        b = is.readAllBytes();
        szSignedData = new String(b);
      }
      catch(java.lang.Exception e)
      {
        setErrorMessage("getSignedDataFromSignature() Exception:" + e.getMessage());
        log.error("getSignedDataFromSignature() Exception: ", e);
      }
    }

    return szSignedData;
  }

  /**
   * Returns true as soon as one recorded signer certificate has an extension, for the given OID,
   * whose text holds matching tipo_documento and nro_documento values. The text is split on ';'
   * into key:value pairs. For example, "tipo_documento:A;nro_documento:1" matches szTipoDoc "A"
   * and szNroDoc "1".
   */
  public boolean verificarFirmante(String szIssuerDN,
                                   String szTipoDoc, String szNroDoc)
    {
      boolean bVerifFirmante = false;
      String szSignerTipoDoc = null;
      String szSignerNroDoc = null;

      // Also covers calls made before any verification, when no arrays exist yet.
      if (getSignersLength() <= 0) {
         setErrorMessage("CERTIFICADO CON DOCUMENTO INVALIDO O INEXISTENTE",
                         "No se recuperaron certificados");
         return false;
      }

      for (int i = 0; (i < getSignersLength()) && !bVerifFirmante; i++) {

          X509Certificate x509Cert = getSignerX509Certificate(i);

          // Slots for signers whose certificate was never accepted are skipped.
          if (x509Cert != null) {

              log.info("Certificado nro: " + Integer.toString(i)
                   + " " + x509Cert.getIssuerDN() +
                   " tiene " + Integer.toString(x509Cert.countExtensions()) +
                   " extensiones\n");

              Enumeration e = x509Cert.listExtensions();

              while (e.hasMoreElements()) {
                V3Extension v3ext = (V3Extension) e.nextElement();

                log.debug("\t" + v3ext.getName() + ": " +
                             v3ext.getObjectID().getID() + ": " +
                             v3ext.toString() + "\n");
              }

              try
              {
                  V3Extension v3ext = x509Cert.getExtension(new ObjectID(
                                         "2.5.29.17"));

                  if (v3ext != null) {
                    StringTokenizer stk1 = new StringTokenizer(v3ext.
                      toString(), ";");

                    while (stk1.hasMoreElements()) {
                      StringTokenizer stk2 = new StringTokenizer(
                        (String) stk1.nextElement(), ":");

                      if (stk2.hasMoreElements()) {
                        // Only the key is trimmed, and the value is taken up to the next ':', so a
                        // value with a leading space or a colon will not match.
                        String szAux = ((String) stk2.nextElement()).
                          trim();

                        if (stk2.hasMoreElements()) {
                          if (szAux.equals("tipo_documento"))
                            szSignerTipoDoc = (String) stk2.nextElement();
                          else if (szAux.equals("nro_documento"))
                            szSignerNroDoc = (String) stk2.nextElement();
                        }
                      }
                    }

                    bVerifFirmante = ( (szSignerTipoDoc != null) &&
                                       (szSignerTipoDoc.equals(szTipoDoc)) &&
                                       (szSignerNroDoc != null) &&
                                       (szSignerNroDoc.equals(szNroDoc)) );

                    // On a mismatch, the extension's text becomes the error message, showing which
                    // values were found.
                    if (!bVerifFirmante)
                      setErrorMessage(v3ext.toString());
                  }
              }
              catch (Throwable e1) {
                log.error("Error en x509Cert.getExtension()", e1);
                setErrorMessage(e1.getMessage());
              }
          } // if (x509Cert != null)
      } // for

      // The general error is set only when no certificate matched, after all specific messages.
      if (!bVerifFirmante)
        setPrimaryErrorMessage("CERTIFICADO CON DOCUMENTO INVALIDO O INEXISTENTE");

      return bVerifFirmante;
    }

}
