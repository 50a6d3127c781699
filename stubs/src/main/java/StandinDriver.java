/*
 * Stand-in for the Oracle database server, for machines where none can run. It is not part of
 * the back end. A connect string "jdbc:standin:NAME" opens the in-memory H2 database NAME in
 * Oracle mode, kept while the JVM runs, and everything passes straight to H2 except what H2
 * lacks: REF CURSOR. A stored routine here is an H2 Java function alias (CREATE ALIAS); a
 * java.sql.ResultSet argument reads as an OUT REF CURSOR, and a function that returns a
 * ResultSet and takes none has a REF CURSOR result.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class StandinDriver extends org.h2.Driver
{
	static final String PREFIX = "jdbc:standin:";

	// The routines' arguments from H2's catalog, with a REF CURSOR result first where a function
	// returns a ResultSet and takes none. Column 5 is COLUMN_TYPE and column 7 TYPE_NAME;
	// DATA_TYPE is given for the cursor alone.
	static final String PROCEDURE_COLUMNS =
		"SELECT R.ROUTINE_CATALOG PROCEDURE_CAT, R.ROUTINE_SCHEMA PROCEDURE_SCHEM, "
		+ "R.ROUTINE_NAME PROCEDURE_NAME, 'RESULT' COLUMN_NAME, "
		+ DatabaseMetaData.procedureColumnReturn + " COLUMN_TYPE, -10 DATA_TYPE, "
		+ "'REF CURSOR' TYPE_NAME, R.SPECIFIC_NAME, 0 ORDINAL_POSITION "
		+ "FROM INFORMATION_SCHEMA.ROUTINES R WHERE R.ROUTINE_TYPE = 'FUNCTION' "
		+ "AND R.DATA_TYPE IS NULL AND R.ROUTINE_SCHEMA LIKE ? AND R.ROUTINE_NAME LIKE ? "
		+ "AND 'RESULT' LIKE ? AND NOT EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.PARAMETERS P "
		+ "WHERE P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA AND P.SPECIFIC_NAME = R.SPECIFIC_NAME "
		+ "AND P.DATA_TYPE = 'ROW') "
		+ "UNION ALL SELECT R.ROUTINE_CATALOG, R.ROUTINE_SCHEMA, R.ROUTINE_NAME, P.PARAMETER_NAME, "
		+ "CASE P.DATA_TYPE WHEN 'ROW' THEN " + DatabaseMetaData.procedureColumnOut
		+ " ELSE " + DatabaseMetaData.procedureColumnIn + " END, "
		+ "CASE P.DATA_TYPE WHEN 'ROW' THEN -10 END, "
		+ "CASE P.DATA_TYPE WHEN 'ROW' THEN 'REF CURSOR' ELSE P.DATA_TYPE END, "
		+ "R.SPECIFIC_NAME, P.ORDINAL_POSITION "
		+ "FROM INFORMATION_SCHEMA.ROUTINES R JOIN INFORMATION_SCHEMA.PARAMETERS P "
		+ "ON P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA AND P.SPECIFIC_NAME = R.SPECIFIC_NAME "
		+ "WHERE R.ROUTINE_SCHEMA LIKE ? AND R.ROUTINE_NAME LIKE ? AND P.PARAMETER_NAME LIKE ? "
		+ "ORDER BY 2, 3, 8, 9";

	static
	{
		try {
			DriverManager.registerDriver(new StandinDriver());
		} catch (SQLException ex)
		{
			throw new ExceptionInInitializerError(ex);
		}
	}

	public boolean acceptsURL(String url)
	{
		return (url != null && url.startsWith(PREFIX));
	}

	/**
	 * Hands the connection properties on to H2 as they are; H2 ignores those it does not know.
	 */
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return (null);

		Connection conn = super.connect("jdbc:h2:mem:" + url.substring(PREFIX.length())
			+ ";MODE=Oracle;DB_CLOSE_DELAY=-1", info);
		return ((Connection)wrap(conn, Connection.class));
	}

	static Object wrap(Object target, Class type)
	{
		return (Proxy.newProxyInstance(StandinDriver.class.getClassLoader(), new Class[] {type},
			new Wrapper(target)));
	}

	/**
	 * Passes each call on to the H2 object, but for the connection's metadata and callable
	 * statements, getProcedureColumns, and the cursor parameters of a callable statement.
	 */
	static class Wrapper implements InvocationHandler
	{
		Object		target;
		Set		cursors = new HashSet();
		ResultSet	rows;

		Wrapper(Object theTarget)
		{
			target = theTarget;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			String name = method.getName();

			if (name.equals("getProcedureColumns"))
				return (procedureColumns(((DatabaseMetaData)target).getConnection(), args));

			// A REF CURSOR (-10) is bound to NULL; getObject on it returns the call's rows.
			if (name.equals("registerOutParameter") && args[1].equals(-10))
			{
				cursors.add(args[0]);
				((CallableStatement)target).setNull((Integer)args[0], Types.NULL);
				return (null);
			}

			if (name.equals("getObject") && args.length == 1 && cursors.contains(args[0]))
				return (rows);

			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException ex)
			{
				throw ex.getCause();
			}

			if (name.equals("execute") && args == null && !cursors.isEmpty())
				rows = ((CallableStatement)target).getResultSet();
			else if (name.equals("prepareCall"))
				result = wrap(result, CallableStatement.class);
			else if (name.equals("getMetaData") && target instanceof Connection)
				result = wrap(result, DatabaseMetaData.class);

			return (result);
		}

		static ResultSet procedureColumns(Connection conn, Object[] args) throws SQLException
		{
			PreparedStatement stmt = conn.prepareStatement(PROCEDURE_COLUMNS);
			for (int i = 0; i < 6; i++)
			{
				Object pattern = args[1 + i % 3];
				stmt.setObject(i + 1, pattern == null ? "%" : pattern);
			}
			stmt.closeOnCompletion();
			return (stmt.executeQuery());
		}
	}
}
