// Stand-in for the communicator host program (not rebuilt here): its file helpers.
package net.java.dalvinix.communicator.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class FileUtils
{
    private static final List<String> IMAGE_EXTENSIONS = List.of(".png", ".jpg", ".jpeg", ".gif", ".bmp");

    /** Opens the file with the desktop's application for it. */
    public static void openFileOrFolder(File file) throws IOException
    {
        if (!file.exists())
        {
            throw new IllegalArgumentException("No such file: " + file);
        }
        if (!Desktop.isDesktopSupported())
        {
            throw new IOException("No desktop to open the file with");
        }
        Desktop.getDesktop().open(file);
    }

    public static boolean isImage(String fileName)
    {
        String name = fileName.toLowerCase(Locale.ROOT);
        return IMAGE_EXTENSIONS.stream().anyMatch(name::endsWith);
    }
}
