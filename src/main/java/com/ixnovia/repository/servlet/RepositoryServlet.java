/*
 * Serves repository documents over HTTP as raw bytes, with GET handled the same as POST. A request
 * with an "encodeURL" parameter only gets that value back as plain text, rewritten with the
 * session id. Any other request looks up its path through RepositoryController, sets its content
 * type and copies the document's stream to the response. The controller is attached to the thread
 * for that lookup and detached in a finally block. The current session gets the base URL from
 * getServletURL before the document is fetched.
 */
package com.ixnovia.repository.servlet;

import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.util.Log;
import com.ixnovia.util.io.Streams;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet is used to retrieve the data of documents of the repository. It returns the contents of the repository document in a not interpreted fashion.
 */

public class RepositoryServlet extends HttpServlet {

	public final static String JNDI_SERVLET_URL = "repository/servletURL";

	public final static String SERVLET_URL_PROPERTY = "com.ixnovia.repository.servlet.URL";

	/**
	 * The system property wins as given; otherwise the JNDI value gets "/data" appended, so
	 * "/repo" becomes "/repo/data", and a naming failure yields null.
	 */
	public static String getServletURL() {
		String url = System.getProperty(SERVLET_URL_PROPERTY);
		if (url != null)
			return url;
		try {
			InitialContext ctx = new InitialContext();
			url = (String) ctx.lookup(JNDI_SERVLET_URL);
			return url + "/data";
		} catch (NamingException e) {
			return null;
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	public ServletContext getServletContext() {
		return super.getServletContext();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String encodeURL = request.getParameter("encodeURL");
		if (encodeURL != null) {
			/* This piece of code is used to return an URL with an encoded sessionid */
			request.getSession();
			response.setContentType("text/plain");
			encodeURL = response.encodeURL(encodeURL);
			StringReader rd = new StringReader(encodeURL);
			Writer wr = response.getWriter();
			Streams.copy(rd, wr);
			return;
		}
		// Every return after this point passes through the finally block, so attach is always
		// paired with detach.
		RepositoryController.attach();
		try {

			HttpSession session = request.getSession(false);
			if (session == null)
				session = request.getSession();

			session.setAttribute("myRandom", new Double(Math.random()));

			String baseURL = getServletURL();
			String path = request.getPathInfo();
			// getPathInfo is null when the request maps to the servlet root; the root path "/" is
			// looked up instead.
			if (path == null)
				path = "/";

			Log.deb("Request for " + path + " repository document.");

			// The base URL can be null here when neither the property nor the JNDI entry is set.
			RepositoryController.getCurrentSession().setBaseURL(baseURL);

			RepositoryDocument doc = RepositoryController.getDocument(path);
			if (doc == null) {
				printError(path, response.getWriter());
				return;
			}

			String ct = doc.getContentType();
			// Documents without a content type are sent as generic binary data.
			if (ct != null)
				response.setContentType(ct);
			else
				response.setContentType("application/octet-stream");
			OutputStream os = response.getOutputStream();

			// The document bytes are copied unchanged, without any interpretation.
			Streams.copy(doc.getInputStream(), os);

			os.flush();
		} finally {
			RepositoryController.detach();
		}
	}

	private void printError(String path, PrintWriter writer) {
		String docType = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n";
		writer.println(docType + "<HTML>\n" + "<HEAD><TITLE>Ixnovia Document Repository</TITLE></HEAD>\n" + "<BODY>\n" + "<H3>Cannot find document " + escapeHtml(path) + " in the repository</H3>\n" + "</BODY></HTML>");
		writer.flush();
	}

	// the requested path comes from the client, so it must not be written as markup
	private static String escapeHtml(String text) {
		// Each of the five special characters becomes an entity, for example "<a>" becomes
		// "&lt;a&gt;".
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
