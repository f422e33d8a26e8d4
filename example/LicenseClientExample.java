// Example: calls each job of the licence client against a licence server and prints each outcome.
//	java -cp target/classes example/LicenseClientExample.java HOST PORT DAYS

import Socket.LicenseServerClientSocket;

public class LicenseClientExample {

	interface Job {
		Object run() throws Exception;
	}

	// a refusal or an exception is an outcome too: it is printed and the example goes on
	static void run(String name, Job job){
		try{
			System.out.println(name + ": " + job.run());
		} catch (Exception e){
			System.out.println(name + " failed: " + e);
		}
	}

	public static void main(String[] args){
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		int days = Integer.parseInt(args[2]);

		run("connect", () -> { LicenseServerClientSocket.connect(host, port); return "done"; });
		run("isConnected", LicenseServerClientSocket::isConnected);
		run("checkConnection", LicenseServerClientSocket::checkConnection);
		run("requestLicense", LicenseServerClientSocket::requestLicense);
		run("releaseLicense", () -> { LicenseServerClientSocket.releaseLicense(); return "done"; });
		run("commuteLicense(" + days + ")", () -> { LicenseServerClientSocket.commuteLicense(days); return "done"; });
		run("releaseCommutedLicense", () -> { LicenseServerClientSocket.releaseCommutedLicense(); return "done"; });
		run("close", () -> { LicenseServerClientSocket.close(); return "done"; });
	}
}
