package com.ixnovia.active;

  /**
   * This is an object that is used to estabilish a connection with another active.
   * @see ActiveSession
   */

  public interface ActiveSessionLink {
    /**
     * Connect to an active specified by parameter ID.
     * @param id ID of the session to connect.
     * @throws ActiveSessionException is failed to connect (wrong ID or no session).
     */
    public ActiveSession connect(String id)
      throws ActiveSessionException, NoSuchActiveException;

    /**
     * Returns ID of this link.
     * @return ID of this link.
     */
    public Object getId();
}
