package ro.dalvetec.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A prepared statement whose parameters are named, e.g. <code>:userID</code>. A name may stand more
 * than once; text in quotes is left alone.
 */
public class NamedParameterStatement implements AutoCloseable {

  private final PreparedStatement statement;

  /**
   * The JDBC indexes of each name.
   */
  private final Map<String, List<Integer>> indexes = new HashMap<>();

  /**
   * @param connection The connection.
   * @param namedSql   The SQL with named parameters.
   */
  public NamedParameterStatement(Connection connection, String namedSql) throws SQLException {
    StringBuilder sql = new StringBuilder(namedSql.length());
    char quote = 0;
    int nextIndex = 1;
    for (int i = 0; i < namedSql.length(); i++) {
      char c = namedSql.charAt(i);
      if (quote == 0 && c == ':' && i + 1 < namedSql.length()
          && Character.isJavaIdentifierStart(namedSql.charAt(i + 1))) {
        int end = i + 1;
        while (end < namedSql.length() && Character.isJavaIdentifierPart(namedSql.charAt(end))) {
          end++;
        }
        indexes.computeIfAbsent(namedSql.substring(i + 1, end), name -> new ArrayList<>()).add(nextIndex++);
        sql.append('?');
        i = end - 1;
      } else {
        if (c == '\'' || c == '"') {
          // Opens a quote, or closes the one that the same character opened.
          quote = quote == 0 ? c : quote == c ? 0 : quote;
        }
        sql.append(c);
      }
    }
    statement = connection.prepareStatement(sql.toString());
  }

  public void setInt(String name, int value) throws SQLException {
    setParameter(name, value);
  }

  public void setString(String name, String value) throws SQLException {
    setParameter(name, value);
  }

  public void setLong(String name, long value) throws SQLException {
    setParameter(name, value);
  }

  public void setBoolean(String name, boolean value) throws SQLException {
    setParameter(name, value);
  }

  /**
   * @param parameters The value of each name.
   */
  public void setParameters(Map<String, Object> parameters) throws SQLException {
    for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
      setParameter(parameter.getKey(), parameter.getValue());
    }
  }

  /**
   * Set the value at every place where the name stands.
   */
  private void setParameter(String name, Object value) throws SQLException {
    List<Integer> nameIndexes = indexes.get(name);
    if (nameIndexes == null) {
      throw new IllegalArgumentException("Parameter not found: " + name);
    }
    for (int index : nameIndexes) {
      statement.setObject(index, value);
    }
  }

  public int executeUpdate() throws SQLException {
    return statement.executeUpdate();
  }

  public ResultSet executeQuery() throws SQLException {
    return statement.executeQuery();
  }

  @Override
  public void close() throws SQLException {
    statement.close();
  }
}
