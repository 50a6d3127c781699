/*
 * Drives ATVersion through its public methods the way a host program would. Each test connects to
 * a newly named in-memory database and works mostly through one statement ID. Calls return 0 on
 * success and a nonzero driver code on failure, and failing calls that take errorMsg put their
 * message in its single slot. Helpers run SQL while asserting success, or read chosen columns of
 * the remaining rows as text. The static routines below are registered as SQL aliases so that
 * calls returning a cursor of rows can be tested.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calls ATVersion as the host does, with the Oracle driver loaded, against the stand-in for the
 * Oracle server (stubs/), one new database a test.
 */
public class ATVersionTest
{
	/**
	 * Raised once per test in connect, so each test opens a database name not used before in this
	 * JVM, starting at test1. connectsAsEachUserTypeAndDisconnects reads it without raising it, so
	 * it joins the current test's database.
	 */
	static int databases = 0;

	ATVersion	backEnd;
	int		id;
	String[]	errorMsg = new String[1];

	@Before
	public void connect() throws Exception
	{
		backEnd = new ATVersion();
		assertEquals(0, backEnd.connect("oracle.jdbc.OracleDriver", "jdbc:standin:test" + ++databases,
			"scott", "tiger", 0, 0, null, null, null, null, errorMsg));
		id = backEnd.createStatement();
	}

	@After
	public void closeConnection() throws Exception
	{
		if (backEnd.conn != null)
			backEnd.closeConnection();
	}

	void run(String... sql) throws Exception
	{
		// Every statement must return 0, and the driver's message in errorMsg[0] becomes the
		// assertion text when one fails.
		for (String statement : sql)
			assertEquals(errorMsg[0], 0, backEnd.executeQuery(id, statement, errorMsg));
	}

	/**
	 * The given columns of each remaining row, "a,b;" a row.
	 */
	String rows(int statementID, int... columns) throws Exception
	{
		StringBuilder text = new StringBuilder();
		// Consumes the cursor, so a second call on the same rows gives "". Columns count from 1.
		// For example, columns 1,2 over the rows ('a', 1.5) and (NULL, 20) give "a,1.5;null,20;".
		while (backEnd.next(statementID))
		{
			for (int i = 0; i < columns.length; i++)
				text.append(i > 0 ? "," : "").append(backEnd.getString(statementID, columns[i]));
			text.append(";");
		}
		return (text.toString());
	}

	// The REF CURSOR routines: rows 1 to n, with the cursor as the result, first or later argument.
	public static ResultSet rowsUpto(Connection conn, int n) throws SQLException
	{
		// SYSTEM_RANGE(1, n) yields X = 1 to n, so n = 2 gives the rows 1 and 2.
		PreparedStatement stmt = conn.prepareStatement("SELECT X FROM SYSTEM_RANGE(1, ?)");
		stmt.setInt(1, n);
		return (stmt.executeQuery());
	}

	/**
	 * The cursor argument is never read. Only its place before or after n differs, so prepare's
	 * rewrite is tested with the cursor first and later.
	 */
	public static ResultSet rowsFirst(Connection conn, ResultSet cursor, int n) throws SQLException
	{
		return (rowsUpto(conn, n));
	}

	public static ResultSet rowsLater(Connection conn, int n, ResultSet cursor) throws SQLException
	{
		return (rowsUpto(conn, n));
	}

	void createRoutines() throws Exception
	{
		// Each alias names a static method of this class, so the database must be able to load
		// ATVersionTest. Unquoted names fold to upper case, so SQL may write hr.rows_first.
		run("CREATE SCHEMA HR", "CREATE ALIAS HR.ROWS_UPTO FOR 'ATVersionTest.rowsUpto'",
			"CREATE ALIAS HR.ROWS_FIRST FOR 'ATVersionTest.rowsFirst'",
			"CREATE ALIAS HR.ROWS_LATER FOR 'ATVersionTest.rowsLater'");
	}

	String call(String sql) throws Exception
	{
		assertEquals(errorMsg[0], 0, backEnd.prepare(id, sql, errorMsg));
		assertEquals(0, backEnd.execute(id));
		return (rows(id, 1));
	}

	@Test
	public void connectsAsEachUserTypeAndDisconnects() throws Exception
	{
		// userType runs 0, 1, 2 while userType % 2 gives 0, 1, 0 for the sixth argument, and the
		// four option strings are passed each time.
		for (int userType = 0; userType <= 2; userType++)
		{
			ATVersion other = new ATVersion();
			assertEquals(errorMsg[0], 0, other.connect("oracle.jdbc.OracleDriver",
				"jdbc:standin:test" + databases, "scott", "tiger", userType, userType % 2,
				"REQUIRED", "AES256", "REQUIRED", "SHA256", errorMsg));
			int statementID = other.createStatement();
			assertEquals(0, other.executeQuery(statementID, "SELECT 1 FROM DUAL", errorMsg));
			assertTrue(other.next(statementID));
			assertEquals(0, other.closeConnection());
		}
	}

	@Test
	public void statementHandles() throws Exception
	{
		int second = backEnd.createStatement();
		assertEquals(id + 1, second);
		run("SELECT 1 FROM DUAL");
		// closeCursor ends the rows but keeps the statement: next gives false, and the same ID
		// runs new SQL right after.
		assertEquals(0, backEnd.closeCursor(id));
		assertFalse(backEnd.next(id));
		run("SELECT 2 FROM DUAL");
		assertEquals("2;", rows(id, 1));
		assertEquals(0, backEnd.closeStatement(id));
		assertFalse(backEnd.statements.containsKey(id));
		assertTrue(backEnd.statements.containsKey(second));
	}

	@Test
	public void transactions() throws Exception
	{
		run("CREATE TABLE T(ID INT)");
		backEnd.setAutoCommit(0);
		assertEquals(0, backEnd.getAutoCommit());
		run("INSERT INTO T VALUES (1)");
		// The first insert is rolled back and the second committed. The later rollback has nothing
		// left to undo, so only 2 remains.
		assertEquals(0, backEnd.rollback());
		run("INSERT INTO T VALUES (2)");
		assertEquals(0, backEnd.commit());
		backEnd.rollback();
		run("SELECT ID FROM T");
		assertEquals("2;", rows(id, 1));
		backEnd.setAutoCommit(1);
		assertEquals(1, backEnd.getAutoCommit());
	}

	@Test
	public void runsSqlAndCountsRows() throws Exception
	{
		run("CREATE TABLE T(ID INT)", "INSERT INTO T SELECT X FROM SYSTEM_RANGE(1, 3)");
		// getRowCount gives the last statement's update count. Three rows are inserted, then ID >
		// 1 matches 2 and 3, giving 2, and the order 0, 0, 1 confirms which rows changed.
		assertEquals(3, backEnd.getRowCount(id));
		run("UPDATE T SET ID = 0 WHERE ID > 1");
		assertEquals(2, backEnd.getRowCount(id));
		run("SELECT ID FROM T ORDER BY ID");
		assertEquals("0;0;1;", rows(id, 1));
	}

	@Test
	public void readsAndDescribesResults() throws Exception
	{
		run("CREATE TABLE T(NAME VARCHAR2(9), PRICE NUMBER(7,2) NOT NULL)",
			"INSERT INTO T VALUES ('a', 1.5)", "INSERT INTO T VALUES (NULL, 20)",
			"SELECT NAME, PRICE FROM T ORDER BY PRICE");
		// The metadata follows the declarations: VARCHAR2(9) gives display size 9, and NUMBER(7,2)
		// gives precision 7 and scale 2. Only the NOT NULL column is columnNoNulls.
		assertEquals(2, backEnd.getColumnCount(id));
		String[] name = new String[1];
		backEnd.getColumnName(id, name, 2);
		assertEquals("PRICE", name[0]);
		assertEquals(Types.VARCHAR, backEnd.getColumnType(id, 1));
		assertEquals(Types.NUMERIC, backEnd.getColumnType(id, 2));
		assertEquals(9, backEnd.getColumnDisplaySize(id, 1));
		assertEquals(7, backEnd.getPrecision(id, 2));
		assertEquals(2, backEnd.getScale(id, 2));
		assertEquals(ResultSetMetaData.columnNullable, backEnd.isNullable(id, 1));
		assertEquals(ResultSetMetaData.columnNoNulls, backEnd.isNullable(id, 2));
		assertEquals("a,1.5;null,20;", rows(id, 1, 2));
	}

	@Test
	public void readsLobsAndBinaryValues() throws Exception
	{
		run("CREATE TABLE T(ID INT, TEXT CLOB, DATA BLOB, CODE RAW(4))",
			"INSERT INTO T VALUES (1, 'long text', X'010203', X'0A0B')",
			"INSERT INTO T VALUES (2, NULL, NULL, NULL)", "SELECT * FROM T ORDER BY ID");
		String[] text = new String[1];
		byte[] data = new byte[3];
		// In row 1 the BLOB holds 3 bytes and the RAW holds the 2 given, 10 and 11. So getBytes
		// fills data[0] and data[1], and data[2] keeps the 3 left there by getBlob.
		backEnd.next(id);
		assertEquals("long text", backEnd.getClobString(id, 2));
		backEnd.getClobString2(id, text, 2);
		assertEquals("long text", text[0]);
		assertEquals(3, backEnd.getBlobLength(id, 3));
		backEnd.getBlob(id, 3, data);
		assertArrayEquals(new byte[] {1, 2, 3}, data);
		assertEquals(2, backEnd.getBytesLength(id, 4));
		backEnd.getBytes(id, 4, data);
		assertArrayEquals(new byte[] {10, 11, 3}, data);
		// The cached bytes are copied once: a second getBytes leaves value as it is.
		data = new byte[3];
		backEnd.getBytes(id, 4, data);
		assertArrayEquals(new byte[3], data);

		// Row 2 holds NULLs: the CLOB reads give "" and both lengths give 0.
		backEnd.next(id);
		assertEquals("", backEnd.getClobString(id, 2));
		backEnd.getClobString2(id, text, 2);
		assertEquals("", text[0]);
		assertEquals(0, backEnd.getBlobLength(id, 3));
		assertEquals(0, backEnd.getBytesLength(id, 4));
	}

	@Test
	public void browsesTheCatalog() throws Exception
	{
		run("CREATE TABLE P(ID INT PRIMARY KEY, NAME VARCHAR(9) UNIQUE)",
			"CREATE TABLE C(ID INT, P_ID INT REFERENCES P(ID))");
		// Each catalog call replaces the statement's rows, which are read by standard JDBC column
		// numbers. getColumns uses 4 for the column name, getPrimaryKeys uses 3 and 4 for table
		// and column, and getForeignKeys uses 3, 4, 7 and 8 for the primary and foreign tables and
		// columns.
		backEnd.getColumns("P", "%", id);
		assertEquals("ID;NAME;", rows(id, 4));
		backEnd.getTypeInfo(id);
		assertTrue(rows(id, 1).contains("INTEGER;"));
		backEnd.getPrimaryKeys(id, "PUBLIC", "P");
		assertEquals("P,ID;", rows(id, 3, 4));
		backEnd.getForeignKeys(id, "PUBLIC", "P", "PUBLIC", "C");
		assertEquals("P,ID,C,P_ID;", rows(id, 3, 4, 7, 8));
		// With 1 no index of C is listed, while 0 lists the one on P_ID. Column 9 is the indexed
		// column's name.
		backEnd.getStatistics(id, "%", "C", 1, 0);
		assertEquals("", rows(id, 9));
		backEnd.getStatistics(id, "%", "C", 0, 0);
		assertEquals("P_ID;", rows(id, 9));
	}

	@Test
	public void getTablesNarrowsByTypeIndexAndSchema() throws Exception
	{
		run("CREATE TABLE T(ID INT)", "CREATE VIEW V AS SELECT ID FROM T");
		// typeIndex 1 lists tables and views, 2 tables only and 3 views only. Column 3 is the
		// table name.
		String[] expected = {"T;V;", "T;", "V;"};
		for (int typeIndex = 1; typeIndex <= 3; typeIndex++)
		{
			backEnd.getTables(id, "PUBLIC", "%", typeIndex);
			assertEquals(expected[typeIndex - 1], rows(id, 3));
		}
		// A "%" schema searches every schema, so column 2, the schema name, also shows
		// INFORMATION_SCHEMA.
		backEnd.getTables(id, "%", "T%", 2);
		assertEquals("T;", rows(id, 3));
		backEnd.getTables(id, "%", "%", 1);
		assertTrue(rows(id, 2).contains("INFORMATION_SCHEMA;"));
	}

	@Test
	public void preparedStatementsTakeAndReturnParameters() throws Exception
	{
		run("CREATE TABLE T(I INT, F REAL, D DOUBLE PRECISION, S VARCHAR(9), C CLOB, B RAW(2), "
			+ "TS TIMESTAMP, N INT)");
		// Placeholders count from 1. setBinaryParam takes a byte count, 2 for "hi", and the
		// timestamp text reads back unchanged.
		assertEquals(0, backEnd.prepare(id, "INSERT INTO T VALUES (?, ?, ?, ?, ?, ?, ?, ?)", errorMsg));
		backEnd.setIntParam(id, 1, 7);
		backEnd.setFloatParam(id, 2, 1.5f);
		backEnd.setDoubleParam(id, 3, 2.25);
		backEnd.setStringParam(id, 4, "text");
		backEnd.setCLOBParam(id, 5, "clob");
		backEnd.setBinaryParam(id, 6, 2, "hi".getBytes());
		backEnd.setTimestampParam(id, 7, "2026-12-17 10:30:00");
		backEnd.setNullParam(id, 8, Types.INTEGER);
		assertEquals(0, backEnd.execute(id));
		assertEquals(1, backEnd.getRowCount(id));
		run("SELECT * FROM T");
		assertEquals("7,1.5,2.25,text,clob,hi,2026-12-17 10:30:00,null;", rows(id, 1, 2, 3, 4, 5, 6, 7, 8));

		// In the escape syntax, placeholder 1 is the function's result. It is registered as output
		// before execute and read back with getStringParam.
		assertEquals(0, backEnd.prepare(id, "{ ? = call UPPER(?) }", errorMsg));
		backEnd.registerOutputParam(id, 1, Types.VARCHAR);
		backEnd.setStringParam(id, 2, "abc");
		assertEquals(0, backEnd.execute(id));
		assertEquals("ABC", backEnd.getStringParam(id, 1));
	}

	@Test
	public void callsARefCursorProcedure() throws Exception
	{
		createRoutines();
		// The SQL leaves out the cursor that rows_first takes first. prepare supplies it, and the
		// cursor's rows become the statement's results, read as a query's would be.
		assertEquals("1;2;", call("{ call hr.rows_first(2) }"));
		assertEquals(1, backEnd.getColumnCount(id));
	}

	@Test
	public void prepareRewritesEachFormOfRefCursorCall() throws Exception
	{
		createRoutines();
		// Each form yields rows 1 to n, whether the cursor comes after the arguments, before them
		// or as the result, written with or without a result placeholder.
		assertEquals("1;2;3;", call("{ call hr.rows_later(3) }"));
		assertEquals("1;2;", call("{ ? = call hr.rows_first(2) }"));
		assertEquals("1;2;", call("{ call hr.rows_upto(2) }"));
		assertEquals("1;2;3;", call("{ ? = call hr.rows_upto(3) }"));
		// Arguments with their own parentheses, and an input placeholder before the cursor.
		assertEquals("1;2;", call("{ call hr.rows_later(abs(-2)) }"));
		// The input placeholder keeps number 1 after the rewrite, so setIntParam binds n = 3.
		assertEquals(0, backEnd.prepare(id, "{ call hr.rows_later(?) }", errorMsg));
		backEnd.setIntParam(id, 1, 3);
		assertEquals(0, backEnd.execute(id));
		assertEquals("1;2;3;", rows(id, 1));
		// Executed again on the same ID, the call gives its rows anew.
		assertEquals(0, backEnd.execute(id));
		assertEquals("1;2;3;", rows(id, 1));
		// Without parentheses the call is prepared as written.
		assertEquals(42122, backEnd.prepare(id, "{ call hr.rows_upto }", errorMsg));
		assertTrue(errorMsg[0], errorMsg[0].contains("call hr.rows_upto"));
	}

	@Test
	public void errorsReturnTheDriversCodeAndMessage() throws Exception
	{
		ATVersion other = new ATVersion();
		// A failed connect returns the driver's code and prefixes its message with "SQL Exception:
		// ".
		assertEquals(12541, other.connect("oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@//localhost:1/XE",
			"scott", "tiger", 0, 0, null, null, null, null, errorMsg));
		assertTrue(errorMsg[0], errorMsg[0].startsWith("SQL Exception: ORA-12541"));

		run("CREATE TABLE T(ID INT PRIMARY KEY)", "INSERT INTO T VALUES (1)");
		assertEquals(42102, backEnd.executeQuery(id, "SELECT * FROM MISSING", errorMsg));
		assertTrue(errorMsg[0], errorMsg[0].startsWith("Table \"MISSING\" not found"));
		// prepare succeeds but execute hits the duplicate key. execute takes no message array, so
		// getErrorMsg fetches the message afterwards.
		assertEquals(0, backEnd.prepare(id, "INSERT INTO T VALUES (1)", errorMsg));
		assertEquals(23505, backEnd.execute(id));
		backEnd.getErrorMsg(id, errorMsg);
		assertTrue(errorMsg[0], errorMsg[0].startsWith("Unique index or primary key violation"));
	}

	@Test
	public void reportsServerAndDriverVersions() throws Exception
	{
		String[] value = new String[1];
		backEnd.getDatabaseProductName(value);
		assertEquals("H2", value[0]);
		backEnd.getDatabaseProductVersion(value);
		assertTrue(value[0], value[0].startsWith(backEnd.getDatabaseMajorVersion() + "."
			+ backEnd.getDatabaseMinorVersion() + "."));
		backEnd.getLibraryVersion(value);
		assertTrue(value[0], value[0].startsWith(backEnd.getLibraryMajorVersion() + "."
			+ backEnd.getLibraryMinorVersion() + "."));
		assertEquals(2, backEnd.getLibraryMajorVersion());
	}

	@Test
	public void logAppendsALinePerCall() throws Exception
	{
		Path log = Path.of("/tmp/foo.txt");
		// The log file outlives each run, so its lines are counted first and only the two new ones
		// are checked.
		int before = Files.exists(log) ? Files.readAllLines(log).size() : 0;
		backEnd.log("first " + databases);
		backEnd.log("second " + databases);
		List<String> lines = Files.readAllLines(log);
		assertEquals(before + 2, lines.size());
		assertEquals("second " + databases, lines.get(before + 1));
	}
}
