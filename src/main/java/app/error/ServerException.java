/*
 * Checked exception that carries a message plus an optional numeric code and detail text, which
 * the loader copies into its result when a request fails.
 */
package app.error;

public class ServerException extends Exception {
	
	private static final long serialVersionUID = 4658308128254827562L;

	private String body;
	/**
	 * -1 means no code was supplied; the no-argument and one-argument constructors leave it at
	 * that value.
	 */
	private int code = -1;
	private String detail;
	
	public ServerException() {}

	public int getCode() {
		return code;
	}
	
	public String getDetail() {
		return detail;
	}
	
	public String getBody() {
		return body;
	}

	public ServerException(String detailMessage) {
		super(detailMessage);
	}

	public ServerException(String detailMessage, int code) {
		super(detailMessage);
		this.code = code;
	}

	public ServerException(String detailMessage, int code, String detail) {
		super(detailMessage);
		this.code = code;
		this.detail = detail;
	}
}
