// Host stand-in for the table views: GET /emsapi/views/{viewName} builds the view's query from views.json (table, joins,
// selected columns, or plain SQL; sameAs shares another view's definition), lets its action add criteria, runs it and renders each shown column with its transformer.
package com.me.osd.stub;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("views")
public class HostViewResource {

	@GET
	@Path("{viewName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response view(@PathParam("viewName") String viewName, @Context HttpServletRequest servletRequest, @Context SecurityContext security) throws Exception {
		JSONObject views;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("views.json")) {
			views = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		if (!views.has(viewName)) {
			return APIResponse.errorResponse(new APIException(Response.Status.NOT_FOUND, "GENERIC0005", "GENERIC0005"));
		}
		JSONObject view = views.getJSONObject(viewName);
		view = view.has("sameAs") ? views.getJSONObject(view.getString("sameAs")) : view;
		HttpServletRequest request = new HttpServletRequestWrapper(servletRequest) {
			@Override
			public boolean isUserInRole(String role) {
				return security.isUserInRole(role);
			}
		};
		ViewContext viewContext = new ViewContext(viewName, request);
		List<String> attributesBefore = Collections.list(request.getAttributeNames());
		List<Map<String, Object>> rows = view.has("sql") ? runSql(view.getString("sql")) : runQuery(view, viewContext);

		DefaultTransformer transformer = (DefaultTransformer) Class.forName(view.optString("transformer", DefaultTransformer.class.getName())).getDeclaredConstructor().newInstance();
		Method rendererable = DefaultTransformer.class.getDeclaredMethod("checkIfColumnRendererable", TransformerContext.class);
		rendererable.setAccessible(true);
		JSONArray headers = new JSONArray();
		List<JSONArray> shown = new ArrayList<>();
		for (Object each : view.getJSONArray("columns")) {
			JSONArray column = (JSONArray) each;
			TransformerContext header = new TransformerContext(viewContext, column.getString(0), column.getString(1), null);
			if ((Boolean) rendererable.invoke(transformer, header)) {
				transformer.renderHeader(header);
				headers.put(new JSONObject().put("columnName", column.getString(0)).put("displayName", JSONObject.wrap(header.getRenderedAttributes().get("VALUE"))));
				shown.add(column);
			}
		}
		JSONArray renderedRows = new JSONArray();
		for (Map<String, Object> row : rows) {
			JSONObject renderedRow = new JSONObject();
			for (JSONArray column : shown) {
				TransformerContext cell = new TransformerContext(viewContext, column.getString(0), column.getString(1), row);
				transformer.renderCell(cell);
				renderedRow.put(column.getString(0), new JSONObject().put("VALUE", JSONObject.wrap(cell.getRenderedAttributes().get("VALUE")))
						.put("PAYLOAD", JSONObject.wrap(cell.getRenderedAttributes().get("PAYLOAD"))));
			}
			renderedRows.put(renderedRow);
		}
		JSONObject attributes = new JSONObject();
		for (String name : Collections.list(request.getAttributeNames())) {
			if (!attributesBefore.contains(name)) {
				attributes.put(name, JSONObject.wrap(request.getAttribute(name)));
			}
		}
		JSONObject body = new JSONObject().put("viewName", viewName).put("headers", headers).put("rows", renderedRows).put("attributes", attributes);
		return Response.ok(body.toString()).build();
	}

	/** The view's base table, joins ([table, joined table, column, joined column, join type]) and "Table.COLUMN" selections, then its action. */
	private static List<Map<String, Object>> runQuery(JSONObject view, ViewContext viewContext) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(view.getString("table")));
		for (Object each : view.optJSONArray("joins", new JSONArray())) {
			JSONArray join = (JSONArray) each;
			query.addJoin(new Join(join.getString(0), join.getString(1), new String[] { join.getString(2) }, new String[] { join.getString(3) }, join.getInt(4)));
		}
		for (Object each : view.getJSONArray("select")) {
			String[] column = each.toString().split("\\.");
			query.addSelectColumn(Column.getColumn(column[0], column[1], each.toString()));
		}
		if (view.has("sort")) {
			String[] column = view.getString("sort").split("\\.");
			query.addSortColumn(new SortColumn(column[0], column[1], true));
		}
		DMViewRetrieverAction action = (DMViewRetrieverAction) Class.forName(view.optString("action", DMViewRetrieverAction.class.getName())).getDeclaredConstructor().newInstance();
		action.setCriteria(query, viewContext);
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			try {
				while (dataSet.next()) {
					Map<String, Object> row = new HashMap<>();
					for (int i = 0; i < dataSet.getColumnLabels().size(); i++) {
						row.put(dataSet.getColumnLabels().get(i), dataSet.getValue(i + 1));
					}
					rows.add(row);
				}
			} finally {
				dataSet.close();
			}
		}
		return rows;
	}

	/** A view defined by plain SQL (the host's SQL views): its column labels are the property names. */
	private static List<Map<String, Object>> runSql(String sql) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(sql)) {
			ResultSetMetaData metaData = resultSet.getMetaData();
			while (resultSet.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
