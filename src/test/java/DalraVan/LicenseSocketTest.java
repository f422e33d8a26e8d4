/*
 * Checks that LicenseSocket frames a string, a header enum value, a byte array longer than one
 * 512-byte read and a long, so the reader at the other end of a loopback connection gets each back
 * equal and in the same order. It then sends a frame by hand whose length is -1 and expects the
 * read to fail with an IOException whose message names that length.
 */
package DalraVan;

import static org.junit.jupiter.api.Assertions.*;

import DalraVan.LicenseSocket.SocketHeaderMessages;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

public class LicenseSocketTest {

	@Test
	void framedContentComesOutEqualAndNegativeLengthIsRefused() throws IOException{
		// Port 0 picks a free port; accept pairs the reader end with the writer end.
		try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket writerEnd = new Socket(server.getInetAddress(), server.getLocalPort());
				Socket readerEnd = server.accept()){
			LicenseSocket writer = new LicenseSocket(writerEnd);
			LicenseSocket reader = new LicenseSocket(readerEnd);
			byte[] content = new byte[1300]; // longer than one 512 byte read
			for(int i = 0; i < content.length; i++){
				content[i] = (byte)i;
			}
			writer.socketWrite("license-id");
			writer.socketWrite(SocketHeaderMessages.SendCommuteTime);
			writer.socketWrite(content);
			writer.socketWrite(1766000000000L);
			assertEquals("license-id", reader.socketRead());
			assertEquals(SocketHeaderMessages.SendCommuteTime, reader.socketRead());
			assertArrayEquals(content, (byte[])reader.socketRead());
			assertEquals(1766000000000L, reader.socketRead());

			// Writes straight to the stream so the reader meets a hand-made frame with a negative
			// length.
			DataOutputStream raw = new DataOutputStream(writerEnd.getOutputStream());
			raw.writeChars("l");
			raw.writeInt(-1);
			IOException e = assertThrows(IOException.class, () -> reader.socketRead(1000));
			assertTrue(e.getMessage().contains("-1"));
		}
	}
}
