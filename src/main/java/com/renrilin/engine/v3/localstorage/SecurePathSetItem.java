package com.renrilin.engine.v3.localstorage;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Maps each selection path string to its SelectionPathItem, which holds that path's secure paths.
 * There is no locking here.
 */
public class SecurePathSetItem {
	
	private final PlanUid planUid;
	private final Map<String, SelectionPathItem> selectionPaths;
	private final FileUtilityService fileUtilityService;
	
	public SecurePathSetItem(PlanUid planUid) {
		this(planUid, new FileUtilityService());
	}
	
	public SecurePathSetItem(PlanUid planUid, FileUtilityService fileUtilityService) {
		this.planUid = planUid;
		this.selectionPaths = new HashMap<String, SelectionPathItem>();
		this.fileUtilityService = fileUtilityService;
	}
	
	public PlanUid getPlanUid() {
		return this.planUid;
	}
	
	/**
	 * Returns clones, so changes by callers do not reach the stored items.
	 */
	public List<SelectionPathItem> getAllSelectionPathItems() {
		List<SelectionPathItem> items = new ArrayList<SelectionPathItem>();
		for(SelectionPathItem item : this.selectionPaths.values()) {
			items.add(item.getClone());
		}
		return items;
	}
	
	/**
	 * @return the number of distinct selection paths that make up this secure path set
	 */
	public int getSelectionPathCount() {
		return selectionPaths.size();
	}
	
	/**
	 * Returns false if the selection path is not present.
	 * @param selectionPath
	 * @return the result of adding the secure path to the selection path, or false if the selection path was not found.
	 */
	public boolean addSecurePathToSelectionPath(String selectionPath, String securePath) {
		if(!this.selectionPaths.containsKey(selectionPath)) {
			return false;
		}
		return this.selectionPaths.get(selectionPath).addSecurePath(securePath);
	}
	
	/**
	 * Returns true whenever the selection path exists, even if every secure path was already
	 * there.
	 */
	public boolean addSecurePathsToSelectionPath(String selectionPath, Set<String> securePaths) {
		if(!this.selectionPaths.containsKey(selectionPath)) {
			return false;
		}
		this.selectionPaths.get(selectionPath).addSecurePaths(securePaths);
		return true;
	}
	
	// Adds a new SelectionPath into our item, only if not already present
	public void addSelectionPath(String selectionPath, boolean isDirectory, boolean isSelected) {
		// An existing entry is kept as is; its isDirectory and isSelected flags are not updated.
		if(!this.selectionPaths.containsKey(selectionPath)) {
			SelectionPathItem selectionPathItem = new SelectionPathItem(selectionPath, isDirectory, isSelected);
			this.selectionPaths.put(selectionPath, selectionPathItem);
		}
	}
	
	public void addSelectionPath(String selectionPath, boolean isDirectory, boolean isSelected, String securePath) {
		if(!this.selectionPaths.containsKey(selectionPath)) {
			SelectionPathItem selectionPathItem = new SelectionPathItem(selectionPath, isDirectory, isSelected);
			selectionPathItem.addSecurePath(securePath);
			this.selectionPaths.put(selectionPath, selectionPathItem);
		} else {
			// For an existing entry the flags passed in are ignored and only the secure path is
			// added.
			addSecurePathToSelectionPath(selectionPath, securePath);
		}
	}
	
	/**
	 * A new item is stored as a clone. An existing one only gains the secure paths; its flags stay
	 * the same.
	 */
	public void addSelectionPath(SelectionPathItem selectionPathItem) {
		if(!this.selectionPaths.containsKey(selectionPathItem.getPathSetPath())) {
			this.selectionPaths.put(selectionPathItem.getPathSetPath(), selectionPathItem.getClone());
		} else {
			this.selectionPaths.get(selectionPathItem.getPathSetPath()).addSecurePaths(selectionPathItem.getSecurePaths());
		}
	}
	
	/**
	 * A null other is ignored. Flags from other are used only for selection paths not yet present
	 * here.
	 */
	public void addContentsOfOther(SecurePathSetItem other) {
		if(other != null) {
			for(Map.Entry<String, SelectionPathItem> entry : other.selectionPaths.entrySet()) {
				SelectionPathItem item = entry.getValue();
				if(!this.selectionPaths.containsKey(entry.getKey())) {
					addSelectionPath(item.getPathSetPath(), item.isDirectory(), item.isSelected());
				}
				for(String securePath : item.getSecurePaths()) {
					addSecurePathToSelectionPath(item.getPathSetPath(), securePath);
				}
			}
		}
	}

	/**
	 * If already absent, does nothing  
	 * @param selectionPath
	 */
	public void removeSelectionPath(String selectionPath) {
		this.selectionPaths.remove(selectionPath);
	}
	
	/**
	 * If the selection path or the secure path is absent, does nothing  
	 * @param selectionPath
	 */
	public void removeSecurePathFromSelectionPath(String selectionPath, String securePath) {
		if(this.selectionPaths.containsKey(selectionPath)) {
			this.selectionPaths.get(selectionPath).removeSecurePath(securePath);
		}
	}
	
	// Will find all secure paths for a given selection path, otherwise returns an empty Optional if not present  
	public Optional<Set<String>> getSecurePathsForSelectionPath(String selectionPath) {
		SelectionPathItem result = this.selectionPaths.get(selectionPath);
		if(result == null) {
			return Optional.empty();
		}
		return Optional.of(result.getSecurePaths());
	}
	
	public void prune(PathSet pathSet) {
		Collection<Path> pathSetPaths = pathSet.getAllPaths();
		// Removals wait until after the loop, because removing from the HashMap while iterating
		// its entrySet throws ConcurrentModificationException.
		List<SelectionPathItem> itemsToPrune = new ArrayList<SelectionPathItem>();
		
		// Drops every entry whose path matches no safe path in pathSet. Case sensitivity is
		// decided per entry, so a case-insensitive "C:/Data" is kept when pathSet holds "c:/data".
		for(Map.Entry<String, SelectionPathItem> entry : this.selectionPaths.entrySet()) {
			// Build a PathV3 for the entry to decide whether the comparison with the pathSet is case sensitive
			PathV3 entryPath = new PathV3(entry.getKey(), planUid, entry.getValue().isDirectory(), entry.getValue().isSelected());
			
			if(fileUtilityService.isCaseSensitive(entryPath)) {
				boolean found = false;
				for(Path pathSetPath : pathSetPaths) {
					if(pathSetPath.getSafePath().equals(entry.getValue().getPathSetPath())) {
						found = true;
						break;
					}
				}
				if(!found) {
					itemsToPrune.add(entry.getValue());
				}
			} else {
				boolean found = false;
				for(Path pathSetPath : pathSetPaths) {
					if(pathSetPath.getSafePath().equalsIgnoreCase(entry.getValue().getPathSetPath())) {
						found = true;
						break;
					}
				}
				if(!found) {
					itemsToPrune.add(entry.getValue());
				}
			}
		}
		
		for(SelectionPathItem item : itemsToPrune) {
			this.removeSelectionPath(item.getPathSetPath());
		}
	}
}
