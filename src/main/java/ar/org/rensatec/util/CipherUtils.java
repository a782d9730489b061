package ar.org.rensatec.util;

import iaik.security.provider.IAIK;

import java.security.Security;

/**
 * Utilitarios de los proveedores de seguridad.
 */
public class CipherUtils
{
	/** Instala el proveedor IAIK si todavia no esta instalado */
	public static synchronized void addSecurityProvider()
	{
		if ( Security.getProvider( IAIK.getInstance().getName() ) == null )
			Security.addProvider( IAIK.getInstance() );
	}
}
