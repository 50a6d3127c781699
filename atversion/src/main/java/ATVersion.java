/*
 * Wraps one JDBC connection to an Oracle database behind integer statement handles, returning int
 * status codes and passing strings back through the first slot of caller-supplied arrays. connect
 * opens the connection and a fresh handle map, and createStatement allocates a handle. A handle
 * then gets a result set from executeQuery (plain SQL), from prepare, the set*Param methods and
 * execute (callable SQL), or from one of the metadata queries such as getTables. next and the
 * column getters read that result set; closeCursor frees the JDBC objects but keeps the handle,
 * while closeStatement drops it. prepare rewrites procedure call escapes to add a REF CURSOR
 * placeholder, and execute uses the state prepare saved to register and fetch that cursor.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.TreeMap;

public class ATVersion 
{
	/**
	 * Per-handle state: a callable statement from prepare or a plain one from executeQuery, the
	 * current result set, the parsed procedure details execute needs to locate the cursor
	 * placeholder, bytes buffered between getBytesLength and getBytes, and the last execute error.
	 */
	class ATStatement
	{
		CallableStatement	stmt;
		Statement	simpleStmt;
		ResultSet	results;
		String		preparedSQL;
		boolean	isProc;
		int		cursorIndex;
		int		cursorParmType;
		boolean	hasReturnParm;
		String		schemaName;
		String		procName;
		String		procArgs;
		/**
		 * Filled by getBytesLength and cleared by getBytes, so each value needs that pair of calls
		 * in that order.
		 */
		byte[]		byteData;
		/**
		 * Left null by the constructor; only execute's SQLException handler sets it, and
		 * getErrorMsg reads it.
		 */
		String		errorMsg;

		public ATStatement()
		{
			stmt = null;
			simpleStmt = null;
			results = null;
			preparedSQL = "";
			isProc = false;
			cursorIndex = 0;
			cursorParmType = 0;
			hasReturnParm = false;
			schemaName = "";
			procName = "";
			procArgs = "";
			byteData = null;
		}
	}


	Connection		conn;
	/**
	 * Integer handle to ATStatement; null until a connect succeeds, and replaced by an empty map
	 * on every successful connect, which drops any older handles.
	 */
	TreeMap			statements;
	/**
	 * Only ever incremented, and never reset by connect, so handle IDs keep rising across
	 * reconnects.
	 */
	int			nextStatementID;


	public ATVersion()
	{
		conn = null;
		nextStatementID = 0;

		try {
			// Loads the driver class so DriverManager can find it; a failure is only printed and
			// construction continues.
			Class.forName("oracle.jdbc.OracleDriver").newInstance();
		} catch (Exception ex)
		{
			System.out.println("Actual Oracle failed constructor");
		}
	}

	/**
	 * userType 1 logs on as sysdba, 2 as sysoper, anything else as a normal user. Returns 0 on
	 * success, -1 if the driver returned no connection, -2 for a non-SQL exception, otherwise the
	 * vendor code of the SQLException, with the text in errorMsg[0].
	 */
	public int connect(String className, String connectString, String userID, String password, int userType,
				int useAdvancedSecurity, String encryptionClient, String encryptionTypes,
				String checksumClient, String checksumTypes, String[] errorMsg)
	{
		int retcode = 0;

		Properties properties = new Properties();

		// Add the user, password, and allowed user types
		properties.put("user", userID);
		properties.put("password", password);

		switch (userType) {
		case 1:
			properties.put("internal_logon", "sysdba");
			break;

		case 2:
			properties.put("internal_logon", "sysoper");
			break;

		default:
			break;
		}

		if(useAdvancedSecurity != 0) { // Add AAS properties
    			properties.put("oracle.net.encryption_client", encryptionClient);
	    		// The type lists are wrapped in parentheses, so "AES256, AES192" is sent as "(
	    		// AES256, AES192 )".
	    		properties.put("oracle.net.encryption_types_client", "( " + encryptionTypes + " )");
		    	properties.put("oracle.net.crypto_checksum_client", checksumClient);
			properties.put("oracle.net.crypto_checksum_types_client", "( " + checksumTypes + " )");
		}

		try {

			// Make the connection to the database
			conn = DriverManager.getConnection(connectString, properties);

			if (conn != null)
			{
				statements = new TreeMap();
			}
			else
			{
				retcode = -1;
				errorMsg[0] = "Connection failed.";
			}
			
		} catch (SQLException ex)
		{
			retcode = ex.getErrorCode();
			errorMsg[0] = "SQL Exception: " + ex.getMessage();
		} catch (Exception ex)
		{
			retcode = -2;
			errorMsg[0] = "Exception: " + ex.getMessage();
		}

		return (retcode);
	}

	public int closeConnection() throws Exception
	{
		int retcode = 0;
		
		conn.close();
		conn = null;

		return (retcode);
	}

	/**
	 * Closes both JDBC statements and removes the handle; the ID is not handed out again because
	 * createStatement only counts upward.
	 */
	public int closeStatement(int statementID) throws Exception
	{
		int retcode = 0;

		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));

		if (atStmt.stmt != null)
			atStmt.stmt.close();

		if (atStmt.simpleStmt != null)
			atStmt.simpleStmt.close();

		statements.remove(new Integer(statementID));
		
		return (retcode);
	}

	/**
	 * Frees the result set and both statements but keeps the handle registered, so executeQuery or
	 * prepare can reuse the same ID.
	 */
	public int closeCursor(int statementID) throws Exception
	{
		int retcode = 0;

		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));

		if (atStmt.results != null)
		{
			atStmt.results.close();
			atStmt.results = null;
		}

		if (atStmt.stmt != null)
		{
			atStmt.stmt.close();
			atStmt.stmt = null;
		}

		if (atStmt.simpleStmt != null)
		{
			atStmt.simpleStmt.close();
			atStmt.simpleStmt = null;
		}

		return (retcode);
	}

	public int createStatement()
	{
		ATStatement	atStmt = new ATStatement();

		atStmt.stmt = null;
		atStmt.simpleStmt = null;
		atStmt.results = null;

		// Post-increment: the first call returns 0, the next 1.
		int retcode = nextStatementID++;

		statements.put(new Integer(retcode), atStmt);
		
		return (retcode);
	}

	public int commit() throws Exception
	{
		int retcode = 0;

		conn.commit();
			
		return (retcode);
	}

	public int rollback() throws Exception
	{
		int retcode = 0;

		conn.rollback();
		
		return (retcode);
	}

	/**
	 * Maps the boolean to 1 for on and 0 for off; setAutoCommit treats any nonzero value as on.
	 */
	public int getAutoCommit() throws Exception
	{
		int retcode = 0;
			
		boolean autoCommit = conn.getAutoCommit();
		if (autoCommit) retcode = 1;

		return (retcode);
	}

	public void setAutoCommit(int autoCommit) throws Exception
	{
		if (autoCommit == 0)
			conn.setAutoCommit(false);
		else
			conn.setAutoCommit(true);
	}

	/**
	 * Prefers the callable statement; -1 means neither statement exists, and getUpdateCount itself
	 * also gives -1 when the current result is a result set or there are no more results.
	 */
	public int getRowCount(int statementID) throws Exception
	{
		int retcode = 0;
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		
		if (atStmt.stmt != null)
		{
			retcode = atStmt.stmt.getUpdateCount();
		} else if (atStmt.simpleStmt != null)
		{
			retcode = atStmt.simpleStmt.getUpdateCount();
		} else
		{
			retcode = -1;
		}
		
		return (retcode);
	}

	/**
	 * tableTypeIndex 1 asks for tables and views, 2 for tables only, and 3 for views only.
	 * tableQualifier is used as the schema pattern, where "%" becomes null so the schema does not
	 * narrow the search. tableName is the table name pattern.
	 */
	public int getTables(int statementID, String tableQualifier, String tableName,
		int tableTypeIndex) throws Exception
	{
		int retcode = 0;
		int index = 0;

		DatabaseMetaData metadata = conn.getMetaData();
		// Unused slots stay as "", so case 2 passes {"TABLE", ""} and an unknown index passes {"",
		// ""}.
		String[] tableType = {"", ""};

		switch (tableTypeIndex)
		{
			case 1:
				tableType[index++] = "TABLE";
				tableType[index++] = "VIEW";
				break;

			case 2:
				tableType[index++] = "TABLE";
				break;

			case 3:
				tableType[index++] = "VIEW";
				break;

			default:
				break;
		}
		
		if (tableQualifier.equals("%"))
		{
			tableQualifier = null;
		}
	
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		atStmt.results = metadata.getTables(null, tableQualifier, tableName, tableType);

		return (retcode);
	}

	/**
	 * Catalog and schema are both null, so only the table and column name patterns narrow the
	 * search.
	 */
	public int getColumns(String tableName, String columnName, int statementID) throws Exception
	{
		int retcode = 0;

		DatabaseMetaData metadata = conn.getMetaData();

		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));

		atStmt.results =  metadata.getColumns(null, null, tableName, columnName);
			
		return (retcode);
	}

	public int getTypeInfo(int statementID) throws Exception
	{
		int retcode = 0;

		DatabaseMetaData metadata = conn.getMetaData();

		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));

		atStmt.results = metadata.getTypeInfo();
		
		return (retcode);
	}

	/**
	 * Unlike getTables and getStatistics, the qualifier is passed unchanged, so "%" is not turned
	 * into null here.
	 */
	public int getPrimaryKeys(int statementID, String tableQualifier, String tableName) throws Exception
	{
		int retcode = 0;
		
		DatabaseMetaData metadata = conn.getMetaData();

		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));

		atStmt.results = metadata.getPrimaryKeys(null, tableQualifier, tableName);

		return (retcode);
	}

	public int getForeignKeys(int statementID, String pkTableQualifier, String pkTableName, 
		String fkTableQualifier, String fkTableName) throws Exception
	{
		int retcode = 0;

		DatabaseMetaData metadata = conn.getMetaData();

		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));

		// Returns the foreign keys of the fk table that reference the primary key of the pk table;
		// both catalogs are null.
		atStmt.results = metadata.getCrossReference(null, pkTableQualifier, pkTableName, 
			null, fkTableQualifier, fkTableName);
		
		return (retcode);
	}

	/**
	 * unique nonzero limits rows to unique indexes; accuracy nonzero passes approximate=true,
	 * letting the driver return approximate statistics.
	 */
	public int getStatistics(int statementID, String tableQualifier, String tableName, int unique, int accuracy)
		throws Exception
	{
		int retcode = 0;

		boolean uniqueBool = true;
		boolean accuracyBool = true;

		if (tableQualifier.equals("%"))
		{
			tableQualifier = null;
		}

		if (unique == 0) uniqueBool = false;
		if (accuracy == 0) accuracyBool = false;

		DatabaseMetaData metadata = conn.getMetaData();
		
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));

		atStmt.results = metadata.getIndexInfo(null, tableQualifier, tableName, uniqueBool, accuracyBool);
		
		return (retcode);
	}

	/**
	 * Returns false when the handle has no result set, e.g. after executeQuery ran a statement
	 * that produced only an update count.
	 */
	public boolean next(int statementID) throws Exception
	{
		boolean retcode = false;

		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		ResultSet results = atStmt.results;

		if (results != null)
		{
			retcode = results.next();			
		}
		else
		{
			retcode = false;
		}
	
		return (retcode);
	}

	/**
	 * Returns 0 when the handle has no result set, so callers can use it to test for one.
	 */
	public int getColumnCount(int statementID) throws Exception
	{
		int retcode = 0;

		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		ResultSet results = atStmt.results;

		if (results != null)
		{
			ResultSetMetaData metadata = results.getMetaData ();	
			retcode = metadata.getColumnCount();			
		}
	
		return (retcode);
	}
	
	/**
	 * This and the following column getters need a current result set and use JDBC's 1-based
	 * column index.
	 */
	public void getColumnName(int statementID, String[] name, int index) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		ResultSet results = atStmt.results;

		ResultSetMetaData metadata = results.getMetaData();
		name[0] = metadata.getColumnName(index);
	}

	public int getColumnType(int statementID, int index) throws Exception
	{
		int retcode = 0;

		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		ResultSet results = atStmt.results;

		ResultSetMetaData metadata = results.getMetaData();
		retcode = metadata.getColumnType(index);

		return (retcode);
	}

	public int getColumnDisplaySize(int statementID, int index) throws Exception
	{
		int retcode = 0;
		
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		ResultSet results = atStmt.results;

		ResultSetMetaData metadata = results.getMetaData();
		retcode = metadata.getColumnDisplaySize(index);

		return (retcode);
	}

	public int getPrecision(int statementID, int index) throws Exception
	{
		int retcode = 0;
			
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		ResultSet results = atStmt.results;

		ResultSetMetaData metadata = results.getMetaData();
		retcode = metadata.getPrecision(index);
			
		return (retcode);
	}

	public int getScale(int statementID, int index) throws Exception
	{
		int retcode = 0;
		
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		ResultSet results = atStmt.results;

		ResultSetMetaData metadata = results.getMetaData();
		retcode = metadata.getScale(index);
	
		return (retcode);
	}

	public int isNullable(int statementID, int index) throws Exception
	{
		int retcode = 0;

		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		ResultSet results = atStmt.results;

		ResultSetMetaData metadata = results.getMetaData();
		retcode = metadata.isNullable(index);
			
		return (retcode);
	}

	public String getString(int statementID, int index) throws Exception
	{
		String retcode = null;

		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		ResultSet results = atStmt.results;

		retcode = results.getString(index);

		return (retcode);
	}
	
	/**
	 * Reads the whole CLOB from position 1 (CLOB positions are 1-based), with its length narrowed
	 * to int; a SQL NULL yields "". Same result as getClobString, delivered through value[0].
	 */
	public void getClobString2(int statementID, String[] value, int index) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		ResultSet results = atStmt.results;

		Clob theClob = results.getClob(index);
		
		int len = 0;
		if (theClob != null)
		{
			len = (int) theClob.length();
			long pos = 1;
			value[0] = theClob.getSubString(pos, len);
		}
		else
		{
			value[0] = "";
		}
	}

	public String getClobString(int statementID, int index) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		ResultSet results = atStmt.results;

		Clob theClob = results.getClob(index);
		
		String retcode;

		int len = 0;
		if (theClob != null)
		{
			len = (int) theClob.length();
			long pos = 1;
			retcode = theClob.getSubString(pos, len);
		}
		else
		{
			retcode = "";
		}
		
		return (retcode);
	}

	/**
	 * value must be at least as long as the BLOB, as reported by getBlobLength; a SQL NULL leaves
	 * value unchanged.
	 */
	public void getBlob(int statementID, int columnIndex, byte[] value) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		ResultSet results = atStmt.results;

		Blob theBlob = results.getBlob(columnIndex);

		if (theBlob != null)
		{

			int len = (int) theBlob.length();
			long pos = 1;
			byte[] blobData = theBlob.getBytes(pos, len);
			System.arraycopy(blobData, 0, value, 0, blobData.length);
		}
	}

	public long getBlobLength(int statementID, int index) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		ResultSet results = atStmt.results;

		
		long len = 0;

		Blob theBlob = results.getBlob(index);

		if (theBlob != null)
		{
			len = theBlob.length();
		}

		return (len);
	}

	/**
	 * Copies the bytes buffered by getBytesLength and clears the buffer; with no buffer (no prior
	 * call, SQL NULL, or already read) value is left untouched.
	 */
	public void getBytes(int statementID, int columnIndex, byte[] value) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));

		if (atStmt.byteData != null)
		{
			System.arraycopy(atStmt.byteData, 0, value, 0, atStmt.byteData.length);
			atStmt.byteData = null;
		}
	}

	/**
	 * Reads the column once and keeps the bytes on the handle for getBytes; returns 0 for SQL
	 * NULL.
	 */
	public long getBytesLength(int statementID, int index) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		ResultSet results = atStmt.results;

		long len = 0;

		atStmt.byteData = results.getBytes(index);

		if (atStmt.byteData != null)
		{
			len = atStmt.byteData.length;
		}

		return (len);
	}

	/**
	 * The set*Param methods bind on the callable statement from prepare. Indexes count
	 * placeholders in the rewritten query, so when prepare put the cursor placeholder first, the
	 * caller's own arguments start at 2.
	 */
	public void setNullParam(int statementID, int paramIndex, int sqlType) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		
		atStmt.stmt.setNull(paramIndex, sqlType);
	}

	public void setIntParam(int statementID, int paramIndex, int value) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		
		atStmt.stmt.setInt(paramIndex, value);
	}

	public void setFloatParam(int statementID, int paramIndex, float value) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		
		atStmt.stmt.setFloat(paramIndex, value);
	}

	public void setDoubleParam(int statementID, int paramIndex, double value) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		
		atStmt.stmt.setDouble(paramIndex, value);
	}

	public void setStringParam(int statementID, int paramIndex, String value) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		
		atStmt.stmt.setString(paramIndex, value);
	}

	/**
	 * Bound with setString, exactly like setStringParam.
	 */
	public void setCLOBParam(int statementID, int paramIndex, String value) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		
		atStmt.stmt.setString(paramIndex, value);
	}

	/**
	 * The whole array is bound.
	 */
	public void setBinaryParam(int statementID, int paramIndex, int len, byte[] value)
		throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		
		atStmt.stmt.setBytes(paramIndex, value);		
	}

	public void setTimestampParam(int statementID, int paramIndex, String value) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		
		// Timestamp.valueOf needs the yyyy-[m]m-[d]d hh:mm:ss[.f...] form; any other text throws
		// IllegalArgumentException, which propagates to the caller.
		Timestamp theTimestamp = Timestamp.valueOf(value);
		atStmt.stmt.setTimestamp(paramIndex, theTimestamp);
	}

	public void registerOutputParam(int statementID, int paramIndex, int sqlType) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		
		atStmt.stmt.registerOutParameter(paramIndex, sqlType);
	}

	/**
	 * Reads a parameter registered with registerOutputParam; call it after execute.
	 */
	public String getStringParam(int statementID, int paramIndex) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		
		return (atStmt.stmt.getString(paramIndex));
	}

	/**
	 * Runs SQL through a fresh plain Statement after releasing the handle's previous objects. A
	 * result set is kept only if the first result is one; a SQLException becomes the returned
	 * vendor code plus errorMsg[0].
	 */
	public int executeQuery(int statementID, String sql, String[] errorMsg) throws Exception
	{
		int retcode = 0;

		try {

			ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));

			if (atStmt.results != null)
			{
				atStmt.results.close();
				atStmt.results = null;
			}

			if (atStmt.stmt != null)
			{
				atStmt.stmt.close();
				atStmt.stmt = null;
			}

			if (atStmt.simpleStmt != null)
				atStmt.simpleStmt.close();

			atStmt.simpleStmt = conn.createStatement();
			if (atStmt.simpleStmt.execute(sql))
				atStmt.results = atStmt.simpleStmt.getResultSet();
			else
				atStmt.results = null;
		
		} catch (SQLException ex)
		{
			retcode = ex.getErrorCode();
			errorMsg[0] = ex.getMessage();
		}
		
		return (retcode);
	}

	/**
	 * Parses a call escape, looks up the procedure's columns, and prepares either the SQL as given
	 * or a rebuilt call with an extra placeholder for an OUT, INOUT or return REF CURSOR, saving
	 * what execute needs on the handle.
	 */
	public int prepare(int statementID, String sql, String[] errorMsg) throws Exception
	{
		int retcode = 0;

		try {
			boolean isProc = false, hasReturnParm = false;
			String procName = "", procArgs = "";
			String schemaName = null;

			String trimmedQuery = sql.trim();

			// Only text starting with "{" is treated as a call escape; anything else is prepared
			// as written.
			if (trimmedQuery.startsWith("{"))
				isProc = true;
			
			if (isProc)
			{
				// Example: "{ ? = call hr.get_emps(?) }" finds CALL, the "?" before it sets
				// hasReturnParm, procName becomes "HR.GET_EMPS" and is split into schema "HR" and
				// name "GET_EMPS", and procArgs "?) }" is cut at its last ")" to "?".
				int index = trimmedQuery.toUpperCase().indexOf("CALL");
				if (index >= 0)
				{
					String partial = trimmedQuery.substring(index + 4).trim();

					int returnIndex = trimmedQuery.indexOf("?");
					if (returnIndex >= 0 && returnIndex < index)
						hasReturnParm = true;
					index = partial.indexOf("(");
					if (index >= 0)
					{
						procArgs = partial.substring(index + 1);
						procName = partial.substring(0, index).trim().toUpperCase();

						// Get the schema name if specified
						index = procName.indexOf(".");
						if (index >= 0)
						{
							schemaName = procName.substring(0, index);
							procName = procName.substring(index + 1);
						}

						// Get only the arguments, up to the call's own closing parenthesis
						index = procArgs.lastIndexOf(")");
						// Position 0 means an empty list: "{ call P() }" leaves ") }", whose last
						// ")" is at 0, so procArgs is "". With no ")" at all the text is prepared
						// as written.
						if (index == 0)
							procArgs = "";
						else if (index > 0)
							procArgs = procArgs.substring(0, index);
						else
							isProc = false;
					} else
						isProc = false;
				} else
					isProc = false;
			} // End of isProc

			// Check the procedure for a REF CURSOR argument
			int cursorIndex = 0;
			int parmType = 0;
			if (isProc)
			{
				// Search for a cursor argument
				DatabaseMetaData metadata = conn.getMetaData();
				// Column 5 of getProcedureColumns is COLUMN_TYPE and column 7 is TYPE_NAME. The
				// loop stops at the first REF CURSOR that can carry data out, so cursorIndex is
				// its 1-based position among the reported columns and parmType is its kind.
				ResultSet parms = metadata.getProcedureColumns(null, schemaName, procName, "%");

				int index = 0;
				while (parms.next() && cursorIndex == 0)
				{
					index++;
					parmType = parms.getInt(5);
					if (parms.getString(7).equalsIgnoreCase("REF CURSOR") &&
					    (parmType == DatabaseMetaData.procedureColumnOut ||
					    parmType == DatabaseMetaData.procedureColumnInOut ||
					    parmType == DatabaseMetaData.procedureColumnReturn))
						cursorIndex = index;
				}
				parms.close();
			}


			String query;
			// Example: written "{ call get_emps(?) }" with the cursor as column 2 becomes "{ call
			// GET_EMPS(?, ?) }"; if the cursor is the function return instead, it becomes "{ ? =
			// call GET_EMPS(?) }". Argument text is kept as written, while names come out
			// upper-cased.
			if (isProc && cursorIndex > 0)
			{
				// Rebuild the call with a placeholder for the cursor argument
				StringBuffer queryBuffer = new StringBuffer("{ ");
				if (hasReturnParm || parmType == DatabaseMetaData.procedureColumnReturn)
					queryBuffer.append("? = ");	// Preserve return parameter

				queryBuffer.append("call ");
				if (schemaName != null)
					queryBuffer.append(schemaName).append(".");
				queryBuffer.append(procName).append("(");

				if (procArgs.length() == 0)
				{
					if (parmType != DatabaseMetaData.procedureColumnReturn)
						queryBuffer.append("?");
				} else
				{
					// Don't add "?" if output cursor is return; the arguments stay as written
					if (parmType != DatabaseMetaData.procedureColumnReturn)
					{
						// The cursor placeholder goes first only when it is column 1; at any other
						// position it is appended after all the written arguments.
						if (cursorIndex == 1)
							queryBuffer.append("?, ").append(procArgs);
						else
							queryBuffer.append(procArgs).append(", ?");
					} else
						queryBuffer.append(procArgs);
				}
				
				queryBuffer.append(") }");
				query = queryBuffer.toString();
			}
			else
			{
				query = sql;
			}

			ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));

			if (atStmt.results != null)
			{
				atStmt.results.close();
				atStmt.results = null;
			}
			
			if (atStmt.stmt != null)
			{
				atStmt.stmt.close();
				atStmt.stmt = null;
			}

			if (atStmt.simpleStmt != null)
			{
				atStmt.simpleStmt.close();
				atStmt.simpleStmt = null;
			}

			// All SQL, procedure call or not, is prepared with prepareCall, so the same setters
			// and registerOutputParam apply.
			CallableStatement stmt = conn.prepareCall(query);

			atStmt.stmt = stmt;
			atStmt.preparedSQL = query;
			atStmt.isProc = isProc;
			atStmt.cursorIndex = cursorIndex;
			atStmt.cursorParmType = parmType;
			atStmt.hasReturnParm = hasReturnParm;
			atStmt.schemaName = schemaName;
			atStmt.procName = procName;
			atStmt.procArgs = procArgs;
		} catch (SQLException ex)
		{
			retcode = ex.getErrorCode();
			errorMsg[0] = ex.getMessage();
		}
		
		return (retcode);
	}

	/**
	 * Appends one line to a fixed file, opening and closing it on each call; any exception is
	 * ignored.
	 */
	public void log(String s)
	{
		try {
			File out = new File("/tmp/foo.txt");
			FileWriter fw = new FileWriter(out, true);
			PrintWriter pw = new PrintWriter(fw);
			pw.println(s);
			fw.close();
		} catch (Exception e) {;}
	}

	/**
	 * A SQLException becomes the returned vendor code, with its message kept on the handle for
	 * getErrorMsg.
	 */
	public int execute(int statementID) throws Exception
	{
		int retcode = 0;

		// Save the errorMsg in the statement so that getErrorMsg can retrieve it.
		ATStatement atStmt = null;

		try {

			atStmt = (ATStatement)statements.get(new Integer(statementID));
				
			// Read the state of the statement
			int suppliedCursorIndex = 0;
			int cursorIndex = atStmt.cursorIndex;
			boolean isProc = atStmt.isProc;
			// JDBC counts placeholders, not procedure columns. The cursor is therefore placeholder
			// 1, or placeholder 2 when a separate "? = " return comes first; when it follows the
			// arguments, their own placeholders come before it too.
			if (isProc && cursorIndex > 0)
			{
				if (atStmt.cursorParmType == DatabaseMetaData.procedureColumnReturn)
					suppliedCursorIndex = 1;
				else if (cursorIndex == 1)
				{
					if (atStmt.hasReturnParm)
						suppliedCursorIndex = 2;
					else
						suppliedCursorIndex = 1;
				} else
				{
					// Counts the "?" characters in procArgs. Example: "{ call GET_EMPS(?, ?) }",
					// rebuilt from "?" with the cursor appended, gives argParms 1 and a cursor at
					// placeholder 2, or 3 when a "? = " return precedes it.
					int argParms = atStmt.procArgs.length() - atStmt.procArgs.replace("?", "").length();
					if (atStmt.hasReturnParm)
						suppliedCursorIndex = 2 + argParms;
					else
						suppliedCursorIndex = 1 + argParms;
				}

				// -10 is the Oracle REF CURSOR type code
				atStmt.stmt.registerOutParameter(suppliedCursorIndex, -10);
			}

			// The previous result set is closed before running again, so a handle holds only one
			// open result set at a time.
			if (atStmt.results != null)
			{
				atStmt.results.close();
				atStmt.results = null;
			}

			boolean hasResultSet = atStmt.stmt.execute();

			if (isProc && cursorIndex > 0)
			{
				// For cursor procedures the rows come from the registered placeholder rather than
				// getResultSet.
				atStmt.results = (ResultSet )atStmt.stmt.getObject(suppliedCursorIndex);
			} else 
			{
				if (hasResultSet)
					atStmt.results = atStmt.stmt.getResultSet();
				else
					atStmt.results = null;
			}

		} catch (SQLException ex)
		{
			retcode = ex.getErrorCode();
			atStmt.errorMsg = ex.getMessage();
		}
		
		return (retcode);
	}

	/**
	 * The message stays until the next failing execute; a successful execute does not clear it.
	 */
	public void getErrorMsg(int statementID, String[] errorMsg) throws Exception
	{
		ATStatement atStmt = (ATStatement)statements.get(new Integer(statementID));
		errorMsg[0] = atStmt.errorMsg;
	}

	public void getDatabaseProductVersion(String[] value) throws Exception
	{
		DatabaseMetaData metadata = conn.getMetaData();
		value[0] = metadata.getDatabaseProductVersion();
	}

	public void getDatabaseProductName(String[] value) throws Exception
	{
		DatabaseMetaData metadata = conn.getMetaData();
		value[0] = metadata.getDatabaseProductName();
	}

	public int getDatabaseMajorVersion() throws Exception
	{
		DatabaseMetaData metadata = conn.getMetaData();
		return (metadata.getDatabaseMajorVersion());
	}

	public int getDatabaseMinorVersion() throws Exception
	{
		DatabaseMetaData metadata = conn.getMetaData();
		return (metadata.getDatabaseMinorVersion());
	}

	/**
	 * Reports the JDBC driver's version, taken from the connection metadata.
	 */
	public int getLibraryMajorVersion() throws Exception
	{
		DatabaseMetaData metadata = conn.getMetaData();
		return (metadata.getDriverMajorVersion());
	}

	public int getLibraryMinorVersion() throws Exception
	{
		DatabaseMetaData metadata = conn.getMetaData();
		return (metadata.getDriverMinorVersion());
	}

	public void getLibraryVersion(String[] value) throws Exception
	{
		DatabaseMetaData metadata = conn.getMetaData();
		value[0] = metadata.getDriverVersion();
	}
}
