/*
 * Tests URI_License's serialization round trip and the cases where verifyLicense refuses. Each
 * test points user.home at a fresh temporary folder so stored bundles stay inside it, and
 * afterwards setLicense(null) clears the shared static licence and date so no test sees another's
 * state. Helpers build licences from this machine's own request data, so only the field a test
 * changes decides the outcome.
 */
package URI_Builder;

import static org.junit.jupiter.api.Assertions.*;

import DalraVan.CommutedLicense;
import DalraVan.FloatingLicense;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class URI_LicenseTest {

	@BeforeEach
	void useTemporaryHome(@TempDir Path home){
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void clearLicense(){
		URI_License.setLicense(null);
	}

	private static FloatingLicense licenseForThisMachine(String licenseId) throws IOException{
		FloatingLicense license = new FloatingLicense();
		license.licenseForClient = URI_License.makeLicenseRequest();
		license.licenseForClient.licenseId = licenseId;
		return license;
	}

	private static CommutedLicense commutedBundle(String licenseId, Date commutedUntil) throws IOException{
		CommutedLicense bundle = new CommutedLicense();
		bundle.floatingLicense = licenseForThisMachine(licenseId);
		bundle.commutedUntil = commutedUntil;
		return bundle;
	}

	@Test
	void commutedBundleKeepsIdAndDateThroughBytes() throws Exception{
		CommutedLicense bundle = commutedBundle("id-1", new Date(1766000000000L));
		CommutedLicense back = URI_License.convertCommutedLicenseByteArrayToClass(URI_License.convertCommutedLicenseClassToByteArray(bundle));
		assertEquals("id-1", back.floatingLicense.licenseForClient.licenseId);
		assertEquals(bundle.commutedUntil, back.commutedUntil);
	}

	@Test
	void verifyLicenseRefusesNoLicenseNoIdAndAnotherHost() throws Exception{
		// Nothing is held yet, since the reset after each test left the licence null.
		assertFalse(URI_License.verifyLicense());

		// An empty id is refused before the machine is compared.
		URI_License.setLicense(licenseForThisMachine(""));
		assertFalse(URI_License.verifyLicense());

		FloatingLicense forAnotherHost = licenseForThisMachine("id-2");
		// User still matches, so the host alone causes the refusal.
		forAnotherHost.licenseForClient.hostName = "another-host";
		URI_License.setLicense(forAnotherHost);
		assertFalse(URI_License.verifyLicense());
	}

	@Test
	void verifyLicenseRefusesStoredCommutedLicenseWhoseDateIsPast() throws Exception{
		// The date is now minus 86,400,000 ms, one day back; once loaded, verifyLicense finds it
		// before now and refuses although id, user and host all match.
		URI_License.storeCommutedLicense(commutedBundle("id-3", new Date(System.currentTimeMillis() - 24 * 3600 * 1000L)));
		URI_License.loadCommutedLicense();
		assertEquals("id-3", URI_License.getLicenseId());
		assertFalse(URI_License.verifyLicense());
	}
}
