package request;

/**
 * A named endpoint: its name is sent as a request's event, and as a URL path "/name".
 */
public final class Endpoint {
	final String name;

	public Endpoint() {
		this(defaultName());
	}

	public Endpoint(String name) {
		this.name = name;
	}

	public static String defaultName() {
		return "default";
	}

	/**
	 * The endpoint of name, or fallback when name is null or empty.
	 */
	public static Endpoint resolve(String name, Endpoint fallback) {
		return (name != null && name.length() != 0) ? new Endpoint(name) : fallback;
	}

	public String getPath() {
		// The slash is added only when it is missing: "cart" and "/cart" both give "/cart".
		return this.name.startsWith("/") ? this.name : "/" + this.name;
	}
}
