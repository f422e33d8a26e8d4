package URILicense;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

// this machine's client data, the data a licence is made for
public class URIBuilderLicenseData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String userName;
	public String hostName;
	public String osName;
	public String licenseId = ""; // empty in a request, set by the server in a licence

	public URIBuilderLicenseData() throws UnknownHostException{
		this.userName = System.getProperty("user.name");
		this.hostName = InetAddress.getLocalHost().getHostName();
		this.osName = System.getProperty("os.name");
	}
}
