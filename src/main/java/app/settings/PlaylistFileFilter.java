/*
 * Accepts .plb files unless FileUtils marks them ignored or their name starts with "._", so
 * "._mix.plb" is rejected.
 */
package app.settings;

import com.valrezo.tools.FileUtils;

import java.io.File;
import java.io.FileFilter;

public class PlaylistFileFilter implements FileFilter
{
    @Override
    public boolean accept(File pathname)
    {
        if (FileUtils.isIgnored(pathname))
            return false;

        String name = pathname.getName();
        return name.endsWith(".plb") && !name.startsWith("._");
    }
}
