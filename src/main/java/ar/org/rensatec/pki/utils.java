package ar.org.rensatec.pki;

import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Binding;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ReferralException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;

public class utils {
	/**
	 * Carga las props con el filename pasado como parámetro
	 */
	public static Properties getProps(String fn) {
		Properties properties = new Properties();
		File propsFile = new File(fn);	

		// Any failure to open or read the file ends the JVM with status 1, so this never returns
		// after a failed load.
		try {
			FileInputStream in = new FileInputStream(propsFile);
			properties.load(new BufferedInputStream(in));
			in.close();
		} catch (Exception e) {
			System.out.println( "getProps: "+e.getMessage());
			System.exit(1);
		}
		return properties;
	}

	/**
	 * Manejo de los referrals: pregunta por consola si se sigue el referral.
	 *
	 * @param	e	La excepcion ReferralException
	 *
	 * @return	boolean	true siguió al referral, false caso contrario
	 */
	public static boolean followReferral(ReferralException e) {

		byte[] reply = new byte[2];
		System.out.println("Referred to:");
		System.out.println((String) e.getReferralInfo());
		System.out.print("Follow? [y/n] ");

		try {
			System.in.read(reply);
		} catch (IOException ex) {
			System.out.println(ex.getMessage());
			return false;
		}

		// Only a reply starting with a lowercase 'n' declines; 'N', an empty line or end of input
		// count as yes.
		if (reply[0] != 'n') {
			return true;
		} else {
			return false;
		}
	} 

	/**
	 * Imprime el resultado de la enumeracion que resulta de una búsqueda.
	 */
	static void printSearchEnums(NamingEnumeration results) throws NamingException {
		if( results == null ) {
			System.out.println("Search Results are empty.");
			return;
		}

		// Retried on the same enumeration after each ReferralException; the loop ends only at the
		// return below or when another NamingException propagates.
		while (true) {
			try {
				while (results.hasMore()) {
					SearchResult si = (SearchResult) results.next();
					System.out.println(si.getName());
					Attributes attrs = si.getAttributes();

					// Entries without attributes print only their name.
					if (attrs == null) {
						System.out.println( "No attributes");
						continue;
					}

					// Para cada elemento de la enumeracion
					NamingEnumeration ae = attrs.getAll();
					while (ae.hasMoreElements()) {
						Attribute attr = (Attribute) ae.next();
						// imprime elementos del atributo
						String id = attr.getID();
						Enumeration vals = attr.getAll();
						while( vals.hasMoreElements() ) {
							System.out.println("   " + id + ": " + vals.nextElement());
						}
					}
				}
				return;	// controlado pero muy feo
			} catch (ReferralException re) {
				System.out.println(re);

				// Prints each pending referral; skipReferral returns false after the last one.
				do {
					System.out.println( re.getReferralInfo());
				} while (re.skipReferral());
			}
		}  // while
	}  // printSearchEnums

	/**
	 * Imprime el resultado de la enumeracion que resulta del búsqueda
	 * de directorios a nivel desde la posición actual.
	 */
	static void printBindingList(NamingEnumeration be) {
		if( be == null ) {
			System.out.println( "Name bind list empty.");
			return;
		}

		// Any listing failure ends the JVM with status 1.
		try {
			while (be.hasMore()) {
				Binding b = (Binding) be.next();
				System.out.println(b.getName() + ": " + b.getObject());
			}
		} catch (NamingException e) {
			System.out.println( "printBindingList Failed: " + e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Imprime el resultado de la enumeracion deel listado de nombres
	 * q resulta de una búsqueda.
	 */
	static void printNameList(NamingEnumeration ne) {
		if( ne == null ) {
			System.out.println( "Name list empty.");
			return;
		}

		try {
			while (ne.hasMore()) {
				NameClassPair ncp = (NameClassPair) ne.next();
				System.out.println(ncp.getName() + ": " + ncp.getClassName());
			}
		} catch (NamingException e) {
			System.out.println( "printNameList Failed: " + e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Write a list of attributes of the attribute set.
	 */
	static void printAttrSet(Attributes as) {
		if (as == null || as.size() == 0) {
			System.out.println( "Attributes are empty or null.");
			return;
		}

		try {
			NamingEnumeration enumeration = as.getAll();

			while (enumeration.hasMoreElements()) {
				Attribute attr = (Attribute) enumeration.next();
				String type = attr.getID();
				System.out.println(type + ":");

				Enumeration valEnums = attr.getAll();
				while (valEnums.hasMoreElements()) {
					Object vo = valEnums.nextElement();
					System.out.println("    " + vo + " : " + vo.getClass().getName());
					// A byte[] value is taken to be a certificate. The cast needs the X.509
					// factory to yield iaik certificates; a ClassCastException or parse error
					// lands in the generic catch and exits.
					if( vo.getClass().getName().equals("[B") )
					{
						// Es el binario del userCertificate
						ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) vo);
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						X509Certificate cert = (X509Certificate) 
								cf.generateCertificate(bais);
						System.out.println("X509Certificate = " + cert);
					}
				}
			}
		} catch (NamingException e) {
			System.out.println( "printAttrSet Failed:" +
				e.getMessage());
			System.exit(1);
		}
		catch (Exception e) {
			System.out.println( "printAttrSet Failed:" +
				e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Construct the attribute set. Use some properties
	 * to help construct the attribute set.
	 */
	public static Attributes getAttrSet(Properties p) {
		BasicAttributes as = new BasicAttributes();
		BasicAttribute at = null;
		int i;
		String n, v;
		int k;

		// Reads example.add.attr.count, the space-separated example.add.objectclasses, then
		// example.add.name.i and value.i for i from 0 to count-1; count=2 reads name.0, value.0,
		// name.1, value.1. A missing or non-numeric count exits, and a missing objectclasses line
		// throws NullPointerException to the caller.
		try {
			// Get the number of attributes in the attribute list
			k = Integer.parseInt((String) p.get("example.add.attr.count"));

			// Get all the object classes.
			String line = p.getProperty("example.add.objectclasses");
			BasicAttribute oc = new BasicAttribute("objectclass");
			StringTokenizer tok = new StringTokenizer(line, " ");

			while (tok.hasMoreTokens()) {
				oc.add(tok.nextToken());
			}

			// Put the objectclass into attribute set
			as.put(oc);

			// Construct the rest of them.
			for (i = 0; i < k; ++i) {
				String i_str = Integer.toString(i);
				n = p.getProperty("example.add.name."+i_str);
				at = new BasicAttribute(n);

				v = p.getProperty("example.add.value."+i_str);
				at.add(v);
				// A repeated name replaces the earlier attribute; each value is added unsplit.
				as.put(at);
			}
			return as;
		} catch (NumberFormatException nfe) {
			System.out.println( "getAttrSet Failed: " + nfe.getMessage());
			System.exit(1);
		}
		return as;
	}

	/**
	 * Use a set of "command line" properties to 
	 * construct a list of attribute modification items.
	 */
	static ModificationItem[] getMods(Properties p) {
		int i,k,op;
		String n,v;
		Attribute at = null;
		ModificationItem[] m = null;

		try {

			// Get the number of attribute to modify
			k = Integer.parseInt((String) p.get("example.mod.attr.count"));

			// A count of 0 yields an empty array; a missing or non-numeric count exits.
			m = new ModificationItem[k];

			for (i = 0; i < k; i++) {
				String i_str = Integer.toString(i);

				n = p.getProperty("example.mod.attr.name."+i_str);
				at = new BasicAttribute(n);

				// Multi-valued attribute is supported here.
				// " " is used to delimit the values in one attribute.
				v = p.getProperty("example.mod.attr.value."+i_str);
				// Values are split on spaces, so "a b" becomes two values of one attribute.
				StringTokenizer tok = new StringTokenizer(v, " ");

				while (tok.hasMoreTokens()) {
					at.add(tok.nextToken());
				}

				// op must be a DirContext constant: 1 add, 2 replace, 3 remove. A missing or
				// non-numeric op exits.
				op = Integer.parseInt(p.getProperty
				 ("example.mod.attr.op."+i_str));
				m[i] = new ModificationItem(op, at);
			}
			return m;
		} catch (NumberFormatException nfe) {
			System.out.println( "getMods Failed: " + nfe.getMessage());
			System.exit(1);
		}
		return m;
	}


	public static String myGetProperty(Properties oProps, String szPrefixProps, 
										String szPropsName, String szDfltValue)
	{
		String szPropsValue = null;
		
		// Lookup order is the prefixed name, then the bare name, then the default; prefix "ldap."
		// with name "host" tries "ldap.host" and then "host". Null properties give the default,
		// and an empty value counts as found.
		if( oProps != null )
		{
			if( szPrefixProps != null )
			{
				szPropsValue = oProps.getProperty(szPrefixProps +
												szPropsName);
			}
	
			if( ( szPropsValue == null ) )
			{
				szPropsValue = oProps.getProperty(szPropsName);
			}
		}

		return (szPropsValue != null) ? szPropsValue : szDfltValue;
	}  // myGetProperty

} // class utils
