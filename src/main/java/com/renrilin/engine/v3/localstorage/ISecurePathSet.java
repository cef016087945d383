package com.renrilin.engine.v3.localstorage;

import com.renrilin.keys.PlanUid;

/**
 * Handle and store secure path files for a plan.
 */
public interface ISecurePathSet {
	/**
	 * Stores each {@link SelectionPathItem} in the SecurePathSetItem. Equivalent to deleting all values
	 * for the specified plan and inserting all values in the specified SecurePathSet.
	 * 
	 * @param item
	 * @return true if all values were successfully inserted, false otherwise.
	 */
	public boolean put(SecurePathSetItem item);

	/**
	 * Remove all values for the specified plan
	 * @param planUid
	 * @return true if the values were successfully removed, false otherwise.
	 */
	public boolean remove(PlanUid planUid);

	/**
	 * @param planUid the plan uid to get secure paths for
	 * @return the secure path set item with a copy of all secure paths for the plan
	 */
	public LocalStorageResult<SecurePathSetItem> get(PlanUid planUid);

	/**
	 * Removes the selection path and any secure paths associated with it for the plan.
	 * Returns true if the selection path was removed successfully, or the specified path was not found.
	 * 
	 * @param planUid  the plan uid for the selection path
	 * @param selectionPath the selection path
	 * @return true if the selection path was removed successfully, or the specified path was not found.
	 */
	public boolean removeSelectionPath(PlanUid planUid, String selectionPath); 
	
	/**
	 * Removes the specified secure path from a selection path.
	 * Returns true if the secure path was removed successfully, or was not found in the selection path, or
	 * if the selection path was not found.
	 * 
	 * @param planUid  the plan uid for the selection path
	 * @param selectionPath the selection path
	 * @param securePath the secure path
	 * @return true if the secure path item was removed successfully, or the specified selection path was not found.
	 */
	public boolean removeSecurePathFromSelectionPath(PlanUid planUid, String selectionPath, String securePath);

	/**
	 * Adds a selection path to the plan to the secure path database, if not already present.
	 * A selection path without any secure paths added will still be present in the secure path database.
	 * Returns true if the selection path was added successfully, or was already present.
	 * 
	 * @param planUid the plan uid for the selection path
	 * @param selectionPath the selection path to be added
	 * @param isDirectory whether the selection path is a directory
	 * @param isSelected whether the selection path is selected
	 * @return true if the selection path was added successfully, or was already present.
	 */
	public boolean addSelectionPath(PlanUid planUid, String selectionPath, boolean isDirectory, boolean isSelected);

	/**
	 * Adds a selection path and secure path combination to the plan to the secure path database, if not already present.
	 * Returns true if the selection path was added successfully, or was already present.
	 * 
	 * @param planUid the plan uid for the selection path
	 * @param selectionPath the selection path to be added
	 * @param isDirectory whether the selection path is a directory
	 * @param isSelected whether the selection path is selected
	 * @param securePath a secure path of the selection path
	 * @return true if the selection path was added successfully, or was already present.
	 */
	public boolean addSelectionPath(PlanUid planUid, String selectionPath, boolean isDirectory, boolean isSelected, String securePath);

	/**
	 * Adds a single secure path to an already-added selection path
	 * Returns true if the secure path is added successfully, or is already present.
	 * 
	 * @param planUid the plan uid for the selection path
	 * @param selectionPath the selection path
	 * @param securePath a secure path of the selection path
	 * @return true if the secure path is added successfully, or is already present.
	 */
	public boolean addSecurePathToSelectionPath(PlanUid planUid, String selectionPath, String securePath);
}
