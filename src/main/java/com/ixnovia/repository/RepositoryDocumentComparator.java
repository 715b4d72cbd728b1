/*
 * Orders RepositoryDocument objects by getName() using String.compareTo, so the order is
 * lexicographic and case-sensitive. Any other argument, including null, raises
 * IllegalArgumentException. One shared instance is handed out by get().
 */
package com.ixnovia.repository;

import java.util.Comparator;

public class RepositoryDocumentComparator implements Comparator
{
	private static RepositoryDocumentComparator repositoryDocumentComparator;

    private RepositoryDocumentComparator() {
    }

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static RepositoryDocumentComparator get(){
		if(repositoryDocumentComparator==null){
			repositoryDocumentComparator=new RepositoryDocumentComparator();
		}
		return repositoryDocumentComparator;
	}

    public int compare(Object o1, Object o2) {
        if((o1 instanceof RepositoryDocument)&&(o2 instanceof RepositoryDocument)) {
            return ((RepositoryDocument)o1).getName().compareTo(((RepositoryDocument)o2).getName());
        } else {
            throw new IllegalArgumentException("Can compare only RepositoryDocument objects");
        }
    }
}
