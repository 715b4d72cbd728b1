package com.ixnovia.active;

import com.ixnovia.model.Entity;

/**
 * Implemented by classes capable to provide an entry point for all resources
 * registered to be run, get, put or created.
 * It extends an executable activity to put itself and its registred objects in a
 * process queue.
 */

public interface Registry extends ExecutableActivity {
  /**
   * Returns true if this registry knows object with the paramenter id.
   * @param id
   * @return true if this container knows object with the paramenter id.
   */
  public boolean hasItem(String id);

  /**
   * Returns object from registry specified by parameter id.
   * @param id Id of the object to be retrieved.
   * @param owner active that may be the owner of the object.
   * @return Entity specified by ID
   * @throws NoSuchRegistrableException if item with the parameter id is not found.
   */
  public Entity getItem(String id, Active owner) throws NoSuchRegistrableException;
  /** Permently remove an object specified by its id.
   * @param id id of the entity to be removed.
   * @throws NoSuchRegistrableException
   */
  public void removeItem(String id) throws NoSuchRegistrableException;
  /** Empties the registry.
   */
  public void removeAll();
  /** Returns an array of entities registered in this registry. This is an array which is not supposed to be used directly.
   * @return an array of entities registered in this registry
   */
  public Entity[] getItems();
  /**
   * Registers a new entity found in this registry.
   * @param item Item to be registered.
   */
  public void register(Entity item);
}
