/*
 * Stores, finds and removes ticket-restaurant codes in an HSQLDB file database over JDBC. Every
 * public method opens its own connection through connect() and closes it with try-with-resources.
 * On the first connection of each instance, connect() runs the schema script from the classpath.
 * SQL and I/O failures are wrapped in a BasicException carrying a French message, so callers
 * handle a single checked type.
 */
package com.telvozo.pos.forms;

import com.telvozo.basic.BasicException;
import com.telvozo.pos.ticket.TicketResto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Sales data on an embedded HSQLDB file database, at the path given by the setting "telvozo.db"
 * (default ~/.telvozo/pos). The schema (ticketresto.sql) is created on first use.
 */
public class DataLogicSales {

	private final String url;

	/**
	 * Kept per instance, so each new DataLogicSales runs the script again on its first connection.
	 * The script therefore has to succeed on a database that already holds the table, as the
	 * reopening in DataLogicSalesTest shows.
	 */
	private boolean schemaReady;

	public DataLogicSales() {
		// The path is read once, here, so setting telvozo.db later only affects instances built
		// afterwards; the tests set it before constructing.
		String path = System.getProperty("telvozo.db", Paths.get(System.getProperty("user.home"), ".telvozo", "pos").toString());
		// With shutdown=true, HSQLDB closes the database and writes it to its files when the last
		// connection closes. This is why a new instance, or a later run, sees what was stored.
		url = "jdbc:hsqldb:file:" + path + ";shutdown=true";
	}

	private Connection connect() throws SQLException, IOException {
		Connection con = DriverManager.getConnection(url, "SA", "");
		if (!schemaReady) {
			// A relative resource name resolves against this class's package. The whole script
			// goes to the database as one execute call.
			try (InputStream in = DataLogicSales.class.getResourceAsStream("ticketresto.sql"); Statement st = con.createStatement()) {
				st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			// Set only after the script ran without an exception, so a failed script is tried
			// again on the next call.
			schemaReady = true;
		}
		return con;
	}

	/**
	 * Returns the stored ticket with this code, or null.
	 */
	public TicketResto getTicketResto(String code) throws BasicException {
		try (Connection con = connect(); PreparedStatement ps = con.prepareStatement("SELECT AMOUNT, VALIDITYYEAR FROM TICKETRESTO WHERE CODE = ?")) {
			ps.setString(1, code);
			try (ResultSet rs = ps.executeQuery()) {
				// No row gives null; the looked-up code is reused as the ticket's code.
				return rs.next() ? new TicketResto(code, rs.getDouble(1), rs.getInt(2)) : null;
			}
		} catch (SQLException | IOException ex) {
			throw new BasicException("Lecture du ticket restaurant impossible.", ex);
		}
	}

	public void addTicketResto(TicketResto ticket) throws BasicException {
		try (Connection con = connect(); PreparedStatement ps = con.prepareStatement("INSERT INTO TICKETRESTO (CODE, AMOUNT, VALIDITYYEAR) VALUES (?, ?, ?)")) {
			ps.setString(1, ticket.getCode());
			ps.setDouble(2, ticket.getAmount());
			ps.setInt(3, ticket.getValidityYear());
			ps.executeUpdate();
		} catch (SQLException | IOException ex) {
			throw new BasicException("Enregistrement du ticket restaurant impossible.", ex);
		}
	}

	public void deleteTicketResto(String code) throws BasicException {
		try (Connection con = connect(); PreparedStatement ps = con.prepareStatement("DELETE FROM TICKETRESTO WHERE CODE = ?")) {
			ps.setString(1, code);
			// A code that is not stored changes no row and raises no error.
			ps.executeUpdate();
		} catch (SQLException | IOException ex) {
			throw new BasicException("Suppression du ticket restaurant impossible.", ex);
		}
	}
}
