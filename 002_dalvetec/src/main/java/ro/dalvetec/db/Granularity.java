package ro.dalvetec.db;

/**
 * The step of a graph.
 */
public enum Granularity {
  DAY,
  HOUR
}
