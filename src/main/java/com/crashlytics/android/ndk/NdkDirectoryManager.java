/*
 * Keeps per-session native crash directories inside a "native" folder under the file store's files
 * directory. createSessionDirectory makes that folder if it is missing and then adds a child named
 * after the current time in milliseconds. listNativeDirectories returns the existing children as a
 * set sorted by name in descending order.
 */
package com.crashlytics.android.ndk;

import kit.sdk.android.core.services.common.CurrentTimeProvider;
import kit.sdk.android.core.services.persistence.FileStore;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeSet;

class NdkDirectoryManager implements NdkDirectories {

    /**
     * Accepts only subdirectories, so plain files in the native folder never show up in a listing.
     */
    private static final FileFilter directoryFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    private final FileStore fileStore;

    public NdkDirectoryManager(FileStore fileStore) {

        this.fileStore = fileStore;
    }

    /**
     * Creates a set of child directories sorted in reverse lexicographical order,
     * so that directories named after timestamps come newest first.
     *
     * @param directory The parent of the directories to list
     * @return a sorted set of child directories.
     */
    private static TreeSet<File> listDirectories(File directory) {

        if (directory != null && directory.isDirectory()) {
            final File[] files = directory.listFiles(directoryFilter);
            // Compares the second name to the first to get descending order; two entries that
            // compare equal would collapse into one, because a TreeSet treats a zero result as a
            // duplicate.
            final TreeSet<File> treeSet = new TreeSet<>(new Comparator<File>() {
                @Override
                public int compare(File file, File file2) {
                    return file2.getName().compareTo(file.getName());
                }
            });

            treeSet.addAll(Arrays.asList(files));

            return treeSet;
        }

        // A null or missing parent gives an empty set rather than null, so callers can test
        // isEmpty without a null check.
        return new TreeSet<>();
    }

    private File nativeDirectory(){
        return new File(fileStore.getFilesDir(), "native");
    }

    @Override
    public TreeSet<File> listNativeDirectories(){
        return listDirectories(nativeDirectory());
    }

    @Override
    public File createSessionDirectory() {
        final File outputDirectory = nativeDirectory();

        // An existing folder is reused; mkdir creates only one level, so this relies on the files
        // directory already existing.
        if (outputDirectory.isDirectory() || outputDirectory.mkdir()) {
            final CurrentTimeProvider currentTime = new CurrentTimeProvider();
            final File sessionDirectory = new File(outputDirectory, Long.toString(currentTime.getCurrentTimeMillis()));

            // mkdir returns false when a directory of that name already exists, for example after
            // two calls in the same millisecond, and the method then returns null.
            if (sessionDirectory.mkdir() ){
                return sessionDirectory;
            }
        }

        return null;
    }
}
