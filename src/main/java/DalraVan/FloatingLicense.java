package DalraVan;

import URILicense.URIBuilderLicenseData;

import java.io.Serializable;

// the licence that the server sends
public class FloatingLicense implements Serializable {

	private static final long serialVersionUID = 1L;

	public URIBuilderLicenseData licenseForClient;
}
