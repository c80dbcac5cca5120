package com.nortetix.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class DirectoryUtils {

    /**
     * The files under dir, at any depth, that the filter accepts. Folders are searched whether the
     * filter accepts them or not.
     */
    public static File[] listRecursive(File dir, FileFilter filter) {
        List<File> result = new ArrayList<File>();
        addRecursive(dir, filter, result);
        return result.toArray(new File[result.size()]);
    }

    private static void addRecursive(File dir, FileFilter filter, List<File> result) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File eachChild : children) {
            if (filter.accept(eachChild))
                result.add(eachChild);
            if (eachChild.isDirectory())
                addRecursive(eachChild, filter, result);
        }
    }
}
