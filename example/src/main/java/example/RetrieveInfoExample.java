/*
 * Starts a local HTTP server that answers its version request with a small JSON text, creates the
 * EXAMPLE system from example-system.sql, points every ABJSC00F row of S901601D at that server,
 * then prints the InfoData from getInformation as indented JSON. The resources close in reverse
 * order: statement, database, server.
 */
package example;

import java.sql.Connection;
import java.sql.PreparedStatement;

import com.google.gson.GsonBuilder;

import it.smi.connection.http.HttpSettings;
import it.smi.installer.info.internal.RetrieveInfo;
import it.smi.installer.info.internal.model.InfoData;
import stubs.IbmiStandIn;
import stubs.JspiderStandIn;

/**
 * Collects the InfoData of the example stand-in system (stubs/ and example-system.sql) and prints it
 * as JSON.
 */
public class RetrieveInfoExample {

	public static void main(String[] args) throws Exception {
		try (JspiderStandIn jspider = new JspiderStandIn("jspider", "{\"version\":\"9.0.16\"}");
				Connection db = IbmiStandIn.create("EXAMPLE", "example-system.sql");
				PreparedStatement ps = db.prepareStatement("UPDATE S901601D.ABJSC00F SET IPADJS = ?, PARCJS = ?")) {
			ps.setString(1, "127.0.0.1");
			// The server's port is picked when it starts, so it is only known here.
			ps.setString(2, String.valueOf(jspider.getPort()));
			ps.executeUpdate();
			InfoData info = RetrieveInfo.getInformation("EXAMPLE", "INSTALLER", "secret", "example",
					"RetrieveInfo example", new HttpSettings());
			System.out.println(new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(info));
		}
	}
}
