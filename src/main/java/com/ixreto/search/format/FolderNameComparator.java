/*
 * Orders folders alphabetically ignoring case, giving a root folder that has no name the supplied
 * default name.
 */
package com.ixreto.search.format;

import com.ixreto.android.uem2.application.rest.response.SmartFolderResponse;

import java.util.Comparator;

public class FolderNameComparator implements Comparator<SmartFolderResponse>
{
    private final String defaultName;

    public FolderNameComparator( String defaultName )
    {
        this.defaultName = defaultName;
    }

    private String resolveName(SmartFolderResponse folder, String defaultName)
    {
        String name = folder.getName();

        // Only an unnamed folder without a parent id takes the default; an unnamed child ends up
        // as "" and so sorts before named folders.
        if( ( name == null || name.length() <= 0 ) && ( folder.getParentId() == null || folder.getParentId().length() <= 0 ) ) {
            name = defaultName;
        }
        // Turning null into "" keeps compareToIgnoreCase from receiving null, even when the
        // default name is null.
        if( name == null ) {
            name = "";
        }

        return name;
    }

    public int compare( SmartFolderResponse lhs, SmartFolderResponse rhs )
    {
        String      lhsName = resolveName( lhs, defaultName );
        String      rhsName = resolveName( rhs, defaultName );

        return lhsName.compareToIgnoreCase(rhsName);
    }
}
