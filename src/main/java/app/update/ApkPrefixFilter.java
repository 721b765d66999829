/*
 * Accepts file names that begin with a fixed prefix, which ApkDownloadTask uses to find earlier
 * downloads for deletion.
 */
package app.update;

import java.io.File;
import java.io.FilenameFilter;

public final class ApkPrefixFilter implements FilenameFilter {
    public final String prefix;

    public ApkPrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    public final boolean accept(File file, String name) {
        return name.startsWith(prefix);
    }
}
