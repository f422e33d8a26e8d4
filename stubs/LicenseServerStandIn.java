// Stand-in for the licence server, which is another program and cannot be had here.
// It speaks the client's protocol over DalraVan.LicenseSocket and refuses every licence:
// it never sends a licence. Start it after the build:
//	java -cp target/classes stubs/LicenseServerStandIn.java PORT

import DalraVan.LicenseSocket;
import DalraVan.LicenseSocket.SocketHeaderMessages;

import URILicense.URIBuilderLicenseData;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

public class LicenseServerStandIn {

	public static void main(String[] args) throws IOException{
		serve(new ServerSocket(Integer.parseInt(args[0])));
	}

	// serves one client after another until the server socket is closed
	public static void serve(ServerSocket server){
		System.out.println("licence server stand-in listening on port " + server.getLocalPort());
		while(!server.isClosed()){
			try(Socket socket = server.accept()){
				serveClient(new LicenseSocket(socket));
			} catch (EOFException e){
				System.out.println("client closed the connection");
			} catch (Exception e){
				System.out.println("connection ended: " + e);
			}
		}
	}

	private static void serveClient(LicenseSocket s) throws Exception{
		s.socketWrite(SocketHeaderMessages.RequestClientInfo);
		System.out.println("received: " + s.socketRead());
		try(ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream((byte[])s.socketRead()))){
			URIBuilderLicenseData clientInfo = (URIBuilderLicenseData)ois.readObject();
			System.out.println("client info: user " + clientInfo.userName + ", host " + clientInfo.hostName);
		}
		while(true){
			SocketHeaderMessages headerMessage = (SocketHeaderMessages)s.socketRead();
			System.out.println("received: " + headerMessage);
			switch (headerMessage) {
			case IsConnected:
				break;
			case RequestLicense:
				s.socketWrite(SocketHeaderMessages.NoAccessGranted);
				break;
			case ReleaseLicense:
				System.out.println("released license id: " + s.socketRead());
				break;
			case RequestCommuteLicense:
				s.socketWrite(SocketHeaderMessages.RequestCommuteTime);
				System.out.println("received: " + s.socketRead());
				System.out.println("commute until: " + new Date((Long)s.socketRead()));
				s.socketWrite(SocketHeaderMessages.NoAccessGranted);
				break;
			case ReleaseCommutedLicense:
				s.socketRead();
				s.socketWrite(SocketHeaderMessages.NoAccessGranted);
				break;
			default:
				System.out.println("not handled by the stand-in: " + headerMessage);
			}
		}
	}
}
