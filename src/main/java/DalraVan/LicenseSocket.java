/*
 * Frames typed messages over a TCP socket: each message is a one-letter type tag written as two
 * bytes, then a four-byte big-endian length, then that many payload bytes. socketWrite picks the
 * tag from the Java class of the value (header enum, byte array, String or Long). socketReadInput
 * reverses this and returns a SocketHeaderMessages, String, byte[] or Long as an Object. The two
 * socketRead variants set the socket read timeout before each read, so callers decide per read
 * whether to wait forever.
 */
package DalraVan;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class LicenseSocket {

	/**
	 * Constant names double as the one-letter type tag on the wire, and valueOf on the received
	 * char maps it back, so renaming a constant changes the protocol.
	 */
	private enum SocketContentTypes {
		s, // string
		h, // header
		l, // license
		D; // date
	}

	/**
	 * A header payload is the constant's name in bytes and is decoded with valueOf, so both peers
	 * need identical constant names.
	 */
	public enum SocketHeaderMessages {
		IsConnected,
		NoAccessGranted,
		NoLicenseAvailable,
		RequestClientInfo,
		RequestLicense,
		RequestLicenseRequest,
		RequestCommuteLicense,
		RequestCommuteTime,
		SendClientInfo,
		LicenseReceived,
		CommutedLicenseReceived,
		ReleaseLicense,
		ReleaseCommutedLicense,
		SendLicenseRequest,
		SendLicense,
		SendCommuteTime,
		SendCommutedLicense,
		ErrorOccured
	};

	private Socket s;

	private DataInputStream dis;
	private DataOutputStream dos;

	public LicenseSocket(Socket s) throws IOException{
		this.s = s;

		this.dis = new DataInputStream(s.getInputStream());
		this.dos = new DataOutputStream(s.getOutputStream());
	}

	public void close() throws IOException {
		s.close();
	}

	public boolean isClosed(){
		return s.isClosed();		
	}
	
	/**
	 * Reports true if both header writes succeed; it only sends and reads no reply.
	 */
	public boolean checkConnection(){
		if(s!=null){
			try{
				socketWrite(SocketHeaderMessages.IsConnected);
				socketWrite(SocketHeaderMessages.IsConnected);
				return true;
			} catch (IOException e){
				return false;
			}
		}
		else{
			return false;
		}
	}
	
	/**
	 * A timeout of 0 waits forever; a positive value makes a blocked read throw
	 * SocketTimeoutException after that many milliseconds.
	 */
	public Object socketRead(int timeOutMilliSeconds) throws IOException,EOFException,SocketTimeoutException{
		s.setSoTimeout(timeOutMilliSeconds);
		return socketReadInput();
	}

	public Object socketRead() throws IOException,EOFException{
		s.setSoTimeout(0); // disable timeout
		return socketReadInput();
	}
	
	// message layout: type char, payload length, payload bytes
	private Object socketReadInput() throws IOException,EOFException,SocketTimeoutException {	
		char dataType = dis.readChar();
		int dataLength = dis.readInt();
		if(dataLength < 0){
			throw new IOException("invalid content length received over socket: " + dataLength);
		}
		// Each read takes at most 512 bytes and never goes past dataLength: for a length of 1000
		// it reads up to 512, then up to 488, and takes more rounds if read returns fewer. If the
		// stream ends early, the loop stops with fewer bytes collected.
		byte[] content = new byte[Math.min(dataLength, 512)];
		int totalBytesRead = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int bytesRead;
		while(totalBytesRead < dataLength && (bytesRead = dis.read(content, 0, Math.min(content.length, dataLength - totalBytesRead))) != -1) { 
			baos.write(content, 0, bytesRead);
			totalBytesRead+=bytesRead;        
			content = new byte[512];
		}
		Object readed = null;

		SocketContentTypes contentType = SocketContentTypes.valueOf(dataType+"");
		switch(contentType){
		case s:
			// Decodes with the platform default charset, matching getBytes() in socketWrite.
			readed = new String(baos.toByteArray());
			break;
		case h:
			readed = SocketHeaderMessages.valueOf(new String(baos.toByteArray()));
			break;
		case l:
			readed = baos.toByteArray();
			break;
		case D:
			// Reads the first eight bytes as a big-endian long, which is the ByteBuffer default
			// order that socketWrite also uses.
			readed = ByteBuffer.wrap(baos.toByteArray()).getLong();
			break;
		default:
			System.out.println("unknown character received over socket: " + dataType);
			break;
		}
		
		return readed;
	}

	public void socketWrite(Object contentToWrite) throws IOException{
		byte[] content = null;
		if(contentToWrite instanceof SocketHeaderMessages){
			// writeChars emits the one-letter tag as two bytes, which readChar on the other side
			// reads back as one char.
			dos.writeChars(SocketContentTypes.h.name());
			content = ((SocketHeaderMessages)contentToWrite).name().getBytes(); 
		}
		else if (contentToWrite instanceof byte[]){
			dos.writeChars(SocketContentTypes.l.name());
			content = (byte[])contentToWrite;
		}
		else if(contentToWrite instanceof String){
			dos.writeChars(SocketContentTypes.s.name());
			content = ((String)contentToWrite).getBytes();
		}else if(contentToWrite instanceof Long){
			dos.writeChars(SocketContentTypes.D.name());
			content = ByteBuffer.allocate(Long.BYTES).putLong((Long) contentToWrite).array();
		}
		else{
			System.out.println("unknown instance for contentToWrite. Class of contentToWrite is: " + contentToWrite.getClass().getCanonicalName());
		}

		dos.writeInt(content.length);
		dos.write(content);
		dos.flush();
	}

}
