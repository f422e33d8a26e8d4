/*
 * Holds the client's one current floating licence in static state, with an optional commuted-until
 * date, and checks it against this machine. Licence data moves as plain Java serialization bytes:
 * requests and commuted bundles become bytes, and bytes from the server or the stored file become
 * objects again. A commuted bundle is written to and read from a file under user.home, and loading
 * it sets the licence first and the date second. verifyLicense accepts only a licence with a
 * non-empty id whose user and host match this machine and whose date, if any, is not yet past.
 */
package URI_Builder;

import DalraVan.CommutedLicense;
import DalraVan.FloatingLicense;

import URILicense.URIBuilderLicenseData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

public class URI_License {

	/**
	 * Shared by every caller; null until setLicense or loadCommutedLicense gives it a value.
	 */
	private static FloatingLicense license = null;
	/**
	 * While null, verifyLicense applies no expiry check.
	 */
	private static Date commutedUntil = null; // set only when the licence came from a commuted bundle

	/**
	 * Filled from the current user, local host name and OS, with licenseId left empty;
	 * verifyLicense also uses it as this machine's reference.
	 */
	public static URIBuilderLicenseData makeLicenseRequest() throws IOException{
		return new URIBuilderLicenseData();
	}

	// plain Java serialization is the protocol's encoding
	private static byte[] toByteArray(Object o) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The try block closes, and so flushes, the object stream before baos.toByteArray runs, so
		// the returned bytes are complete.
		try(ObjectOutputStream oos = new ObjectOutputStream(baos)){
			oos.writeObject(o);
		}
		return baos.toByteArray();
	}

	/**
	 * Throws ClassNotFoundException when the bytes name a class that is not on the classpath; the
	 * casts below throw ClassCastException when the bytes hold another type.
	 */
	private static Object fromByteArray(byte[] content) throws IOException, ClassNotFoundException{
		try(ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(content))){
			return ois.readObject();
		}
	}

	public static byte[] convertLicenseClassToByteArray(URIBuilderLicenseData licenseData) throws IOException{
		return toByteArray(licenseData);
	}

	public static byte[] convertCommutedLicenseClassToByteArray(CommutedLicense commutedLicense) throws IOException{
		return toByteArray(commutedLicense);
	}

	public static FloatingLicense convertFloatingLicenseByteArrayToClass(byte[] content) throws IOException, ClassNotFoundException{
		return (FloatingLicense)fromByteArray(content);
	}

	public static CommutedLicense convertCommutedLicenseByteArrayToClass(byte[] content) throws IOException, ClassNotFoundException{
		return (CommutedLicense)fromByteArray(content);
	}

	/**
	 * Clears commutedUntil so a licence set from the server is not judged by an older commuted
	 * date.
	 */
	public static void setLicense(FloatingLicense floatingLicense){
		license = floatingLicense;
		commutedUntil = null;
	}

	public static boolean isNull(){
		return license == null;
	}

	/**
	 * Needs a held licence with non-null licenseForClient, otherwise this throws
	 * NullPointerException; isNull checks the first part.
	 */
	public static String getLicenseId(){
		return license.licenseForClient.licenseId;
	}

	public static boolean verifyLicense() throws IOException{
		if(license == null || license.licenseForClient == null){
			return false;
		}
		URIBuilderLicenseData licenseData = license.licenseForClient;
		if(licenseData.licenseId == null || licenseData.licenseId.isEmpty()){
			return false;
		}
		// Only user name and host name are compared; osName and licenseId play no part here.
		URIBuilderLicenseData thisMachine = makeLicenseRequest();
		if(!thisMachine.userName.equals(licenseData.userName) || !thisMachine.hostName.equals(licenseData.hostName)){
			return false;
		}
		// A date of yesterday is before now, so this gives false; a null date gives true.
		return commutedUntil == null || !commutedUntil.before(new Date());
	}

	// the stored bundle lives in one folder under the user's home, read at each call
	private static Path commutedLicenseFile(){
		// user.home is read on each call, so a changed property takes effect for the next store,
		// read or delete.
		return Paths.get(System.getProperty("user.home"), ".URI_License", "commutedLicense.ser");
	}

	public static void storeCommutedLicense(CommutedLicense commutedLicense) throws IOException{
		Path file = commutedLicenseFile();
		// Makes the .URI_License folder when missing; Files.write then replaces any earlier
		// bundle.
		Files.createDirectories(file.getParent());
		Files.write(file, convertCommutedLicenseClassToByteArray(commutedLicense));
	}

	public static CommutedLicense getCommutedLicense() throws IOException, ClassNotFoundException{
		// With no stored file, readAllBytes throws NoSuchFileException, an IOException.
		return convertCommutedLicenseByteArrayToClass(Files.readAllBytes(commutedLicenseFile()));
	}

	public static void loadCommutedLicense() throws IOException, ClassNotFoundException{
		CommutedLicense commutedLicense = getCommutedLicense();
		setLicense(commutedLicense.floatingLicense);
		// Must come after setLicense, which would otherwise clear this date again.
		commutedUntil = commutedLicense.commutedUntil;
	}

	public static String getCommutedDateAsString(){
		// Gives the text "null" when no commuted date is held.
		return String.valueOf(commutedUntil);
	}

	public static void deleteCommutedLicenseFiles() throws IOException{
		// No error when nothing is stored.
		Files.deleteIfExists(commutedLicenseFile());
	}
}
