/*
 * Keeps an in-memory model of JavaScript types: which attribute names each type has and which
 * types extend which. Callers record facts with addSuperHierarchy and addTypeAttributes, then
 * query them. getFieldNames combines both caches by walking a type's super-types and merging their
 * attribute names. Each cache is guarded by its own job-manager lock, and one shared instance is
 * created lazily under a third lock.
 */
package com.weldevex.jsdt.support.inference.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.jobs.ILock;
import org.eclipse.core.runtime.jobs.Job;

public class LibraryModelCache {

	public static final String WIDGET_TYPE = "dijit._Widget";
	/**
	 * Shared result for types with no recorded attributes, so lookups of unknown types allocate
	 * nothing.
	 */
	private static final String[] EMPTY_STRING_LIST = new String[0];

	private static final ILock instanceLock = Job.getJobManager().newLock();
	private static LibraryModelCache instance;
	
	/*
	 * Attributes per type cache
	 */
	private final ILock typeAttributesCacheLock = Job.getJobManager().newLock();
	/**
	 * Maps a type name to the union of every attribute name added for it; the shown code only adds
	 * to these sets and never removes from them.
	 */
	private Map<String, Set<String>> typeAttributesCache = new HashMap<String, Set<String>>();
	
	/*
	 * Inheritance hierarchy cache. i.e A is a super-type of B
	 * and B is a subtype of A
	 */
	private final ILock hierarchyCacheLock = Job.getJobManager().newLock();
	/**
	 * The two maps mirror each other: an entry B→A in the super map always has A→B in the subtype
	 * map, because addSuperHierarchy writes both under hierarchyCacheLock.
	 */
	private Map<String, Set<String>> superHierarchyCache = new HashMap<String, Set<String>>();
	private Map<String, Set<String>> subtypeHierarchyCache = new HashMap<String, Set<String>>();

	private LibraryModelCache() {};

	public static LibraryModelCache getInstance() {
		instanceLock.acquire();
		try {
			if (instance == null) {
				instance = new LibraryModelCache();
			}
			return instance;
		} finally {
			instanceLock.release();
		}
	}

	/**
	 * Returns known property names types DOJO established javascript type
	 * hierarchy.
	 */
	public String[] getFieldNames(String typeName) {
		Set <String> fieldNames = new HashSet<String>();
		
		// The super-type list includes typeName itself, so the type's own attributes are merged
		// too. The hierarchy lock is released before each attribute lookup takes its own lock, so
		// the two locks are never held together.
		for (String superType : getAllSupertypes(typeName)) {
			for (String attr : getTypeAttributes(superType)) {
				
				// Hidden attribute, not to be exported!
				if (attr.startsWith("_")) {
					continue;
				}
				
				fieldNames.add(attr);
			}
		}
		
		// TODO:
		// add all functions for Javascript native types hierarchy

		String[] result = new String[fieldNames.size()];
		fieldNames.toArray(result);
		return result;
	}
	
	public String[] getAllWidgetSubtypes() {
		return getAllSubtypes(WIDGET_TYPE);
	}

	public void addSuperHierarchy(String type, String superType) {

		hierarchyCacheLock.acquire();
		try {
			Set<String> superTypes = superHierarchyCache.get(type);
			if (superTypes == null) {
				superTypes = new HashSet<String>();
			}
			superTypes.add(superType);
			// For a newly created set this put stores it; for an existing set it stores the same
			// object again.
			superHierarchyCache.put(type, superTypes);
			
			
			Set<String> subTypes = subtypeHierarchyCache.get(superType);
			if (subTypes == null) {
				subTypes = new HashSet<String>();
			}
			subTypes.add(type);
			subtypeHierarchyCache.put(superType, subTypes);
		}
		finally {
			hierarchyCacheLock.release();
		}
	}

	
	
	/**
	 * Returns the given type together with all of its known super-types.
	 */
	public String[] getAllSupertypes(String typeName) {

		hierarchyCacheLock.acquire();
		try {
			return getAllReferencedTypes(typeName, superHierarchyCache);
		}
		finally {
			hierarchyCacheLock.release();
		}

	}

	public String[] getAllSubtypes(String typeName) {

		hierarchyCacheLock.acquire();
		try {
			return getAllReferencedTypes(typeName, subtypeHierarchyCache);
		}
		finally {
			hierarchyCacheLock.release();
		}
	}

	/**
	 * Breadth-first walk over cache that starts at typeName and returns the start type plus
	 * everything reachable from it, in no set order. With B→A and C→B in the super map, a call for
	 * C yields C, B and A. The contains check keeps cycles from looping, and a type queued twice
	 * before it is processed is still counted once by the set.
	 */
	private String[] getAllReferencedTypes(String typeName, Map<String, Set<String>> cache) {

		
		Set <String> allReferencedTypes = new HashSet<String>();
		LinkedList<String> typesQueue = new LinkedList<String>();
		typesQueue.addLast(typeName);
		
		while (!typesQueue.isEmpty()) {
			typeName = typesQueue.removeFirst();
			allReferencedTypes.add(typeName);
				
			Set<String> referencedTypes = cache.get(typeName);
			if (referencedTypes == null) {
				continue;
			}
			
			for (String superType : referencedTypes) {
				if (!allReferencedTypes.contains(superType)) {	
					typesQueue.addLast(superType);	
				}
			}
		}
			
		
		return allReferencedTypes.toArray(new String[allReferencedTypes.size()]);
	}

	public void addTypeAttributes(String typeName, Collection<String> attributes) {

		typeAttributesCacheLock.acquire();
		try {
			Set<String> storedAttributes = typeAttributesCache.get(typeName);
			if (storedAttributes == null) {
				storedAttributes = new HashSet<String>();
			}
			storedAttributes.addAll(attributes);
			typeAttributesCache.put(typeName, storedAttributes);
		}
		finally {
			typeAttributesCacheLock.release();
		}
	}

	public String[] getTypeAttributes(String typeName) {

		typeAttributesCacheLock.acquire();
		try {
			Set<String> storedAttributes = typeAttributesCache.get(typeName);
			if (storedAttributes == null) {
				return EMPTY_STRING_LIST;
			}
			
			return storedAttributes.toArray(new String[storedAttributes.size()]);
		}
		finally {
			typeAttributesCacheLock.release();
		}
	}
	

}
