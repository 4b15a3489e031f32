package org.daltetix.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.daltetix.log.Logger;

/**
 * Command-line tool. Mask packs the selected files into a jar, signs that jar's bytes, and stores
 * the jar and its signature together in a second jar. Unmask checks the signature and extracts the
 * files. Each step logs its own failure and returns without throwing.
 */
public class Masker {

	// The logger
	static Logger theLogger;
	
	// List of properties for mask and unmask process
	// Properties for logger
	public static final String PROP_LOGGER_FILE = "LOGGER_FILE";
	public static final String PROP_BASE_DIR = "BASE_DIR";
	
	// Properties related to keystore usage
	public static final String PROP_KEYSTORE_PATH = "KEYSTORE_PATH";
	public static final String PROP_KEYSTORE_PASS = "KEYSTORE_PASS";
	public static final String PROP_PRIVATE_KEY_ALIAS = "PRIVATE_KEY_ALIAS";
	public static final String PROP_PRIVATE_KEY_PASS = "PRIVATE_KEY_PASS";
	public static final String PROP_CERTIFICATE_ALIAS = "CERTIFICATE_ALIAS";

	// Properties for mask process
	public static final String PROP_MASK_INPUT_DIRECTORY = "MASK_INPUT_DIRECTORY";
	public static final String PROP_MASK_INPUT_EXTENSION = "MASK_INPUT_EXTENSION";
	public static final String PROP_MASK_OUTPUT_FILE = "MASK_OUTPUT_FILE";
	public static final String PROP_MASK_OUTPUT_DIRECTORY = "MASK_OUTPUT_DIRECTORY";

	// Properties for unmask process
	public static final String PROP_UNMASK_INPUT_DIRECTORY = "UNMASK_INPUT_DIRECTORY";
	public static final String PROP_UNMASK_INPUT_FILE = "UNMASK_INPUT_FILE";
	public static final String PROP_UNMASK_OUTPUT_DIRECTORY = "UNMASK_OUTPUT_DIRECTORY";

	// Properties related to encryption process
	public static final String PROP_CIPHER_ALGORITHM = "CIPHER_ALGORITHM";
	public static final String PROP_CIPHER_PROVIDER = "CIPHER_PROVIDER";

	// Properties related to signature process
	public static final String PROP_SIGNATURE_ALGORITHM = "SIGNATURE_ALGORITHM";
	public static final String PROP_SIGNATURE_PROVIDER = "SIGNATURE_PROVIDER";
	
	/**
	 * Processing excpetion
	 */
	public static class ProcessingException extends java.lang.Exception {
		// Required by implementation
		private final static long serialVersionUID = 4316435924279399703L;
		
		public ProcessingException(String theMessage){
			super (theMessage);
		}
	}
	
	/**
	 * Signs using a private key given as an alias in a keyStore
	 * @param contenido Bytes to be signed
	 * @param keyStorePath Full path to keystore file
	 * @param keyStorePassword Keystore password
	 * @param privateKeyAlias Private key alias
	 * @param privateKeyPassword Private key passord
	 * @return Signature obtained from the entry byte array
	 */
	public static byte[] firmarBytes (byte[] contenido, String keyStorePath, 
			char[] keyStorePassword, String privateKeyAlias, 
			char[] privateKeyPassword, 
			String signatureAlgorithm, String signatureProvider)
			throws ProcessingException {
		try {
			// Obtain the private key
			KeyStore theKeyStore = obtenerKeyStore(keyStorePath, keyStorePassword);
			// getKey returns null for an unknown alias. From here on, every failure, including
			// provider or algorithm lookup, is rethrown as ProcessingException.
			PrivateKey thePrivateKey = (PrivateKey)theKeyStore.getKey(privateKeyAlias, privateKeyPassword);
			
			Signature theSignature = Signature.getInstance(signatureAlgorithm,signatureProvider);
			theSignature.initSign(thePrivateKey);
			theSignature.update(contenido,0,contenido.length);
			
			return theSignature.sign();
		}
		catch (Exception e) {
			// ProcessingException only takes a message, so initCause keeps the original exception
			// and its stack trace.
			ProcessingException theEx = new ProcessingException("Error generando firma bytes:"+e.getMessage());
			theEx.initCause(e);
			
			throw theEx;
		}
	}
	
	/**
	 * Checks a signature given as input byte array using a certificate in
	 * a keystore passed as an alias 
	 * @param contenido Content signed
	 * @param firma Signature to check
	 * @param keyStorePath Full path to keystore
	 * @param keyStorePassword Keystore password
	 * @param certificateAlias Certificate alias
	 * @return <b>true</b> If the signature is verified as correct
	 * <br><b>false</b> otherwise
	 * @throws ProcessingException
	 */
	public static boolean comprobarFirmaBytes(byte[] contenido, 
			byte[] firma,
			String keyStorePath, 
			char[] keyStorePassword, 
			String certificateAlias, 
			String signatureAlgorithm, 
			String signatureProvider)
		throws ProcessingException {
		try {
		// Get the public key from his certificate
		KeyStore theKeyStore = obtenerKeyStore(keyStorePath, keyStorePassword);
		// An unknown alias returns null here, so the next line throws, and the exception is
		// wrapped below.
		Certificate theCertificate = theKeyStore.getCertificate(certificateAlias);
		PublicKey thePublicKey = theCertificate.getPublicKey();
		
		Signature theSignature = Signature.getInstance(signatureAlgorithm,signatureProvider);
		theSignature.initVerify(thePublicKey);
		theSignature.update(contenido,0,contenido.length);
		
		// A mismatching signature returns false. A malformed one may throw instead, and that is
		// wrapped as ProcessingException.
		return theSignature.verify(firma);
		}
		catch (Exception e) {
			ProcessingException theEx = new ProcessingException("Error comprobando firma bytes:"+e.getMessage());
			theEx.initCause(e);
			
			throw theEx;
		}
		
	}

	/**
	 * Encryption placeholder; currently returns an empty byte array
	 * @param contenido Bytes to encrypt
	 * @param keyStorePath Full path to keyStore
	 * @param keyStorePassword Keystore password
	 * @param certificateAlias Certificate alias (public key)
	 * @param cipherAlgorithm Cypher algorithm
	 * @param cipherProvider Cypher provider
	 * @return An empty byte array
	 */
	public static byte[] encriptarBytes (byte[] contenido, String keyStorePath, char[] keyStorePassword, 
			String certificateAlias, String cipherAlgorithm, String cipherProvider) 
			throws ProcessingException {
		try {
			byte[] cipherText = new byte[0];
			
			
			return cipherText;
		}
		catch (Exception e) {
			ProcessingException theEx = new ProcessingException("Error des/encriptando bytes:"+e.getMessage());
			theEx.initCause(e);
			
			throw theEx;
		}
		
	}
	/**
	 * Counterpart of encriptarBytes. It returns an empty array whatever the input.
	 */
	public static byte[] desencriptarBytes (byte[] contenido, String keyStorePath, char[] keyStorePassword, 
			String privateKeyAlias, char[] privateKeyPassword, String cipherAlgorithm, String cipherProvider)
			throws ProcessingException {
		try {
			byte[] plainText = new byte[0];
			
			return plainText;
		}
		catch (Exception e) {
			ProcessingException theEx = new ProcessingException("Error des/encriptando bytes:"+e.getMessage());
			theEx.initCause(e);
			
			throw theEx;
		}
		
	}
	
	/**
	 * Loads a keystore from a file 
	 * @param keyStorePath Full path to keystore file
	 * @param keyStorePassword Keystore's password
	 * @return The loaded keystore
	 * @throws ProcessingException
	 */
	private static KeyStore obtenerKeyStore(String keyStorePath, char[] keyStorePassword) 
		throws ProcessingException {
		try {
			// The keystore type comes from the keystore.type security property, so the file must
			// be in the JVM's default keystore format.
			KeyStore theKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			
			FileInputStream theFIS = new FileInputStream(keyStorePath);
			BufferedInputStream theBIS = new BufferedInputStream(theFIS);
			
			theKeyStore.load(theBIS, keyStorePassword);
			
			return theKeyStore;
		}
		catch (Exception e) {
			ProcessingException theEx = new ProcessingException("Error obteniendo KeyStore:"+e.getMessage());
			theEx.initCause(e);
			
			throw theEx;
		}
	}
	
	/**
	 * Mask process. It follows the next steps
	 * <ul>
	 * <li>Iterates over all files with the given extension
	 * <li>Compress each one into a jar file 
	 * <li>Sign the jar file 
	 * <li>Store the jar file and its signature in a signed jar file
	 * </ul> 
	 * @param baseDir Base directory. All directories used in the
	 * masking process are considered to be relative to this one.
	 * @param keyStorePath Key store path used for signing
	 * @param maskInputDirectory Directory of files to be masked
	 * @param maskInputExtension Extension of files to process, or "*" for all
	 * @param maskOutputDirectory Destination directory for the masked file
	 * @param maskOutputFileName Name of the masked file, without extension
	 * @param theLogger Logger
	 */
	public static void mask(
			String baseDir,
			String keyStorePath, String keyStorePasswordString, 
			String certificateAlias, 
			String privateKeyAlias, String privateKeyPasswordString, 
			String maskInputDirectory, String maskInputExtension, 
			String maskOutputDirectory, String maskOutputFileName, 
			String cipherAlgorithm, String cipherProvider, 
			String signatureAlgorithm, String signatureProvider, 
			Logger theLogger) {
		final IOCentinel elCentinela = new IOCentinel();

		// Each path is resolved under baseDir. java.io.File turns an absolute child into a
		// relative one, so even absolute settings end up below baseDir.
		keyStorePath = 
			new File(baseDir, keyStorePath).getAbsolutePath();
		maskInputDirectory = 
			new File(baseDir, maskInputDirectory).getAbsolutePath();
		maskOutputDirectory = 
			new File(baseDir, maskOutputDirectory).getAbsolutePath();
		
		// Example: a MASK_OUTPUT_FILE of "backup" gives "backup.jar.unsigned" and
		// "backup.jar.signed" in the output directory.
		File jarOutputFile = 
			new File(maskOutputDirectory, maskOutputFileName + ".jar.unsigned");
		File signedJarOutputFile = 
			new File(maskOutputDirectory, maskOutputFileName + ".jar.signed");
		// Store the mask input extension into a local variable 
		// in which other objects will count on it
		final String extension = maskInputExtension;
		
		try {
			// Compress files
			if(theLogger.checkLog("LOG_PRODUCTION"))
				theLogger.logln ("LOG_PRODUCTION", "Creating file "+jarOutputFile.getName());
			
			// The unsigned jar file is created, or truncated, before the input list is checked, so
			// it exists even when no files are found.
			FileOutputStream theFOS = new FileOutputStream(jarOutputFile);
			
			// Filter files to process
			FilenameFilter maskFilter = new FilenameFilter(){
				public boolean accept(File dir, String name){
					// This is a plain suffix test with no dot added: "xml" accepts "a.xml" and
					// also "dataxml". With "*", every file in the directory is accepted; folders
					// never are.
					if (((!name.endsWith(extension)) && (!extension.equals("*"))) || new File(dir, name).isDirectory()){
						return false;
					}
					else {
						return true;
					}
				}
			};
			
			// Get a list of files to process
			File[] filesList = new File(maskInputDirectory).listFiles(maskFilter);
			
			// If no files are found then the process is aborted
			if (filesList.length <= 0){
				// No files to mask
				if(theLogger.checkLog("LOG_PRODUCTION")) {
					theLogger.logln ("LOG_PRODUCTION","No files found, nothing done.");
				}
				
				return;
			}
			
			// Create a stream
			JarOutputStream theJOS = new JarOutputStream (theFOS);
			
			// Write each file into the zip
			for (int f = 0; f< filesList.length; f++){
				// Open the stream to input
				String toBeMaskedFileName = filesList[f].getAbsolutePath();
				File toBeMaskedFile = new File(toBeMaskedFileName);
				
				if(theLogger.checkLog("LOG_PRODUCTION")) {
					theLogger.logln ("LOG_PRODUCTION","Masking file "+toBeMaskedFileName);
				}
				
				// Each file is registered with the centinel
				elCentinela.put(toBeMaskedFile.getName(),toBeMaskedFile);
				
				// Entries use the bare file name, so the inner jar is flat and unmask writes every
				// file directly into its output directory.
				JarEntry aJE = new JarEntry(toBeMaskedFile.getName());
				// The file is added and in the theFOS it accumulates
				theJOS.putNextEntry(aJE);

				FileInputStream theFIS = new FileInputStream(toBeMaskedFile);
				byte[] buffer = new byte[4096];
				int read = 0;
				
				while ( (read = theFIS.read(buffer)) != -1) {
					theJOS.write(buffer,0,read);
				}
				
				theFIS.close();
				theJOS.closeEntry();
			}
			
			// Closing the JarOutputStream writes the zip directory and also closes theFOS. This
			// must happen before the file is read back for signing, or the signed bytes would be
			// an incomplete archive.
			theJOS.close();
			
			// Close the stream
			elCentinela.cerrarES();
		}
		catch (Exception e) {
			if(theLogger.checkLog("LOG_ERRORS")) {
				theLogger.logln("LOG_ERRORS","Error compressing files "+e.getMessage());
			}
			return;
		}
		
		byte[] firma = null;
		
		// Generate signature
		try {
			if(theLogger.checkLog("LOG_PRODUCTION")) {
				theLogger.logln("LOG_PRODUCTION","Generating signature ");
			}
			// Read the unsigned jar file into memory
			
			ByteArrayOutputStream theBOS = new ByteArrayOutputStream();
			
			// The signature covers the exact bytes of the unsigned jar file. The same bytes are
			// copied unchanged into the signed file, so unmask can verify them.
			FileInputStream theFIS = new FileInputStream(jarOutputFile);
			byte[] buffer = new byte[4096];
			int read = 0;
			
			while ( (read = theFIS.read(buffer)) != -1) {
				theBOS.write(buffer,0,read);
			}
			theFIS.close();
			theBOS.close();
			
			// Sign the file 
			char[] keyStorePassword = new char[keyStorePasswordString.length()];
			keyStorePasswordString.getChars(0,keyStorePasswordString.length(),keyStorePassword,0);
			char[] privateKeyPassword = new char[privateKeyPasswordString.length()];
			privateKeyPasswordString.getChars(0,privateKeyPasswordString.length(),privateKeyPassword,0);
			
			firma = firmarBytes(theBOS.toByteArray(), keyStorePath, 
					keyStorePassword, privateKeyAlias, 
					privateKeyPassword,
					signatureAlgorithm, signatureProvider);
		}
		catch (Exception e) {
			if(theLogger.checkLog("LOG_ERRORS")) {
				theLogger.logln ("LOG_ERRORS","Error signing file "+e.getMessage());
			}
			return;
		}
		
		// Add the signature to the jar
		try {
			FileInputStream theFIS = null;
			
			if(theLogger.checkLog("LOG_PRODUCTION")) {
				theLogger.logln ("LOG_PRODUCTION","Creating file "+signedJarOutputFile.getName());
			}
			
			FileOutputStream theFOS = new FileOutputStream(signedJarOutputFile);
			
			JarOutputStream theJOS = new JarOutputStream (theFOS);
			// This is the layout that unmask depends on: the unsigned jar bytes are the first
			// entry and the signature is the second. Unmask reads the entries by position, not by
			// name, so this order must not change.
			JarEntry aJE = new JarEntry(jarOutputFile.getName());
			theJOS.putNextEntry(aJE);
			// Add the jar file
			theFIS = new FileInputStream(jarOutputFile);
			byte[] buffer = new byte[4096];
			int read = 0;
			
			while ( (read = theFIS.read(buffer)) != -1) {
				theJOS.write(buffer,0,read);
			}
			theFIS.close();
			theJOS.closeEntry();
			
			// Add the signature
			JarEntry signatureJE = new JarEntry("Signature");
			theJOS.putNextEntry(signatureJE);
			theJOS.write(firma,0,firma.length);
			theJOS.closeEntry();
			
			// Close and delete not needed files
			theJOS.close();
			// The unsigned jar is deleted only after the signed file is closed. If any earlier
			// step fails, the unsigned jar is left in the output directory.
			jarOutputFile.delete();
		}
		catch (Exception e) {
			if(theLogger.checkLog("LOG_ERRORS")) {
				theLogger.logln("LOG_ERRORS","Error adding signature to jar file "+e.getMessage());
			}
			return;
		}
	}
	
	/**
	 * Unmask process. It follows the next steps:
	 * <ul>
	 * <li>Read the inner jar file and its signature from the signed jar file
	 * <li>Verify the signature
	 * <li>Decompress the inner jar file into the output directory
	 * </ul> 
	 * @param baseDir Base directory. All directories used in the
	 * unmasking process are considered to be relative to this one.
	 * @param keyStorePath Path for keystore used for verifying
	 * @param unmaskInputDirectory Directory of the signed jar file
	 * @param unmaskInputFileName Name of the signed jar file, without extension
	 * @param unmaskOutputDirectory Destination directory for the unmasked files
	 * @param theLogger Logger
	 */
	public static void unmask (
			String baseDir,
			String keyStorePath, String keyStorePasswordString, 
			String privateKeyAlias, String certificateAlias, 
			String unmaskInputDirectory, String unmaskInputFileName, 
			String unmaskOutputDirectory, 
			String cipherAlgorithm, String cipherProvider, 
			String signatureAlgorithm, String signatureProvider, 
			Logger theLogger) {
		keyStorePath = 
			new File(baseDir, keyStorePath).getAbsolutePath();
		unmaskInputDirectory = 
			new File(baseDir, unmaskInputDirectory).getAbsolutePath();
		unmaskOutputDirectory = 
			new File(baseDir, unmaskOutputDirectory).getAbsolutePath();
		
		File signedJarInputFile = 
			new File(unmaskInputDirectory, unmaskInputFileName + ".jar.signed");
		
		try {
			
			if(theLogger.checkLog("LOG_PRODUCTION")) {
				theLogger.logln ("LOG_PRODUCTION","Processing file "+signedJarInputFile.getName());
			}
			
			// Check if there are files to unmask
			if (signedJarInputFile.exists()) {
				// Decompress
				FileInputStream theFIS = new FileInputStream(signedJarInputFile);
					
				JarInputStream theJIS = new JarInputStream(theFIS);

				// The first entry is expected to be the inner jar written by mask. An empty or
				// foreign file yields null here, and the resulting exception is caught below.
				JarEntry aJE = theJIS.getNextJarEntry();
				if(theLogger.checkLog("LOG_PRODUCTION")) {
					theLogger.logln ("LOG_PRODUCTION","Reading file "+aJE.getName());
				}
				
				// Jar file
				ByteArrayOutputStream theFileBOS = new ByteArrayOutputStream();
				
				theFileBOS.reset();
				byte[] buffer = new byte[4096];
				int read = 0;
				while ( (read = theJIS.read(buffer)) != -1) {
					theFileBOS.write(buffer,0,read);
				}
				theFileBOS.close();//close no hace nada
				theJIS.closeEntry();
				
				// Signature
				aJE = theJIS.getNextJarEntry();
				if(theLogger.checkLog("LOG_PRODUCTION")) {
					theLogger.logln ("LOG_PRODUCTION","Reading signature file "+aJE.getName());
				}
				ByteArrayOutputStream theSignatureBOS = new ByteArrayOutputStream();
				
				theSignatureBOS.reset();
				read = 0;
				while ( (read = theJIS.read(buffer)) != -1) {
					theSignatureBOS.write(buffer,0,read);
				}
				theSignatureBOS.close();
				theJIS.closeEntry();
				theJIS.close();
				
				// Verify signature of the inner jar file
				char[] keyStorePassword = new char[keyStorePasswordString.length()];
				keyStorePasswordString.getChars(0,keyStorePasswordString.length(),keyStorePassword,0);
				// Verification runs over the inner jar bytes as stored, before anything is
				// extracted, so nothing is written when the signature does not match.
				boolean aceptada = comprobarFirmaBytes(theFileBOS.toByteArray(), theSignatureBOS.toByteArray(),
						keyStorePath, keyStorePassword, certificateAlias, 
						signatureAlgorithm, signatureProvider);
				
				
				if (aceptada) {
					if(theLogger.checkLog("LOG_ERRORS")) {
						theLogger.logln ("LOG_ERRORS","Signature verification succeded!!!");
					}
					// The inner jar is parsed from memory, from the same bytes that were verified,
					// not reread from disk.
					ByteArrayInputStream theBIS = new ByteArrayInputStream(theFileBOS.toByteArray());
					theJIS = new JarInputStream(theBIS);
					
					while ( (aJE = theJIS.getNextJarEntry()) != null) {
						File theOutputDir = new File(unmaskOutputDirectory);
						// The parent directory of each entry must already exist, since
						// FileOutputStream does not create directories.
						File theOutputFile = new File(theOutputDir, aJE.getName());
						// The trailing separator matters: without it, an output directory
						// "/data/out" would also accept an entry resolving to "/data/out2/x".
						// Canonical paths resolve ".." and symbolic links before the comparison.
						String theOutputDirPath = theOutputDir.getCanonicalPath() + File.separator;
						if (!theOutputFile.getCanonicalPath().startsWith(theOutputDirPath)) {
							// Throwing here ends the whole unmask through the outer catch. Entries
							// already written stay on disk and the signed input file is kept.
							throw new IOException("Entry outside output directory: " + aJE.getName());
						}
						FileOutputStream theFOS = new FileOutputStream(theOutputFile);
						read = 0;
						while ( (read = theJIS.read(buffer)) != -1) {
							theFOS.write(buffer,0,read);
						}
						theFOS.close();
						theJIS.closeEntry();
					}
					theJIS.close();
				}
				else {
					if(theLogger.checkLog("LOG_ERRORS")) {
						theLogger.logln ("LOG_ERRORS","Signature verification failed!!! File might have been tampered!");
					}
					return;
				}
				
				// If everything was fine then the jar file is deleted
				signedJarInputFile.delete();
			}
			else {
				// No files for unmasking
				if(theLogger.checkLog("LOG_PRODUCTION")) {
					theLogger.logln ("LOG_PRODUCTION","File "+signedJarInputFile.getAbsolutePath()+" not found, nothing done.");
				}
				
				return;
			}
		}
		catch (Exception e) {
			if(theLogger.checkLog("LOG_ERRORS")) {
				theLogger.logln ("LOG_ERRORS","Error decompressing/reading signature from jar file "+e.getMessage());
			}
			return;
		}
	}
	
	/**
	 * Mask &amp; unmask utility launcher. 
	 * @param args [properties file] [MASK|UNMASK]: full path to properties 
	 * file and the process to run
	 */
	public static void main(String[] args) {
		
		// MODES:
		// A - MASK 
		// B - UNMASK
		if ((args.length == 2) && (args[1].equalsIgnoreCase("MASK") || args[1].equalsIgnoreCase("UNMASK")) ) {
			// With -Dlog.file set, System.err goes to that file, so the error messages below are
			// written there too.
			if(System.getProperty("log.file")!=null) {
				try {
					System.setErr(new PrintStream(new FileOutputStream(System.getProperty("log.file"))));
				}
				catch (IOException e) {
					System.err.println("No se pudo redireccionar la salida");
					e.printStackTrace();
				}
			}
			
			Properties theProps = new Properties();
			
			try {
				String nombreFichero = args[0];
				// Load the file
				theProps.load(new FileInputStream(nombreFichero));
			}
			catch (Exception e) {
				System.err.println("Error reading properties:"+e.getMessage());
				
				// Exit codes: -1 usage, -2 unreadable properties file, -3 missing common property,
				// -4 missing mask property or logger failure, -5 missing unmask property.
				System.exit(-2);
			}
				
			// Create logger
			Logger theLogger = null;
			
			try {
				Vector theFileNames = new Vector(1);
				
				// Check mandatory properties
				if ( (theProps.getProperty(PROP_LOGGER_FILE) == null) || 
					 (theProps.getProperty(PROP_BASE_DIR) == null) ||
					 (theProps.getProperty(PROP_KEYSTORE_PATH) == null) ||
					 (theProps.getProperty(PROP_KEYSTORE_PASS) == null) ||
					 (theProps.getProperty(PROP_PRIVATE_KEY_ALIAS) == null) ||
					 (theProps.getProperty(PROP_CERTIFICATE_ALIAS) == null) || 
					 (theProps.getProperty(PROP_SIGNATURE_ALGORITHM) == null) || 
					 (theProps.getProperty(PROP_SIGNATURE_PROVIDER) == null) ) {
					System.err.println("Properties "+PROP_LOGGER_FILE+", "+PROP_BASE_DIR+", "
							+PROP_KEYSTORE_PATH+", "+PROP_KEYSTORE_PASS+", "
							+PROP_PRIVATE_KEY_ALIAS+", "+PROP_CERTIFICATE_ALIAS+", "+PROP_SIGNATURE_ALGORITHM+", "
							+PROP_SIGNATURE_PROVIDER+" are always mandatory.");
					System.exit(-3);
				}
				else {
					if (args[1].equalsIgnoreCase("MASK")) {
						if ( (theProps.getProperty(PROP_PRIVATE_KEY_PASS) == null) || 
							 (theProps.getProperty(PROP_MASK_INPUT_DIRECTORY) == null) || 
							 (theProps.getProperty(PROP_MASK_INPUT_EXTENSION) == null) || 
							 (theProps.getProperty(PROP_MASK_OUTPUT_DIRECTORY) == null) || 
							 (theProps.getProperty(PROP_MASK_OUTPUT_FILE) == null) ) {
							System.err.println("Properties "+PROP_PRIVATE_KEY_PASS+", "+
									PROP_MASK_INPUT_DIRECTORY+", "+PROP_MASK_INPUT_EXTENSION+", "+
									PROP_MASK_OUTPUT_DIRECTORY+", "+PROP_MASK_OUTPUT_FILE+
									"are mandatory for masking.");
							System.exit(-4);
						}
					}
					else {
						// Must be unmask
						if ((theProps.getProperty(PROP_UNMASK_INPUT_DIRECTORY) == null) || 
							(theProps.getProperty(PROP_UNMASK_INPUT_FILE) == null) || 
							(theProps.getProperty(PROP_UNMASK_OUTPUT_DIRECTORY) == null) ) {
							System.err.println("Properties "+
									PROP_UNMASK_INPUT_DIRECTORY+", "+PROP_UNMASK_INPUT_FILE+", "+
									PROP_UNMASK_OUTPUT_DIRECTORY+
									"are mandatory for unmasking.");
							System.exit(-5);
						}
					}
				}
				
				theFileNames.addElement(theProps.getProperty(PROP_LOGGER_FILE));
				
				theLogger = new Logger(theFileNames, theProps.getProperty(PROP_BASE_DIR));
			}
			catch (Exception e) {
				System.err.println("Error creating Logger:"+e.getMessage());
				System.exit(-4);
			}
			
			try {
				if(theLogger.checkLog("LOG_PRODUCTION")) {
					theLogger.logln ("LOG_PRODUCTION","Starting "+args[1]+" process: "+ new Date());
				}
				if (args[1].equalsIgnoreCase("MASK")) {
					mask(
							theProps.getProperty(PROP_BASE_DIR),
							theProps.getProperty(PROP_KEYSTORE_PATH),
							theProps.getProperty(PROP_KEYSTORE_PASS),
							theProps.getProperty(PROP_CERTIFICATE_ALIAS),
							theProps.getProperty(PROP_PRIVATE_KEY_ALIAS),
							theProps.getProperty(PROP_PRIVATE_KEY_PASS),
							theProps.getProperty(PROP_MASK_INPUT_DIRECTORY),
							theProps.getProperty(PROP_MASK_INPUT_EXTENSION),
							theProps.getProperty(PROP_MASK_OUTPUT_DIRECTORY),
							theProps.getProperty(PROP_MASK_OUTPUT_FILE),
							theProps.getProperty(PROP_CIPHER_ALGORITHM),
							theProps.getProperty(PROP_CIPHER_PROVIDER),
							theProps.getProperty(PROP_SIGNATURE_ALGORITHM),
							theProps.getProperty(PROP_SIGNATURE_PROVIDER),
							theLogger);
				}
				else {
					unmask(
							theProps.getProperty(PROP_BASE_DIR),
							theProps.getProperty(PROP_KEYSTORE_PATH),
							theProps.getProperty(PROP_KEYSTORE_PASS),
							theProps.getProperty(PROP_PRIVATE_KEY_ALIAS),
							theProps.getProperty(PROP_CERTIFICATE_ALIAS),
							theProps.getProperty(PROP_UNMASK_INPUT_DIRECTORY),
							theProps.getProperty(PROP_UNMASK_INPUT_FILE),
							theProps.getProperty(PROP_UNMASK_OUTPUT_DIRECTORY),
							theProps.getProperty(PROP_CIPHER_ALGORITHM),
							theProps.getProperty(PROP_CIPHER_PROVIDER),
							theProps.getProperty(PROP_SIGNATURE_ALGORITHM),
							theProps.getProperty(PROP_SIGNATURE_PROVIDER),
							theLogger);
				}
				if(theLogger.checkLog("LOG_PRODUCTION")) {
					theLogger.logln ("LOG_PRODUCTION",args[1]+" process finished: " + new Date());
				}
			}
			catch (Exception e) {
				// mask and unmask log and swallow most of their own exceptions, so little reaches
				// this handler.
				System.err.println("Error creating/executing Masker:"+e.getMessage());
				e.printStackTrace();
				return;
			}
			finally {
				// theLogger is never null here, because every path that fails to create it has
				// already exited.
				theLogger.close();
			}
		}
		else {
			System.err.println ("Usage: java -Dlog.file=logFileName org.daltetix.util.Masker propertiesFileName (MASK|UNMASK)");
			System.exit(-1);
		}
	
	}
}
