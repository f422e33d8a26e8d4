/*
 * Client side of the license server protocol, built around one static LicenseSocket that every
 * method shares, so connect must run first and a later connect replaces the socket. connect opens
 * the socket and runs a handshake that answers the server's RequestClientInfo with the client's
 * request data. requestLicense, commuteLicense and releaseCommutedLicense then each send a request
 * header and loop on incoming headers until their exchange completes. License data moves between
 * the socket and URI_License, which builds requests, converts byte arrays to license objects and
 * holds the current license. On any read, write or protocol error, a method closes the socket if
 * it is still open and rethrows; requestLicense also clears the held license.
 */
package Socket;

import DalraVan.CommutedLicense;
import DalraVan.FloatingLicense;
import DalraVan.LicenseSocket;
import DalraVan.LicenseSocket.SocketHeaderMessages;

import URILicense.URIBuilderLicenseData;

import URI_Builder.URI_License;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

public class LicenseServerClientSocket{

	/**
	 * Null until connect runs; close leaves the reference set, so isConnected then answers through
	 * isClosed.
	 */
	private static LicenseSocket s = null;	

	/**
	 * The connect wait and the socket read timeout are both 1000 ms, but socketRead() in
	 * initialize sets the read timeout to 0 before reading, so the handshake waits without limit.
	 */
	public static void connect(String ip, int port) throws Exception{
		Socket socket = new Socket();
		socket.setSoTimeout(1000);
		socket.connect(new InetSocketAddress(ip, port), 1000);

		LicenseServerClientSocket.s = new LicenseSocket(socket);

		
		System.out.println("initializing");
		initialize();
		System.out.println("connection initialised");
	}
	
	public static void close() throws IOException{
		if(s!=null)
			s.close();

	}
	
	public static boolean isConnected(){
		if(s!=null){
			return !s.isClosed();
		}
		else{
			return false;
		}
	}
	
	public static boolean checkConnection(){
		return s.checkConnection();
	}
	
	
	/**
	 * Reads exactly one header. RequestClientInfo is answered with SendClientInfo followed by the
	 * serialized request bytes, which ends the loop. A read failure, a non-header value or any
	 * other header closes the socket and throws, so the loop body runs once.
	 */
	private static void initialize() throws IOException, Exception {
		if(s == null){
			throw new Exception("No license server connection was open!");
		}

		boolean bInitialized = false;
		while(!bInitialized){
			SocketHeaderMessages headerMessage = null;
			try{
				Object objReaded = s.socketRead();
				
				
				if(objReaded instanceof SocketHeaderMessages){
					headerMessage = (SocketHeaderMessages)objReaded;
				}
				else{
					throw new Exception("Incorrect socket header message received: " + objReaded);
				}
			} catch (Exception e){
				if(!s.isClosed()){
					close();
				}
				throw e;
			}
			switch (headerMessage) {
			case RequestClientInfo:{
				System.out.println("at start of request client info");
				URIBuilderLicenseData licenseReqData = URI_License.makeLicenseRequest();
				byte[] content = URI_License.convertLicenseClassToByteArray(licenseReqData);
				try{
					s.socketWrite(SocketHeaderMessages.SendClientInfo);
					s.socketWrite(content);
					bInitialized = true;
				} catch (IOException e){
					if(!s.isClosed()){
						close();
					}
					throw e;
				}
				System.out.println("at end of request client info");
				break;
			}
			default:
				if(!s.isClosed()){
					close();
				}
				throw new Exception("Unrecognized received headerMessage in initialize socket communication: " + headerMessage);
			}// end of switch

		}// end of while loop

	}// end of initialize method

	/**
	 * Returns false only when the server answers NoAccessGranted. NoLicenseAvailable and a
	 * delivered license both return true: the first clears the held license and the second sets
	 * it. A full grant runs RequestLicense out, RequestLicenseRequest in, SendLicenseRequest plus
	 * request bytes out, SendLicense plus license bytes in, then LicenseReceived plus the license
	 * id out.
	 */
	public  static boolean requestLicense() throws IOException,Exception{

		if(s == null){
			throw new Exception("No license server connection was open!");
		}

		boolean bLicenseRequested = false;
		boolean bLicenseGranted = false;

		try{
			System.out.println("sending request license");
			s.socketWrite(SocketHeaderMessages.RequestLicense);
		} catch (IOException e){

			URI_License.setLicense(null);
			close();
			throw e;
		}
		while(!bLicenseRequested){
			SocketHeaderMessages headerMessage = null;
			try{
				Object objReaded = s.socketRead();
				
				if(objReaded instanceof SocketHeaderMessages){
					headerMessage = (SocketHeaderMessages)objReaded;
				}
				else{
					throw new Exception("Incorrect socket header message received: " + objReaded);
				}

			} catch (Exception e){
				URI_License.setLicense(null);
				if(!s.isClosed()){
					close();
				}
				throw e;
			}
			System.out.println("server sended: " + headerMessage);
			switch (headerMessage) {
			case NoAccessGranted:{
				System.out.println("no access granted returned by server");
				URI_License.setLicense(null);
				bLicenseRequested = true;
				bLicenseGranted = false;
				break;
			}
			case NoLicenseAvailable:{
				System.out.println("no license available returned by server");
				URI_License.setLicense(null);
				bLicenseRequested = true;
				bLicenseGranted = true;
				break;
			} 
			// Does not end the loop; the method keeps reading until the server sends a final
			// header such as SendLicense.
			case RequestLicenseRequest:{
				bLicenseGranted = true;
				System.out.println("at start request license request");
				URIBuilderLicenseData licenseReqData = URI_License.makeLicenseRequest();
				byte[] content = URI_License.convertLicenseClassToByteArray(licenseReqData);
				try{
					s.socketWrite(SocketHeaderMessages.SendLicenseRequest);
					s.socketWrite(content);
				} catch (IOException e){
					URI_License.setLicense(null);
					if(!s.isClosed()){
						close();
					}
					throw e;
				}
				System.out.println("at end request license request");

				break;
			}
			// The license bytes arrive as a separate message after the SendLicense header. The
			// acknowledgement with the license id is sent before the license is stored and
			// verified, so it goes out even when verification then fails and the method closes the
			// socket and throws.
			case SendLicense:{
				System.out.println("at start SendLicense");
				byte[] readed = null;
				try{
					Object objReaded = s.socketRead();
					if(objReaded instanceof byte[]){
						readed = (byte[])objReaded;
					}
					else{
						throw new Exception("Incorrect data type received in requestLicense");
					}
				} catch (Exception e){
					URI_License.setLicense(null);
					if(!s.isClosed()){
						close();
					}
					throw e;
				}

				FloatingLicense floatingLicenseData= URI_License.convertFloatingLicenseByteArrayToClass(readed);

				bLicenseRequested = true;

				try{
					s.socketWrite(SocketHeaderMessages.LicenseReceived);
					s.socketWrite(floatingLicenseData.licenseForClient.licenseId);
				} catch (IOException e){
					URI_License.setLicense(null);
					if(!s.isClosed()){
						close();
					}
					throw e;
				}

				URI_License.setLicense(floatingLicenseData);

				// check license
				try{
					boolean bValid = URI_License.verifyLicense();
					if(!bValid){
						throw new Exception("Received license from server is not valid!");
					}
				} catch (Exception e){
					URI_License.setLicense(null);
					if(!s.isClosed()){
						close();
					}
					throw e;
				}
				System.out.println("at end SendLicense");
				break;
			}
			default:
				URI_License.setLicense(null);
				if(!s.isClosed()){
					close();
				}
				throw new Exception("Unrecognized received headerMessage in request license: " + headerMessage);
			}// end of switch



		}// end of listening while loop

		return bLicenseGranted;
	}


	/**
	 * Sends nothing when URI_License holds no license. Otherwise it sends the header and the
	 * license id, waits for no reply and leaves the held license in place.
	 */
	public static void releaseLicense() throws IOException{

		System.out.println("at start ReleaseLicense");
		if(!(URI_License.isNull())) {
			s.socketWrite(SocketHeaderMessages.ReleaseLicense);
			s.socketWrite(URI_License.getLicenseId());
		}
		System.out.println("at end ReleaseLicense");

	}

	/**
	 * RequestCommuteLicense goes out, and the server's RequestCommuteTime is answered with
	 * SendCommuteTime and a Long in epoch milliseconds. The server then sends SendCommutedLicense
	 * followed by the license bytes, which are stored and acknowledged by id. The loop ends only
	 * after that acknowledgement.
	 */
	public  static void commuteLicense(int commuteDays) throws IOException,Exception{

		if(s == null){
			throw new Exception("No license server connection was open!");
		}
		boolean bLicenseRequested = false;

		try{
			System.out.println("sending requestCommuteLicense");
			s.socketWrite(SocketHeaderMessages.RequestCommuteLicense);
		} catch (IOException e){
			if(!s.isClosed()){
				close();
			}
			throw e;
		}
		while(!bLicenseRequested){
			SocketHeaderMessages headerMessage = null;
			try{
				Object objReaded = s.socketRead();
				if(objReaded instanceof SocketHeaderMessages){
					headerMessage = (SocketHeaderMessages)objReaded;
				}
				else{
					throw new Exception("Incorrect socket header message received: " + objReaded);
				}

			} catch (Exception e){
				if(!s.isClosed()){
					close();
				}
				throw e;
			}
			switch (headerMessage) {
			case RequestCommuteTime:{
				System.out.println("at start RequestCommuteTime");
				Calendar commuteUntilDate = Calendar.getInstance();
				// Adding to DAY_OF_WEEK shifts the date by whole days, so a commuteDays of 7 gives
				// this moment one week from now.
				commuteUntilDate.add(Calendar.DAY_OF_WEEK, commuteDays);
				Date commuteUntil = commuteUntilDate.getTime();

				System.out.println("sending to server commute until: " + commuteUntil.toString());

				try{
					s.socketWrite(SocketHeaderMessages.SendCommuteTime);
					s.socketWrite(commuteUntil.getTime());
				} catch (IOException e){
					if(!s.isClosed()){
						close();
					}
					throw e;
				}
				System.out.println("at end RequestCommuteTime");
				break;
			}
			case SendCommutedLicense:{

				System.out.println("at start SendCommutedLicense");
				byte[] readed = null;
				try{
					Object objReaded = s.socketRead();
					if(objReaded instanceof byte[]){
						readed = (byte[])objReaded;
					}
					else{
						throw new Exception("Incorrect data type received in commuteLicense");
					}
				} catch (Exception e){
					if(!s.isClosed()){
						close();
					}
					throw e;
				}
				// A conversion or store failure deletes the commuted license files before closing
				// and rethrowing, so no stored copy remains.
				try{
					CommutedLicense commutedLicenseBundle = URI_License.convertCommutedLicenseByteArrayToClass(readed);
					URI_License.storeCommutedLicense(commutedLicenseBundle);
				} catch (Exception e){
					URI_License.deleteCommutedLicenseFiles();
					if(!s.isClosed()){
						close();
					}
					throw e;
				}

				// load the stored license and acknowledge its id to the server
				try{
					// The acknowledged id is read through URI_License after the stored license is
					// loaded back. A failure here also deletes the files.
					URI_License.loadCommutedLicense();
					System.out.println("returned commuted until date: " + URI_License.getCommutedDateAsString());
					String licenseIdCommutedReceived = URI_License.getLicenseId();
					s.socketWrite(SocketHeaderMessages.CommutedLicenseReceived);
					s.socketWrite(licenseIdCommutedReceived);
					bLicenseRequested = true;
				} catch (Exception e){
					URI_License.deleteCommutedLicenseFiles();
					if(!s.isClosed()){
						close();
					}
					throw e;
				}
				System.out.println("at end SendCommutedLicense");
				break;
			}
			default:
				if(!s.isClosed()){
					close();
				}// try to close the port
				throw new Exception("Unrecognized received headerMessage in request commute license: " + headerMessage);
			}
		}
	}


	/**
	 * Sends the stored commuted license back as bytes, then waits for CommutedLicenseReceived
	 * followed by a String id that must equal the current license id. A mismatch throws but leaves
	 * the socket open.
	 */
	public static void releaseCommutedLicense() throws IOException, Exception{

		if(s == null){
			throw new Exception("No license server connection was open!");
		}

		CommutedLicense commutedLicenseBundle;
		try{
			commutedLicenseBundle = URI_License.getCommutedLicense();
		} catch (IOException e){
			throw e;
		}
		byte[] contentCommutedLicense = URI_License.convertCommutedLicenseClassToByteArray(commutedLicenseBundle);

		boolean bLicenseReleased = false;

		try{
			System.out.println("sending release commutedLicense");
			s.socketWrite(SocketHeaderMessages.ReleaseCommutedLicense);
			s.socketWrite(contentCommutedLicense);
		} catch (IOException e){
			System.out.println("in IO catch case of sending release commuted license");
			if(!s.isClosed()){
				close();
			}
			throw e;
		}

		while(!bLicenseReleased){
			SocketHeaderMessages headerMessage = null;
			try{
				Object objReaded = s.socketRead();
				if(objReaded instanceof SocketHeaderMessages){
					headerMessage = (SocketHeaderMessages)objReaded;
				}
				else{
					throw new Exception("Incorrect socket header message received: " + objReaded);
				}

			} catch (Exception e){
				System.out.println("in IO catch case of listening for response");
				if(!s.isClosed()){
					close();
				}
				throw e;
			}
			switch (headerMessage) {
			case CommutedLicenseReceived:{
				System.out.println("at start CommutedLicenseReceived");
				String licenseId = null;
				try{
					Object objReaded = s.socketRead();
					if(objReaded instanceof String){
						licenseId = (String)objReaded;
					}
					else{
						throw new Exception("Incorrect data type received in releaseCommutedLicense check");
					}
				} catch (Exception e){
					System.out.println("in catch case commutedLicenseReceived");
					if(!s.isClosed()){
						close();
					}
					throw e;
				}
				// licenseId is non-null here because a non-String value throws above.
				if(licenseId.equals(URI_License.getLicenseId())){
					bLicenseReleased = true;
				}
				else{
					throw new Exception("Server received incorrect license id. Received license id: " + licenseId);
				}
				System.out.println("at end CommutedLicenseReceived");
				break;
			}
			default:
				System.out.println("in default case release commuted license");
				if(!s.isClosed()){
					close(); // try to close the port
				}
				throw new Exception("Unrecognized received headerMessage in release commuted license: " + headerMessage);
			}
		}// end of while loop
	}// end of method
}// end of class
