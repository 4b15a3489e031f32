package org.daltetix.util;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class that controls the no correct closing of data input or output objects in order to try to close them again.
 * <br> Usage, create a new object of this class and anonymously.
 * <br> Whenever a Stream or others want to be closed, it's reference is added to the object which later can try to close them.
 * <br> This makes sense whenever a close takes too much time of the server or does not throws an exception in case the data
 * object or stream is still "in use" by a different object or thread. 
 *
 */
public class IOCentinel extends HashMap {

	/**
	 * Just to silence a warning because the parent serializable class has a correlative Id
	 */
	private static final long serialVersionUID = 8797266102460698620L;
	
	/**
	 * Closes all the data input or output streams whose reference was added to this map.
	 */
	public synchronized void cerrarES() {
		// The map is scanned up to 5 times. Only failed file deletions cause another pass.
		// Streams, readers and writers are tried once and dropped whatever the result.
		boolean eliminar = true;
		int numeroDeIntentos = 0;
		while (eliminar && numeroDeIntentos<5) {
			eliminar = false;
			numeroDeIntentos++;
			//Files that could not be deleted are added back once the scan is over.
			List pendientes = new ArrayList();
			//We scan the variables to be cleared
			Iterator entryIterator = entrySet().iterator();
			Map.Entry theEntry;
			while (entryIterator.hasNext()) {
				theEntry = (Map.Entry)entryIterator.next();
				Object elemento = theEntry.getValue();
				// Each entry is removed through the iterator before it is handled. Failed files
				// are put back only after the scan, because putting during the iteration would
				// throw ConcurrentModificationException.
				entryIterator.remove();
				// Null values, arrays and values of any other type are dropped without action.
				// Only the values are examined, never the keys.
				if (elemento != null && !elemento.getClass().isArray()) {
					if (elemento instanceof File) {
						if (!cerrar((File)elemento)) {
							eliminar = true;
							pendientes.add(elemento);
						}
					} else if (elemento instanceof OutputStream) {
						cerrar((OutputStream)elemento);
					} else if (elemento instanceof Writer) {
						cerrar((Writer)elemento);
					} else if (elemento instanceof InputStream) {
						cerrar((InputStream)elemento);
					} else if (elemento instanceof Reader) {
						cerrar((Reader)elemento);
					}
				}
			}
			Iterator pendientesIterator = pendientes.iterator();
			while (pendientesIterator.hasNext()) {
				Object pendiente = pendientesIterator.next();
				// Each file is put back with the File as both key and value. Files still undeleted
				// after the fifth pass remain in the map.
				put(pendiente,pendiente);
			}
		}
	}
	
	/**
	 * Tries to delete a File object.
	 * @param elF Reference to File object passed.
	 * @return <b>true</b> if the File object has been successfully deleted, <b>false</b> otherwise.
	 */	
	private boolean cerrar(File elF) {
		boolean seBorro = false;
		try {
			// delete returns false for a missing file or a non-empty directory. A
			// SecurityException is caught and also gives false.
			seBorro = elF.delete();
		} catch (Exception e) {
			seBorro = false;
		}
		return seBorro;
	}
	
	/**
	 * Tries to save and close a Writer object.
	 * @param elW Reference to Writer object passed.
	 * @return <b>true</b> if the Writer object has been successfully closed, <b>false</b> otherwise.
	 */
	private boolean cerrar(Writer elW) {
		boolean seCerro = false;
		try {
			// The flush runs before close so that buffered data is written; close runs even when
			// it fails. Failures are swallowed, and cerrarES does not check the result.
			try {
				elW.flush();
			} finally {
				elW.close();
			}
			seCerro = true;
		} catch (Exception e) {
			seCerro = false;
		}
		return seCerro;
	}
	
	/**
	 * Tries to save and close a OutputStream object.
	 * @param elOS Reference to OutputStream object passed.
	 * @return <b>true</b> if the OutputStream object has been successfully closed, <b>false</b> otherwise.
	 */
	private boolean cerrar(OutputStream elOS) {
		boolean seCerro = false;
		try {
			try {
				elOS.flush();
			} finally {
				elOS.close();
			}
			seCerro = true;
		} catch (Exception e) {
			seCerro = false;
		}
		return seCerro;
	}

	/**
	 * Tries to close a InputStream object.
	 * @param elIS Reference to InputStream object passed.
	 * @return <b>true</b> if the InputStream object has been successfully closed, <b>false</b> otherwise.
	 */	
	private boolean cerrar(InputStream elIS) {
		boolean seCerro = false;
		try {
			elIS.close();
			seCerro = true;
		} catch (Exception e) {
			seCerro = false;
		}
		return seCerro;
	}
	
	/**
	 * Tries to close a Reader object.
	 * @param elR Reference to the Reader to be closed.
	 * @return <b>true</b> if the Reader object has been successfully closed, <b>false</b> otherwise.
	 */
	private boolean cerrar(Reader elR) {
		boolean seCerro = false;
		try {
			elR.close();
			seCerro = true;
		} catch (Exception e) {
			seCerro = false;
		}
		return seCerro;
	}
}
