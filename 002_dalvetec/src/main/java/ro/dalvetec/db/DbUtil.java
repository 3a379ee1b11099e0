package ro.dalvetec.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The class is used for communication with the underling H2 database.
 *
 */
public class DbUtil {

	/**
	 * Logger for logging
	 */
	private static final Logger log = LoggerFactory.getLogger(DbUtil.class);

	/**
	 * Action column
	 */											
	final static String ACTION = "action";	
	
	/**
	 * Host column
	 */
	private static final String HOST = "host";
	/**
	 * Port column name
	 */
	private static final String PORT = "port";
	/**
	 * Enabled column name
	 */
	private static final String ENABLED = "enabled";
	/**
	 * Kind column name
	 */
	private static final String KIND = "kind";
	/**
	 * Email column name
	 */
	private static final String EMAIL = "email";
	
	/**
	 * Name of the column storing the session end date. 
	 */
	final static String END_TIME = "endTime";
	
	/**
	 * Name of the column storing the session start date. 
	 */
	final static String START_TIME = "startTime";
	
	/**
	 * Name of the column storing the session id. 
	 */
	final static String SESSION_ID = "sessionID";
	
	/**
	 * The url of the database. It is initialized
	 *  when an instance of the class is created. 
	 */
	private final String dbURL;
	
	
	/**
	 * Loads the H2 database support into memory.
	 * 
	 * @return any exception encountered during H2 loading. 
	 */
	private static Exception initDBSupport() {
		// The exception is returned rather than thrown so that the constructor can wrap it in an
		// SQLException.
		Exception toReturn = null;	
		try {
			// Loading the class registers the H2 driver with DriverManager, which is what lets the
			// jdbc:h2 URLs resolve.
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			log.error(e.getMessage() , e); 
			toReturn = e;
		}
		return toReturn;
	}
	
	/**
	 * This constructor sets the dbURL, initialize the database support and creates (if needed) all the required tables. 
	 * 
	 * @param dbFilePath A relative or absolute file path where to create the database files.
	 * The ".mv.db" suffix identifies the database data file. 
	 * E.g. absolutePath/LogsDb will use a file named absolutePath/LogsDb.mv.db.
	 *  
	 * @throws SQLException
	 */
	public DbUtil(String dbFilePath) throws SQLException {
		// DB_CLOSE_DELAY=-1 keeps the H2 database open for the life of the JVM. Every method here
		// opens and closes its own connection, so without this setting the database would close
		// and reopen between calls.
		dbURL = "jdbc:h2:file:" + dbFilePath+";USER=sa;DB_CLOSE_DELAY=-1";
		Exception e = initDBSupport();
		if (e != null)
			throw new SQLException("Database Support is not available !", e);
		
		// If the connection to the database is made 
		// and the file already exists then proceed.
		// otherwise delete the file and force a new one.
		Connection dbConn = null;
		try {
			dbConn = DriverManager.getConnection(dbURL);
		} catch (SQLException ex) {
			// A failed first connection is treated as an unreadable data file. Deleting it
			// discards all stored emails, host settings and logs before retrying once. If the
			// delete fails, the original exception is rethrown.
			final File dbFile = new File(dbFilePath + ".mv.db");
			if (dbFile.delete()) {
				dbConn = DriverManager.getConnection(dbURL);
			} else {
				throw ex;
			}
		}
		try (Statement stmt = dbConn.createStatement()) {

			stmt.executeUpdate("CREATE TABLE IF NOT EXISTS emails ( "
					+ "email varchar NOT NULL, "
					+ "kind VARCHAR(8) check("+KIND+" = 'to' or "+KIND+" = 'from' or "+KIND+" = 'fromName'), "
					+ "UNIQUE("+KIND+", "+EMAIL+")"
					+ ")");

			stmt.executeUpdate("CREATE TABLE IF NOT EXISTS emailHost ( "
					+ "host TEXT NOT NULL, "
					+ "port INTEGER NOT NULL, "
					+ "enabled boolean NOT NULL"
					+ ")");
			
			stmt.executeUpdate("CREATE TABLE IF NOT EXISTS licenseLocking ("
					+ "enabled  boolean  NOT NULL"
					+ ")");


		}finally {
			// The connection is closed even when creating a table throws.
			dbConn.close();
		}
	}

	/**
	 * @return the database  url. 
	 */
	public String getDbURL() {
		return	dbURL;
	}
	
	/**
	 * 
	 * @return a list of all locked SESSION_ID.
	 * @throws SQLException
	 */
	public List<String> getLockedLicenses() throws SQLException {
		List<String> lockedLicenses = new ArrayList<String>();
		try(Connection dbConn = DriverManager.getConnection(dbURL)) {
			try( Statement stmt = dbConn.createStatement() ) {
				// The licenseSessions and logs tables must already exist. The constructor creates
				// only emails, emailHost and licenseLocking.
				try( ResultSet rs = stmt.executeQuery("SELECT " + SESSION_ID +
						" FROM licenseSessions WHERE locked = true;") ) {
					while( rs.next() ) {
						lockedLicenses.add(rs.getString(SESSION_ID));
					}
				}
			}
		}
		
		
		return lockedLicenses;
	}
	
	/**
	 * Updates the license locked status.
	 * 
	 * @param sessionID The session ID
	 * @param locked Locked status
	 * @throws SQLException
	 */
	public void setLockedLicense(String sessionID, boolean locked) throws SQLException {
		try(Connection dbConn = DriverManager.getConnection(dbURL)) {
				try(NamedParameterStatement updateStmt = new NamedParameterStatement(dbConn, "UPDATE licenseSessions SET locked = :locked WHERE sessionID = :sessionID;")) {
					updateStmt.setBoolean("locked", locked);
					updateStmt.setString("sessionID", sessionID);
					// An unknown sessionID matches no row, so nothing changes and no error is
					// raised.
					updateStmt.executeUpdate();
				}
		}
	}
	
	
	/**
	 * 
	 * @return the time of the first log entry in the database 
	 * or System.currentTimeMillis() value 
	 * in case there're no log entries in the database yet. 
	 */
	public long getFirstEventDate() throws SQLException{
		long firstEvent = System.currentTimeMillis(); 
		try(Connection dbConn = DriverManager.getConnection(dbURL)) {
			try( Statement stmt = dbConn.createStatement() ) {
				int entries = 0;
				// Counting first matters because MIN over an empty table yields NULL, and getLong
				// turns NULL into 0. That would report the epoch instead of the current time.
				try(ResultSet rs = stmt.executeQuery("SELECT count(eventTime) AS entries FROM logs;") ) {
					if( rs.next() ) {
						entries = rs.getInt("entries");
					}
				}
				if(entries > 0) {
					try( ResultSet rs = stmt.executeQuery("SELECT MIN(eventTime) AS minimum FROM logs;") ) {
						if( rs.next() ) {
							firstEvent = rs.getLong("minimum");
						}
					}
					
				}
			}
		}
		return firstEvent;
	}
	
	/**
	 * Return the email address of the given {@link Kind}. 
	 * 
	 * @param kind E-mail kind
	 * @return E-mail address
	 * @throws SQLException
	 */
	public String getEmailAddress(Kind kind) throws SQLException {
		// This returns an empty string when no address of this kind is stored, and only the first
		// matching row is read.
		String email = "";
		try(Connection dbConn = DriverManager.getConnection(dbURL)) {
				try(NamedParameterStatement stmt = new NamedParameterStatement(dbConn, "SELECT * FROM emails WHERE "+KIND+" = :"+KIND)) {
					stmt.setString(KIND, kind.toString());
					try(ResultSet rs = stmt.executeQuery()) {
						if( rs.next() ) {
							email = rs.getString(EMAIL);
						}
					}
				}
		}
		return email;
	}
	
	/**
	 * Return array of email addresses retrieve from string value tokenized by spaces or commas
	 * 
	 * @return array of e-mail addresses
	 * @throws SQLException
	 */
	public String[] getToEmailAddresses() throws SQLException {
		List<String> emails = new ArrayList<String>();
		String toAddresses = getEmailAddress(Kind.TO);
		StringTokenizer stk = new StringTokenizer(toAddresses, ", ", false);
		while (stk.hasMoreTokens()) {
			emails.add(stk.nextToken());
		}
		return emails.toArray(new String[0]);
	}
	
	/**
	 * Sets the email address into the database.
	 * 
	 * @param kind {@link Kind} of the email.
	 * @param email Email address
	 * @throws SQLException
	 */
	public void setEmailAddress(Kind kind, String email) throws SQLException {
		try(Connection dbConn = DriverManager.getConnection(dbURL)) {
			// The delete and the insert run as separate statements. If the insert fails, this kind
			// is left with no stored address.
			try(NamedParameterStatement deleteStmt = new NamedParameterStatement(dbConn, "DELETE FROM emails WHERE "+KIND+" = :"+KIND)) {
				deleteStmt.setString(KIND, kind.toString());
				deleteStmt.executeUpdate();

				// Ensure that the email address is not already in the database
				try(NamedParameterStatement insertStmt = new NamedParameterStatement(dbConn, "INSERT INTO emails ("+KIND+", "+EMAIL+")"
						+ "  SELECT :"+KIND+", :"+EMAIL+" "
						+"WHERE NOT EXISTS (SELECT 1 FROM emails WHERE "               
						+ " "+EMAIL+" = :"+EMAIL+" AND "+KIND+" = :"+KIND+")")){
					insertStmt.setString(KIND, kind.toString());
					insertStmt.setString(EMAIL, email);
					insertStmt.executeUpdate();
				}
			}
		}
	}
	
	/**
	 * Gets the email host.
	 * 
	 * @return Email host and port
	 * @throws SQLException
	 */
	public EmailHost getEmailHost() throws SQLException {
		// When no row is stored, a default EmailHost is returned.
		EmailHost emailHost = new EmailHost();
		try(Connection dbConn = DriverManager.getConnection(dbURL)) {
			try(Statement stmt = dbConn.createStatement()) {
				try( ResultSet rs = stmt.executeQuery("SELECT * FROM emailHost ;") ) {
					if( rs.next() ) {
						emailHost = new EmailHost(rs.getString(HOST), rs.getInt(PORT), rs.getBoolean(ENABLED));
					}
				}
			}
		}
		return emailHost;
	}
	
	/**
	 * Set the e-mail host.
	 * 
	 * @param emailHost Host and port to set
	 * @throws SQLException
	 */
	public void setEmailHostAndPort(EmailHost emailHost ) throws SQLException {
		try(Connection dbConn = DriverManager.getConnection(dbURL)) {
			try(Statement stmt = dbConn.createStatement()) {
				// Deleting before inserting keeps emailHost at most one row, which is the row
				// getEmailHost reads.
				stmt.executeUpdate("DELETE FROM emailHost;");
			}
			try(NamedParameterStatement insertStmt = new NamedParameterStatement(dbConn, "INSERT INTO emailHost ("+HOST+", "+PORT+", "+ENABLED+") "
					                                    + "VALUES ( :"+HOST+", :"+PORT+", :"+ENABLED+" );")){
				insertStmt.setString(HOST, emailHost.getHost());
				insertStmt.setInt(PORT, emailHost.getPort());
				insertStmt.setBoolean(ENABLED, emailHost.isEnabled());
				insertStmt.executeUpdate();
			}
		}
	}
	
	/**
	 * Set the allow license locking value to database
	 * 
	 * @param allowLicenseLocking Allow license locking value
	 * @throws SQLException
	 */
	public void allowLicenseLocking(boolean allowLicenseLocking) throws SQLException {
		try(Connection dbConn = DriverManager.getConnection(dbURL)) {
			try(Statement stmt = dbConn.createStatement()) {
				// Deleting before inserting keeps licenseLocking at most one row, which is the row
				// isLicenseLockingAllowed reads.
				stmt.executeUpdate("DELETE FROM licenseLocking;");
				try(NamedParameterStatement insertStmt = new NamedParameterStatement(dbConn, "INSERT INTO licenseLocking ("+ENABLED+") "
						+ "VALUES (:allowLicenseLocking)")) {
					insertStmt.setBoolean("allowLicenseLocking", allowLicenseLocking);
					insertStmt.executeUpdate();
				}
			}
		}
	}
	
	/**
	 * Get the allow license locking value from the database
	 * 
	 * @return Allow license locking value, false if none is stored
	 * @throws SQLException
	 */
	public boolean isLicenseLockingAllowed() throws SQLException {
		boolean isLicenseLockingAllowed = false;
		try(Connection dbConn = DriverManager.getConnection(dbURL)) {
			try(Statement stmt = dbConn.createStatement()) {
				try(ResultSet rs = stmt.executeQuery("SELECT * FROM licenseLocking ;")) {
					if( rs.next() ) {
						isLicenseLockingAllowed = rs.getBoolean(ENABLED);
					}
				}
			}
		}
		return isLicenseLockingAllowed;
	}
	
	/**
	 * Retrieve the action count graph. 
	 * 
	 * @param timeIntervals Time intervals.
	 * @param action Action to compute
	 * @param granularity Time interval.
	 * 
	 * @return the action count graph.
	 * 
	 * @throws SQLException
	 */
	public UsageData[] computeActionGraph(long[][] timeIntervals, String action, Granularity granularity) throws SQLException {
		UsageData[] data = new UsageData[timeIntervals.length];

		try( Connection dbConn = DriverManager.getConnection(dbURL) ) {
			try( NamedParameterStatement stmt = new NamedParameterStatement(dbConn, "SELECT COUNT("+ACTION+") AS counts FROM logs "
					+ " WHERE "+ACTION+" = :action"
					+ " AND eventTime >= :startTime "
					+ " AND eventTime <= :endTime;"
					)) {
				for( int index = 0; index < timeIntervals.length; index++ ) {
					stmt.setString("action", action);
					stmt.setLong(START_TIME, timeIntervals[index][0]);
					// Both interval ends are inclusive, so an event exactly on a boundary shared
					// by adjacent intervals is counted in both.
					stmt.setLong(END_TIME, timeIntervals[index][1]);
					try(ResultSet rs = stmt.executeQuery()) {
						// COUNT always returns one row, so each entry is filled. The entry stays
						// null only if no row comes back.
						if( rs.next() ) {
							int count = rs.getInt("counts");
							data[index] = new UsageData(count, CalendarTimeUtil.getTimeDescription(timeIntervals[index][0], granularity));
						}
					}
				}
			}
		}

		return data;
	}

	
	/**
	 * Retrieve the usage statistics graph. 
	 * 
	 * @param timeIntervals Time intervals.
	 * @param granularity Time interval.
	 * 
	 * @return the usage statistics graph.
	 * 
	 * @throws SQLException
	 */
	public UsageData[] computeUsageGraph(long[][] timeIntervals, Granularity granularity) throws SQLException {

		UsageData[] data = new UsageData[timeIntervals.length];
		
		try( Connection dbConn = DriverManager.getConnection(dbURL) ) {
			try( NamedParameterStatement stmt = new NamedParameterStatement(dbConn, "SELECT MAX(usedLicenses) AS usage "
					+ "FROM logs "     
					+ "WHERE eventTime >= :startTime "
					+ "AND eventTime <= :endTime;"
					)) {
				int usage = 0;
				for( int index = 0; index < timeIntervals.length; index++ ) {
					stmt.setLong(START_TIME, timeIntervals[index][0]);
					stmt.setLong(END_TIME, timeIntervals[index][1]);
					try(ResultSet rs = stmt.executeQuery()) {
						if( rs.next() ) {
							// MAX over an interval with no events yields NULL, which getInt reads
							// as 0. So an empty interval reports 0 rather than the previous
							// interval's value.
							usage = rs.getInt("usage");
						}
						data[index] = new UsageData(usage, CalendarTimeUtil.getTimeDescription(timeIntervals[index][0], granularity));
					}
				}
			}
		}
		return data;
	}
	
	
	/**
	 * Shut down the database by executing the command "SHUTDOWN".
	 * @throws SQLException
	 */
	public void shutdownDB() throws SQLException {
		try(Connection dbConn = DriverManager.getConnection(dbURL)) {
			try(Statement statement = dbConn.createStatement()) {
				// Because DB_CLOSE_DELAY=-1 keeps the database open, this explicit SHUTDOWN is
				// what closes it and releases the data file.
				statement.execute("SHUTDOWN");
			}
		}
	}
	
	/**
	 * Retrieve the peak information.
	 * 
	 * @param timeInterval We are interested in this month.
	 * @return the data.
	 * @throws SQLException
	 */
	public UsageData[][] getMonthlyHourPeakUsageGraph(TimeInterval timeInterval) throws SQLException {

		int[] dayOffsetsForMonth = CalendarTimeUtil.getDayOffsetsForMonth(timeInterval);
		// Each day gets one entry per hour, 24 in all.
		UsageData[][] allUsageData = new UsageData[dayOffsetsForMonth.length][24];
		UsageData[][] allRejectionData = new UsageData[dayOffsetsForMonth.length][24];

		long start = System.nanoTime();
		try( Connection dbConn = DriverManager.getConnection(dbURL) ) {
			
			for (int dayIndex = 0; dayIndex < dayOffsetsForMonth.length; dayIndex++) {
				int dayOffset = dayOffsetsForMonth[dayIndex];
				TimeInterval ti = TimeInterval.DAY;
				ti.setOffset(dayOffset);
				long[][] hoursIntervals = CalendarTimeUtil.getTimeIntervals(ti, Granularity.HOUR);
				// When a day has no hour intervals, its row stays 24 nulls. These are logged below
				// and counted as 0 usage.
				if(hoursIntervals != null){
					allUsageData[dayIndex] = extractUsageData(dbConn, hoursIntervals);
					allRejectionData[dayIndex] = extractRejectionData(dbConn, hoursIntervals);
				}
			}
		}
		// nanoTime is used for the measurement because it is monotonic, which wall-clock time is
		// not.
		long elapsed = TimeUnit.MILLISECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS);
		log.debug("extracted usage stats in {} ms", elapsed);

		
		// Column 0 holds the peak usage for the hour across all days, and column 1 holds the peak
		// rejection count.
		UsageData[][] usageData = new UsageData[24][2];
		for (int hour = 0; hour < 24; hour++) {
			int peakUsage = 0;
			int peakRejection = 0;
			for (int dayIndex = 0; dayIndex < dayOffsetsForMonth.length; dayIndex++) {
				int hourValue = 0;
				UsageData ud = allUsageData[dayIndex][hour];
				if(ud != null){
					hourValue = (int) ud.getData();
				} else {
					log.error("We have a NULL ALL usage data. Day: {} - hour: {}", dayIndex, hour);
				}
				peakUsage = Math.max(peakUsage, hourValue);
				
				ud = allRejectionData[dayIndex][hour];
				if(ud != null){
					hourValue = (int) ud.getData();
				} else {
					log.error("We have a NULL REJECTION usage data. Day: {} - hour: {}", dayIndex, hour);
				}
				peakRejection = Math.max(peakRejection, hourValue);
			}
			// The hour label is taken from the first day. This requires at least one day and a
			// non-null entry for that day and hour.
			usageData[hour][0] = new UsageData(peakUsage, allUsageData[0][hour].getDescription());
			usageData[hour][1] = new UsageData(peakRejection, "");
		}
		return usageData;
	}

	/**
	 * Extracts the number of rejected licenses.
	 * 
	 * @param dbConn Databse connection.
	 * @param hoursIntervals The hours intervals. We are interested in hours.
	 * @return the rejection count for each hour.
	 * @throws SQLException
	 */
	private static UsageData[] extractRejectionData(Connection dbConn, long[][] hoursIntervals) throws SQLException {
		UsageData[] result = new UsageData[hoursIntervals.length];
		
		try(NamedParameterStatement countStmt = new NamedParameterStatement(dbConn, "SELECT COUNT("+ACTION+") AS counts "
				+ "FROM logs WHERE "+ACTION+" = 'LIC_REJECTED' "
				+ "AND eventTime >= :startTime "
				+ "AND eventTime <= :endTime;"
				)){
			
			// The loop runs exactly 24 times. Fewer than 24 intervals throws
			// ArrayIndexOutOfBoundsException, and any extra intervals leave their entries null.
			for( int index = 0; index < 24; index++ ) {
				countStmt.setLong(START_TIME, hoursIntervals[index][0]);
				countStmt.setLong(END_TIME, hoursIntervals[index][1]);
				try(ResultSet rs = countStmt.executeQuery()) {
					// COUNT always returns exactly one row, so the result of next() is not
					// checked.
					rs.next();
					int count = rs.getInt("counts");
					result[index] = new UsageData(count, "");
				}
			}
		}

		return result;
	}
	
	/**
	 * Extracts the peak license usage for each hour.
	 * 
	 * @param dbConn Database connection.
	 * @param hoursIntervals The hours intervals.
	 * @return the peak usage for each hour.
	 * @throws SQLException
	 */
	private static UsageData[] extractUsageData(Connection dbConn, long[][] hoursIntervals) throws SQLException {
		UsageData[] result = new UsageData[hoursIntervals.length];
		
		try(NamedParameterStatement peakStmt = new NamedParameterStatement(dbConn, "SELECT MAX(usedLicenses) AS peak "
				+ "FROM logs  "     
				+ "WHERE eventTime >= :startTime "
				+ "AND eventTime <= :endTime;"
				)) {
			for( int index = 0; index < 24; index++ ) {
				peakStmt.setLong(START_TIME, hoursIntervals[index][0]);
				peakStmt.setLong(END_TIME, hoursIntervals[index][1]);
				try(ResultSet rs = peakStmt.executeQuery()) {
					// MAX over an hour with no events yields NULL, which getInt reads as 0.
					rs.next();
					int peak = rs.getInt("peak");
					result[index] = new UsageData(peak, CalendarTimeUtil.getTimeDescription(hoursIntervals[index][0], Granularity.HOUR) );
				}
			}
		}
		return result;
	}
}
