package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.osd.stub.Launcher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the launcher on a free port with a fresh database for each test class, and calls the API
 * over HTTP as a client would: signed in as admin for customer 1 unless a test says otherwise.
 */
public abstract class ApiTestSupport {

	protected static int port;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void startServer() throws Exception {
		port = Launcher.start(0);
	}

	@AfterAll
	static void stopServer() throws Exception {
		Launcher.stop();
	}

	/** Calls the API; headers are name/value pairs that replace the default X-User and X-Customer. */
	protected static HttpResponse<String> call(String method, String path, String contentType, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/emsapi/" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		String user = "admin";
		String customer = "1";
		for (int i = 0; i < headers.length; i += 2) {
			if (headers[i].equals("X-User")) {
				user = headers[i + 1];
			} else if (headers[i].equals("X-Customer")) {
				customer = headers[i + 1];
			} else {
				request.header(headers[i], headers[i + 1]);
			}
		}
		if (user != null) {
			request.header("X-User", user);
		}
		if (customer != null) {
			request.header("X-Customer", customer);
		}
		if (contentType != null) {
			request.header("Content-Type", contentType);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	protected static JSONObject json(HttpResponse<String> response) {
		return new JSONObject(response.body());
	}

	/** Asserts the response succeeded and reads its JSON. */
	protected static JSONObject ok(HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		return json(response);
	}

	/** Posts one file under the multipart field name, as a browser form does. */
	protected static HttpResponse<String> upload(String path, String field, String fileName, String content) throws Exception {
		return call("POST", path, "multipart/form-data; boundary=b",
				"--b\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\n\r\n" + content + "\r\n--b--\r\n");
	}

	/** Asserts the response is the error with this code. */
	protected static void error(HttpResponse<String> response, String code) {
		assertEquals(400, response.statusCode(), response.body());
		assertEquals(code, json(response).getString("errorCode"));
	}

	/** Runs SQL statements against the server's database, e.g. to put rows a job reads in place. */
	protected static void sql(String... statements) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			for (String each : statements) {
				statement.execute(each);
			}
		}
	}

	/** The first column of the first row of a query, or null. */
	protected static Object value(String query) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(query)) {
			return resultSet.next() ? resultSet.getObject(1) : null;
		}
	}
}
