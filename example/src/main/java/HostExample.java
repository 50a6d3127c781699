/*
 * Does the part of the host program, which is not part of this project: it loads ATVersion
 * through ATUtility from the back end's jar and the Oracle driver's jar, connects, runs each SQL
 * statement and prints its rows or its error.
 *
 * Arguments: backEndJar driverJar connectString user password sql...
 */
import java.lang.reflect.Method;

public class HostExample
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 5)
		{
			System.err.println("usage: HostExample backEndJar driverJar connectString user password [sql...]");
			System.exit(2);
		}

		ATUtility loader = new ATUtility(args[0], args[1]);
		Object backEnd = loader.loadClass("ATVersion").getConstructor().newInstance();
		String[] errorMsg = new String[1];

		int retcode = (Integer)call(backEnd, "connect", "oracle.jdbc.OracleDriver", args[2], args[3],
			args[4], 0, 0, null, null, null, null, errorMsg);
		if (retcode != 0)
		{
			System.out.println("Connect failed: " + retcode + " " + errorMsg[0]);
			System.exit(1);
		}

		int statementID = (Integer)call(backEnd, "createStatement");
		for (int i = 5; i < args.length; i++)
		{
			System.out.println("SQL> " + args[i]);
			retcode = (Integer)call(backEnd, "prepare", statementID, args[i], errorMsg);
			if (retcode == 0)
			{
				retcode = (Integer)call(backEnd, "execute", statementID);
				if (retcode != 0)
					call(backEnd, "getErrorMsg", statementID, errorMsg);
			}
			if (retcode != 0)
			{
				System.out.println("Error " + retcode + ": " + errorMsg[0]);
				continue;
			}

			int columnCount = (Integer)call(backEnd, "getColumnCount", statementID);
			if (columnCount == 0)
				continue;
			String[] name = new String[1];
			StringBuilder line = new StringBuilder();
			for (int column = 1; column <= columnCount; column++)
			{
				call(backEnd, "getColumnName", statementID, name, column);
				line.append(column > 1 ? "\t" : "").append(name[0]);
			}
			System.out.println(line);
			while ((Boolean)call(backEnd, "next", statementID))
			{
				line.setLength(0);
				for (int column = 1; column <= columnCount; column++)
					line.append(column > 1 ? "\t" : "").append(call(backEnd, "getString", statementID, column));
				System.out.println(line);
			}
		}

		call(backEnd, "closeStatement", statementID);
		call(backEnd, "closeConnection");
	}

	/**
	 * Calls the back end's public method of that name, as the host does; none is overloaded.
	 */
	static Object call(Object backEnd, String name, Object... args) throws Exception
	{
		for (Method method : backEnd.getClass().getMethods())
			if (method.getName().equals(name))
				return (method.invoke(backEnd, args));
		throw new NoSuchMethodException(name);
	}
}
