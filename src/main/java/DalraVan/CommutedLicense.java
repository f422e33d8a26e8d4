package DalraVan;

import java.io.Serializable;
import java.util.Date;

// a floating licence bundled with the date until which it is commuted
public class CommutedLicense implements Serializable {

	private static final long serialVersionUID = 1L;

	public FloatingLicense floatingLicense;
	public Date commutedUntil;
}
