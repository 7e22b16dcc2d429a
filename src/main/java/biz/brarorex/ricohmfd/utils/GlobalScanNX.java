/*
 * Talks to a GlobalScan-NX SDK service by posting small XML requests over HTTPS to a fixed host
 * and port, and returns the text of the result element from each reply. login, logout and
 * forceLogout each build a request body, send it through callGlobalScannSSO, and pass the reply to
 * parseResult. callGlobalScannSSO opens the connection, configures it through setupSSLConnection,
 * writes the body, and reads the response. isGlobalScanRunning reuses logout as a probe. The only
 * shared state is the SERVER host field.
 */
package biz.brarorex.ricohmfd.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GlobalScanNX {

	private static final Logger logger = Logger.getLogger(GlobalScanNX.class);

	/**
	 * Package-private and not final, so code in the same package can point every request at
	 * another host; the default is the loopback address.
	 */
	static String SERVER = "127.0.0.1";

	/**
	 * Sends a real Logout request as a side effect. Any Throwable gives false, including a non-200
	 * status, which callGlobalScannSSO turns into an IOException.
	 */
	public static boolean isGlobalScanRunning() {
		logger.debug("Check if globalscan is running (by performing a logout request)");

		try {
			logout();
			return true;
		} catch (Throwable e) {
			logger.debug("GlobalScan does not appear to be running. Error: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Only userName is always sent. Each value is XML-escaped, and blank optional fields are left
	 * out entirely, in the order password, email, homeDirectory, domain.
	 */
	public static String login(String userName, String password, String email, String domain, String homeDirectory) throws IOException {

		StringBuffer sb = new StringBuffer(500);

		sb.append("<?xml\u00a0version=\"1.0\"\u00a0encoding=\"UTF-8\"\u00a0?>");
		sb.append("<request>");
		sb.append("    <subject>");
		sb.append("        <principal>");
		sb.append("            <type>APP</type>");

		sb.append("            <userName>");
		sb.append(StringEscapeUtils.escapeXml(userName));
		sb.append("</userName>");

		if (StringUtils.isNotBlank(password)) {
			sb.append("            <password>");
			sb.append(StringEscapeUtils.escapeXml(password));
			sb.append("</password>");
		}

		if (StringUtils.isNotBlank(email)) {
			sb.append("            <emailAddress>");
			sb.append(StringEscapeUtils.escapeXml(email));
			sb.append("</emailAddress>");
		}

		if (StringUtils.isNotBlank(homeDirectory)) {
			sb.append("            <homeDirectory>");
			sb.append(StringEscapeUtils.escapeXml(homeDirectory));
			sb.append("</homeDirectory>");
		}

		if (StringUtils.isNotBlank(domain)) {
			sb.append("            <domain>");
			sb.append(StringEscapeUtils.escapeXml(domain));
			sb.append("</domain>");
		}

		sb.append("        </principal>");
		sb.append("    </subject>");
		sb.append("</request>");

		// A present password appears in the log only as "<masked>"; a blank one appears as an
		// empty string.
		logger.debug("GSNX login: " + userName + " email: " + email + " password: " + (StringUtils.isBlank(password) ? "" : "<masked>") + " domain: " + domain + " homeDir: " + homeDirectory);

		String resultXML = callGlobalScannSSO("/gsnx/SDKService/Login", sb.toString());

		// Returns an empty string when the reply has no result element, so an empty string does
		// not tell a failed login apart from an empty result.
		String r = parseResult(resultXML);

		logger.debug("GSNX login result: " + r);

		return r;
	}

	public static String forceLogout() throws IOException {
		StringBuffer sb = new StringBuffer(100);

		sb.append("<?xml\u00a0version=\"1.0\"\u00a0encoding=\"UTF-8\"\u00a0?>");
		sb.append("<request/>");

		String resultXML = callGlobalScannSSO("/gsnx/SDKService/ForceLogout", sb.toString());
		String r = parseResult(resultXML);

		logger.debug("GSNX login result: " + r);

		return r;
	}

	public static String logout() throws IOException {
		StringBuffer sb = new StringBuffer(100);

		sb.append("<?xml\u00a0version=\"1.0\"\u00a0encoding=\"UTF-8\"\u00a0?>");
		sb.append("<request/>");

		String resultXML = callGlobalScannSSO("/gsnx/SDKService/Logout", sb.toString());
		String r = parseResult(resultXML);

		logger.debug("GSNX login result: " + r);

		return r;

	}

	/**
	 * Takes the text between the first "<result>" and the first "</result>" and trims it. For
	 * example, "<r><result> OK </result></r>" gives "OK". A null or tagless reply makes indexOf
	 * return -1, so a warning is logged and "" is returned.
	 */
	private static String parseResult(String resultXML) {
		final int resultElOpen = StringUtils.indexOf(resultXML, "<result>");
		final int resultElClose = StringUtils.indexOf(resultXML, "</result>");
		if (resultElOpen >= 0 && resultElClose >= 0) {
			int start = resultElOpen + "<result>".length();
			return resultXML.substring(start, resultElClose).trim();
		} else {
			logger.warn("Unexpected result: " + resultXML);
			return "";
		}
	}

	private static String callGlobalScannSSO(String path, String data) throws IOException {
		// The host comes from SERVER, the port is fixed at 51443, and path is used unchanged as
		// the URL file part.
		URL url = new URL("https", SERVER, 51443, path);

		// The cast holds because an https URL yields an HttpsURLConnection, which extends
		// HttpURLConnection.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		setupSSLConnection(conn);

		conn.addRequestProperty("Content-Type", "text/xml; charset=UTF-8");

		if (logger.isDebugEnabled()) {
			logger.debug("SSO request: " + url);
		}

		conn.setRequestMethod("POST");
		conn.setDoOutput(true);

		// The body is encoded as UTF-8, which matches the charset declared in the Content-Type
		// header above.
		Writer output = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");

		try {
			output.write(data);
			output.flush();
		} finally {
			output.close();
		}

		// Only status 200 counts as success; any other code, including other 2xx codes such as 201
		// or 204, leads to the IOException below.
		final int responseCode = conn.getResponseCode();
		final boolean httpSuccess = responseCode == HttpURLConnection.HTTP_OK;

		// getErrorStream can return null when the server sent no error body, which is why the null
		// branch falls back to an empty response.
		InputStream is = httpSuccess ? conn.getInputStream() : conn.getErrorStream();

		String responseText;

		if (is != null) {
			StringBuffer sb = new StringBuffer();

			BufferedReader input = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			try {
				char[] buffer = new char[1024];

				// read returns -1 at end of stream, and a zero-length read is skipped, so the loop
				// appends only the characters actually read.
				for (int charsRead; (charsRead = input.read(buffer)) >= 0;) {
					if (charsRead > 0) {
						sb.append(buffer, 0, charsRead);
					}
				}
			} finally {
				input.close();
			}

			responseText = sb.toString();
		} else {
			responseText = "";
		}

		// The body is read before this check, but the exception message carries only the URL,
		// status code and status message, not the body.
		if (!httpSuccess) {
			throw new IOException("Error calling GlobalScan-NX: " + url + " - Response: " + responseCode + " (" + conn.getResponseMessage() + ")");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("SSO result: " + responseText);
		}

		return responseText;
	}

	/**
	 * Any failure in this setup is logged, and the connection then keeps its default SSL settings.
	 */
	private static void setupSSLConnection(HttpURLConnection conn) {
		try {
			HttpsURLConnection httpsConn = (HttpsURLConnection) conn;

			SSLContext sslctx = SSLContext.getInstance("SSL");

			/*
			 * Using a basic TrustManager that accepts every certificate switches off
			 * certificate verification and makes this connection insecure.
			 */
			sslctx.init(null, new X509TrustManager[] { new TrustAllTrustManager() }, null);

			httpsConn.setSSLSocketFactory(sslctx.getSocketFactory());
			httpsConn.setHostnameVerifier(new TrustAllHostnameVerifier());
		} catch (Throwable t) {
			logger.error("Unable to setup SSL connection to switch off cert verification. Will try without. " + t.getMessage(), t);
		}
	}

	protected static class TrustAllTrustManager implements X509TrustManager {
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) {
			//no client checking
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}
	}

	protected static class TrustAllHostnameVerifier implements HostnameVerifier {
		public boolean verify(String urlHostname, SSLSession session) {
			return true;
		}
	}

}
