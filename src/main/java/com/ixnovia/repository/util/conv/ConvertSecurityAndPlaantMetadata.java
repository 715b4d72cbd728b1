/*
 * Runs the whole security migration for one repository root. It converts the security annotations
 * into .security-new, then converts the users metadata from the old users folder into the new one.
 * Finally it renames the folders so the old tree becomes .security-old and the new tree becomes
 * .security.
 */
package com.ixnovia.repository.util.conv;

import java.io.File;

public class ConvertSecurityAndPlaantMetadata {

    public static void main(String[] args) throws ConvertSecurity.CannotInitializeAnnotationBrowserFilterForRoles, ConvertSecurity.CannotBrowseUsersAnnotations, ConvertSecurity.CannotBrowseRolesAnnotations, ConvertSecurity.CannotCopyStructure, ConvertSecurity.CannotInitializeAnnotationBrowserFilterForUsers, com.ixnovia.repository.util.conv.ConvertPlaantMetadata.CannotInitializeAnnotationBrowserFilter, com.ixnovia.repository.util.conv.ConvertPlaantMetadata.CannotBrowseUsersAnnotations {
        if (args.length < 1) {
            System.out.println("arg: repository_root_path");
            return;
        }
        new ConvertSecurity(new File(args[0])).convert();
        new ConvertPlaantMetadata(new File(new File(args[0]), ".security/users"), new File(new File(args[0]), ".security-new/users")).convert();
        // The renames happen only after both conversions return. An exception thrown earlier
        // leaves .security in place.
        new File(new File(args[0]), ".security").renameTo(new File(new File(args[0]), ".security-old"));
        new File(new File(args[0]), ".security-new").renameTo(new File(new File(args[0]), ".security"));
    }

}
