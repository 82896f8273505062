package com.ibm.rdm.sspt.storage;

public class FCPort {
	/**
	 * Values of this length or shorter are treated as absent, so "12345" is ignored while "123456"
	 * is kept.
	 */
	private static int PORT_NAMES_MIN_LENGTH = 5;

	/**
	 * Every field starts with this value, and the controller code tests a port's wwnn or wwpn
	 * against it to find a slot still unfilled.
	 */
	public static String PORT_NO_DATA = "none";// for ports with no wwpn or
												// wwnn

	private String fabric;

	private String manufacturer;

	private String model;

	private String name;

	private String nodeWWN;

	private String owner;

	private String portWWN;

	private String hostType;

	/**
	 * @return Returns the fabric.
	 */
	public String getFabric() {
		return fabric;
	}

	/**
	 * @return Returns the manuf.
	 */
	public String getManuf() {
		return manufacturer;
	}

	/**
	 * @return Returns the model.
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the owner.
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @return Returns the wwnn.
	 */
	public String getWwnn() {
		return nodeWWN;
	}

	/**
	 * @return Returns the wwpn.
	 */
	public String getWwpn() {
		return portWWN;
	}

	/**
	 * @param fabric
	 *            The fabric to set.
	 */
	public void setFabric(String fabric) {
		// Short or null values are ignored, so the previous value, the default "none" after
		// construction, stays in place.
		if (fabric != null && fabric.length() > PORT_NAMES_MIN_LENGTH) {
			this.fabric = fabric.toLowerCase();
		}
	}

	/**
	 * @param manufacter
	 *            The manuf to set.
	 */
	public void setManuf(String manufacter) {
		if (manufacter != null) {
			this.manufacturer = manufacter;
		}
	}

	/**
	 * @param model
	 *            The model to set.
	 */
	public void setModel(String model) {
		if (model != null) {
			this.model = model;
		}

	}

	/**
	 * @param owner
	 *            The owner to set.
	 */
	public void setOwner(String owner) {
		if (owner != null) {
			this.owner = owner;
		}
	}

	/**
	 * @param wwnn
	 *            The wwnn to set.
	 */
	public void setWwnn(String wwnn) {
		if (wwnn != null && wwnn.length() > PORT_NAMES_MIN_LENGTH) {
			// Stored lowercased with colons removed, so "20:00:AB" becomes "2000ab".
			this.nodeWWN = cleanWWN(wwnn.toLowerCase());
		}
	}

	/**
	 * @param wwpn
	 *            The wwpn to set.
	 */
	public void setWwpn(String wwpn) {
		// Same normalization as the constructor, so stored wwpns always compare in one form.
		if (wwpn != null && wwpn.length() > PORT_NAMES_MIN_LENGTH) {
			this.portWWN = cleanWWN(wwpn.toLowerCase());
		}
	}

	public String getHostType() {
		return hostType;
	}

	public void setHostType(String hostType) {
		this.hostType = hostType;
	}

	/**
	 * removes colons from wwns if exist
	 * 
	 * @param wwn
	 */
	private final String cleanWWN(String wwn) {

		// Fast path that returns the string unchanged when there is nothing to strip.
		if (wwn.indexOf(':') == -1) {
			// no colons - do nothing
			return wwn;
		}
		char[] arr = wwn.toCharArray();
		StringBuffer sbuffer = new StringBuffer();
		for (int i = 0; i < wwn.length(); i++) {
			if ((arr[i]) != ':') {
				sbuffer.append(arr[i]);
			}
		}
		return sbuffer.toString();
	}

	private final void initDefaults() {
		this.fabric = PORT_NO_DATA;
		this.manufacturer = PORT_NO_DATA;
		this.model = PORT_NO_DATA;
		this.name = PORT_NO_DATA;
		this.nodeWWN = PORT_NO_DATA;
		this.owner = PORT_NO_DATA;
		this.portWWN = PORT_NO_DATA;
		this.hostType = PORT_NO_DATA;
	}

	/**
	 * FCPort constructor
	 * 
	 * @param name
	 * @param wwpn
	 */
	public FCPort(String name, String wwpn) {
		// Defaults must be set first so any argument rejected below leaves "none" rather than
		// null.
		initDefaults();
		if (name != null) {
			this.name = name;
		}

		if (wwpn != null && wwpn.length() > PORT_NAMES_MIN_LENGTH) {
			this.portWWN = cleanWWN(wwpn.toLowerCase());
		}
	}

}
