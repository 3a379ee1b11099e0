package ro.dalvetec.db;

/**
 * Usage totals: rejected and granted licenses, and the sessions that held one with their total
 * hold time.
 */
public class UsageStats {

  private int rejects;

  private int acks;

  private long participants;

  private long holdTime;

  /**
   * @param rejects      The rejected license requests.
   * @param acks         The granted license requests.
   * @param participants The sessions that held a license for some time.
   * @param holdTime     Their total hold time, in milliseconds.
   */
  public UsageStats(int rejects, int acks, long participants, long holdTime) {
    this.rejects = rejects;
    this.acks = acks;
    this.participants = participants;
    this.holdTime = holdTime;
  }

  /**
   * @param stats The totals that replace these.
   */
  public void update(UsageStats stats) {
    rejects = stats.rejects;
    acks = stats.acks;
    participants = stats.participants;
    holdTime = stats.holdTime;
  }

  public int getRejects() {
    return rejects;
  }

  public int getAcks() {
    return acks;
  }

  public long getParticipants() {
    return participants;
  }

  public long getHoldTime() {
    return holdTime;
  }
}
