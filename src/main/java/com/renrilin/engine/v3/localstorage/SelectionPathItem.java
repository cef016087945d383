package com.renrilin.engine.v3.localstorage;

import java.util.HashSet;
import java.util.Set;

/**
 * Value object for one selected path. Equality covers the path, both flags and the secure path
 * set. The secure paths can still change after construction.
 */
public class SelectionPathItem {

	private final String pathSetPath;
	private final boolean isDirectory;
	private final boolean isSelected;
	private final Set<String> securePaths;

	/** Constructs a SelectionPathItem with an empty set of secure paths */
	public SelectionPathItem(String pathSetPath, boolean isDirectory, boolean isSelected) {
		this(pathSetPath, isDirectory, isSelected, new HashSet<String>());
	}

	private SelectionPathItem(String pathSetPath, boolean isDirectory, boolean isSelected, Set<String> securePaths) {
		this.pathSetPath = pathSetPath;
		this.isDirectory = isDirectory;
		this.isSelected = isSelected;
		this.securePaths = securePaths;
	}

	/** Returns the PathSet-encoded path represented by this item */
	public String getPathSetPath() {
		return pathSetPath;
	}

	/** Returns true if this item represents a directory */
	public boolean isDirectory() {
		return isDirectory;
	}

	/** Returns true if this item represents a selected file or tree */
	public boolean isSelected() {
		return isSelected;
	}

	/** Returns the number of secure paths associated with this item */
	public int getSecurePathCount() {
		return securePaths.size();
	}

	/** Returns a copy of the set of secure paths associated with this item */
	public Set<String> getSecurePaths() {
		// Returns a new set, so changes made by the caller never reach this item.
		return new HashSet<String>(securePaths);
	}

	/**
	 * Adds a secure path to this SelectionPathItem
	 * @return true if the path is present in the set afterwards
	 */
	public boolean addSecurePath(String securePath) {
		if (!securePaths.contains(securePath)) {
			return securePaths.add(securePath);
		}
		return true;
	}

	public void addSecurePaths(Set<String> securePaths) {
		for (String securePath : securePaths) {
			addSecurePath(securePath);
		}
	}

	public void removeSecurePath(String securePath) {
		securePaths.remove(securePath);
	}

	/** Returns a copy with its own set of secure paths */
	public SelectionPathItem getClone() {
		// getSecurePaths gives the clone its own set, so adding or removing secure paths on one
		// never affects the other.
		SelectionPathItem clone = new SelectionPathItem(pathSetPath, isDirectory, isSelected, getSecurePaths());
		return clone;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (isDirectory ? 1231 : 1237);
		result = prime * result + (isSelected ? 1231 : 1237);
		result = prime * result + ((pathSetPath == null) ? 0 : pathSetPath.hashCode());
		// The hash includes the mutable secure path set. Changing secure paths while the item sits
		// in a hash-based collection changes its hash.
		result = prime * result + ((securePaths == null) ? 0 : securePaths.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof SelectionPathItem)) {
			return false;
		}
		SelectionPathItem otherItem = (SelectionPathItem) other;
		if (!pathSetPath.equals(otherItem.pathSetPath)) {
			return false;
		}
		if (isDirectory != otherItem.isDirectory) {
			return false;
		}
		if (isSelected != otherItem.isSelected) {
			return false;
		}
		// Equal sizes plus containsAll amount to set equality.
		if (securePaths.size() != otherItem.securePaths.size()) {
			return false;
		}
		if (!securePaths.containsAll(otherItem.securePaths)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "SelectionPathItem [pathSetPath=" + pathSetPath + ", isDirectory=" + isDirectory + ", isSelected="
				+ isSelected + ", securePaths=" + securePaths + "]";
	}
}
