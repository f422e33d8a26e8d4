// in the default package, beside the licence server stand-in of stubs/

import static org.junit.jupiter.api.Assertions.*;

import Socket.LicenseServerClientSocket;

import URI_Builder.URI_License;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LicenseServerClientSocketTest {

	/**
	 * The loopback address as text, the same address the server socket below binds to.
	 */
	private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

	private ServerSocket server;

	/**
	 * Each test gets a fresh temporary user.home, so stored commuted files stay apart, and a new
	 * server on a free port run by LicenseServerStandIn.serve on a daemon thread, which does not
	 * keep the JVM alive; connect comes last, once the server socket is bound.
	 */
	@BeforeEach
	void connectToStandIn(@TempDir Path home) throws Exception{
		System.setProperty("user.home", home.toString());
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread standIn = new Thread(() -> LicenseServerStandIn.serve(server));
		standIn.setDaemon(true);
		standIn.start();
		LicenseServerClientSocket.connect(HOST, server.getLocalPort());
	}

	@AfterEach
	void closeAll() throws IOException{
		// Closing the server socket makes the pending accept in serve throw, and its loop then
		// stops because isClosed is true.
		LicenseServerClientSocket.close();
		server.close();
	}

	@Test
	void connectHandshakesAndCloseDisconnects() throws IOException{
		assertTrue(LicenseServerClientSocket.isConnected());
		LicenseServerClientSocket.close();
		assertFalse(LicenseServerClientSocket.isConnected());
	}

	@Test
	void checkConnectionOnOpenConnection(){
		assertTrue(LicenseServerClientSocket.checkConnection());
	}

	@Test
	void requestLicenseIsRefused() throws Exception{
		// The server answers every RequestLicense with NoAccessGranted, so no licence is stored.
		assertFalse(LicenseServerClientSocket.requestLicense());
		assertTrue(URI_License.isNull());
	}

	@Test
	void releaseLicenseWithNothingHeldLeavesConnectionUsable() throws Exception{
		LicenseServerClientSocket.releaseLicense();
		// A request after the release still gets its answer, showing the release left both ends in
		// step.
		assertFalse(LicenseServerClientSocket.requestLicense());
	}

	@Test
	void commuteLicenseIsRefusedAndNothingIsStored(){
		// The server answers the commute request with NoAccessGranted, and the exception message
		// carries that header's name.
		Exception e = assertThrows(Exception.class, () -> LicenseServerClientSocket.commuteLicense(3));
		assertTrue(e.getMessage().contains("NoAccessGranted"));
		// The refused commute stored nothing, and releasing then ends in an IOException.
		assertThrows(IOException.class, LicenseServerClientSocket::releaseCommutedLicense);
	}

	@Test
	void connectWhereNothingListensThrows() throws IOException{
		// Binds a free port and releases it at once, so connect aims at a port where nothing
		// listens.
		int port;
		try(ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())){
			port = free.getLocalPort();
		}
		assertThrows(IOException.class, () -> LicenseServerClientSocket.connect(HOST, port));
	}
}
