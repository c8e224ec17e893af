// Stand-in for the company's server: its base, a SQLite file built at start from schema.sql and
// data.sql, and the files handed out from it (balti-gaz.tmp, import.db, export.db).
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.sqlite.SQLiteDataSource;

final class ServerBase {
	/** The tables DBAdapter.importPayments() reads from import.db. */
	static final String[] IMPORT_TABLES = { "AndroidCounters", "AndroidBoundaryObjects", "AndroidInspectorAddress",
			"AndroidCounterIndications", "AndroidPayments", "AndroidCorrections" };

	private static final Pattern DOTTED_DATE = Pattern
			.compile("(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})\\s+(\\d{1,2}):(\\d{1,2}):(\\d{1,2})(\\.\\d+)?");
	private static final Pattern ISO_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

	private final File sqlDir;
	private final Connection db;

	/** Builds the base file from schema.sql and data.sql (dates relative to the JVM's local time now). */
	ServerBase(File file, File sqlDir) throws IOException, SQLException {
		this.sqlDir = sqlDir;
		Files.deleteIfExists(file.toPath());
		db = open(file);
		runScript(db, new File(sqlDir, "schema.sql"));
		execute(db, "CREATE TEMP TABLE Clock(Now TEXT)");
		try (PreparedStatement st = db.prepareStatement("INSERT INTO Clock(Now) VALUES (?)")) {
			st.setString(1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			st.executeUpdate();
		}
		runScript(db, new File(sqlDir, "data.sql"));
	}

	synchronized void close() {
		try {
			db.close();
		} catch (SQLException e) {
			// nothing left to do with it
		}
	}

	// ---- files handed out ----

	/**
	 * Writes into work: balti-gaz.tmp (a copy of the base); into update: balti-gaz.zip (that copy
	 * as its one entry), export.db (empty AndroidImport* tables), import.zip (import.db).
	 */
	synchronized void handOut(File work, File update) throws IOException, SQLException {
		File copy = new File(work, "balti-gaz.tmp");
		Files.deleteIfExists(copy.toPath());
		try (PreparedStatement st = db.prepareStatement("VACUUM INTO ?")) {
			st.setString(1, copy.getAbsolutePath());
			st.executeUpdate();
		}
		zip(copy, "balti-gaz.tmp", new File(update, "balti-gaz.zip"));

		File export = new File(update, "export.db");
		Files.deleteIfExists(export.toPath());
		try (Connection out = open(export)) {
			runScript(out, new File(sqlDir, "export.sql"));
		}
		writeImport(work, update);
	}

	/** import.db with the tables importPayments() reads, filled from the base's data now; zipped as import.zip. */
	synchronized void writeImport(File work, File update) throws IOException, SQLException {
		File imp = new File(work, "import.db");
		Files.deleteIfExists(imp.toPath());
		try (Connection out = open(imp)) {
			try (PreparedStatement st = out.prepareStatement("ATTACH DATABASE ? AS server")) {
				st.setString(1, currentFile());
				st.executeUpdate();
			}
			for (String table : IMPORT_TABLES) {
				try (PreparedStatement st = out
						.prepareStatement("SELECT sql FROM server.sqlite_master WHERE type = 'table' AND name = ?")) {
					st.setString(1, table);
					try (ResultSet rs = st.executeQuery()) {
						rs.next();
						execute(out, rs.getString(1));
					}
				}
				execute(out, "INSERT INTO main." + table + " SELECT * FROM server." + table);
			}
			execute(out, "DETACH DATABASE server");
		}
		zip(imp, "import.db", new File(update, "import.zip"));
	}

	private String currentFile() throws SQLException {
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("PRAGMA main.database_list")) {
			rs.next();
			return rs.getString("file");
		}
	}

	// ---- what the SOAP service does ----

	/** IDWorkerAndroid of every operator in the base (FTP users u<id> / <id>). */
	synchronized boolean isOperator(long idWorkerAndroid) throws SQLException {
		try (PreparedStatement st = db.prepareStatement("SELECT 1 FROM AndroidOperators WHERE IDWorkerAndroid = ?")) {
			st.setLong(1, idWorkerAndroid);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next();
			}
		}
	}

	synchronized List<Long> operators() throws SQLException {
		List<Long> ids = new ArrayList<>();
		try (Statement st = db.createStatement();
				ResultSet rs = st.executeQuery("SELECT DISTINCT IDWorkerAndroid FROM AndroidOperators ORDER BY 1")) {
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		return ids;
	}

	/** GetPeriod: the server's current closing date. */
	synchronized String closingDate() throws SQLException {
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(
				"SELECT ClosingDate FROM ClosingPeriods WHERE IsCalculation <> 0 AND IsClosing <> 0 "
						+ "ORDER BY ClosingDate DESC LIMIT 1")) {
			if (!rs.next() || rs.getString(1) == null)
				throw new SQLException("No closing period (ClosingPeriods has no row with IsCalculation and IsClosing)");
			return rs.getString(1);
		}
	}

	/** RegGPS: stores the point; 1. */
	synchronized int regGps(Long idWorker, Double lat, Double lon, String dateOfEvent, Long nrSat, Long nrCounts,
			Long batteryStat, String chargeStat, Long firstRun) throws SQLException {
		try (PreparedStatement st = db.prepareStatement("INSERT INTO AndroidTrackInfo(IDWorker, Lat, Lon, DateOfEvent, "
				+ "NRSAT, NRCOUNTS, BatteryStat, ChargeStat, FirstRun, Exported) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 1)")) {
			bind(st, idWorker, lat, lon, isoDate(dateOfEvent), nrSat, nrCounts, batteryStat, chargeStat,
					firstRun == null ? 0L : firstRun);
			st.executeUpdate();
		}
		return 1;
	}

	/**
	 * RegIndication: stores the reading (unless the same one is already there) and answers its
	 * Quantity, the reading less the counter's previous one (0 when there is none).
	 */
	synchronized long regIndication(Long idPlace, long idIndicationType, long indication, long idCounter,
			Long idControlor, String dateOfRemoval, Double lat, Double lon, Long nrSat, Long nrCounts) throws SQLException {
		String date = isoDate(dateOfRemoval);
		try (PreparedStatement st = db.prepareStatement("SELECT Quantity FROM AndroidCounterIndications "
				+ "WHERE IDCounter = ? AND DateOfRemoval = ? AND Indication = ? AND IDIndicationType = ? LIMIT 1")) {
			bind(st, idCounter, date, indication, idIndicationType);
			try (ResultSet rs = st.executeQuery()) {
				if (rs.next())
					return rs.getLong(1);
			}
		}
		long quantity = 0;
		try (PreparedStatement st = db.prepareStatement("SELECT Indication FROM AndroidCounterIndications "
				+ "WHERE IDCounter = ? AND DateOfRemoval < ? ORDER BY DateOfRemoval DESC, IDCounterIndication DESC LIMIT 1")) {
			bind(st, idCounter, date);
			try (ResultSet rs = st.executeQuery()) {
				if (rs.next() && rs.getObject(1) != null)
					quantity = indication - rs.getLong(1);
			}
		}
		try (PreparedStatement st = db.prepareStatement("INSERT INTO AndroidCounterIndications(IDCounter, DateOfRemoval, "
				+ "Indication, Quantity, IDPlace, IDIndicationType, IDOperator, IDControlor, Exported, Lat, Lon, NRSAT, "
				+ "NRCOUNTS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?)")) {
			bind(st, idCounter, date, indication, quantity, idPlace, idIndicationType, idControlor, idControlor, lat, lon,
					nrSat, nrCounts);
			st.executeUpdate();
		}
		return quantity;
	}

	/** DelIndication: deletes the operator's reading that matches; answers how many rows went. */
	synchronized int delIndication(Long idPlace, long idIndicationType, long indication, long idCounter,
			Long idControlor, String dateOfRemoval) throws SQLException {
		try (PreparedStatement st = db.prepareStatement("DELETE FROM AndroidCounterIndications WHERE IDCounter = ? "
				+ "AND Indication = ? AND IDIndicationType = ? AND DateOfRemoval = ? AND IDOperator IS ? AND IDPlace IS ?")) {
			bind(st, idCounter, indication, idIndicationType, isoDate(dateOfRemoval), idControlor, idPlace);
			return st.executeUpdate();
		}
	}

	/**
	 * RunQuery: runs the text as SQL and answers the rows as a .NET DataSet writes them:
	 * {@code <NewDataSet><Table><Col>v</Col>..</Table></NewDataSet>} (null columns left out), or
	 * {@code <NewDataSet />} when there are none.
	 */
	synchronized String runQuery(String sql) throws SQLException {
		try (Statement st = db.createStatement()) {
			if (!st.execute(sql))
				return "<NewDataSet />";
			try (ResultSet rs = st.getResultSet()) {
				ResultSetMetaData md = rs.getMetaData();
				String[] names = new String[md.getColumnCount()];
				for (int i = 0; i < names.length; i++)
					names[i] = xmlName(md.getColumnLabel(i + 1), i + 1);
				StringBuilder rows = new StringBuilder();
				while (rs.next()) {
					rows.append("<Table>");
					for (int i = 0; i < names.length; i++) {
						String value = text(rs.getObject(i + 1));
						if (value != null)
							rows.append('<').append(names[i]).append('>').append(SoapStandIn.escape(value)).append("</")
									.append(names[i]).append('>');
					}
					rows.append("</Table>");
				}
				return rows.length() == 0 ? "<NewDataSet />" : "<NewDataSet>" + rows + "</NewDataSet>";
			}
		}
	}

	// ---- helpers ----

	private static String text(Object value) {
		if (value == null)
			return null;
		if (value instanceof byte[])
			return Base64.getEncoder().encodeToString((byte[]) value);
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return String.valueOf(d);
			return new BigDecimal(String.valueOf(d)).stripTrailingZeros().toPlainString();
		}
		return value.toString();
	}

	/** A column label as an XML element name, the way .NET's XmlConvert encodes it (count(*) -> count_x0028__x002A__x0029_). */
	private static String xmlName(String label, int column) {
		if (label == null || label.isEmpty())
			return "Column" + column;
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < label.length(); i++) {
			char c = label.charAt(i);
			boolean ok = Character.isLetter(c) || c == '_' || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
			if (ok)
				name.append(c);
			else
				name.append(String.format("_x%04X_", (int) c));
		}
		return name.toString();
	}

	/** "dd.MM.yyyy HH:mm:ss[.SSS]" (what the app sends) or "yyyy-MM-dd HH:mm:ss" -> "yyyy-MM-dd HH:mm:ss". */
	static String isoDate(String text) {
		if (text == null)
			throw new IllegalArgumentException("Date missing");
		String s = text.trim();
		Matcher m = DOTTED_DATE.matcher(s);
		if (m.matches())
			return String.format("%s-%02d-%02d %02d:%02d:%02d", m.group(3), Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(1)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
					Integer.parseInt(m.group(6)));
		if (s.length() >= 19 && ISO_DATE.matcher(s.substring(0, 19)).matches())
			return s.substring(0, 19);
		throw new IllegalArgumentException("Not a date: " + text);
	}

	private static void bind(PreparedStatement st, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++)
			st.setObject(i + 1, values[i]);
	}

	private static Connection open(File file) throws SQLException {
		// Not DriverManager: in Robolectric's sandbox (and under exec:java) the driver the
		// DriverManager registered belongs to another class loader.
		SQLiteDataSource source = new SQLiteDataSource();
		source.setUrl("jdbc:sqlite:" + file.getAbsolutePath());
		return source.getConnection();
	}

	private static void execute(Connection c, String sql) throws SQLException {
		try (Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	/** Runs every statement of a SQL text file (statements end with ';' outside quotes and comments). */
	static void runScript(Connection c, File file) throws IOException, SQLException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		for (String sql : splitStatements(text)) {
			try {
				execute(c, sql);
			} catch (SQLException e) {
				throw new SQLException(file.getName() + ": " + e.getMessage() + "\n" + sql, e);
			}
		}
	}

	static List<String> splitStatements(String text) {
		List<String> statements = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean hasCode = false;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '-' && text.startsWith("--", i)) {
				int end = text.indexOf('\n', i);
				i = end < 0 ? text.length() : end;
				continue;
			}
			if (c == '/' && text.startsWith("/*", i)) {
				int end = text.indexOf("*/", i + 2);
				i = end < 0 ? text.length() : end + 2;
				current.append(' ');
				continue;
			}
			if (c == '\'' || c == '"' || c == '[') {
				char close = c == '[' ? ']' : c;
				int end = i + 1;
				while (end < text.length()) {
					if (text.charAt(end) == close) {
						if (close != ']' && end + 1 < text.length() && text.charAt(end + 1) == close) {
							end += 2;
							continue;
						}
						break;
					}
					end++;
				}
				current.append(text, i, Math.min(end + 1, text.length()));
				hasCode = true;
				i = end + 1;
				continue;
			}
			if (c == ';') {
				if (hasCode)
					statements.add(current.toString().trim());
				current.setLength(0);
				hasCode = false;
			} else {
				current.append(c);
				if (!Character.isWhitespace(c))
					hasCode = true;
			}
			i++;
		}
		if (hasCode)
			statements.add(current.toString().trim());
		return statements;
	}

	static void zip(File file, String entryName, File zipFile) throws IOException {
		try (OutputStream out = new FileOutputStream(zipFile); ZipOutputStream zip = new ZipOutputStream(out);
				InputStream in = new FileInputStream(file)) {
			zip.putNextEntry(new ZipEntry(entryName));
			in.transferTo(zip);
			zip.closeEntry();
		}
	}
}
